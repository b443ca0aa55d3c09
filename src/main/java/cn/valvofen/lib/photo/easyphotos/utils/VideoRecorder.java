/*
 * Runs a camera preview on a SurfaceView together with a MediaRecorder for video, and also takes
 * still photos to a given file. bindPreview registers surface callbacks: on creation they open the
 * camera matching the facing field, pick video and picture sizes and create the recorder; on
 * change they start a 90-degree preview and apply the picture size and focus; on destruction they
 * release both. camera, mediaRecorder and facing are shared by the later calls, so switchCamera,
 * startRecording and takePhoto need the surface to have been created first.
 */
package cn.valvofen.lib.photo.easyphotos.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.talrolor.lib.util.context.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class VideoRecorder {
    /**
     * 预览控件
     */
    private SurfaceView surfaceView;

    /**
     * 录制器
     */
    private MediaRecorder mediaRecorder;

    /**
     * The open device, or null; opened in surfaceCreated and released in surfaceDestroyed or
     * clearDevices.
     */
    private Camera camera;

    /**
     * 用于处理SurfaceHolder的回调函数
     */
    private SurfaceHolder.Callback surfaceCallback;

    private Context context;
    /**
     * The most recently decoded photo, replaced on each capture.
     */
    private Bitmap bitmap;

    /**
     * 当前摄像头朝向
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public void bindPreview(SurfaceView view, Context context) {
        this.context = context;
        this.surfaceView = view;
        // SURFACE_TYPE_PUSH_BUFFERS is ignored on API 11 and newer, where the type is set
        // automatically.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //屏幕常亮
        surfaceView.setKeepScreenOn(true);

        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Opens the first camera matching the current facing. Sizes are chosen
                // here and applied in surfaceChanged.
                camera = openFacingCamera();
                //计算尺寸
                chooseSizes();
                // The recorder is created here but configured only in startRecording.
                mediaRecorder = new MediaRecorder();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Runs after surfaceCreated, so the camera opened there is available by now.
                startCameraPreview(holder);
                applyPictureSize();

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Both devices are released and nulled, so the next surfaceCreated opens fresh
                // ones.
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Returns the first camera whose facing equals the field. If none matches, Camera.open() opens
     * the first back-facing camera and returns null when there is none.
     */
    private Camera openFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return Camera.open(i);
            }
        }
        return Camera.open();
    }

    private void startCameraPreview(SurfaceHolder holder) {
        //开始预览
        try {
            camera.setPreviewDisplay(holder);
            // The preview is always turned 90 degrees.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 类描述：进行画面的缩放
     */
    public void changeZoom(int value) {
        //获取到当前的焦距参数
        Camera.Parameters parameters = camera.getParameters();

        // Current zoom plus value, limited to 0..getMaxZoom(); for example, 3 with value -1 gives
        // 2.
        int zoom = parameters.getZoom();
        //加上缩放增量
        zoom = zoom + value;
        if (zoom < 0) {
            zoom = 0;
        }

        if (zoom > parameters.getMaxZoom()) {
            zoom = parameters.getMaxZoom();
        }

        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    /**
     * 前后摄像头切换
     */
    public void switchCamera() {

        Camera.CameraInfo info = new Camera.CameraInfo();
        int number = Camera.getNumberOfCameras();

        // Acts on the first camera facing the other way: from back it opens the first front
        // camera, and from front the first back camera, releasing the current one first. If no
        // camera faces the other way, the loop ends with nothing changed. facing is updated so
        // that later recordings and photos get the matching rotation.
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);

            //如果要切换前置
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                //停止预览
                camera.stopPreview();
                //释放相机
                camera.release();
                //再次获取到camera设备对象
                camera = null;
                camera = Camera.open(i);

                try {
                    //通过surfaceview 显示取景画面
                    camera.setPreviewDisplay(surfaceView.getHolder());
                    camera.setDisplayOrientation(90);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                camera.startPreview();
                break;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                //停止预览
                camera.stopPreview();
                //释放相机
                camera.release();
                //再次获取到camera设备对象
                camera = null;
                camera = Camera.open(i);

                try {
                    //通过surfaceview 显示取景画面
                    camera.setPreviewDisplay(surfaceView.getHolder());
                    camera.setDisplayOrientation(90);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                camera.startPreview();
                facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            } else {
                continue;
            }
        }
    }

    /**
     * 类描述：重置录制器和相机
     */
    public void resetCamera() {
        // Releases the recorder and the camera, reopens the default camera with Camera.open()
        // regardless of facing, creates a new recorder and starts a preview on the bound surface.
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaRecorder.release();
        }

        //释放资源
        if (camera != null) {
            camera.release();
        }
        mediaRecorder = null;
        camera = Camera.open();
        mediaRecorder = new MediaRecorder();

        //开始预览
        startCameraPreview(surfaceView.getHolder());
    }

    /**
     * 重置为后置摄像头
     */
    public void resetFacing() {
        // Only changes which camera the next surfaceCreated picks; the open camera is left as it
        // is.
        facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * 类描述：释放录制器和相机
     */
    public void releaseDevices() {
        // Releases only when both are non-null; the fields keep their references afterwards.
        if (mediaRecorder != null && camera != null) {
            mediaRecorder.release();
            camera.release();
        } else {
            return;
        }


    }

    /**
     * 清空录制器以及关闭摄像头
     */
    public void clearDevices() {
        // Also nulls both fields, but only when both are set; if either is already null, neither
        // is released.
        if (mediaRecorder != null && camera != null) {
            mediaRecorder.release();
            camera.release();
            mediaRecorder = null;
            camera = null;
        } else {
            return;
        }


    }

    /**
     * 类描述：开始录像，生成文件
     */
    public void startRecording(String dirPath, String videoPath, boolean isCricle) {

        try {
            // MediaRecorder requires this order: unlock and attach the camera, then set the
            // sources, the output format, the encoders, sizes and output file, then prepare and
            // start. Setting them out of order throws.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            //声音来源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            //摄像头
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            //设置输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            //设置声音编码格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            //设置画面编码格式
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            // The video bit rate is 10 * 1024 * 1024 = 10,485,760 bits per second.
            mediaRecorder.setVideoEncodingBitRate(10 * 1024 * 1024);

            CamcorderProfile cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            mediaRecorder.setAudioEncodingBitRate(44100);
            // The frame size comes from the device's 480p CamcorderProfile, not from the
            // videoWidth and videoHeight chosen in chooseSizes.
            mediaRecorder.setVideoSize(cProfile.videoFrameWidth, cProfile.videoFrameHeight);

            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            mediaRecorder.setOutputFile(videoPath);

            Log.d("录制视频地址", videoPath);

            //删除同名的旧文件
            File f = new File(videoPath);
            // An existing file at videoPath is deleted before recording starts.
            if (f.exists()) {
                f.delete();
            }

            Log.d("录制视频地址刷新", f.getPath());

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + videoPath);
            mediaScanIntent.setData(contentUri);
            AppContextHolder.getContext().sendBroadcast(mediaScanIntent);

            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            Log.d("摄像头", facing + "::" + isCricle);

            //判断是前置还是后置摄像头，旋转角度不同，得让画面旋转回来
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mediaRecorder.setOrientationHint(90);
            } else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mediaRecorder.setOrientationHint(270);
            }

            //进入准备状态
            mediaRecorder.prepare();
            //开始录制视频
            mediaRecorder.start();
        } catch (Exception e) {
            // Any failure is logged, the recorder reset and the camera locked again; the caller
            // gets no signal that recording did not start.
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.reset();
            }
            if (camera != null) {
                camera.lock();
            }
        }


    }

    /*
       录制视频,设置视频的宽高
       拍摄照片,设置照片的宽高
         */
    public void chooseSizes() {
        // Get pictureSizes
        Camera.Parameters parameters = camera.getParameters();
        // Get Video Size
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        // getSupportedVideoSizes returns null when video and preview sizes are not separate, and
        // preview sizes are used in that case.
        if (videoSizes == null) {
            videoSizes = parameters.getSupportedPreviewSizes();
        }
        for (int i = 0; i < videoSizes.size(); i++) {
            int width = videoSizes.get(i).width;
            int height = videoSizes.get(i).height;
            // The last listed size with width 600..900 and height 700..1000 wins; if none fits,
            // videoWidth and videoHeight keep their previous values, 0 at first.
            if (width >= 600 && width <= 900 && height >= 700 && height <= 1000) {
                videoWidth = width;
                videoHeight = height;
            }
            Log.d("路径", "getVideoSize:----w:-- " + videoSizes.get(i).width + "---h:--" + videoSizes.get(i).height);
        }
        // Get preSupport pictureSizes
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        for (int i = 0; i < sizes.size(); i++) {
            int w = sizes.get(i).width;
            int h = sizes.get(i).height;
            // The last picture size with both sides in 1400..2000 wins, for example 1440x1440 or
            // 2000x1500; when none fits, the fields stay unchanged.
            if (w >= 1400 && w <= 2000 && h >= 1400 && h <= 2000) {
                pictureWidth = w;
                pictureHeight = h;
            }

        }

    }

    /**
     * Set by chooseSizes; 0 means no size matched.
     */
    private int pictureWidth;
    private int pictureHeight;
    private int videoWidth;
    private int videoHeight;

    public void applyPictureSize() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // A zero side means no match, so the camera keeps its current picture size.
            if (pictureWidth > 0 && pictureHeight > 0) {
                parameters.setPictureSize(pictureWidth, pictureHeight);
            }
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // With continuous picture focus set, cancelAutoFocus stops any pending autoFocus and
            // lets continuous focusing resume.
            camera.cancelAutoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    //==============================================
    // ====================拍照=======================
    //==============================================


    /**
     * 类描述：拍照
     */
    public void takePhoto(String dirPath, String photoPath) {
        // JPEG quality is set to 100 before capture. The callback writes to directoryPath +
        // photoPath joined with no separator, so dirPath must end with one.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(100);
        camera.setParameters(parameters);
        camera.takePicture(null, null, new PhotoSaver(dirPath, photoPath));

    }

    /**
     * 旋转 Bitmap 对象
     *
     * @param origin 原始图像
     * @param alpha  旋转角度，可正可负
     * @return 旋转后的图像
     */
    public Bitmap rotateBitmap(Bitmap origin, int alpha) {
        // Rotating by 90 or -90 swaps width and height; createBitmap moves the result to start at
        // (0,0).
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(alpha);
        // 围绕原地进行旋转
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    /**
     * JPEG callback bound to one output path; it reads and writes the outer facing and bitmap
     * fields.
     */
    private class PhotoSaver implements Camera.PictureCallback {
        private String directoryPath;
        private String filePath;

        public PhotoSaver(String directoryPath, String filePath) {
            this.directoryPath = directoryPath;
            this.filePath = filePath;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Rotation depends on facing at the time the callback runs: 90 degrees for back, -90
            // for front.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                bitmap = rotateBitmap(bitmap, 90);
            } else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                bitmap = rotateBitmap(bitmap, -90);
            }

            //保存图片到 sdcard
            FileOutputStream fos = null;
            try {
                File file = new File(directoryPath + filePath);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                // fos is closed here and again in finally; a second close on a FileOutputStream
                // has no effect.
                fos.close();
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse("file://" + file);
                mediaScanIntent.setData(contentUri);
                AppContextHolder.getContext().sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The preview stops after takePicture, so it is restarted here, including when saving
            // failed.
            camera.startPreview();
        }
    }

    /**
     * Keeps sizes whose float width/height equals targetRatio exactly and whose sides are both
     * within 2000, and picks the widest; when none qualify, it returns the first supported size.
     */
    private Camera.Size getPictureSizeForRatio(Camera.Parameters parameters, float targetRatio) throws Exception {
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        Camera.Size targetSize = null;
        for (Camera.Size size : list) {
            float ratio = (float) size.width / size.height;
            if (ratio == targetRatio) {
                if (size.width <= 2000 && size.height <= 2000) {
                    if (targetSize == null) {
                        targetSize = size;
                    } else if (size.width > targetSize.width) {
                        targetSize = size;
                    }
                }
            }
        }
        if (targetSize == null) {
            return list.get(0);
        } else {
            return targetSize;
        }
    }

    /**
     * True when width/height is within 0.2 of ratio; for example, 1280/720 = 1.78 against
     * 1.7777778 matches.
     */
    private boolean isRatioMatch(int width, int height, float ratio) {
        float currentRatio = (float) width / height;
        return Math.abs(currentRatio - ratio) <= 0.2;
    }

}
