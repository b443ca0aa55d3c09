/*
 * Wraps one cancel or one dismiss listener, so the dialog holds the wrapper rather than the
 * listener. register creates a wrapper for one delegate, and the dialog calls onCancel or
 * onDismiss, which forward only while a delegate is set. unregister drops the reference, so later
 * callbacks do nothing.
 */
package cn.talrolor.lib.util.compatible;

import android.content.DialogInterface;

/**
 * 可解除的 Dialog 监听包装: unregister() 之后不再持有也不再转发给原监听,
 * 避免 Dialog 通过监听长期引用 Fragment.
 */
public final class DialogListenerRegistry implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    private DialogInterface.OnCancelListener cancelDelegate;
    private DialogInterface.OnDismissListener dismissDelegate;

    private DialogListenerRegistry() {
    }

    public static DialogListenerRegistry register(DialogInterface.OnCancelListener delegate) {
        DialogListenerRegistry registry = new DialogListenerRegistry();
        // Each wrapper holds one kind of listener; its other callback is a no-op.
        registry.cancelDelegate = delegate;
        return registry;
    }

    public static DialogListenerRegistry register(DialogInterface.OnDismissListener delegate) {
        DialogListenerRegistry registry = new DialogListenerRegistry();
        registry.dismissDelegate = delegate;
        return registry;
    }

    public void unregister() {
        // Both are cleared, so the wrapper can stay on the dialog without reaching the original
        // listener.
        cancelDelegate = null;
        dismissDelegate = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelDelegate != null) {
            cancelDelegate.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissDelegate != null) {
            dismissDelegate.onDismiss(dialog);
        }
    }
}
