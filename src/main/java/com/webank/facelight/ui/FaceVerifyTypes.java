/*
 * Namespace holding only the FaceActType enum.
 */
package com.webank.facelight.ui;

public class FaceVerifyTypes {

    /**
     * 活体方式: 光线反射, 或动作.
     */
    public enum FaceActType {
        REFLECTION, ACT
    }
}
