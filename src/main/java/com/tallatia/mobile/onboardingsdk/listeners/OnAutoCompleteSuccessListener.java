/*
 * Callback contract for an autocomplete request, with one path for results, one for a thrown
 * failure and one for an error code with a message.
 */
package com.tallatia.mobile.onboardingsdk.listeners;

import java.util.ArrayList;

public interface OnAutoCompleteSuccessListener {
    void onAutoCompleteSuccess(ArrayList<String> autocompleteList);
    void onAutoCompleteFailure(Throwable t);
    void onAutoCompleteError(int code, String message);
}
