/*
 * Shows a modal dialog with a title, a message and up to two actions, built from the custom_dialog
 * layout. The constructor used decides which actions appear: the four-argument one hides both, the
 * five-argument one shows only the confirm button, and the six-argument one shows the button and
 * the cancel text. onCreate sizes the window and binds the texts. A tap on a visible action calls
 * the matching callback method, if a callback was given, and then dismisses. Because the dialog is
 * not cancelable, a dialog with no actions stays up until code dismisses it.
 */
package com.tallatia.mobile.supervisedjourney.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tallatia.mobile.supervisedjourney.R;
import com.tallatia.mobile.supervisedjourney.callbacks.DialogCallback;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    private boolean isButtonVisible;
    private boolean isCancelVisible;
    private String title;
    private String message;
    private DialogCallback callback;
    private String buttonText;
    private String cancelText;

    /**
     * With no action shown, neither onPositive nor onNegative can fire, and buttonText and
     * cancelText stay null without ever being read.
     */
    public CustomDialog(Activity activity, String title, String message, DialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        this.title = title;
        this.message = message;
        this.isButtonVisible = false;
        this.isCancelVisible = false;
    }

    /**
     * cancelText is set to empty, but the cancel view is hidden, so that value never reaches the
     * screen.
     */
    public CustomDialog(Activity activity, String title, String message, String buttonText, DialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.isButtonVisible = true;
        this.isCancelVisible = false;
        this.callback = callback;
        this.buttonText = buttonText;
        this.cancelText = "";
    }

    public CustomDialog(Activity activity, String title, String message, String buttonText, String cancelText, DialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.isButtonVisible = true;
        this.isCancelVisible = true;
        this.callback = callback;
        this.buttonText = buttonText;
        this.cancelText = cancelText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // set width to 90%
        DisplayMetrics metrics = new DisplayMetrics();
        // Worked example: a display 1080 pixels wide gives a dialog 972 pixels wide, and the
        // height follows the content.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps the other window settings, so only width and
        // height are replaced.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = (int) (width * 0.9f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        Button btnOk = (Button) findViewById(R.id.btn_custom_ok);

        TextView textViewTitle = (TextView) findViewById(R.id.textview_custom_dialog_title);
        TextView textViewContent = (TextView) findViewById(R.id.textview_custom_dialog_content);
        textViewTitle.setText(title);
        textViewContent.setText(message);
        TextView textViewCancel = (TextView) findViewById(R.id.textview_custom_cancel);

        // Listeners are attached only to the views that are shown, so a hidden action can never
        // reach onClick.
        if (isButtonVisible) {
            btnOk.setOnClickListener(this);
            btnOk.setText(buttonText);
        } else
            btnOk.setVisibility(View.GONE);

        if (isCancelVisible) {
            textViewCancel.setOnClickListener(this);
            textViewCancel.setText(cancelText);
        } else
            textViewCancel.setVisibility(View.GONE);

        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss, so it fires while the dialog is still showing.
        if (v.getId() == R.id.btn_custom_ok) {
            if (callback != null) {
                this.callback.onPositive();
            }
            dismiss();
        } else if (v.getId() == R.id.textview_custom_cancel) {
            if (callback != null) {
                this.callback.onNegative();
            }
            dismiss();
        }
    }

}
