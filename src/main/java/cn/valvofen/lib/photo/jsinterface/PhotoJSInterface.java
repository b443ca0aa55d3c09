/*
 * Exposes photo selection and the project-witness page to WebView JavaScript. selectPicture parses
 * a JSON parameter, builds a PhotoPicker with this object as its callback, and opens the album,
 * the camera or a chooser. Activity results are forwarded to the most recent picker. Each outcome
 * comes back through onSelectPictureComplete, which hands it to the page's PhotoJSMethod.
 */
package cn.valvofen.lib.photo.jsinterface;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.lib.photo.activity.WitnessPhotoActivity;
import cn.valvofen.lib.photo.method.PhotoJSMethod;
import cn.valvofen.lib.photo.model.SelectPictureJSParameter;
import cn.valvofen.lib.photo.picker.PhotoPicker;
import cn.valvofen.lib.photo.picker.SelectPictureCallback;
import cn.valvofen.lib.resource.model.MediaCategory;
import cn.valvofen.lib.resource.model.OwnerType;
import cn.valvofen.lib.resource.model.ResourceItem;

@Keep
public class PhotoJSInterface extends SimpleJSInterface implements SelectPictureCallback {
    /**
     * Replaced by every selectPicture or takePhoto call, so only the latest picker receives
     * forwarded activity results.
     */
    private PhotoPicker photoManager;

    @JavascriptInterface
    public void selectPicture(final String json) {
        Logger.info(LogModule.PHOTO, "json: [%s]", json);
        this.execute(new Runnable() {
            @Override
            public void run() {
                // When the click check fails, it returns with no result sent back to JavaScript.
                if (!canPerformClickAction("PhotoJSInterface.selectPicture")) {
                    return;
                }

                SelectPictureJSParameter parameter = JsonUtils.parseObject(json, SelectPictureJSParameter.class);
                // A parse failure or a failed isValid is reported to the page as an unsuccessful
                // result with an empty payload, and no picker is created.
                if (parameter == null || parameter.isValid() == false) {
                    onSelectPictureComplete(false, "参数不合法", null);
                    return;
                }

                photoManager = new PhotoPicker(parameter.getResourceType(), parameter.getOwnerType(),
                        parameter.getUserId(), parameter.getCompanyId(), parameter.getBusinessType(),
                        PhotoJSInterface.this);

                // Values 2, 1 and 0 open the album, the camera and the chooser. Any other value,
                // for example 5, opens nothing and sends no result to the page.
                switch (parameter.getActionType()) {
                    case SelectPictureJSParameter.TYPE_SELECT_PHOTO:
                        photoManager.openAlbum(PhotoJSInterface.this.getActivity());
                        break;
                    case SelectPictureJSParameter.TYPE_TAKE_PHOTO:
                        photoManager.openCamera(PhotoJSInterface.this.getActivity());
                        break;
                    case SelectPictureJSParameter.TYPE_DEFAULT:
                        photoManager.show(PhotoJSInterface.this.getActivity());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @JavascriptInterface
    public void takePhoto() {
        this.execute(new Runnable() {
            @Override
            public void run() {
                // Uses a fixed private-resource, user-owned picker with empty ids. It skips JSON
                // parsing and isValid and always shows the chooser.
                photoManager = new PhotoPicker(MediaCategory.PRIVATE_RESOURCE, OwnerType.USER, "", "", "",
                        PhotoJSInterface.this);
                photoManager.show(PhotoJSInterface.this.getActivity());
            }
        });
    }

    /**
     * 前往项目见证页面
     */
    @JavascriptInterface
    public void goWitnessPage(String json) {
        Logger.info(LogModule.PHOTO, "项目见证页面json: [%s]", json);
        // Starts the page from the bottom activity on the stack, or from the application context
        // when the stack is empty.
        Context context = ActivityStack.getInstance().bottomActivity();
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        Intent intent = new Intent(context, WitnessPhotoActivity.class);
        intent.putExtra("json", json);
        // Registers this interface statically with WitnessPhotoActivity before launch, so the page
        // can report back to it.
        WitnessPhotoActivity.setCallback(this);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null until selectPicture or takePhoto has run. Results arriving before then go
        // only to the superclass.
        if (photoManager != null) {
            photoManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 选择图片完成（成功或失败）后的回调
     */
    @Override
    public void onSelectPictureComplete(boolean success, String message, ResourceItem result) {
        // Results that arrive after the WebView is detached are logged and dropped.
        if (isWebViewDetached()) {
            Logger.warn(LogModule.PHOTO, "WebView detached");
            return;
        }
        PhotoJSMethod photoCallback = findJSMethod(PhotoJSMethod.class);
        if (photoCallback != null) {
            // A null ResourceItem is sent as an empty string rather than as JSON.
            photoCallback.notifySelectPictureResult(success, message,
                    result != null ? result.toJson() : "");
        } else {
            Logger.warn(LogModule.PHOTO, "Can not find [PhotoJSMethod]");
        }
    }
}
