/*
 * An edit text that keeps the cursor pinned at the end of its text, replacing any selection change
 * away from the end with a selection at the end.
 */
package com.tallatia.mobile.supervisedjourney.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CodeEditText extends AppCompatEditText {
    private static final String TAG = CodeEditText.class.getCanonicalName();

    public CodeEditText(Context context) {
        super(context);
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            // Example: with text "12", a tap at position 0 resets the selection to (2,2). The
            // follow-up change, now at the end, passes through to super.
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
