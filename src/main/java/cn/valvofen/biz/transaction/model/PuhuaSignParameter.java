/*
 * Mutable bean whose six fields are written to JSON by fastjson under the single-letter keys R, U,
 * C, T, N and V named in each JSONField annotation, not under the lowercase field names. Each
 * field has a plain getter and setter with no checks, so any field may be null.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 普华小程序签名参数, 以 JSON 拼在小程序路径的 parm 之后
 */
@Keep
public class PuhuaSignParameter {
    /** 唯一标识 */
    @JSONField(name = "R")
    private String r;
    @JSONField(name = "U")
    private String u;
    /** 待签名内容(文件摘要) */
    @JSONField(name = "C")
    private String c;
    /** 签名信息 */
    @JSONField(name = "T")
    private String t;
    /** 系统编码 */
    @JSONField(name = "N")
    private String n;
    /** 版本 */
    @JSONField(name = "V")
    private String v;

    public String getR() {
        return r;
    }

    public void setR(String r) {
        this.r = r;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }
}
