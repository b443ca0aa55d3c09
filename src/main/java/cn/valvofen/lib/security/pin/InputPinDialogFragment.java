/*
 * Dialog that collects a six-digit PIN in a PinView and reports at most one outcome to an
 * ISecurityResultHandler. A complete entry, the cancel button and a system cancel all lead into
 * answer. Its answered flag lets only the first of these through; answer then hides the keyboard,
 * dismisses the dialog and calls the handler.
 */
package cn.valvofen.lib.security.pin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tuo.customview.VerificationCodeView;

import cn.talrolor.lib.util.compatible.SimpleDialogFragment;
import cn.talrolor.lib.util.system.KeyboardUtils;
import cn.valvofen.lib.security.R;
import cn.valvofen.lib.security.core.ISecurityResultHandler;

/**
 * 输入移动证书密码: 输满六位即以 ("0", "", pin) 交回, 取消时以 ("-1", 原因, "") 交回
 */
public class InputPinDialogFragment extends SimpleDialogFragment implements VerificationCodeView.InputCompleteListener {
    private ISecurityResultHandler handler;
    private PinView pinView;
    private boolean answered;

    /**
     * The handler lives in a plain field, not in the arguments Bundle. A fragment the system
     * recreates therefore has a null handler, and answer then reports nothing.
     */
    public static InputPinDialogFragment newInstance(ISecurityResultHandler handler, String title) {
        InputPinDialogFragment fragment = new InputPinDialogFragment();
        fragment.handler = handler;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the window title; the title text comes from the layout instead, filled from the
        // "title" argument.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lib_security_dialog_input_pin, container, false);
        ((TextView) view.findViewById(R.id.lib_security_dialog_input_pin_title_tv)).setText(getArguments().getString("title"));
        pinView = (PinView) view.findViewById(R.id.lib_security_dialog_input_pin_code);
        pinView.setInputCompleteListener(this);
        view.findViewById(R.id.lib_security_dialog_input_pin_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("-1", "输入移动证书密码失败 [用户取消]", "");
            }
        });
        return view;
    }

    @Override
    public void inputComplete() {
        String pin = pinView.getInputContent();
        // Only a six-character entry answers. Any other length leaves the dialog open for more
        // input.
        if (pin.length() == 6) {
            answer("0", "", pin);
        }
    }

    @Override
    public void deleteContent() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or a touch outside cancels the dialog and reports the same as the cancel
        // button.
        super.onCancel(dialog);
        answer("-1", "输入移动证书密码失败 [用户取消]", "");
    }

    private void answer(String code, String message, String pin) {
        // Stops a second report. For example, a tap on cancel after a finished entry, before the
        // dialog closes, is dropped, so only the PIN is delivered.
        if (answered) {
            return;
        }
        answered = true;
        KeyboardUtils.hide(pinView.getEditText());
        // Allowing state loss lets the dialog close even if the host's state has already been
        // saved.
        dismissAllowingStateLoss();
        if (handler != null) {
            handler.onPinInputComplete(code, message, pin);
        }
    }
}
