package org.calbetec.bubblelevelpro;

/**
 * Receives the measure rectangle's edges and the size of one ruler unit in pixels.
 */
public interface MeasureListener {
    void onMeasureChanged(float x1, float x2, float y1, float y2, float distance);
}
