/*
 * Web view screen with immediate initialization, a visible container and a right-push exit
 * animation, behaving the same as the default screen.
 */
package cn.talrolor.lib.webview.core.activity;

import cn.talrolor.lib.webview.core.R;

public class LandScapeActivity extends AbstractWebViewActivity {
    @Override
    protected boolean isContainerVisible() {
        return true;
    }

    @Override
    protected boolean isInitDeferred() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.lib_widget_push_right_in, R.anim.lib_widget_push_right_out);
    }
}
