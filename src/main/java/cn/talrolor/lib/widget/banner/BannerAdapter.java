package cn.talrolor.lib.widget.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 轮播图每页的视图: 每页调用一次createHolder
 */
public interface BannerAdapter {

    ViewHolder createHolder(ViewGroup parent);

    interface ViewHolder<T> {
        View createView(Context context);

        void bind(Context context, T data, int position);
    }
}
