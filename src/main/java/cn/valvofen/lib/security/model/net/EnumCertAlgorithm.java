package cn.valvofen.lib.security.model.net;

/**
 * 服务端的证书算法. getValue() 是发给服务端的数值, 与 JSON 按序号读回的相同
 */
public enum EnumCertAlgorithm {
    RSA_1024, RSA_2048, SM2_256;

    public int getValue() {
        return ordinal();
    }
}
