/*
 * Shows the CA center dialog over the current activity through a single shared instance, and turns
 * the user's answer into a navigation. When the user is unverified it opens either a unit-specific
 * H5 page or the generic authentication page. Otherwise it opens the CA change page or starts the
 * face-ID upload screen to register a CA.
 */
package cn.valvofen.lib.verify.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.dialog.CaCenterDialog;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.verify.personal.upload.UploadFaceIDActivity;

/**
 * 对外提供显示CaCenter的单例
 */
@Keep
public class ShowCaDialog {
    private static final ShowCaDialog INSTANCE = new ShowCaDialog();

    private ShowCaDialog() {
    }

    public static ShowCaDialog getInstance() {
        return INSTANCE;
    }

    /**
     * unitType and unitUrl only matter on the unverified branch, and caType only matters on the
     * other branch.
     */
    public void showCaCenterDialog(String caType, Integer unitType, String unitUrl) {
        final Activity activity = ActivityStack.getInstance().currentActivity();
        CaCenterDialog caCenterDialog = new CaCenterDialog(activity, "", "", new CaCenterDialog.CaCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean isUnverified) {
                if (isUnverified) {
                    // Only unitType 0 uses unitUrl, which must already carry a query string
                    // because "&isUnit=true" is appended. For example "/unit?id=1" becomes
                    // "/unit?id=1&isUnit=true" before DomainManager.getH5Url. A null or any other
                    // unitType opens the authentication page.
                    if (unitType != null && unitType == 0) {
                        WebViewRegistry.getLauncher().openUrl(activity, DomainManager.getH5Url(unitUrl + "&isUnit=true"));
                    } else {
                        WebViewRegistry.getLauncher().openUrl(activity, DomainManager.getH5Url("/authentication?wv_immersive=true&origin=CA"));
                    }
                } else {
                    // A non-empty caType opens the CA change page; a null or empty one starts
                    // UploadFaceIDActivity with the "type" extra "6".
                    if (caType != null && !StringUtils2.isEmpty(caType)) {
                        WebViewRegistry.getLauncher().openUrl(activity, DomainManager.getH5Url("/certificateDeal/select?type=caDealSelect&isUnit=false"));//更换ca
                    } else {
                        Intent intent = new Intent(activity, UploadFaceIDActivity.class);
                        intent.putExtra("type", "6");//重新注册ca
                        activity.startActivity(intent);
                    }
                }
                // The dialog is dismissed after every branch, once the navigation has been
                // started.
                dialog.dismiss();
            }
        });
        caCenterDialog.show();
    }
}
