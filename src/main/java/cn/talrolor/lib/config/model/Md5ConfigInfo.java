/*
 * Holds one pending md5 config write: the target path and the JSON text for it. The sub-directory
 * is stored but has no getter.
 */
package cn.talrolor.lib.config.model;

/**
 * 待写入的md5配置文件: 全部下载完成后才写入
 */
public class Md5ConfigInfo {
    private String subDir;
    private String filePath;
    private String json;

    public Md5ConfigInfo(String subDir, String filePath, String json) {
        this.subDir = subDir;
        this.filePath = filePath;
        this.json = json;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getJson() {
        return json;
    }
}
