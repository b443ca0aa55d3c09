/*
 * Holds the fields JavaScript sends to goDownPage: bid code, telephone, type and titile, which
 * goDownPage copies into the DownBidFileActivity intent.
 */
package cn.valvofen.lib.pdf.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

@Keep
public class goDownPageJSParameter {
    private String bidCode;
    private String telephone;
    private String type;
    private String titile;

    public String getTitile() {
        return titile;
    }

    public void setTitile(String titile) {
        this.titile = titile;
    }

    /**
     * Only bidCode is checked; when it is empty or missing, goDownPage logs and opens nothing,
     * while the other fields may be null.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(bidCode);
    }
    public String getBidCode() {
        return bidCode;
    }

    public void setBidCode(String bidCode) {
        this.bidCode = bidCode;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "goDownPageJSParameter{" +
                "bidCode='" + bidCode + '\'' +
                ", telephone='" + telephone + '\'' +
                ", type='" + type + '\'' +
                ", titile='" + titile + '\'' +
                '}';
    }
}
