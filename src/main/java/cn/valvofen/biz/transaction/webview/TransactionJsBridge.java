/*
 * Forwards native transaction results to page functions under lib.appTransaction by passing a
 * script template and its arguments to executeScript. Booleans and ints are inserted bare, while
 * each string is passed through escapeJs and wrapped in single quotes so that it becomes one JS
 * string literal. Null content, decrypt text and file paths become empty strings first; the query
 * result list is sent as escaped JSON text.
 */
package cn.valvofen.biz.transaction.webview;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.valvofen.biz.transaction.model.ProjectResult;

import java.util.List;

public class TransactionJsBridge extends PluginComponent{
    public void callSignatureResult(boolean success, String errMsg) {
        errMsg = errMsg == null ? "" : errMsg;
        // A null errMsg becomes empty text, so the page always receives a string.
        executeScript("lib.appTransaction.onSignatureCallback(%s, '%s');", success, escapeJs(errMsg));
    }

    public void callSignatureContentResult(boolean success, String content, String cert, String errMsg) {
        content = content == null ? "" : content;
        // Only content is defaulted; escapeJs returns null unchanged, so a null cert or errMsg is
        // not turned into empty text here.
        executeScript("lib.appTransaction.onGetSignatureContentCallback(%s, '%s', '%s', '%s');",
                success, escapeJs(content), escapeJs(cert), escapeJs(errMsg));
    }

    public void callDecryptContentResult(boolean success, String decryptContent, String errMsg) {
        decryptContent = decryptContent == null ? "" : decryptContent;
        executeScript("lib.appTransaction.onGetDecryptContentCallback(%s, '%s', '%s');", success,
                escapeJs(decryptContent), escapeJs(errMsg));
    }

    // 投标(解密投标文件)后，解密结果
    public void callDecryptDataResult(boolean success, String filePath, int sectionNo,
                                      int fileIndex) {
        filePath = filePath == null ? "" : filePath;
        executeScript("lib.appTransaction.onDecryptDataCallback(%s, '%s', %s, %s);", success,
                escapeJs(filePath), sectionNo, fileIndex);
    }

    // 查询招投标信息-查询项目
    public void callQueryProjectByHashResult(List<ProjectResult> result) {
        // The list is serialized to JSON and then escaped, so the page receives a JSON string that
        // it must parse itself.
        executeScript("lib.appTransaction.onQueryProjectByHashCallback('%s');",
                escapeJs(JsonUtils.toJsonString(result)));
    }

    /**
     * Escapes text for use inside a quoted JS literal and returns null for null. For example, a,
     * quote, b, newline becomes a\'b\n.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
