/*
 * Routes certificate commands from a CommandListener to CertRequester and hands each outcome back
 * to the caller's TaskCallback. Each supported command first checks that the request and listener
 * have the expected concrete types. It then builds a ResultHandler bound to the calling thread and
 * starts the matching CertRequester call. The CertRequester callback turns its outcome into a
 * Message, with what 190 carrying the certificate payload and 191 a CommandMessage, and postResult
 * queues it so ResultHandler delivers it later on that thread. Validation failures are thrown
 * straight to the caller instead of reaching the listener.
 */
package quatetix.saas.mobileshield.sdk.cert.request2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.cert.apply.CertCreateRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertImportRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertRenewRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertSubjectRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertTypeRequest;
import quatetix.saas.mobileshield.sdk.cert.data.CertDetailInfo;
import quatetix.saas.mobileshield.sdk.cert.data.CertResultHolder;
import quatetix.saas.mobileshield.sdk.callback.TaskCallback;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.listener.CommandListener;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequester;

/**
 * Holds no per-call state beyond the Context, so one instance can serve several commands; each
 * call gets its own ResultHandler and CertRequester.
 */
public class CertRequestDispatcher implements CommandListener {
	/**
	 * Passed to every CertRequester this class creates and to each ResultHandler, which keeps only
	 * a weak reference to it.
	 */
	private final Context context;

	public CertRequestDispatcher(Context context) {
		this.context = context;
	}

	/**
	 * Sends rather than invokes, so the listener runs when the handler's Looper processes the
	 * message, on the thread that built the handler, not inside the CertRequester callback. The
	 * what value selects the branch in ResultHandler.handleMessage: 190 expects a CertDetailInfo,
	 * 191 a CommandMessage.
	 */
	private static void postResult(ResultHandler resultHandler, int what, Object object) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = object;
		resultHandler.sendMessage(msg);
	}
	
	@Override
	public void revokeCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			throw new Exception("Not implemented.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void createCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			// The request type is checked before the listener type, so a call where both are wrong
			// reports the parameter message. Either failure is thrown to the caller through
			// sneakyThrow, and no request is sent.
			if (!(request instanceof CertCreateRequest)) {
				throw new Exception("Please enter the correct request parameters.");
			}
			if (!(listener instanceof TaskCallback)) {
				throw new Exception("Please enter the correct request listener.");
			}
			// Created here, on the calling thread, so that thread needs a Looper, since Handler's
			// no-argument constructor throws otherwise. All results for this call arrive on that
			// thread.
			final ResultHandler resultHandler = new ResultHandler(context, (TaskCallback) listener);
			new CertRequester(context).generateCert(config, ((CertCreateRequest) request), new ObjectCallback() {
				@Override
				public void onObject(Object obj) {
					CertResultHolder result = ((CertResultHolder) obj);
					// A null holder, or one without a certificate, is reported as a 191 failure
					// with the fixed result code and no message text.
					if (result != null && result.certificate != null) {
						postResult(resultHandler, 190, result.certificate.getResponseCert());
					} else {
						CommandMessage commandMessage = new CommandMessage();
						commandMessage.setResult("0x00b20000");
						postResult(resultHandler, 191, commandMessage);
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					CommandMessage commandMessage = new CommandMessage();
					commandMessage.setResult(record.code);
					commandMessage.setMsg(record.message);
					postResult(resultHandler, 191, commandMessage);
				}
			}, CertResultHolder.class);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void freezeCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			throw new Exception("Not implemented.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void changeCertSubject(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			if (!(request instanceof CertSubjectRequest)) {
				throw new Exception("Please enter the correct request parameters.");
			}
			if (!(listener instanceof TaskCallback)) {
				throw new Exception("Please enter the correct request listener.");
			}
			final ResultHandler resultHandler = new ResultHandler(context, (TaskCallback) listener);
			// Same flow as createCert, but the request goes to updateCertUserInfo.
			new CertRequester(context).updateCertUserInfo(config, ((CertSubjectRequest) request), new ObjectCallback() {
				@Override
				public void onObject(Object obj) {
					CertResultHolder result = (CertResultHolder) obj;
					if (result != null && result.certificate != null) {
						postResult(resultHandler, 190, result.certificate.getResponseCert());
					} else {
						CommandMessage commandMessage = new CommandMessage();
						commandMessage.setResult("0x00b20000");
						postResult(resultHandler, 191, commandMessage);
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					CommandMessage commandMessage = new CommandMessage();
					commandMessage.setResult(record.code);
					commandMessage.setMsg(record.message);
					postResult(resultHandler, 191, commandMessage);
				}
			}, CertResultHolder.class);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void unfreezeCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			throw new Exception("Not implemented.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void queryCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			throw new Exception("Not implemented.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void applyCertByType(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			if (!(request instanceof CertTypeRequest)) {
				throw new Exception("Please enter the correct request parameters.");
			}
			if (!(listener instanceof TaskCallback)) {
				throw new Exception("Please enter the correct request listener.");
			}
			final ResultHandler resultHandler = new ResultHandler(context, (TaskCallback) listener);
			// Same flow as createCert, with the request sent to updateCert.
			new CertRequester(context).updateCert(config, ((CertTypeRequest) request), new ObjectCallback() {
				@Override
				public void onObject(Object obj) {
					CertResultHolder result = ((CertResultHolder) obj);
					if (result != null && result.certificate != null) {
						postResult(resultHandler, 190, result.certificate.getResponseCert());
					} else {
						CommandMessage commandMessage = new CommandMessage();
						commandMessage.setResult("0x00b20000");
						postResult(resultHandler, 191, commandMessage);
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					CommandMessage commandMessage = new CommandMessage();
					commandMessage.setResult(record.code);
					commandMessage.setMsg(record.message);
					postResult(resultHandler, 191, commandMessage);
				}
			}, CertResultHolder.class);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void renewCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			if (!(request instanceof CertRenewRequest)) {
				throw new Exception("Please enter the correct request parameters.");
			}
			if (!(listener instanceof TaskCallback)) {
				throw new Exception("Please enter the correct request listener.");
			}
			CertRenewRequest certRenewRequest = ((CertRenewRequest) request);
			// Only the exact strings SIGN_CERT and ENC_CERT pass. A null delayCertType fails too,
			// because equals is called on the literal. For example, "sign_cert" is rejected and
			// the call throws before any handler is built or request sent.
			if (!"SIGN_CERT".equals(certRenewRequest.delayCertType) && !"ENC_CERT".equals(certRenewRequest.delayCertType)) {
				throw new Exception("delay cert type error.");
			}
			final ResultHandler resultHandler = new ResultHandler(context, (TaskCallback) listener);
			new CertRequester(context).delayCert(config, certRenewRequest, new ObjectCallback() {
				@Override
				public void onObject(Object obj) {
					CertResultHolder result = ((CertResultHolder) obj);
					if (result != null && result.certificate != null) {
						postResult(resultHandler, 190, result.certificate.getResponseCert());
					} else {
						CommandMessage commandMessage = new CommandMessage();
						commandMessage.setResult("0x00b20000");
						postResult(resultHandler, 191, commandMessage);
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					CommandMessage commandMessage = new CommandMessage();
					commandMessage.setResult(record.code);
					commandMessage.setMsg(record.message);
					postResult(resultHandler, 191, commandMessage);
				}
			}, CertResultHolder.class);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void resetCertPin(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			throw new Exception("Not implemented.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void downloadCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			throw new Exception("Not implemented.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void importCert(@NonNull ChannelConfig config, @NonNull BaseRequest request, ServiceCallback listener) {
		try {
			if (!(request instanceof CertImportRequest)) {
				throw new Exception("Please enter the correct request parameters.");
			}
			if (!(listener instanceof TaskCallback)) {
				throw new Exception("Please enter the correct request listener.");
			}
			CertImportRequest certImportRequest = ((CertImportRequest) request);
			final ResultHandler resultHandler = new ResultHandler(context, (TaskCallback) listener);
			// Sends the import request to checkCertLegal and reports its outcome in the same
			// 190/191 shape as the other commands.
			new CertRequester(context).checkCertLegal(config, certImportRequest, new ObjectCallback() {
				@Override
				public void onObject(Object obj) {
					CertResultHolder result = ((CertResultHolder) obj);
					if (result != null && result.certificate != null) {
						postResult(resultHandler, 190, result.certificate.getResponseCert());
					} else {
						CommandMessage commandMessage = new CommandMessage();
						commandMessage.setResult("0x00b20000");
						postResult(resultHandler, 191, commandMessage);
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					CommandMessage commandMessage = new CommandMessage();
					commandMessage.setResult(record.code);
					commandMessage.setMsg(record.message);
					postResult(resultHandler, 191, commandMessage);
				}
			}, CertResultHolder.class);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows any throwable unchecked, so checked exceptions leave methods that declare no throws clause.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable T is erased at runtime, so the original throwable is
		// rethrown as is, checked or not. The RuntimeException return type only lets callers write
		// throw sneakyThrow(...), which keeps the compiler satisfied; the method never actually
		// returns.
		throw (T) thrown;
	}
	
	/**
	 * One instance is made per command call and holds that call's listener. It turns the queued
	 * messages back into listener calls on the thread whose Looper it was bound to.
	 */
	private static class ResultHandler extends Handler {
		/**
		 * Weak, so a pending message does not keep the Context alive until it is handled.
		 */
		private final WeakReference<Context> contextRef;
		private final TaskCallback listener;

		ResultHandler(Context context, TaskCallback listener) {
			super();
			contextRef = new WeakReference<>(context);
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// If the Context has been collected before the message is processed, the message is
			// dropped and the listener is never called for it.
			Context context = contextRef.get();
			if (context == null) {
				return;
			}
			// Only 190 and 191 are handled; any other what value falls through the switch and is
			// ignored.
			switch (msg.what) {
				case 190: {
					CertDetailInfo certDetailInfo = null;
					try {
						// A payload of another type raises ClassCastException, which is caught and
						// leaves certDetailInfo null. A null payload gives the same result, so
						// both report the conversion error through onRequest instead of onResult.
						certDetailInfo = (CertDetailInfo)msg.obj;
					} catch (Exception ignored) {}
					if (certDetailInfo != null) {
						listener.onResult(certDetailInfo);
					} else {
						CommandMessage message = new CommandMessage();
						message.setResult("0x00b10000");
						message.setMsg("cert data conversion exception.");
						listener.onRequest(message);
					}
					break;
				}
				case 191: {
					// Every 191 message posted in this class carries a CommandMessage, so this
					// cast holds for them.
					listener.onRequest((CommandMessage)msg.obj);
					break;
				}
			}
		}
	}
}
