package cn.valvofen.lib.photo.picker;

/**
 * 拍照回调
 */

public interface TakePhotoCallback {

    /**
     * 拍照回调
     *
     * @param isSuccess 是否成功
     * @param imagePath 图片地址
     * @param errorMsg  错误原因
     */
    void onTakeComplete(boolean isSuccess, String imagePath, String errorMsg);
}
