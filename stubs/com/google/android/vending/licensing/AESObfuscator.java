// Stand-in for Google Play's licensing library, which can't be had here: the obfuscator that
// ActivityLauncher hands to the policy. The stand-in stores nothing, so it obfuscates nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
