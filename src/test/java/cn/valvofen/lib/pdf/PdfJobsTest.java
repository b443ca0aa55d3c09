/*
 * Tests the "appPDF" bridge of an H5 page and the screens it starts: bid-file lists downloaded
 * through FileDownloader, a single-file download screen, the PDF reader, sharing and uploading.
 * start() resets FileDownloader and wires its service by hand before each test. bridge() opens the
 * page and returns the bridge; next() builds whichever screen was started last and checks its
 * class; await() polls a condition for up to 15 s while running the main looper. Files are
 * published to the portal with BidFiles.publish, and downloaded bytes are compared with
 * PortalServer.STATE.file for the same id.
 */
package cn.valvofen.lib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.lib.pdf.jsinterface.PDFJSInterface;
import cn.valvofen.lib.pdf.upload.FileUploadActivity;
import cn.valvofen.lib.pdf.view.DianJuPDFReaderActivity;
import cn.valvofen.lib.pdf.view.DownBidFileActivity;
import cn.valvofen.lib.pdf.view.DownFileActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dianju.showpdf.DJContentView;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import portal.BidFiles;
import portal.PortalServer;

/**
 * The appPDF bridge (registered by PdfModule at the app's start) called on an H5 page as the page would, the screens
 * it opens, and the downloads from the portal stand-in's bid-file lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PdfJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    /**
     * The app's VersionNode sets FileDownloader up at the start; Android starts its service when the app binds it,
     * the host does not, so the test does. The host keeps FileDownloader's binding from an earlier test's app, where
     * a new process starts without one: it is let go first.
     */
    @Before
    public void start() {
        // Closes screens from an earlier test, so the next started activity is one this test
        // caused.
        ActivityStack.getInstance().finishAll();
        if (FileDownloadHelper.getAppContext() != null) {
            FileDownloader.getImpl().unBindService();
        }
        // Set up again with this test's Application, after any earlier binding was released above.
        FileDownloader.setup(app);
        com.liulishuo.filedownloader.util.FileDownloadLog.NEED_LOG = true;
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // The service is built and its binder taken straight from onBind.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get()
                .onBind(intent);
        // Makes the app's bindService for this intent hand back the binder built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        // one JVM holds both ends of FileDownloader's message flow, which Android keeps in two processes: the
        // service has just taken it, the app's end is put back
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // A fresh user id per test, so a download recorded under the current user cannot come from
        // an earlier test.
        UserSession.setUserId("u-" + System.nanoTime());
    }

    private PDFJSInterface bridge() {
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/bid/detail"));
        Activity page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        ShadowLooper.idleMainLooper();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        // The bridge object the page's script would call as appPDF.
        return (PDFJSInterface) shadowOf(webView).getJavascriptInterface("appPDF");
    }

    /** The screen the app started last, built and shown. */
    private <T extends Activity> T next(Class<T> screen) {
        // Running the looper first records a start that was only posted; the class check fails if
        // some other screen was started.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        // A 15 s wall-clock deadline; the failure message names what was awaited, and each round
        // advances the app clock by 20 ms.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the view is not VISIBLE, so a hidden label differs from an empty one;
        // the no-network test depends on this.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String localPath(Context context, JSONObject entry) {
        // The save name is "pdfName_pdfId" passed to getFileSavePath, so list downloads are found
        // by the same path the screen uses.
        return DownBidFileActivity.getFileSavePath(context, entry.getString("pdfName") + "_" + entry.getString("pdfId"));
    }

    /** What the reader shows, once its view is there. */
    private static String shown(DianJuPDFReaderActivity reader) throws Exception {
        ViewGroup container = reader.findViewById(R.id.lib_pdf_reader_container_fl);
        // The reader adds its content view only after it starts, and that view adds the file's
        // page later, so each is awaited in turn.
        await("the reader's view", () -> container.getChildCount() > 0);
        ViewGroup pages = (ViewGroup) ((DJContentView) container.getChildAt(0)).getChildAt(0);
        await("the file", () -> pages.getChildCount() > 0);
        // Robolectric's PdfRenderer cannot open a file: the view says so, naming the file it was given
        return ((TextView) pages.getChildAt(0)).getText().toString();
    }

    @Test
    public void aBidsFileListShowsItsRowsDownloadsOneAndAllAndViewOpensTheReader() throws Exception {
        JSONObject[] files = new JSONObject[12];
        for (int i = 0; i < files.length; i++) {
            // Twelve files with the last argument cycling 1, 2, 3, 1…; the list holds more rows
            // than fit on the screen.
            files[i] = BidFiles.publish("getBidFileList", "B-list", "招标文件第" + (i + 1) + "册", 1 + i % 3);
        }
        bridge().goDownPage("{\"bidCode\":\"B-list\",\"type\":\"0\",\"titile\":\"某道路工程招标文件\"}");
        DownBidFileActivity screen = next(DownBidFileActivity.class);
        RecyclerView list = screen.findViewById(R.id.lib_bid_down_rv);
        await("the rows", () -> list.getChildCount() > 0);
        // The adapter counts all 12 rows, though only the visible ones have child views.
        assertEquals(12, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("招标文件第1册", text(first, R.id.lib_pdf_down_title));
        assertEquals(files[0].getString("size"), text(first, R.id.lib_pdf_down_size));
        assertEquals("未下载", text(first, R.id.lib_pdf_down_type));
        // A screenshot of the list before any download.
        save(screen, "pdf-bid-files");

        // one row: its ring downloads it, then "view" shows
        first.findViewById(R.id.lib_pdf_down_pb).performClick();
        await("row 1", () -> "已下载".equals(text(first, R.id.lib_pdf_down_type)));
        assertEquals("查看", text(first, R.id.lib_pdf_down_look));
        // The saved file matches the portal's bytes for that id.
        assertArrayEquals(PortalServer.STATE.file(files[0].getString("pdfId")), Files.readAllBytes(new File(localPath(screen, files[0])).toPath()));

        // all: every other file, rows off the screen too
        Thread.sleep(2100);
        TextView all = screen.findViewById(R.id.lib_pdf_down_bid_tv);
        all.performClick();
        // While the downloads run, the button reads "pause all", and it switches back when every
        // file is done.
        assertEquals("全部暂停", all.getText().toString());
        await("all files", () -> "全部下载".equals(all.getText().toString()));
        for (JSONObject file : files) {
            assertTrue(new File(localPath(screen, file)).length() > 0);
        }
        // Off-screen rows have no view holder until the list scrolls to them.
        list.scrollToPosition(11);
        await("the last row", () -> list.findViewHolderForAdapterPosition(11) != null);
        assertEquals("已下载", text(list.findViewHolderForAdapterPosition(11).itemView, R.id.lib_pdf_down_type));

        list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.lib_pdf_down_look).performClick();
        DianJuPDFReaderActivity reader = next(DianJuPDFReaderActivity.class);
        // The reader gets the local path of the file, not its address.
        assertEquals(localPath(screen, files[11]), reader.getIntent().getStringExtra("url"));
        assertEquals(new File(localPath(screen, files[11])).getName() + " 无法显示", shown(reader));
    }

    @Test
    public void aSingleDownloadWithAnEndTimePostsItsStatusAndGetPdfExistsFollowsIt() throws Exception {
        JSONObject file = BidFiles.publish("getBidResultFileList", "B-one", "中标公告", 2);
        PDFJSInterface bridge = bridge();
        String name = "{\"pdfName\":\"中标公告\",\"projectCode\":\"P-1\"}";
        // The bridge answers with the strings "true" and "false"; nothing is saved yet.
        assertEquals("false", bridge.getPdfExists(name));

        JSONObject page = new JSONObject();
        page.put("title", "中标公告");
        page.put("url", file.getString("pdfUrl"));
        page.put("size", file.getString("size"));
        page.put("pdf_id", "P-1");
        // The end time is shown on the screen reformatted as a date with a zero-padded month, as
        // the next assertion checks.
        page.put("end_time", "2031-6-30 18:00:00");
        page.put("pdfName", "中标公告");
        page.put("projectCode", "P-1");
        bridge.goDownPDF(page.toJSONString());
        DownFileActivity screen = next(DownFileActivity.class);
        assertEquals("文件将在2031-06-30后无法下载", ((TextView) screen.findViewById(R.id.app_down_down_time)).getText().toString());
        screen.findViewById(R.id.down_file_bt).performClick();
        // peek leaves the start recorded, so next() can still take it.
        await("the reader", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The portal records the download under the current user's id.
        assertTrue(BidFiles.downloads("P-1").contains(UserSession.getUserId()));
        // The download screen finishes itself once the reader is started.
        assertTrue(screen.isFinishing());
        DianJuPDFReaderActivity reader = next(DianJuPDFReaderActivity.class);
        String path = reader.getIntent().getStringExtra("url");
        // Saved under filesDir/file_download as "<pdfName>_<id>.pdf", here with pdfName "中标公告" and
        // id "P-1".
        assertEquals(new File(app.getFilesDir(), "file_download/中标公告_P-1.pdf").getAbsolutePath(), path);
        assertEquals("中标公告_P-1.pdf 无法显示", shown(reader));
        // share: the file goes to the chooser through the app's FileProvider
        Thread.sleep(2100);
        reader.findViewById(R.id.layout_toolbar_iv_share).performClick();
        // Sharing starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream uri points at the app's FileProvider authority, and the bytes read through it
        // match the portal's file.
        assertEquals("com.gardevik.xzhyz.fileProvider", stream.getAuthority());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(PortalServer.STATE.file(file.getString("pdfId")), cn.talrolor.lib.util.file.FileUtils.readBytes(in));
        }

        assertEquals("true", bridge.getPdfExists(name));
        // The answer is a JSON array in the order of the request, each entry with isExists; only
        // P-1 was downloaded.
        JSONArray exists = JSON.parseArray(bridge.getPdfListExists(
                "[{\"pdfName\":\"中标公告\",\"pdfId\":\"P-1\"},{\"pdfName\":\"中标公告\",\"pdfId\":\"P-2\"}]"));
        assertTrue(exists.getJSONObject(0).getBooleanValue("isExists"));
        assertFalse(exists.getJSONObject(1).getBooleanValue("isExists"));

        // the finished screen's "view" opens the file at once; the page's reader call opens the same file
        assertEquals("查看文件", ((TextView) screen.findViewById(R.id.down_file_bt)).getText().toString());
        screen.findViewById(R.id.down_file_bt).performClick();
        assertEquals(path, shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        bridge.gotoPDFReader("{\"title\":\"中标公告\",\"pdfName\":\"中标公告\",\"projectCode\":\"P-1\"}");
        assertEquals(path, next(DianJuPDFReaderActivity.class).getIntent().getStringExtra("url"));
        // A pdfName that climbs out of the download directory starts no reader.
        bridge.gotoPDFReader("{\"title\":\"x\",\"pdfName\":\"../../shared_prefs/x\",\"projectCode\":\"P-1\"}");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutATypeThePageGetsTheQuestionsListAndWithoutNetworkTheListSaysSo() throws Exception {
        BidFiles.publish("getBidQuestionsFileList", "B-q", "答疑文件", 1);
        // Without a "type" the page gets the questions list.
        bridge().goDownPage("{\"bidCode\":\"B-q\"}");
        DownBidFileActivity screen = next(DownBidFileActivity.class);
        RecyclerView list = screen.findViewById(R.id.lib_bid_down_rv);
        await("the rows", () -> list.getChildCount() > 0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("答疑文件", text(row, R.id.lib_pdf_down_title));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are cleared and the change is broadcast, as the system would on
        // losing the network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("没有找到网络", ShadowToast.getTextOfLatestToast());
        // Clicking with no network shows the waiting label, and the normal status label is hidden,
        // so text() returns null.
        row.findViewById(R.id.lib_pdf_down_pb).performClick();
        assertEquals("等待网络...", text(row, R.id.lib_pdf_down_type_no_net));
        assertNull(text(row, R.id.lib_pdf_down_type));
    }

    @Test
    public void theReaderGivenAnAddressDownloadsItOnceAndUploadFileSendsTheChosenFile() throws Exception {
        JSONObject file = BidFiles.publish("getBidInquiryFileList", "B-r", "询标纪要", 2);
        String url = file.getString("pdfUrl");
        // Opened twice from the same address: the first open downloads, and the second reuses the
        // saved file.
        for (int open = 0; open < 2; open++) {
            PdfRegistry.getProvider().getDetailCallback().showDetail("询标纪要", url, file.getString("size"), url);
            // When given an address, the reader names the file by its pdfId.
            assertEquals(file.getString("pdfId") + " 无法显示", shown(next(DianJuPDFReaderActivity.class)));
        }
        // The trailing space keeps "/files/7" from also matching "/files/71"; exactly one GET
        // proves the file was downloaded once.
        assertEquals(1, PortalServer.STATE.calls.stream().filter(c -> c.startsWith("GET /files/" + file.getString("pdfId") + " ")).count());

        bridge().uploadFile("{}");
        FileUploadActivity upload = next(FileUploadActivity.class);
        upload.findViewById(R.id.lib_pdf_upload_choose_bt).performClick();
        // Choosing a file starts a system chooser for a result, which the test answers below.
        Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A small file in the cache dir starting with a PDF header, used as the user's choice.
        File chosen = new File(app.getCacheDir(), "报价单.pdf");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            out.write("%PDF-1.4 quote".getBytes("UTF-8"));
        }
        // Delivers the chosen file's uri as the chooser's OK result.
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        TextView result = upload.findViewById(R.id.lib_pdf_upload_result_tv);
        await("the upload", () -> result.getText().toString().startsWith("上传成功"));
        assertEquals("上传成功: 报价单.pdf", result.getText().toString());
    }

    /** The screen as a PNG in target/screens. */
    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 1080 × 1920 px is the configured 360 × 640 dp screen at xxhdpi's factor of 3.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory of the test run.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
