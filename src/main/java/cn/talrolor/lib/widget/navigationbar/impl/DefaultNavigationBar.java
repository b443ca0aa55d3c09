/*
 * Builds a horizontal navigation bar that holds a back button, a title view and a right button,
 * and hands them out through the NavigationBar interface so callers can style each part. The title
 * gets all width the two buttons leave, and the buttons start with zero width until their own
 * setWidth gives them one. Height and padding values pass through ScreenUtils.dpToPx first, and
 * string colors are parsed with Color.parseColor, with bad input only logged.
 */
package cn.talrolor.lib.widget.navigationbar.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.TitleView;

public class DefaultNavigationBar extends LinearLayout implements NavigationBar {
    private DefaultNavigationButton backButton;
    private DefaultNavigationButton rightButton;

    private DefaultNavigationTextView titleView;


    public DefaultNavigationBar(Context context) {
        super(context);
        backButton = new DefaultNavigationButton(context);
        rightButton = new DefaultNavigationButton(context);
        titleView = new DefaultNavigationTextView(context);

        setOrientation(HORIZONTAL);
        // Width 0 with no weight gives the button no horizontal space until
        // DefaultNavigationButton.setWidth replaces this width.
        addView(backButton, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        // Weight 1 hands the title all leftover width; for example, a 360px bar with two 48px
        // buttons leaves 264px for the title.
        addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(rightButton, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    @Override
    public NavigationButton getBackButton() {
        return backButton;
    }

    @Override
    public NavigationButton getRightButton() {
        return rightButton;
    }

    @Override
    public TitleView getTitleView() {
        return titleView;
    }

    @Override
    public void setVisiable(boolean visiable) {
        if (visiable) {
            setVisibility(VISIBLE);
        } else {
            // GONE takes the whole bar out of its parent's layout, while the child views hide with
            // INVISIBLE and keep their space.
            setVisibility(GONE);
        }
    }

    @Override
    public void setHeight(int height) {
        ViewGroup.LayoutParams layoutParams=getLayoutParams();
        // Layout params stay null until the bar is added to a parent, so a call made before that
        // does nothing.
        if(layoutParams != null) {
            layoutParams.height= ScreenUtils.dpToPx(height);
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setLeftPadding(int padding) {
        int pl = ScreenUtils.dpToPx(padding);
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        // Only the left side changes; the other three are read back so earlier padding calls
        // survive.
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
        // Null, empty and strings under six characters such as "red" are rejected with a warning;
        // "#FF0000" passes to Color.parseColor, which throws on formats it does not know.
        if (StringUtils.isNotEmpty(argb) && argb.length() >= 6) {
            try {
                // Resolves to the int overload inherited from View, not back to this method.
                setBackgroundColor(Color.parseColor(argb));
            } catch (Exception e) {
                Logger.error(LogModule.WEBVIEW, e, "Parse color [%s] error", argb);
            }
        } else {
            Logger.warn(LogModule.WEBVIEW, "argb is illegal, argb: [%s]", argb);
        }
    }

    @Override
    public ViewGroup getView() {
        return this;
    }
}
