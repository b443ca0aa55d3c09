/*
 * Persists user, company, role, token and device identifiers as strings in SharedPrefs, each
 * getter paired with a setter on a fixed key. Plain string values go through setStringValue and
 * getStringValue, which turn null into an empty string. Their getters therefore never return null,
 * and storing null acts as clearing. Extra data is kept as raw JSON and parsed into an
 * AuthExtraData on read.
 */
package cn.talrolor.lib.util.utils;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;

public class UserSession {

    // SharePreference存放的key值
    private static final String keyDeviceId = "key_deviceId";
    private static final String keyUserCompany = "key_user_company";
    private static final String keyUserRole = "key_user_role";
    private static final String keyUserPhone = "key_user_phone";
    private static final String keyUserName = "key_user_name";
    private static final String keyUserInfo = "key_user_info";
    private static final String keyDate = "key_date";
    private static final String keyAuthToken = "auth_token";
    private static final String keyRegId = "key_regid";
    private static final String keyUserId = "key_userId";
    private static final String keyExtraData = "key_extra_data";
    private static final String keyLogin = "key_login";

    public static void setDeviceId(String deviceId) {
        setStringValue(keyDeviceId, deviceId);
    }

    public static String getDeviceId() {
        return getStringValue(keyDeviceId, "");
    }

    public static void setUserCompany(String userCompany) {
        setStringValue(keyUserCompany, userCompany);
    }

    public static String getUserCompany() {
        return getStringValue(keyUserCompany, "");
    }

    public static void setUserRole(String userRole) {
        setStringValue(keyUserRole, userRole);
    }

    public static String getUserRole() {
        return getStringValue(keyUserRole, "");
    }

    public static void setUserPhone(String name) {
        setStringValue(keyUserPhone, name);
    }

    public static String getUserPhone() {
        return getStringValue(keyUserPhone, "");
    }

    public static void setUserName(String name) {
        setStringValue(keyUserName, name);
    }

    public static String getUserName() {
        return getStringValue(keyUserName, "");
    }

    public static void setUserInfo(String userInfo) {
        setStringValue(keyUserInfo, userInfo);
    }

    public static String getUserInfo() {
        return getStringValue(keyUserInfo, "");
    }

    /**
     * 设置当前保存的时间
     */
    public static void setDate(String date) {
        // The text is stored as given; no date format is enforced or parsed.
        setStringValue(keyDate, date);
    }

    /**
     * 获取当前保存的时间
     */
    public static String getDate() {
        return getStringValue(keyDate, "");
    }

    /**
     * 设置授权Token
     *
     * @param token auth token
     */
    public static void setAuthToken(String token) {
        setStringValue(keyAuthToken, token);
    }

    public static String getAuthToken() {
        return getStringValue(keyAuthToken, "");
    }

    /**
     * getAuthToken never returns null, so this rests only on StringUtils2.isEmpty of the stored
     * text. After setAuthToken(null), the stored text is the empty string.
     */
    public static boolean hasAuthToken() {
        return ! StringUtils2.isEmpty(getAuthToken());
    }

    public static void setRegId(String regId) {
        setStringValue(keyRegId, regId);
    }

    public static String getRegId() {
        return getStringValue(keyRegId, "");
    }

    public static void setUserId(String userId) {
        setStringValue(keyUserId, userId);
    }

    public static String getUserId() {
        return getStringValue(keyUserId, "");
    }

    public static void setExtraData(String extraData) {
        // This bypasses setStringValue, so a null is passed on to SharedPrefs instead of being
        // turned into an empty string.
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(keyExtraData, extraData);
    }

    /**
     * Never returns null. When nothing is saved, the text is empty, or JsonUtils cannot parse it,
     * a new AuthExtraData is returned and is not saved back.
     */
    public static AuthExtraData getExtraData() {
        SharedPrefs sharedPrefs = SharedPrefs.getInstance(AppContextHolder.getContext());
        AuthExtraData authExtraData = null;
        String extraData = sharedPrefs.getString(keyExtraData, null);
        if (StringUtils.isNotEmpty(extraData)) {
            authExtraData = JsonUtils.parseObject(extraData, AuthExtraData.class);
        }
        return authExtraData == null ? new AuthExtraData() : authExtraData;
    }

    public static void setLogin(String login) {
        setStringValue(keyLogin, login);
    }

    public static String getLogin() {
        return getStringValue(keyLogin, "");
    }

    private static void setStringValue(String key, String value) {
        // Null is stored as an empty string, which getStringValue returns the same way as for a
        // key that was never set.
        String storedValue = value == null ? "" : value;
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(key, storedValue);
    }

    private static String getStringValue(String key, String defaultValue) {
        String value = SharedPrefs.getInstance(AppContextHolder.getContext()).getString(key, defaultValue);
        // Guards against a null coming back from SharedPrefs even though a non-null default is
        // supplied.
        return value == null ? "" : value;
    }

}
