/*
 * Used by both sign-in helpers. send posts the provider's JSON together with the web flow's
 * current URL, and every outcome of that post ends in sync. sync points the fragment at the
 * server's base URL plus a /sync route, so the web flow continues on the server's side.
 */
package com.tallatia.nativeonboarding;

import com.tallatia.mobile.core.AuthV3ApiManager;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hands a provider's sign-in result back: the server gets it first, then the web flow syncs.
 */
final class HandBack {

    static void send(final WebAuthorizeFragment fragment, String provider, String data) {
        // The fragment's current URL goes along with the token data so the server can match the
        // sign-in.
        AuthV3ApiManager.getInstance(fragment.getActivity().getApplicationContext()).postProfilesClientToken(provider,
                fragment.getUrl(), data, new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String rawResponse) {
                        sync(fragment, "/sync/success");
                    }

                    @Override
                    public void onError(int statusCode, String rawResponse) {
                        // An error reply and no reply at all both lead the web flow to
                        // /sync/error.
                        sync(fragment, "/sync/error");
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        sync(fragment, "/sync/error");
                    }
                });
    }

    /**
     * Splits the OAuth scope parameter, which lists scopes separated by spaces or commas.
     */
    static ArrayList<String> scopes(String scopeFromWebUrl) {
        ArrayList<String> scopes = new ArrayList<>();
        if (scopeFromWebUrl != null && !scopeFromWebUrl.trim().isEmpty()) {
            // The text is trimmed before splitting, so "email, profile openid " gives [email,
            // profile, openid]. Null or blank input gives an empty list.
            scopes.addAll(Arrays.asList(scopeFromWebUrl.trim().split("[\\s,]+")));
        }
        return scopes;
    }

    static void sync(WebAuthorizeFragment fragment, String route) {
        // The route is appended to the base URL as it is, for example base URL + "/sync/success".
        fragment.syncUrl(AuthV3ApiManager.getInstance(fragment.getActivity().getApplicationContext()).getBaseUrl() + route);
    }
}
