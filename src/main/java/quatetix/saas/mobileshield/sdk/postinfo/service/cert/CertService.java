package quatetix.saas.mobileshield.sdk.postinfo.service.cert;

import androidx.annotation.NonNull;

import java.io.EOFException;

import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.SignListResponse;

public interface CertService {

	int STATUS_OK = 0;

	int STATUS_PENDING = 1;

	int STATUS_LOCKED = 2;

	int STATUS_EXPIRED = 3;

	int STATUS_REVOKED = 4;

	int STATUS_SUSPENDED = 5;

	int STATUS_UNKNOWN = 6;

	String ALG_SM2 = "SM2";
	String ALG_RSA = "RSA";

	int KEY_LENGTH_1024 = 1024;
	int KEY_LENGTH_2048 = 2048;

	/**
	 * 用户注册
	 *
	 * @param loginid
	 *            用户唯一标识
	 * @param passwd
	 *            用户登陆密码
	 * @param comname
	 *            用户姓名
	 * @param phone
	 *            联系电话
	 * @param email
	 *            邮箱
	 */
	void register(@NonNull String loginid, @NonNull String passwd,
				  @NonNull String comname, @NonNull String phone, @NonNull String email) throws EOFException, BusinessException;
	
	/**
	 * 获取用户证书
	 * @param loginid 用户唯一标识
	 * @param algLength 算法长度
	 * @param algType RSA/SM2
	 */
	CertResponse getCert(@NonNull String loginid,
						 int algLength, @NonNull String algType) throws EOFException, BusinessException;

	/**
	 * 更新证书并保存到服务器
	 * @param loginid 用户唯一标识
	 * @param algType RSA/SM2
	 * @param algLength 算法长度
	 * @param operType 操作类型
	 * @param encCert 加密证书，可以为空
	 * @param signCert 签名证书，可以为空
	 * @param encPrivate 加密密钥，可以为空
	 */
	void updateCert(@NonNull String loginid,
					int algLength, @NonNull String algType, int operType, String encCert, String signCert, String encPrivate) throws EOFException, BusinessException;

	
	/**
	 * 用户校验
	 * @param loginid 用户唯一标识
	 */
	void verifyUser(@NonNull String loginid) throws EOFException, BusinessException;
	
	/**
	 * 删除用户密钥
	 * @param loginid 用户唯一标识
	 * @param algLength 算法长度
	 * @param algType RSA/SM2
	 */
	void deleteKey(@NonNull String loginid,
				   int algLength, @NonNull String algType) throws EOFException, BusinessException;

	/**
	 * 获取证书信息
	 * @param loginid 用户唯一标识
	 * @param algLength 算法长度
	 * @param algType RSA/SM2
	 */
	CertInfoResponse getAppInfo(@NonNull String loginid,
								int algLength, @NonNull String algType) throws EOFException, BusinessException;

	/**
	 * 获取签名记录
	 * @param loginid 用户唯一标识
	 */
	SignListResponse getSignInfo(@NonNull String loginid) throws EOFException, BusinessException;

}
