/*
 * Page parameter for opening or checking a PDF, filled through setters. Only pdfName and
 * projectCode are validated; title, size and url may be empty.
 */
package cn.valvofen.lib.pdf.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * gotoPDFReader / getPdfExists 的参数, 文件名由 pdfName_projectCode 组成
 */
@Keep
public class GotoPDFReaderJSParameter {
    private String title;
    private String pdfName;
    private String projectCode;
    private String size;
    private String url;

    /**
     * 文件名的两部分都要有
     */
    public boolean isValid() {
        // Null counts as empty. For example, pdfName "a" with projectCode "" fails, while "a" with
        // "p1" passes.
        return !StringUtils.isEmpty(pdfName) && !StringUtils.isEmpty(projectCode);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPdfName() {
        return pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
