/*
 * Bottom tabs; HomeActivity keeps the selected one in a static field.
 */
package com.gardevik.appproduct.model;

/**
 * 首页底部标签
 */
public enum TabType {
    HOME, MSG, ME
}
