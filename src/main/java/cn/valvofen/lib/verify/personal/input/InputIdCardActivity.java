/*
 * Shows a form for a name and an ID card number and enables the confirm button only once both look
 * complete. On confirm it validates both fields and starts a face verification through
 * PersonalVerifyPresenter, with this activity as its VerifyHost. When the result arrives in
 * onFaceVerifyComplete, the page hides its spinner, forwards the outcome once to the host
 * registered through the static setCallback, and closes. The host sits in a static weak reference,
 * so setCallback must be called before the page starts, and the reference is cleared after each
 * completion.
 */
package cn.valvofen.lib.verify.personal.input;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.system.KeyboardUtils;
import cn.talrolor.lib.util.text.IdCardValidator;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.navigationbar.NavigationBarFactory;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.valvofen.lib.verify.personal.PersonalVerifyPresenter;
import cn.valvofen.lib.verify.personal.R;
import cn.valvofen.lib.verify.personal.api.VerifierHolder;
import cn.valvofen.lib.verify.personal.api.VerifyHost;
import cn.valvofen.lib.verify.personal.model.VerifyType;

import java.lang.ref.WeakReference;

/**
 * 身份认证：输入个人信息
 */
public class InputIdCardActivity extends FragmentActivity implements TextWatcher,
        View.OnClickListener, VerifyHost {

    /**
     * Static, so a caller can register the host before the activity exists. Weak, so this class
     * does not keep that host alive.
     */
    private static WeakReference<VerifyHost> callback = new WeakReference<>(null);

    private PersonalVerifyPresenter verifier;
    private EditText nameEdit;
    private EditText idEdit;
    private Button confirmButton;

    /**
     * Set by finish. Once it is true, a late result neither notifies the host again nor finishes
     * the page a second time.
     */
    private boolean finished = false;

    public static void setCallback(VerifyHost callback) {
        InputIdCardActivity.callback = new WeakReference<>(callback);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesUtils.setupWindow(this);
        setContentView(R.layout.lib_verify_personal_activity_input_idcard);
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        nameEdit = findViewById(R.id.lib_verify_personal_activity_input_idcard_name_et);
        idEdit = findViewById(R.id.lib_verify_personal_activity_input_idcard_id_et);
        confirmButton = findViewById(R.id.lib_verify_personal_activity_input_idcard_confirm_btn);

        // The button starts dimmed and disabled, and afterTextChanged is the only place that
        // enables it.
        confirmButton.setAlpha(0.5F);
        confirmButton.setEnabled(false);

        setupNavBar();
    }

    private void setupNavBar() {
        NavigationBar navigationBar = NavigationBarFactory.getInstance().create(this);

        ViewGroup navigationBarFrameLayout = findViewById(R.id.lib_verify_personal_activity_input_idcard_navbar_fl);
        navigationBarFrameLayout.addView(navigationBar.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        NavigationUtils.applyStyle(this, navigationBar, NavigationBarFactory.getInstance().getConfig());

        navigationBar.getBackButton().setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 closePage();
                                                             }
                                                         }
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closePage();
    }

    private void closePage() {
        finish();
    }

    private void bindListeners() {
        confirmButton.setOnClickListener(this);
        nameEdit.addTextChangedListener(this);
        idEdit.addTextChangedListener(this);
        findViewById(R.id.lib_verify_personal_activity_input_idcard_service_tv).setOnClickListener(this);

        ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)
                .setOnClickListener(new View.OnClickListener() {

                    // Tapping the layout's root view, outside the fields, hides the soft keyboard.
                    @Override
                    public void onClick(View view) {
                        KeyboardUtils.hide(view);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lib_verify_personal_activity_input_idcard_confirm_btn) {
            String name = nameEdit.getText().toString();
            String idCardNum = idEdit.getText().toString();
            // These checks are stricter than the length test that enabled the button: an
            // 18-character string can still fail IdCardValidator and stop here with a toast.
            if (StringUtils.isEmpty(name)) {
                ToastUtils.showMessage(this, "姓名不能为空");
                return;
            }

            if (!IdCardValidator.isValid(idCardNum)) {
                ToastUtils.showMessage(this, "身份证号不合法");
                return;
            }

            showLoading();
            // Each confirm tap builds a new presenter, with INPUT_FACE as the type and this
            // activity as the VerifyHost. The spinner shown above stays until onFaceVerifyComplete
            // hides it.
            verifier = new PersonalVerifyPresenter(VerifyType.INPUT_FACE, this);
            verifier.startFaceVerify(name, idCardNum);
        } else if (v.getId() == R.id.lib_verify_personal_activity_input_idcard_service_tv) {
            // Depends on a Configuration already having been set on the shared verifier, because
            // getConfiguration returns whatever was stored.
            WebViewRegistry.getLauncher().openUrl(this, VerifierHolder.getVerifier().getConfiguration().getServiceProtocolUrl());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = nameEdit.getText().toString();
        String idCardNum = idEdit.getText().toString();
        // Enables the button only when the name has at least two characters and the number has
        // exactly 15 or 18. For example, "AB" with an 18-character number enables it, while "AB"
        // with a 17-character number, or "A" with any number, leaves it dimmed and disabled.
        if (name == null || idCardNum == null ||
                name.length() <= 1 || (idCardNum.length() != 15 && idCardNum.length() != 18)) {
            confirmButton.setAlpha(0.5F);
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setAlpha(1.0F);
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onFaceVerifyComplete(VerifyType verifyType, boolean success, String errorMessage) {
        if (!finished) {
            hideLoading();

            VerifyHost host = getCallback();
            if (host != null) {
                // The host is told through onPersonalVerifyComplete with fromFaceVerify false, not
                // through onFaceVerifyComplete. A host that has already been collected gets
                // nothing.
                host.onPersonalVerifyComplete(false, success, errorMessage);
            }
            finish();
        }
        // Cleared whether or not this call notified anyone, so a later page needs a fresh
        // setCallback.
        callback = new WeakReference<>(null);
    }

    private VerifyHost getCallback() {
        return callback != null ? callback.get() : null;
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    public boolean isVerifyCanceled() {
        // Always false: this page never reports itself canceled.
        return false;
    }

    @Override
    public void onPersonalVerifyComplete(boolean fromFaceVerify, boolean success, String errorMessage) {

    }

    @Override
    public void finish() {
        // The back key, the navigation bar's back button and a finished verification all close the
        // page through finish, so the flag covers each of these paths.
        super.finish();
        finished = true;
    }

    private void showLoading() {
        findViewById(R.id.lib_verify_personal_activity_input_idcard_pb_fl).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.lib_verify_personal_activity_input_idcard_pb_fl).setVisibility(View.GONE);
    }

}
