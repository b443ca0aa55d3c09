/*
 * Pushes verification results into the page by running calls to the lib.verify_personal callback
 * functions, escaping the message so it stays a single quoted JavaScript string.
 */
package cn.valvofen.lib.verify.personal.jsmethod;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.valvofen.lib.verify.personal.model.VerifyType;

public class PersonalVerifyJSMethod extends PluginComponent {

	public void notifyPersonalVerify(boolean fromFaceVerify, boolean success, String message) {
		executeScript("lib.verify_personal.onPersonalVerifyCallback(%s, %s, '%s');", fromFaceVerify, success, escapeJsString(message));
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void notifyFaceVerify(VerifyType verifyType, boolean success, String message) {
		// The verify type goes into the script in its string form, inside quotes and without
		// escaping.
		executeScript("lib.verify_personal.onFaceVerifyCallback('%s', %s, '%s');", verifyType, success, escapeJsString(message));
	}

}
