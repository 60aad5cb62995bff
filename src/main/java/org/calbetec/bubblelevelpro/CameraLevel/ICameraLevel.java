/*
 * Declares one callback that receives a rotation angle as a float.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

public interface ICameraLevel {
    void rotateAngle(float angle);
}
