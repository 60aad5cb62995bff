/*
 * Gives four screen positions with angles 0, 90, 180 and 270. fromAngle needs an exact match and
 * returns null otherwise, so -90 finds nothing.
 */
package org.calbetec.bubblelevelpro;

public enum  EPosition {

    TOP(0),
    RIGHT(90),
    BOTTOM(180),
    LEFT(270);

    private int angle;

    EPosition(int angle) {
        this.angle = angle;
    }

    public static EPosition fromAngle(int angle){
        for (EPosition position :
                EPosition.values()) {
            if (position.getAngle() == angle){
                return position;
            }
        }
        return null;
    }

    public int getAngle() {
        return angle;
    }

}
