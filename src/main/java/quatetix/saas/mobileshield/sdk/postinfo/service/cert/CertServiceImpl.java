/*
 * Implements CertService by turning each call into a JSON POST. A method validates its arguments,
 * fills a CertRequestParams with the shared appId, companyId and secretKey, a udid looked up per
 * loginid, and call-specific fields, sets the command name, and hands the CertRequest to
 * postRequest. postRequest serializes it with Gson and runs a JsonRequestTask against postUrl with
 * extraParams as headers. The endpoint, credentials and appId are fixed at construction; only
 * extraParams can change later, through setExtraParams. Lombok's SneakyThrows lets validation
 * throw a plain Exception past the declared EOFException and BusinessException.
 */
package quatetix.saas.mobileshield.sdk.postinfo.service.cert;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.EOFException;
import java.util.Map;

import lombok.SneakyThrows;
import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkConfig;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;
import quatetix.saas.mobileshield.sdk.network2.CacheUtils;
import quatetix.saas.mobileshield.sdk.network2.JsonRequestTask;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.EmptyResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.SignListResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.request.CertRequest;

public class CertServiceImpl implements CertService {

	private final Context context;

	private final String companyId;

	private final String secretKey;

	private final String appId;

	/**
	 * Resolved once in the constructor; later changes to SdkConfig.postUrl do not reach an
	 * existing instance.
	 */
	private String postUrl;

	/**
	 * Sent as request headers on every call; null unless supplied to the constructor or
	 * setExtraParams.
	 */
	private Map<String, String> extraParams = null;

	/**
	 * Delegates with null extra headers.
	 */
	public CertServiceImpl(@NonNull Context context, @NonNull String companyId, @NonNull String secretKey) {
		this(context, companyId, secretKey, null);
	}

	public CertServiceImpl(@NonNull Context context, @NonNull String companyId, @NonNull String secretKey, Map<String, String> extraParams) {
		this.context = context;
		this.companyId = companyId;
		this.secretKey = secretKey;
		// Taken once from CacheUtils.getAppPackageName and sent as appId in every request.
		this.appId = CacheUtils.getAppPackageName(context);

		// Endpoint precedence: SdkConfig.postUrl if set, else the post_url string resource, else
		// the built-in address below when the resource lookup throws.
		if (SdkConfig.postUrl != null) {
			postUrl = SdkConfig.postUrl;
		} else {
			try {
				postUrl = context.getResources().getString(R.string.post_url);
			} catch (Exception ex) {
				postUrl = "http://203.0.113.10:9080/MobileShield/mobileshield.do";
			}
		}
		this.extraParams = extraParams;
	}

	/**
	 * 请求接口
	 * @param requestData 请求参数
	 * @param clazz 类的Class对象
	 * @return 返回数据
	 */
	private Object postRequest(Object requestData, Class clazz) throws EOFException, BusinessException {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// Callers cast the returned Object to the same class they pass as clazz.
		return new JsonRequestTask(context, "post", clazz).setUrl(postUrl)
				.setBody(gson.toJson(requestData))
				.setHeaders(extraParams).execute();
	}

	/**
	 * Replaces the headers used by every later request on this instance.
	 */
	public void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	/**
	 * Registers a user: companyId and all five arguments must pass CacheUtils.isEmpty, or a plain
	 * Exception is thrown before any network work. Only identity and contact fields are set; type
	 * and certificate fields stay null, and Gson omits nulls by default.
	 */
	@Override
	@SneakyThrows
	public void register(@NonNull String loginid, @NonNull String passwd,
						 @NonNull String comname, @NonNull String phone, @NonNull String email) throws EOFException, BusinessException {
		if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)
				|| CacheUtils.isEmpty(passwd) || CacheUtils.isEmpty(comname)
				|| CacheUtils.isEmpty(phone) || CacheUtils.isEmpty(email)) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		CertRequest certRequest = new CertRequest();
		// CertRequestParams is an inner class, so it needs an enclosing CertRequest instance; data
		// is declared as AppInfo, but Gson writes the subclass fields from the runtime type.
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		// The udid is looked up with the loginid as well as the context, so it is fetched again on
		// each call.
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		params.companyId = companyId;
		params.comname = comname;
		params.phone = phone;
		params.email = email;
		params.loginid = loginid;
		params.passwd = passwd;
		certRequest.command = "register";
		certRequest.data = params;
		// The parsed EmptyResponse is discarded; the method returns normally unless the request
		// throws.
		postRequest(certRequest, EmptyResponse.class);
	}

	/**
	 * Checks run in order: empty values, then algType exactly "RSA" or "SM2" (case-sensitive, so
	 * "rsa" fails), then for RSA a length of 1024 or 2048. SM2 accepts any algLength. For example,
	 * RSA with 4096 passes the first two checks and fails the third.
	 */
	@Override
	@SneakyThrows
	public CertResponse getCert(@NonNull String loginid, int algLength,
								@NonNull String algType) throws EOFException, BusinessException {
		if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)
				|| CacheUtils.isEmpty(algType)) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		if(!ALG_RSA.equals(algType) && !ALG_SM2.equals(algType)) {
			throw new Exception(" algType :" + algType + " does not support.");
		}
		if(ALG_RSA.equals(algType) && ( algLength != KEY_LENGTH_1024 && algLength != KEY_LENGTH_2048)) {
			throw new Exception("algorithm length:" + algLength + " and algType:" + algType + " does not match.");
		}
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.loginid = loginid;
		params.companyId = companyId;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		// The server type joins name and length for RSA only: RSA with 2048 gives "RSA2048", while
		// SM2 with any length gives "SM2".
		if(ALG_SM2.equals(algType)) {
			params.type = algType;
		} else {
			params.type = algType + algLength;
		}
		certRequest.command = "getCert";
		certRequest.data = params;
		CertResponse result = (CertResponse)postRequest(certRequest, CertResponse.class);
		return result;
	}

	/**
	 * Uses the same validation and type rule as getCert; the three certificate parts are optional.
	 */
	@Override
	@SneakyThrows
	public void updateCert(@NonNull String loginid,
						   int algLength, @NonNull String algType, int operType, String encCert, String signCert, String encPrivate)
			throws EOFException, BusinessException {
		if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)
				|| CacheUtils.isEmpty(algType) ) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		if(!ALG_RSA.equals(algType) && !ALG_SM2.equals(algType)) {
			throw new Exception(" algType :" + algType + " does not support.");
		}
		if(ALG_RSA.equals(algType) && ( algLength != KEY_LENGTH_1024 && algLength != KEY_LENGTH_2048)) {
			throw new Exception("algorithm length:" + algLength + " and algType:" + algType + " does not match.");
		}
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.loginid = loginid;
		params.companyId = companyId;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		if(ALG_SM2.equals(algType)) {
			params.type = algType;
		} else {
			params.type = algType + algLength;
		}
		// A null part leaves its field null, which Gson omits, so the body carries only the parts
		// supplied.
		if(encCert != null) {
			params.encCert = encCert;
		}
		if(encPrivate != null) {
			params.encPrivate = encPrivate;
		}
		if(signCert != null) {
			params.signCert = signCert;
		}
		// operType is sent as a decimal string, so 3 becomes "3".
		params.operType = operType + "";
		certRequest.command = "updateCert";
		certRequest.data = params;

		postRequest(certRequest, EmptyResponse.class);
	}

	/**
	 * Needs only companyId and loginid; sends the common identity fields under the verifyUser
	 * command and discards the response.
	 */
	@Override
	@SneakyThrows
	public void verifyUser(@NonNull String loginid) throws EOFException, BusinessException {
		if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.loginid = loginid;
		params.companyId = companyId;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		certRequest.command = "verifyUser";
		certRequest.data = params;
		postRequest(certRequest, EmptyResponse.class);
	}

	/**
	 * Asks the server to delete the key, then clears the local cache file for that user, algorithm
	 * and length. If the request throws, the cache is left untouched.
	 */
	@Override
	@SneakyThrows
	public void deleteKey(@NonNull String loginid,
						  int algLength, @NonNull String algType) throws EOFException, BusinessException {
		if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)
				|| CacheUtils.isEmpty(algType)) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		if(!ALG_RSA.equals(algType) && !ALG_SM2.equals(algType)) {
			throw new Exception(" algType :" + algType + " does not support.");
		}
		if(ALG_RSA.equals(algType) && ( algLength != KEY_LENGTH_1024 && algLength != KEY_LENGTH_2048)) {
			throw new Exception("algorithm length:" + algLength + " and algType:" + algType + " does not match.");
		}
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.loginid = loginid;
		params.companyId = companyId;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		if(ALG_SM2.equals(algType)) {
			params.type = algType;
			// For SM2 the cache is cleared with 2048 / 8 = 256 in place of the caller's length;
			// the type sent to the server is still plain "SM2".
			algLength = KEY_LENGTH_2048 / 8;
		} else {
			params.type = algType + algLength;
		}
		certRequest.command = "delKey";
		certRequest.data = params;
		postRequest(certRequest, EmptyResponse.class);
		// Runs only after postRequest returns, with the possibly replaced algLength.
		CacheUtils.clearCacheFile(context, loginid, algType, algLength);
	}

	/**
	 * Not part of CertService and declares Exception directly, so it needs no SneakyThrows.
	 * Otherwise it mirrors getCert, with the getInfo command and a KeyInfoResponse result.
	 */
	public KeyInfoResponse getKeyInfo(@NonNull String loginid,
									  int algLength, @NonNull String algType) throws Exception {
		if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)
				|| CacheUtils.isEmpty(algType)) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		if(!ALG_RSA.equals(algType) && !ALG_SM2.equals(algType)) {
			throw new Exception(" algType :" + algType + " does not support.");
		}
		if(ALG_RSA.equals(algType) && ( algLength != KEY_LENGTH_1024 && algLength != KEY_LENGTH_2048)) {
			throw new Exception("algorithm length:" + algLength + " and algType:" + algType + " does not match.");
		}
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.loginid = loginid;
		params.companyId = companyId;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		if(ALG_SM2.equals(algType)) {
			params.type = algType;
		} else {
			params.type = algType + algLength;
		}
		certRequest.command = "getInfo";
		certRequest.data = params;
		KeyInfoResponse result = (KeyInfoResponse)postRequest(certRequest, KeyInfoResponse.class);
		return result;
	}

    /**
     * Mirrors getCert's validation and type rule, but sends the certinfo command and parses a
     * CertInfoResponse.
     */
    @Override
    @SneakyThrows
    public CertInfoResponse getAppInfo(@NonNull String loginid, int algLength,
                                       @NonNull String algType) throws EOFException, BusinessException {
        if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)
                || CacheUtils.isEmpty(algType)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if(!ALG_RSA.equals(algType) && !ALG_SM2.equals(algType)) {
            throw new Exception(" algType :" + algType + " does not support.");
        }
        if(ALG_RSA.equals(algType) && ( algLength != KEY_LENGTH_1024 && algLength != KEY_LENGTH_2048)) {
            throw new Exception("algorithm length:" + algLength + " and algType:" + algType + " does not match.");
        }
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		params.companyId = companyId;
		params.loginid = loginid;
        if(ALG_SM2.equals(algType)) {
            params.type = algType;
        } else {
            params.type = algType + algLength;
        }
		certRequest.command = "certinfo";
		certRequest.data = params;
        CertInfoResponse result = (CertInfoResponse)postRequest(certRequest, CertInfoResponse.class);
		return result;
	}

    /**
     * Needs only companyId and loginid; the signinfo command is parsed into a SignListResponse
     * whose signs list holds the records.
     */
    @Override
    @SneakyThrows
    public SignListResponse getSignInfo(@NonNull String loginid) throws EOFException, BusinessException {
        if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
		CertRequest certRequest = new CertRequest();
		CertRequest.CertRequestParams params = certRequest.new CertRequestParams();
		params.appId = appId;
		params.secretKey = secretKey;
		params.loginid = loginid;
		params.udid = SdkStorageUtils.getAndroidId(context, loginid);
		params.companyId = companyId;
		certRequest.command = "signinfo";
		certRequest.data = params;

        SignListResponse result = (SignListResponse)postRequest(certRequest, SignListResponse.class);
        return result;
    }

}
