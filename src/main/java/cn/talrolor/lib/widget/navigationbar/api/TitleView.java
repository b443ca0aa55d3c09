/*
 * Contract for a text part of the bar, whose settings NavigationUtils.applyItem sets one by one.
 * Colors are '#...' strings, and Gravity is the bar's own enum, not Android's.
 */
package cn.talrolor.lib.widget.navigationbar.api;

import android.view.View;

import cn.talrolor.lib.widget.navigationbar.model.Gravity;

/**
 * 导航栏标题
 */
public interface TitleView {

    void setVisiable(boolean visiable);

    void setLeftPadding(int padding);

    void setRightPadding(int padding);

    void setTopPadding(int padding);

    void setBottomPadding(int padding);

    void setBackgroundColor(String argb);

    void setText(CharSequence text);

    void setFontColor(String argb);

    void setFontSize(int fontSize);

    void setBold(boolean bold);

    void setGravity(Gravity gravity);

    /**
     * Returns the current text as a String, while setText accepts any CharSequence.
     */
    String getTextString();

    View getView();
}
