/*
 * Response wrapper: a code, a message and the list of version entries.
 */
package cn.talrolor.lib.version.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * 版本配置文件(version.config), 即接口 /user-version/getAppUserVersion 的返回
 */
@Keep
public class VersionInfo {
    public int code;
    public String message;
    public List<VersionBean> data;
}
