/*
 * Mirrors remote config files into <filesDir>/<configDir>, using md5 index files to decide what to
 * fetch. The root index is fetched first and its dir and file entries are compared with the local
 * copy. That comparison fans out requests for each changed subdirectory index and each changed
 * root-level file, and each subdirectory callback fans out requests for its own changed files.
 * pendingSubDirs and pendingFiles track requests in flight, and every callback ends in
 * onTaskFinished. Once both lists are empty, it writes the buffered index files, so a failed
 * download keeps the old local index and is retried on the next sync. The version and
 * common-config requests only write their bodies to fixed paths and take no part in this tracking.
 */
package cn.talrolor.lib.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.talrolor.lib.config.model.ConfigParameter;
import cn.talrolor.lib.config.model.Md5Config;
import cn.talrolor.lib.config.model.Md5ConfigInfo;
import cn.talrolor.lib.config.model.TaskState;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfigManager {

    private static final ConfigManager           instance          = new ConfigManager();
    /**
     * Every request issued by this class runs on this pool of four threads, so response callbacks
     * can run concurrently.
     */
    private static final ExecutorService         executor          = Executors.newFixedThreadPool(4);

    private              String                  configDir;
    private              String                  md5FileName;
    private              String                  fileExtension;
    private              String                  remoteUrl;
    /**
     * Buffered root index, set only when something needed downloading. It is written at the end
     * only when no step failed.
     */
    private              Md5ConfigInfo           rootMd5Info;
    /**
     * Set when a root sync starts and cleared in onTaskFinished, so a second requestRootMd5Config
     * during a running sync is dropped.
     */
    private              boolean                          requesting        = false;
    /**
     * Downloaded subdirectory indexes, keyed by subdirectory name, held back until all files
     * finish.
     */
    private              Map<String, Md5ConfigInfo> subDirMd5Infos    = new HashMap<>();
    /**
     * A subdirectory maps to false once one of its files fails, which suppresses writing its
     * index. A missing key means the index is written. Root-level files record their failures
     * under the "" key.
     */
    private              Map<String, Boolean>            writeFlags        = new HashMap<>();
    /**
     * Turns FAIL on any failed response during a sync and goes back to IDLE in onTaskFinished.
     */
    private              TaskState               state             = TaskState.IDLE;
    private              List<String>            pendingSubDirs    = new ArrayList<>();
    private              List<String>            pendingFiles      = new ArrayList<>();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Must be called before any other method, since paths come from configDir and every sync URL
     * starts with remoteUrl.
     */
    public void init(String configDir, String md5FileName, String fileExtension, String remoteUrl) {
        this.configDir = configDir;
        this.md5FileName = md5FileName;
        this.fileExtension = fileExtension;
        this.remoteUrl = remoteUrl;
    }

    /**
     * A null listing (directory missing) and an empty listing both trigger the asset copy. Any
     * existing entry means nothing is copied, even if some files are absent.
     */
    public void copyAssetsIfMissing() {
        File configFile = getConfigFile(null);
        File[] configFiles = configFile.listFiles();
        if (configFiles != null && configFiles.length > 0) {
            //目录存在
            for (File f : configFiles) {
                Logger.debug(LogModule.CONFIG, "配置文件下载 exists, file: [%s]", f);
            }
        } else {
            FileUtils.copyAssets(AppContextHolder.getContext(), configDir, configFile);
        }
    }

    /**
     * Never returns null: a missing or unreadable file yields "". Newlines and tabs are stripped
     * everywhere, including inside JSON string values, so "{\n\t\"a\":1\n}" becomes "{\"a\":1}".
     */
    @NonNull
    public String readConfigFile(String fileName) {
        File configFile = getConfigFile(fileName);
        String configFileContent = null;
        try {
            configFileContent = FileUtils.readFile(configFile);
        } catch (IOException e) {
            Logger.warn(LogModule.CONFIG, e, "Read config file fail, file: [%s]", configFile);
        }
        if (configFileContent == null)
            configFileContent = "";
        configFileContent = configFileContent.replace("\n", "").replace("\t", "");
        return configFileContent;
    }

    /**
     * Never returns null. An empty file or a failed parse gives an empty Md5Config, so a missing
     * local index makes every remote entry look new.
     */
    @NonNull
    public Md5Config readMd5Config(String fileName) {
        String configFileContent = readConfigFile(fileName);
        Md5Config localMd5Config = null;
        if (StringUtils.isNotEmpty(configFileContent)) {
            localMd5Config = JsonUtils.parseObject(configFileContent, Md5Config.class);
            Logger.info(LogModule.CONFIG, "fileName: [%s], localMd5Config: [%s]", fileName, localMd5Config);
        }
        if (localMd5Config == null) {
            localMd5Config = new Md5Config();
        }
        return localMd5Config;
    }

    /**
     * A null or empty name gives the config root itself. For example, configDir "config" with
     * "a/dir.config" resolves to <filesDir>/config/a/dir.config.
     */
    private File getConfigFile(String fileName) {
        File configFile;
        if (StringUtils.isNotEmpty(fileName)) {
            configFile = new File(AppContextHolder.getContext().getFilesDir(), StringUtils.join(configDir, File.separator, fileName));
        } else {
            configFile = new File(AppContextHolder.getContext().getFilesDir(), configDir);
        }
        return configFile;
    }

    /**
     * Returns the text before the first "/", so "a/xyz" gives "a". The input must contain "/",
     * otherwise indexOf gives -1 and substring throws.
     */
    private String getDirName(String filePathName) {
        int i = filePathName.indexOf("/");
        return filePathName.substring(0, i);
    }

    /**
     * 请求配置文件，启动一次版本检测
     */
    public void requestVersionAndCommonConfig() {
        String fileName = DomainManager.getApiUrl("/user-version/getAppUserVersion?type=1");

        Logger.info(LogModule.CONFIG, "Start request config file, fileName: [%s]", fileName);
        new HttpRequest.HttpRequestBuilder()
                .url(fileName)
                .method(HttpMethod.HttpGet)
                .tag("versionConfigFile")
                .setAsync(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            if (!StringUtils2.isEmpty(response.getBody()) && response.getBody() != null) {
                                // Stored as huijiaoyi/version.config inside the config root,
                                // whether or not that subdirectory appears in any md5 index.
                                File file = getConfigFile(StringUtils.join("huijiaoyi", "/", "version.config"));
                                Logger.info(LogModule.CONFIG, "版本返回: [%s] ,返回:[%s]", file,response.getBody()+"");
                                FileUtils.writeFile(file, response.content);
                            }
                        } catch (Exception e) {
                            Logger.warn(LogModule.CONFIG, e, "Write version config file fail");
                        }
                    }
                }).build().execute(executor);
        /**
         * 请求配置文件
         */

        fileName = DomainManager.settingFile;

        Logger.info(LogModule.CONFIG, "Start request config file, fileName: [%s]", fileName);
        new HttpRequest.HttpRequestBuilder()
                .url(fileName)
                .method(HttpMethod.HttpGet)
                .tag("requestConfigFile")
                .setAsync(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            if (!StringUtils2.isEmpty(response.getBody()) && response.getBody() != null) {
                                // Stored as huiqian/common.config. Neither request here touches
                                // the pending lists or state, so neither affects when the md5 sync
                                // is considered finished.
                                File file = getConfigFile(StringUtils.join("huiqian", "/", "common.config"));
                                Logger.info(LogModule.CONFIG, "Write config file: [%s] ,返回:[%s]", file,response.getBody()+"");
                                FileUtils.writeFile(file, response.content);
                            }
                        } catch (Exception e) {
                            Logger.warn(LogModule.CONFIG, e, "Write common config file fail");
                        }
                    }
                }).build().execute(executor);

    }


    /**
     * Runs at the end of every sync callback but acts only once both pending lists are empty.
     * Subdirectory indexes are written even after a failure, unless their own flag is false. The
     * root index is written only when state is not FAIL. For example, with subdirectories a and b
     * and a failed download of a/x.config, b's index is written while a's index and the root index
     * are not. The next sync therefore compares against the old root and requests a and b again.
     */
    private void onTaskFinished() {
        if (pendingSubDirs.size() == 0 && pendingFiles.size() == 0) {
            writeSubDirMd5Configs();

            if (state != TaskState.FAIL) {
                if (rootMd5Info != null) {
                    writeRootMd5Config(rootMd5Info);
                }
            } else {
                Logger.warn(LogModule.CONFIG, "Task failure, do not write root md5 config file");
            }

            // Resetting these three fields is what allows the next requestRootMd5Config call to
            // start.
            state = TaskState.IDLE;
            rootMd5Info = null;
            requesting = false;
            Logger.info(LogModule.CONFIG, "All tasks have been executed");
        }
    }

    private void writeRootMd5Config(Md5ConfigInfo info) {
        Logger.info(LogModule.CONFIG, "Write root md5 config file: [%s]", info.getFilePath());
        FileUtils.writeFile(new File(info.getFilePath()), info.getJson());
    }

    /**
     * The maps are cleared after writing, so flags and buffered indexes never carry over into the
     * next sync.
     */
    private void writeSubDirMd5Configs() {
        for (Map.Entry<String, Md5ConfigInfo> entry : subDirMd5Infos
                .entrySet()) {
            String key = entry.getKey();
            Md5ConfigInfo info = entry.getValue();
            Boolean write = writeFlags.get(key);
            if (write == null)
                write = true;
            if (write) {
                FileUtils.writeFile(new File(info.getFilePath()), info.getJson());
                Logger.info(LogModule.CONFIG, "Write secondary md5 config file: [%s]", info.getFilePath());
            }

        }
        subDirMd5Infos.clear();
        writeFlags.clear();
    }

    /**
     * 计算需要下载的配置文件名
     *
     * @param subDir    子目录名，不需要斜杠
     * @param remoteMd5 从接口下载的md5配置文件
     * @return 返回需要下载的配置文件名集合，带文件后缀
     */
    private List<String> computeNeedDownloadFiles(@Nullable String subDir,
                                                  Md5Config remoteMd5) {
        List<String> needDownloadList = new ArrayList<>();
        Md5Config localMd5;
        if (StringUtils.isNotEmpty(subDir)) {
            String secondaryMd5ConfigFileName = StringUtils.join(subDir, "/", md5FileName);
            localMd5 = readMd5Config(secondaryMd5ConfigFileName);
        } else {
            localMd5 = readMd5Config(md5FileName);
        }
        List<String> localMd5FileList = localMd5.getFormatFileList();

        List<String> remoteMd5FileList = remoteMd5.getFormatFileList();
        for (String remoteMd5FilePath : remoteMd5FileList) {
            String configFileName;
            if (StringUtils.isNotEmpty(subDir)) {
                configFileName = StringUtils.join(subDir, "/", getDirName(remoteMd5FilePath), fileExtension);
            } else {
                configFileName = StringUtils.join(getDirName(remoteMd5FilePath), fileExtension);
            }
            if (!localMd5FileList.contains(remoteMd5FilePath)) {
                //本地md5文件没有对应的条目需要下载
                needDownloadList.add(configFileName);
            } else {
                if (!getConfigFile(configFileName).exists()) {
                    needDownloadList.add(configFileName);
                }
            }
        }
        return needDownloadList;
    }

    /**
     * 请求一次md5配置文件
     */
    public void requestRootMd5Config() {
        if (requesting) {
            Logger.warn(LogModule.CONFIG, "Requesting, cancel this request");
            return;
        }
        requesting = true;
        Logger.info(LogModule.CONFIG, "Start request root md5 config file");
        new HttpRequest.HttpRequestBuilder()
                .url(remoteUrl + md5FileName)
                .method(HttpMethod.HttpGet)
                .tag("requestRootMd5ConfigFile")
                .setAsync(true)
                .callback(new RootMd5Callback())
                .retryCount(3)
                .retryCondition(new RetryOnFailure())
                .build().execute(executor);
    }

    private void requestSubDirMd5Config(String subDirName) {
        Logger.info(LogModule.CONFIG, "Start request sub dir md5 config file, subDirName: [%s]", subDirName);
        new HttpRequest.HttpRequestBuilder()
                .url(StringUtils.join(remoteUrl, subDirName, "/", md5FileName))
                .method(HttpMethod.HttpGet)
                .tag("requestSubDirMd5ConfigFile")
                .param(subDirName)
                .setAsync(true)
                .callback(new SubDirMd5Callback())
                .build().execute(executor);
    }

    private void requestConfigFile(ConfigParameter configParameter) {
        Logger.info(LogModule.CONFIG, "Start request config file, fileName: [%s]", configParameter.getFileName());
        new HttpRequest.HttpRequestBuilder()
                .url(StringUtils.join(new String[]{remoteUrl, configParameter.getFileName()}))
                .method(HttpMethod.HttpGet)
                .tag("requestConfigFile")
                .param(configParameter)
                .setAsync(true)
                .callback(new ConfigFileCallback())
                .build().execute(executor);
    }

    /**
     * Asks for a retry unless the response succeeded with non-empty content. It sleeps one second
     * on the calling thread before answering true.
     */
    private static class RetryOnFailure implements RetryCondition {

        @Override
        public boolean shouldRetry(HttpResponse response) {
            if (response.status == ResponseStatus.Success && StringUtils.isNotEmpty(response.content)) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    private class RootMd5Callback extends HttpCallback {

        @Override
        public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
            super.onResponse(request, response);
            Md5Config remoteRootMd5 = null;
            // A failed status or an empty body leaves remoteRootMd5 null and sends the sync down
            // the failure branch.
            if (response.status == ResponseStatus.Success && StringUtils.isNotEmpty(response.content)) {
                remoteRootMd5 = JsonUtils.parseObject(response.content, Md5Config.class);
            }
            if (remoteRootMd5 != null) {
                List<String> needDownloadMd5ConfigDirs = computeNeedDownloadDirs(remoteRootMd5);
                Logger.info(LogModule.CONFIG, "Request root md5 config file success, needDownloadMd5ConfigFiles: [%s]", needDownloadMd5ConfigDirs);
                List<String> needDownloadConfigFiles = computeNeedDownloadFiles(null, remoteRootMd5);
                Logger.info(LogModule.CONFIG, "Request root md5 config file success, needDownloadConfigFiles: [%s]", needDownloadConfigFiles);
                // When nothing differs, no root index is buffered, so the local root file is left
                // as it is.
                if (needDownloadMd5ConfigDirs.size() > 0 || needDownloadConfigFiles.size() > 0) {
                    File file = getConfigFile(md5FileName);
                    rootMd5Info = new Md5ConfigInfo("", file.getAbsolutePath(), response.content);
                }
                // Entries are added to the pending lists before their requests start, so no early
                // response can find both lists empty while requests are still to be issued.
                pendingSubDirs.addAll(needDownloadMd5ConfigDirs);
                for (String item : needDownloadMd5ConfigDirs) {
                    requestSubDirMd5Config(item);
                }

                pendingFiles.addAll(needDownloadConfigFiles);
                for (String item : needDownloadConfigFiles) {
                    requestConfigFile(new ConfigParameter("", item));
                }
            } else {
                // No requests were issued, so the onTaskFinished call below finds the lists empty
                // and ends the sync at once.
                state = TaskState.FAIL;
                Logger.warn(LogModule.CONFIG, "Request root md5 config file failed, content: [%s]", response.content);
            }
            onTaskFinished();
        }

        /**
         * A directory is fetched when its entry is new or changed in the remote root index, or
         * when the entry matches but that subdirectory's local index file is missing. Entry "a/…"
         * maps to subdirectory "a".
         */
        private List<String> computeNeedDownloadDirs(Md5Config remoteRootMd5) {
            List<String> needDownloadList = new ArrayList<>();
            Md5Config localRootMd5 = readMd5Config(md5FileName);
            List<String> localRootMd5DirList = localRootMd5.getFormatDirList();
            List<String> remoteRootMd5DirList = remoteRootMd5.getFormatDirList();
            for (String s : remoteRootMd5DirList) {
                String configFileName = StringUtils.join(new String[]{getDirName(s)});
                if (!localRootMd5DirList.contains(s)) {
                    //本地md5文件没有对应的条目需要下载
                    needDownloadList.add(configFileName);
                } else {
                    String secondaryMd5ConfigFileName = StringUtils.join(new String[]{configFileName, File.separator, md5FileName});
                    if (!getConfigFile(secondaryMd5ConfigFileName).exists()) {
                        needDownloadList.add(configFileName);
                    }
                }
            }
            return needDownloadList;
        }

    }

    private class SubDirMd5Callback extends HttpCallback {

        @Override
        public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
            super.onResponse(request, response);
            String subDirName = (String) request.getParameter();
            pendingSubDirs.remove(subDirName);
            Md5Config secondaryRemoteMd5 = null;
            if (response.status == ResponseStatus.Success) {
                secondaryRemoteMd5 = JsonUtils.parseObject(response.content, Md5Config.class);
            }
            if (secondaryRemoteMd5 != null) {
                List<String> needDownloadList = computeNeedDownloadFiles(subDirName, secondaryRemoteMd5);
                Logger.info(LogModule.CONFIG, "Request sub dir md5 config file success, subDirName: [%s], needDownloadList: [%s]", subDirName, needDownloadList);
                // The index is buffered rather than written, so it reaches disk only after its
                // files are fetched and only if none of them failed.
                File file = getConfigFile(StringUtils.join(new String[]{subDirName, "/", md5FileName}));
                subDirMd5Infos.put(subDirName, new Md5ConfigInfo(subDirName, file.getAbsolutePath(),
                        response.content));
                pendingFiles.addAll(needDownloadList);
                for (String item : needDownloadList) {
                    requestConfigFile(new ConfigParameter(subDirName, item));
                }
            } else {
                // A failed subdirectory index sets FAIL, which keeps the root index unwritten so
                // the directory is requested again next time.
                state = TaskState.FAIL;
                Logger.warn(LogModule.CONFIG, "Request sub dir md5 config file failed, subDirName: [%s], content: [%s]", subDirName, response.content);
            }
            onTaskFinished();
        }
    }

    private class ConfigFileCallback extends HttpCallback {

        @Override
        public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
            super.onResponse(request, response);
            ConfigParameter configParameter = (ConfigParameter) request.getParameter();
            // The name removed here is the same string added to pendingFiles, because
            // ConfigParameter carries that exact name.
            pendingFiles.remove(configParameter.getFileName());
            if (response.status == ResponseStatus.Success) {
                Logger.info(LogModule.CONFIG, "Request config file success, fileName: [%s]", configParameter.getFileName());
                File file = getConfigFile(configParameter.getFileName());
                Logger.info(LogModule.CONFIG, "Write config file: [%s]", file);
                FileUtils.writeFile(file, response.content);
            } else {
                state = TaskState.FAIL;
                // The flag is keyed by the file's subdirectory, so one failed file holds back that
                // directory's whole index.
                writeFlags.put(configParameter.getSubDir(), false);
                Logger.warn(LogModule.CONFIG, "Request config file failed, fileName: [%s], content: [%s]", configParameter.getFileName(), response.content);
            }
            onTaskFinished();
        }
    }
}
