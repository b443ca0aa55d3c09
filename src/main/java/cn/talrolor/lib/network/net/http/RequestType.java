package cn.talrolor.lib.network.net.http;

/**
 * 请求数据类型; a request without one sends its body or nothing and reads a text answer.
 */
public enum RequestType {
    UploadFile, DownloadFile
}
