/*
 * Bridges page-level requests from JavaScript to the host app: orientation and full screen on the
 * activity, a layer dialog, opening new web pages, and page-stack calls on the WebViewHost from
 * getController. Bridge methods log their input and wrap the work in a Runnable passed to execute.
 * JSON arguments are parsed with JsonUtils, some before that Runnable and some inside it. The
 * dialogFragment field is the shared state: showLayer sets it and closeLayer dismisses whatever it
 * last held. A PageJSMethod found through findJSMethod is told about new pages, controller start
 * and layer dismissal.
 */
package cn.talrolor.lib.webview.core.jsinterface.page;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.compatible.SimpleDialogFragment;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.webview.core.jsmethod.PageJSMethod;
import cn.talrolor.lib.webview.core.model.NewPageParameter;
import cn.talrolor.lib.webview.core.model.ShowLayerJSParameter;

import java.lang.ref.WeakReference;
import java.util.List;

@Keep
public class PageJSInterface extends SimpleJSInterface {

	/**
	 * Holds only the most recently created layer; a second showLayer replaces the reference, so
	 * closeLayer can no longer reach the earlier dialog, and the field stays set after dismissal.
	 */
	private LayerDialogFragment dialogFragment;

	@JavascriptInterface
	public void setPageOrientation(final boolean isLandscape) {
		Logger.info(LogModule.WEBVIEW, "setPageOrientation[%s]", isLandscape);
		execute(new Runnable() {
			@Override
			public void run() {
				// Forces fixed landscape or fixed portrait; this call offers no way back to
				// sensor-driven rotation.
				getActivity().setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
	}

	/**
	 * 显示一个Layer
	 *
	 * @param json 弹窗参数json
	 */
	@JavascriptInterface
	public void showLayer(final String json) {
		Logger.info(LogModule.WEBVIEW, "json: [%s]", json);
		execute(new Runnable() {
			@Override
			public void run() {
				// The click check runs before parsing, so a rejected call neither parses the JSON
				// nor shows a toast.
				if (!canPerformClickAction("PageJSInterface.showLayer")) return;
				ShowLayerJSParameter parameter = JsonUtils.parseObject(json, ShowLayerJSParameter.class);
				// Malformed JSON (null result) and JSON that parses but fails isValid both get the
				// same toast and stop here.
				if (parameter == null || !parameter.isValid()) {
					ToastUtils.show(AppContextHolder.getContext(), "参数不合法");
					return;
				}
				showLayerView(parameter);
			}
		});
	}

	@JavascriptInterface
	public void closeLayer() {
		Logger.info(LogModule.WEBVIEW, "closeLayer");
		execute(new Runnable() {
			@Override
			public void run() {
				// Null before any showLayer, so an early closeLayer does nothing;
				// dismissAllowingStateLoss lets dismissal proceed after the activity has saved its
				// state, and any exception is only printed.
				if (dialogFragment != null) {
					try {
						dialogFragment.dismissAllowingStateLoss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void showLayerView(ShowLayerJSParameter parameter) {
		// The field is replaced before the activity check, so even when this dialog is never
		// shown, closeLayer will target the new instance.
		dialogFragment = new LayerDialogFragment(this);
		Bundle arguments = new Bundle();
		// Stored in the arguments Bundle rather than a field so the value survives fragment
		// recreation; shouldCancelOnTouchOutside reads it back.
		arguments.putBoolean("cancelable", parameter.isCancelable());
		dialogFragment.setArguments(arguments);
		FragmentActivity activity = getActivity();
		// With a null or finishing activity the dialog is created but not shown.
		if (activity != null && !activity.isFinishing()) {
			dialogFragment.showSafely(activity.getSupportFragmentManager(), "LayerView");
		}
	}

	/**
	 * 跳转新页面，该页面可以进行web容器的相关操作
	 *
	 * @param url 地址
	 */
	@JavascriptInterface
	public void newPage(final String url) {
		Logger.info(LogModule.WEBVIEW, "url: [%s]", url);
		execute(new Runnable() {
			@Override
			public void run() {
				if (!canPerformClickAction("PageJSInterface.newPage")) return;
				// The PageJSMethod listener, if one is registered, is notified before the launcher
				// opens the page, with the url wrapped in a NewPageParameter.
				PageJSMethod method = findJSMethod(PageJSMethod.class);
				if (method != null) method.onNewPage(new NewPageParameter(url));
				// Prefers the bottom activity of ActivityStack as launch context; when it returns
				// null the application context from AppContextHolder is used.
				ContextWrapper context = ActivityStack.getInstance().bottomActivity();
				if (context == null) context = AppContextHolder.getContext();
				WebViewRegistry.getLauncher().open(context, url);
			}
		});
	}

	/**
	 * 跳转新页面，该页面可以进行web容器的相关操作
	 *
	 * @param json 新页面参数json
	 */
	@JavascriptInterface
	public void newPageWithParameter(final String json) {
		Logger.info(LogModule.WEBVIEW, "json: [%s]", json);
		// Parsed on the calling bridge thread, before execute, so malformed JSON is caught here
		// with a warning and nothing is scheduled.
		final NewPageParameter parameter = JsonUtils.parseObject(json, NewPageParameter.class);
		if (parameter != null) execute(new Runnable() {
			@Override
			public void run() {
				if (!canPerformClickAction("PageJSInterface.newPageWithParameter")) return;
				PageJSMethod method = findJSMethod(PageJSMethod.class);
				if (method != null) method.onNewPage(parameter);
				ContextWrapper context = ActivityStack.getInstance().bottomActivity();
				if (context == null) context = AppContextHolder.getContext();
				// Unlike newPage, this goes through shareContent and passes the parsed url, type
				// and id rather than a bare url.
				WebViewRegistry.getLauncher().shareContent(context, parameter.getUrl(), parameter.getType(), parameter.getId());
			}
		});
		else Logger.warn(LogModule.WEBVIEW, "Parse json error");
	}

	/**
	 * 关闭指定id的页面
	 *
	 * @param json 关闭的页面id数组，如：["1"]
	 */
	@JavascriptInterface
	public void popById(final String json) {
		Logger.info(LogModule.WEBVIEW, "json: [%s]", json);
		// Expects a JSON array of strings: ["1"] parses to a one-item list passed unchanged to
		// addHistoryUrls; unparseable input gives null and only a warning.
		final List<String> ids = JsonUtils.parseArray(json, String.class);
		if (ids != null) execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.addHistoryUrls(ids);
			}
		});
		else Logger.warn(LogModule.WEBVIEW, "Parse json error");
	}

	/**
	 * 删除指定type的网页
	 *
	 * @param json 关闭的type数组，如：["a", "b"]
	 */
	@JavascriptInterface
	public void popByType(final String json) {
		Logger.info(LogModule.WEBVIEW, "关闭指定页面json: [%s]", json);
		// For ["a", "b"] the two-item list goes to setHistoryUrls; a null parse result is logged
		// and nothing is scheduled.
		final List<String> types = JsonUtils.parseArray(json, String.class);
		if (types != null) execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.setHistoryUrls(types);
			}
		});
		else Logger.warn(LogModule.WEBVIEW, "Parse json error");
	}

	/**
	 * 关闭本页面
	 *
	 * @param isRefresh 是否刷新
	 */
	@JavascriptInterface
	public boolean pop(final boolean isRefresh) {
		Logger.info(LogModule.WEBVIEW, "pop: [%s]", isRefresh);
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				// Does nothing when no controller is attached; otherwise handleBack receives the
				// refresh flag as sent.
				if (controller != null) controller.handleBack(isRefresh);
			}
		});
		// Returns true at once, before the Runnable has run, so the result never tells the script
		// whether the page was actually closed.
		return true;
	}

	/**
	 * 关闭除id外的页面
	 *
	 * @param id 保留的页面
	 */
	@JavascriptInterface
	public void popExcludeId(final String id) {
		Logger.info(LogModule.WEBVIEW, "id: [%s]", id);
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.setTitle(id);
			}
		});
	}

	/**
	 * 关闭除type外的页面
	 *
	 * @param type 保留的页面
	 */
	@JavascriptInterface
	public void popExcludeType(final String type) {
		Logger.info(LogModule.WEBVIEW, "type: [%s]", type);
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.evaluateScript(type);
			}
		});
	}

	/**
	 * web回到指定type的原生页面
	 *
	 * @param type 关闭的页面
	 */
	@JavascriptInterface
	public void popByTypeOther(final String type) {
		Logger.info(LogModule.WEBVIEW, "type: [%s]", type);
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.openUrlInNewWindow(type);
			}
		});
	}

	/**
	 * 关闭所有页面
	 */
	@JavascriptInterface
	public void popAll() {
		Logger.info(LogModule.WEBVIEW, "");
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.showProgress();
			}
		});
	}

	/**
	 * 回到主页面
	 */
	@JavascriptInterface
	public void popToMainPage() {
		Logger.info(LogModule.WEBVIEW, "");
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.hideErrorView();
			}
		});
	}

	/**
	 * 回到“我的”页面
	 */
	@JavascriptInterface
	public void popToMePage() {
		Logger.info(LogModule.WEBVIEW, "");
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.showErrorView();
			}
		});
	}

	/**
	 * 设置是否全屏
	 *
	 * @param isFullScreen 是否全屏
	 */
	@JavascriptInterface
	public void setFullScreen(final boolean isFullScreen) {
		Logger.info(LogModule.WEBVIEW, "fullScreen: [%s]", isFullScreen);
		// The activity is fetched on the calling thread and captured; if there is none, no work is
		// scheduled.
		final FragmentActivity activity = getActivity();
		if (activity != null)
			execute(new Runnable() {
				@Override
				public void run() {
					DevicesUtils.setFullScreen(activity, isFullScreen);
				}
			});
	}

	@Override
	public void onControllerStart(WebViewHost controller) {
		// The base handling runs before PageJSMethod.onStart is raised; a missing listener is
		// simply skipped.
		super.onControllerStart(controller);
		PageJSMethod method = findJSMethod(PageJSMethod.class);
		if (method != null) method.onStart();
	}

	/**
	 * Dialog shown by showLayer; it keeps only a weak link to its PageJSInterface so an open
	 * dialog does not hold the bridge alive, and it reports its closing to PageJSMethod.
	 */
	public static class LayerDialogFragment extends SimpleDialogFragment {

		/**
		 * Starts as an empty reference so an instance built without a page still has a non-null
		 * WeakReference to query.
		 */
		private WeakReference<PageJSInterface> pageRef = new WeakReference<>(null);

		/**
		 * The framework needs this no-argument constructor to recreate the fragment; such an
		 * instance keeps the empty reference, so its dismissal notifies nobody.
		 */
		public LayerDialogFragment() {}

		/**
		 * Lint's ValidFragment warning is suppressed for this extra constructor, which the
		 * framework does not use when it rebuilds the fragment.
		 */
		@SuppressLint("ValidFragment")
		public LayerDialogFragment(PageJSInterface page) {
			pageRef = new WeakReference<PageJSInterface>(page);
		}

		@Override
		protected boolean shouldCancelOnTouchOutside() {
			// Reads the flag stored by showLayerView, returning true when the key is absent.
			return getArguments().getBoolean("cancelable", true);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// onLayerDismissed is raised on every dismissal, whether closeLayer or the user closed
			// the dialog.
			super.onDismiss(dialog);
			PageJSMethod method = getJsMethod();
			if (method != null) method.onLayerDismissed();
		}

		private PageJSMethod getJsMethod() {
			// Yields null once the PageJSInterface has been garbage collected or was never
			// supplied, in which case no listener is looked up.
			PageJSInterface page = pageRef.get();
			if (page != null) return page.findJSMethod(PageJSMethod.class);
			return null;
		}
	}
}
