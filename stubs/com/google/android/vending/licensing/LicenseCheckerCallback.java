// Stand-in for Google Play's licensing library, which can't be had here: only what
// ActivityLauncher calls.
package com.google.android.vending.licensing;

/**
 * Answers of a licence check: b allows, a doesn't allow, c reports an error.
 */
public interface LicenseCheckerCallback {
    void b(int reason);

    void a(int reason);

    void c(int errorCode);
}
