/*
 * Lists the files attached to one bid and lets the user download or pause them all. The intent's
 * type picks one of five list endpoints, and a non-empty JSON reply becomes a DownPdfAdpter bound
 * to the recycler view. The toolbar button flips an all-downloading flag that is passed to that
 * adapter. While the screen is in the foreground, a connectivity receiver forwards each network
 * change to the adapter. The receiver is registered in onResume and unregistered in onPause.
 */
package cn.valvofen.lib.pdf.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.valvofen.lib.photo.easyphotos.utils.FastClick;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.pdf.R;
import cn.valvofen.lib.pdf.adapter.DownPdfAdpter;
import cn.valvofen.lib.pdf.model.DownPdfBean;
import cn.valvofen.lib.pdf.receiver.NetStatusReceiver;

import java.io.File;
import java.util.List;

public class DownBidFileActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backButton;
    private RecyclerView recyclerView;
    private BlodTextview titleView;
    private String title;
    /**
     * Mirrors the down-all label: true while the label reads 全部暂停.
     */
    private boolean allDownloading = false;
    private TextView downAllButton;
    private String bidCode;
    private String telephone;
    private String fileType;
    private DownPdfAdpter adapter;
    private DownPdfAdpter.BidHolder openHolder;
    /**
     * A new receiver replaces this one on every onResume, and onPause unregisters it, so the two
     * calls always come in pairs.
     */
    private NetStatusReceiver netReceiver; //网络接收器


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.activity_down_bid_file);
        // initViews must run first because readIntentData writes the title into titleView and then
        // starts the list request.
        initViews();
        readIntentData();


    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.layout_toolbar_iv_back);
        backButton.setOnClickListener(this);
        titleView = (BlodTextview) findViewById(R.id.layout_toolbar_tv_title);
        recyclerView=(RecyclerView) findViewById(R.id.lib_bid_down_rv);
        downAllButton=(TextView) findViewById(R.id.lib_pdf_down_bid_tv);
        downAllButton.setOnClickListener(this);
    }

    private void readIntentData() {
        Intent launchIntent = getIntent();
        title = launchIntent.getStringExtra("title");
        bidCode = launchIntent.getStringExtra("bidCode");
        telephone = launchIntent.getStringExtra("telephone");
        fileType=launchIntent.getStringExtra("type");
        titleView.setText(title);
        loadFileList();
    }

    private void loadFileList() {
        String str="";
        // "0" to "3" pick specific lists. Every other value, or none, falls through to the questions list.
        if("0".equals(fileType)){
             str= "/bidFile/getBidFileList?bidCode=" + bidCode;
        }else if ("1".equals(fileType)){
             str= "/bidFile/getBidResultFileList?bidCode=" + bidCode;
        }else if ("2".equals(fileType)){
            str="/bidFile/getBidObjectionFileList?bidCode=" + bidCode;
        }else if ( "3".equals(fileType)){
            str="/bidFile/getBidInquiryFileList?bidCode=" + bidCode;
        }else {
            str="/bidFile/getBidQuestionsFileList?bidCode=" + bidCode;
        }

        // For example, type 1 with bidCode B7 requests /bidFile/getBidResultFileList?bidCode=B7 on
        // the API base from DomainManager. A null bidCode is appended as the text null.
        String url = DomainManager.getApiUrl(str);
        Log.d("下载文件地址",""+url);
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpGet)
                .body(RequestBody.create(ContentType.JSON, ""))
                .tag("bidFile")
                .flag(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // A failed reply is ignored without any feedback, and the list stays
                        // empty.
                        if (!response.isSuccessful() || response == null) {
                            return;
                        }
                        try {
                            Log.d("文件列表返回数据", response.content);
                            DownPdfBean dataDTO = JsonUtils.fromJson(response.content, DownPdfBean.class);
                            // The adapter and layout manager are created only for a non-empty
                            // list. A parsed reply with no data leaves the screen blank without a
                            // toast, while a reply that parses to null shows the toast. Exceptions
                            // from parsing or binding are swallowed.
                            if(dataDTO!=null){
                                List<DownPdfBean.DataBean> data = dataDTO.getData();
                                if (data!=null&&data.size()>0){
                                    adapter=new DownPdfAdpter(DownBidFileActivity.this,data,recyclerView,downAllButton);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(DownBidFileActivity.this));
                                    recyclerView.setAdapter(adapter);
                                }
                            }else{
                                ToastUtils.showToast(DownBidFileActivity.this, "没有获取到相关文件", false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }).build().send();
    }

    @Override
    public void onClick( View view) {
        if (FastClick.isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.layout_toolbar_iv_back) {
            finish();
        } else if (id == R.id.lib_pdf_down_bid_tv) {
            // The label holds the state: 全部下载 switches to downloading and relabels the button
            // 全部暂停, and any other text switches back. For example, the first tap sets
            // allDownloading true and the second sets it false. Before the list has loaded, the
            // label still flips but nothing is forwarded.
            if (downAllButton.getText().toString().equals("全部下载")) {
                downAllButton.setText("全部暂停");
                allDownloading=true;
            } else {
                downAllButton.setText("全部下载");
                allDownloading=false;
            }
            if (adapter != null) {
                adapter.allDown(allDownloading);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        //初始化网络状态监听广播
        netReceiver = new NetStatusReceiver();
        setRegisterReceiver(netReceiver);
    }

    /**
     * 注册广播接受者
     */
    public void setRegisterReceiver(NetStatusReceiver netReceiver) {
        // The listener below is attached to the field, not the parameter, so this method expects
        // the field to hold the same receiver it is given, as onResume arranges.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //注册网络广播
        registerReceiver(netReceiver, filter);
        this.netReceiver.setNetStateListener(new NetStatusReceiver.NetStateListener() {
            @Override
            public void onNetStatusChanged(boolean isNetAvailable) {
                // Network changes that arrive before the list has loaded are dropped.
                if (adapter!=null){
                    adapter.isNet(isNetAvailable);
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is kept after unregistering, and the next onResume overwrites it with a fresh
        // receiver.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
    }

    /**
     * Builds <file_download dir>/<fileName>.pdf, the same layout DownFileActivity uses. For
     * example, fileName a_P1 gives a_P1.pdf in that folder.
     */
    public static String getFileSavePath(@NonNull Context context, @NonNull String fileName) {
        File folder = FileUtils.getDir(context, "file_download");
        String fullName = String.format("%s.%s", fileName, "pdf");
        File file = new File(folder, fullName);
        return file.getAbsolutePath();
    }

}
