/*
 * Ruler mode, each constant paired with an int code from 0 to 3; fromValue returns the matching
 * constant, or null for any other code.
 */
package org.calbetec.bubblelevelpro.Ruler;

public enum EMode {
    ONEPOINT(0),
    TWOPOINT(1),
    THREEPOINT(2),
    FOURPOINT(3);

    private int value;
    EMode(int i) {
        this.value = i;
    }

    public static EMode fromValue(int i) {
        for (EMode t: EMode.values()) {
            if (t.getValue() == i) {
                return t;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
