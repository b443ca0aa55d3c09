/*
 * Exposes PDF actions to JavaScript in a WebView: opening a downloaded PDF, opening the download
 * screens, checking which PDFs are already saved, and opening the upload screen. Each method
 * parses its JSON argument into a parameter model. The void methods hand their work to the base
 * class's execute, while the two existence checks run directly and return strings to the page.
 * Local PDF paths are built as the download folder plus pdfName_code.pdf and must pass
 * isInDownloadDir before they are used.
 */
package cn.valvofen.lib.pdf.jsinterface;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.lib.pdf.PdfRegistry;
import cn.valvofen.lib.pdf.model.GotoDownPdfJSParameter;
import cn.valvofen.lib.pdf.model.GotoPDFReaderJSParameter;
import cn.valvofen.lib.pdf.model.PdfExistsJSParameter;
import cn.valvofen.lib.pdf.model.goDownPageJSParameter;
import cn.valvofen.lib.pdf.upload.FileUploadActivity;
import cn.valvofen.lib.pdf.view.DownBidFileActivity;
import cn.valvofen.lib.pdf.view.DownFileActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * pdf相关web接口
 */
@Keep
public class PDFJSInterface extends SimpleJSInterface {

    /**
     * Base folder for downloaded PDFs, the app's files/file_download where the download screens
     * save. The methods below build paths with this prefix, and isInDownloadDir compares against it.
     */
    private static String downloadDir() {
        return FileUtils.getDir(AppContextHolder.get(), "file_download").getAbsolutePath() + File.separator;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes .. segments and follows symbolic
     * links, then requires the target to lie strictly below the base. Example: a name of ../../x
     * resolves outside the folder and returns false. Comparing against base plus separator also
     * rejects a sibling such as file_download2, and the folder itself. Any IOException while
     * resolving yields false.
     */
    private static boolean isInDownloadDir(String path) {
        try {
            String base = new File(downloadDir()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 打开Pdf文件
     */
    @JavascriptInterface
    public void gotoPDFReader(final String json) {
        Logger.info(LogModule.PDF, "打开pdf" + "json: [%s]", json);
        execute(new Runnable() {
            @Override
            public void run() {
                GotoPDFReaderJSParameter parameter = JsonUtils.parseObject(json, GotoPDFReaderJSParameter.class);
                // A null parameter leaves the path null, and the && order below then skips
                // isInDownloadDir, because new File(null) would throw.
                String pdfPath = parameter == null ? null
                        : downloadDir()+parameter.getPdfName()+"_"+parameter.getProjectCode()+".pdf";
                if (parameter != null && parameter.isValid() && isInDownloadDir(pdfPath)) {
                    // Hands the title, local path, size and URL to the detail callback registered
                    // in PdfRegistry.
                    PdfRegistry.getProvider().getDetailCallback().showDetail(parameter.getTitle(),pdfPath,parameter.getSize(),parameter.getUrl());
                } else {
                    Logger.warn(LogModule.PDF, "参数不合法");
                }
            }
        });
    }

    @JavascriptInterface
    public void goDownPage(final String json){
        Logger.info(LogModule.PDF, "去下载页面" + "json: [%s]", json);
        execute(new Runnable() {
            @Override
            public void run() {
                goDownPageJSParameter parameter = JsonUtils.parseObject(json, goDownPageJSParameter.class);
                if (parameter != null && parameter.isValid()) {
                    Activity currentActivity = ActivityStack.getInstance().currentActivity();
                    // The extras are read by key name, so the keys here must match those
                    // DownBidFileActivity reads.
                    Intent intent = new Intent(getActivity(), DownBidFileActivity.class);
                    intent.putExtra("title",parameter.getTitile());
                    intent.putExtra("bidCode",parameter.getBidCode());
                    intent.putExtra("telephone",parameter.getTelephone());
                    intent.putExtra("type",parameter.getType());
                    currentActivity.startActivity(intent);
                } else {
                    Logger.warn(LogModule.PDF, "参数不合法");
                }
            }
        });
    }

    @JavascriptInterface
    public void goDownPDF(final String json){
        Logger.info(LogModule.PDF, "下载pdf" + "json: [%s]", json);
        execute(new Runnable() {
            @Override
            public void run() {
                GotoDownPdfJSParameter parameter = JsonUtils.parseObject(json, GotoDownPdfJSParameter.class);
                if (parameter != null && parameter.isValid()) {
                    Activity currentActivity = ActivityStack.getInstance().currentActivity();
                    // pdf_name and projectCode are the same two values that gotoPDFReader and
                    // getPdfExists join into the local file name.
                    Intent intent = new Intent(getActivity(), DownFileActivity.class);
                    intent.putExtra("title",parameter.getTitle());
                    intent.putExtra("url",parameter.getUrl());
                    intent.putExtra("size",parameter.getSize());
                    intent.putExtra("pdf_id",parameter.getPdf_id());
                    intent.putExtra("end_time",parameter.getEnd_time());
                    intent.putExtra("pdf_name",parameter.getPdfName());
                    intent.putExtra("projectCode",parameter.getProjectCode());
                    currentActivity.startActivity(intent);
                } else {
                    Logger.warn(LogModule.PDF, "参数不合法");
                }
            }
        });
    }

    /**
     * Runs synchronously because its result goes straight back to JavaScript. It returns the
     * string true only when the parsed name maps to an existing file inside the download folder,
     * and false on null input, a missing file or any exception.
     */
    @JavascriptInterface
    public String getPdfExists(String json){
        try {
            Logger.info(LogModule.PDF, "getPdfExistsJson: [%s]", json);
            GotoPDFReaderJSParameter parameter = JsonUtils.parseObject(json, GotoPDFReaderJSParameter.class);
            if (parameter != null) {
                String pdfPath = downloadDir()
                        + parameter.getPdfName() + "_" + parameter.getProjectCode() + ".pdf";
                boolean isExists = isInDownloadDir(pdfPath) && FileUtils.exists(pdfPath);
                Logger.info(LogModule.PDF, "pdf是否存在: [%s]", "" + isExists);
                if (isExists) {
                    return "true";
                }
            } else {
                Logger.warn(LogModule.PDF, "参数不合法");
            }
        }catch (Exception e){

        }
        return "false";
    }

    @JavascriptInterface
    public String getPdfListExists(String json){

        try {
            Logger.info(LogModule.PDF, "获取pdf列表: %s", json);
            List<PdfExistsJSParameter> list = JsonUtils.parseArray(json, PdfExistsJSParameter.class);
            if (list != null) {
                if (list != null && list.size() > 0){
                    for (int i = 0; i < list.size(); i++) {
                        String pdfPath = downloadDir()
                                       + list.get(i).getPdfName() + "_" + list.get(i).getPdfId() + ".pdf";
                        boolean isExists = isInDownloadDir(pdfPath) && FileUtils.exists(pdfPath);
                        list.get(i).setIsExists(isExists);
                    }
                    String jsonRet = JsonUtils.toJsonString(list);
                    Logger.info(LogModule.PDF, "pdf集合查询返回: %s",  "" + jsonRet);
                    return jsonRet;
                }
            } else {
                Logger.warn(LogModule.PDF, "参数不合法");
            }
        }catch (Exception e){

        }
        return "";
    }

    @JavascriptInterface
    public void uploadFile(String json){
        Logger.info(LogModule.PDF, "上传文件json: [%s]", json);
        execute(new Runnable() {
            @Override
            public void run() {
               // The JSON argument is only logged; the upload screen is started from the activity
               // on top of ActivityStack.
               Activity currentActivity = ActivityStack.getInstance().currentActivity();
                currentActivity.startActivity(new Intent(currentActivity,FileUploadActivity.class));
            }
        });
    }
}
