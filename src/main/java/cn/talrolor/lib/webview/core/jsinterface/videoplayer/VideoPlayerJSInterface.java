package cn.talrolor.lib.webview.core.jsinterface.videoplayer;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 用系统的播放器播放视频
 */
@Keep
public class VideoPlayerJSInterface extends SimpleJSInterface {

	/**
	 * @param url 视频地址
	 */
	@JavascriptInterface
	public void play(final String url) {
		Logger.info(LogModule.WEBVIEW, "url: [%s]", url);
		execute(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				// Nothing happens once the host Activity is gone.
				if (activity == null) return;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/*");
				// resolveActivity guards startActivity, which throws ActivityNotFoundException
				// when no app handles the intent; such URLs are only logged.
				if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
				else Logger.warn(LogModule.WEBVIEW, "No video player for [%s]", url);
			}
		});
	}
}
