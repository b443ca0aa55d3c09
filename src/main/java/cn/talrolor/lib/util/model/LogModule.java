/*
 * Lists log modules, each with a numeric value and a description, and builds a lookup from value
 * to constant when the class loads. Logger prints the constant's name, while LoganPrinter passes
 * the numeric value.
 */
package cn.talrolor.lib.util.model;

import java.util.HashMap;
import java.util.Map;

public enum LogModule {

    ALL(0, "all"),
    APPLICATION(1, "application"),
    NETWORK(2, "network"),
    IMAGELOADER(3, "imageloader"),
    UPLOAD(4, "upload"),
    VERIFY_PERSONAL(5, "verify personal"),
    ROUTER(6, "router"),
    DEX(7, "dex"),
    NODE_CONTAINER(8, "node container"),
    MVP(10, "mvp"),
    WEBVIEW_TBS(11, "webview tbs"),
    WEBVIEW(12, "webview"),
    VERIFY_COMPANY(13, "verify company"),
    PUSH(14, "push"),
    CONTACTS(15, "contacts"),
    AUTH(16, "auth"),
    WECHAT(17, "wechat"),
    FILE(18, "file"),
    CONFIG(19, "config"),
    VERIFY(20, "verify"),
    WECHAT_PAY(21, "wechat pay"),
    QRCODE_SCAN(22, "qrcode scan"),
    PAY(23, "pay"),
    SECURITY(24, "security"),
    RECYCLERVIEW(25, "recyclerView"),
    PDF(26,"pdf"),
    DOWNLOADER(27,"downloader"),
    TRANSACTION(28,"transaction"),
    VERSION(29,"version"),
    PERMISSION(30,"permission"),
    RESOURCE(31,"resource"),
    APP(32,"app"),
    SPLASH(33,"splash"),
    BUGLY(34,"bugly"),
    SAFELY_CONTROL(35,"SafelyControl"),
    CRASH(36,"crash"),
    PIN(37,"pin"),
    BACK_LETTER(38,"backletter"),
    PHOTO(39,"photo"),
    ENV(40,"env"),
    COMMON(41,"common"),

    LOG(42,"log"),
    HOME(43,"home"),
    NOUN(44,"noun"),
    UMENG(45,"umeng"),
    UNKNOWN(-1, "unknown");

    private int value;
    private String desc;

    LogModule(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }


    private static final Map<Integer, LogModule> ENUM_MAP = new HashMap<>();

    static {
        // Enum constants are created before this static block runs, so values() here already holds
        // every constant.
        registerEnum(LogModule.values());
    }

    protected static void registerEnum(LogModule[] statuses) {
        if (null != statuses) {
            for (LogModule status : statuses) {
                // Map.put returns the constant that already held the value, so a duplicate value
                // fails class initialization, and the message names that earlier constant.
                LogModule conflict = ENUM_MAP.put(status.getValue(), status);
                if (null != conflict) {
                    throw new RuntimeException("重复的value:" + conflict.name());
                }
            }
        }
    }


    public static LogModule fromValue(int value) {

        // Returns null, not UNKNOWN, for a value no constant uses; for example, fromValue(9) is
        // null because no constant has 9.
        return ENUM_MAP.get(value);
    }
}
