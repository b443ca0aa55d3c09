/*
 * Immutable holder pairing the data from one on-chain project lookup with a success flag and an
 * error message. All three are set once in the constructor and only read through getters, and
 * toString prints all three for logging.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 一条链上项目的查询结果
 */
@Keep
public class ProjectResult {
    private ProjectData projectData;
    private boolean success;
    private String errorMsg;

    public ProjectResult(ProjectData projectData, boolean success, String errorMsg) {
        this.projectData = projectData;
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public ProjectData getProjectData() {
        return projectData;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "ProjectResult{projectData=" + projectData + ", success=" + success + ", errorMsg='" + errorMsg + "'}";
    }
}
