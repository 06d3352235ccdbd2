/*
 * Drives a row of single-character EditText boxes as one code entry. addEditText registers each
 * box in order, tags it with its position and attaches this object as its text, focus and
 * editor-action listener. watcherIndex marks the box that should own focus. A second character
 * typed into the current box moves into the next box and advances the index, a deletion steps
 * focus back, and focus on any other box is sent back to the current one. After each edit the
 * listener hears whether the last box was reached, and the Done key hands the joined code from
 * getCode to the done listener.
 */
package com.tallatia.mobile.supervisedjourney.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.supervisedjourney.R;

import java.util.ArrayList;

public class CodeTextWatcher implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private static final String TAG = CodeTextWatcher.class.getCanonicalName();
    private Context context;
    private boolean displayAsPassword;

    /**
     * Counts the boxes added and doubles as the next box's tag, so tags run from 0 to n-1 and
     * match list positions.
     */
    private int otpDigits = 0;
    /**
     * Index of the box that should hold focus, moved only by the edit handling and setCode.
     */
    private int watcherIndex;
    /**
     * Recorded in beforeTextChanged so afterTextChanged can tell a deletion from an insertion.
     */
    private int lengthBefore;
    private ArrayList<EditText> listEditText;

    private OnCodeCompleteListener onCodeCompleteListener;
    private OnDoneClickListener onDoneClickListener;

    public CodeTextWatcher(Context context, boolean displayAsPassword) {
        this.context = context;
        this.displayAsPassword = displayAsPassword;
        this.listEditText = new ArrayList<>();
        this.watcherIndex = 0;
    }

    public int getOtpDigits() {
        return otpDigits;
    }

    public void setOnCodeCompleteListener(OnCodeCompleteListener onCodeCompleteListener) {
        this.onCodeCompleteListener = onCodeCompleteListener;
    }

    public void setOnDoneClickListener(OnDoneClickListener onDoneClickListener) {
        this.onDoneClickListener = onDoneClickListener;
    }

    public void addEditText(EditText otpDigit) {
        otpDigit.setTag(otpDigits);
        otpDigit.addTextChangedListener(this);
        otpDigit.setOnFocusChangeListener(this);
        otpDigit.setOnEditorActionListener(this);
        otpDigit.setLongClickable(false);
        // Every box offers Done, so the editor-action handler can fire from any of them.
        otpDigit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (this.displayAsPassword) {
            otpDigit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        listEditText.add(otpDigit);
        otpDigits++;
    }

    public void setCode(String code) {
        // Each box gets one character with the watcher detached, so focus does not move while
        // filling; then the last filled box becomes the current one and takes focus. More
        // characters than boxes throws IndexOutOfBoundsException, and so does an empty code
        // (index -1).
        for (int i = 0; i < code.length(); i++) {
            listEditText.get(i).removeTextChangedListener(this);
            listEditText.get(i).setText(String.valueOf(code.charAt(i)));
            listEditText.get(i).addTextChangedListener(this);
        }
        watcherIndex = code.length() - 1;
        listEditText.get(watcherIndex).requestFocus();
    }

    public String getCode() {
        StringBuilder otpCode = new StringBuilder();
        // Boxes are joined in the order added, and empty boxes add nothing, so boxes "1", "", "3"
        // give "13", which is shorter than the box count.
        for (int i = 0; i < listEditText.size(); i++) {
            if (listEditText.get(i) != null) {
                otpCode.append(listEditText.get(i).getText().toString());
            }
        }
        return otpCode.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lengthBefore = s.length();
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean hasFinishedInputtingAllDigits = false;
        // A shorter text after the edit means a deletion, so focus steps back one box and stops at
        // the first.
        if (lengthBefore > s.toString().length()) {
            if (watcherIndex > 0) {
                watcherIndex--;
                listEditText.get(watcherIndex).requestFocus();
            }
        } else if (s.toString().length() == 2) {
            char firstChar = s.toString().charAt(0);
            char secondChar = s.toString().charAt(1);

            listEditText.get(watcherIndex).removeTextChangedListener(this);
            listEditText.get(watcherIndex).getText().clear();
            listEditText.get(watcherIndex).getText().append(firstChar);
            listEditText.get(watcherIndex).addTextChangedListener(this);

            // On the last box there is no next box, so the second character is dropped and the
            // index stays.
            if (watcherIndex < listEditText.size() - 1) {
                listEditText.get(watcherIndex + 1).removeTextChangedListener(this);
                listEditText.get(watcherIndex + 1).getText().append(secondChar);
                listEditText.get(watcherIndex + 1).addTextChangedListener(this);
                watcherIndex++;

                listEditText.get(watcherIndex).requestFocus();
                setOtpBoxColor(true);
            }

            // Example with four boxes: a second character typed into box 2 lands in box 3, the
            // index becomes 3, and completion is reported as true. It is also true when a second
            // character is typed into the last box.
            if (watcherIndex == listEditText.size() - 1) {
                //has finished inputting all otp digits
                hasFinishedInputtingAllDigits = true;
            }
        } else {
            // make the box color valid since user is inputting an otp digit
            setOtpBoxColor(true);
        }

        // Runs after every change. Deletions and edits that do not leave exactly two characters
        // report false, and a first character in an empty box does not advance the index.
        if (onCodeCompleteListener != null) {
            onCodeCompleteListener.onCodeComplete(hasFinishedInputtingAllDigits);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Relies on the integer tag set in addEditText. A focused box that isn't the current
            // one hands focus back, so input cannot start in another box.
            int etTag = Integer.parseInt(v.getTag().toString());
            if (etTag != watcherIndex) {
                listEditText.get(watcherIndex).requestFocus();
                // show the soft keyboard
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returns false either way, so the system's default handling of the action still runs
        // after the listener.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "Done");
            if (onDoneClickListener != null) {
                onDoneClickListener.onDoneClick(getCode());
            }
            return false;
        }
        return false;
    }


    /**
     * Applies the same background to every box, with false switching all of them to the red
     * drawable.
     */
    public void setOtpBoxColor(boolean isValid) {
        for (EditText box : listEditText) {
            if (isValid) {
                box.setBackgroundResource(R.drawable.edittext_rounded_rectangle);
            } else {
                box.setBackgroundResource(R.drawable.edittext_rounded_rectangle_red);
            }
        }
    }

    /**
     * Compares the joined length with the box count, so four boxes holding one character each give
     * 4 and true.
     */
    public boolean isInputCompleted() {
        return getCode().length() == otpDigits;
    }

    public interface OnCodeCompleteListener {
        void onCodeComplete(boolean isComplete);
    }

    public interface OnDoneClickListener {
        void onDoneClick(String code);
    }

}
