/*
 * Shows one PDF in a full-screen reader. A url starting with http is downloaded first, and any
 * other url is used as a local file path. The content view is created only on the container's
 * first pre-draw. localPath is the hand-off: whichever of the download callback and the first
 * pre-draw comes second finds both the view and the path set, and opens the file. An empty url or
 * a failed download shows a tap-to-retry error view, and the toolbar offers back and a system
 * share of the local file.
 */
package cn.valvofen.lib.pdf.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.dialog.SharePdfBottomDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.valvofen.lib.photo.easyphotos.utils.FastClick;
import cn.talrolor.lib.widget.errorview.ErrorView;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.pdf.R;
import cn.valvofen.lib.pdf.download.DownloadCallback;
import cn.valvofen.lib.pdf.download.PdfDownloader;

import com.dianju.showpdf.DJContentView;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DianJuPDFReaderActivity extends FragmentActivity {

	private String url ;
	
	private DJContentView contentView ;
	private ErrorView errorView ;
	private String title ;
	private FrameLayout container;
	private String localPath;
	private String size;
	private String downUrl;

    private SharePdfBottomDialog shareDialog;

	/**
	 * True from initContainer until the first pre-draw pass, so the content view is built once
	 * even though the listener stays registered and runs before every draw.
	 */
	private boolean awaitingFirstDraw;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DevicesUtils.setupWindow(this);
		setContentView(R.layout.lib_pdf_reader);
		// Order matters here: the title must be read before initViews shows it, and errorView must
		// exist before loadPdf changes its visibility. Any exception is printed, and the screen
		// stays as far as it got.
		try {
			readIntentParams();
			initViews();
			initErrorView();
			initContainer();
			loadPdf();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		ImageView shareBtn = (ImageView) findViewById(R.id.layout_toolbar_iv_share);
		ImageView backBtn = (ImageView) findViewById(R.id.layout_toolbar_iv_back);
		BlodTextview titleTv = (BlodTextview) findViewById(R.id.layout_toolbar_tv_title);
		titleTv.setText(title);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FastClick.isFastClick()) {
					return;
				}
				// The argument is used as a file path, so the local path of the PDF is passed.
				// Any failure is logged inside shareImage.
				shareImage(localPath);
			}
		});
	}


	public void shareImage(String size) {
		try {
			// The analytics event with its three fixed labels is recorded before the share intent
			// is built, so it is counted even when the share then fails.
			HashMap<String, String> maps = new HashMap<>();
			maps.put("ContentName", "采购文件");//内容名称
			maps.put("ContentType", "文件");//内容类型
			maps.put("ShareMedia", "系统分享");//分享渠道
			UMengManager.getInstance().addClickTypeSuccessNumber("btn_app_share", maps);
			// The file is exposed through the FileProvider whose authority is the package name
			// plus .fileProvider. A null path, or a path outside the provider's roots, throws
			// here, and the catch below logs it.
			Uri uri = FileProvider.getUriForFile(
					this, AppContextHolder.getContext().getApplicationInfo().packageName + ".fileProvider",
					new File(size));
			Log.d("share", "uri:" + uri);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("*/*");//此处可发送多种文件
			startActivity(Intent.createChooser(intent, "分享到"));
		} catch (Exception e) {
			Log.e("share", "share failed", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to UMShareAPI so the share SDK sees them.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * 读取Intent参数
	 */
	private void readIntentParams() {
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		size=getIntent().getStringExtra("size");
		downUrl=getIntent().getStringExtra("down_url");
		Logger.info(LogModule.PDF, "intent parameter, title: [%s], url: [%s]", title, url);
	}

	/**
	 * 加载PDF
	 */
	private void loadPdf() {
		errorView.setVisibility(View.GONE);
		// A null or empty url shows the error view at once. Retrying then only shows it again,
		// because the url never changes.
		if(StringUtils.isNotEmpty(url)) {
			// Both http and https urls are downloaded. Anything else is stored as localPath and
			// opened later by the pre-draw listener.
			if(url.startsWith("http")) {
				// 下载网络PDF后打开
				PdfDownloader.download(url, new ActivityLoadCallback(this));
			}
			else {
				// 加载本地文件
				localPath = url;
			}
		}
		else {
			errorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化容器
	 */
	private void initContainer() {
		awaitingFirstDraw = true;
		container = (FrameLayout) findViewById(R.id.lib_pdf_reader_container_fl);
		container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// On the first pass the view is created, opened if localPath is already known, and
				// only then attached. Returning true lets every draw go ahead.
				if(awaitingFirstDraw) {
					awaitingFirstDraw = false;

					contentView = new DJContentView(DianJuPDFReaderActivity.this);
					contentView.setPageSplitColor(Color.parseColor("#F6F8FB"));
					contentView.setBackgroundColor(Color.parseColor("#F6F8FB"));
					contentView.freshPDF();

					if(StringUtils.isNotEmpty(localPath)) {
						openPdf();
					}

					container.addView(contentView);
				}

				return true;
			}
		});
	}

	/**
	 * 打开PDF
	 */
	private void openPdf() {
		// Before the first pre-draw this does nothing, and the pre-draw listener opens localPath
		// itself once it creates the view.
		if(contentView != null) {
			contentView.openFile(localPath);
		}
	}


	/**
	 * 初始化错误页面
	 */
	private void initErrorView() {
		errorView = new ErrorView(this);
		errorView.setText("加载失败,请点击屏幕重试");
		errorView.setVisibility(View.GONE);
		// The error view fills the other frame so it covers the reader when visible. Retry re-runs
		// loadPdf, which hides the error view first.
		errorView.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重试
				loadPdf();
			}
		});

		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.lib_pdf_reader_other_fl);
		viewGroup.addView(errorView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void finish() {
		super.finish();

		// Called after super.finish so this pair replaces the default exit animation, including
		// when the back button closes the screen.
		overridePendingTransition(R.anim.lib_widget_push_right_in, R.anim.lib_widget_push_right_out);
	}

	@Override
	protected void onDestroy() {
		// The view is released before super.onDestroy and the field is cleared, so a late openPdf
		// call does nothing.
		if(contentView != null) {
			contentView.saveFile("");
			contentView.disposeResource();
			contentView = null;
		}

		super.onDestroy();
	}

	/**
	 * Holds the activity weakly so a pending download does not keep a closed screen reachable. A
	 * collected or destroyed activity drops the result.
	 */
	private static class ActivityLoadCallback implements DownloadCallback {
		private WeakReference<DianJuPDFReaderActivity> activityRef;

		public ActivityLoadCallback(DianJuPDFReaderActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onResult(boolean result, String message, File file) {
			final DianJuPDFReaderActivity activity = activityRef.get();
			if(activity == null || activity.isDestroyed()) {
				// ignore
				return;
			}

			// On failure only the error view is shown, and tapping it starts a fresh download.
			if(result) {
				activity.localPath = file.getAbsolutePath();
				activity.openPdf();
			}
			else {
				// show error view
				activity.errorView.setVisibility(View.VISIBLE);
			}
		}
	}
}
