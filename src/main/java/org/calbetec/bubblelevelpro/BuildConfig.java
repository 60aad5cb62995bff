package org.calbetec.bubblelevelpro;

public final class BuildConfig {
}
