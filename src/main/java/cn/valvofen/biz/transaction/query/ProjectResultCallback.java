/*
 * Receives one result per bid entry, whether it succeeded or failed.
 */
package cn.valvofen.biz.transaction.query;

import cn.valvofen.biz.transaction.model.ProjectResult;

/**
 * 项目数据解密结果回调
 */
public interface ProjectResultCallback {

    void onResult(ProjectResult projectResult);
}
