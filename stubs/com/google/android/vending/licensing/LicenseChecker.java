// Stand-in for Google Play's licensing library and its licence server, which can't be had here.
// It always refuses: no key, setting or date lets a check pass.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The reason given with every refusal; only 291 would mean "retry". */
    public static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, k policy, String publicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.a(NOT_LICENSED);
    }

    /** Ends the checker; the stand-in holds nothing to release. */
    public void m() {
    }
}
