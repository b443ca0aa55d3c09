/*
 * Holds a list of DataBean items from a PDF file list response. Each item pairs the server fields
 * with fields for tracking local downloads, all exposed through plain getters and setters with no
 * checks.
 */
package cn.valvofen.lib.pdf.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * /bidFile/get*FileList 的返回: {data:[{pdfUrl,pdfName,pdfId,size}]}
 */
@Keep
public class DownPdfBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    @Keep
    public static class DataBean {
        /**
         * Size is a String like the other server fields, so it must be parsed before any
         * arithmetic.
         */
        private String pdfUrl;
        private String pdfName;
        private String pdfId;
        private String size;
        /**
         * 以下为本地下载状态: 下载完成的路径、下载任务id、是否正在下载、1开始/3等待
         */
        private String path;
        /**
         * Defaults to 0 until a download task id is set.
         */
        private int downId;
        /**
         * Defaults to false and is read and written through isDwon and setDwon.
         */
        private boolean dwon;
        /**
         * Defaults to 0, which is neither of the values 1 and 3 named in the note above.
         */
        private int downType;

        public String getPdfUrl() {
            return pdfUrl;
        }

        public void setPdfUrl(String pdfUrl) {
            this.pdfUrl = pdfUrl;
        }

        public String getPdfName() {
            return pdfName;
        }

        public void setPdfName(String pdfName) {
            this.pdfName = pdfName;
        }

        public String getPdfId() {
            return pdfId;
        }

        public void setPdfId(String pdfId) {
            this.pdfId = pdfId;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getDownId() {
            return downId;
        }

        public void setDownId(int downId) {
            this.downId = downId;
        }

        public boolean isDwon() {
            return dwon;
        }

        public void setDwon(boolean dwon) {
            this.dwon = dwon;
        }

        public int getDownType() {
            return downType;
        }

        public void setDownType(int downType) {
            this.downType = downType;
        }
    }
}
