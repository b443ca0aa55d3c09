/*
 * Web view screen that builds its content immediately in a visible container and plays a
 * right-push animation when it closes.
 */
package cn.talrolor.lib.webview.core.activity;

import cn.talrolor.lib.webview.core.R;

public class DefaultWebViewActivity extends AbstractWebViewActivity {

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
        // The transition override comes right after finish so that it applies to this exit.
        super.finish();
        overridePendingTransition(R.anim.lib_widget_push_right_in, R.anim.lib_widget_push_right_out);
    }
}
