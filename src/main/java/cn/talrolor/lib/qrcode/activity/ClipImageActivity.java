/*
 * Shows a picked image in a crop view and, when the user confirms, writes the cropped region to a
 * JPEG in the app cache. The caller's "type" extra picks the outcome: "2" uploads the file and
 * returns the server's file id, and any other value returns the file Uri directly. The "name"
 * extra labels the button for that mode. onCreate reads both extras before initView uses them, and
 * onResume loads the intent's data Uri into the crop view, so the image is set again each time the
 * screen resumes.
 */
package cn.talrolor.lib.qrcode.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.qrcode.R;
import cn.talrolor.lib.qrcode.view.ClipViewLayout;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.valvofen.lib.photo.easyphotos.utils.FastClick;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ClipImageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ClipImageActivity";
    private ClipViewLayout clipView;
    private TextView cancelButton;
    private TextView okButton;
    /**
     * The default is replaced in onCreate by the "type" extra, which initView, onClick and
     * clipAndSave all compare with "2".
     */
    private String clipType = "2";
    private String buttonText;
    private Dialog progressDialog ;
    /**
     * Returned by the cancel button in type "2" mode; a back press still yields RESULT_CANCELED
     * (0), so a caller can tell the two apart.
     */
    private static final int RESULT_CODE_CANCEL = 55;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.activity_clip_image);
        Intent intent = this.getIntent();
        clipType = intent.getStringExtra("type");
        buttonText = intent.getStringExtra("name");
        initView();
    }

    /**
     * 初始化视图
     */
    public void initView() {
        clipView = findViewById(R.id.clipViewLayout1);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.bt_ok);
        // In type "2" the cancel button carries the caller's label and is made visible; otherwise
        // the ok button takes the label and cancel reads "取消".
        if (clipType.equals("2")) {
            cancelButton.setText(buttonText);
            cancelButton.setVisibility(View.VISIBLE);
        }else {
            okButton.setText(buttonText);
            cancelButton.setText("取消");
        }
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        clipView.setVisibility(View.VISIBLE);
        clipView.setImageSrc(getIntent().getData());
    }

    @Override
    public void onClick(View v) {
        // Taps repeated within FastClick's window are ignored, which keeps a double tap from
        // cropping or uploading twice.
        if (FastClick.isFastClick()) {
            return;
        }
        int i = v.getId();
        if (i == R.id.btn_cancel) {
            if (clipType.equals("2")) {
                Intent intent = new Intent();
                this.setResult(RESULT_CODE_CANCEL, intent);
                finish();
            }else {
                Intent intent = new Intent();
                this.setResult(RESULT_CANCELED, intent);
                finish();
            }

        } else if (i == R.id.bt_ok) {
            clipAndSave();

        }
    }


    /**
     * Crops the current view and saves it as cropped_<millis>.jpg in getCacheDir() at JPEG quality
     * 60. It then either uploads the file (type "2") or returns its Uri with RESULT_OK. A null
     * crop returns silently. Any exception, including the rethrown IOException, ends in the
     * "裁剪图片失败" toast and the screen stays open.
     */
    private void clipAndSave() {
        try {
            Bitmap zoomedCropBitmap = clipView.clip();
            if (zoomedCropBitmap == null) {
                Log.e("android", "zoomedCropBitmap == null");
                return;
            }
            Uri mSaveUri = Uri.fromFile(new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg"));
            if (mSaveUri != null) {
                try {
                    OutputStream outputStream = getContentResolver().openOutputStream(mSaveUri);
                    if (outputStream != null) {
                        zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                        outputStream.close();
                    }
                } catch (IOException ex) {
                    Log.e("android", "Cannot open file: " + mSaveUri, ex);
                    // Rethrowing skips the upload or result step below; the outer catch then shows
                    // the failure toast.
                    throw ex;
                }
                if (clipType.equals("2")) {
                    // getPath gives the plain file path, used both as the "file" param and to
                    // build the File that is sent.
                    uploadImage(mSaveUri.getPath());
                }else {
                    Intent intent = new Intent();
                    intent.setData(mSaveUri);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.show(this,"裁剪图片失败",false);
        }

    }

    /**
     * Posts the file as an upload under key "file" together with the user id, showing progress.
     * Any parsed response finishes with RESULT_OK. "err_msg" is "上传失败" when the body is null,
     * otherwise the server's "message" field. "img_id" is added only when that message equals
     * "上传成功".
     */
    private void uploadImage(String url) {
        String apiUrl = DomainManager.getApiUrl("/cuser/uploadFile");
        new HttpRequest.HttpRequestBuilder()
                .url(apiUrl)
                .type(RequestType.UploadFile)
                .method(HttpMethod.HttpPost)
                .param("file", url)
                .param("userId", UserSession.getUserId())
                .file(new File(url))
                .fileKey("file")
                .contentType("image/jpeg")
                .setShowProgress(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try{
                            String fileId = null;
                            Intent intent = new Intent();

                            String msg = "上传失败";
                            if(response.getBody()!=null){
                                Log.d("上传图片返回",response.getBody());
                                JSONObject jsonObject = JSON.parseObject(response.getBody());
                                if (null != jsonObject) {
                                    msg = jsonObject.getString("message");
                                    if(null!=msg){
                                        if(msg.equals("上传成功")){
                                            fileId = jsonObject.getString("data");
                                            // The concatenation turns a missing "data" field into
                                            // the text "null" rather than omitting the extra.
                                            intent.putExtra("img_id", ""+fileId);
                                        }
                                    }
                                }
                            }
                            intent.putExtra("err_msg", msg);
                            setResult(RESULT_OK, intent);
                            finish();

                        }catch (Exception e){
                            // A parse error only toasts, leaving the activity open without a
                            // result.
                            ToastUtils.show(ClipImageActivity.this,"上传图片失败",false);

                        }

                    }
                })
                .build().execute();
    }


}
