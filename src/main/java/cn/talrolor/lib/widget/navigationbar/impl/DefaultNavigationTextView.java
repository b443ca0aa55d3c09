/*
 * Implements the navigation bar's title as a plain TextView that also fulfils the TitleView
 * interface, so text, color, size, weight and alignment are set on the view itself. Padding passes
 * through ScreenUtils.dpToPx, and string colors go through Color.parseColor, with bad input only
 * logged.
 */
package cn.talrolor.lib.widget.navigationbar.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.widget.navigationbar.api.TitleView;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;

public class DefaultNavigationTextView extends TextView implements TitleView {

    public DefaultNavigationTextView(Context context) {
        super(context);
    }

    @Override
    public void setVisiable(boolean visiable) {
        if (visiable) {
            setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the title's weighted space in the bar, so the buttons do not shift.
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setLeftPadding(int padding) {
        int pl = ScreenUtils.dpToPx(padding);
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        // Only the left side changes; the other sides are read back and kept.
        setPadding(pl, pt, pr, pb);
    }

    @Override
    public void setRightPadding(int padding) {
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = ScreenUtils.dpToPx(padding);
        int pb = getPaddingBottom();
        setPadding(pl, pt, pr, pb);
    }

    @Override
    public void setTopPadding(int padding) {
        int pl = getPaddingLeft();
        int pt = ScreenUtils.dpToPx(padding);
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        setPadding(pl, pt, pr, pb);
    }

    @Override
    public void setBottomPadding(int padding) {
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = ScreenUtils.dpToPx(padding);
        setPadding(pl, pt, pr, pb);
    }

    @Override
    public void setBackgroundColor(String argb) {
        // Null, empty and strings under six characters are rejected with a warning; "#80FF0000"
        // passes, and Color.parseColor reads it as red at about half alpha.
        if (StringUtils.isNotEmpty(argb) && argb.length() >= 6) {
            try {
                // Calls TextView's int overload, not this String method.
                setBackgroundColor(Color.parseColor(argb));
            } catch (Exception e) {
                Logger.error(LogModule.WEBVIEW, e, "Parse color [%s] error", argb);
            }
        } else {
            Logger.warn(LogModule.WEBVIEW, "argb is illegal, argb: [%s]", argb);
        }
    }

    @Override
    public void setFontColor(String argb) {
        // On a parse failure the current text color is kept.
        if (StringUtils.isNotEmpty(argb) && argb.length() >= 6) {
            try {
                setTextColor(Color.parseColor(argb));
            } catch (Exception e) {
                Logger.error(LogModule.WEBVIEW, e, "Parse color [%s] error", argb);
            }
        } else {
            Logger.warn(LogModule.WEBVIEW, "argb is illegal, argb: [%s]", argb);
        }
    }

    @Override
    public void setFontSize(int fontSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    @Override
    public void setBold(boolean b) {
        if (b) {
            // Fake bold makes the paint embolden the current typeface instead of swapping it,
            // unlike the button, which changes typeface.
            getPaint().setFakeBoldText(true);
        } else {
            getPaint().setFakeBoldText(false);
        }
    }

    @Override
    public void setGravity(Gravity gravity) {
        // Resolves to TextView's setGravity(int) with the value from NavigationUtils.toGravity, so
        // it does not recurse.
        setGravity(NavigationUtils.toGravity(gravity));
    }

    @Override
    public String getTextString() {
        // Turns whatever CharSequence the view holds, styled text included, into a plain String.
        return getText().toString();
    }

    @Override
    public View getView() {
        return this;
    }
}
