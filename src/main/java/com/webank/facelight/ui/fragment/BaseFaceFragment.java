/*
 * Gives subclasses a fixed order for building the view: onCreateView saves the inflater and
 * container, calls setFragmentView, and returns whatever root that call produced.
 */
package com.webank.facelight.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 刷脸 SDK 页面的基类: 子类在 setFragmentView 中填充布局并查找控件.
 */
public abstract class BaseFaceFragment extends Fragment implements View.OnClickListener {

    private LayoutInflater inflater;
    private ViewGroup container;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        // setFragmentView must call inflateLayout; otherwise root stays null, and findView,
        // initBase and bindBackClick throw.
        setFragmentView();
        return root;
    }

    public abstract void setFragmentView();

    protected void inflateLayout(int layoutId) {
        root = inflater.inflate(layoutId, container, false);
    }

    /**
     * 页面盖住下层, 点击不穿透.
     */
    protected void initBase() {
        root.setClickable(true);
    }

    /**
     * Sends the click to onClick, which does nothing here unless a subclass overrides it.
     */
    protected void bindBackClick(int viewId) {
        findView(viewId).setOnClickListener(this);
    }

    protected View findView(int viewId) {
        return root.findViewById(viewId);
    }

    @Override
    public void onClick(View view) {
    }
}
