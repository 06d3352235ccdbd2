package com.tallatia.mobile.onboardingsdk.utils

import android.content.Intent

import com.tallatia.mobile.onboardingsdk.dialogs.WebAuthorizeFragment

import java.util.ArrayList

/**
 * Implementations are registered through UIHelper.addGoogleSignIn or addFacebookSignIn and kept in
 * OnboardingConfiguration.
 */
interface SignInHelper {

    /**
     * @param fragment host Fragment
     * @param requestCode fragment request code
     * @param client_id application_id
     *
     * @param scopes list of oauth scopes to be requested.
     *                   Note: This can be obtained using [SignInHelper.getScopes]
     */
    fun signIn(
        fragment: WebAuthorizeFragment,
        requestCode: Int,
        client_id: String?,
        scopes: ArrayList<String>
    )

    /**
     * parse required oauth scopes from a given url
     * @param scopeFromWebUrl
     */
    fun getScopes(scopeFromWebUrl: String?): ArrayList<String>

    /**
     * @param requestCode the request code
     * @param resultCode result
     * @param data
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    companion object {
        // Always null, since a val initialised to null cannot change.
        val client_id: String? = null
    }

}
