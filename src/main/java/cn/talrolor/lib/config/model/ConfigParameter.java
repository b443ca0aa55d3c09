/*
 * Pairs a sub-directory with a file name for one config file request; both are set once in the
 * constructor and have no setters.
 */
package cn.talrolor.lib.config.model;

/**
 * 一次配置文件请求的参数
 */
public class ConfigParameter {
    /**
     * 子目录名, 根目录下的文件为""
     */
    private String subDir;
    /**
     * 相对配置目录的文件名, 含子目录和后缀, 如 "huiqian/common.config"
     */
    private String fileName;

    public ConfigParameter(String subDir, String fileName) {
        this.subDir = subDir;
        this.fileName = fileName;
    }

    public String getSubDir() {
        return subDir;
    }

    public String getFileName() {
        return fileName;
    }
}
