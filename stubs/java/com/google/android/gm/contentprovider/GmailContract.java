// Stand-in for Gmail's public GmailContract (no Maven artifact): whether this device's Gmail labels can be read.
package com.google.android.gm.contentprovider;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GmailContract {
    public static final String AUTHORITY = "com.google.android.gm";
    public static final String PERMISSION = "com.google.android.gm.permission.READ_CONTENT_PROVIDER";

    private GmailContract() {}

    /** True when a Gmail label provider is installed and this app holds its read permission. */
    public static boolean canReadLabels(Context context) {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null
                && context.checkCallingOrSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }
}
