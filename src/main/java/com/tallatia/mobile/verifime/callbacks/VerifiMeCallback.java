package com.tallatia.mobile.verifime.callbacks;

/**
 * Outcome of a verification started with VerifiMe2Manager.START_VERIFICATION.
 */
public interface VerifiMeCallback {
    void onSuccess(String applicationId);

    void onCanceled();
}
