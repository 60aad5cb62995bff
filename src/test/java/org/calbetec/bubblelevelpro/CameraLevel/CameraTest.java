/*
 * Checks the camera screen under Robolectric with a simulated back camera and accelerometer. It
 * covers the camera2 fragment's preview, zoom crop and torch, the level overlay, dragging the
 * measure line, and controls surviving recreation. It also covers the camera permission request
 * and its rationale dialog on the level screen, and the older Camera API fragment. setUp grants
 * the camera permission before any screen starts and tearDown clears the process-wide singletons.
 * The preview helper must run before any assertion on the capture session or request builder,
 * because they are only filled on the fragment's background looper.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.calbetec.bubblelevelpro.ActivityBubbleLevel;
import org.calbetec.bubblelevelpro.ActivityCamera;
import org.calbetec.bubblelevelpro.EOrientation;
import org.calbetec.bubblelevelpro.Host;
import org.calbetec.bubblelevelpro.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void setUp() {
        // Every case registers the accelerometer, because the camera screen's level overlay reads
        // it.
        Host.addAccelerometer();
        // Granted up front so the screens can open the camera without asking; the two permission
        // cases deny it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** Starts the camera screen and waits until the preview runs on the camera thread. */
    private static CameraLollipop preview(ActivityCamera activity) {
        // The camera2 fragment lives in the activity's container.
        CameraLollipop fragment = (CameraLollipop) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Hands the TextureView a fresh SurfaceTexture and fires the listener with the view's
        // current size, standing in for the display system.
        Host.surfaceReady((TextureView) fragment.getView());
        // Idles the background looper until the capture session appears, at most 100 times, so a
        // session that never opens ends the loop and the assertions fail instead of hanging.
        for (int i = 0; i < 100 && fragment.mCaptureSession == null; i++) {
            shadowOf(fragment.mBackgroundHandler.getLooper()).idle();
        }
        return fragment;
    }

    @Test
    public void cameraScreenRunsThePreview() {
        Host.addBackCamera(true);
        CameraLollipop fragment = preview(Robolectric.buildActivity(ActivityCamera.class).setup().get());
        // "0" is the id Host.addBackCamera gives the only camera it adds.
        assertEquals("0", fragment.mCameraId);
        assertNotNull(fragment.mCaptureSession);
        // The preview request must ask for continuous picture autofocus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) fragment.mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void zoomDragSetsTheCropRegion() {
        Host.addBackCamera(true);
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        CameraLollipop fragment = preview(activity);
        View zoom = activity.findViewById(R.id.zoom_button);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // One track length up, from the 1x end to the other, spans 1x to the camera's maximum.
        float minY = ReflectionHelpers.getField(zoom, "minY");
        float maxY = ReflectionHelpers.getField(zoom, "maxY");
        Host.drag(zoom, 10, minY, 10, maxY);
        // The maximum, 4x, of a 4000x3000 sensor: the centred quarter.
        assertEquals(new Rect(1500, 1125, 2500, 1875), fragment.mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
        // The marker stands at the track's maximum end.
        assertEquals(maxY, ((RectF) ReflectionHelpers.getField(zoom, "rectMove")).centerY(), 0.01f);
    }

    @Test
    public void flashlightTogglesTheTorchOrHidesWithoutAFlash() {
        Host.addBackCamera(true);
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        CameraLollipop fragment = preview(activity);
        View flashlight = activity.findViewById(R.id.flashlight);
        assertEquals(View.VISIBLE, flashlight.getVisibility());
        // Each tap is a down, move and up at the centre of the button, and each must flip the
        // torch.
        Host.tap(flashlight);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) fragment.mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
        Host.tap(flashlight);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) fragment.mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
        // With the torch off, auto exposure must also be back to plain ON.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) fragment.mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void flashlightIsHiddenWithoutAFlash() {
        Host.addBackCamera(false);
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        preview(activity);
        // Here the camera reports no flash, so the button must be hidden once the preview runs.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flashlight).getVisibility());
    }

    @Test
    public void overlayFollowsTheAccelerometerAndTheAngleButtonTurns() {
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        CameraLevel level = activity.findViewById(R.id.camera_level);
        double r = Math.toRadians(-100);
        // −100° upright: x = 9.81·sin(−100°) ≈ −9.66 and y = 9.81·cos(−100°) ≈ −1.70, which must
        // pick the LEFT edge.
        Host.tilt((float) (9.81 * Math.sin(r)), (float) (9.81 * Math.cos(r)), 0);
        // Five seconds on the looper and the wall clock let the eased angle settle.
        Host.idle(5000);
        assertEquals(EOrientation.LEFT, level.getCurrentOrientation());
        // The level line eases toward the reading: 10 degrees past the left edge.
        String shown = ReflectionHelpers.getField(level, "textAngle");
        // −100° against the left edge's −90° gives about −10°; the degree sign is stripped before
        // parsing, and 1° of slack covers the easing.
        assertEquals(-10, Float.parseFloat(shown.replace("°", "")), 1);
        // The angle button must turn by −90° to match the LEFT edge.
        assertEquals(-90f, activity.findViewById(R.id.angle_button).getRotation(), 0.01f);
        // Every save while drawing the turned text is restored.
        Canvas canvas = new Canvas(Bitmap.createBitmap(level.getWidth(), level.getHeight(), Bitmap.Config.ARGB_8888));
        level.draw(canvas);
        // A new Canvas starts with a save count of 1, so any other count means a save without its
        // restore.
        assertEquals(1, canvas.getSaveCount());

        // A degree off is not level, even while the eased angle is still within 0.2° of it.
        Host.tilt(-9.81f, 0, 0);
        Host.idle(4000);
        Paint border = ReflectionHelpers.getField(level, "paintLevelBorder");
        int measureColor = ReflectionHelpers.getField(level, "colorMeasure");
        // After four seconds at exactly −90° the border must carry the measure colour.
        assertEquals(measureColor, border.getColor());
        r = Math.toRadians(-91);
        Host.tilt((float) (9.81 * Math.sin(r)), (float) (9.81 * Math.cos(r)), 0);
        // Only three 20 ms steps pass after the 1° change, so the colour is read before the eased
        // angle can move far.
        Host.idle(60);
        assertNotEquals(measureColor, border.getColor());
    }

    @Test
    public void draggingTurnsTheMeasureLineAndTheAngleButtonResetsIt() {
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        CameraLevel level = activity.findViewById(R.id.camera_level);
        CameraAngleButton angleButton = activity.findViewById(R.id.angle_button);
        // Upward on the right half turns the line: 100 px at 0.1 per px, averaged over two axes.
        Host.drag(level, level.getWidth() * 0.75f, 300, level.getWidth() * 0.75f, 200);
        // The finger moves 0 px sideways and 100 px up; at 0.1 per px that is (0 + 10) / 2 = 5,
        // negative for upward.
        assertEquals(-5f, (float) ReflectionHelpers.getField(level, "measureAngle"), 0.001f);
        // The angle button must mirror the measure angle.
        assertEquals(-5f, (float) ReflectionHelpers.getField(angleButton, "angle"), 0.001f);

        // A tap on the angle button must zero both the line and the button.
        Host.tap(angleButton);
        assertEquals(0f, (float) ReflectionHelpers.getField(level, "measureAngle"), 0.001f);
        assertEquals(0f, (float) ReflectionHelpers.getField(angleButton, "angle"), 0.001f);
    }

    @Test
    public void recreationKeepsTheOrientationAndHandsOverTheControls() {
        Host.addBackCamera(true);
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        ((CameraLevel) controller.get().findViewById(R.id.camera_level)).setCurrentOrientation(EOrientation.LEFT);
        // Recreation builds a new activity and new views through the same controller.
        controller.recreate();
        ActivityCamera activity = controller.get();
        // The orientation set before recreation must come back in the new level view.
        assertEquals(EOrientation.LEFT, ((CameraLevel) activity.findViewById(R.id.camera_level)).getCurrentOrientation());
        // Half a second lets the new angle button turn to the restored edge.
        Host.idle(500);
        assertEquals(-90f, activity.findViewById(R.id.angle_button).getRotation(), 0.01f);
        CameraLollipop fragment = preview(activity);
        View flashlight = activity.findViewById(R.id.flashlight);
        // The recreated fragment must hold the new activity's flashlight view, not one from the
        // destroyed activity.
        assertSame(flashlight, ReflectionHelpers.getField(fragment, "flashlight"));
        assertEquals(View.VISIBLE, flashlight.getVisibility());
    }

    @Test
    public void levelScreenAsksForTheCameraPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityBubbleLevel activity = Robolectric.buildActivity(ActivityBubbleLevel.class).setup().get();
        // With the permission denied and no rationale, the level screen must request the camera
        // permission as soon as it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void rationaleShowsTheConfirmationDialogWhoseOkAsks() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityBubbleLevel activity = Robolectric.buildActivity(ActivityBubbleLevel.class).setup().get();
        // When a rationale is due, no request is made at start.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // The rationale appears as the confirmation dialog fragment tagged "dialog".
        Camera2BasicFragment.ConfirmationDialog dialog = (Camera2BasicFragment.ConfirmationDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Twenty milliseconds on the looper let the click's work run before the request is read.
        Host.idle(20);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void oldCameraPreviewIsSizedAndDrivesZoomAndTorch() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        // Camera 0 reports a sensor turned by 90°, which makes the preview taller than wide.
        ShadowCamera.addCameraInfo(0, info);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZoomButton zoom = new ZoomButton(activity);
        CameraFlashlightButton flashlight = new CameraFlashlightButton(activity, null);
        CameraFragment fragment = CameraFragment.newInstance();
        // The controls are handed over before the fragment is attached.
        fragment.setControlButton(zoom, flashlight);
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PreviewSurface surface = fragment.getView().findViewById(R.id.preview_surface);
        // Called directly because no real surface is ever created here.
        fragment.surfaceCreated(surface.getHolder());
        Host.idle(20);
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // A 640x480 preview turned by 90 degrees fills the 320x470 display: 470 high, 4:3.
        assertEquals(352, surface.getMeasuredWidth());
        assertEquals(470, surface.getMeasuredHeight());

        // A zoom change must reach the camera parameters as zoom index 2.
        fragment.zoomChange(2);
        assertEquals(2, camera.getParameters().getZoom());
        // Each click on the flashlight flips the torch, first on and then off.
        fragment.onClick(flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        fragment.onClick(flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }
}
