/*
 * Maps the three activity modes to integer codes 0 to 2. fromValue scans the constants for a
 * matching code and returns null when none matches.
 */
package org.calbetec.bubblelevelpro;

public enum EActivityMode {

    BUBBLE_LEVEL(0), CAMERA_LEVEL(1), RULER(2);
    private int value;

    EActivityMode(int value) {
        this.value = value;
    }

    public static EActivityMode fromValue(int value) {
        for (EActivityMode type :
                EActivityMode.values()) {
            if (type.getValue() == value){
                return type;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

}
