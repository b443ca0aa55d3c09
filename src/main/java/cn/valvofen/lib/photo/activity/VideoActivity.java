/*
 * Records a video from a camera preview and hands the finished file's path back to the caller.
 * onCreate binds the SurfaceView preview to the VideoRecorder and sends all three buttons to
 * onClick. videoPath doubles as the recording flag, so the record button starts recording on its
 * first tap and stops it on its second. Camera switching is locked once recording starts, and the
 * recorder is released both on stop and in onDestroy.
 */
package cn.valvofen.lib.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.easyphotos.utils.VideoRecorder;

/**
 * 录像页面: 预览相机画面, 可切换前后摄像头; 录制结束后以 "path" 返回 mp4 文件路径.
 */
public class VideoActivity extends FragmentActivity implements View.OnClickListener {
    private final VideoRecorder videoRecorder = new VideoRecorder();
    private TextView recordTv;
    private View switchTv;
    /** 正在录制的文件, 未录制时为 null */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoRecorder.bindPreview((SurfaceView) findViewById(R.id.video_surface), this);
        recordTv = findViewById(R.id.video_record);
        switchTv = findViewById(R.id.video_switch);
        recordTv.setOnClickListener(this);
        switchTv.setOnClickListener(this);
        findViewById(R.id.video_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_record) {
            // videoPath is null until the first record tap and is never cleared afterwards, so the
            // next tap always takes the stop branch.
            if (videoPath == null) {
                // Same folder as the camera's pictures (CameraHelper).
                String dirPath = Environment.getExternalStorageDirectory().toString() + "/HYZPHOTO/";
                // Naming by the current time in milliseconds gives each recording its own file,
                // and the same string is returned when recording stops.
                videoPath = dirPath + System.currentTimeMillis() + ".mp4";
                videoRecorder.startRecording(dirPath, videoPath, false);
                recordTv.setText(R.string.lib_photo_stop);
                // The switch button is not re-enabled, because the stop tap finishes the activity.
                switchTv.setEnabled(false);
            } else {
                // Releasing the recorder ends the recording and closes the file.
                videoRecorder.clearDevices();
                setResult(RESULT_OK, new Intent().putExtra("path", videoPath));
                finish();
            }
        } else if (id == R.id.video_switch) {
            videoRecorder.switchCamera();
        } else if (id == R.id.video_back) {
            // No result is set here, so the caller gets RESULT_CANCELED, even when a recording was
            // in progress.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached on every exit, including back during a recording, so the camera is released
        // however the activity closes.
        videoRecorder.clearDevices();
    }
}
