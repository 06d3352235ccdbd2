package com.tallatia.nativeonboarding;

import android.content.Intent;

import com.tallatia.mobile.core.AuthV3ApiManager;
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment;
import com.tallatia.mobile.onboardingsdk.utils.SignInHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Native Facebook sign-in for the web flow. This build has no Facebook sign-in client yet, so signIn hands
 * the web flow its /sync/error route, as WebAuthorizeFragment does when the SDK is missing.
 */
public class FacebookSignInHelper implements SignInHelper {

    @Override
    public void signIn(WebAuthorizeFragment fragment, int requestCode, String client_id, ArrayList<String> scopes) {
        fragment.syncUrl(AuthV3ApiManager.getInstance(fragment.getActivity().getApplicationContext()).getBaseUrl() + "/sync/error");
    }

    /**
     * Splits the OAuth scope parameter, which lists scopes separated by spaces or commas.
     */
    @Override
    public ArrayList<String> getScopes(String scopeFromWebUrl) {
        ArrayList<String> scopes = new ArrayList<>();
        if (scopeFromWebUrl != null && !scopeFromWebUrl.trim().isEmpty()) {
            scopes.addAll(Arrays.asList(scopeFromWebUrl.trim().split("[\\s,]+")));
        }
        return scopes;
    }

    /**
     * signIn starts no provider screen, so no result comes back for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
