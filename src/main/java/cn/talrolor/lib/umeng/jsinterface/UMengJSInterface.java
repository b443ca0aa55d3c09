/*
 * Exposes analytics, sharing and login calls to web page JavaScript. Each @JavascriptInterface
 * method takes a JSON string, logs it and hands its work to execute as a Runnable that catches any
 * exception inside. event turns a JSON list into one analytics event per entry, showShare opens
 * the system share chooser, and showLogin opens a login sheet whose choice requests platform user
 * info through authListener. showShareBottomDialog keeps at most one share sheet in
 * confirmResubmitDialog and reports results through shareListener and a click statistic. Context
 * comes from getActivity() or the top of ActivityStack.
 */
package cn.talrolor.lib.umeng.jsinterface;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.umeng.R;
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.dialog.ShareBottomDialog;
import cn.talrolor.lib.util.dialog.UmengLoginBottomDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;

/****************************************************************
 *
 *  友盟注入类
 *
 ****************************************************************/
@Keep
public class UMengJSInterface extends SimpleJSInterface
{
	/**
	 * The share sheet now shown, or null; closeShareBottomDialog cancels and clears it so that
	 * only one exists at a time.
	 */
	private ShareBottomDialog confirmResubmitDialog;

	/**
	 * Shows a short toast for each share outcome and is passed to ShareAction in
	 * showShareBottomDialog; on error the throwable's message is appended to the text.
	 */
	private UMShareListener shareListener = new UMShareListener()
	{
		@Override
		public void onStart(SHARE_MEDIA platform)
		{
		}
		@Override
		public void onResult(SHARE_MEDIA platform)
		{
			ToastUtils.show(getActivity(),"分享成功", false);
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t)
		{
			ToastUtils.show(getActivity(),"分享失败"+t.getMessage(), false);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform){
			ToastUtils.show(getActivity(),"取消分享", false);
		}
	};

	/**
	 * 友盟事件数统计方法
	 * @param json 参数josn
	 */
	@JavascriptInterface
	public void event(String json){
		Logger.info(LogModule.UMENG,"友盟json: [%s]", json);
		// Expects {"id": eventId, "list": [{"key": k, "value": v}, ...]}; a null parse result or
		// an empty or missing list sends nothing.
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Read once per call; an empty token marks the user as a guest for every event
					// sent below.
					String token = UserSession.getAuthToken();
					HashMap<String,String> mapJson=new HashMap<>();
					JSONObject jsonObject = JSON.parseObject(json);
					if (jsonObject!=null){
						//事件id
						String eventId=jsonObject.getString("id");
						//JSONArray数组
						JSONArray jsonArray=jsonObject.getJSONArray("list");
						if(jsonArray!=null && jsonArray.size()>0){
							for (int i = 0; i <jsonArray.size() ; i++) {
								// The map is reused, so clearing it makes each list entry its own
								// event: for [{key:a,value:1},{key:b,value:2}] onEvent runs twice,
								// with {a=1,name,tel} and then {b=2,name,tel}.
								mapJson.clear();
								JSONObject keyValues =JSON.parseObject(jsonArray.get(i).toString());
								mapJson.put(keyValues.getString("key"),keyValues.getString("value"));

								// name and tel are written after the entry, so an entry whose key
								// is name or tel is replaced by the user identity; a logged-in
								// user with no user name is sent as 未实名用户.
								if(StringUtils2.isEmpty(token)){
									mapJson.put("name","游客");
									mapJson.put("tel","游客");
								}else{
									mapJson.put("name",StringUtils2.isEmpty(UserSession.getUserName())?"未实名用户":UserSession.getUserName());
									mapJson.put("tel",UserSession.getUserPhone());
								}

								Activity activity = ActivityStack.getInstance().currentActivity();
								Logger.info(LogModule.UMENG,"友盟 mapjson: [%s]", JsonUtils.toJsonString(mapJson));
								// An exception here or anywhere above is only printed, so the
								// remaining entries in the list are not sent.
								MobclickAgent.onEvent(activity,eventId,mapJson);
							}
						}

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 展示分享
	 * @param json
	 */
	@JavascriptInterface
	public void showShare(String json){
		Logger.info(LogModule.UMENG,"友盟shareJson: %s", json);
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A missing url makes toUtf8String throw a NullPointerException, which the
					// catch below handles, so no chooser opens.
					JSONObject jsonObject = JSON.parseObject(json);
					if (jsonObject!=null){
						final String title = jsonObject.getString("title");
						final String shareUrl = jsonObject.getString("url");
						final String description = jsonObject.getString("description");
						final String contentType = jsonObject.getString("contentType");
						final String contentName = jsonObject.getString("contentName");

						//把链接中的非ASCII字符转成utf8编码
						String url=toUtf8String(shareUrl);

								final Activity activity = ActivityStack.getInstance().currentActivity();
								Intent sharingIntent = new Intent();
								sharingIntent.setAction(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");

								sharingIntent.putExtra(Intent.EXTRA_TEXT, url + "&share=true");
								sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(Intent.createChooser(sharingIntent, "分享到"));

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Percent-encodes with Uri.encode but keeps the characters in the allow string, so / : ? & =
	 * and % pass through and an existing %2F stays as it is, while a space becomes %20.
	 */
	public static String encodeUrl(String url)
	{
		url = Uri.encode(url, "-![.:/,%?&=]");
		return url;
	}
	/**
	 * URL於非ASCII之編碼
	 * @param url  url位址
	 */
	public static String toUtf8String(String url)
	{
		// Chars 0 to 255 are copied unchanged, spaces and Latin-1 letters included; every other
		// char becomes its UTF-8 bytes as %XX, e.g. 中 becomes %E4%B8%AD.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c >= 0 && c <= 255)
			{
				sb.append(c);
			}
			else
			{
				byte[] b;
				try
				{
					// If encoding fails the char is dropped, because an empty array appends
					// nothing.
					b = String.valueOf(c).getBytes("utf-8");
				}
				catch (Exception ex)
				{
					System.out.println(ex);
					b = new byte[0];
				}
				for (int j = 0; j < b.length; j++)
				{
					int k = b[j];
					// Java bytes are signed, so 0xE4 reads as -28; adding 256 gives 228, which
					// toHexString prints as e4 and toUpperCase turns into E4.
					if (k < 0)
					{
						k += 256;
					}
					sb.append("%" + Integer.toHexString(k).toUpperCase());
				}
			}
		}
		return sb.toString();
	}


	private UmengLoginBottomDialog umengLoginBottomDialog;
	@JavascriptInterface
	public void showLogin(String json){
		Logger.info(LogModule.UMENG,"友盟登录Json: [%s]", json);
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// On a positive result, type wx maps to WEIXIN, qq to QQ and any other value
					// to ALIPAY, and user info for that platform is requested with authListener.
					umengLoginBottomDialog = new UmengLoginBottomDialog(getActivity(), new UmengLoginBottomDialog.UmengLoginResultListener()
					{
						@Override
						public void onResult(Dialog dialog , boolean loginState , String type)
						{
							if (loginState)
							{
								if (type.equals("wx"))
								{
									UMShareAPI.get(getActivity()).getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, authListener);
								}
								else if (type.equals("qq"))
								{
									UMShareAPI.get(getActivity()).getPlatformInfo(getActivity(), SHARE_MEDIA.QQ, authListener);
								}
								else
								{
									UMShareAPI.get(getActivity()).getPlatformInfo(getActivity(), SHARE_MEDIA.ALIPAY, authListener);
								}

							}
							else
							{
								// Dismisses the sheet that reported the result.
								dialog.dismiss();
							}
						}
					});
					umengLoginBottomDialog.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

	}
	/**
	 * Builds a share sheet whose listener turns the chosen type into a platform share or a
	 * clipboard copy, then records btn_app_share with ContentType, ContentName and, when known,
	 * ShareMedia.
	 */
	private void showShareBottomDialog(final String shareUrl, final String title, final String description, final String contentType, final String contentName){
		try
		{
			// Closing first keeps at most one share sheet in confirmResubmitDialog.
			closeShareBottomDialog();

			confirmResubmitDialog = new ShareBottomDialog(getActivity(), new ShareBottomDialog.ShareResultListener() {
				@Override
				public void onResult(Dialog dialog, boolean shareSate, String type) {

					String shareUrlResult=shareUrl;
					HashMap<String,String> mapEvent= new HashMap<>();
					mapEvent.put("ContentType",contentType);
					// Concatenation turns a null contentName into the text null.
					mapEvent.put("ContentName",contentName+"");
					if(shareSate){

						SHARE_MEDIA shareMedia = null;

						if (type.equals("wx")){
							mapEvent.put("ShareMedia","微信好友");
							shareMedia = SHARE_MEDIA.WEIXIN;
							// Each platform gets its own tofrom value: wx, qq, or timeline for the
							// circle.
							shareUrlResult = shareUrl+"&tofrom=wx";
						}else if(type.equals("qq")){
							mapEvent.put("ShareMedia","qq好友");
							shareMedia = SHARE_MEDIA.QQ;
							shareUrlResult = shareUrl+"&tofrom=qq";

						}else if (type.equals("wx_shape")){
							mapEvent.put("ShareMedia","微信朋友圈");

							shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
							shareUrlResult = shareUrl+"&tofrom=timeline";
						}

						Activity activity = ActivityStack.getInstance().currentActivity();
						UMWeb web=new UMWeb(shareUrlResult);
						web.setTitle(title);
						// The thumbnail is the app icon, and the same image is also added as media
						// next to the web link.
						UMImage umImage=new UMImage(activity, R.mipmap.app_icon);
						web.setThumb(umImage);
						web.setDescription(description);
						new ShareAction(getActivity()).withMedia(umImage).withMedia(web).setPlatform(shareMedia).setCallback(shareListener).share();


					}else{
						// Cancel closes the sheet and returns before the statistic is recorded;
						// copy puts the url with &tofrom=copy on the clipboard.
						if(type.equals("cancle")){
							closeShareBottomDialog();
							return;
						}else if(type.equals("copy")){
							mapEvent.put("ShareMedia","复制链接");
							ToastUtils.show(getActivity(),"复制成功" , false);
							ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(shareUrl+"&tofrom=copy");
						}
					}


					// Reached for every result except cancel; other types record the event without
					// ShareMedia.
					UMengManager.getInstance().addClickTypeSuccessNumber("btn_app_share",mapEvent);

				}
			});
			confirmResubmitDialog.show();
		}
		catch (Exception ignore)
		{

		}

	}
	/**
	 * With no sheet held this does nothing, so calling it twice is harmless.
	 */
	private void closeShareBottomDialog(){
		if (confirmResubmitDialog != null)
		{
			confirmResubmitDialog.cancel();
			confirmResubmitDialog = null;
		}
	}
	/**
	 * Shows a long toast for each stage of the platform info request started from showLogin.
	 */
	UMAuthListener authListener = new UMAuthListener() {
		/**
		 * @desc 授权开始的回调
		 * @param platform 平台名称
		 */
		@Override
		public void onStart(SHARE_MEDIA platform) {
			android.widget.Toast.makeText(getActivity(), "调起", android.widget.Toast.LENGTH_LONG).show();
		}

		/**
		 * @desc 授权成功的回调
		 * @param platform 平台名称
		 * @param action 行为序号，开发者用不上
		 * @param data 用户资料返回
		 */
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			android.widget.Toast.makeText(getActivity(), "成功了", android.widget.Toast.LENGTH_LONG).show();
		}

		/**
		 * @desc 授权失败的回调
		 * @param platform 平台名称
		 * @param action 行为序号，开发者用不上
		 * @param t 错误原因
		 */
		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			android.widget.Toast.makeText(getActivity(), "失败：" + t.getMessage(), android.widget.Toast.LENGTH_LONG).show();
		}

		/**
		 * @desc 授权取消的回调
		 * @param platform 平台名称
		 * @param action 行为序号，开发者用不上
		 */
		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			android.widget.Toast.makeText(getActivity(), "取消了", android.widget.Toast.LENGTH_LONG).show();
		}
	};
}
