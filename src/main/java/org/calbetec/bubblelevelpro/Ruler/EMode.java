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
        EMode type;
        for (EMode t: EMode.values()) {
            if (t.getValue() == i) {
                type = t;
                return type;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
