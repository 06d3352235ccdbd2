package com.tallatia.nativeonboarding;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment;
import com.tallatia.mobile.onboardingsdk.utils.SignInHelper;

import java.util.ArrayList;

/**
 * Native Facebook sign-in for the web flow, as the Facebook app that the web app's client_id names:
 * Facebook's login screen asks for the scopes the web app asked for, and the access token is handed
 * back through the server to the web flow.
 */
public class FacebookSignInHelper implements SignInHelper {
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public void signIn(final WebAuthorizeFragment fragment, int requestCode, String client_id, ArrayList<String> scopes) {
        FacebookSdk.setApplicationId(client_id);
        FacebookSdk.sdkInitialize(fragment.getActivity().getApplicationContext());
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                JsonObject json = new JsonObject();
                json.addProperty("application_id", token.getApplicationId());
                json.addProperty("user_id", token.getUserId());
                json.addProperty("access_token", token.getToken());
                json.addProperty("expires", token.getExpires().getTime());
                json.add("permissions", new Gson().toJsonTree(token.getPermissions()));
                HandBack.send(fragment, "facebook", json.toString());
            }

            @Override
            public void onCancel() {
                HandBack.sync(fragment, "/sync/error");
            }

            @Override
            public void onError(FacebookException error) {
                HandBack.sync(fragment, "/sync/error");
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(fragment, scopes);
    }

    /**
     * Splits the OAuth scope parameter, which lists scopes separated by spaces or commas.
     */
    @Override
    public ArrayList<String> getScopes(String scopeFromWebUrl) {
        return HandBack.scopes(scopeFromWebUrl);
    }

    /**
     * The login screen reports under Facebook's own request code; other results are not Facebook's.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
