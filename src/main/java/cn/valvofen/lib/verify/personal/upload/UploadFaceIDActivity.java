/*
 * Collects identity-card data for personal verification. The user taps the front or back card
 * frame; the activity fetches a signature, starts the OcrSettings SDK with it, and runs a scan.
 * The recognized fields fill the four inputs, and the scanned image is shown and uploaded. Shared
 * fields carry state across these asynchronous steps: each tap sets side and ocrType, which the
 * scan and upload callbacks read later, and signature responses overwrite sign. The confirm button
 * is enabled only when all four fields are filled and the agreement box is checked. Confirming
 * re-validates the input, asks the server whether the card number is already registered, and if
 * not starts FaceSureActivity with the collected data and the host callback.
 */
package cn.valvofen.lib.verify.personal.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.utils.ThreadUtils;
import cn.talrolor.lib.util.image.BitmapLoader;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.IdCardValidator;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.verify.personal.R;
import cn.valvofen.lib.verify.personal.api.VerifyHost;
import cn.talrolor.lib.network.net.utils.OkHttp3Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.webank.mbank.ocr.OcrSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UploadFaceIDActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Used only as the tag for the log line written by buildSignUrl.
     */
    private final static String logTag = "刷脸返回";

    /**
     * Static, so it is shared by every instance of this activity. It is held weakly, so it does
     * not keep the host alive; once the host is collected, getCallback returns null and null is
     * what gets passed on to FaceSureActivity.
     */
    private static WeakReference<VerifyHost> callback = new WeakReference<>(null);

    /**
     * Holds the value of the "data" field from a successful upload response for each side. It
     * stays null until that side uploads and is forwarded as an extra when FaceSureActivity is
     * started.
     */
    private String positiveUploadFile;
    private String negativeUploadFile;

    protected ImageView positiveImage;
    protected FrameLayout positiveFrame;
    protected ImageView negativeImage;
    protected FrameLayout negativeFrame;
    /**
     * Both are recomputed by every adjustLayoutHeight call, so they hold the value from the last
     * call; both frames get the same size.
     */
    private int cardWidth;
    private int cardHeight;

    /**
     * Local image path taken from the OCR result. The same path is used both to display the image
     * and as the source file for the upload.
     */
    private String positiveUrl;
    private String negativeUrl;

    private EditText nameEdit;
    private EditText cardEdit;
    private EditText organEdit;
    private EditText timeEdit;

    private ImageView backImage;
    private ImageView endImage;
    private ImageView rightImage;
    private BlodTextview titleView;

    private CheckBox agreeCheck;
    private TextView protocolText;
    private LinearLayout agreeLayout;


    /**
     * 身份证flag(正反面)
     */
    private IdSide side = IdSide.NONE;

    /**
     * 确认按钮
     */
    protected Button confirmButton;

    /**
     * 签名，通过requestSign 接口获得
     */
    private String sign = "";
    /**
     * 用户标识
     */
    private String userId;

    /**
     * 请求 sign 使用的 nonce
     */
    private String nonce;


    /**
     * Built once per activity creation from the current millisecond time, so every scan started
     * from this screen sends the same order number.
     */
    private String orderNo;
    private String ocrTitle;
    /**
     * Passed as the last argument of startScan, so it decides which card side the SDK scans; each
     * frame tap sets it before the signature request.
     */
    private OcrSettings.SdkType ocrType;

    // 正反面
    private enum IdSide {
        /**
         * The starting value before any tap. The switches in the scan and upload callbacks have no
         * NONE case, so while side is NONE no image is shown, uploaded or stored.
         */
        NONE,
        POSITIVE,
        NEGATIVE;
    }

    private boolean finished;

    /**
     * Steps run in a fixed order: the layout must be inflated before initViews looks up views, and
     * the view fields must be assigned before listeners are set and the frames are resized.
     * requestSign(false) fetches a signature early and only stores it; the SDK is not started
     * until a frame is tapped.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DevicesUtils.initWindow(this);
        // Resizing the window when the keyboard opens keeps the lower input fields and the confirm
        // button reachable while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.lib_activity_upload_id);

        // These values feed both the signature URL in buildSignUrl and the InputData bundle in
        // sendFaceSdk, so both must stay consistent for the SDK login to match the signature.
        ocrTitle = "身份证识别";
        userId = "ocr0000000000000";
        nonce = "YOUR_NONCE";
        orderNo = "ocr_orderNo" + System.currentTimeMillis();

        initViews();
        setClickListeners();
        adjustLayoutHeight(positiveFrame);
        adjustLayoutHeight(negativeFrame);
        requestSign(false);
    }

    /**
     * 按身份证比例设置高度
     *
     * @param view
     */
    private void adjustLayoutHeight(FrameLayout view) {

        // The frame gets the screen width minus 86 dp on each side, and its height keeps a 203:110
        // width-to-height ratio. For example, on a 1080 px screen where 86 dp converts to 258 px,
        // the width is 1080 - 516 = 564 and the height is 564 * 110 / 203 = 305 after integer
        // division.
        this.cardWidth = DevicesUtils.getScreenWidth((Context) this) - (DevicesUtils.dp2px(this, 86.0F) * 2);
        this.cardHeight = this.cardWidth * 110 / 203;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = cardHeight;
        }
        view.setLayoutParams(layoutParams);
    }


    /**
     * Stores the host statically before or while this screen is open; it is read once, in
     * checkIdNumber, and handed on to FaceSureActivity.
     */
    public static void setCallback(VerifyHost callback) {

        UploadFaceIDActivity.callback = new WeakReference<>(callback);
    }


    private VerifyHost getCallback() {
        return (callback != null) ? callback.get() : null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        positiveImage = (ImageView) findViewById(R.id.lib_verify_personal_activity_upload_id_positive_iv);
        positiveFrame = (FrameLayout) findViewById(R.id.lib_verify_personal_activity_upload_id_positive_fl);

        negativeImage = (ImageView) findViewById(R.id.lib_verify_personal_activity_upload_id_negative_iv);
        negativeFrame = (FrameLayout) findViewById(R.id.lib_verify_personal_activity_upload_id_negative_fl);

        confirmButton = (Button) findViewById(R.id.lib_verify_personal_activity_upload_id_confirm_btn);

        nameEdit = (EditText) findViewById(R.id.user_name);
        cardEdit = (EditText) findViewById(R.id.user_card);
        organEdit = (EditText) findViewById(R.id.user_organs);
        timeEdit = (EditText) findViewById(R.id.user_time);

        backImage = (ImageView) findViewById(R.id.layout_toolbar_iv_back);
        backImage.setOnClickListener(this);
        endImage = (ImageView) findViewById(R.id.layout_toolbar_iv_end);
        endImage.setVisibility(View.GONE);
        titleView = (BlodTextview) findViewById(R.id.layout_toolbar_tv_title);
        titleView.setOnClickListener(this);

        rightImage = (ImageView) findViewById(R.id.layout_toolbar_iv_right);
        rightImage.setOnClickListener(this);

        // agreeCheck must be assigned before the text watchers are attached and before
        // updateConfirmButton runs, because that method reads its checked state.
        agreeCheck = (CheckBox) findViewById(R.id.lib_verify_personal_ck);  // 选择框

        protocolText = (TextView) findViewById(R.id.lib_verify_personal_book_tv);  // 查看协议链接；
        protocolText.setOnClickListener(this);

        agreeLayout = (LinearLayout) findViewById(R.id.lib_verify_personal_ll); // 点击布局
        agreeLayout.setOnClickListener(this);

        // Every change to any of the four fields, including text set by the OCR result, re-runs
        // updateConfirmButton.
        isAfterEdittext(nameEdit);
        isAfterEdittext(cardEdit);
        isAfterEdittext(organEdit);
        isAfterEdittext(timeEdit);

        // Sets the initial disabled, half-transparent state, since all fields start empty.
        updateConfirmButton();

        //设置标题
        titleView.setText("实名认证");
    }


    /**
     * 输入框是成完成之后触发的方法
     */
    public void isAfterEdittext(EditText editext) {

        // Only afterTextChanged does anything; the other two callbacks are empty because the
        // button state depends only on the final text.
        editext.addTextChangedListener(new TextWatcher(){


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ;
            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.d("输入结束", "输入结束");

                /**
                 *  当用户输入结束时调用，处理事件
                 */
                updateConfirmButton();

            }

        });

    }


    /**
     * 刷新控件
     */
    private void updateConfirmButton() {

        // Name and card number are trimmed before the check, so a value of only spaces counts as
        // empty for them.
        boolean enabled = !StringUtils2.isEmpty(this.nameEdit.getText().toString().trim()) && !StringUtils2.isEmpty(this.cardEdit.getText().toString().trim());

        enabled = enabled && agreeCheck.isChecked();  // 复选框按钮选择


        {

            // The issuing authority and validity fields are checked without trimming, so for these
            // two a value of only spaces counts as filled.
            if (StringUtils2.isEmpty(this.organEdit.getText().toString())) {
                enabled = false;
            }

            if (StringUtils2.isEmpty(this.timeEdit.getText().toString())) {
                enabled = false;
            }

        }

        // The alpha change gives a visual cue that matches the enabled state, since a disabled
        // button would otherwise look the same.
        if (enabled) {
            this.confirmButton.setAlpha(1.0F);
            this.confirmButton.setEnabled(true);
        } else {
            this.confirmButton.setAlpha(0.5F);
            this.confirmButton.setEnabled(false);
        }
    }

    /**
     * 绑定事件
     */
    private void setClickListeners() {
        // The frames and the confirm button share this activity's onClick; each view is told apart
        // there by its id.
        this.positiveFrame.setOnClickListener(this);
        this.negativeFrame.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
    }


    /**
     * 加载正面
     *
     * @param url
     */
    private void loadPositiveImage(String url){

        // The view is cleared and Glide's memory cache emptied before loading. With memory and
        // disk caching also skipped, a rescan always decodes the image freshly from its path
        // instead of reusing the old bitmap. The corner radius is 4 pixels.
        RoundedCorners rc = new RoundedCorners(4);

        Glide.with((FragmentActivity)  this).clear(this.positiveImage);

        Glide.get((FragmentActivity)this).clearMemory();

        Glide.with((FragmentActivity) this).load(url)

                .apply(RequestOptions.bitmapTransform(rc).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(this.positiveImage);

    }

    /***
     * 加载反面
     * @param url
     */
    private void loadNegativeImage(String url) {
        // Same cache handling as loadPositiveImage, with an added centerCrop so the back image
        // fills the frame.
        RoundedCorners rc = new RoundedCorners(4);
        Glide.with((FragmentActivity) this).clear(this.negativeImage);
        Glide.get((FragmentActivity) this).clearMemory();
        Glide.with((FragmentActivity) this).load(url)
                .apply(RequestOptions.bitmapTransform(rc)
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(this.negativeImage);

    }

    @Override
    public void onClick(View v) {

        int resId = v.getId();

        // The overlay is shown first and hidden by the signature, SDK-login or upload callbacks.
        // side and ocrType must be set before requestSign(true), because the scan and upload
        // callbacks read them later.
        if (resId == R.id.lib_verify_personal_activity_upload_id_positive_fl) {

            showProgress();
            side = IdSide.POSITIVE;
            ocrType = OcrSettings.SdkType.WBOCRSDKTypeFrontSide;

            requestSign(true);

        } else if (resId == R.id.lib_verify_personal_activity_upload_id_negative_fl) {
            showProgress();
            side = IdSide.NEGATIVE;
            ocrType = OcrSettings.SdkType.WBOCRSDKTypeBackSide;
            requestSign(true);
        } else if (resId == R.id.lib_verify_personal_activity_upload_id_confirm_btn) {

            // Each check below overwrites Reason, so when several fail, the last failing check's
            // message is shown. For example, with an empty name and an empty authority field, the
            // toast shows the authority message, not the name message.
            String trim = cardEdit.getText().toString();

            String name = nameEdit.getText().toString();

            String time = timeEdit.getText().toString();

            String organ = organEdit.getText().toString();

            String Reason = "";

            if (StringUtils.isEmpty(name)) {
                Reason = "姓名不能为空";
            }

            // A single character passes the empty check above, so this catches one-character names
            // separately.
            if (name.length() == 1) {
                Reason = "姓名不可少于2个汉字";
            }

            if (StringUtils.isEmpty(trim)) {
                Reason = "身份证号不能为空";

            }

            if (!IdCardValidator.isValid(trim)) {
                Reason = "身份证号不合法";

            }

            if (StringUtils.isEmpty(time)) {
                Reason = "有效期限不能为空";

            }

            if (StringUtils.isEmpty(organ)) {
                Reason = "签发机关不能为空";

            }


            // Any non-empty reason stops the submit, so no server check is made until every field
            // passes locally.
            if (!StringUtils2.isEmpty(Reason) || Reason != "") {

                ToastUtils.show((Context) UploadFaceIDActivity.this, Reason, false);


                // Each local validation failure is recorded as an analytics event keyed by page,
                // with the failure text under "Reason".
                HashMap<String, String> map = new HashMap<>();
                String model = "page_identify_single_submit_failure";

                map.put("Reason",""+Reason);

                UMengManager.getInstance().addClickTypeSuccessNumber(model, map);

                return;
            } else {

                // The overlay stays visible until the existence-check callback hides it.
                showProgress();
                checkIdNumber(cardEdit.getText().toString());

            }

        } else if (resId == R.id.layout_toolbar_iv_back) {
            finish();
        } else if (resId == R.id.layout_toolbar_iv_end) {
            ActivityStack.getInstance().finishWhiteListed();
        } else if (resId == R.id.lib_verify_personal_book_tv) {
            // Opens the agreement page through the registered web view launcher, with the URL
            // built from the H5 domain.
            WebViewRegistry.getLauncher().open(this, DomainManager.getH5Url("/verifyProtocol"));
/*  跳转协议 */
        } else if (resId == R.id.lib_verify_personal_ll) {

            // Tapping the surrounding layout toggles the box and then refreshes the button,
            // because the checkbox has no listener of its own that would do so.
            agreeCheck.setChecked(!agreeCheck.isChecked());

            updateConfirmButton();

        }

    }

    /**
     * 检查身份证号
     *
     * @param idNumber 身份证号
     */
    private void checkIdNumber(String idNumber) {

        UserSession.getUserId();

        // The card number is appended directly to the query string of a GET request to the API
        // domain.
        String path = DomainManager.getApiUrl("/user/checkIdNumberExist?idNumber=" + idNumber);
        Logger.info(LogModule.VERIFY_PERSONAL, "Begin check idCard, path: [%s]", path);

        new HttpRequest.HttpRequestBuilder()
                .url(path)
                .method(HttpMethod.HttpGet)
                .apiName("checkIdCardApi")
                .callback(new HttpCallback() {

                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {

                            Log.d("身份证检测结果", "" + response.getBody() + "::");

                            // The overlay is hidden before parsing, so it goes away on both the
                            // accepted and the rejected path.
                            hideProgress();

                            JSONObject jsonObject = JSON.parseObject(response.getBody());
                            // A missing "success" key or a body that does not parse to an object
                            // both count as a failed check.
                            boolean checkPassed = jsonObject != null ? jsonObject.getBooleanValue("success") : false;

                            if (checkPassed) {

                                // The host must be handed over before the activity starts, because
                                // FaceSureActivity reads it from its own static holder.
                                FaceSureActivity.setCallback(getCallback());


                                Intent intent = new Intent(UploadFaceIDActivity.this, FaceSureActivity.class);

                                // The current sign, user id and nonce are passed along with the
                                // typed fields; the "type" extra is copied unchanged from the
                                // intent that opened this screen.
                                intent.putExtra("sign", sign);
                                intent.putExtra("type", getIntent().getStringExtra("type"));

                                intent.putExtra("userId", userId);
                                intent.putExtra("nonce", nonce);

                                intent.putExtra("user_name", nameEdit.getText().toString());
                                intent.putExtra("user_card", cardEdit.getText().toString());
                                intent.putExtra("user_organs", organEdit.getText().toString());
                                intent.putExtra("user_time", timeEdit.getText().toString());

                                // Either value is null if that side was never uploaded
                                // successfully.
                                intent.putExtra("positiveUploadFile", positiveUploadFile);
                                intent.putExtra("negativeUploadFile", negativeUploadFile);

                                startActivity(intent);

                            } else {


                                // A false result is treated as the card number already existing in
                                // the system; it is recorded and shown as a toast.
                                HashMap<String, String> map = new HashMap<>();
                                String model = "page_identify_single_submit_failure";

                                String Reason = "您的身份证号在系统中已存在";

                                map.put("Reason",""+Reason);

                                UMengManager.getInstance().addClickTypeSuccessNumber(model, map);

                                ToastUtils.show(AppContextHolder.getContext(), "您的身份证号在系统中已存在", false);

                            }

                        } catch (Exception e) {

                            // Parse errors are handled by posting to the UI thread, which both
                            // hides the overlay and shows a generic failure message.
                            ThreadUtils.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideProgress();
                                    ToastUtils.show(AppContextHolder.getContext(), String.format("检查身份证号失败 [%s]", "未知错误"), false);
                                }
                            });
                        }
                    }
                })
                .build()
                .send();
    }


    /**
     * 获取sign请求地址
     *
     * @param userId
     * @param nonce
     * @return
     */
    private String buildSignUrl(String userId, String nonce) {

        String appId = "YOUR_APP_ID";
        // The app id, nonce and user id are concatenated into the query string; the URL is passed
        // through HttpClient.local, then logged and returned.
        String url = com.webank.mbank.http.HttpClient.local("https://ida.webank.com/ems-partner/cert/signature?appid=" + appId + "&nonce=" + nonce + "&userid=" + userId);

        com.webank.common.log.Logger.i(logTag, "get sign url=" + url);

        return url;
    }

    /**
     * 请求sign
     *
     * @param sendToSdk 是否发送到sdk
     */
    private void requestSign(final boolean sendToSdk) {

        String url = buildSignUrl(userId, nonce);

        Log.d("请求路径", url);

        // An HTTPS GET request marked external, sent with the same builder used for the app's own
        // API.
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpsGet)
                .apiName("submitDataApi")
                .external(true)
                .callback(new HttpCallback() {

                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        Log.d("返回数据", response.data + "::");
                        try {
                            // A body that does not parse leaves jsonObject null, so getString
                            // throws and the catch below reports the error.
                            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response.getBody());
                            String data = jsonObject.getString("sign");
                            // Only a tap-triggered request with a non-empty sign goes on to the
                            // SDK; otherwise a toast is shown and the tap's overlay is hidden.
                            if (sendToSdk) {
                                if (!StringUtils2.isEmpty(data)) {
                                    sign = data;
                                    sendFaceSdk("data_mode_mid", sign);
                                } else {
                                    ToastUtils.show(UploadFaceIDActivity.this, "腾讯识别身份证错误", false);
                                    hideProgress();
                                }
                            } else {
                                // On the startup request the sign is stored even when empty, so a
                                // later confirm forwards whatever the last response held.
                                sign = data; //不发送给sdk也要赋值
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.show(UploadFaceIDActivity.this, "腾讯识别身份证错误", false);
                            // On this error path the overlay from the card tap is hidden, as it is
                            // for a missing sign on the path above.
                            hideProgress();
                        }
                    }
                })
                .build()
                .send();
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }

    /**
     * 发送请求到sdk
     */
    public void sendFaceSdk(String dataMode, final String inputSign) {
        // Assigning here keeps sign equal to the value the SDK login was started with, which is
        // the value later forwarded to FaceSureActivity.
        this.sign = inputSign;
        Bundle inputData = new Bundle();

        // The InputData carries the order number, app id, version string, nonce, user id and sign.
        // The nonce and user id must match those used in buildSignUrl, since the sign was
        // requested for them.
        inputData.putSerializable("inputData",
                new OcrSettings.InputData(orderNo, "YOUR_APP_ID", "1.0.0", nonce, userId, sign));
        inputData.putString("title_bar_color", "#ffffff");
        inputData.putString("title_bar_content", ocrTitle);
        inputData.putString("water_mask_text", "仅供本次业务使用");
        // 扫描时间
        inputData.putLong("scan_time", 20000L);
        inputData.putString("ocr_flag", "1");

        // init logs in asynchronously. Only after onLoginSuccess does startScan run, for the side
        // chosen by ocrType.
        OcrSettings.getInstance().init(UploadFaceIDActivity.this, inputData, new OcrSettings.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                // The overlay comes down before scanning so it does not sit behind the SDK's scan
                // screen.
                hideProgress();
                Log.d("注册返回", "成功");
                OcrSettings.getInstance().startScan(UploadFaceIDActivity.this,
                        new OcrSettings.IDCardScanResultListener() {
                            @Override
                            public void onFinish(String resultCode, final String resultMsg) {
                                Log.d("返回1", "识别成功" + OcrSettings.getInstance().getIdCardResult().idcard);
                                Log.d("返回2", "识别成功" + OcrSettings.getInstance().getIdCardResult().backImageSrc);
                                Log.d("返回", resultCode + "::" + resultMsg + "::" + OcrSettings.getInstance().getIdCardResult());

                                // Only non-empty recognized values overwrite a field, so a
                                // back-side scan with no name or number keeps what the front scan
                                // or the user entered. Each setText triggers the field's watcher.
                                if (!StringUtils2.isEmpty(OcrSettings.getInstance().getIdCardResult().authority)) {

                                    organEdit.setText(OcrSettings.getInstance().getIdCardResult().authority);
                                    setEditEnabled(organEdit, true);
                                }
                                if (!StringUtils2.isEmpty(OcrSettings.getInstance().getIdCardResult().validDate)) {

                                    String date = OcrSettings.getInstance().getIdCardResult().validDate;
                                    timeEdit.setText(date);
                                    setEditEnabled(timeEdit, true);
                                }
                                if (!StringUtils2.isEmpty(OcrSettings.getInstance().getIdCardResult().name)) {

                                    nameEdit.setText(OcrSettings.getInstance().getIdCardResult().name);
                                    setEditEnabled(nameEdit, true);
                                }
                                if (!StringUtils2.isEmpty(OcrSettings.getInstance().getIdCardResult().idcard)) {
                                    cardEdit.setText(OcrSettings.getInstance().getIdCardResult().idcard);
                                    setEditEnabled(cardEdit, true);
                                }

                                // 设置数据
                                if (!StringUtils2.isEmpty(OcrSettings.getInstance().getIdCardResult().frontImageSrc) || !StringUtils2.isEmpty(OcrSettings.getInstance().getIdCardResult().backImageSrc)) {
                                    //OCR识别成功上传图片

                                    switch (side) {
                                        // This switch runs when either image path is non-empty.
                                        // The case chosen follows side, so a front tap stores and
                                        // uploads frontImageSrc even though the check also accepts
                                        // a non-empty backImageSrc.
                                        case POSITIVE:
                                            showProgress();
                                            // Shows the change label on the frame once it holds an
                                            // image.
                                            UploadFaceIDActivity.this.findViewById(R.id.lib_verify_personal_activity_upload_id_positive_change_tv).setVisibility(View.VISIBLE);
                                            positiveUrl = OcrSettings.getInstance().getIdCardResult().frontImageSrc;
                                            loadPositiveImage(positiveUrl);
                                            // The upload starts right after the local preview; its
                                            // callback hides the overlay shown just above.
                                            uploadIdCardPhoto(positiveUrl);
                                            break;
                                        case NEGATIVE:
                                            showProgress();
                                            UploadFaceIDActivity.this.findViewById(R.id.lib_verify_personal_activity_upload_id_negative_change_tv).setVisibility(View.VISIBLE);
                                            negativeUrl = OcrSettings.getInstance().getIdCardResult().backImageSrc;
                                            loadNegativeImage(negativeUrl);
                                            uploadIdCardPhoto(negativeUrl);
                                            break;
                                    }
                                    // Refreshes the button for the case where no field text
                                    // changed but the scan finished.
                                    updateConfirmButton();
                                }

                                // Any result message other than the success text is recorded and
                                // shown as a toast, even when fields were already filled above.
                                if (!resultMsg.equals("请求成功")) {

                                    // The failure toast is posted to the main handler 100 ms
                                    // later, and any exception it throws is caught and only
                                    // printed.
                                    AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {

                                                HashMap<String, String> map = new HashMap<>();
                                                String model = "page_ID_photo_upload_failure";

                                                String Reason = "识别图片失败";

                                                map.put("Reason",""+Reason);

                                                UMengManager.getInstance().addClickTypeSuccessNumber(model, map);

                                                ToastUtils.show(UploadFaceIDActivity.this, "识别图片失败", false);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }, 100);
                                }

                            }
                        }, ocrType);
            }

            @Override
            public void onLoginFailed(String errCode, final String errMsg) {
                Log.d("失败返回", errCode + "::" + errMsg);

                // Login failures are recorded with the SDK error code as the reason; no toast is
                // shown, and only the overlay is hidden.
                HashMap<String, String> map = new HashMap<>();
                String model = "page_ID_photo_upload_failure";

                String Reason = "" +errCode;

                map.put("Reason",""+Reason);

                UMengManager.getInstance().addClickTypeSuccessNumber(model, map);

                hideProgress();
            }
        });
    }

    /**
     * 格式化日期为 yyyy.MM.dd
     *
     * @param time
     * @return
     */
    private String formatDate(Date time) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
        return df.format(time);
    }

    /**
     * 设置输入框可编辑
     *
     * @param editText
     */
    private void setEditEnabled(EditText editText, boolean enable) {
        // Switches focus and click together so the field can be edited again after being filled by
        // OCR.
        if (!enable) {//false 禁止编辑
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setClickable(false);
        } else {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);
        }
        // Moves the cursor to the end of the current text, so editing after an OCR fill continues
        // from the end.
        editText.setSelection(editText.length()); //将光标移至文字末尾
    }

    private void showProgress() {
        // Both methods toggle one overlay view, so any show is undone by whichever hide call comes
        // next.
        findViewById(R.id.lib_verify_personal_activity_input_idcard_pb_fl).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.lib_verify_personal_activity_input_idcard_pb_fl).setVisibility(View.GONE);
    }

    /**
     * 上传身份证照片
     *
     * @param url
     */
    private void uploadIdCardPhoto(final String url) {
        // The auth token comes from the user session and is sent with the multipart upload to the
        // app's API.
        String token = UserSession.getAuthToken();


        // The image at the OCR path is compressed into a file, and that file, not the original, is
        // uploaded under the "file" key.
        File file = BitmapLoader.compress(this, new File(url));

        String path = DomainManager.getApiUrl("/user/uploadIdentityCardPhoto");

        HashMap<String, Object> maps = new HashMap<>();
        maps.put("file", file);

        OkHttp3Util.upLoadFile(path, token, maps, new Callback() {

            /**
             * 失败
             * @param call
             * @param e
             */
            @Override
            public void onFailure(Call call, IOException e) {


                // OkHttp invokes callbacks off the main thread, so view changes are posted to the
                // UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

                Log.d("上传文件", "失败::");
            }

            /**
             * 成功
             * @param call
             * @param response
             * @throws IOException
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // The body is read on the callback thread before posting, because it can be
                    // consumed only once and reading it may block.
                    final String responseStr = response.body().string();

                    ThreadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideProgress();
                            try {

                                // A non-empty "data" value is stored for the side that is current
                                // when this runs, not the side that was current when the upload
                                // started.
                                if (responseStr != null) {
                                    Log.d("上传文件", responseStr + "::");
                                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(responseStr);
                                    if (jsonObject != null) {
                                        String data = jsonObject.getString("data");
                                        if (data != null && !StringUtils2.isEmpty(data)) {
                                            switch (side) {

                                                case POSITIVE:
                                                    positiveUploadFile = data;

                                                    break;
                                                case NEGATIVE:
                                                    negativeUploadFile = data;

                                                    break;
                                            }

                                        } else {
                                            // An empty or missing "data" value counts as a failed
                                            // upload, and the user is asked to upload again.
                                            ToastUtils.showMessage(UploadFaceIDActivity.this, "上传图片失败,请重新上传");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                ToastUtils.showMessage(UploadFaceIDActivity.this, "上传图片失败,请重新上传");
                            }
                        }
                    });

                } catch (Exception e) {
                    // Errors while reading the body are reported the same way, with the overlay
                    // hidden as well.
                    ThreadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtils.showMessage(UploadFaceIDActivity.this, "上传图片失败,请重新上传");
                            hideProgress();
                        }
                    });
                }
            }
        });

    }


    /**
     * 捕获不必要的事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //获得当前位置的View
            View v = getCurrentFocus();

            //调用方法判断是否需要隐藏键盘
            if (isShouldHideInput(v, event)) {

                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden against the focused field's window token; the touch
                // itself is then still dispatched normally.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            // Down events always continue through the normal activity dispatch, whether or not the
            // keyboard was hidden.
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            // Other events go straight to the window and then to onTouchEvent if nothing in the
            // window consumes them.
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * 判断使用对象是否需要隐藏键盘
     *
     * @param v
     * @param event
     * @return
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Returns true only when an EditText has focus and the touch falls outside its on-screen
        // rectangle; any other focused view, or no focus, returns false.
        if (v != null && (v instanceof EditText)) {

            int[] leftTop = {0, 0};

            //获取输入框当前的location（x，y）位置信息；
            v.getLocationInWindow(leftTop);

            //级获取输入框左、上、右、下的坐标；
            int left = leftTop[0];
            // The rectangle runs from the window position to that position plus the view's width
            // and height.
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            // The comparisons are strict, so a touch exactly on an edge counts as outside. For a
            // field at left 40, top 300, width 600 and height 120, a touch at (100, 350) is inside
            // and keeps the keyboard, while (100, 500) is outside and hides it.
            if (
                    //获取当前位置之后；
                    //是否触摸位置在输入框区域之内，如果不是，那么返回true，否則返回false；
                    event.getX() > left && event.getX() < right &&
                            event.getY() > top && event.getY() < bottom) {

                //点击EditText的事件，忽略它。
                return false;

            } else {

                return true;
            }
        }
        // 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditText上，和用户用轨迹球选择其他的焦点
        return false;
    }

}
