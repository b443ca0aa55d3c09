/*
 * Bean for one entry of a PDF existence query: name and id are the input, and isExists is the
 * answer, false until set.
 */
package cn.valvofen.lib.pdf.model;

import android.support.annotation.Keep;

/**
 * getPdfListExists 的数组元素, 查询后带回 isExists
 */
@Keep
public class PdfExistsJSParameter {
    private String pdfName;
    private String pdfId;
    private boolean isExists;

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

    /**
     * Named getIsExists and setIsExists, so the bean property seen by reflection is isExists.
     */
    public boolean getIsExists() {
        return isExists;
    }

    public void setIsExists(boolean isExists) {
        this.isExists = isExists;
    }
}
