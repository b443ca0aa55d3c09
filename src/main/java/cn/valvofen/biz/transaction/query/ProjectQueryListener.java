/*
 * Callback contract through which a hash query reports its list of project results.
 */
package cn.valvofen.biz.transaction.query;

import cn.valvofen.biz.transaction.model.ProjectResult;

import java.util.List;

/**
 * 查询项目结果回调
 */
public interface ProjectQueryListener {

    boolean isCanceled();

    void onQueryProjectByHashCompleted(List<ProjectResult> results);
}
