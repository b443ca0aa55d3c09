package cn.valvofen.lib.photo.easyphotos.models.album.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片或视频: its name, path (a file path or a Uri string) and MIME type. The album returns a list
 * of these in the result extra EasyPhotos.RESULT_PHOTOS.
 */
public class Photo implements Parcelable {
    /**
     * 名称. The witness screen also marks its own entries with it: "添加" (the add tile), "本地" and
     * "已保存" (the sample media).
     */
    public String name;
    public String path;
    /** MIME type, e.g. "image/jpeg" or "video/mp4"; may be null */
    public String type;

    public Photo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public Photo(String name, String path, String type) {
        this(name, path);
        this.type = type;
    }

    protected Photo(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
