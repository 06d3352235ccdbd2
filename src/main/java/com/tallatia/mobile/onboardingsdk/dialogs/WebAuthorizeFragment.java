/*
 * Runs a web onboarding and sign-in flow in a full-screen web view inside a dialog fragment, and
 * reacts to each URL the flow reaches. setUrl stores the start URL and an optional POST body.
 * onViewCreated wipes cookies, cache and history, wires the web view clients, then loads that URL.
 * The web view client sends intercepted navigations, and page finishes that were not interrupted
 * by a redirect, to parseUrl. parseUrl either launches a native capture activity, a native Google
 * or Facebook sign-in helper or a local module, or, on a success or cancel URL, removes the
 * fragment and reports the URL to the callback collector; onActivityResult then loads the base
 * URL's sync path so the web flow resumes.
 */
package com.tallatia.mobile.onboardingsdk.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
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
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tallatia.mobile.R;
import com.tallatia.mobile.core.AuthV3ApiManager;
import com.tallatia.mobile.core.TallatiaCoreUtils;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.onboardingsdk.activities.DocumentCaptureActivity;
import com.tallatia.mobile.onboardingsdk.activities.LivenessActivity;
import com.tallatia.mobile.onboardingsdk.activities.SelfieOnlyActivity;
import com.tallatia.mobile.onboardingsdk.activities.SignatureCaptureActivity;
import com.tallatia.mobile.onboardingsdk.utils.OnboardingConfiguration;
import com.tallatia.mobile.onboardingsdk.utils.SignInHelper;
import com.tallatia.mobile.onboardingsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to handle the log-in of Tallatia user
 */

public class WebAuthorizeFragment extends DialogFragment {

    private static final String TAG = WebAuthorizeFragment.class.getCanonicalName();


    /**
     * Request codes used with startActivityForResult and the sign-in helper; onActivityResult
     * tells the returning screen apart only by these values, so they must stay distinct from each
     * other. They are public and not final, so any outside change has to keep them distinct.
     */
    public static int RC_SIGN_IN = 5632;
    public static int RC_LIVENESS_CAPTURE = 5633;
    public static int RC_DOCUMENT_CAPTURE = 5634;
    public static int RC_SIGNATURE_CAPTURE = 5635;
    public static int RC_SELFIE_CAPTURE = 5636;

    /**
     * Set just before the selfie screen is launched and cleared when its result arrives. parseUrl
     * can see the same selfie URL from both shouldOverrideUrlLoading and onPageFinished, and this
     * flag keeps the selfie activity from starting twice.
     */
    private boolean isSelfieScreenLoaded = false;
    /**
     * Host activity, captured in onAttach. onViewCreated and onCreateDialog build views with it,
     * so the fragment must be attached first; parseUrl returns false and syncUrl does nothing
     * while it is null.
     */
    private Activity mActivity;
    private WebView webViewPopup;
    private String no;
    private String pstoken;
    /**
     * Start URL and optional POST body, both set through setUrl and read by onViewCreated for the
     * first load.
     */
    String url;
    private String postData;
    private AuthorizeCallbackCollector authorizeCallbackCollector;
    private SignInHelper mSigninhelper;
    /**
     * Snapshot of the device accounts, taken when a native Google or Facebook sign-in starts in
     * kiosk mode on API 22 and lower; removeLastAddedAccounts compares the current accounts
     * against it.
     */
    private Account[] accounts;
    /**
     * URL of the last page that finished loading; the Google branch of parseUrl uses it to tell a
     * first arrival at the Google auth URL from a repeat of it.
     */
    private String previousUrl;

    public WebAuthorizeFragment() {
        // Required empty public constructor
    }

    public String getUrl() {
        return url;
    }

    /**
     * Works before or after the view exists: with a web view present it loads at once, otherwise
     * the values are only stored and onViewCreated loads them. The body goes through postUrl only
     * when it is non-empty, so an empty string acts like null and gives a plain GET.
     */
    public void setUrl(String url, String postData) {
        if (webViewPopup != null) {
            if (postData != null && !postData.isEmpty()) this.webViewPopup.postUrl(url, postData.getBytes());
            else this.webViewPopup.loadUrl(url);
        }
        this.url = url;
        this.postData = postData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.web_authorize, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getCurrentWebViewPackage exists only from API 26, so the version is logged only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            Log.d(TAG, "WebView version: " + webViewPackage.versionName);
        }
        // Built with mActivity, so onAttach must already have run; the EditText is added to the
        // wrapper layout with visibility gone and is never shown.
        EditText escapingFocus = new EditText(mActivity);
        escapingFocus.setVisibility(View.GONE);
        ((ViewGroup)view.findViewById(R.id.wrapper)).addView(escapingFocus);
        webViewPopup = view.findViewById(R.id.webView);
        final ProgressBar progress = view.findViewById(R.id.progressBar);
        // Each session starts blank: cookies are removed for every web view in the app, then this
        // view's history, cache and saved form data are cleared, all before the first load at the
        // end of this method.
        clearCookies(mActivity.getApplicationContext());
        webViewPopup.clearHistory();
        webViewPopup.clearCache(true);
        webViewPopup.clearFormData();
        webViewPopup.requestFocus(View.FOCUS_DOWN);
        webViewPopup.setFocusableInTouchMode(true);
        webViewPopup.setFocusable(true);
        webViewPopup.setHapticFeedbackEnabled(true);
        webViewPopup.setClickable(true);
        webViewPopup.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Give the touched view focus so web inputs can receive the keyboard
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                {
                    if (!v.hasFocus()){
                        v.requestFocus();
                    }
                }
                // Returning false leaves the event unconsumed, so the web view still scrolls and
                // clicks as usual; the listener only adds focus.
                return false;
            }
        });

        WebSettings webSettings = webViewPopup.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Multiple-window support together with script-opened windows is what makes the web view
        // call onCreateWindow below; with it off, such links would load in this same view.
        webSettings.setSupportMultipleWindows(true);
        // Overview mode is set only when the native Google path is off, which is the case where
        // Google sign-in pages load inside this view rather than in the helper.
        if(!OnboardingConfiguration.Companion.getInstance().isNativeGoogle()){
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        // Before KitKat the web database needs an explicit storage path; it is placed under the
        // app's files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(mActivity.getFilesDir().getPath() + "/databases/");
        }


        webViewPopup.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                // Creates a child web view for a window opened by script or by a link with a
                // target, attaches it to this view and hands it back through the transport in the
                // message; sendToTarget completes the handshake so the new window's navigation
                // goes to the child, whose client below sends it out.
                WebView newWebView = new WebView(mActivity);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // Links opened in a new window are handed to the external browser
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Log.d(TAG, "url: " + url );
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        // The child only ever forwards URLs: returning true stops the child from
                        // loading them itself.
                        startActivity(browserIntent);
                        return true;
                    }
                });
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Drives the progress bar with the 0 to 100 progress value; onPageFinished later
                // forces 100 and hides the bar.
                progress.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onCloseWindow(WebView view) {
                super.onCloseWindow(view);
                Log.d(TAG, "Window closed." );
                // A script closing a window removes this whole fragment, not only the child view.
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(WebAuthorizeFragment.this);
                ft.commit();
            }

        });

        webViewPopup.setWebViewClient(new WebViewClient() {
            // Redirect tracking: onPageStarted clears loadingFinished, and a navigation
            // intercepted while a page is still loading is marked as a redirect. onPageFinished
            // then skips parseUrl once and clears the flag, so parseUrl runs from here only for
            // pages that finished with no redirect in between.
            Boolean loadingFinished = true;
            Boolean redirect = false;

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Only logs the error; the default handling from super then applies, which cancels
                // the load.
                Log.e(TAG, "onReceivedSslError() error = " + error.toString());
                super.onReceivedSslError(view, handler, error);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d(TAG, "shouldOverrideUrlLoading url: " + url );

                // A new navigation before the current page finished counts as a redirect.
                if(!this.loadingFinished) {
                    redirect = true;
                }

                this.loadingFinished = false;
                // The result of parseUrl decides the navigation: true keeps the web view from
                // loading the URL, false lets it load normally.
                return parseUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d(TAG, "onPageFinished url: " + url );
                super.onPageFinished(view, url);

                // A finished page always ends with the bar full and hidden, even if progress
                // updates stopped short.
                progress.setProgress(100);
                progress.setVisibility(View.GONE);

                if (url.contains("file://") && url.contains("/index.html#/module")){
                    String moduleName = url.substring(url.indexOf("/files/www/") + 11,url.indexOf("/index.html#"));
                    Log.d(TAG,"INIT PSYCHOWEB: "+moduleName);
                    // evaluateJavascript exists from KitKat; older versions run the same call
                    // through a javascript: URL.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript("javascript: window.broadcastModuleEvent(\"" + "LOAD_MODULE_CONFIG" + "\", {demoMode: true})", null);
                    } else {
                        view.loadUrl("javascript: window.broadcastModuleEvent(\"" + "LOAD_MODULE_CONFIG" + "\", {demoMode: true})");
                    }
                }

                // Trace: if a redirect was seen, this finish leaves loadingFinished false, skips
                // parseUrl and resets redirect; the next finish with no redirect in between sets
                // loadingFinished and calls parseUrl with its URL.
                if(!redirect){
                    loadingFinished = true;
                }

                if(loadingFinished && !redirect){
                    Log.d(TAG, "Finished Loading!!!" );
                    parseUrl(view, url);
                } else{
                    redirect = false;
                }

                // Updated after parseUrl, so the call above still compares against the page that
                // finished before this one.
                previousUrl = url;

            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted url: " + url );
                progress.setProgress(0);
                progress.setVisibility(View.VISIBLE);

                super.onPageStarted(view, url, favicon);

                // Marks a load in progress so that an override arriving before onPageFinished is
                // seen as a redirect.
                loadingFinished = false;

            }

            /** For API Level 23 and above */
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.d(TAG, "onPageCommitVisible url: " + url );
                super.onPageCommitVisible(view, url);

            }
        });

        // First load of the URL given to setUrl, posting the body when one is present.
        Log.d(TAG, "load url = " + url);
        if (postData != null && !postData.isEmpty()) webViewPopup.postUrl(url, postData.getBytes());
        else webViewPopup.loadUrl(url);


    }

    /**
     * Handles a URL the web view reached. From shouldOverrideUrlLoading a true result stops the
     * load; from onPageFinished the result is ignored. The user agent is adjusted first, then at
     * most one branch of the chain below runs, chosen by URL substring in the order written.
     * Branches that launch native work post it to the UI thread and return true at once; with no
     * activity the method logs and returns false.
     */
    public boolean parseUrl(WebView view, String url){
        Log.d(TAG, "url: " + url );
        if (mActivity != null) {


            // On a Google auth URL, "Mobile" and "Android" in the user agent are swapped for their
            // reversed spellings, and the Yahoo branch below swaps them back. When the native
            // Google path is off and the previous page was a different non-empty URL, the URL is
            // loaded again under the new agent and the original navigation is consumed; otherwise
            // control falls through to the chain below.
            if (url.contains("accounts.google.com/o/oauth2/v2/auth?")) {
                String newUserAgent = view.getSettings().getUserAgentString();
                String updateMobile = newUserAgent.replace("Mobile", "eliboM");
                newUserAgent = updateMobile.replace("Android", "diordnA");
                view.getSettings().setUserAgentString(newUserAgent);
                if(!OnboardingConfiguration.Companion.getInstance().isNativeGoogle() && previousUrl != null && !previousUrl.isEmpty() && !previousUrl.contains("accounts.google.com/o/oauth2/v2/auth?")){
                    view.loadUrl(url);
                    return true;
                }
            } else if (url.contains("yahoo.com/oauth2")) {

                String newUserAgent = view.getSettings().getUserAgentString();
                String updateMobile = newUserAgent.replace("eliboM", "Mobile");
                newUserAgent = updateMobile.replace("diordnA", "Android");
                view.getSettings().setUserAgentString(newUserAgent);
            }

            // The module id is the last path segment, e.g. .../connect/psychoweb/abc opens the
            // local module abc.
            if (url.contains("/connect/psychoweb/")) {
                loadOfflinePsychometricModule(url.substring(url.lastIndexOf("/") + 1));
            } else if (url.contains("/documents/selfie")) {
                if (!isSelfieScreenLoaded) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!url.toLowerCase().contains("#/")) {
                                return;
                            }
                            String[] array = url.split("#/");
                            String urlString = array[0] + array[1];
                            Uri uri = Uri.parse(urlString);
                            String documentsParam = uri.getQueryParameter("documents");
                            byte[] decodedBytes = Base64.decode(documentsParam, Base64.DEFAULT);
                            final String documents = new String(decodedBytes);
                            JsonElement jsonElement = new JsonParser().parse(documents);
                            JsonArray jsonArray = jsonElement.getAsJsonArray();
                            // Takes the id of the entry whose name is selfie, ignoring case:
                            // [{"name":"Selfie","id":"7"}] gives 7. With several matches the last
                            // one wins; with none an empty id is passed on.
                            String selfieId = "";
                            for (int i = 0; i < jsonArray.size(); i++) {
                                if (jsonArray.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase("selfie")) {
                                    selfieId = jsonArray.get(i).getAsJsonObject().get("id").getAsString();
                                }
                            }
                            // Set before launching, so a second call for the same URL finds the
                            // flag already true.
                            isSelfieScreenLoaded = true;
                            loadSelfieScreen(selfieId, documents);
                        }
                    });
                }
            } else if (url.contains("/documents/liveness")) {
                // Decoded the same way as the selfie branch, but no guard flag is used here, and
                // ids are taken for both the selfie and the liveness entries; either stays empty
                // if its entry is absent.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.toLowerCase().contains("#/")) {
                            return;
                        }
                        String[] array = url.split("#/");
                        String urlString = array[0] + array[1];
                        Uri uri = Uri.parse(urlString);
                        String documentsParam = uri.getQueryParameter("documents");
                        byte[] decodedBytes = Base64.decode(documentsParam, Base64.DEFAULT);
                        final String documents = new String(decodedBytes);
                        JsonElement jsonElement = new JsonParser().parse(documents);
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        String selfieId = "";
                        String livenessId = "";
                        for (int i = 0; i < jsonArray.size(); i++) {
                            if (jsonArray.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase("selfie")) {
                                selfieId = jsonArray.get(i).getAsJsonObject().get("id").getAsString();
                            } else if (jsonArray.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase("liveness")) {
                                livenessId = jsonArray.get(i).getAsJsonObject().get("id").getAsString();
                            }
                        }

                        loadLivenessScreen(selfieId, livenessId, documents);
                    }
                });
            } else if (url.contains("/documents/capture")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.toLowerCase().contains("#/")) {
                            return;
                        }
                        String[] array = url.split("#/");
                        String urlString = array[0] + array[1];
                        Uri uri = Uri.parse(urlString);
                        String documentsParam = uri.getQueryParameter("documents");
                        byte[] decodedBytes = Base64.decode(documentsParam, Base64.DEFAULT);
                        final String documents = new String(decodedBytes);
                        JsonElement jsonElement = new JsonParser().parse(documents);
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        JsonElement idElement = jsonArray.get(0).getAsJsonObject().get("id");
                        String id = idElement == null || idElement.isJsonNull() ? null : idElement.getAsString();
                        if (id == null || id.isEmpty()) {
                            String path = uri.getPath();
                            id = path.substring(path.lastIndexOf('/') + 1);
                        }
                        loadDocumentCaptureScreen(id, documents);
                    }
                });
            } else if (url.contains("/documents/signature")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.toLowerCase().contains("#/")) {
                            return;
                        }
                        String[] array = url.split("#/");
                        String urlString = array[0] + array[1];
                        Uri uri = Uri.parse(urlString);
                        String documentsParam = uri.getQueryParameter("documents");
                        byte[] decodedBytes = Base64.decode(documentsParam, Base64.DEFAULT);
                        final String documents = new String(decodedBytes);
                        JsonElement jsonElement = new JsonParser().parse(documents);
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        // Same id rule as the document capture branch: the first entry's id, else
                        // the last path segment of the URL.
                        JsonElement idElement = jsonArray.get(0).getAsJsonObject().get("id");
                        String id = idElement == null || idElement.isJsonNull() ? null : idElement.getAsString();
                        if (id == null || id.isEmpty()) {
                            String path = uri.getPath();
                            id = path.substring(path.lastIndexOf('/') + 1);
                        }
                        loadSignatureCaptureScreen(id, documents);
                    }
                });
            } else if (OnboardingConfiguration.Companion.getInstance().isNativeGoogle() && url.contains("accounts.google.com/o/oauth2/v2/auth?")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "google url captured: " + url);

                        // Only the scope parameter is read here; the helper turns it into its own
                        // scope list, and no client id is passed for Google, unlike the Facebook
                        // branch.
                        Uri uri = Uri.parse(url);

                        try {

                            mSigninhelper = OnboardingConfiguration.Companion.getInstance().getGoogleSignInHelper();

                            // The sign-in result comes back through onActivityResult under
                            // RC_SIGN_IN, which forwards it to this helper.
                            mSigninhelper.signIn(WebAuthorizeFragment.this, RC_SIGN_IN, null, mSigninhelper.getScopes(uri.getQueryParameter("scope")));
                        } catch (java.lang.NoClassDefFoundError e) {
                            e.printStackTrace();
                            Toast.makeText(mActivity.getApplicationContext(), "Dependency error: GoogleSDK not found.", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Dependency error: GoogleSDK not found.");
                            syncUrl(AuthV3ApiManager.getInstance(mActivity.getApplicationContext()).getBaseUrl() + "/sync/error");
                        }

                        // Kiosk snapshot of the device accounts, kept in accounts so that
                        // removeLastAddedAccounts can later remove any account added during
                        // sign-in.
                        if (OnboardingConfiguration.Companion.getInstance().isKioskModeEnable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            AccountManager am = AccountManager.get(mActivity.getApplicationContext());
                            accounts = am.getAccounts();
                        }
                    }
                });
            } else if (OnboardingConfiguration.Companion.getInstance().isNativeFacebook() && url.contains("facebook.com/v") && url.contains("/dialog/oauth?")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(url);
                        Log.d(TAG, "Facebook login caught = " + url);
                        try {
                            mSigninhelper = OnboardingConfiguration.Companion.getInstance().getFbSignInHelper();
                            // Unlike Google, the client_id parameter is passed to the helper
                            // together with the scopes.
                            mSigninhelper.signIn(WebAuthorizeFragment.this, RC_SIGN_IN, uri.getQueryParameter("client_id"), mSigninhelper.getScopes(uri.getQueryParameter("scope")));
                        } catch (java.lang.NoClassDefFoundError e) {
                            e.printStackTrace();
                            Toast.makeText(mActivity.getApplicationContext(), "Dependency error: FacebookSDK not found.", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Dependency error: FacebookSDK not found.");
                            syncUrl(AuthV3ApiManager.getInstance(mActivity.getApplicationContext()).getBaseUrl() + "/sync/error");
                        }
                        if (OnboardingConfiguration.Companion.getInstance().isKioskModeEnable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            AccountManager am = AccountManager.get(mActivity.getApplicationContext());
                            accounts = am.getAccounts();
                        }

                    }
                });
            } else {
                // Any other URL is left to the web view unless the utility class counts it as a
                // success or cancel URL. Those end the flow: the fragment is removed and the full
                // URL is passed to the collector.
                if (!Utils.INSTANCE.isSuccessUrl(url) && !Utils.INSTANCE.isCancelUrl(url)){
                    return false;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "re-load url = " + url);
                        final FragmentTransaction ft;
                        // Falls back to the activity's fragment manager when this fragment's own
                        // manager is null, which is the case once it is no longer added.
                        if(getFragmentManager() != null) {
                            ft = getFragmentManager().beginTransaction();
                            ft.remove(WebAuthorizeFragment.this);
                            ft.commit();
                        }else{
                            mActivity.getFragmentManager().beginTransaction().remove(WebAuthorizeFragment.this).commit();
                        }

                        if (authorizeCallbackCollector != null) {
                            authorizeCallbackCollector.onCallbackInitiated(url);
                        }

                    }
                });


            }

            // Every branch that got this far returns true and consumes the navigation; the native
            // work itself runs later on the UI thread.
            return true;
        }
        Log.e(TAG, "activity null on parseURL: " + url);
        return  false;
    }


    @Deprecated
    public void loadURL(WebView view, String url) {
        // Forwards to syncUrl; the view argument is not used.
        syncUrl(url);
    }

    /**
     * Loads a URL into the main web view from any thread by posting the load to the UI thread. It
     * resumes the web flow after native screens and after SDK errors, and does nothing while no
     * activity is attached.
     */
    public void syncUrl(final String url) {
        Log.d(TAG, "url: " + url );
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A title-less dialog with the SDK theme; its key listener catches the back key while the
        // dialog is showing.
        Dialog dialog = new Dialog(mActivity, R.style.TallatiaDialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "onKey webview current url = " + webViewPopup.getUrl());
                    // Back first walks the web history. Only on the first page does it ask for
                    // confirmation, and the confirmation's listener clears cache and history,
                    // reports a cancel to the collector and dismisses the dialog.
                    if (webViewPopup.canGoBack()) {
                        webViewPopup.goBack();
                    } else {
                        TallatiaCoreUtils.displayPopUpDialog(mActivity, OnboardingConfiguration.Companion.getInstance().getBackDialogTitle(), OnboardingConfiguration.Companion.getInstance().getBackDialogMessage(), OnboardingConfiguration.Companion.getInstance().getBackDialogNegativeButtonTitle(), OnboardingConfiguration.Companion.getInstance().getBackDialogPositiveButtonTitle(), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                webViewPopup.clearCache(true);
                                webViewPopup.clearHistory();
                                if (authorizeCallbackCollector != null) {
                                    authorizeCallbackCollector.onCancel();
                                }
                                dismiss();
                            }
                        }, true);
                    }

                }
                // Only the back key is handled here (once, on its release); every other key goes
                // on to the web view.
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }

        });

        return dialog;
    }

    /**
     * Static, so it can run without an instance. From API 22 the asynchronous removeAllCookies is
     * followed by flush to persist the change; older versions go through CookieSyncManager, which
     * must be created before CookieManager is used there and synced afterwards.
     */
    public static void clearCookies(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using ClearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using ClearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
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
     * Flips the navigation-bar and immersive flags on the activity window with XOR, so a second
     * call restores the first state. Below API 18 nothing happens.
     */
    public void toggleHideBar() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        boolean isImmersiveModeEnabled = false;
        if (mActivity != null) {


            // GET the CURRENT SETTINGS and work from them
            int uiOptions = mActivity.getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;

            // NAVIGATION BAR - toggle hiding the nav bar if supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            // IMMERSIVE MODE - toggle the immersive flag
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            // Read from the flags as they were before the flip: (uiOptions | IMMERSIVE) ==
            // uiOptions holds only if the flag was already set. For example, when it was set, the
            // XOR above clears it and the log says off.
            isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE) == uiOptions);


            // Do this dialog's Immersive Mode Changes
            mActivity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }

        if (isImmersiveModeEnabled) {
            Log.d("dialog", "Turning immersive mode mode off.");
        } else {
            Log.d("dialog", "Turning immersive mode mode on.");
        }

    }

    /**
     * Optional listener: it gets the success or cancel URL from parseUrl and onCancel from a
     * confirmed back press, and every use checks it for null.
     */
    public void setAuthorizeCallbackCollector(AuthorizeCallbackCollector authorizeCallbackCollector) {
        this.authorizeCallbackCollector = authorizeCallbackCollector;
    }

    public AuthorizeCallbackCollector getAuthorizeCallbackCollector() {
        return authorizeCallbackCollector;
    }

    /**
     * Unlike the dialog's key listener, this goes back in web history only when the configuration
     * allows passing back to the web wrapper. Otherwise the confirmation is shown at once, and
     * only while the activity exists and is not finishing.
     */
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed webview current url = " + webViewPopup.getUrl());
        if (OnboardingConfiguration.Companion.getInstance().isShouldPassBackEventToWebWrapper() && webViewPopup.canGoBack()) {
            webViewPopup.goBack();
        } else {
                if(mActivity != null && !mActivity.isFinishing()) {
                    TallatiaCoreUtils.displayPopUpDialog(mActivity, OnboardingConfiguration.Companion.getInstance().getBackDialogTitle(), OnboardingConfiguration.Companion.getInstance().getBackDialogMessage(), OnboardingConfiguration.Companion.getInstance().getBackDialogNegativeButtonTitle(), OnboardingConfiguration.Companion.getInstance().getBackDialogPositiveButtonTitle(), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webViewPopup.clearCache(true);
                            webViewPopup.clearHistory();
                            if (authorizeCallbackCollector != null) {
                                authorizeCallbackCollector.onCancel();
                            }
                            dismiss();
                        }
                    }, true);
                }


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result first goes to the current sign-in helper, whatever its request code. For
        // the four capture codes, both cancel and OK load the base URL's /sync/success path so the
        // web flow continues, and other result codes are ignored. Any other request code,
        // RC_SIGN_IN included, acts only on OK, in kiosk mode on API 22 and lower.
        super.onActivityResult(requestCode, resultCode, data);

        if (mSigninhelper != null) {
            mSigninhelper.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == RC_LIVENESS_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("LIVENESS", "onActivityResult() CANCELED");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d("LIVENESS", "onActivityResult() OK");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            }
        }  else if (requestCode == RC_DOCUMENT_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult() CANCELED");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            }
        } else if (requestCode == RC_SIGNATURE_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult() CANCELED");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            }
        } else if (requestCode == RC_SELFIE_CAPTURE) {

            // Cleared before anything else so that a later selfie URL can launch the screen again,
            // whatever the result.
            isSelfieScreenLoaded = false;

            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult() CANCELED");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK");
                syncUrl(AuthV3ApiManager.getInstance(getActivity().getApplicationContext()).getBaseUrl() + "/sync/success");
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult() OK" + " / requestCode:" + requestCode);
                if (OnboardingConfiguration.Companion.getInstance().isKioskModeEnable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    removeLastAddedAccounts();
                }
            }
        }


    }

    // Kiosk mode: removes Google/Facebook accounts added since the sign-in started
    private void removeLastAddedAccounts() {

        // Relies on the snapshot in accounts taken when the native sign-in started. Accounts
        // present now but absent from the snapshot are collected, and only those of the Google or
        // Facebook account types are removed: snapshot {a}, current {a, b} with b a Google
        // account, removes b.
        AccountManager am = AccountManager.get(mActivity);
        Account[] currentAccounts = am.getAccounts();
        List<Account> toRemove = new ArrayList<>();
        for (Account currentAccount : currentAccounts) {
            boolean sameAccount = false;
            for (Account account : accounts) {
                if (currentAccount.equals(account) || currentAccount == account) {
                    sameAccount = true;
                    break;
                }
            }
            if (!sameAccount) {
                toRemove.add(currentAccount);
            }
        }

        if (toRemove.size() > 0) {
            for (Account account : toRemove) {
                if (account.type.equals("com.google") || account.type.equals("com.facebook.auth.login")) {
                    Log.d(TAG, "Kiosk Mode is removing newly added account: " + account.name);
                    am.removeAccount(account, null, null);
                }
            }
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Newer platforms call this overload; mActivity is set only when the context is an
        // Activity.
        if(context instanceof Activity)
        mActivity = (Activity) context;
    }

    /**
     * Workaround for older phone system
     */
    @Override
    public void onAttach(Activity activity) {
        // Older platforms call only this overload, so mActivity is set on either path.
        super.onAttach(activity);
        mActivity=activity;
    }

    private void loadDocumentCaptureScreen(String id, String documents){
        Log.d(TAG, "documents:" + documents);

        // Starts the native document capture with the chosen type id, the theme font and the raw
        // documents JSON; its result returns under RC_DOCUMENT_CAPTURE.
        Intent intent = new Intent(mActivity, DocumentCaptureActivity.class);
        intent.putExtra("document_type_id", id);
        intent.putExtra("font",OnboardingConfiguration.Companion.getInstance().getTheme().getFont());
        intent.putExtra("documents", documents);
        startActivityForResult(intent, RC_DOCUMENT_CAPTURE);

    }

    private void loadSignatureCaptureScreen(String id, String documents){
        // Like document capture, but it also passes the theme's primary, dark and accent colors;
        // the result returns under RC_SIGNATURE_CAPTURE.
        Intent intent = new Intent(mActivity, SignatureCaptureActivity.class);
        intent.putExtra("document_type_id", id);
        intent.putExtra("primary_color",OnboardingConfiguration.Companion.getInstance().getTheme().getPrimary_color());
        intent.putExtra("primary_dark_color",OnboardingConfiguration.Companion.getInstance().getTheme().getPrimary_dark_color());
        intent.putExtra("accent_color",OnboardingConfiguration.Companion.getInstance().getTheme().getAccent_color());
        intent.putExtra("font",OnboardingConfiguration.Companion.getInstance().getTheme().getFont());
        intent.putExtra("documents", documents);
        startActivityForResult(intent, RC_SIGNATURE_CAPTURE);

    }



    private void loadLivenessScreen(String selfieId, String livenessId, String documents) {

        // Passes both ids, either of which may be empty, along with the documents JSON; the result
        // returns under RC_LIVENESS_CAPTURE.
        Intent intent = new Intent(mActivity, LivenessActivity.class);
        intent.putExtra("selfie_document_type_id", selfieId);
        intent.putExtra("liveness_document_type_id", livenessId);
        intent.putExtra("documents", documents);

        startActivityForResult(intent, RC_LIVENESS_CAPTURE);
    }

    private void loadSelfieScreen(String selfieId, String documents) {

        // The result returns under RC_SELFIE_CAPTURE, which also clears isSelfieScreenLoaded.
        Intent intent = new Intent(mActivity, SelfieOnlyActivity.class);
        intent.putExtra("selfie_document_type_id", selfieId);
        intent.putExtra("documents", documents);

        startActivityForResult(intent, RC_SELFIE_CAPTURE);
    }

    public void loadOfflinePsychometricModule(String moduleId) {
        syncUrl("file://" + getActivity().getFilesDir() + "/www/" + moduleId + "/index.html#/module");
    }

}
