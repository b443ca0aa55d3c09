/*
 * Collects a new six-digit certificate PIN in two steps, entry then confirmation, and submits it
 * to the server. The outcome goes back to the caller as a CreatePinEvent on EventBus, keyed by the
 * eventId from the launching intent. The pin view calls inputComplete, which stores each step's
 * entry and then advances, resets on mismatch, or calls submitPin. On a success reply submitPin
 * posts a success event and closes the screen. finish posts a cancel event unless one was already
 * sent, so each launch yields at most one event.
 */
package cn.valvofen.lib.security.pin;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.system.KeyboardUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.widget.navigationbar.NavigationBarFactory;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.TitleView;
import cn.valvofen.lib.security.R;
import cn.valvofen.lib.security.SecurityFactory;
import cn.valvofen.lib.security.model.AbstractConfiguration;
import cn.valvofen.lib.security.model.CreatePinEvent;
import cn.valvofen.lib.security.model.EnumSecurityPlatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuo.customview.VerificationCodeView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CreatePinActivity extends FragmentActivity
        implements VerificationCodeView.InputCompleteListener {
    TitleView titleView;
    private TextView promptView;
    private TextView topPromptView;
    private PinView pinView;
    private PinStep step = PinStep.FIRST;
    /**
     * Entries per step; the confirm step is compared against the FIRST entry here, and a reset
     * clears both.
     */
    private final Map<PinStep, String> stepPins = new HashMap<>();
    /**
     * Identifies this launch in every CreatePinEvent; 0 when the intent has no "eventId" extra.
     */
    private long eventId;
    private HttpRequest requestHandle;
    /**
     * Set once any event is posted, so finish adds no cancel event after a success event.
     */
    private boolean eventSent = false;
    private boolean finished = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.lib_security_activity_create_shh_pin);
        eventId = getIntent().getLongExtra("eventId", 0L);
        setupNavBar();
        bindViews();
        setupContentClick();
    }

    private void setupNavBar() {
        // 初始化导航栏
        NavigationBar navigationBar = NavigationBarFactory.getInstance().create(this);
        // 添加导航栏
        ViewGroup navigationBarLayout = (ViewGroup) findViewById(R.id.lib_security_activity_create_pin_navbar_fl);
        navigationBarLayout.addView(navigationBar.getView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        NavigationUtils.applyStyle(this, navigationBar, NavigationBarFactory.getInstance().getConfig());

        titleView = navigationBar.getTitleView();
        titleView.setText("设置密码");

        // 设置左侧按钮返回上层页面
        navigationBar.getTitleView().setVisiable(true);
        navigationBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindViews() {
        promptView = (TextView) findViewById(R.id.lib_security_activity_create_pin_prompt_tv);
        topPromptView = (TextView) findViewById(R.id.lib_security_activity_create_pin_prompt_top_tv);
        pinView = (PinView) findViewById(R.id.lib_security_activity_create_pin_code);

        topPromptView.setText(Html.fromHtml("请<span style=\"color:#6180FD;\">设置</span>移动证书密码"));
        promptView.setVisibility(View.VISIBLE);

        pinView.setInputCompleteListener(this);

        // Focus and keyboard are requested 100 ms later on the view's queue rather than directly
        // during onCreate.
        pinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pinView.getEditText().requestFocus();
                KeyboardUtils.show(pinView.getEditText());
            }
        }, 100);
    }

    private void setupContentClick() {
        ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
        // The first child of the content frame is the inflated layout root; a tap on it that no
        // child consumes hides the keyboard.
        layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击空白处收起键盘
                KeyboardUtils.hide(v);
            }
        });

    }

    @Override
    public void finish() {
        super.finish();

        finished = true;

        // dismiss keyboard
        KeyboardUtils.hide(pinView.getEditText());
        // Any exit without a prior success event counts as a user cancel, with code "-1" and an
        // empty PIN. The flag is set first, so a repeated finish call posts nothing more.
        if (!eventSent) {
            eventSent = true;
            // create a fail event
            CreatePinEvent evt = new CreatePinEvent(eventId, "-1", "设置移动证书密码失败 [用户取消]", "");
            EventBus.getDefault().post(evt);
        }

        // right slide out
        overridePendingTransition(R.anim.lib_widget_push_right_in, R.anim.lib_widget_push_right_out);
    }

    /**
     * Required by the listener interface; each step reads the full content only when input
     * completes, so deletions need no handling.
     */
    @Override
    public void deleteContent() {
        // does nothing
    }

    @Override
    public void inputComplete() {
        String inputContent = pinView.getInputContent();
        // Completion is ignored unless exactly six characters are present; a five-digit callback
        // leaves step and stepPins untouched. The log records only the step and the length, never
        // the digits.
        if (StringUtils.isNotEmpty(inputContent) && inputContent.length() == 6) {
            Logger.info(LogModule.SECURITY, "step: [%s], inputContent length: [%s]", step, inputContent.length());
            stepPins.put(step, inputContent);
            if (step == PinStep.FIRST) {
                // start confirm step
                showConfirmStep();
            } else if (step == PinStep.CONFIRM) {
                // confirm
                String step1Pin = stepPins.get(PinStep.FIRST);
                // Example mismatch: first 123456, confirm 123465. The user gets a toast, both
                // entries are cleared and the step returns to FIRST, so both must be entered
                // again.
                if (step1Pin != null && step1Pin.equals(inputContent)) {
                    // submit pin
                    Logger.info(LogModule.SECURITY, "Two-step input consistent");
                    submitPin(inputContent);
                } else {
                    Logger.warn(LogModule.SECURITY, "Inconsistent two-step input");
                    ToastUtils.show(this, "两次输入的密码不一致，请重新设置");
                    resetToFirstStep();
                }
            }
        }
    }

    /**
     * The field is cleared so the second entry starts empty; the first entry stays in stepPins for
     * comparison.
     */
    private void showConfirmStep() {
        step = PinStep.CONFIRM;
        promptView.setText(R.string.lib_security_activity_create_pin_prompt_confirm);
        titleView.setText("确认密码");
        promptView.setVisibility(View.INVISIBLE);
        topPromptView.setText(Html.fromHtml("请<span style=\"color:#6180FD;\">再次输入</span>移动证书密码"));
        pinView.clearInputContent();
    }

    private void resetToFirstStep() {
        step = PinStep.FIRST;
        promptView.setVisibility(View.VISIBLE);
        stepPins.clear();
        topPromptView.setText(Html.fromHtml("请<span style=\"color:#6180FD;\">设置</span>移动证书密码"));
        promptView.setText(R.string.lib_security_activity_create_pin_prompt_setting);
        pinView.clearInputContent();
    }

    /**
     * 发送请求
     */
    private void submitPin(final String pin) {
        // The URL comes from the SANWEI platform's configuration, cast to AbstractConfiguration.
        // The body is JSON with userPin and userId, and the session token goes in the
        // Authorization header.
        String url = ((AbstractConfiguration) SecurityFactory.getSecurity
                (EnumSecurityPlatform.SANWEI).getConfiguration()).getSetUserCAPinUrl();
        String userId = UserSession.getUserId();
        String token = UserSession.getAuthToken();
        Map<String, String> params = new HashMap<>();
        params.put("userPin", pin);
        params.put("userId", userId);
        String json = JsonUtils.toJsonString(params);
        requestHandle = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, json))
                .apiName("setUserCAPinApi")
                .enabled(true).header("Authorization", token)
                .callback(new HttpCallback() {
                    @Override
                    public void onStart(@NonNull HttpRequest request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onComplete(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onComplete(request, response);
                        // The loading overlay shown in onStart is hidden before the response is
                        // inspected, so every completion path, including exceptions, clears it.
                        hideLoading();

                        try {
                            Logger.info(LogModule.VERIFY_PERSONAL, "提交结果, response: [%s]", response.content);
                            // Only a successful HTTP response is parsed. getBooleanValue treats a
                            // missing "success" field as false, and a null parse result keeps the
                            // default failure message.
                            if (response.isSuccessful()) {
                                JSONObject jsonObject = JSON.parseObject(response.getBody());
                                boolean success = false;
                                String message = "设置证书密码失败";
                                if (jsonObject != null) {
                                    success = jsonObject.getBooleanValue("success");
                                    message = jsonObject.getString("message");
                                }
                                if (success) {
                                    // success
                                    if (!finished) {
                                        // eventSent must be set before the finish call so finish
                                        // does not also post a cancel event; the success event
                                        // carries code "0" and the entered PIN.
                                        eventSent = true;
                                        ToastUtils.show(AppContextHolder.getContext(), "设置证书密码成功", false);
                                        CreatePinEvent evt = new CreatePinEvent(eventId, "0", "", pin);
                                        EventBus.getDefault().post(evt);
                                        CreatePinActivity.this.finish();
                                    }
                                } else {
                                    // A server-reported failure leaves the screen open and posts
                                    // no event. A message containing "已经设置" gets its own toast;
                                    // any other message, including null, gets the generic one.
                                    if (message != null && message.contains("已经设置")) {
                                        ToastUtils.show(AppContextHolder.getContext(),
                                                "已经设置过证书密码", false);
                                    } else {
                                        ToastUtils.show(AppContextHolder.getContext(),
                                                "设置证书密码失败", false);
                                    }
                                }
                            } else {
                                ToastUtils.show(AppContextHolder.getContext(),
                                        String.format("设置证书密码失败 [%s]", "请检查网络情况"), false);
                            }
                        } catch (Exception e) {
                            // Any exception during parsing or handling, such as a malformed body,
                            // ends here with a generic toast, and the screen stays open.
                            e.printStackTrace();

                            ToastUtils.show(AppContextHolder.getContext(),
                                    String.format("设置证书密码失败 [%s]", "未知错误"), false);
                        }
                    }
                }).build();

        requestHandle.execute();
    }

    private void showLoading() {
        findViewById(R.id.lib_security_activity_create_pin_loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.lib_security_activity_create_pin_loading).setVisibility(View.GONE);
    }

    /**
     * The two entry stages, also used as the keys of stepPins.
     */
    private enum PinStep {
        FIRST, CONFIRM
    }
}
