/*
 * Implements one navigation-bar button as a frame that stacks an image and a text label, both
 * filling the frame, so an icon, a label or both share the same space. Text setters forward to the
 * inner TextView, image setters go to the inner ImageView, and size, padding and background
 * setters act on the frame itself. Width and padding pass through ScreenUtils.dpToPx, and string
 * colors go through Color.parseColor, with failures only logged.
 */
package cn.talrolor.lib.widget.navigationbar.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talrolor.lib.util.image.BitmapLoader;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;

public class DefaultNavigationButton extends FrameLayout implements NavigationButton {

    private final ImageView imageView;
    private final TextView textView;

    public DefaultNavigationButton(Context context) {
        super(context);
        imageView = new ImageView(context);
        // FIT_START scales the image to fit while keeping its aspect ratio and pins it to the
        // top-left of the frame.
        imageView.setScaleType(ImageView.ScaleType.FIT_START);

        textView = new TextView(context);

        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the image, so the label draws on top of it.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setVisiable(boolean visiable) {
        if (visiable) {
            setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the button's width in the parent's layout, so the title and the
            // other button do not move when it hides.
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setWidth(int width) {
        ViewGroup.LayoutParams layoutParams=getLayoutParams();
        // Only LinearLayout and RelativeLayout params are changed; with no params or any other
        // type the call does nothing. Inside DefaultNavigationBar the params are
        // LinearLayout.LayoutParams, so this call gives a button its first nonzero width.
        if (layoutParams != null) {
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                linearLayoutParams.width = ScreenUtils.dpToPx(width);
                setLayoutParams(layoutParams);
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                relativeLayoutParams.width = ScreenUtils.dpToPx(width);
                setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void setLeftPadding(int padding) {
        int pl = ScreenUtils.dpToPx(padding);
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        // Replaces only the left padding and keeps the other sides.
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
        // Null, empty and strings under six characters are rejected before parsing; a parse
        // failure is logged and leaves the background as it was.
        if (StringUtils.isNotEmpty(argb) && argb.length() >= 6) {
            try {
                setBackgroundColor(Color.parseColor(argb));
            } catch (Exception e) {
                Logger.error(LogModule.WEBVIEW, e, "Parse color [%s] error", argb);
            }
        } else {
            Logger.warn(LogModule.WEBVIEW, "argb is illegal, argb: [%s]", argb);
        }
    }

    @Override
    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void setFontColor(String argb) {
        // Same checks as setBackgroundColor; on any failure the label keeps its current color.
        if (StringUtils.isNotEmpty(argb) && argb.length() >= 6) {
            try {
                int color = Color.parseColor(argb);
                textView.setTextColor(color);
            } catch (Exception e) {
                Logger.error(LogModule.WEBVIEW, e, "Parse color [%s] error", argb);
            }
        } else {
            Logger.warn(LogModule.WEBVIEW, "argb is illegal, argb: [%s]", argb);
        }
    }

    @Override
    public void setFontSize(int fontSize) {
        // The size is in scaled pixels, so 16 means 16sp and follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    @Override
    public void setImage(String imagePath) {
        // An empty path clears the image, while a non-empty path whose load returns null leaves
        // the current image in place.
        if (StringUtils.isNotEmpty(imagePath)) {
            Bitmap bitmap = BitmapLoader.load(imagePath);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            imageView.setImageBitmap(null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    @Override
    public void setBold(boolean b) {
        if (b) {
            // Switches to the default typeface in bold or normal style, which replaces any custom
            // typeface set before.
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    @Override
    public void setGravity(Gravity gravity) {
        // The model Gravity becomes an int through NavigationUtils.toGravity and applies to the
        // label only, not to the image.
        textView.setGravity(NavigationUtils.toGravity(gravity));
    }

    @Override
    public String getTextString() {
        return textView.getText().toString();
    }

    @Override
    public View getView() {
        return this;
    }
}
