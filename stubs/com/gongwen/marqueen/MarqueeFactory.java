package com.gongwen.marqueen;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the marquee library's MarqueeFactory (see util.OnItemClickListener): one view per data item.
 */
public abstract class MarqueeFactory<T extends View, E> {
    protected final Context mContext;
    final List<T> views = new ArrayList<>();
    final List<E> data = new ArrayList<>();

    public MarqueeFactory(Context context) {
        mContext = context;
    }

    protected abstract T generateMarqueeItemView(E data);

    public void setData(List<E> datas) {
        views.clear();
        data.clear();
        for (E item : datas) {
            data.add(item);
            views.add(generateMarqueeItemView(item));
        }
    }
}
