/*
 * Holds one record of a signed project file as twelve plain properties: three signature strings,
 * the project, user and trading-center names, a file hash, a reason, three long timestamps and an
 * integer file status. Each getter and setter stores or returns its value unchanged, with no
 * validation or conversion, and toString renders every field. @Keep stops the shrinker from
 * removing or renaming the class, so its members stay reachable by name.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

@Keep
public class ProjectData {
    /**
     * The three userSignature string fields are stored independently; nothing here checks that
     * they belong together or that any of them is non-empty.
     */
    private String userSignatureString;
    private String userSignatureValue;
    private String userSignatureCert;
    /**
     * The long timestamps read as 0 until set, since nothing here initialises them; their unit is
     * whatever the producer supplies.
     */
    private long chainTimestamp;
    private String projectName;
    private String fileHash;
    private String reason;
    private long userSignatureTimestamp;
    private String userName;
    private String tradingCenterName;
    private long recordTimestamp;
    /**
     * A raw integer status with no range check; it also reads as 0 until set, so this class cannot
     * tell a 0 status from an unset one.
     */
    private int fileStatus;

    public String getUserSignatureString() {
        return userSignatureString;
    }

    public void setUserSignatureString(String userSignatureString) {
        this.userSignatureString = userSignatureString;
    }

    public String getUserSignatureValue() {
        return userSignatureValue;
    }

    public void setUserSignatureValue(String userSignatureValue) {
        this.userSignatureValue = userSignatureValue;
    }

    public String getUserSignatureCert() {
        return userSignatureCert;
    }

    public void setUserSignatureCert(String userSignatureCert) {
        this.userSignatureCert = userSignatureCert;
    }

    public long getChainTimestamp() {
        return chainTimestamp;
    }

    public void setChainTimestamp(long chainTimestamp) {
        this.chainTimestamp = chainTimestamp;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getUserSignatureTimestamp() {
        return userSignatureTimestamp;
    }

    public void setUserSignatureTimestamp(long userSignatureTimestamp) {
        this.userSignatureTimestamp = userSignatureTimestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTradingCenterName() {
        return tradingCenterName;
    }

    public void setTradingCenterName(String tradingCenterName) {
        this.tradingCenterName = tradingCenterName;
    }

    public long getRecordTimestamp() {
        return recordTimestamp;
    }

    public void setRecordTimestamp(long recordTimestamp) {
        this.recordTimestamp = recordTimestamp;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    /**
     * Quotes the string fields but not the numeric ones, and prints a null string field as the
     * literal text null.
     */
    @Override
    public String toString() {
        return "ProjectData{" +
                "userSignatureString='" + userSignatureString + '\'' +
                ", userSignatureValue='" + userSignatureValue + '\'' +
                ", userSignatureCert='" + userSignatureCert + '\'' +
                ", chainTimestamp=" + chainTimestamp +
                ", projectName='" + projectName + '\'' +
                ", fileHash='" + fileHash + '\'' +
                ", reason='" + reason + '\'' +
                ", userSignatureTimestamp=" + userSignatureTimestamp +
                ", userName='" + userName + '\'' +
                ", tradingCenterName='" + tradingCenterName + '\'' +
                ", recordTimestamp=" + recordTimestamp +
                ", fileStatus=" + fileStatus +
                '}';
    }
}
