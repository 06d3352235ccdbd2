/*
 * Interface of three no-argument hooks, one for each dialog outcome: positive, negative or cancel.
 */
package com.tallatia.mobile.supervisedjourney.callbacks;

public interface DialogCallback {

    void onPositive();

    void onNegative();

    void onCancel();

}
