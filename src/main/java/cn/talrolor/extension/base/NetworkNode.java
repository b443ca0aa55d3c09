/*
 * Sets up the shared HTTP layer in the main process and recovers from expired login tokens.
 * onCreate gives the request builder a header provider that adds the common parameters and the
 * stored auth token, and installs a response validator on NetworkManager. When a response from the
 * default API domain carries code 401 or 3 and a token is stored, the validator starts a two-step
 * chain. getPublicKey runs first; on code 0 it calls goRefreshToken, which saves the new token and
 * re-executes the original request. Failures along the chain end in a toast asking the user to log
 * in again.
 */
package cn.talrolor.extension.base;

import android.app.Application;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.network.net.NetworkManager;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.interceptor.HeaderProvider;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.ResponseValidator;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.param.CommonParams;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sankuai.waimai.router.annotation.RouterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络相关通用节点.
 *
 */
@Priority(order = 4)
@RouterService(interfaces = LifecycleNode.class)
public class NetworkNode extends EmptyLifecycleNode {

	@Override
	public void onCreate(Application application, String process, boolean isMainProcess) {
		super.onCreate(application, process, isMainProcess);
		// Setup is done only in the main process; other processes leave the builder and the
		// validator as they are.
		if (!isMainProcess) {
			return;
		}
		// These providers go to HttpRequest.HttpRequestBuilder.init. This node supplies only the token
		// provider.
		List<HeaderProvider> headers = new ArrayList<>();
		//添加用户的授权信息
		headers.add(new UserTokenHeaderProvider());
		// 初始化http请求中公用的Header信息.
		HttpRequest.HttpRequestBuilder.init(application,headers);
		// 为所有Response添加校验器，用于处理token过期等情况
		NetworkManager.setResponseValidator(new ResponseInterceptor());
	}

	private static class UserTokenHeaderProvider implements HeaderProvider {

		@Override
		public Map<String, String> getHeaders() {
			// The token is read on each getHeaders call, so a token saved later by goRefreshToken
			// is picked up by later calls.
			Map<String, String> headers = CommonParams.commonParams(AppContextHolder.get());
			//添加用户的授权信息
			String authToken = UserSession.getAuthToken();
			// Logs only whether a token exists; its value is replaced by three asterisks.
			Log.d("用户token:",(authToken == null ? "null" : "***")+" ");
			// String concatenation turns a missing token into the text "null", so the header is
			// always set.
			headers.put("Authorization", authToken+"");
			return headers;
		}
	}

	//过滤器
	private static class ResponseInterceptor implements ResponseValidator {
		private final static long SERIAL_VERSION_UID = 244813136873L;

		@Override
		public HttpResponse mock(@NonNull HttpRequest request, @NonNull Map<String, Object> sharedObjects) {
			// mock returns a bare Success response without looking at the request or the shared
			// objects.
			return new HttpResponse(ResponseStatus.Success);
		}

		@Override
		public HttpResponse validate(@NonNull HttpRequest request, @NonNull HttpResponse response) {
			// Only responses whose URL contains the default API domain are inspected; all others
			// pass straight through.
			if (request.getUrl().contains(DomainManager.defaultApiDomain)) {
				try {
					if(response.getBody()!=null){
						JSONObject jsonObject = JSON.parseObject(response.getBody());
						int code = jsonObject.getIntValue("code");
						// Codes 401 and 3 trigger a refresh, but only while a non-empty token is
						// stored. Example: body {"code":401} with stored token "abc" leads to
						// getPublicKey(request); with no token nothing happens.
						if(code==401||code==3){
							if(!StringUtils2.isEmpty(UserSession.getAuthToken())){
								getPublicKey(request);
							}
						}else if(code==404){
							ToastUtils.show(AppContextHolder.get(), "系统升级中，请稍后访问", false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Parse errors, such as a non-JSON body, are printed and ignored; validate returns the
			// original response unchanged in every case.
			return response;
		}
	}
	//获取 PublicKey，成功后刷新 token
	public static void getPublicKey(final HttpRequest request){
		try {
			// GET to the public-key endpoint, tagged "refreshLogin" with retry on; the original
			// request is held by the callback so it can be re-sent later.
			String url = DomainManager.getApiUrl("/commonlogin/getPublicKey");
			Log.d("刷新PublicKey获取路径",url+"::");
			new HttpRequest.HttpRequestBuilder()
					.url(url)
					.method(HttpMethod.HttpGet)
					.tag("refreshLogin")
					.setRetry(true)
					.callback(new HttpCallback(){
						@Override
						public void onResponse(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
							super.onResponse(httpRequest, httpResponse);
							try{
								Log.d("刷新PublicKey返回数据",httpResponse.getBody()+"::");
								JSONObject jsonObject = JSON.parseObject(httpResponse.getBody());
								if(jsonObject!=null){
									Integer code = jsonObject.getInteger("code");
									// Only code 0 continues the chain; any other code, or a
									// missing one, shows the re-login toast on the current
									// activity.
									if(code != null && code==0){
										goRefreshToken(request);//走刷新接口
									}else{
										ToastUtils.show(ActivityStack.getInstance().currentActivity(), "token过期，请重新登录", false);
									}
								}
							}catch (Exception e){
							}
						}
					})
					.build()
					.execute();
		}catch (Exception e){

		}
	}
	//刷新 token，成功后重新发起原请求
	public static void goRefreshToken(final HttpRequest request){
		try {
			String url = DomainManager.getApiUrl("/commonlogin/refreshLogin");
			// Body is the JSON object {"userId": <stored user id>}, posted to the refresh endpoint
			// with the same tag and retry setting.
			Map<String, String> map = new HashMap<>();
			String userId = UserSession.getUserId();
			map.put("userId",userId);
			String json = JsonUtils.toJsonString(map);
			Log.d("刷新token获取路径",url+"::"+json);
			new HttpRequest.HttpRequestBuilder()
					.url(url)
					.method(HttpMethod.HttpsPost)
					.body(RequestBody.create(ContentType.JSON,json))
					.tag("refreshLogin")
					.setRetry(true)
					.callback(new HttpCallback(){
						@Override
						public void onResponse(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
							super.onResponse(httpRequest, httpResponse);
							try {
								Log.d("刷新token返回数据",httpResponse.getBody()+"::");
								JSONObject jsonObject = JSON.parseObject(httpResponse.getBody());
								if(jsonObject!=null){
									Integer code = jsonObject.getInteger("code");
									if(code != null && code==0){
										// The new token comes from the response's Authorization
										// header, not the body; a null or empty header keeps the
										// old token and does not re-send the original request.
										String authData = httpResponse.getHeader("Authorization");
										if(authData!=null && !StringUtils2.isEmpty(authData)){
											/**
											 * 保存新的授权 token
											 */
											UserSession.setAuthToken(authData);
											//重新发起请求
											request.execute();
											// Runs after the original request is re-sent; stores
											// the formatted current time in UserSession as the
											// refresh time.
											String timestamp = DateUtils.format(DateUtils.now());
											Log.d("获取时间戳保存",timestamp+"::");
											/**
											 * 保存刷新 token 的时间戳
											 */
											UserSession.setDate(""+timestamp);
										}
									}else{
										ToastUtils.show(ActivityStack.getInstance().currentActivity(), "token过期，请重新登录", false);
									}
								}
							}catch (Exception e){
								// Any exception while parsing or saving also ends in the re-login
								// toast.
								ToastUtils.show(ActivityStack.getInstance().currentActivity(), "token过期，请重新登录", false);
							}
						}
					})
					.build()
					.execute();
		}catch (Exception e){

		}
	}

}
