/*
 * Measurement unit for the ruler, each constant paired with an int code; fromValue maps a code
 * back to its constant, or null if none matches.
 */
package org.calbetec.bubblelevelpro.Ruler;

public enum EMeasure {
    CM(0),
    INCH(1);

    private int value;
    EMeasure(int i) {
        this.value = i;
    }

    public static EMeasure fromValue(int i) {
        for (EMeasure t: EMeasure.values()) {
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
