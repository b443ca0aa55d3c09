/*
 * Button contract that adds a width, an image from a path or a drawable resource, and a click
 * listener to the title settings.
 */
package cn.talrolor.lib.widget.navigationbar.api;

import android.view.View;

/**
 * 导航栏按钮: 标题的全部设置, 加上宽度(dp)、图片和点击
 */
public interface NavigationButton extends TitleView {

    void setWidth(int width);

    void setImage(String imagePath);

    void setImageResource(int resId);

    void setOnClickListener(View.OnClickListener listener);
}
