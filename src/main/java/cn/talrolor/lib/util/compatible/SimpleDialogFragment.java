/*
 * Extends the support DialogFragment so a caller can learn when the dialog is dismissed and, on
 * destruction, whether it ended canceled. The constructor wraps cancel and dismiss forwarding in
 * DialogListenerRegistry objects. onActivityCreated installs them on the dialog, and onDestroyView
 * detaches and unregisters them. showSafely is a show path that tolerates state loss: it resets
 * DialogFragment's private flags through reflection and then commits its own transaction.
 */
package cn.talrolor.lib.util.compatible;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.talrolor.lib.util.log.Logger;

import java.lang.reflect.Field;

public class SimpleDialogFragment extends DialogFragment {
    /**
     * Held once so showSafely can look up private fields declared on the support DialogFragment
     * itself; getClass() would point at the subclass, which does not declare them.
     */
    private final static Class dialogFragmentClass = DialogFragment.class;

    /**
     * Receives both onDismissed, from onDismiss, and onDismissResult, from onDestroy; null means
     * nobody is told.
     */
    private DismissCallback callback;

    public  interface DismissCallback{
        public void onDismissed(SimpleDialogFragment dialog);

        public void onDismissResult(SimpleDialogFragment dialog, boolean canceled);
    }

    /**
     * Both binders forward to this fragment's own onCancel and onDismiss, so overriding those
     * methods is how subclasses react to the dialog closing.
     */
    DialogListenerRegistry listenerBinder;
    private DialogListenerRegistry cancelBinder;
    /**
     * Read only in onDestroy; left false, every destruction is reported as canceled.
     */
    protected boolean keepResult = false;

    public SimpleDialogFragment() {
        // The anonymous listeners route the dialog's callbacks back into the fragment. They are
        // created here, before any dialog exists, and attached later in onActivityCreated.
        cancelBinder = DialogListenerRegistry.register(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface $instance) {
                Logger.warn("onCancel");
                SimpleDialogFragment.this.onCancel($instance);
            }
        });

        listenerBinder = DialogListenerRegistry.register(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface $instance) {
                Logger.info("onDismiss");
                SimpleDialogFragment.this.onDismiss($instance);
            }
        });
    }

    public void setCallback(DismissCallback callback) {
        this.callback = callback;
    }

    /**
     * Captured in onAttach and never cleared in this class, so getHostActivity can still return it
     * after getActivity() has gone null.
     */
    private FragmentActivity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity is kept; other context types leave hostActivity unchanged.
        if (context != null && context instanceof FragmentActivity) {
            hostActivity = (FragmentActivity) context;
        }
    }

    public FragmentActivity getHostActivity() {
        FragmentActivity ret = getActivity();
        if (ret != null) {
            return ret;
        }
        return hostActivity;
    }

    @Override
    public void onDestroy() {
        // Fires once per onDestroy. The dialog counts as canceled unless a subclass set
        // keepResult.
        if (callback != null) {
            callback.onDismissResult(this, !keepResult);
        }
        super.onDestroy();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * 通过反射重置显示状态,再以commitAllowingStateLoss()提交事务显示Fragment
     *
     * @param manager
     * @param tag
     */
    public void showSafely(FragmentManager manager, String tag) {
        // Each reflective write is tried separately; if a field is missing or inaccessible, the
        // stack trace is printed and the show still goes ahead.
        try {
            // Setting mDismissed false and mShownByMe true mirrors the bookkeeping
            // DialogFragment.show does itself, which is skipped here because this method commits
            // its own transaction.
            Field field = dialogFragmentClass.getDeclaredField("mDismissed");
            field.setAccessible(true);
            field.set(this, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field field = dialogFragmentClass.getDeclaredField("mShownByMe");
            field.setAccessible(true);
            field.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();// 开启事务
        // An already-added fragment is only made visible again; adding it a second time would
        // fail, so the tag is used only on first add.
        if (this.isAdded()) {
            ft.show(this);
        } else
            ft.add(this, tag);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
        // host has saved its state, at the cost of the change possibly being lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.info();
        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.info();
        super.onActivityCreated(savedInstanceState);
        // getDialog() is only used after super.onActivityCreated, at which point the fragment's
        // dialog is already built.
        getDialog().setOnCancelListener(cancelBinder);
        getDialog().setOnDismissListener(listenerBinder);
        // The same hook drives both flags, so with the default false, neither the back key nor a
        // touch outside can cancel the dialog.
        getDialog().setCancelable(shouldCancelOnTouchOutside());
        getDialog().setCanceledOnTouchOutside(shouldCancelOnTouchOutside());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.info("onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.info("onDismiss");
        super.onDismiss(dialog);
        // Runs after super.onDismiss, so the fragment has already handled its own dismissal when
        // the callback fires.
        if (callback != null) {
            callback.onDismissed(this);
        }
    }

    @Override
    public void onDestroyView() {
        Logger.info("onDestroyView");
        // Listeners are cleared before super.onDestroyView, so a dialog dismissal during view
        // teardown no longer reaches these wrappers.
        if (getDialog() != null) {
            getDialog().setOnCancelListener(null);
            getDialog().setOnDismissListener(null);
        }
        if (listenerBinder != null) {
            listenerBinder.unregister();
        }
        if (cancelBinder != null) {
            cancelBinder.unregister();
        }
        super.onDestroyView();
    }

    public boolean allowsCancel() {
        return true;
    }

    /**
     * Subclasses override this to make the dialog cancelable; it is applied in onActivityCreated.
     */
    protected boolean shouldCancelOnTouchOutside() {
        return false;
    }
}
