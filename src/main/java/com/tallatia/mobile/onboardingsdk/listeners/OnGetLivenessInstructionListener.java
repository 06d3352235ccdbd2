/*
 * Callback contract that delivers liveness test instructions, reports a thrown failure, or reports
 * an error code with a message.
 */
package com.tallatia.mobile.onboardingsdk.listeners;

import com.tallatia.mobile.onboardingsdk.models.LivenessTestInstructions;

public interface OnGetLivenessInstructionListener {
    void onComplete(LivenessTestInstructions livenessTestInstructions);
    void onFailure(Throwable t);
    void onError(int code, String message);
}
