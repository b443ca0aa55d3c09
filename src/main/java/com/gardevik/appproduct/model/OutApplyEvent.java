package com.gardevik.appproduct.model;

/**
 * 专家退出所有行业事件: H5调用version.outApply()时发出, 我的页面弹出提示
 */
public class OutApplyEvent {
}
