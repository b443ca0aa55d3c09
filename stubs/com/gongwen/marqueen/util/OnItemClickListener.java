package com.gongwen.marqueen.util;

import android.view.View;

/**
 * Stand-in for the marquee library's OnItemClickListener (com.gongwen:marquee, not on Maven Central):
 * a tap on the item shown.
 */
public interface OnItemClickListener<V extends View, E> {
    void onItemClickListener(V mView, E mData, int mPos);
}
