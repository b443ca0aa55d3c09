/*
 * VerificationCodeView subclass with only the constructors used from code and from XML inflation;
 * its six-digit length is not set in this class.
 */
package cn.valvofen.lib.security.pin;

import android.content.Context;
import android.util.AttributeSet;

import com.tuo.customview.VerificationCodeView;

/**
 * 六位移动证书密码输入框
 */
public class PinView extends VerificationCodeView {

    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
