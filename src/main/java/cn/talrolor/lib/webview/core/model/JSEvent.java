/*
 * Immutable name and data pair for an event sent between pages; both values are fixed in the
 * constructor.
 */
package cn.talrolor.lib.webview.core.model;

/**
 * 页面之间的事件(eventBus.post), 发给每个打开的页面
 */
public class JSEvent {
    private final String name;
    private final String data;

    public JSEvent(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
