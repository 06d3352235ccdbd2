package com.tallatia.nativeonboarding;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonObject;
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment;
import com.tallatia.mobile.onboardingsdk.utils.SignInHelper;

import java.util.ArrayList;

/**
 * Native Google sign-in for the web flow: Google's account screen signs the user in for the scopes the
 * web app asked for, and the account is handed back through the server to the web flow.
 */
public class GoogleSignInHelper implements SignInHelper {
    private WebAuthorizeFragment fragment;
    private int requestCode;

    @Override
    public void signIn(WebAuthorizeFragment fragment, int requestCode, String client_id, ArrayList<String> scopes) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
        for (String scope : scopes) {
            options.requestScopes(new Scope(scope));
        }
        fragment.startActivityForResult(GoogleSignIn.getClient(fragment.getActivity(), options.build()).getSignInIntent(), requestCode);
    }

    /**
     * Splits the OAuth scope parameter, which lists scopes separated by spaces or commas.
     */
    @Override
    public ArrayList<String> getScopes(String scopeFromWebUrl) {
        return HandBack.scopes(scopeFromWebUrl);
    }

    /**
     * Results of other screens that the web flow started are left alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            JsonObject json = new JsonObject();
            json.addProperty("id", account.getId());
            json.addProperty("email", account.getEmail());
            json.addProperty("display_name", account.getDisplayName());
            json.addProperty("id_token", account.getIdToken());
            json.addProperty("server_auth_code", account.getServerAuthCode());
            HandBack.send(fragment, "google", json.toString());
        } catch (ApiException e) {
            HandBack.sync(fragment, "/sync/error");
        }
    }
}
