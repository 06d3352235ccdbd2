/*
 * Builds a popup dialog without a title bar. Its header colour, preview button styling and title
 * font come from the shared OnboardingConfiguration theme. The views exist only after onCreate,
 * which Android runs on the first show(), so the button's click handler has to be attached through
 * setOnClickListener after the dialog is shown.
 */
package com.tallatia.mobile.onboardingsdk.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatia.mobile.R;
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration;

public class PreviewDialog extends Dialog{
    private Activity mActivity;
    public Dialog d;
    public Button preview;

    public PreviewDialog(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_popupdialog);
        LinearLayout llPopupHeaderBG = findViewById(R.id.ll_popup_header_bg);
        String primaryColor = OnboardingConfiguration.Companion.getInstance().getTheme().getPrimary_color();
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. A theme colour it can't
        // parse throws IllegalArgumentException out of onCreate.
        llPopupHeaderBG.setBackgroundColor(Color.parseColor(primaryColor));

        preview = findViewById(R.id.btn_preview);
        preview.setBackground(ButtonUtils.makeButtonBackgroundStateListDrawable(mActivity.getApplicationContext()));
        preview.setTextColor(ButtonUtils.makeButtonTextColorStateList(mActivity));

        TextView tvPreviewTitle = findViewById(R.id.tv_preview_title);
        String font = OnboardingConfiguration.Companion.getInstance().getTheme().getFont();
        // An empty font keeps the layout's typeface. Otherwise the value is an asset path, and if
        // loading fails the error is only printed and the default typeface stays.
        if (!font.isEmpty()){
            try {
                Typeface face = Typeface.createFromAsset(mActivity.getAssets(), font);
                tvPreviewTitle.setTypeface(face);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Before onCreate has run, preview is null and the listener is dropped silently.
     */
    public void setOnClickListener(View.OnClickListener onClickListener){
        if (preview != null){
            preview.setOnClickListener(onClickListener);
        }
    }
}
