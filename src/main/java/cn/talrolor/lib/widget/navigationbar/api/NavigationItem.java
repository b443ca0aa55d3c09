package cn.talrolor.lib.widget.navigationbar.api;

/**
 * 页面上的导航元素, 宿主按类型查找 (如 NavigationBar)
 */
public interface NavigationItem {
}
