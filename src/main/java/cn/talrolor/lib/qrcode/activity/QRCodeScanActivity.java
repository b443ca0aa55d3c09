/*
 * Scans QR codes from the camera or from an album image and routes each result. A camera hit
 * arrives through the ZXingView delegate. An album pick goes to ClipImageActivity in type "1"
 * mode, and the image it returns is decoded and fed to the same onScanQRCodeSuccess. Every result
 * is first posted on EventBus for the page that opened the scanner, then checked. Codes containing
 * "APP_ANGEL" go to the scan service once the user has a login token, and the service reply
 * decides which H5 page opens. pendingQrCode carries a code across the login page.
 */
package cn.talrolor.lib.qrcode.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.qrcode.R;
import cn.talrolor.lib.qrcode.media.BeepPlayer;
import cn.talrolor.lib.qrcode.model.QRCodeEvent;
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.navigationbar.NavigationBarFactory;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;
import cn.bertsir.zbar.utils.QRUtils;
import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class QRCodeScanActivity extends FragmentActivity implements QRCodeView.Delegate {

    /**
     * Request codes for the album picker and the crop screen; onActivityResult tells the two
     * returns apart by them.
     */
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_CLIP_IMAGE = 33;
    private ZXingView scanView;
    private BeepPlayer beepPlayer;
    /**
     * Set in onStart, so onStop stops the camera only once it has been started.
     */
    private boolean scanning = false;
    /**
     * Zero means no page is waiting for the result; any other value is the event id that
     * QRCodeJSBridge instances compare against.
     */
    private long targetEventId;
    private int actionType;
    private boolean finishClosingPage;
    /**
     * Holds an APP_ANGEL code scanned while logged out; empty means none is pending. onResume
     * consumes or drops it after the login page returns.
     */
    private String pendingQrCode = "";
    @Override
    protected void onCreate(@Nullable Bundle paramBundle) {
        super.onCreate(paramBundle);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.lib_qrcode_scan);
        initNavigationBar();
        initScanView();
        readIntentExtras();
    }

    private void initNavigationBar() {
        NavigationBar navigationBar = NavigationBarFactory.getInstance().create(this);
        ViewGroup navContainer = findViewById(R.id.lib_qrcode_scan_navbar_fl);

        // The container's top padding equals the status bar height, which pushes the bar below the
        // status bar.
        int topPadding = DevicesUtils.getStatusBarHeight(this);
        navContainer.setPadding(navContainer.getPaddingLeft(), topPadding, navContainer.getPaddingRight(), navContainer.getPaddingBottom());
        navContainer.addView(navigationBar.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        NavigationBarStyle config = NavigationBarFactory.getInstance().getConfig();
        // A fully transparent background (alpha 00) lets the camera preview show through behind
        // the bar.
        config.setBackgroundColor("#00000000");
        config.getTitle().setTextColor("#FFFFFF");
        config.getBackButton().setIcon(R.drawable.lib_qrcode_back);
        // The right button is hidden in the style, then taken back below, after applyStyle has
        // run, and made visible as the "相册" album button.
        config.getRightButton().setVisible(false);
        NavigationUtils.applyStyle(this, navigationBar, config);
        navigationBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        navigationBar.getTitleView().setText("扫一扫");

        NavigationButton left = navigationBar.getRightButton();
        left.setText("相册");
        left.setFontColor("#FFFFFF");
        left.setVisiable(true);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Opens the album; the pick returns to onActivityResult with REQUEST_PICK_IMAGE.
                ApkInstaller.openAlbum(QRCodeScanActivity.this,REQUEST_PICK_IMAGE);
            }
        });
    }

    private void initScanView(){
        scanView = findViewById(R.id.lib_qrcode_scan_view);
        // Only QR codes are decoded; other barcode formats are not reported to the delegate.
        scanView.setType(BarcodeType.ONLY_QR_CODE, null);
        scanView.setDelegate(this);
    }


    private void readIntentExtras() {
        // Defaults when an extra is absent: actionType 0, targetEventId 0 (no waiting page),
        // finishClosingPage false.
        actionType = getIntent().getIntExtra("actionType", 0);
        targetEventId = getIntent().getLongExtra("targetEventId", 0L);
        finishClosingPage = getIntent().getBooleanExtra("finishClosingPage", false);
        Logger.info(LogModule.QRCODE_SCAN, "targetEventId: [%s], finishClosingPage: [%s]", targetEventId, finishClosingPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scan view; stopping the camera already happened in onStop.
        scanView.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera and spotting restart each time the screen becomes visible. beepPlayer stays
        // null until the first beep, so it is re-initialized here only after an earlier onStop
        // closed it.
        scanning = true;
        scanView.startCamera();
        scanView.startSpotAndShowRect();
        if (beepPlayer != null) {
            beepPlayer.initialize();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (scanning) {
            scanView.stopCamera();
        }
        if (beepPlayer != null) {
            beepPlayer.close();
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Logger.info(LogModule.QRCODE_SCAN, "识别二维码返回result: [%s]", result);
        playBeep();
        // 由页面打开的扫码, 把结果交回该页面(QRCodeJSBridge)
        if (targetEventId != 0L) {
            EventBus.getDefault().post(new QRCodeEvent(targetEventId, result));
        }

        //解析二维码失败
        if(result.length()<5){
            ToastUtils.show(this,"二维码识别错误",false);
            finish();
            return;
        }
        //判断是否是二维码属于招标集采项目的二维码
        if (result.contains("APP_ANGEL")) {
            // Without a token the code is parked and the H5 login page opened; onResume picks it
            // up when this screen returns.
            if(StringUtils2.isEmpty(UserSession.getAuthToken())){
                pendingQrCode = result;
                WebViewRegistry.getInstance().openUrl(this, DomainManager.getH5LoginUrl());
            }else{
                requestScanService(result);
            }
        } else {
            // Any other code closes the scanner after logging a "page_scan_QR_code_failure" UMeng
            // event with the reason.
            ToastUtils.show(this,"非招投标业务二维码",false);
            HashMap<String,String > hashMap = new HashMap<String,String>();
            hashMap.put("Reason","非招投标业务二维码");
            UMengManager umEventSDK = UMengManager.getInstance();
            umEventSDK.addClickTypeSuccessNumber("page_scan_QR_code_failure",hashMap);
            finish();
        }

    }

    /**
     * Posts qrCode, token and userId as JSON to /user-scan-join/scanService and opens an H5 page
     * based on the reply. Whatever the outcome, the activity finishes 200 ms after the response
     * arrives.
     */
    private void requestScanService(final String qrCode){
        String apiUrl = DomainManager.getApiUrl("/user-scan-join/scanService");
        Map<String,Object> requestMap = new HashMap<String,Object>();
        requestMap.put("qrCode",qrCode);
        requestMap.put("token", UserSession.getAuthToken());
        requestMap.put("userId",UserSession.getUserId());
        String requestPostString = JsonUtils.toJsonString(requestMap);
        // the token is masked in the log output
        Map<String,Object> logMap = new HashMap<String,Object>(requestMap);
        logMap.put("token", "***");
        Logger.info(LogModule.QRCODE_SCAN, "扫码接口传参: [%s]+[%s]", apiUrl,JsonUtils.toJsonString(logMap));
        new HttpRequest.HttpRequestBuilder().url(apiUrl).method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, requestPostString))
                .tag("getScanQrCode").setShowProgress(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        if(response.isSuccessful()&&response!=null){
                            try {
                                Logger.info(LogModule.QRCODE_SCAN, "扫码接口返回: [%s]", response.getBody());
                                JSONObject jsonObject = JSON.parseObject(response.getBody());
                                if (null != jsonObject) {
                                    Boolean success = jsonObject.getBoolean("success");
                                    String message = jsonObject.getString("message");
                                    if(success==true){
                                        JSONObject dataObject = jsonObject.getJSONObject("data");
                                        if(null!=dataObject){
                                            String systemInfo = dataObject.getString("systemInfo");//来自某个系统
                                            String entName = dataObject.getString("entname");//企业名称
                                            String qrCodeType = dataObject.getString("qrCodeType");//二维码来源
                                            String uuid = dataObject.getString("uuid");//二维码uuid
                                            // qrCodeType picks the page: "1" opens scanLogin, "2"
                                            // through "5" open scanGraph and "6" opens scanBind.
                                            // Any other type opens nothing, and the activity still
                                            // closes after 200 ms. Each value is Uri.encode'd; for
                                            // example, an entname "A&B" becomes "A%26B", so it
                                            // cannot split the query.
                                            if(qrCodeType.equals("1")){
                                                WebViewRegistry.getInstance().openUrl(QRCodeScanActivity.this, DomainManager.getH5Url("/qrCode/scanLogin?systemInfo="+Uri.encode(systemInfo)+"&qrCodeType="+Uri.encode(qrCodeType)+"&entname="+Uri.encode(entName)+"&qrCode="+Uri.encode(qrCode)));
                                            }else if(qrCodeType.equals("2")||qrCodeType.equals("3")||qrCodeType.equals("4")||qrCodeType.equals("5")){
                                                // uuid is passed only when present and not the
                                                // literal text "null"; otherwise scanGraph is opened
                                                // without it.
                                                if(null!=uuid&&!StringUtils2.isEmpty(uuid)&&!uuid.equals("null")){
                                                    WebViewRegistry.getInstance().openUrl(QRCodeScanActivity.this, DomainManager.getH5Url("/qrCode/scanGraph?systemInfo="+Uri.encode(systemInfo)+"&qrCodeType="+Uri.encode(qrCodeType)+"&uuid="+Uri.encode(uuid)+"&entname="+Uri.encode(entName)+"&qrCode="+Uri.encode(qrCode)));
                                                }else{
                                                    WebViewRegistry.getInstance().openUrl(QRCodeScanActivity.this, DomainManager.getH5Url("/qrCode/scanGraph?systemInfo="+Uri.encode(systemInfo)+"&qrCodeType="+Uri.encode(qrCodeType)+"&entname="+Uri.encode(entName)+"&qrCode="+Uri.encode(qrCode)));
                                                }
                                            }else if(qrCodeType.equals("6")){
                                                WebViewRegistry.getInstance().openUrl(QRCodeScanActivity.this, DomainManager.getH5Url("/qrCode/scanBind?systemInfo="+Uri.encode(systemInfo)+"&qrCodeType="+Uri.encode(qrCodeType)+"&entname="+Uri.encode(entName)+"&qrCode="+Uri.encode(qrCode)));
                                            }


                                        }

                                    }else{
                                        // A failure toasts the server message and records it as
                                        // the UMeng failure reason; ""+message turns null into
                                        // "null".
                                        ToastUtils.show(QRCodeScanActivity.this,message,false);
                                        HashMap<String,String > hashMap = new HashMap<String,String>();
                                        hashMap.put("Reason",""+message);
                                        UMengManager umEventSDK = UMengManager.getInstance();
                                        umEventSDK.addClickTypeSuccessNumber("page_scan_QR_code_failure",hashMap);
                                    }

                                }else{
                                    ToastUtils.show(QRCodeScanActivity.this,"二维码错误",false);
                                }
                            } catch (Exception e) {
                                ToastUtils.show(QRCodeScanActivity.this,"二维码错误",false);
                            }

                        }else{
                            ToastUtils.show(QRCodeScanActivity.this,"二维码错误",false);
                        }

                        // Finishing is posted 200 ms later on the main handler rather than at
                        // once, and this runs on every response path above.
                        AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200L);

                    }
                })
                .build()
                .execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final String strToken = UserSession.getAuthToken();
        //判断用户的登陆状态
        if(!StringUtils2.isEmpty(pendingQrCode)&&!StringUtils2.isEmpty(strToken)){
            String code = pendingQrCode;
            pendingQrCode = "";
            requestScanService(code);
        }else if(!StringUtils2.isEmpty(pendingQrCode)&&StringUtils2.isEmpty(strToken)){
            finish();
        }else{
            pendingQrCode = "";
        }
    }

    /**
     * The player is made on first use with the application context, which is why onStart only
     * re-initializes one that already exists.
     */
    private void playBeep() {
        if (beepPlayer == null) {
            beepPlayer = new BeepPlayer(getApplicationContext(), R.raw.lib_qrcode_beep);
        }
        beepPlayer.play();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera open failure only toasts; the screen stays open, so the album button still
        // works.
        Logger.warn(LogModule.QRCODE_SCAN, "");
        ToastUtils.showToast(this, "打开相机失败");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.lib_widget_push_right_in, R.anim.lib_widget_push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_PICK_IMAGE == requestCode) {
            // -1 is Activity.RESULT_OK; a cancelled pick or a null Uri leaves the scanner open.
            if(resultCode==-1){
                Uri originUri = ApkInstaller.getUriFromIntent(AppContextHolder.getContext(), data);
                if (originUri != null) {
                    gotoClipActivity(originUri);
                }
            }

        }else if(requestCode==REQUEST_CLIP_IMAGE){
            Log.d("返回值",""+requestCode+"::");
            // This is the result from ClipImageActivity: the data Uri points at the cropped JPEG,
            // which is loaded as a bitmap and decoded with QRUtils.
            if(resultCode==-1){

                try {
                    Uri uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                    String strResult = QRUtils.getInstance().decodeQRcode(bitmap);
                    Log.d("识别二维码",""+"::"+strResult);
                    // An empty decode records a UMeng failure, toasts and closes. A found code
                    // takes the same path as a camera scan, including the EventBus post.
                    if(StringUtils2.isEmpty(strResult)){
                        HashMap<String,String > hashMap = new HashMap<String,String>();
                        hashMap.put("Reason","未识别到二维码");
                        UMengManager umEventSDK = UMengManager.getInstance();
                        umEventSDK.addClickTypeSuccessNumber("page_scan_QR_code_failure",hashMap);
                        ToastUtils.show(AppContextHolder.getContext(),"未识别到二维码",false);
                        finish();
                        AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 300L);
                    }else{
                        onScanQRCodeSuccess(strResult);
                    }
                }catch (Exception e){
                    // Loading or decoding errors only toast, leaving the scanner open.
                    ToastUtils.show(AppContextHolder.getContext(),"解析图片二维码失败",false);
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Starts ClipImageActivity in type "1" mode, so it returns the cropped file's Uri instead of
     * uploading; "截取" labels its confirm button. A null Uri does nothing.
     */
    public void gotoClipActivity(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("type","1");
        intent.putExtra("name","截取");
        intent.setClass(QRCodeScanActivity.this, ClipImageActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CLIP_IMAGE);
    }

}
