package org.calbetec.bubblelevelpro.Ruler;

public enum EMeasure {
    CM(0),
    INCH(1);

    private int value;
    EMeasure(int i) {
        this.value = i;
    }

    public static EMeasure fromValue(int i) {
        EMeasure type;
        for (EMeasure t: EMeasure.values()) {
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
