/*
 * Builds the body of a request for an upload token: the company, the resource path, the resource
 * type as an int, and the resources to upload.
 */
package cn.valvofen.lib.resource.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求上传 token 的参数
 */
public class AccessTokenParameter {

    private String companyId;
    private String resourcePath;
    /**
     * The MediaCategory's value.
     */
    private int resourceType;
    /**
     * Created empty and never replaced; entries are added through addResource, or through the list
     * that getResources hands out directly.
     */
    private final List<AccessTokenResource> resources = new ArrayList<>();

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public int getResourceType() {
        return resourceType;
    }

    /**
     * Only the int is stored, so PRIVATE_RESOURCE is sent as 2.
     */
    public void setResourceType(MediaCategory resourceType) {
        this.resourceType = resourceType.getValue();
    }

    public List<AccessTokenResource> getResources() {
        return resources;
    }

    public void addResource(AccessTokenResource resource) {
        resources.add(resource);
    }
}
