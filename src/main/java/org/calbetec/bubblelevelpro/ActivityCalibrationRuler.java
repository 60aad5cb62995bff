package org.calbetec.bubblelevelpro;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Ruler calibration screen. Dragging on the ruler changes the coefficient; it is kept when the
 * screen is left, so the ruler and the level scale use it.
 */
public class ActivityCalibrationRuler extends AppCompatActivity implements View.OnClickListener {

    private RulerCalibration rulerCalibration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_ruler);
        rulerCalibration = findViewById(R.id.calibration_ruler_view);
        findViewById(R.id.calibration_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        rulerCalibration.resetScale();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rulerCalibration.saveScale();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.show, R.anim.activity_down_out);
    }
}
