// Stand-in for Google Play's licensing library, which can't be had here: the policy that
// ActivityLauncher hands to LicenseChecker. The stand-in checker refuses whatever the policy says.
package com.google.android.vending.licensing;

import android.content.Context;

public class k {

    public k(Context context, AESObfuscator obfuscator) {
    }
}
