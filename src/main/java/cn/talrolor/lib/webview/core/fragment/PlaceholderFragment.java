/*
 * Empty class with no members or behavior.
 */
package cn.talrolor.lib.webview.core.fragment;

public class PlaceholderFragment {
}
