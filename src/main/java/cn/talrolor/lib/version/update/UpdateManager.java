/*
 * Singleton that checks a JSON config for a newer app version, shows the update dialog and starts
 * downloads. init must run first: it stores the application context, icon, channel and callback,
 * and sets up FileDownloader. The preference flags and all downloads use that stored context.
 * checkUpdate reads the config through ConfigManager, parses the first element of its data array
 * into a VersionBean, and filters it in resolveUpdate. It then shows an UpdateVersionDialog on a
 * live FragmentActivity. Ignored and read states are boolean SharedPrefs entries keyed by version
 * name.
 */
package cn.talrolor.lib.version.update;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.talrolor.lib.config.ConfigManager;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.version.dialog.UpdateVersionDialog;
import cn.talrolor.lib.version.download.VersionDownloader;
import cn.talrolor.lib.version.model.VersionBean;
import cn.talrolor.lib.version.model.VersionInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class UpdateManager {
    private static UpdateManager instance;
    private Context appContext;
    /**
     * Remembers the dialog from the last check with comeFrom other than 1, so a repeat check does
     * not stack a second dialog while one is still showing.
     */
    private UpdateVersionDialog dialog;
    private @DrawableRes
    int iconResId;
    private String channel;
    private UpdateCallback callback;

    private UpdateManager() {
    }

    /**
     * Creates the single instance lazily. The null test is repeated inside the class lock so that
     * two threads racing on the first call build only one object.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }

        return instance;
    }

    /**
     * Must run before any prefs or download method, since those all use appContext, iconResId and
     * channel set here.
     */
    public void init(Context context, @DrawableRes int iconResId, String channel, UpdateCallback callback) {
        this.appContext = context.getApplicationContext();
        this.iconResId = iconResId;
        this.channel = channel;
        this.callback = callback;
        FileDownloader.setup(context);
    }

    /**
     * 下载版本
     *
     * @param info 版本信息
     */
    public void downloadVersion(@NonNull VersionBean info) {
        // Skips a null bean or an empty URL, then downloads without forcing and without a
        // listener.
        if (info != null && !TextUtils.isEmpty(info.getVersionUrl())) {
            downloadUrl(info.getVersionUrl(), false);
        }
    }

    /**
     * 下载URL
     *
     * @param url        URL
     * @param isForceful 是否强制下载
     */
    public void downloadUrl(@NonNull String url, boolean isForceful) {
        if (!TextUtils.isEmpty(url)) {
            // Passes the icon and channel stored by init.
            VersionDownloader.download(appContext, iconResId, channel, url, isForceful);
        }
    }

    /**
     * 下载版本
     *
     * @param info     版本信息
     * @param listener 监听器
     */
    public void downloadVersion(@NonNull VersionBean info, @Nullable FileDownloadListener listener) {
        if (!TextUtils.isEmpty(info.getVersionUrl())) {
            // Sends the version name with the URL and never forces. An empty URL does nothing.
            VersionDownloader.downloadWithListener(appContext, info.getVersionUrl(), info.getVersionName(), false, listener);
        }
    }

    /**
     * 下载URL
     *
     * @param url        URL
     * @param isForceful 是否强制安装
     * @param listener   监听器
     */
    public void downloadUrl(@NonNull String url, boolean isForceful, @Nullable FileDownloadListener listener) {
        if (!TextUtils.isEmpty(url)) {
            // Only a URL is known here, so an empty version name is sent.
            VersionDownloader.downloadWithListener(appContext, url, "", isForceful, listener);
        }
    }

    /**
     * 获取是否忽略版本
     *
     * @param versionName 版本名称
     * @return true-忽略版本，false-不忽略版本
     */
    public boolean isVersionIgnored(@Nullable String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }

        // The preference key is the bare version name. For example, version 1.0.2 is stored under
        // "1.0.2"; an empty name is never treated as ignored.
        return SharedPrefs.getInstance(appContext).getBoolean(versionName, false);
    }

    /**
     * 忽略版本
     *
     * @param versionName 版本名称
     */
    public void ignoreVersion(@Nullable String versionName) {
        if (!TextUtils.isEmpty(versionName)) {
            // Writes the key that isVersionIgnored reads. Once it is set, resolveUpdate drops this
            // version on non-forced comeFrom 0 checks.
            SharedPrefs.getInstance(appContext).putBoolean(versionName, true);
        }
    }


    /**
     * comeFrom decides three things: whether the ignore flag is consulted (only for 0), the dialog
     * wording (it becomes the bean's type), and dialog reuse (1 always builds a new dialog).
     */
    public void checkUpdate(Activity act, String versionConfigPath, int comeFrom) {
        Logger.info(LogModule.VERSION, "Start checkUpdate");
        //1.获取配置文件内容
        String configContent = ConfigManager.getInstance().readConfigFile(versionConfigPath);
        if (StringUtils.isNotEmpty(configContent)) {
            //2.处理流程
            VersionBean versionBean = getInstance().resolveUpdate(configContent, comeFrom);

            //3.显示对话框
            if (versionBean != null) {
                // Copied onto the bean so setBasicData chooses labels: type 0 gets the
                // check-prompt wording and other values get update/cancel wording.
                versionBean.setType(comeFrom);

                //4.显示对话框
                if (act instanceof FragmentActivity && !act.isFinishing()) {
                    FragmentActivity fragmentActivity = (FragmentActivity) act;

                    try {
                        // With comeFrom 1, a new untracked dialog is built on every call.
                        if (comeFrom == 1) {
                            UpdateVersionDialog versionDialog = new UpdateVersionDialog(fragmentActivity, versionBean);
                            versionDialog.show();
                            versionDialog.setCancelable(false);
                            versionDialog.setCanceledOnTouchOutside(false);
                        } else {
                            // For other comeFrom values, a new dialog is built only when none
                            // exists or the previous one is no longer showing.
                            if (this.dialog == null || !this.dialog.isShowing()) {
                                this.dialog = new UpdateVersionDialog(fragmentActivity, versionBean);
                                this.dialog.show();
                                this.dialog.setCancelable(false);
                                this.dialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(LogModule.VERSION, e, "Show UpdateVersionFragment error");
                    }
                } else {
                    Logger.warn(LogModule.VERSION, "Cannot show UpdateVersionFragment, activity is not available");
                }
            }
        } else {
            Logger.warn(LogModule.VERSION, "Cannot get config file, configName: [%s]", versionConfigPath);
        }
    }

    /**
     * 标记为已读
     *
     * @param versionName 版本名称
     */
    public void markRead(@Nullable String versionName) {
        if (!TextUtils.isEmpty(versionName)) {
            // The "read" prefix keeps read flags apart from ignore flags. For example, version
            // 1.0.2 uses "read1.0.2" here and "1.0.2" for ignore.
            SharedPrefs.getInstance(appContext).putBoolean("read" + versionName, true);
        }
    }

    /**
     * 获取版本是否已读
     *
     * @param versionName 版本名称
     * @return true-已读，false-未读
     */
    public boolean isRead(@Nullable String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }

        return SharedPrefs.getInstance(appContext).getBoolean("read" + versionName, false);
    }

    /**
     * 是否有未读的新版本
     */
    public Boolean hasNewVersion() {
        // Reads a fixed config path and reports true only when the config's version code exceeds
        // the installed one and that version is not marked read. Any failure leaves the result
        // false.
        boolean isHaveVersion = false;
        VersionBean versionBean = null;
        try {
            String configContent = ConfigManager.getInstance().readConfigFile("huijiaoyi/version.config");
            versionBean = parseVersionBean(configContent);
            if (versionBean != null) {
                // The installed version code comes from AppContextHolder's context, not from the
                // context stored by init.
                int appVersionCode = DevicesUtils.getVersionCode(AppContextHolder.getContext());

                Logger.warn(LogModule.VERSION, "版本对比: [%s],[%s],[%s]", appVersionCode,
                        versionBean.getVersionCode(), versionBean.getVersionName());

                if (versionBean.getVersionCode() > appVersionCode && !isRead(versionBean.getVersionName())) {
                    isHaveVersion = true; //需要进行升级
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return isHaveVersion;
    }


    /**
     * 解析配置并判断是否需要提示更新，不需要时返回null
     */
    private VersionBean resolveUpdate(String configContent, int comeFrom) {

        //2.1解析配置文件
        VersionBean versionBean = parseVersionBean(configContent);

        //2.2是否有更新
        try {
            // If parsing returned null, this call throws. The empty catch below swallows it, and
            // the null bean is returned.
            if (!versionBean.isNeedUpdate()) {
                return null;
            }
            //2.3是否需要提示
            if (comeFrom == 0 && !versionBean.isForceUpdate()) {
                boolean ignored = isVersionIgnored(versionBean.getVersionName());
                if (ignored) {
                    return null;
                }
            }
            // A bean whose isShowUpdate() is true is also dropped and yields null.
            if (versionBean.isShowUpdate()) {
                return null;
            }
        } catch (Exception e) {
        }

        //需要更新
        return versionBean;
    }

    /**
     * Maps the whole config text onto VersionInfo. It returns null for empty text or a parse
     * failure.
     */
    @Nullable private VersionInfo parseVersionInfo(String configContent) {
        try {
            if (StringUtils.isNotEmpty(configContent)) {
                return JSON.parseObject(configContent, VersionInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private @Nullable VersionBean parseVersionBean(String configContent) {
        try {
            if (StringUtils.isNotEmpty(configContent)) {
                JSONObject jsonObject = JSON.parseObject(configContent);
                if (jsonObject != null) {
                    JSONArray data = jsonObject.getJSONArray("data");
                    if (data != null) {
                        // Only the first element of "data" is used. An empty array makes get(0)
                        // throw, which is caught, so the method returns null.
                        return JSON.parseObject(data.get(0).toString(), VersionBean.class);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
