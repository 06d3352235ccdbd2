/*
 * Two no-argument hooks that report whether a download task finished or failed.
 */
package com.tallatia.mobile.supervisedjourney.callbacks;

public interface OnDownloadTaskCallback {
    void onComplete();

    void onError();
}
