/*
 * Static helpers used across the app, with no instances and one piece of mutable static state: the
 * cached target SDK version used by the permission check. Identifiers and flags are read and
 * written through TallatiaCoreInfo, while per-user settings live in a named SharedPreferences file
 * that clearUserData wipes along with the installation id and the DataManager running flag. Other
 * helpers build themed drawables and dialogs, check permissions, switch locale and set up Google
 * Play Services and the security provider. Connectivity is decided by checking the OS network
 * state first and then asking DataManager for a server status before reporting to a
 * NetworkStatusListener.
 */
package com.tallatia.mobile.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tallatia.mobile.R;
import com.tallatia.mobile.core.callbacks.ListItemSelectCallback;
import com.tallatia.mobile.core.models.Theme;
import com.tallatia.mobile.datasdk.DataManager;
import com.tallatia.mobile.datasdk.listeners.NetworkStatusListener;
import com.tallatia.mobile.datasdk.listeners.StatusListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class TallatiaCoreUtils {
    /**
     * Cached target SDK of the app; -1 means not yet read, and it stays -1 if the package lookup
     * fails, so the next call retries the lookup.
     */
    private static int targetSdkVersion = -1;
    /**
     * Name of the preferences file that holds per-user settings; clearUserData empties it.
     */
    private static final String USER_PREFERENCES = "com.tallatia.user_preferences";

    private static final String TAG = TallatiaCoreUtils.class.getSimpleName();

    /**
     * Request code passed to the Play Services error dialog, so the resolution result comes back
     * to the activity tagged with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3056;

    public static SharedPreferences getUserSharedPreferences(Context context) {
        // MODE_MULTI_PROCESS makes the platform recheck the file on disk when it is fetched again,
        // so values written by another process of the app can be seen.
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    public static String getApplicationId(Context context) {
        // Null from the store (never set, or cleared) is mapped to an empty string, so callers
        // never receive null.
        String applicationId = TallatiaCoreInfo.getCoreInfo("application_id");
        if (applicationId == null)
            return "";
        else
            return applicationId;
    }

    public static String getInstallationId(Context context) {
        // clearUserData sets this value to null, after which this method returns "".
        String installationId = TallatiaCoreInfo.getCoreInfo("installation_id");
        if (installationId == null)
            return "";
        else
            return installationId;
    }

    public static final void setApplicationId(Context context, String applicationId) {
        TallatiaCoreInfo.setCoreInfo("application_id", applicationId);
    }

    public static final void setInstallationId(Context context, String installationId) {
        TallatiaCoreInfo.setCoreInfo("installation_id", installationId);
    }

    /**
     * Order of steps: the preferences file is cleared with a synchronous commit, then the
     * installation id is nulled, DataManager is marked not running and the core info store is
     * flagged uninitialized. Afterwards no user data remains and the store reports itself
     * uninitialized.
     */
    public static void clearUserData(Context context) {
        getUserSharedPreferences(context).edit().clear().commit();
        setInstallationId(context, null);
        DataManager.isRunning = false;
        TallatiaCoreInfo.setIsTallatiaCoreInfoInitialized(false);
    }

    public static void setIsDataSdkSendingFailed(Context context, boolean value) {
        TallatiaCoreInfo.setCoreInfoBoolean("datasdk_require_autosend", value);
    }

    public static boolean getIsDataSdkSendingFailed(Context context) {
        return TallatiaCoreInfo.getCoreInfoBoolean("datasdk_require_autosend");
    }

    public static String getTimeZone() {
        // The pattern holds only the zone field, so the output is just the device's current zone
        // offset. It is formatted at call time, so daylight-saving changes show up, and Locale.US
        // keeps the text independent of the user's language.
        SimpleDateFormat timestampFormatter = new SimpleDateFormat("ZZZZ", Locale.US);
        return timestampFormatter.format(new Date());
    }

    /**
     * Returns the pairs as separate "key=value" strings rather than one joined string, in the
     * map's iteration order. Null values are skipped and only values are URL-encoded as UTF-8, so
     * {name: "a b", x: null} yields ["name=a+b"].
     */
    public static ArrayList<String> createQueryString(@NonNull Map<String, String> data) {
        ArrayList<String> queryString = new ArrayList<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue() != null) {
                try {
                    queryString.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.v(TAG, entry.getKey() + " = " + entry.getValue());
            }
        }
        return queryString;
    }

    public static boolean isJSONValid(String jsonInString) {
        try {
            Gson gson = new Gson();
            // Parsing into Object accepts any JSON shape, whether object, array or primitive; only
            // whether an exception is thrown matters, and the parsed value is discarded.
            gson.fromJson(jsonInString, Object.class);
            Log.i(TAG, "Valid JSON String");
            return true;
        } catch (JsonSyntaxException ex) {
            Log.e(TAG, "Invalid JSON String");
            return false;
        }
    }

    public static StateListDrawable makeButtonSelector(Context context, Theme theme) {
        // The pressed, selected and focused states share one drawable: the theme accent with each
        // RGB channel cut by 30%, so a channel of 200 becomes 140.
        int color = darken(ContextCompat.getColor(context, theme.getColorAccent()), 0.3);
        ColorDrawable selectedStateDrawable = new ColorDrawable(color);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable picks the first entry that matches, so the disabled entry must come
        // first; otherwise a disabled but focused button would take the highlight color. The plain
        // enabled entry comes last as the fallback.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(ContextCompat.getColor(context, R.color.button_disable)));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedStateDrawable);        //for widgets that can be selected
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedStateDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selectedStateDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ContextCompat.getColor(context, theme.getColorAccent())));

        return stateListDrawable;
    }

    @Deprecated
    public static boolean checkIfSelfPermissionGranted(Context context, String permission) {
        boolean retval = false;

        if (targetSdkVersion == -1)
            try {
                // Read once from the package info and kept in the static field for later calls.
                targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                retval = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            retval = true;
        } else {
            if (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED)
                retval = true;
        }
        return retval;
    }

    public static boolean hasPermission(Context context, String permission){
        // Unlike the check above, this ignores the target SDK and reports only the runtime
        // permission state.
        return ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scales each RGB channel by (1 - fraction) and keeps alpha unchanged; with fraction 0.3,
     * channels of 100, 200 and 50 become 70, 140 and 35.
     */
    public static int darken(int color, double fraction) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    private static int darkenColor(int color, double fraction) {
        // The arithmetic is done in double and truncated, so 255 - 76.5 = 178.5 becomes 178;
        // Math.max holds the result at 0 when fraction exceeds 1.
        return (int) Math.max(color - (color * fraction), 0);
    }

    public static int adjustAlphaChannel(int color, double fraction) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int alpha = Color.alpha(color);
        alpha = darken(alpha, fraction);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Returns null without showing anything when the activity is null, finishing or, from API 17,
     * destroyed, because a dialog cannot be attached to such an activity's window; callers must
     * handle the null. The cancelable argument is unboxed, so it must not be null. The title and
     * buttons are tinted only when colorHex starts with "#".
     */
    public static AlertDialog displayPopUpDialog(Activity activity,
                                                 String title,
                                                 String message,
                                                 String negativeButtonTitle,
                                                 String positiveButtonTitle,
                                                 DialogInterface.OnClickListener onNegativeListener,
                                                 DialogInterface.OnClickListener onPositiveListener,
                                                 Boolean cancelable,
                                                 String colorHex) {

        AlertDialog alertDialog;

        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Back key pressed. PopUp confirmation not displayed, activity null.");
            return null;
        } else {
            // Activity.isDestroyed exists only from API 17, so the check is gated on versions
            // above JELLY_BEAN (API 16).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if (activity.isDestroyed()) {
                    Log.e(TAG, "Back key pressed. PopUp confirmation not displayed, activity already destroyed.");
                    return null;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (title != null)
                if (colorHex != null && colorHex.startsWith("#"))
                    builder.setTitle(Html.fromHtml("<font color='" + colorHex + "'>" + title + "</font>"));
                else
                    builder.setTitle(title);

            if (message != null)
                builder.setMessage(message);

            // A positive button appears when a title is given, or when only a listener is given,
            // in which case it is labelled "OK"; with neither, there is no positive button.
            if (positiveButtonTitle != null)
                builder.setPositiveButton(positiveButtonTitle, onPositiveListener);
            else if (onPositiveListener != null)
                builder.setPositiveButton("OK", onPositiveListener);

            // A negative button appears for an explicit title, or labelled "Cancel" when the
            // dialog is cancelable; its listener may be null, in which case clicking just
            // dismisses the dialog.
            if (negativeButtonTitle != null)
                builder.setNegativeButton(negativeButtonTitle, onNegativeListener);
            else if (cancelable)
                builder.setNegativeButton("Cancel", onNegativeListener);

            alertDialog = builder.create();
            // This flag also governs back-key dismissal of the dialog itself, not only whether a
            // default Cancel button is added.
            alertDialog.setCancelable(cancelable);
            alertDialog.show();

            // Button views exist only after show(), so their text color is set here rather than on
            // the builder.
            if (colorHex != null && colorHex.startsWith("#")) {
                if (positiveButtonTitle != null || onPositiveListener != null)
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(colorHex));
                if (negativeButtonTitle != null || onNegativeListener != null)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(colorHex));
            }

            return alertDialog;
        }
    }

    public static AlertDialog displayPopUpDialog(Activity activity,
                                                 String title,
                                                 String message,
                                                 String negativeButtonTitle,
                                                 String positiveButtonTitle,
                                                 DialogInterface.OnClickListener onNegativeListener,
                                                 DialogInterface.OnClickListener onPositiveListener,
                                                 Boolean cancelable) {

        // Same dialog, with the title and buttons left untinted.
        return displayPopUpDialog(activity, title, message, negativeButtonTitle, positiveButtonTitle, onNegativeListener, onPositiveListener, cancelable, null);
    }

    /**
     * A null array gives null; otherwise the whole array is joined.
     */
    public static String join(Object[] array, char separator) {
        if (array == null) {
            return null;
        }

        return join(array, separator, 0, array.length);
    }

    /**
     * endIndex is exclusive, and an empty or inverted range gives "". Null elements add no text
     * but still get a separator, so ["a", null, "c"] with ',' gives "a,,c". Indices outside the
     * array throw ArrayIndexOutOfBoundsException.
     */
    public static String join(Object[] array, char separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        int noOfItems = endIndex - startIndex;
        if (noOfItems <= 0) {
            return "";
        }

        // Initial capacity assumes about 16 characters per item; the builder grows if that is too
        // little.
        StringBuilder buf = new StringBuilder(noOfItems * 16);
        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(separator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }


    /**
     * Works in two stages: the OS network state is checked first, and only when it looks connected
     * is DataManager asked for a server status. That status's success, error and failure map to
     * onConnected, onError and onOffline. A null context is reported as offline at once. The
     * listener is called without a null check, so it must be given.
     */
    public static void isOnline(Context context, final NetworkStatusListener networkStatusListener) {
        if (context == null) {
            networkStatusListener.onOffline(new Throwable("Device Offline."));
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // In wifi-only mode only the Wi-Fi network counts, so a device with mobile data alone is
        // reported offline.
        if (DataManager.getInstance(context).isWifiOnly()) {
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo.isConnected()) {
                DataManager.getInstance(context).checkStatus(new StatusListener() {
                    @Override
                    public void onSuccess(long timestamp) {
                        networkStatusListener.onConnected();
                    }

                    @Override
                    public void onError(int status, String message) {
                        networkStatusListener.onError(status, message);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        networkStatusListener.onOffline(t);
                    }
                });
            } else {
                networkStatusListener.onOffline(new Throwable("Device Offline."));
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Outside wifi-only mode any active network passes, including one still connecting; a
            // null active network means no connectivity.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                DataManager.getInstance(context).checkStatus(new StatusListener() {
                    @Override
                    public void onSuccess(long timestamp) {
                        networkStatusListener.onConnected();
                    }

                    @Override
                    public void onError(int status, String message) {
                        networkStatusListener.onError(status, message);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        networkStatusListener.onOffline(t);
                    }
                });
            } else {
                networkStatusListener.onOffline(new Throwable("Device Offline."));
            }
        }

    }

    /**
     * The dialog is not cancelable, so it closes only when an item is picked; the callback
     * receives the zero-based index into arrayItems.
     */
    public static void displayListDialog(final Activity activity, String title, final String[] arrayItems, final ListItemSelectCallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setItems(arrayItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clickedIndex) {
                Log.d(TAG, "Position: " + clickedIndex + " Value: " + arrayItems[clickedIndex]);
                callback.onSelect(clickedIndex);

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets the locale on the context's Resources configuration and returns the same context object
     * that was passed in. On versions above M the default LocaleList is also replaced with a
     * one-entry list holding the new locale, which changes the process-wide default.
     */
    public static Context changeLocale(Context context, String languageCode) {
        Resources res = context.getResources();

        // change locale settings in the configuration
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            config.setLocale(new Locale(languageCode));
            LocaleList localeList = new LocaleList(new Locale(languageCode));
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);

            context.createConfigurationContext(config);
        }

        // The older locale field and updateConfiguration are applied on every version, so devices
        // without LocaleList still switch language.
        config.locale = new Locale(languageCode);
        res.updateConfiguration(config, res.getDisplayMetrics());

        return context;
    }

    /**
     * The security provider is updated only when Play Services is available. A user-resolvable
     * problem shows the platform's error dialog, and a non-resolvable one leads to no action.
     */
    public static void checkGooglePlayServices(final Activity activity) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        } else {
            TallatiaCoreUtils.updateProviderInstaller(activity);
        }
    }

    /**
     * installIfNeeded updates the device's security provider through Play Services; then a TLSv1.2
     * context is initialized with the default key managers, trust managers and random source. A
     * repairable Play Services error also posts a system notification, while the other failures
     * are only printed.
     */
    public static void updateProviderInstaller(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            GoogleApiAvailability.getInstance().showErrorNotification(context, e.getConnectionStatusCode());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(View view) {
        Log.d(TAG, "hideKeyboard()");
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token identifies the window whose keyboard is hidden, so the view
        // should be attached; flag 0 asks for no special hide behavior.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
