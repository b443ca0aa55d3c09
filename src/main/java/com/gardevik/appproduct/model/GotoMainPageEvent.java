package com.gardevik.appproduct.model;

/**
 * 进入首页事件: 开屏页打开首页时发出, VersionNode收到后开始检查更新
 */
public class GotoMainPageEvent {
}
