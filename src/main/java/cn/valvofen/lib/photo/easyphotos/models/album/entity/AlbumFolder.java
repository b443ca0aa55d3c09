/*
 * Holds one album folder's name, its cover image path and its photos, a mutable list that starts
 * empty and is filled by callers.
 */
package cn.valvofen.lib.photo.easyphotos.models.album.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册文件夹: one row of the album list (AlbumAdapter).
 */
public class AlbumFolder {
    public String name;
    public String coverImagePath;
    public List<Photo> photos = new ArrayList<>();

    public AlbumFolder(String name, String coverImagePath) {
        this.name = name;
        this.coverImagePath = coverImagePath;
    }
}
