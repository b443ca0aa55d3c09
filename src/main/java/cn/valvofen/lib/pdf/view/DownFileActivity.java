/*
 * Shows one downloadable file, downloads it to local storage with FileDownloader, then hands the
 * saved path to the registered reader and closes. Two layouts alternate under progressShown: an
 * idle one with the action button, and a progress one with a bar and a delete button that pauses
 * the download. When an end_time extra is present, the screen shows a deadline. After the download
 * completes, it first posts the download status to the server and opens the file only once a JSON
 * object comes back. Without end_time, the file opens as soon as the download completes.
 */
package cn.valvofen.lib.pdf.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.pdf.PdfRegistry;
import cn.valvofen.lib.pdf.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载文件页面
 */
public class DownFileActivity extends AppCompatActivity implements View.OnClickListener {

    private BlodTextview titleView;
    private ImageView backButton;
    private TextView nameView;
    private TextView sizeView;
    private ProgressBar progressBar;
    private ImageView deleteButton;
    private LinearLayout showLayout;
    private LinearLayout missLayout;
    private Button actionButton;
    private String url;
    private String title;
    private String size;
    private String pdfId;
    private String pdfName;
    /**
     * Empty until a download completes. It is the path handed to the reader.
     */
    private String localPath = "";
    /**
     * True while the progress layout is showing. toggleProgressView flips it, and
     * onDownloadFinished also flips it while forcing the idle layout.
     */
    private boolean progressShown = false;
    private String projectCode;
    private String endTime;
    private TextView timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.activity_down_file);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        pdfId=intent.getStringExtra("pdf_id");
        size=intent.getStringExtra("size");
        endTime=intent.getStringExtra("end_time");
        pdfName=intent.getStringExtra("pdf_name");
        projectCode=intent.getStringExtra("projectCode");


        // Extras are read before initViews because it fills the title, size and deadline views
        // from them.
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.layout_toolbar_iv_back);
        backButton.setOnClickListener(this);

        titleView = (BlodTextview) findViewById(R.id.layout_toolbar_tv_title);
        // Every view gets this activity as its click listener, but onClick acts only on back, the
        // action button and delete. Taps on the others do nothing.
        titleView.setOnClickListener(this);
        nameView=findViewById(R.id.down_file_name);
        nameView.setOnClickListener(this);
        sizeView=findViewById(R.id.down_file_size);
        sizeView.setOnClickListener(this);
        progressBar=findViewById(R.id.down_pb);
        progressBar.setOnClickListener(this);
        deleteButton=findViewById(R.id.down_file_delete);
        deleteButton.setOnClickListener(this);
        showLayout=findViewById(R.id.pd_show_ll);
        showLayout.setOnClickListener(this);
        actionButton=findViewById(R.id.down_file_bt);
        actionButton.setOnClickListener(this);
        missLayout=findViewById(R.id.pd_miss_ll);
        missLayout.setOnClickListener(this);
        timeView=findViewById(R.id.app_down_down_time);
        timeView.setOnClickListener(this);
        titleView.setText(title);
        nameView.setText(title);
        try {
            // Without a deadline, size must be a byte count: Long.parseLong turns it into a
            // formatted, uppercased size. Non-numeric text throws, the catch prints it, and the
            // layout's own text stays. With a deadline, size is shown as given and the date goes
            // through DateUtils.formatDate.
            if (endTime==null||StringUtils2.isEmpty(endTime)){
                timeView.setVisibility(View.GONE);
                sizeView.setText("文件大小: " + Formatter.formatFileSize(this, Long.parseLong(size)).toUpperCase());
            }else {
                sizeView.setText("文件大小: " + size);
                timeView.setText("文件将在"+ DateUtils.formatDate(endTime)+"后无法下载");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_toolbar_iv_back) {
            finish();
        } else if (id == R.id.down_file_bt) {
            // The label decides: "查看文件", set once the download finished, opens the reader with
            // localPath directly, and any other text starts a download.
            if (actionButton.getText().toString().equals("查看文件")){
                PdfRegistry.getProvider().getDetailCallback().showDetail(title, localPath, size, url);
            }else {
                toggleProgressView();
                startDownload();
            }
        } else if (id == R.id.down_file_delete) {
            // pauseAll pauses every FileDownloader task in the process, not only this file's, and
            // the screen returns to idle. A later tap on the action button creates a new task for
            // the same path.
            FileDownloader.getImpl().pauseAll();
            toggleProgressView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pausing here keeps downloads from running on after this screen is gone.
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * 切换视图状态
     */
    private void toggleProgressView() {
        // The two layouts are always opposite: true shows the progress layout and hides the idle
        // one, and false does the reverse.
        progressShown = !progressShown;

        if(progressShown) {
            missLayout.setVisibility(View.GONE);
            showLayout.setVisibility(View.VISIBLE);
        }
        else {
            missLayout.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 执行下载
     */
    private void startDownload() {
       // The target file is named from pdfName and projectCode. For example, spec and P1 give
       // spec_P1.pdf in the file_download folder, and a missing extra appears as the text null.
       BaseDownloadTask task =  FileDownloader.getImpl().create(url)
                .setPath(buildSavePath(this, pdfName + "_" + projectCode))
                .setListener(new FileDownloadListener() {
                    // Progress is soFar/total as a percentage. For example, 512 of 2048 bytes
                    // gives 0.25 * 100 = 25. An unknown total (0 or less) shows 0.
                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // 更新进度
                        progressBar.setProgress(totalBytes > 0 ? (int) (soFarBytes * 1.0f / totalBytes * 100) : 0);
                    }

                    // The callbacks from here to connected are empty, so pauses, pending states,
                    // warnings and retries change nothing on screen.
                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // The progressShown check keeps the layouts consistent: the idle layout is
                        // restored only when the progress one is up, and then a short toast
                        // reports the failure.
                        e.printStackTrace();
                        if (progressShown) {
                            toggleProgressView();
                        }
                        Toast.makeText(DownFileActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void retry(BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // With no deadline, the file opens at once. With one, the server is told
                        // about the download first, and opening waits for its reply.
                        if (endTime==null||StringUtils2.isEmpty(endTime)){
                            onDownloadFinished(task);
                        }else {
                            reportDownloadStatus(task);
                        }
                    }
                });
        task.start();
    }

    /**
     * 上传文件的下载状态
     */
    private void reportDownloadStatus(final BaseDownloadTask task) {
        // The body is a JSON object with fileDownStatus 1, projectId from the pdf_id extra and the
        // user id from UserSession. It is posted to /tender/upFileDownStatus under the tag
        // updatePdf.
        Map<String, Object> params = new HashMap<>();
        params.put("fileDownStatus", "1");
        params.put( "projectId", pdfId);
        params.put( "userId",  UserSession.getUserId());
        String requestBodyJson= JsonUtils.toJsonString(params);
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/tender/upFileDownStatus"))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, requestBodyJson))
                .tag("updatePdf")
                .flag(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            Log.d("文件上传返回数据", response.body()+"::");
                            JSONObject jsonObject = JSON.parseObject(response.body());
                            // Any JSON object in reply opens the file, whatever it contains. An
                            // exception, such as a reply that is not JSON, returns the screen to
                            // its idle layout.
                            if (jsonObject!=null){
                                jsonObject.getJSONObject("data");
                                onDownloadFinished(task);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (progressShown) {
                                toggleProgressView();
                            }
                        }

                    }
                }).build().send();
    }

    /**
     * 下载完成
     */
    private void onDownloadFinished(BaseDownloadTask task) {
        // The saved path is taken from the task itself, so it matches what buildSavePath produced
        // for this download.
        localPath = new File(task.getTargetFilePath()).getAbsolutePath();
        Log.d("下载文件地址",localPath);
        // Flips progressShown and forces the idle layout with the label 查看文件. It then launches the
        // reader with the local path, passing url as the download address, and closes this screen.
        progressShown = !progressShown;
        actionButton.setText("查看文件");
        missLayout.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        PdfRegistry.getProvider().getDetailCallback().showDetail(title, localPath, size, url);
        finish();
    }

    /**
     * Returns <file_download dir>/<fileName>.pdf, with the folder supplied by FileUtils.getDir for
     * the given context.
     */
    private String buildSavePath(@NonNull Context context, @NonNull String fileName) {
        File folder = FileUtils.getDir(context, "file_download");
        String fullName = String.format("%s.%s", fileName, "pdf");
        File file = new File(folder, fullName);
        return file.getAbsolutePath();
    }

}
