/*
 * Two-button alert created by newInstance: the title, message and button texts go into fragment
 * arguments, and the listener goes into a field. onCreateView binds each text to its view, hides
 * views with empty text, and attaches onClick to both buttons. onClick closes the dialog and
 * reports the clicked button's text and number. The listener is not in the arguments, so a dialog
 * recreated by the system still shows its texts but reports no clicks.
 */
package cn.talrolor.lib.widget.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.util.compatible.SimpleDialogFragment;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.widget.R;

/**
 * 提示对话框: 标题(可空)、内容和两个按钮. 点按钮关闭对话框,
 * 回调按钮文字和序号: 第一个按钮为1, 第二个为2
 */
public class AlertDialog extends SimpleDialogFragment implements View.OnClickListener {
    /**
     * Argument keys shared by newInstance and bindText.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_BUTTON1 = "button1";
    private static final String KEY_BUTTON2 = "button2";

    public interface DialogButtonListener {
        void onButtonClick(String text, int which, Object data);
    }

    private DialogButtonListener listener;

    public static AlertDialog newInstance(String title, String message, String button1, String button2,
                                          DialogButtonListener listener) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_BUTTON1, button1);
        args.putString(KEY_BUTTON2, button2);
        AlertDialog dialog = new AlertDialog();
        dialog.setArguments(args);
        // Held only in memory, unlike the texts stored in the arguments.
        dialog.listener = listener;
        return dialog;
    }

    public void showDialog(FragmentManager manager, String tag) {
        // Delegates to the base class showSafely with the caller's tag.
        showSafely(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lib_widget_alert_dialog, container, false);
        bindText(view, R.id.lib_widget_alert_title, KEY_TITLE);
        bindText(view, R.id.lib_widget_alert_message, KEY_MESSAGE);
        // A button with empty text still gets the listener, but it is GONE and so cannot be
        // tapped.
        bindText(view, R.id.lib_widget_alert_button1, KEY_BUTTON1).setOnClickListener(this);
        bindText(view, R.id.lib_widget_alert_button2, KEY_BUTTON2).setOnClickListener(this);
        return view;
    }

    /**
     * 文字为空的控件不显示
     */
    private TextView bindText(View root, int id, String key) {
        TextView textView = (TextView) root.findViewById(id);
        // The text is read from the arguments, so it survives recreation of the fragment.
        String text = getArguments().getString(key);
        textView.setText(text);
        textView.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return textView;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first; the listener is then called with the text read from the
        // clicked view.
        dismissAllowingStateLoss();
        if (listener != null) {
            // Any view other than button1 counts as 2, and the data argument is always null here.
            int which = v.getId() == R.id.lib_widget_alert_button1 ? 1 : 2;
            listener.onButtonClick(((TextView) v).getText().toString(), which, null);
        }
    }
}
