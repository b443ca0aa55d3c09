/*
 * JSON model for a JavaScript picture-selection request. Owner and resource types arrive as ints,
 * and their setters convert them to enums.
 */
package cn.valvofen.lib.photo.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.resource.model.MediaCategory;
import cn.valvofen.lib.resource.model.OwnerType;

@Keep
public class SelectPictureJSParameter {
    /**
     * Action codes read by PhotoJSInterface.selectPicture: 0 shows the chooser, 1 opens the
     * camera, 2 opens the album.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SELECT_PHOTO = 2;
    public static final int TYPE_TAKE_PHOTO = 1;

    private int actionType;
    private OwnerType ownerType;
    private String userId;
    private String companyId;
    private String businessType;
    private MediaCategory resourceType;

    /**
     * A request is accepted only with an owner type, a non-empty userId, a non-empty businessType
     * and a resource type. companyId and actionType are not checked, so an unknown action still
     * passes.
     */
    public boolean isValid() {
        if (ownerType == null) {
            return false;
        }

        if (StringUtils.isEmpty(userId)) {
            return false;
        }

        if (ownerType == OwnerType.DEPARTMENT) {

        }
        if (StringUtils.isEmpty(businessType)) {
            return false;
        }
        if (resourceType == null) {
            return false;
        }
        return true;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public OwnerType getOwnerType() {
        return ownerType;
    }

    /**
     * The JSON int goes through OwnerType.fromValue. If the conversion yields null, isValid
     * rejects the request.
     */
    public void setOwnerType(int ownerType) {
        this.ownerType = OwnerType.fromValue(ownerType);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public MediaCategory getResourceType() {
        return resourceType;
    }

    /**
     * The same int-to-enum conversion through MediaCategory.fromValue. A null result fails
     * isValid.
     */
    public void setResourceType(int resourceType) {
        this.resourceType = MediaCategory.fromValue(resourceType);
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, with string fields in single quotes.
        final StringBuffer sb = new StringBuffer("SelectPictureJSParameter{");
        sb.append("actionType=").append(actionType);
        sb.append(", ownerType=").append(ownerType);
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", companyId='").append(companyId).append('\'');
        sb.append(", businessType='").append(businessType).append('\'');
        sb.append(", resourceType=").append(resourceType);
        sb.append('}');
        return sb.toString();
    }
}
