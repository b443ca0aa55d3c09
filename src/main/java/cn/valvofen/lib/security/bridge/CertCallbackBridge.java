/*
 * Pushes the results of certificate, signing, decryption and PIN operations into the page's
 * JavaScript by calling lib.security handlers through the inherited executeScript. Booleans go
 * into the script templates bare, while every text argument first passes through jsString and sits
 * inside single quotes, so it must come out as a valid single-quoted JavaScript literal.
 */
package cn.valvofen.lib.security.bridge;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.valvofen.lib.security.model.js.GetCertStatusResult;

import java.util.List;

public class CertCallbackBridge extends PluginComponent {

    public void applyCertCallback(boolean success, String error) {
        // success goes in unquoted, so the handler sees a boolean, while error arrives as a
        // string.
        executeScript("lib.security.onApplyCertCallback(%s, '%s');", success, jsString(error));
    }

    public void modifyCertCallback(boolean success, String error) {
        executeScript("lib.security.onModifyCertCallback(%s, '%s');", success, jsString(error));
    }

    public void updateCertDateCallback(boolean success, String error) {
        executeScript("lib.security.onUpdateCertDateCallback(%s, '%s');", success, jsString(error));
    }

    public void signatureCallback(boolean success, String error, String signature) {
        executeScript("lib.security.onSignatureCallback(%s, '%s', '%s');", success, jsString(error), jsString(signature));
    }

    public void privateKeyDecryptDataCallback(boolean success, String error, String orgData) {
        executeScript("lib.security.onPrivateKeyDecryptDataCallback(%s, '%s', '%s');", success, jsString(error), jsString(orgData));
    }

    public void decryptDigitalEnvelopeAndDataCallback(boolean success, String error, String encryptedData, String orgData) {
        executeScript("lib.security.onDecryptDigitalEnvelopeAndDataCallback(%s, '%s', '%s', '%s');", success, jsString(error), jsString(encryptedData), jsString(orgData));
    }

    public void queryCertStatusCallback(List<GetCertStatusResult> results) {
        // The list is serialized to JSON and then escaped as one string, so the handler receives
        // JSON text and must parse it itself.
        executeScript("lib.security.onQueryCertStatusCallback('%s');", jsString(JsonUtils.toJsonString(results)));
    }

    public void pinInputCompleteCallback(String code, String error, String pin) {
        // Unlike the boolean callbacks, the result code is quoted here and reaches the handler as
        // a string.
        executeScript("lib.security.onPinInputCompleteCallback('%s', '%s', '%s');", jsString(code), jsString(error), jsString(pin));
    }

    public void pinCreateCompleteCallback(String code, String error, String pin) {
        executeScript("lib.security.onPinCreateCompleteCallback('%s', '%s', '%s');", jsString(code), jsString(error), jsString(pin));
    }

    public void createApplyCertOrderCallback(String code, String error) {
        executeScript("lib.security.onCreateApplyCertOrderCallback('%s', '%s');", jsString(code), jsString(error));
    }

    public void createModifyCertOrderCallback(String code, String error) {
        executeScript("lib.security.onModifyCertCallback('%s', '%s');", jsString(code), jsString(error));
    }

    public void createUpdateCertDateOrderCallback(String code, String error) {
        executeScript("lib.security.onCreateUpdateCertDateOrderCallback('%s', '%s');", jsString(code), jsString(error));
    }

    /**
     * Escapes text for a single-quoted script literal; null input yields null rather than an
     * escaped string.
     */
    private static String jsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes, backslash, newline, carriage return and tab get short escapes, so a'b
            // becomes a\'b and a line break cannot split the literal.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>' || c == '%') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

}
