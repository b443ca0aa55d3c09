/*
 * Static helpers that wrap SM2, SM3, SM4, RSA and AES operations behind byte-array methods. Each
 * method checks arguments for null, emptiness, key size and data length before handing the work to
 * the JCE, Bouncy Castle or the vendor SM engine classes. No state is kept between calls: each
 * method builds its own cipher, digest or key object and discards it, so calls may be made in any
 * order. Most validation failures surface as SdkException, some methods return null instead, and
 * several rethrow checked exceptions unchecked through sneakyThrow. The RSA and AES methods pick
 * their transformation from numeric padding codes: 16 to 18 for RSA, and 32 or 33 for AES.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import vendor.gm.core.engine.Sm2Context;
import vendor.gm.core.engine.Sm2Crypto;
import vendor.gm.core.engine.Sm4Cipher;
import vendor.gm.core.engine.Sm4Params;
import vendor.gm.core.cert.Sm2PublicKey;
import vendor.gm.core.cert.SmCertificate;
import app.crypto.oid.DigestOids;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.utils.SignatureKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description: CryptoUtils
 * @Msg: 密码相关的工具类
 */
public class CryptoUtils {

    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////SM2算法密钥相关方法////////////////////////////////////////

    /**
     * .crt证书的Der编码二进制数组转sm2公钥信息 （仅提取sm2格式公钥信息）
     */
    static byte[] getSm2PublicKeyFromCert(byte[] derCertBytes) throws SdkException {
        // Null and zero-length input are rejected before parsing, so the certificate parser never
        // sees an empty array.
        if(derCertBytes == null || derCertBytes.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // 解析证书
        SmCertificate smCert;
        try {
            // Only an IOException from the parser is turned into SdkException; any other runtime
            // failure from parsing propagates unchanged.
            smCert = SmCertificate.parse(derCertBytes);
        } catch (IOException e) {
            throw new SdkException("the format of cert is incorrect,please check the format");
        }
        // 获取签名证书公钥的x509编码
        byte[] x509PublicKeyCode = smCert.getPublicKey().getEncoded();
        // The public key is read again from its X.509 encoding into the vendor SM2 key type, and a
        // failed conversion is also reported as SdkException.
        Sm2PublicKey sm2PublicKey;
        try {
            // 获取sm2格式公钥信息
            sm2PublicKey = Sm2PublicKey.fromX509Encoded(x509PublicKeyCode);
        } catch (IOException e) {
            throw new SdkException("key transform error");
        }
        // Only the key's point bytes are returned, and every other field of the certificate is
        // dropped.
        return sm2PublicKey.getPointBytes();
    }

    /**
     * Converts input that SignatureKey.decodeDer accepts into the form produced by encodeRaw. Any
     * exception from either step gives null instead of an exception, so callers must test the
     * result.
     */
    public static byte[] encodeBytes(byte[] bytes) {
        try {
            return SignatureKey.decodeDer(bytes).encodeRaw();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * This is the reverse of encodeBytes: it reads the raw form and writes DER. Any failure
     * likewise gives null rather than an exception.
     */
    public static byte[] decodeBytes(byte[] bytes) {
        try {
            return SignatureKey.decodeRaw(bytes).encodeDer();
        }catch (Exception e){
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////SM3相关方法////////////////////////////////////////////

    /**
     * Compute SM3 hash.
     */
    public static byte[] sm3Hash(byte[] bytes) {
        // SM3 yields a 256-bit digest, so a 32-byte buffer holds the whole result. A null argument
        // throws NullPointerException at bytes.length.
        byte[] hashResult = new byte[32];
        SM3Digest sm3Digest = new SM3Digest();
        sm3Digest.update(bytes, 0, bytes.length);
        sm3Digest.doFinal(hashResult, 0);
        return hashResult;
    }

    /**
     * Wraps an already computed hash in a DER DigestInfo, which is a SEQUENCE of an
     * AlgorithmIdentifier and an OCTET STRING, as PKCS#1 v1.5 signatures use. The hash bytes are
     * neither hashed again nor checked against the algorithm's output length.
     */
    public static byte[] encodeDigestInfo(byte[] bytes, String alg) {
        try {
            // SM3 is refused by throwing an IOException, which the catch below rethrows through
            // sneakyThrow. The caller therefore receives the IOException itself, even though the
            // method declares no checked exceptions.
            if ("SM3".equalsIgnoreCase(alg)){
                throw new IOException("hash alg SM3 doesn't need encoded Digest info .");
            }
            // The OID comes from DigestOids for the given name, and the parameters field is an
            // explicit DER NULL, as the PKCS#1 v1.5 DigestInfo encoding expects.
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(DigestOids.getOid(alg), DERNull.INSTANCE);
            DigestInfo digestInfo = new DigestInfo(algorithm, bytes);
            return digestInfo.getEncoded();
        }catch (Throwable e){
            // Every failure leaves through sneakyThrow and keeps its original exception type.
            throw sneakyThrow(e);
        }
    }

    /**
     * Compute hash with the given algorithm.
     */
    public static byte[] digest(byte[] bytes, String algorithm) {
        try {
            // The name goes straight to the JCA provider lookup, so any installed name such as
            // SHA-256 works. An unknown name throws NoSuchAlgorithmException, and sneakyThrow
            // rethrows it unchecked.
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(bytes);
            return md.digest();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////Ras公钥加密////////////////////////////////////////

    /**
     * 从516字节的RSA公钥结构中解析RSA公钥
     * 第2字节乘32为密钥字节长度，模数与公钥指数各占256字节并右对齐
     */
    public static RSAPublicKey parseRsaPublicKeyStruct(byte[] keyStruct) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The structure has a fixed size of 516 bytes: a 4-byte header, then a 256-byte modulus
        // field ending at offset 260, then a 256-byte exponent field ending at 516, as the copy
        // offsets below show.
        if (keyStruct.length != 516) {
            throw new IOException("length err");
        }
        // The second byte times 32 gives the key length in bytes: a value of 8 gives 256 bytes
        // (2048 bits), and 4 gives 128 bytes (1024 bits). Values 1 to 8 keep the copies in range.
        // A larger value makes arraycopy throw, and a byte at or above 0x80 is sign-extended to a
        // negative length that fails at allocation.
        int keyLen = keyStruct[1] << 5;
        byte[] modulus = new byte[keyLen];
        byte[] exponent = new byte[keyLen];
        // Both values are right-aligned in their fields, so each copy starts keyLen bytes before
        // the field ends. With keyLen 128, the modulus is read from offset 132 and the exponent
        // from offset 388.
        System.arraycopy(keyStruct, 260 - keyLen, modulus, 0, keyLen);
        System.arraycopy(keyStruct, 516 - keyLen, exponent, 0, keyLen);
        // BigInteger with signum 1 treats the bytes as unsigned, so a leading byte of 0x80 or more
        // still gives a positive modulus and exponent.
        return (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    }

    /**
     * 用X.509公钥的DER编码进行加密 (仅提供RSA加密)
     * @param data 待加密数据
     * @param publicKey X.509公钥的DER编码
     * @param paddingModel 填充模式 16->NoPadding 17->PKCS1Padding 18->OAEPPadding
     */
    public static byte[] rsaEncryptWithPublicKey(byte[] data, byte[] publicKey, int paddingModel) throws Exception {
        // An empty public key passes this check, and its rejection is left to the key parsing step
        // below.
        if(data ==null || publicKey == null || data.length==0){
            throw new  SdkException("parameterIsEmptyOrNull");
        }
        // The codes map to transformations: 16 is NoPadding, 17 is PKCS1Padding and 18 is
        // OAEPPadding. Any other value is refused before the key is parsed.
        if (paddingModel != 16 && paddingModel != 17 && paddingModel != 18) {
            throw new SdkException("unSupported paddingModel");
        }

        RSAPublicKey rsaPublicKey = parseX509PublicKey(publicKey);
        int keyBitLen=rsaPublicKey.getModulus().bitLength();
        //支持1024 2048
        if(keyBitLen!=1024 && keyBitLen!=2048){
            throw new SdkException("bitLength of publicKey  is incorrect. bitLength = " +keyBitLen+ ". this method only support 1024 and 2048");
        }
        // Shifting right by 3 turns bits into the byte size of one RSA block: 1024 gives 128 and
        // 2048 gives 256.
        int blockLenByBit=keyBitLen>>3;
        Cipher cipher = null;
        switch (paddingModel) {
            case 16:
                //NoPadding模式 数据长度必须等于密钥字节长度
                cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                // Raw RSA encrypts exactly one block, so the input must match the modulus size,
                // for example 256 bytes for a 2048-bit key.
                if(data.length!=blockLenByBit) {
                   throw  new SdkException("length of data4Encrypt is "+data.length+".  data4Encrypt must be "+blockLenByBit+" with NoPadding model ");
                }
                break;
            case 17:
                //PKCS1Padding模式 数据加密长度1024-117 2048-245
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // The 11 reserved bytes are the PKCS#1 v1.5 overhead: two marker bytes, at least
                // eight nonzero padding bytes and a zero separator.
                if(data.length>blockLenByBit-11) {
                    throw  new SdkException("length of data4Encrypt is "+data.length+".  data4Encrypt must not be longer than "+(blockLenByBit-11)+" with PKCS1Padding model ");
                }
                break;
            case 18:
                //OAEPPadding模式 数据加密长度 1024-86 2048-214
                if(data.length>(blockLenByBit-42)) {
                    throw  new SdkException("length of data4Encrypt is "+data.length+".  data4Encrypt must not be longer than "+(blockLenByBit-42)+" with OAEPPadding model ");
                }
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                break;
            default:
                throw new Exception("unsupported padding model " + paddingModel);
        }
        // A new Cipher is built and initialised on every call, so no cipher state carries over
        // between calls. RSA ciphertext is one block the size of the modulus, 128 or 256 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
        byte[] encrypted = cipher.update(data);
        encrypted = cipher.doFinal();
        return encrypted;
    }

    /**
     * 用X.509证书中的公钥进行RSA加密
     * @param data 待加密数据
     * @param certificate X.509证书
     * @param paddingModel 填充模式 16->NoPadding 17->PKCS1Padding 18->OAEPPadding
     */
    public static byte[] rsaEncryptWithCertificate(byte[] data, byte[] certificate, int paddingModel) throws Exception {
        // Unlike rsaEncryptWithPublicKey, this method also refuses an empty certificate array up
        // front.
        if(data ==null || certificate == null || data.length==0 || certificate.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if (paddingModel != 16 && paddingModel != 17 && paddingModel != 18) {
            throw new SdkException("unSupported paddingModel");
        }
        // The standard X.509 CertificateFactory reads one certificate from the bytes, and a parse
        // failure becomes SdkException.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        Certificate cert;
        try {
            cert = certificateFactory.generateCertificate(new ByteArrayInputStream(certificate));
        } catch (CertificateException e) {
            throw new SdkException("certificate could not be parsed");
        }
        // The certificate's key is passed on in its X.509 encoding, so the key-size and
        // padding-length rules of rsaEncryptWithPublicKey apply unchanged.
        return rsaEncryptWithPublicKey(data, cert.getPublicKey().getEncoded(), paddingModel);
    }

    /**
     * Turns X.509 SubjectPublicKeyInfo DER into an RSA public key. Each JCA failure maps to its
     * own SdkException message, and the NullPointerException branch covers a null array given to
     * the key spec.
     */
    private static RSAPublicKey parseX509PublicKey(byte[] x509Der) throws SdkException {
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Der);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new SdkException("No Such Algorithm.");
        } catch (InvalidKeySpecException e) {
            throw new SdkException("PublicKey Invalid.");
        } catch (NullPointerException e){
            throw new SdkException("PublicKey Is Null Or Empty.");
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////Ras私钥解密////////////////////////////////////////

    /**
     * 私钥解密方法 (仅提供RSA解密)
     * @param data 待解密数据
     * @param privateKey 待解密私钥
     * @param paddingModel 填充模式 16->NoPadding 17->PKCS1Padding 18->OAEPPadding
     */
    public static byte[] rsaDecryptWithPrivateKey(byte[] data, byte[] privateKey, int paddingModel) throws Exception {
        // Empty data passes this check but fails the block-length check below, because its length
        // cannot equal 128 or 256.
        if(privateKey ==null || data ==null){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if (paddingModel != 16 && paddingModel != 17 && paddingModel != 18) {
            throw new SdkException("unSupported paddingModel");
        }

        // The private key must be PKCS#8 DER; parse failures arrive as SdkException from
        // parsePkcs8PrivateKey.
        RSAPrivateKey rsaPrivateKey = parsePkcs8PrivateKey(privateKey);
        //this limited  1024 and 2048
        int blockLenByBit=rsaPrivateKey.getModulus().bitLength();
        // Shifting the bit count right by 3 gives the block size in bytes, and only 128 and 256
        // (1024-bit and 2048-bit keys) are allowed.
        int blockLen=blockLenByBit>>3;
        if(blockLen!=128&&blockLen!=256){
            throw new SdkException("unSupported privateKey 's bitLength:"+rsaPrivateKey.getModulus().bitLength());
        }
        // RSA ciphertext has exactly the modulus length, so any other size is refused before the
        // cipher runs, for example anything but 128 bytes for a 1024-bit key.
        if(data.length!=blockLen) {
            throw new SdkException("length of data4Decrypt is unSupported. length should be "+blockLen+". length = "+data.length);
        }
        String rsapadding=null;
        switch (paddingModel) {
            case 16:
                rsapadding = "RSA/ECB/NoPadding";
                break;
            case 17:
                rsapadding = "RSA/ECB/PKCS1Padding";
                break;
            case 18:
                rsapadding = "RSA/ECB/OAEPPadding";
                break;
            default:
                throw new Exception("unsupported padding model " + paddingModel);
        }
        Cipher cipher = Cipher.getInstance(rsapadding);
        cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);

        byte[] decrypted = cipher.update(data);
        // When the padding code differs from the one used to encrypt, or the data is corrupt,
        // doFinal raises BadPaddingException, which is reported as SdkException. Other cipher
        // errors propagate unchanged.
        try {
            decrypted = cipher.doFinal();
        } catch (BadPaddingException e) {
            throw new SdkException("decrypt padding is different with encrypt Or bad padding");
        }

        return decrypted;
    }

    /**
     * This parallels parseX509PublicKey but for PKCS#8 private keys, mapping each JCA failure and
     * a null array to an SdkException with its own message.
     */
    private static java.security.interfaces.RSAPrivateKey parsePkcs8PrivateKey(byte[] privateKey) throws SdkException {
        PKCS8EncodedKeySpec privateKeySpec;
        KeyFactory keyFactory;
        try {
            privateKeySpec = new PKCS8EncodedKeySpec(privateKey);
            keyFactory = KeyFactory.getInstance("RSA");
            return (java.security.interfaces.RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new SdkException("No Such Algorithm.");
        } catch (InvalidKeySpecException e) {
            throw new SdkException("PrivateKey Invalid.");
        } catch (NullPointerException e){
            throw new SdkException("PrivateKey Is Null Or Empty.");
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////Sm2公钥加密//////////////////////////////////////////

    /**
     * 公钥加密
     * @param plainText 待加密的数据
     * @param publicKey 公钥
     */
    public static byte[] sm2Encrypt(byte[] plainText, byte[] publicKey) throws SdkException {
        if(plainText == null || publicKey == null || plainText.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        //publicKey 64 or 65
        if (publicKey.length!=65&&publicKey.length!=64) {
            throw new SdkException("length of publicKey is incorrect: length = " + publicKey.length);
        }
        // A 65-byte key is read as an uncompressed point that carries its leading marker byte, and
        // a 64-byte key as the bare coordinates. Both are then normalised through getRawBytes for
        // the engine.
        Sm2PublicKey pk =null;
        if (publicKey.length==65) {
            pk = Sm2PublicKey.fromUncompressed(publicKey);
        }
        if (publicKey.length==64) {
            pk = Sm2PublicKey.fromRaw(publicKey);
        }
        // pk cannot be null here, because the length check above admits only 64 or 65 bytes and
        // each length has its own branch.
        return Sm2Crypto.encrypt(pk.getRawBytes(), plainText);
    }

    /**
     * 证书加密
     * @param plainText 待加密的数据
     * @param certificate 证书
     */
    public static byte[] sm2EncryptWithCertificate(byte[] plainText, byte[] certificate) {
        // The whole body sits inside a try block, so SdkException and parsing errors are rethrown
        // unchecked through sneakyThrow, and the method declares no checked exceptions.
        try{
            if(plainText == null || certificate == null || plainText.length==0 || certificate.length==0){
                throw new SdkException("parameterIsEmptyOrNull");
            }
            // 解析证书
            SmCertificate smCert;
            try {
                // Parsing and key extraction mirror getSm2PublicKeyFromCert, including the same
                // SdkException messages.
                smCert = SmCertificate.parse(certificate);
            } catch (IOException e) {
                throw new SdkException("the format of cert is incorrect,please check the format");
            }
            // 获取签名证书公钥的x509编码
            byte[] x509PublicKeyCode = smCert.getPublicKey().getEncoded();
            Sm2PublicKey sm2PublicKey;
            try {
                // 获取sm2格式公钥信息
                sm2PublicKey = Sm2PublicKey.fromX509Encoded(x509PublicKeyCode);
            } catch (IOException e) {
                throw new SdkException("key transform error");
            }
            // Unlike getSm2PublicKeyFromCert, the key is passed on as getRawBytes, the same form
            // that sm2Encrypt hands to the engine.
            return Sm2Crypto.encrypt(sm2PublicKey.getRawBytes(), plainText);
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    /**
     * 计算SM2签名用的摘要 e = SM3(Z || M)，失败返回null
     */
    public static byte[] computeSm2Digest(byte[] publicKey, byte[] data, byte[] id) {
        // Bad input and any exception both give null rather than an exception, so callers must
        // test for null. A null id is not checked here.
        try{
            if(publicKey == null || data == null || publicKey.length==0 || data.length==0){
                return null;
            }
            // 64字节公钥补0x04前缀
            if (publicKey.length==64){
                // Adds the 0x04 uncompressed-point prefix so that decodePoint accepts bare
                // coordinates: 64 bytes X||Y become 65 bytes 04||X||Y. Keys of any other length
                // are passed on unchanged.
                byte[] newPublicKey = new byte[65];
                newPublicKey[0] = 0x04;
                System.arraycopy(publicKey, 0, newPublicKey, 1, publicKey.length);
                publicKey = newPublicKey;
            }
            Sm2Context ctx = Sm2Context.getInstance();
            // Bouncy Castle's decodePoint checks that the point lies on the context's curve, so a
            // malformed key throws and the method returns null.
            ECPoint Q = ctx.curve.decodePoint(publicKey);

            // step 1: 由ID与公钥计算Z
            SM3Digest messageDigest = new SM3Digest();
            // Z binds the signer ID and public key, and it is fed into SM3 before the message, so
            // the same data with a different ID or key gives a different digest.
            byte[] Z = ctx.computeZ(id, Q);

            // step 2: M’ = Z || M
            messageDigest.update(Z, 0, Z.length);
            // step 3: e = SM3(M’)
            messageDigest.update(data, 0, data.length);
            byte[] e = new byte[32];
            messageDigest.doFinal(e, 0);
            return e;
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Performs the same steps as computeSm2Digest with a fixed 16-byte ID, so its result equals
     * computeSm2Digest called with those bytes, and it also returns null on bad input or failure.
     */
    public static byte[] computeSm2DigestDefaultId(byte[] publicKey, byte[] data) {
        // 默认用户ID
        byte[] id = "1234567812345678".getBytes();
        try{
            if(publicKey == null || data == null || publicKey.length==0 || data.length==0){
                return null;
            }
            // 64字节公钥补0x04前缀
            if (publicKey.length==64){
                byte[] newPublicKey = new byte[65];
                newPublicKey[0] = 0x04;
                System.arraycopy(publicKey, 0, newPublicKey, 1, publicKey.length);
                publicKey = newPublicKey;
            }
            Sm2Context ctx = Sm2Context.getInstance();
            ECPoint Q = ctx.curve.decodePoint(publicKey);

            // step 1: 由ID与公钥计算Z
            SM3Digest messageDigest = new SM3Digest();
            byte[] Z = ctx.computeZ(id, Q);

            // step 2: M’ = Z || M
            messageDigest.update(Z, 0, Z.length);
            // step 3: e = SM3(M’)
            messageDigest.update(data, 0, data.length);
            byte[] e = new byte[32];
            messageDigest.doFinal(e, 0);
            return e;
        }catch (Exception e) {
            return null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////Sm2私钥解密//////////////////////////////////////////

    /**
     * 私钥 SM2解密方法
     * @param cipherText 待解密数据
     * @param privateKey 待解密私钥
     */
    public static byte[] sm2Decrypt(byte[] cipherText, byte[] privateKey) throws SdkException {
        if (privateKey == null || cipherText ==null){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // The private key must be exactly 32 bytes, and ciphertexts shorter than 97 bytes are
        // refused before Sm2Crypto.decrypt runs.
        if (privateKey.length != 32) {
            throw new SdkException("length of privateKey is incorrect: length = " + privateKey.length);
        }
        if (cipherText.length < 97){
            throw new SdkException("length of data4Decrypt is " + cipherText.length + ".  data4Decrypt must be longer than 96");
        }
        return Sm2Crypto.decrypt(privateKey, cipherText);
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////SM4算法对称密钥加密方法////////////////////////////////////////

    /**
     * sm4加密方法 秘钥长度16字节 ECB算法 NoPadding 填充模式
     * @param data4Encrypt 待加密数据 必须是16的整数倍 即 16 32 48等
     * @param key 秘钥 必须为 16 字节
     */
    public static byte[] sm4EcbEncrypt(byte[] data4Encrypt, byte[] key) throws Exception {
        if(data4Encrypt ==null || key == null || data4Encrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // SM4 works on 16-byte blocks and this variant adds no padding, so the output length
        // equals the input length.
        if(data4Encrypt.length%16!=0){
            throw new SdkException("length of data4Encrypt is " + data4Encrypt.length + ".  data4Encrypt must on a multiple of 16 ");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        // New Sm4Params and Sm4Cipher objects are made per call, so no key or mode state is shared
        // between calls or threads.
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        params.padding = false;
        params.mode = Cipher.ENCRYPT_MODE;//加密
        cipher.initEncryptKey(params, key);
        return cipher.ecbProcess(params, data4Encrypt);
    }

    /**
     * sm4解密方法 秘钥长度16字节 ECB算法 NoPadding 填充模式
     * @param data4Decrypt 待解密数据 必须是16的整数倍
     * @param key 秘钥 必须为 16 字节
     */
    public static byte[] sm4EcbDecrypt(byte[] data4Decrypt, byte[] key) throws Exception {
        if(data4Decrypt ==null || key == null || data4Decrypt.length==0 || key.length==0){
            throw new  SdkException("parameterIsEmptyOrNull");
        }
        if(data4Decrypt.length%16!=0){
            throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 ");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        params.padding = false;
        // The decrypt methods store 0 in mode and load the key with initDecryptKey, while the
        // encrypt methods store Cipher.ENCRYPT_MODE (1) and use initEncryptKey.
        params.mode = 0;//解密
        cipher.initDecryptKey(params, key);
        return cipher.ecbProcess(params, data4Decrypt);
    }


    /**
     * sm4加密方法 秘钥长度16字节 ECB算法 Padding 填充模式
     * @param data4Encrypt 待加密数据
     * @param key 秘钥 必须为 16 字节
     */
    public static byte[] sm4EcbEncryptFlagged(byte[] data4Encrypt, byte[] key) throws Exception {
        if(data4Encrypt ==null || key == null || data4Encrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        // With padding on, the input need not be a multiple of 16, which is why this method has no
        // block-length check.
        params.padding = true;
        params.mode = Cipher.ENCRYPT_MODE;//加密
        cipher.initEncryptKey(params, key);
        return cipher.ecbProcess(params, data4Encrypt);
    }

    /**
     * sm4解密方法 秘钥长度16字节 ECB算法 Padding 填充模式
     * @param data4Decrypt 待解密数据
     * @param key 秘钥 必须为 16 字节
     */
    public static byte[] sm4EcbDecryptFlagged(byte[] data4Decrypt, byte[] key) throws Exception {
        if(data4Decrypt ==null || key == null || data4Decrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        // This padded decrypt variant has no multiple-of-16 check, so it leaves both length
        // handling and padding removal to the engine.
        params.padding = true;
        params.mode = 0;//解密
        cipher.initDecryptKey(params, key);
        return cipher.ecbProcess(params, data4Decrypt);
    }

    /**
     * sm4加密方法 秘钥长度16字节 CBC算法 Padding 填充模式
     * @param data4Encrypt 待加密数据
     * @param key 秘钥 必须为 16 字节
     * @param iv  16 字节
     */
    public static byte[] sm4CbcEncryptFlagged(byte[] data4Encrypt, byte[] key, byte[] iv) throws Exception {
        if(data4Encrypt ==null || key == null || data4Encrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        // iv is not part of the null check above, so a null iv throws NullPointerException here
        // instead of SdkException.
        if(iv.length!=16){
            throw new SdkException("length of iv is incorrect: length = " + iv.length);
        }
        // The engine receives a copy of the vector, so any in-place update it makes cannot reach
        // the caller's array.
        byte[] ivcopy = iv.clone();
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        params.padding = true;
        params.mode = Cipher.ENCRYPT_MODE;//加密
        cipher.initEncryptKey(params, key);
        return cipher.cbcProcess(params, ivcopy,data4Encrypt);
    }

    /**
     * sm4解密方法  秘钥长度16字节 CBC算法 Padding 填充模式
     * @param data4Decrypt 待解密数据
     * @param key 秘钥 必须为 16 字节
     * @param iv  16 字节
     */
    public static byte[] sm4CbcDecryptFlagged(byte[] data4Decrypt, byte[] key, byte[] iv) throws Exception {
        if(data4Decrypt ==null || key == null || data4Decrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // Padded ciphertext still comes in whole blocks, so a length that is not a multiple of 16
        // is refused before decrypting.
        if(data4Decrypt.length%16!=0){
            throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 ");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        if(iv.length!=16){
            throw new SdkException("length of iv is incorrect: length = " + iv.length);
        }
        byte[] ivcopy = iv.clone();
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        params.padding = true;
        params.mode = 0;//解密
        cipher.initDecryptKey(params, key);
        return cipher.cbcProcess(params, ivcopy,data4Decrypt);
    }

    /**
     * sm4加密方法 秘钥长度16字节 CBC算法 NoPadding 填充模式
     * @param data4Encrypt 待加密数据 必须是16的整数倍 即 16 32 48等
     * @param key 秘钥 必须为 16 字节
     * @param iv  16 字节
     */
    public static byte[] sm4CbcEncrypt(byte[] data4Encrypt, byte[] key, byte[] iv) throws Exception {
        if(data4Encrypt ==null || key == null || data4Encrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // Without padding, both input and output must be whole 16-byte blocks, for example 32
        // bytes in and 32 bytes out.
        if(data4Encrypt.length%16!=0){
            throw new SdkException("length of data4Encrypt is " + data4Encrypt.length + ".  data4Encrypt must on a multiple of 16 ");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        if(iv.length!=16){
            throw new SdkException("length of iv is incorrect: length = " + iv.length);
        }
        byte[] ivcopy = iv.clone();
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        params.padding = false;
        params.mode = Cipher.ENCRYPT_MODE;//加密
        cipher.initEncryptKey(params, key);
        return cipher.cbcProcess(params, ivcopy,data4Encrypt);
    }

    /**
     * sm4解密方法  秘钥长度16字节 CBC算法 NoPadding 填充模式
     * @param data4Decrypt 待解密数据 必须是16的整数倍 即 16 32 48等
     * @param key 秘钥 必须为 16 字节
     * @param iv  16 字节
     */
    public static byte[] sm4CbcDecrypt(byte[] data4Decrypt, byte[] key, byte[] iv) throws Exception {
        if(data4Decrypt ==null || key == null || data4Decrypt.length==0|| key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(data4Decrypt.length%16!=0){
            throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 ");
        }
        if(key.length!=16){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        if(iv.length!=16){
            throw new SdkException("length of iv is incorrect: length = " + iv.length);
        }
        // The vector is copied here for the same reason as in the encrypt methods.
        byte[] ivcopy = iv.clone();
        Sm4Params params = new Sm4Params();
        Sm4Cipher cipher = new Sm4Cipher();
        params.padding = false;
        params.mode = 0;//解密
        cipher.initDecryptKey(params, key);
        return cipher.cbcProcess(params, ivcopy, data4Decrypt);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////Aes对称算法加密方法//////////////////////////////////

    /**
     * aes加密方法 秘钥长度16字节或32字节 ECB算法  填充模式 32->NoPadding 33->PKCS5Padding
     * @param data4Encrypt 待加密数据
     * @param key 秘钥
     * @param paddingModel 填充模式 32->NoPadding 33->PKCS5Padding
     */
    public static byte[] aesEcbEncrypt(byte[] data4Encrypt, byte[] key, int paddingModel) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        if(data4Encrypt ==null || key == null|| data4Encrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // 16-byte (AES-128) and 32-byte (AES-256) keys are accepted, and 24-byte AES-192 keys are
        // refused.
        if(key.length!=16&&key.length!=32){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }

        SecretKeySpec keySpec=null;
        String transformation="";
        // Code 32 means raw blocks and needs whole 16-byte input. Code 33 adds PKCS5 padding, so
        // 20 bytes encrypt to 32 bytes, and 16 bytes also give 32 because a full padding block is
        // appended.
        if(paddingModel==32){
            if(data4Encrypt.length%16!=0){
                throw new SdkException("length of data4Encrypt is " + data4Encrypt.length + ".  data4Encrypt must on a multiple of 16 without Padding ");
            }
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/ECB/NoPadding";
        }else if(paddingModel==33){
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/ECB/PKCS5Padding";
        }else{
            throw new SdkException("unSupported paddingModel");
        }

        Cipher aesCipher = Cipher.getInstance(transformation);
        aesCipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // doFinal on a newly initialised cipher encrypts the whole input in one step.
        byte[] ciphertext = aesCipher.doFinal(data4Encrypt);
        return ciphertext;
    }

    /**
     * aes加密方法 秘钥长度16字节或32字节  CBC算法 填充模式 32->NoPadding 33->PKCS5Padding
     * @param data4Encrypt 待加密数据
     * @param key 秘钥
     * @param iv  算法向量
     * @param paddingModel 填充模式 32->NoPadding 33->PKCS5Padding
     */
    public static byte[] aesCbcEncrypt(byte[] data4Encrypt, byte[] key, byte[] iv,int paddingModel) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        if(data4Encrypt ==null || key == null|| data4Encrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(key.length!=16&&key.length!=32){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        // As in the SM4 CBC methods, a null iv fails at iv.length with NullPointerException.
        if(iv.length!=16){
            throw new SdkException("length of iv is incorrect: length = " + iv.length);
        }

        SecretKeySpec keySpec=null;
        String transformation="";
        IvParameterSpec ivParameterSpec=null;
        if(paddingModel==32){
            if(data4Encrypt.length%16!=0){
                throw new SdkException("length of data4Encrypt is " + data4Encrypt.length + ".  data4Encrypt must on a multiple of 16 without Padding ");
            }
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/CBC/NoPadding";
            // The same 16-byte IV is used for either padding code; this method never creates one
            // itself.
            ivParameterSpec = new IvParameterSpec(iv);

        }else if(paddingModel==33){
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/CBC/PKCS5Padding";
            ivParameterSpec = new IvParameterSpec(iv);
        }else{
            throw new SdkException("unSupported paddingModel");
        }

        Cipher aesCipher = Cipher.getInstance(transformation);
        aesCipher.init(Cipher.ENCRYPT_MODE, keySpec,ivParameterSpec);
        byte[] ciphertext = aesCipher.doFinal(data4Encrypt);
        return ciphertext;
    }

    /**
     * aes解密方法 秘钥长度16字节或32字节  ECB算法 填充模式 32->NoPadding 33->PKCS5Padding
     * @param data4Decrypt 待解密数据
     * @param key 秘钥
     * @param paddingModel 填充模式 32->NoPadding 33->PKCS5Padding
     */
    public static byte[] aesEcbDecrypt(byte[] data4Decrypt, byte[] key, int paddingModel) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        if(data4Decrypt ==null || key == null|| data4Decrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(key.length!=16&&key.length!=32){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        // Ciphertext under either code consists of whole blocks, so this check runs before the
        // code is examined.
        if(data4Decrypt.length%16!=0){
            throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 ");
        }

        SecretKeySpec keySpec=null;
        String transformation="";
        if(paddingModel==32){
            if(data4Decrypt.length%16!=0){
                throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 without Padding ");
            }
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/ECB/NoPadding";
        }else if(paddingModel==33){
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/ECB/PKCS5Padding";
        }else{
            throw new SdkException("unSupported paddingModel");
        }

        Cipher aesCipher = Cipher.getInstance(transformation);
        aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] plaintext;
        try{
            plaintext= aesCipher.doFinal(data4Decrypt);
        }catch (BadPaddingException ex){
            // Only PKCS5 mode turns a padding failure into SdkException; in every other case the
            // original exception propagates.
            if(paddingModel==33){
                throw new SdkException("Invalid format of padding");
            }else{
                throw ex;
            }
        }
        return plaintext;
    }


    /**
     * aes解密方法 秘钥长度16字节或32字节  CBC算法 填充模式 32->NoPadding 33->PKCS5Padding
     * @param data4Decrypt 待解密数据
     * @param key 秘钥
     * @param iv  算法向量
     * @param paddingModel 填充模式 32->NoPadding 33->PKCS5Padding
     */
    public static byte[] aesCbcDecrypt(byte[] data4Decrypt, byte[] key, byte[] iv,int paddingModel) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        if(data4Decrypt ==null || key == null|| data4Decrypt.length==0 || key.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(key.length!=16&&key.length!=32){
            throw new SdkException("length of key is incorrect: length = " + key.length);
        }
        if(iv.length!=16){
            throw new SdkException("length of iv is incorrect: length = " + iv.length);
        }
        // CBC ciphertext is whole 16-byte blocks under both codes, so misaligned input is refused
        // before the cipher is built.
        if(data4Decrypt.length%16!=0){
            throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 ");
        }

        SecretKeySpec keySpec=null;
        String transformation="";
        IvParameterSpec ivParameterSpec=null;
        if(paddingModel==32){
            if(data4Decrypt.length%16!=0){
                throw new SdkException("length of data4Decrypt is " + data4Decrypt.length + ".  data4Decrypt must on a multiple of 16 without Padding ");
            }
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/CBC/NoPadding";
            ivParameterSpec = new IvParameterSpec(iv);

        }else if(paddingModel==33){
            keySpec = new SecretKeySpec(key, "AES");
            transformation="AES/CBC/PKCS5Padding";
            ivParameterSpec = new IvParameterSpec(iv);
        }else{
            throw new SdkException("unSupported paddingModel");
        }
        Cipher aesCipher = Cipher.getInstance(transformation);
        aesCipher.init(Cipher.DECRYPT_MODE, keySpec,ivParameterSpec);
        byte[] plaintext;
        try{
            plaintext= aesCipher.doFinal(data4Decrypt);
        }catch (BadPaddingException ex){
            // This matches aesEcbDecrypt: bad PKCS5 padding, often from a wrong key or IV, becomes
            // SdkException.
            if(paddingModel==33){
                throw new SdkException("Invalid format of padding");
            }else{
                throw ex;
            }
        }
        return plaintext;
    }

    // 以非受检方式重新抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
