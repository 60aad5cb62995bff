/*
 * Enumerates the orientation modes (automatic, vertical or flat) with integer codes 0 to 2.
 * fromValue looks a code up and gives null when the code is unknown.
 */
package org.calbetec.bubblelevelpro;

public enum EOrientationMode {

    AUTO(0),
    VERTICAL(1),
    PLANE(2);

    private int value;

    EOrientationMode(int value) {
        this.value = value;
    }

    public static EOrientationMode fromValue(int value){
        for (EOrientationMode mode :
                EOrientationMode.values()) {
            if (mode.getValue() == value){
                return mode;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

}
