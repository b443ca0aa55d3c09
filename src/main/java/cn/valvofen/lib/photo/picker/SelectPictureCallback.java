package cn.valvofen.lib.photo.picker;

import cn.valvofen.lib.resource.model.ResourceItem;

/**
 * 选择图片回调
 */

public interface SelectPictureCallback {
    /**
     * 图片选择回调
     *
     * @param isSuccess    是否成功
     * @param errorMsg     错误原因
     * @param resourceItem 资源对象
     */
    void onSelectPictureComplete(boolean isSuccess, String errorMsg, ResourceItem resourceItem);
}
