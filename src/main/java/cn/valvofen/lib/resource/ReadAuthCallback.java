package cn.valvofen.lib.resource;

/**
 * 获取私有文件的回调
 */
public interface ReadAuthCallback {

    /**
     * 回调获取私有文件的读取地址
     *
     * @param fileName  文件名
     * @param accessUrl 读取地址
     */
    void onAccessUrl(String fileName, String accessUrl);

}
