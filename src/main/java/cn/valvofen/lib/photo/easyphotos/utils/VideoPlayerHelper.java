package cn.valvofen.lib.photo.easyphotos.utils;

/**
 * 视频播放辅助 (JzvdStdShowTextureViewAfterAutoComplete 持有的字段类型, 无成员被调用)
 */
public class VideoPlayerHelper {
}
