/*
 * Screen that lets the user pick any openable file, copies it into an app directory, then uploads
 * the copy with the user id. Picking starts in onClick, and the choice comes back in
 * onActivityResult. copyToUploadDir then makes the local copy, and upload sends it and shows the
 * outcome in resultView and a toast. A failed copy ends the flow with a toast before any request
 * is made.
 */
package cn.valvofen.lib.pdf.upload;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.pdf.R;

import java.io.File;
import java.io.InputStream;

/**
 * 上传文件页面: 选择一个文件, 上传到 /cuser/uploadFile
 */
public class FileUploadActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that ties onActivityResult back to the picker started in onClick.
     */
    private static final int REQUEST_PICK_FILE = 1;
    private TextView resultView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.activity_file_upload);
        ((BlodTextview) findViewById(R.id.layout_toolbar_tv_title)).setText("上传文件");
        findViewById(R.id.layout_toolbar_iv_back).setOnClickListener(this);
        findViewById(R.id.lib_pdf_upload_choose_bt).setOnClickListener(this);
        resultView = findViewById(R.id.lib_pdf_upload_result_tv);
    }

    @Override
    public void onClick(View view) {
        // Every click other than back opens the picker, so only the two views given this listener
        // should ever reach here.
        if (view.getId() == R.id.layout_toolbar_iv_back) {
            finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The any-type filter together with CATEGORY_OPENABLE limits the choice to content
            // that openInputStream can read.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_PICK_FILE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing data URI is ignored without any
        // message.
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File file = copyToUploadDir(data.getData());
            if (file == null) {
                ToastUtils.show(this, "读取文件失败", false);
            } else {
                upload(file);
            }
        }
    }

    /**
     * 所选内容复制到 files/file_upload 下, 保留其文件名
     */
    private File copyToUploadDir(Uri uri) {
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            // getColumnIndex returns -1 for a missing column, so this check keeps an absent column
            // from being read. Query errors are swallowed, and the fallback name stays.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (RuntimeException ignored) {
        }
        // Wrapping the name in a File and taking getName drops any directory part, so a display
        // name like "a/b.pdf" becomes "b.pdf" inside file_upload. A null name becomes the text
        // "null".
        File file = new File(FileUtils.getDir(this, "file_upload"), new File(String.valueOf(name)).getName());
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // The whole file is read into memory before it is written. A null stream, a failed
            // write or any exception yields null.
            return in != null && FileUtils.writeBytes(FileUtils.readBytes(in), file.getAbsolutePath()) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void upload(final File file) {
        // Set before sending so the user sees progress until the callback replaces the text.
        resultView.setText("正在上传: " + file.getName());
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/cuser/uploadFile"))
                .type(RequestType.UploadFile)
                .method(HttpMethod.HttpPost)
                .param("userId", UserSession.getUserId())
                .file(file)
                .fileKey("file")
                .contentType("application/octet-stream")
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // Success needs both a successful response and business code 0; any other
                        // code shows the failure text.
                        boolean success = response.isSuccess() && response.getCode() == 0;
                        String message = success ? "上传成功: " + file.getName() : "上传失败";
                        resultView.setText(message);
                        ToastUtils.show(FileUploadActivity.this, message, false);
                    }
                }).build().send();
    }
}
