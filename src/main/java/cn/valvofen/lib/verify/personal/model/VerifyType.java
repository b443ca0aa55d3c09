package cn.valvofen.lib.verify.personal.model;

/**
 * 认证类型: ID 个人认证(证件), FACE 人像认证(用户在系统中的身份), INPUT_FACE 用户输入姓名和身份证号后的人脸认证
 */
public enum VerifyType {
    ID,
    FACE,
    INPUT_FACE
}
