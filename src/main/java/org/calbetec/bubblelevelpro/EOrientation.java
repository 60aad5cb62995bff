/*
 * Names the poses a level can be held in, each with a reference angle. isAligned tests whether
 * pitch, roll or balance readings sit within 0.2 degrees of that pose. fromAngle returns the pose
 * for an exact angle, or null.
 */
package org.calbetec.bubblelevelpro;

public enum EOrientation {

    LANDING(1, 360),
    TOP(1, 0),
    RIGHT(1, 90),
    BOTTOM(-1, 180),
    LEFT(-1, -90);

    private int angle;

    EOrientation(int sign, int angle) {
        this.angle = angle;
    }

    public static EOrientation fromAngle(int angle){
        for (EOrientation orientation :
                EOrientation.values()) {
            if (orientation.getAngle() == angle){
                return orientation;
            }
        }
        return null;
    }

    public int getAngle() {
        return angle;
    }

    public boolean isAligned(float pitch, float roll, float balance) {

        switch (this) {
            case LANDING:
                if (roll <= 0.2f && roll >= -0.2f) {
                    // Lying flat counts as aligned face up or face down: pitch -179.9 passes
                    // because its absolute value is 179.9.
                    if (Math.abs(pitch) <= 0.2f || Math.abs(pitch) >= 179.8f) {
                        return true;
                    }
                }
                break;
            case TOP:
                if (balance <= 0.2f && balance >= -0.2f) {
                    return true;
                }
                break;
            case RIGHT:
            case LEFT:
                // RIGHT and LEFT share one test on the absolute balance, so both 89.9 and -90.1
                // pass for either side.
                if (Math.abs(balance) <= 90.2f && Math.abs(balance) >= 89.8f) {
                    return true;
                }
                break;
            case BOTTOM:
                if (Math.abs(balance) <= 180.2f && Math.abs(balance) >= 179.8f) {
                    return true;
                }
                break;
        }
        return false;
    }
}
