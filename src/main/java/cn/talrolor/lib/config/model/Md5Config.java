/*
 * Models a dir.config md5 listing as two insertion-ordered maps, one for files and one for
 * sub-directories. The setters never leave either map null, and either map can be flattened into
 * "name/md5" strings.
 */
package cn.talrolor.lib.config.model;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * md5配置文件(dir.config): {"files":{"文件名(不含后缀)":"md5"}, "dirs":{"子目录名":"该目录dir.config的md5"}}
 */
@Keep
public class Md5Config {
    /**
     * LinkedHashMap keeps insertion order, so the formatted lists come out in the order the
     * entries were put in.
     */
    private Map<String, String> files = new LinkedHashMap<>();
    private Map<String, String> dirs = new LinkedHashMap<>();

    public Map<String, String> getFiles() {
        return files;
    }

    public void setFiles(Map<String, String> files) {
        // A null argument is replaced with an empty map, so getFiles and format never see null.
        this.files = files != null ? files : new LinkedHashMap<String, String>();
    }

    public Map<String, String> getDirs() {
        return dirs;
    }

    public void setDirs(Map<String, String> dirs) {
        this.dirs = dirs != null ? dirs : new LinkedHashMap<String, String>();
    }

    /**
     * @return 每个文件一项 "名称/md5"
     */
    public List<String> getFormatFileList() {
        return format(files);
    }

    /**
     * @return 每个子目录一项 "名称/md5"
     */
    public List<String> getFormatDirList() {
        return format(dirs);
    }

    /**
     * Joins each key and value with '/': {"common":"ab12"} gives ["common/ab12"], and an empty map
     * gives an empty list.
     */
    private static List<String> format(Map<String, String> entries) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            list.add(entry.getKey() + "/" + entry.getValue());
        }
        return list;
    }

    @Override
    public String toString() {
        return "Md5Config{files=" + files + ", dirs=" + dirs + '}';
    }
}
