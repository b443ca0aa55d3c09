/*
 * Sends contact lists to the page by calling a JavaScript callback with the list's JSON as a
 * single-quoted string argument.
 */
package cn.valvofen.lib.contacts.bridge;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.valvofen.lib.contacts.model.ContactsData;

import java.util.List;

/**
 * 联系人JsBridge
 */

public class ContactsScriptBridge extends PluginComponent {

    /**
     * 查询所有联系人的回调
     *
     * @param data 查询到的数据
     */
    public void notifyAllContacts(List<ContactsData> data) {
        executeScript("lib.contacts.onQueryAllCallback('%s');", escapeForSingleQuoted(JsonUtils.toJsonString(data)));
    }

    /**
     * 搜索联系人的回调
     *
     * @param data 搜索到的数据
     */
    public void notifySearchResults(List<ContactsData> data) {
        executeScript("lib.contacts.onSearchCallback('%s');", escapeForSingleQuoted(JsonUtils.toJsonString(data)));
    }

    /**
     * Backslashes are doubled first so the backslashes added before quotes are not doubled again;
     * O'Neil becomes O\'Neil. U+2028 and U+2029 end a JavaScript string literal in older engines,
     * so they are written as escapes.
     */
    private static String escapeForSingleQuoted(String json) {
        return json.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
