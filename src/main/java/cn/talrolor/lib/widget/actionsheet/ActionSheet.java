/*
 * Bottom-anchored menu configured through Builder: the setters fill the builder, and show()
 * creates the fragment, gives it the builder and shows it under the tag actionSheet. onCreateView
 * reads the builder to fill the title, the message, one row per item and the cancel button, and
 * onClick and onDismiss report back through the builder's listener. The canceled flag starts true
 * and only an item click clears it, so every other way of closing reports canceled=true. All
 * configuration lives in the builder field, not in fragment arguments.
 */
package cn.talrolor.lib.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.util.compatible.SimpleDialogFragment;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.widget.R;

/**
 * 底部弹出的菜单: 标题、说明、若干选项和取消按钮.
 * 点选项先回调onItemClick, 关闭后回调onDismiss(canceled=false); 取消按钮、返回键或点外部为canceled=true
 */
public class ActionSheet extends SimpleDialogFragment implements View.OnClickListener {

    /**
     * For an item tap, onItemClick comes first and onDismiss follows with canceled=false.
     */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean canceled);

        void onItemClick(ActionSheet actionSheet, int id);
    }

    private Builder builder;
    /**
     * Stays true unless an item row is clicked; onDismiss reads it.
     */
    private boolean canceled = true;

    /**
     * The context argument is not used; only the fragment manager reaches the builder.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Light_Dialog);
        // A fragment recreated by the system has no builder, because the builder is held in a
        // field. An empty builder is put in so later callbacks do not read null, and the sheet
        // closes itself.
        if (builder == null) {
            builder = new Builder(getFragmentManager());
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Anchors the dialog to the bottom of the screen and gives it the enter and exit animation
        // style.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart so the layout applies to the shown window: full screen width,
        // with the height following the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lib_widget_action_sheet, container, false);
        // The title and message views are only filled and made visible when their text is
        // non-empty; otherwise they keep their inflated state.
        showText((TextView) view.findViewById(R.id.lib_widget_action_sheet_title), builder.title);
        showText((TextView) view.findViewById(R.id.lib_widget_action_sheet_message), builder.message);
        LinearLayout items = (LinearLayout) view.findViewById(R.id.lib_widget_action_sheet_items);
        for (ActionItem item : builder.items) {
            TextView itemView = (TextView) inflater.inflate(R.layout.lib_widget_action_sheet_item, items, false);
            itemView.setText(item.getTitle());
            // Each row's tag holds the item id, which onClick unboxes. Duplicate ids are allowed
            // and simply report the same value.
            itemView.setTag(item.getId());
            itemView.setOnClickListener(this);
            items.addView(itemView);
        }
        TextView cancel = (TextView) view.findViewById(R.id.lib_widget_action_sheet_cancel);
        // The cancel view gets text only when a title was set, but its click listener is attached
        // either way.
        showText(cancel, builder.cancelButtonTitle);
        cancel.setOnClickListener(this);
        return view;
    }

    /**
     * Empty text leaves the view's text and visibility as they were inflated.
     */
    private static void showText(TextView textView, String text) {
        if (StringUtils.isNotEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the cancel button is an item row, so its tag is an Integer
        // id.
        if (v.getId() != R.id.lib_widget_action_sheet_cancel) {
            canceled = false;
            if (builder.listener != null) {
                // Example: a tap on ActionItem(3, "Delete") calls onItemClick(sheet, 3), then the
                // dismissal calls onDismiss(sheet, false).
                builder.listener.onItemClick(this, (Integer) v.getTag());
            }
        }
        // Both item and cancel clicks close the sheet. Allowing state loss avoids the exception a
        // plain dismiss throws after the state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The back key, a touch outside and the cancel button all reach here with canceled still
        // true.
        if (builder.listener != null) {
            builder.listener.onDismiss(this, canceled);
        }
    }

    @Override
    protected boolean shouldCancelOnTouchOutside() {
        // Comes straight from the builder, where the default is true.
        return builder.cancelableOnTouchOutside;
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private String title;
        private String message;
        private String cancelButtonTitle;
        /**
         * The default empty array makes the row loop in onCreateView run zero times when setItems
         * is never called. setItems expects a non-null array, because that loop iterates it
         * directly.
         */
        private ActionItem[] items = new ActionItem[0];
        private boolean cancelableOnTouchOutside = true;
        private ActionSheetListener listener;

        /**
         * Package-private; callers get a Builder through createBuilder.
         */
        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelButtonTitle(String cancelButtonTitle) {
            this.cancelButtonTitle = cancelButtonTitle;
            return this;
        }

        public Builder setItems(ActionItem[] items) {
            this.items = items;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call makes a new ActionSheet that shares this builder instance and shows it with
         * the fixed tag actionSheet.
         */
        public ActionSheet show() {
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.builder = this;
            actionSheet.showSafely(fragmentManager, "actionSheet");
            return actionSheet;
        }
    }
}
