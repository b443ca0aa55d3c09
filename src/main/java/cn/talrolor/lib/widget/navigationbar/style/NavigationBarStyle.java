/*
 * Mutable style for the whole bar, plus three ItemStyle parts for the title, the back button and
 * the right button. The factory fills one default instance and hands out copy() results, and
 * NavigationUtils reads the getters to configure a bar. copy duplicates the top-level fields and
 * clones each part, so editing a copy's parts leaves the source unchanged.
 */
package cn.talrolor.lib.widget.navigationbar.style;

import android.support.annotation.DrawableRes;

import cn.talrolor.lib.widget.navigationbar.model.Gravity;

/**
 * 导航栏样式: 高度(dp)、背景, 以及标题、返回按钮、右侧按钮各自的样式
 */
public class NavigationBarStyle {
    /**
     * When true, applyStyle uses a transparent color and ignores backgroundColor.
     */
    private boolean transparent;
    /**
     * Stays 0 until set; the factory default is 45.
     */
    private int height;
    private String backgroundColor = "#FFFFFF";
    private ItemStyle title = new ItemStyle();
    private ItemStyle backButton = new ItemStyle();
    private ItemStyle rightButton = new ItemStyle();

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Returns the live part, not a copy, so changes made through it alter this style; the factory
     * fills its defaults this way.
     */
    public ItemStyle getTitle() {
        return title;
    }

    public ItemStyle getBackButton() {
        return backButton;
    }

    public ItemStyle getRightButton() {
        return rightButton;
    }

    /**
     * 深拷贝, 修改副本不影响原样式
     */
    public NavigationBarStyle copy() {
        NavigationBarStyle style = new NavigationBarStyle();
        // The String field can be shared with the source because Strings are immutable.
        style.transparent = transparent;
        style.height = height;
        style.backgroundColor = backgroundColor;
        // Each part is cloned on its own; assigning the field directly would make the copy and the
        // source share one ItemStyle.
        style.title = title.copy();
        style.backButton = backButton.copy();
        style.rightButton = rightButton.copy();
        return style;
    }

    /**
     * 标题或按钮的样式. 字号单位sp, 宽度和边距单位dp
     */
    public static class ItemStyle implements Cloneable {
        private boolean visible = true;
        private int textSize = 14;
        private String textColor = "#000000";
        private boolean bold;
        /**
         * Stored as the Gravity int, so setGravity accepts any int; values other than 0, 1 and 2
         * are shown centered through fromValue.
         */
        private int gravity = Gravity.CENTER.getValue();
        /**
         * Stays 0 until set; the factory gives both buttons 80.
         */
        private int width;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        /**
         * Stays 0 until set; among the factory defaults, only the back button gets an icon.
         */
        @DrawableRes
        private int icon;

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public String getTextColor() {
            return textColor;
        }

        public void setTextColor(String textColor) {
            this.textColor = textColor;
        }

        public boolean isBold() {
            return bold;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public int getGravity() {
            return gravity;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getPaddingLeft() {
            return paddingLeft;
        }

        public void setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
        }

        public int getPaddingTop() {
            return paddingTop;
        }

        public void setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
        }

        public int getPaddingRight() {
            return paddingRight;
        }

        public void setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
        }

        public int getPaddingBottom() {
            return paddingBottom;
        }

        public void setPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(@DrawableRes int icon) {
            this.icon = icon;
        }

        /**
         * Object.clone copies field by field, which is a full copy here because every field is a
         * primitive or an immutable String.
         */
        ItemStyle copy() {
            try {
                return (ItemStyle) clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen because the class implements Cloneable, so the case is turned into
                // an AssertionError.
                throw new AssertionError(e);
            }
        }
    }
}
