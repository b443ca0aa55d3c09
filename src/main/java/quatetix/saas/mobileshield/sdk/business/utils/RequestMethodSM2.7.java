package quatetix.saas.mobileshield.sdk.business.utils;

import a.c.a.ae;
import a.c.a.ao;
import a.c.a.az;
import a.c.a.h_2;
import a.c.a.j_2;
import a.c.a.s;
import app.crypto.oid.e_2;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Arrays;

import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;

public class RequestMethodSM2 {
	private CallbackHandler requestHandler = null;

	private MapHandler responseHandler = null;

	private CodeHandler codeHandler = null;

	private RequestMethodSM2.KeyState callbackHandler = null;

	Context context;

	public native byte[] combineDecrypt(byte[] in, byte[] data);

	/**
	 * 解密数字信封
	 * @param appID 应用id
	 * @param version 版本号
	 * @param serverAccessToken 认证token
	 * @param userID 用户ID
	 * @param userPIN 用户PIN
	 * @param envelope 消息的字节数组
	 * @param modeSave 算法类型，0x40 或 0x41
	 * @param encTypeSave 分组模式，0x30 不使用 iv，0x31 使用 iv
	 * @param iv iv值
	 * @param callback 异步回调
	 * @throws IOException
	 */
	public void decryptEnvelope(final String appID, final String version, final String serverAccessToken, final String userID,
								final String userPIN, final byte[] envelope,
								final int modeSave, final int encTypeSave, final byte[] iv,
								final MessageCallback callback)
			throws IOException {
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID)
					|| callback == null || envelope == null || envelope.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			ae signedData = (ae)new j_2(envelope).c();
			ae content = (ae)signedData.a(1);
			h_2 k = (h_2)signedData.a(3);
			byte[] dek = k.b();
			if (dek==null || dek.length == 0){
				throw new Exception("parse digital envelope error.");
			}
			ao ga = (ao)content.a(0);
			ao gb = (ao)content.a(1);
			s managerPublicKey = (az)content.a(2);
			s randSave = (az)content.a(3);
			byte[] combData = new byte[32*3 + randSave.b().length];
			System.arraycopy(e_2.a(ga.a()), 0, combData, 0, 32);
			System.arraycopy(e_2.a(gb.a()), 0, combData, 32, 32);
			System.arraycopy(managerPublicKey.b(), 0, combData, 64, 32);
			System.arraycopy(randSave.b(), 0, combData, 96, randSave.b().length);
			String signedPinCode = encryptWithPin(userPIN, userID);
			String signedUserID = encryptUserData(userPIN, userID);
			if (SdkStorageUtils.isNullOrEmpty(signedPinCode) | SdkStorageUtils.isNullOrEmpty(signedUserID)){
				callback.onResult("");
				return;
			}
			String savedUserCodeSign = lookupSignature(userID, signedUserID);
			if (savedUserCodeSign.isEmpty()){
				callback.onResult("");
				return;
			}
			byte[] clientdk = clientDecrypt(SdkStorageUtils.base64Decode(savedUserCodeSign), combData);
			if (clientdk==null || clientdk.length == 0){
				callback.onResult("");
				return;
			}
			final String encryPt1 = SdkStorageUtils.base64Encode(clientdk);
			final int mode = modeSave;
			final int encType = encTypeSave;
			final byte[] cid = combData;
			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
			certRequestSender.requestSymmetricKey(appID, version, serverAccessToken, userID, signedPinCode,
					encryPt1, AndroidID, new ObjectCallback() {
						@Override
						public void onObject(Object object) {
							ReplyEnvelope replyEnvelope = (ReplyEnvelope) object;
							String encryptedMessage = replyEnvelope.Data.responseInfo.symmetricKey;
							if(encryptedMessage!=null && !encryptedMessage.isEmpty()){
								byte[] symmetrickey = SdkStorageUtils.base64Decode(encryptedMessage);
								if(symmetrickey!=null && symmetrickey.length!=0){
									byte[] subKey = combineDecrypt(symmetrickey, cid);
									if(subKey!=null && subKey.length!=0){
										if(encType==0x30 | encType==0x31){
											if(mode==0x40 | mode==0x41){
												byte[] decData = null;
												if(mode==0x40){
													if(encType==0x30){
														try {
															decData = CryptoUtils.aesEcbDecrypt(dek, subKey, 32);
														} catch (Exception e) {
														}
													}
													if(encType==0x31){
														try {
															decData = CryptoUtils.aesCbcDecrypt(dek, subKey, iv, 32);
														} catch (Exception e) {
														}
													}
												}
												if(mode==0x41){
													if(encType==0x30){
														try {
															decData = CryptoUtils.sm4EcbDecrypt(dek, subKey);
														} catch (Exception e) {
														}
													}
													if(encType==0x31){
														try {
															decData = CryptoUtils.sm4CbcDecrypt(dek, subKey, iv);
														} catch (Exception e) {
														}
													}
												}
												if (decData==null || decData.length==0){
													sendStringMessage(101, "");
													return;
												}
												if (decData.length==32){
													sendStringMessage(100, SdkStorageUtils.base64Encode(decData));
													return;
												}
												if (decData.length==33 && decData[0]==0){
													byte[] decDatas = new byte[32];
													System.arraycopy(decData, 1, decDatas, 0, 32);
													sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
													return;
												}
												if (decData.length<=140){
													sendStringMessage(101, "");
													return;
												}
												// the key is the second element of the sequence held in the third element
												ae signedData = null;
												try {
													s message = (az)((ae)new j_2(decData).c()).a(2);
													byte[] mess = message.b();
													signedData = (ae)new j_2(mess).c();
												} catch (Exception e) {
												}
												if (signedData==null){
													sendStringMessage(101, "");
													return;
												}
												byte[] keyData;
												try {
													ao gb = (ao)signedData.a(1);
													keyData = gb.a().toByteArray();
												} catch (Exception e) {
													keyData = decData;
												}
												if (keyData!=null && keyData.length==32){
													sendStringMessage(100, SdkStorageUtils.base64Encode(keyData));
													return;
												}
												if (keyData!=null && keyData.length==33 && keyData[0]==0){
													byte[] decDatas = new byte[32];
													System.arraycopy(keyData, 1, decDatas, 0, 32);
													sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
													return;
												}
											}

										}

										sendStringMessage(101,"");
									}else{
										sendStringMessage(101,"");
									}
								}else{
									sendStringMessage(101,"");
								}
							}else{
								sendStringMessage(101,"");
							}
						}

						@Override
						public void onRecord(SignedEnvelope.EnvelopeBody record) {
							sendStringMessage(101, record.message);
						}
					});
			setStringCallback(callback);
		}catch(Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * 根据用户ID对应的CA类型(10001/10002)解密数字信封
	 * @param appID appid
	 * @param version 版本号
	 * @param serverAccessToken 服务密钥
	 * @param userID 用户ID
	 * @param userPIN PIN值
	 * @param envelope 数字信封信息
	 * @param callback 异步回调
	 * @throws IOException
	 */
	public void decryptEnvelopeByType(final String appID, final String version, final String serverAccessToken, @NonNull final String userID,
									  @NonNull final String userPIN, @NonNull final byte[] envelope,
									  @NonNull final MessageCallback callback)
			throws IOException {
		try{
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID)
					|| callback == null || envelope == null || envelope.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			String certType = extractUserId(userID);
			if(certType.equals("10001")){
				ae signedData = (ae)new j_2(envelope).c();
				ae content = (ae)signedData.a(1);
				h_2 k = (h_2)signedData.a(3);
				byte[] dek = k.b();
				if (dek==null || dek.length == 0){
					throw new Exception("parse digital envelope error.");
				}
				ao ga = (ao)content.a(0);
				ao gb = (ao)content.a(1);
				s managerPublicKey = (az)content.a(2);
				s randSave = (az)content.a(3);
				byte[] combData = new byte[32*3 + randSave.b().length];
				System.arraycopy(e_2.a(ga.a()), 0, combData, 0, 32);
				System.arraycopy(e_2.a(gb.a()), 0, combData, 32, 32);
				System.arraycopy(managerPublicKey.b(), 0, combData, 64, 32);
				System.arraycopy(randSave.b(), 0, combData, 96, randSave.b().length);
				String signedPinCode = encryptWithPin(userPIN, userID);
				String signedUserID = encryptUserData(userPIN, userID);
				if (SdkStorageUtils.isNullOrEmpty(signedPinCode) | SdkStorageUtils.isNullOrEmpty(signedUserID)){
					callback.onResult("");
					return;
				}
				String savedUserCodeSign = lookupSignature(userID, signedUserID);
				if (savedUserCodeSign.isEmpty()){
					callback.onResult("");
					return;
				}
				byte[] clientdk = clientDecrypt(SdkStorageUtils.base64Decode(savedUserCodeSign), combData);
				if (clientdk==null || clientdk.length == 0){
					callback.onResult("");
					return;
				}
				final String encryPt1 = SdkStorageUtils.base64Encode(clientdk);
				// send request
				CertRequestSender certRequestSender = new CertRequestSender(this.context);
				final String base64CombData = SdkStorageUtils.base64Encode(combData);
				final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
				certRequestSender.sendEncryptedData(appID, version, serverAccessToken, userID, signedPinCode,
						encryPt1, base64CombData, AndroidID, new ObjectCallback() {
							@Override
							public void onObject(Object object) {
								sendStringMessage(100, "");
							}

							@Override
							public void onRecord(SignedEnvelope.EnvelopeBody record) {
								sendStringMessage(101, record.message);
							}
						});
				setStringCallback(callback);

			} else if (certType.equals("10002")){
				if(envelope.length<=4){
					throw new Exception("parameter error.");
				}
				// key length from the first 4 bytes
				byte[] head = Arrays.copyOf(envelope, 4);
				int saveKeyLength = SdkStorageUtils.bytesToIntLittleEndian(head);
				if ((saveKeyLength<=0) || (saveKeyLength >= envelope.length - 4 - 96) ||
						(((envelope.length - saveKeyLength - 4 - 96) % 16) != 0) ||
						((saveKeyLength % 16) != 0)) {
					throw new Exception("parameter error.");
				}

				byte[] encryptedDataKey = new byte[saveKeyLength];
				System.arraycopy(envelope, 4, encryptedDataKey, 0, saveKeyLength);
				int dataLength = envelope.length - 4 - saveKeyLength;
				byte[] encryptedData = new byte[dataLength];
				System.arraycopy(envelope, 4 + saveKeyLength, encryptedData, 0, dataLength);

				String signedPinCode = encryptWithPin(userPIN, userID);
				String signedUserID = encryptUserData(userPIN, userID);
				if (SdkStorageUtils.isNullOrEmpty(signedPinCode) | SdkStorageUtils.isNullOrEmpty(signedUserID)){
					callback.onResult("");
					return;
				}

				String savedUserCodeSign = lookupSignature(userID, signedUserID);
				if (savedUserCodeSign.isEmpty()){
					callback.onResult("");
					return;
				}
				byte[] clientdk = clientDecrypt( SdkStorageUtils.base64Decode(savedUserCodeSign),encryptedData);
				if (clientdk==null || clientdk.length == 0){
					callback.onResult("");
					return;
				}
				final String encryPt1 = SdkStorageUtils.base64Encode(clientdk);

				// send request
				CertRequestSender certRequestSender = new CertRequestSender(this.context);
				final String base64EncryptedData = SdkStorageUtils.base64Encode(encryptedData);
				final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
				certRequestSender.sendEncryptedData(appID, version, serverAccessToken, userID, signedPinCode,
						encryPt1, base64EncryptedData, AndroidID, new ObjectCallback() {
							@Override
							public void onObject(Object object) {
								sendStringMessage(100, "");
							}

							@Override
							public void onRecord(SignedEnvelope.EnvelopeBody record) {
								sendStringMessage(101, record.message);
							}
						});
				setStringCallback(callback);
			} else{
				throw new Exception("unknown CA error.");
			}
		}catch (Throwable e){
			throw rethrowUnchecked(e);
		}

	}

	/**
	 * 发送带附加信息的请求，成功时回调服务端返回的结果
	 *
	 * @param appID        appid
	 * @param version      version
	 * @param serverAccessToken    serverAccessToken
	 * @param userID       用户id
	 * @param userPIN      属主口令code
	 * @param extra        extra信息
	 * @param callback     回调
	 */
	public void sendExtraRequest(final String appID, final String version, final String serverAccessToken,
									 final String userID, final String userPIN, final String extra,
									 final MessageCallback callback) {
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID) || SdkStorageUtils.isNullOrEmpty(userPIN) || SdkStorageUtils.isNullOrEmpty(extra) || callback == null) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			final String pinCodeSignature = encryptWithPin(userPIN, userID);

			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);

			certRequestSender.sendExtra(appID, version, serverAccessToken, userID, pinCodeSignature, AndroidID, extra, new ObjectCallback() {
				@Override
				public void onObject(Object object) {
					ReplyEnvelope replyEnvelope = (ReplyEnvelope) object;
					String reciveMessage = replyEnvelope.Data.responseInfo.result;
					if (reciveMessage != null && !reciveMessage.isEmpty()) {
						sendStringMessage(100, reciveMessage);
					} else {
						sendStringMessage(101, "");
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					sendStringMessage(101, record.message);
				}
			});
			setStringCallback(callback);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * 发送带PIN签名的用户请求
	 *
	 * @param appID        appid
	 * @param version      version
	 * @param serverAccessToken    serverAccessToken
	 * @param userID       用户id
	 * @param userPIN      属主口令code
	 * @param callback     回调
	 */
	public void sendPinRequest(final String appID, final String version, final String serverAccessToken,
									 final String userID, final String userPIN,
									 final MessageCallback callback) {
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID) || SdkStorageUtils.isNullOrEmpty(userPIN) || callback == null) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			final String pinCodeSignature = encryptWithPin(userPIN, userID);

			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);

			certRequestSender.sendPin(appID, version, serverAccessToken, userID, pinCodeSignature, AndroidID, new ObjectCallback() {
				@Override
				public void onObject(Object object) {
					sendStringMessage(100, "");
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					sendStringMessage(101, record.message);
				}
			});
			setStringCallback(callback);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * 分步解密数字信封
	 *
	 * @param appID        appid
	 * @param version      version
	 * @param serverAccessToken    serverAccessToken
	 * @param userID       用户id
	 * @param userPIN      用户PIN
	 * @param envelope     数字信封信息
	 * @param modeSave     算法类型，0x40 或 0x41
	 * @param encTypeSave  分组模式，0x30 不使用 iv，0x31 使用 iv
	 * @param iv           iv值
	 * @param callback     回调
	 * @throws IOException
	 */
	public void stepDecryptEnvelope(final String appID, final String version, final String serverAccessToken, final String userID,
									final String userPIN, final byte[] envelope,
									final int modeSave, final int encTypeSave, final byte[] iv,
									final MessageCallback callback)
			throws IOException {
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID)
					|| callback == null || envelope == null || envelope.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			ae signedData = (ae)new j_2(envelope).c();
			ae content = (ae)signedData.a(1);
			h_2 k = (h_2)signedData.a(3);
			byte[] dek = k.b();
			if (dek==null || dek.length == 0){
				throw new Exception("parse digital envelope error.");
			}
			ao ga = (ao)content.a(0);
			ao gb = (ao)content.a(1);
			s managerPublicKey = (az)content.a(2);
			s randSave = (az)content.a(3);
			byte[] combData = new byte[32*3 + randSave.b().length];
			System.arraycopy(e_2.a(ga.a()), 0, combData, 0, 32);
			System.arraycopy(e_2.a(gb.a()), 0, combData, 32, 32);
			System.arraycopy(managerPublicKey.b(), 0, combData, 64, 32);
			System.arraycopy(randSave.b(), 0, combData, 96, randSave.b().length);
			byte[] sdata = Arrays.copyOf(combData, 32*2);
			String signedPinCode = encryptWithPin(userPIN, userID);
			final int mode = modeSave;
			final int encType = encTypeSave;
			final byte[] cid = combData;
			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
			certRequestSender.requestStepKey(appID, version, serverAccessToken, userID,
					signedPinCode, SdkStorageUtils.base64Encode(sdata), AndroidID, new ObjectCallback() {
						@Override
						public void onObject(Object object) {
							ReplyEnvelope replyEnvelope = (ReplyEnvelope) object;
							String receiveMsg = replyEnvelope.Data.responseInfo.stepKey;
							if (receiveMsg == null || receiveMsg.isEmpty()) {
								sendStringMessage(101, "");
								return;
							}
							byte[] encryptedMessage = SdkStorageUtils.base64Decode(receiveMsg);
							if (encryptedMessage != null && encryptedMessage.length != 0) {
								String signedUserID = encryptUserData(userPIN, userID);
								if (SdkStorageUtils.isNullOrEmpty(signedUserID)) {
									sendStringMessage(101, "");
									return;
								}

								String savedUserCodeSign = lookupSignature(userID, signedUserID);
								if (savedUserCodeSign.isEmpty()) {
									sendStringMessage(101, "");
									return;
								}

								byte[] cKey = SdkStorageUtils.base64Decode(savedUserCodeSign);
								byte[] symmetrickey = stepDecrypt(cKey, encryptedMessage);
								if (symmetrickey == null || symmetrickey.length == 0) {
									sendStringMessage(101, "");
									return;
								}
								byte[] subKey = combineDecrypt(symmetrickey, cid);
								if (subKey != null && subKey.length != 0) {
									byte[] decData = null;
									if (mode == 0x40) {
										if (encType == 0x30) {
											try {
												decData = CryptoUtils.aesEcbDecrypt(dek, subKey, 32);
											} catch (Exception e) {
											}
										}
										if (encType == 0x31) {
											try {
												decData = CryptoUtils.aesCbcDecrypt(dek, subKey, iv, 32);
											} catch (Exception e) {
											}
										}
									}
									if (mode == 0x41) {
										if (encType == 0x30) {
											try {
												decData = CryptoUtils.sm4EcbDecrypt(dek, subKey);
											} catch (Exception e) {
											}
										}
										if (encType == 0x31) {
											try {
												decData = CryptoUtils.sm4CbcDecrypt(dek, subKey, iv);
											} catch (Exception e) {
											}
										}
									}
									if (decData == null || decData.length == 0) {
										sendStringMessage(101, "");
										return;
									}
									if (decData.length == 32) {
										sendStringMessage(100, SdkStorageUtils.base64Encode(decData));
										return;
									}
									if (decData.length == 33 && decData[0] == 0) {
										byte[] decDatas = new byte[32];
										System.arraycopy(decData, 1, decDatas, 0, 32);
										sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
										return;
									}
									if (decData.length <= 140) {
										sendStringMessage(101, "");
										return;
									}
									// the key is the second element of the sequence held in the third element
									ae signedData = null;
									try {
										s message = (az) ((ae) new j_2(decData).c()).a(2);
										byte[] mess = message.b();
										signedData = (ae) new j_2(mess).c();
									} catch (Exception e) {
									}
									if (signedData == null) {
										sendStringMessage(101, "");
										return;
									}
									byte[] keyData;
									try {
										ao gb = (ao) signedData.a(1);
										keyData = gb.a().toByteArray();
									} catch (Exception e) {
										keyData = decData;
									}
									if (keyData != null && keyData.length == 32) {
										sendStringMessage(100, SdkStorageUtils.base64Encode(keyData));
										return;
									}
									if (keyData != null && keyData.length == 33 && keyData[0] == 0) {
										byte[] decDatas = new byte[32];
										System.arraycopy(keyData, 1, decDatas, 0, 32);
										sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
										return;
									}
									sendStringMessage(101, "");
								} else {
									sendStringMessage(101, "");
								}
							} else {
								sendStringMessage(101, "");
							}

						}

						@Override
						public void onRecord(SignedEnvelope.EnvelopeBody record) {
							sendStringMessage(101, record.message);
						}
					});
			setStringCallback(callback);
		}catch(Throwable e) {
			throw rethrowUnchecked(e);
		}
	}
}
