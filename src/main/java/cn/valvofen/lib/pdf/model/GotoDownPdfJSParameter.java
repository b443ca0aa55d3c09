/*
 * Holds the fields JavaScript sends to goDownPDF, which copies them into the DownFileActivity
 * intent. Field names such as pdf_id and end_time keep their underscores in the accessors
 * goDownPDF calls.
 */
package cn.valvofen.lib.pdf.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

@Keep
public class GotoDownPdfJSParameter {
    private String title;
    private String url;
    /**
     * Text, not a number; goDownPDF passes it on as a String extra.
     */
    private String size;
    private String pdf_id;
    private String end_time;
    private String pdfName;
    private String projectCode;

    /**
     * Only the URL is required; goDownPDF passes every other field on as is, even when null.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(url);
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getPdfName() {
        return pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPdf_id() {
        return pdf_id;
    }

    public void setPdf_id(String pdf_id) {
        this.pdf_id = pdf_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Defaults to true when the JSON omits it; goDownPDF does not read it.
     */
    private boolean needAuth = true;

    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    @Override
    public String toString() {
        return "GotoDownPdfJSParameter{" +
                "title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", size='" + size + '\'' +
                ", pdf_id='" + pdf_id + '\'' +
                ", end_time='" + end_time + '\'' +
                ", pdfName='" + pdfName + '\'' +
                ", needAuth=" + needAuth +
                '}';
    }
}
