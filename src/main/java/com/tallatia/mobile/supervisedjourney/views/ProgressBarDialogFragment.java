/*
 * Shows a non-cancelable dialog fragment with a progress bar, a percentage label and an underlined
 * cancel button. showProgressFragment replaces any fragment already tagged "progressDialog",
 * stores an optional callback and shows this one; callers then push values through setProgress.
 * The views exist only after onCreateView. Before that, setProgress logs an error and drops the
 * value, and getProgress cannot read a bar. Tapping cancel dismisses the dialog and then calls the
 * callback's onNegative.
 */
package com.tallatia.mobile.supervisedjourney.views;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.supervisedjourney.R;
import com.tallatia.mobile.supervisedjourney.callbacks.DialogCallback;

public class ProgressBarDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

    private String TAG = ProgressBarDialogFragment.class.getSimpleName();
    ProgressBar progressBar;
    TextView tv_progress_percent;

    private DialogCallback callback = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_popupdialog_progressbar,container,false);
        tv_progress_percent = (TextView) view.findViewById(R.id.tv_progress_dialog_percentage);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_dialog_bar);

        Button btn = (Button) view.findViewById(R.id.btn_progressdialog_cancel);
        btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn.setOnClickListener(this);
        // Back presses and outside touches do not dismiss the dialog, so the cancel button or code
        // are the only ways to close it.
        setCancelable(false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Clearing the default window background leaves only the inflated layout drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_progressdialog_cancel){
            // Dismissal is requested first, and the callback runs after it.
            dismiss();
            if(callback!=null){
                callback.onNegative();
            }
        }
    }

    public void setDialogCallback(DialogCallback dialogCallback){
        this.callback = dialogCallback;
    }

    /**
     * Example: 42 sets the bar to 42 and the label to "42%". No range check is made here, so the
     * bar's own limits apply to the bar, while the label shows the raw number.
     */
    public void setProgress(final int progress){
        if(this.progressBar!=null){
            Log.d(this.TAG, "Setting progress to "+progress+"%");
            this.progressBar.setProgress(progress);
            this.tv_progress_percent.setText(String.valueOf(progress)+"%");
        }
        else
            Log.e(this.TAG, "progressBar is null");
    }

    public ProgressBar getProgressBar(){return this.progressBar;}

    /**
     * This needs onCreateView to have run, since progressBar is unset before then.
     */
    public int getProgress(){return this.progressBar.getProgress();}

    public void showProgressFragment(FragmentActivity activity, DialogCallback callback){

        //Create the dialog
        FragmentTransaction progressTransaction = activity.getSupportFragmentManager().beginTransaction();
        // Removing the old tagged fragment in the same transaction makes a repeat call replace the
        // earlier dialog rather than stack a second one.
        Fragment previousProgressDialog = activity.getSupportFragmentManager().findFragmentByTag("progressDialog");
        if(previousProgressDialog!=null){
            progressTransaction.remove(previousProgressDialog);
        }
        // The transaction joins the back stack, so popping the stack removes the dialog again.
        progressTransaction.addToBackStack(null);

        // A null callback leaves in place any callback set earlier through setDialogCallback.
        if(callback!=null)
            setDialogCallback(callback);

        show(progressTransaction, "progressDialog");
    }
}
