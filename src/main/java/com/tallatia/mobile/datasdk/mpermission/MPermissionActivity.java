package com.tallatia.mobile.datasdk.mpermission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.tallatia.mobile.R;
import com.tallatia.mobile.core.TallatiaCoreInfo;
import com.tallatia.mobile.datasdk.AndroidData;
import com.tallatia.mobile.datasdk.DataManager;
import com.tallatia.mobile.datasdk.core.analytics.ActionData;
import com.tallatia.mobile.datasdk.core.analytics.AnalyticsTracker;
import com.tallatia.mobile.datasdk.core.analytics.TrackerEvents;
import com.tallatia.mobile.datasdk.models.ClientOptions;
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the permission screens: intro, rationale and thank-you. When it closes, the device data
 * is collected and sent.
 */
public class MPermissionActivity extends FragmentActivity {

    private static final int REQUEST_PERMISSIONS = 3057;

    public ClientOptions mClientOptions;

    /** The runtime permissions that the enabled options need, declared but not yet granted. */
    public static List<String> getMissingPermissions(Context context) {
        ClientOptions options = DataManager.getInstance(context).getClientOptions();
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        if (options.isEnableSMS()) wanted.add(Manifest.permission.READ_SMS);
        if (options.isEnableContact()) wanted.add(Manifest.permission.READ_CONTACTS);
        if (options.isEnableGalleryMetaData() || options.isEnableMediaMetaData()) wanted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (options.isEnableLocation()) wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (options.isEnableAccountsInfo()) wanted.add(Manifest.permission.GET_ACCOUNTS);
        if (options.isEnableCalendarEvent()) wanted.add(Manifest.permission.READ_CALENDAR);
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (AndroidDataUtils.hasPermissionInManifest(context, permission)
                    && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClientOptions = DataManager.getInstance(this).getClientOptions();
        setContentView(mClientOptions.getCustomMPermissionLayout()[2]);
        if (!TextUtils.isEmpty(mClientOptions.getThemeColor()))
            getWindow().setStatusBarColor(Color.parseColor(mClientOptions.getThemeColor()));
        if (savedInstanceState == null) {
            track(TrackerEvents.Android_Permissions_Screen);
            show(new PermissionIntroFragment());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_mpermission_container, fragment).commitAllowingStateLoss();
    }

    private void showRationale(boolean showAll) {
        Bundle args = new Bundle();
        args.putBoolean("showAll", showAll);
        PermissionRationaleFragment fragment = new PermissionRationaleFragment();
        fragment.setArguments(args);
        show(fragment);
    }

    private void track(String event) {
        AnalyticsTracker.getInstance().trackEvent(this, new ActionData(event), TallatiaCoreInfo.getCoreInfo("partner_script_id_data"));
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_perm_intro_continue || id == R.id.btn_perm_rationale_retry) {
            List<String> missing = getMissingPermissions(this);
            if (missing.isEmpty()) show(new PermissionThankYouFragment());
            else ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        } else if (id == R.id.btn_perm_intro_learnmore) {
            showRationale(true);
        } else if (id == R.id.btn_perm_rationale_back) {
            show(new PermissionIntroFragment());
        } else if (id == R.id.btn_perm_intro_cancel) {
            track(TrackerEvents.Android_Permissions_Screen_Intro_Cancelled);
            finish();
        } else if (id == R.id.btn_perm_rationale_dismiss) {
            track(TrackerEvents.Android_Permissions_Screen_Skipped);
            finish();
        } else if (id == R.id.btn_perm_ty_done) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> missing = getMissingPermissions(this);
        ActionData feedback = new ActionData(TrackerEvents.Android_Permissions_Feedback);
        feedback.setEventProperty("denied", TextUtils.join(",", missing));
        AnalyticsTracker.getInstance().trackEvent(this, feedback, TallatiaCoreInfo.getCoreInfo("partner_script_id_data"));
        if (missing.isEmpty()) {
            track(TrackerEvents.Android_Permissions_Granted);
            show(new PermissionThankYouFragment());
        } else {
            showRationale(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) AndroidData.send(getApplicationContext());
    }
}
