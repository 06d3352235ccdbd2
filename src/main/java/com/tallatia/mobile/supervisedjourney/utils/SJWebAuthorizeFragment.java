/*
 * Runs a web onboarding journey inside a full-screen dialog WebView and hands selected steps to
 * native screens. Page navigations pass through parseUrl, which matches the URL against fixed path
 * fragments: psychometric URLs switch the WebView to a local module under files/www, document URLs
 * decode a Base64 JSON list from the hash query and start a capture activity, and success or
 * cancel URLs close the fragment and notify the callback collector. When a capture activity
 * returns, onActivityResult reloads the stored url field, which setUrl or
 * loadOfflinePsychometricModule set. The host activity is cached in onAttach and is needed by
 * onCreateDialog and onViewCreated, so setUrl and setAuthorizeCallbackCollector are meant to be
 * called before the dialog is shown.
 */
package com.tallatia.mobile.supervisedjourney.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tallatia.mobile.R;
import com.tallatia.mobile.core.TallatiaCoreUtils;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.onboardingsdk.activities.DocumentCaptureActivity;
import com.tallatia.mobile.onboardingsdk.activities.LivenessActivity;
import com.tallatia.mobile.onboardingsdk.activities.SelfieOnlyActivity;
import com.tallatia.mobile.onboardingsdk.activities.SignatureCaptureActivity;
import com.tallatia.mobile.onboardingsdk.dialogs.AuthorizeCallbackCollector;
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration;
import com.tallatia.mobile.onboardingsdk.utils.Utils;
import com.tallatia.mobile.supervisedjourney.offline.SJWebAppInterface;
import com.tallatia.mobile.supervisedjourney.viewmodels.ApplicationsViewModel;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public class SJWebAuthorizeFragment extends DialogFragment {

    public static final String TAG = "SJWebAuthorizeFragment";

    /**
     * Null until onViewCreated runs, which is why setUrl checks it before loading.
     */
    private WebView webViewPopup;
    /**
     * Assigned in onAttach and used without a null check in onCreateDialog and onViewCreated, so
     * the fragment must be attached to a FragmentActivity before its view is built.
     */
    private FragmentActivity mActivity;
    /**
     * Page reloaded after every native capture returns. It changes only in setUrl and
     * loadOfflinePsychometricModule, never when the user navigates inside the WebView.
     */
    String url;
    public ApplicationsViewModel applicationsViewModel;

    private AuthorizeCallbackCollector authorizeCallbackCollector;

    /**
     * Request codes for the four capture activities. onActivityResult matches on them to know
     * which screen returned.
     */
    public static int RC_LIVENESS_CAPTURE = 5633;
    public static int RC_DOCUMENT_CAPTURE = 5634;
    public static int RC_SIGNATURE_CAPTURE = 5635;
    public static int RC_SELFIE_CAPTURE = 5636;

    public String getUrl() {
        return url;
    }

    /**
     * If the view already exists the new URL loads at once. Otherwise it is only stored, and
     * onViewCreated loads it when the WebView is set up.
     */
    public void setUrl(String url) {
        if (webViewPopup != null)
        webViewPopup.loadUrl(url);
        this.url = url;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        applicationsViewModel = ViewModelProviders.of(this).get(ApplicationsViewModel.class);
        return inflater.inflate(R.layout.web_authorize, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getCurrentWebViewPackage exists only from API 26, so the version is logged only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            Log.d(TAG, "WebView version: " + webViewPackage.versionName);

        }

        EditText editText = new EditText(mActivity);
        editText.setVisibility(View.GONE);

        ViewGroup wrapper = (ViewGroup) view.findViewById(R.id.wrapper);
        wrapper.addView(editText);

        webViewPopup = (WebView) view.findViewById(R.id.webView);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);

        // Cookies, history, cache and form data are wiped so each dialog starts without session
        // state left by an earlier journey.
        clearCookies(mActivity.getApplicationContext());
        webViewPopup.clearHistory();
        webViewPopup.clearCache(true);
        webViewPopup.clearFormData();
        webViewPopup.requestFocus(View.FOCUS_DOWN);
        webViewPopup.setFocusableInTouchMode(true);
        webViewPopup.setFocusable(true);
        webViewPopup.setHapticFeedbackEnabled(true);
        webViewPopup.setClickable(true);
        // Focus is requested on touch down and up so the page's input fields can get the keyboard.
        // Returning false leaves the touch for the WebView to handle as usual.
        webViewPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        // Page JavaScript can reach SJWebAppInterface as window.AndroidClient. It is given this
        // fragment, so it can call the fragment's public methods.
        webViewPopup.addJavascriptInterface(new SJWebAppInterface(this), "AndroidClient");

        WebSettings webSettings = webViewPopup.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Together with setSupportMultipleWindows below, this makes window.open and target=_blank
        // reach onCreateWindow instead of replacing the current page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        // Overview mode, which fits wide pages to the screen, is turned on only when the native
        // Google option is off.
        if (!OnboardingConfiguration.Companion.getInstance().isNativeGoogle()) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        // Below KitKat, WebView databases need an explicit path, here files/databases/ in app
        // storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = mActivity.getFilesDir().getPath() + "/databases/";
            webSettings.setDatabasePath(databasePath);
        }

        webViewPopup.setWebChromeClient(new WebChromeClient() {

            // A child WebView is created and placed inside the main one. It is handed to the
            // WebViewTransport in resultMsg, and sendToTarget completes the window creation.
            // Returning true tells WebView a window was supplied.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                WebView secondaryWebViewPopup = new WebView(mActivity);
                view.addView(secondaryWebViewPopup);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(secondaryWebViewPopup);
                resultMsg.sendToTarget();

                // Links opened in a new window are handed to an external browser
                secondaryWebViewPopup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG, "url: " + url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        // Returning true keeps the child WebView from loading the URL itself.
                        startActivity(browserIntent);

                        return true;
                    }

                });
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            // A page calling window.close removes the whole fragment. The callback collector is
            // not told.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                Log.d(TAG, "Window closed.");

                removeFragment();
            }

        });

        webViewPopup.setWebViewClient(new WebViewClient() {

            // These flags let parseUrl run from onPageFinished only once a load settles. For
            // example, page A starts (loadingFinished false), then a navigation to B is
            // intercepted before A finishes (redirect true). A's onPageFinished then skips
            // parseUrl and clears redirect, and B's onPageFinished runs it.
            Boolean loadingFinished = true;
            Boolean redirect = false;

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (mActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("Confirm SSL Certificate");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Log.e(TAG, "onReceivedSslError() activity is null. Dialog not displayed.");
                    Log.e(TAG, "error = " + error.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading url: " + url);

                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                return parseUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished url: " + url);

                super.onPageFinished(view, url);

                progress.setProgress(100);
                progress.setVisibility(View.GONE);

                // Applies only to local psychometric modules built by
                // loadOfflinePsychometricModule. The folder name is cut out between "/files/www/"
                // (11 characters) and "/index.html#". For example,
                // ".../files/www/abc/index.html#/module" gives "abc", which is only logged.
                if (url.contains("file://") && url.contains("/index.html#/module")) {
                    String moduleDir = url.substring(url.indexOf("/files/www/") + 11, url.indexOf("/index.html#"));

                    Log.d(TAG, "INIT PSYCHOWEB: " + moduleDir);
                    // Tells the loaded module page to load its config in demo mode. On KitKat and
                    // later the script runs through evaluateJavascript; older versions run it as a
                    // javascript: URL.
                    String evaluate = "javascript: window.broadcastModuleEvent(\"" + "LOAD_MODULE_CONFIG" + "\", {demoMode: true})";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        view.evaluateJavascript(evaluate, null);
                    else
                        view.loadUrl(evaluate);
                }

                if (!redirect) {
                    loadingFinished = true;
                }

                // Pages reached by loadUrl, such as the first URL and syncUrl reloads, do not go
                // through shouldOverrideUrlLoading. This is where their URLs are checked for
                // native routes.
                if (loadingFinished && !redirect) {
                    Log.d(TAG, "Finished Loading!!!");

                    parseUrl(view, url);
                } else {
                    redirect = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted url: " + url);
                progress.setProgress(0);
                progress.setVisibility(View.VISIBLE);

                super.onPageStarted(view, url, favicon);
                loadingFinished = false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.d(TAG, "onPageCommitVisible url: " + url);

                super.onPageCommitVisible(view, url);
            }

        });

        Log.d(TAG, "load url = " + url);
        webViewPopup.loadUrl(url);
    }

    /**
     * Returns true when the URL matched a native route, even if the queued work later finds no
     * "#/" and does nothing. Returns false for other URLs or when no activity is attached. Checks
     * run in order and the first substring match wins. Work goes through runOnUiThread so
     * activities start and fragment transactions run on the main thread, whichever thread calls
     * this public method.
     */
    public boolean parseUrl(WebView view, String url) {
        Log.d(TAG, "url: " + url);
        if (mActivity != null) {

            if (url.contains("/connect/psychoweb/")) {

                // The module id is everything after the last slash. For example,
                // ".../connect/psychoweb/abc" gives "abc".
                String moduleId = url.substring(url.lastIndexOf("/") + 1);

                loadOfflinePsychometricModule(moduleId);

            } else if (url.contains("/documents/selfie")) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.toLowerCase().contains("#/")) {
                            return;
                        }
                        String[] urls = url.split("#/");
                        Uri uri = Uri.parse(urls[0] + urls[1]);
                        String jsonString = uri.getQueryParameter("documents");
                        String decoded = new String(Base64.decode(jsonString, Base64.DEFAULT));
                        JsonParser jsonParser = new JsonParser();
                        JsonElement object = jsonParser.parse(decoded);
                        JsonArray documentArray = object.getAsJsonArray();
                        String selfieDocumentId = "";
                        // The last entry named "selfie" (any case) wins. If none matches, an empty
                        // id is passed on.
                        for (int i = 0; i < documentArray.size(); i++) {
                            if (documentArray.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase("selfie")) {
                                selfieDocumentId = documentArray.get(i).getAsJsonObject().get("id").getAsString();
                            }
                        }
                        loadSelfieScreen(selfieDocumentId, decoded);
                    }
                });

            } else if (url.contains("/documents/liveness")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.toLowerCase().contains("#/")) {
                            return;
                        }
                        String[] urls = url.split("#/");
                        Uri uri = Uri.parse(urls[0] + urls[1]);
                        String jsonString = uri.getQueryParameter("documents");
                        String decoded = new String(Base64.decode(jsonString, Base64.DEFAULT));
                        JsonParser jsonParser = new JsonParser();
                        JsonElement object = jsonParser.parse(decoded);
                        JsonArray documentArray = object.getAsJsonArray();
                        String selfieDocumentId = "", livenessDocumentId = "";
                        // Selfie and liveness ids are taken in a single pass. Each stays empty if
                        // its entry is absent.
                        for (int i = 0; i < documentArray.size(); i++) {
                            if (documentArray.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase("selfie")) {
                                selfieDocumentId = documentArray.get(i).getAsJsonObject().get("id").getAsString();
                            } else if (documentArray.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase("liveness")) {
                                livenessDocumentId = documentArray.get(i).getAsJsonObject().get("id").getAsString();
                            }
                        }
                        loadLivenessScreen(selfieDocumentId, livenessDocumentId, decoded);
                    }
                });
            } else if (url.contains("/documents/capture")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url.toLowerCase().contains("#/")) {
                            String[] urls = url.split("#/");
                            Uri uri = Uri.parse(urls[0] + urls[1]);
                            String jsonString = uri.getQueryParameter("documents");
                            String decoded = new String(Base64.decode(jsonString, Base64.DEFAULT));
                            JsonParser jsonParser = new JsonParser();
                            JsonElement object = jsonParser.parse(decoded);
                            JsonArray documentArray = object.getAsJsonArray();
                            // Only the first document in the array is used. A missing, JSON-null
                            // or empty id falls back to the last segment of the joined URL's path.
                            // For example, "/appdocuments/capture/42" gives "42".
                            JsonElement idElement = documentArray.get(0).getAsJsonObject().get("id");
                            String documentId = idElement == null || idElement.isJsonNull() ? null : idElement.getAsString();
                            if (documentId == null || documentId.isEmpty()) {
                                documentId = uri.getPath();
                                documentId = documentId.substring(documentId.lastIndexOf('/') + 1);
                            }
                            loadDocumentCaptureScreen(documentId, decoded);
                        }
                    }
                });


            } else if (url.contains("/documents/signature")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.toLowerCase().contains("#/")) {
                            return;
                        }
                        String[] urls = url.split("#/");
                        Uri uri = Uri.parse(urls[0] + urls[1]);
                        String jsonString = uri.getQueryParameter("documents");
                        String decoded = new String(Base64.decode(jsonString, Base64.DEFAULT));
                        JsonParser jsonParser = new JsonParser();
                        JsonElement object = jsonParser.parse(decoded);
                        JsonArray documentArray = object.getAsJsonArray();
                        // Uses the same first-entry-then-path-segment rule as document capture.
                        JsonElement idElement = documentArray.get(0).getAsJsonObject().get("id");
                        String documentId = idElement == null || idElement.isJsonNull() ? null : idElement.getAsString();
                        if (documentId == null || documentId.isEmpty()) {
                            documentId = uri.getPath();
                            documentId = documentId.substring(documentId.lastIndexOf('/') + 1);
                        }
                        loadSignatureCaptureScreen(documentId, decoded);
                    }
                });
            } else if (Utils.INSTANCE.isSuccessUrl(url) || Utils.INSTANCE.isCancelUrl(url)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "re-load url = " + url);

                        // The fragment is removed before the collector receives the final URL.
                        removeFragment();
                        if (authorizeCallbackCollector != null)
                            authorizeCallbackCollector.onCallbackInitiated(url);
                    }
                });
            } else {
                return false;
            }
            return true;

        } else {
            Log.e(TAG, "activity null on parseURL: " + url);
        }
        return false;
    }

    /**
     * Loads on the main thread and does nothing when no activity is attached. The WebView must
     * already exist, because this is called only after onViewCreated.
     */
    public void syncUrl(final String url) {
        Log.d(TAG, "url: " + url);
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewPopup.loadUrl(url);
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the cached host activity as the dialog context, so onAttach must already have run.
        Dialog dialog = new Dialog(mActivity, R.style.TallatiaDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on key-up. Unlike onBackPressed, this always walks WebView history
                // first, whatever the back-pass-through setting.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "onKey webview current url = " + webViewPopup.getUrl());
                    if (webViewPopup.canGoBack()) {
                        webViewPopup.goBack();
                    } else {
                        TallatiaCoreUtils.displayPopUpDialog(
                                mActivity,
                                OnboardingConfiguration.Companion.getInstance().getBackDialogTitle(),
                                OnboardingConfiguration.Companion.getInstance().getBackDialogMessage(),
                                OnboardingConfiguration.Companion.getInstance().getBackDialogNegativeButtonTitle(),
                                OnboardingConfiguration.Companion.getInstance().getBackDialogPositiveButtonTitle(),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming clears cache and history, reports a cancel,
                                        // and then dismisses the dialog.
                                        webViewPopup.clearCache(true);
                                        webViewPopup.clearHistory();
                                        if (authorizeCallbackCollector != null) {
                                            authorizeCallbackCollector.onCancel();
                                        }
                                        SJWebAuthorizeFragment.this.dismiss();
                                    }
                                }, true);
                    }
                }
                // The back key is consumed for both key-down and key-up, so the dialog's default
                // cancel never runs. Other keys pass through.
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }
        });

        return dialog;
    }

    /**
     * Static, so it can be called without an instance. From API 22, removeAllCookies runs
     * asynchronously with no callback, and flush persists the empty store. Older versions use
     * CookieSyncManager to sync the removal.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using ClearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using ClearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Each call flips both the fullscreen and immersive-sticky flags with XOR, so a second call
     * restores the first state. isImmersiveModeEnabled records the state before the flip and is
     * used only for logging.
     */
    public void toggleHideBar() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        boolean isImmersiveModeEnabled = false;
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        if (mActivity != null) {
            int uiOptions = mActivity.getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;
            // True when the sticky flag is already set, since OR-ing in a bit that is present
            // leaves the value unchanged.
            isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
            // Status bar hiding: Backwards compatible to Jellybean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            mActivity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
        if (isImmersiveModeEnabled) {
            Log.d("dialog", "Turning immersive mode mode off.");
        } else {
            Log.d("dialog", "Turning immersive mode mode on.");
        }
    }

    public void setAuthorizeCallbackCollector(AuthorizeCallbackCollector authorizeCallbackCollector) {
        this.authorizeCallbackCollector = authorizeCallbackCollector;
    }

    public AuthorizeCallbackCollector getAuthorizeCallbackCollector() {
        return authorizeCallbackCollector;
    }

    /**
     * Goes back in WebView history only when the configuration allows pass-through and history
     * exists. Otherwise it shows the confirmation dialog, but only while the activity is alive.
     */
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed webview current url = " + webViewPopup.getUrl());
        if (OnboardingConfiguration.Companion.getInstance().isShouldPassBackEventToWebWrapper()
                && webViewPopup.canGoBack()) {
            webViewPopup.goBack();
        } else if (mActivity != null && !mActivity.isFinishing()) {
            TallatiaCoreUtils.displayPopUpDialog(
                    mActivity,
                    OnboardingConfiguration.Companion.getInstance().getBackDialogTitle(),
                    OnboardingConfiguration.Companion.getInstance().getBackDialogMessage(),
                    OnboardingConfiguration.Companion.getInstance().getBackDialogNegativeButtonTitle(),
                    OnboardingConfiguration.Companion.getInstance().getBackDialogPositiveButtonTitle(),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webViewPopup.clearCache(true);
                            webViewPopup.clearHistory();
                            if (authorizeCallbackCollector != null) {
                                authorizeCallbackCollector.onCancel();
                            }
                            SJWebAuthorizeFragment.this.dismiss();
                        }
                    }, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_LIVENESS_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("LIVENESS", "onActivityResult() CANCELED");
                syncUrl(url);
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d("LIVENESS", "onActivityResult() OK");
                syncUrl(url);
            }

        } else if (requestCode == RC_DOCUMENT_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult() CANCELED");
                syncUrl(url);
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK");
                syncUrl(url);
            }

        } else if (requestCode == RC_SIGNATURE_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult() CANCELED");
                syncUrl(url);
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK");
                syncUrl(url);
            }
        } else if (requestCode == RC_SELFIE_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult() CANCELED");
                syncUrl(url);
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK");
                syncUrl(url);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "onActivityResult() OK / requestCode:" + requestCode);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
    }

    /**
     * Started from the fragment, so the result comes back to this fragment's onActivityResult
     * under RC_DOCUMENT_CAPTURE.
     */
    private void loadDocumentCaptureScreen(String documentTypeId, String documents) {
        Log.d(TAG, "documents:" + documents);
        Intent intent = new Intent(mActivity, DocumentCaptureActivity.class);
        intent.putExtra("document_type_id", documentTypeId);

        intent.putExtra("font", OnboardingConfiguration.Companion.getInstance().getTheme().getFont());
        intent.putExtra("documents", documents);
        startActivityForResult(intent, RC_DOCUMENT_CAPTURE);
    }

    /**
     * Passes theme colours and font so the signature screen matches the configured look.
     */
    private void loadSignatureCaptureScreen(String documentTypeId, String documents) {
        Intent intent = new Intent(mActivity, SignatureCaptureActivity.class);
        intent.putExtra("document_type_id", documentTypeId);

        intent.putExtra("primary_color", OnboardingConfiguration.Companion.getInstance().getTheme().getPrimary_color());
        intent.putExtra("primary_dark_color", OnboardingConfiguration.Companion.getInstance().getTheme().getPrimary_dark_color());
        intent.putExtra("accent_color", OnboardingConfiguration.Companion.getInstance().getTheme().getAccent_color());
        intent.putExtra("font", OnboardingConfiguration.Companion.getInstance().getTheme().getFont());
        intent.putExtra("documents", documents);
        startActivityForResult(intent, RC_SIGNATURE_CAPTURE);
    }

    /**
     * Both ids go to the liveness screen. Either may be an empty string when the JSON lacked that
     * entry.
     */
    private void loadLivenessScreen(String selfieDocumentTypeId, String livenessDocumentTypeId, String documents) {
        Intent intent = new Intent(mActivity, LivenessActivity.class);
        intent.putExtra("selfie_document_type_id", selfieDocumentTypeId);
        intent.putExtra("liveness_document_type_id", livenessDocumentTypeId);

        intent.putExtra("documents", documents);
        startActivityForResult(intent, RC_LIVENESS_CAPTURE);
    }

    private void loadSelfieScreen(String selfieDocumentTypeId, String documents) {
        Intent intent = new Intent(mActivity, SelfieOnlyActivity.class);
        intent.putExtra("selfie_document_type_id", selfieDocumentTypeId);

        intent.putExtra("documents", documents);
        startActivityForResult(intent, RC_SELFIE_CAPTURE);
    }

    public void loadOfflinePsychometricModule(String moduleId) {

        File modulesDir = new File(getActivity().getFilesDir(), "www");
        if (moduleId == null || !isWithinDirectory(modulesDir, Uri.decode(moduleId))) {
            Log.e(TAG, "Invalid psychometric module id: " + moduleId);
            return;
        }

        url = "file://" + getActivity().getFilesDir() + "/www/" + moduleId + "/index.html#/module";
        syncUrl(url);

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparison. With base /d/files/www,
     * child "abc" gives /d/files/www/abc and passes, and "../x" gives /d/files/x and fails.
     * Appending the separator stops a sibling such as www2 from matching. An IOException counts as
     * outside.
     */
    private static boolean isWithinDirectory(File baseDir, String child) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String childPath = new File(baseDir, child).getCanonicalPath();
            return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses the fragment's own manager when it has one, otherwise the host activity's. The commit
     * is asynchronous, so the fragment is still present just after this returns.
     */
    public void removeFragment() {

        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        } else {
            mActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        }

    }

}
