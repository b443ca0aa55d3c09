/*
 * Delivers one chosen result to the page; T is Uri or Uri[].
 */
package cn.talrolor.lib.webview.component.filechooser;

/**
 * 文件选择结果, 取消时为null
 */
public interface FileChooserCallback<T> {

    void onFileChosen(T result);
}
