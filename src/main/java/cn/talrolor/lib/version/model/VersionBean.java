/*
 * Parcelable bean for one entry of the version config's data list: version number and name, title,
 * HTML release notes, package URL, and flags that steer the update prompt. @Keep stops shrinking
 * from renaming its fields. Parcel writes and reads fields in one fixed order, so the Parcel
 * constructor and writeToParcel must change together.
 */
package cn.talrolor.lib.version.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * 版本信息, 版本配置文件 data 中的一项
 */
@Keep
public class VersionBean implements Parcelable {
    private int versionCode;
    private String versionName;
    private String versionTitle;
    /**
     * 更新说明(HTML)
     */
    private String versionContent;
    /**
     * 安装包地址
     */
    private String versionUrl;
    private boolean needUpdate;
    private boolean forceUpdate;
    /**
     * 为true时不提示更新
     */
    private boolean showUpdate;
    /**
     * 下载完成后: 0-关闭对话框, 其他-对话框保留
     */
    private int isForceUpdating;
    /**
     * 检测来源: 0-自动检测, 1-用户检测
     */
    private int type;

    /**
     * No-argument constructor for creating a bean and filling it through setters.
     */
    public VersionBean() {
    }

    protected VersionBean(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a field added, removed or moved on one
        // side only shifts every later read onto the wrong value.
        versionCode = in.readInt();
        versionName = in.readString();
        versionTitle = in.readString();
        versionContent = in.readString();
        versionUrl = in.readString();
        // Booleans travel as a byte: any nonzero value reads back as true.
        needUpdate = in.readByte() != 0;
        forceUpdate = in.readByte() != 0;
        showUpdate = in.readByte() != 0;
        isForceUpdating = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(versionTitle);
        dest.writeString(versionContent);
        dest.writeString(versionUrl);
        // 1 for true and 0 for false, the bytes the constructor reads back.
        dest.writeByte((byte) (needUpdate ? 1 : 0));
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
        dest.writeByte((byte) (showUpdate ? 1 : 0));
        dest.writeInt(isForceUpdating);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static CREATOR by name to rebuild beans, and arrays of them, from
     * a Parcel.
     */
    public static final Creator<VersionBean> CREATOR = new Creator<VersionBean>() {
        @Override
        public VersionBean createFromParcel(Parcel in) {
            return new VersionBean(in);
        }

        @Override
        public VersionBean[] newArray(int size) {
            return new VersionBean[size];
        }
    };

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionTitle() {
        return versionTitle;
    }

    public void setVersionTitle(String versionTitle) {
        this.versionTitle = versionTitle;
    }

    public String getVersionContent() {
        return versionContent;
    }

    public void setVersionContent(String versionContent) {
        this.versionContent = versionContent;
    }

    public String getVersionUrl() {
        return versionUrl;
    }

    public void setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isShowUpdate() {
        return showUpdate;
    }

    public void setShowUpdate(boolean showUpdate) {
        this.showUpdate = showUpdate;
    }

    public int getIsForceUpdating() {
        return isForceUpdating;
    }

    public void setIsForceUpdating(int isForceUpdating) {
        this.isForceUpdating = isForceUpdating;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
