/*
 * One CA ticket entry from the CA config, matched by caId, carrying digital-envelope cipher
 * settings and the certificate validity and renewal periods.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * CA 配置档中的一个 CA TICKET
 */
@Getter
@Setter
@ToString
public class CACompany {
    private String caId;
    /**
     * 数字信封的对称加密模式
     */
    private int androidEncModel;
    /**
     * 数字信封的对称算法
     */
    private int androidSymKeyType;
    /**
     * 证书有效期(年)
     */
    private int indate;
    /**
     * 延期时长(月)
     */
    private int renewDate;
}
