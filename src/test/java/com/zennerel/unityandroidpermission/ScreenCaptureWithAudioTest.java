/*
 * Tests ScreenCaptureWithAudio's recording flow on a Robolectric-built OverrideUnityActivity.
 * StartRecordingFromUnity either opens app settings or starts the screen-capture prompt. The
 * prompt's result is fed back through onActivityResult with a Binder that stands for a media
 * projection. After the delayed start, the static MediaRecorder is reached by reflection so its
 * shadow state (output path, size, frame rate, recording state) can be checked. Virtual displays,
 * projection stop, toasts, broadcasts and "Unity" log lines show the rest of the lifecycle.
 */
package com.zennerel.unityandroidpermission;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.zennerel.unityandroidpermission.PermissionManagerTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureWithAudioTest {
    private OverrideUnityActivity activity;
    /**
     * Set by the fake projection's stop(), so tests can see whether the code stopped the
     * projection.
     */
    private boolean projectionStopped;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    private ShadowMediaRecorder recorder() {
        try {
            // mMediaRecorder is a private static field, so it is read with get(null) and no
            // instance is needed.
            java.lang.reflect.Field f = ScreenCaptureWithAudio.class.getDeclaredField("mMediaRecorder");
            f.setAccessible(true);
            return shadowOf((MediaRecorder) f.get(null));
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Starts a recording as the game does, the user allowing everything; returns after the 1 s delay. */
    private ShadowMediaRecorder record(boolean deviceSize, int resolution, String name) {
        // Both permissions are granted first, so StartRecordingFromUnity goes straight to the
        // screen-capture prompt instead of the settings path.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        ScreenCaptureWithAudio.StartRecordingFromUnity(deviceSize, resolution, 24, name, "Rec", "OnRec");
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenCaptureWithAudio.REQUEST_CODE, prompt.requestCode);
        Binder token = new Binder();
        // The Binder carries an IMediaProjection under its descriptor, so it can stand in for the
        // projection token inside the consent Intent.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public void stop() {
                projectionStopped = true;
            }
        }, "android.media.projection.IMediaProjection");
        Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        activity.onActivityResult(prompt.requestCode, Activity.RESULT_OK, consent);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return recorder();
    }

    @Test
    public void withoutPermissionsOpensSettingsAfterTwoSeconds() {
        // This uses the five-argument overload without permissions. Nothing opens after 1 s, and
        // the settings page only opens after 2 s in all.
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "Rec", "OnRec");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void acceptedPromptRecordsToDcimAtTheChosenRate() {
        // Resolution 1000 with deviceSize false. The checks below show one recording started, the
        // file named clip.mp4 under DCIM, the 24 fps passed in, and a second display, which is the
        // capture's virtual display next to the default one.
        ShadowMediaRecorder recorder = record(false, 1000, "clip");
        assertEquals(List.of("Rec.OnRec(1)"), unityMessages());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().endsWith("/DCIM/clip.mp4"));
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(2, activity.getSystemService(DisplayManager.class).getDisplays().length);
    }

    @Test
    public void emptyNameGivesTimestampName() {
        // With an empty name, the file name is digits only, from a timestamp, still under DCIM.
        assertTrue(record(true, 720, "").getOutputPath().matches(".*/DCIM/\\d+\\.mp4"));
    }

    @Test
    public void refusedPromptSendsZeroAndRecordsNothing() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "clip", "Rec", "OnRec");
        // A cancelled prompt arrives with null data. The code must report 0, show the toast, and
        // never prepare the recorder.
        activity.onActivityResult(ScreenCaptureWithAudio.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Rec.OnRec(0)"), unityMessages());
        assertEquals("Screen Cast Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    }

    /** A recorder whose output file can't be created: prepare() throws, as MediaRecorder's does. */
    @Implements(MediaRecorder.class)
    public static class ShadowUnwritableMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // The explicit RuntimeException type argument lets a checked IOException leave a
            // method that does not declare it.
            ScreenCaptureWithAudioTest.<RuntimeException>sneakyThrow(new IOException("unwritable"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        // The cast is unchecked because T is erased, so the IOException is thrown unchanged at run
        // time.
        throw (T) t;
    }

    @Test
    @Config(shadows = ShadowUnwritableMediaRecorder.class)
    public void failedPrepareRecordsNothingAndSendsZero() {
        ShadowMediaRecorder recorder = record(false, 720, "clip");
        // The prompt's 1 is sent before prepare() runs. After the failure, 0 follows, the virtual
        // display count returns to 1, and the projection is stopped.
        assertEquals(List.of("Rec.OnRec(1)", "Rec.OnRec(0)"), unityMessages());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
        assertTrue(projectionStopped);
    }

    @Test
    public void videoSizeFollowsScreenOrClampedResolution() {
        ShadowMediaRecorder recorder = record(true, 1000, "a");
        // With deviceSize true, the size is the emulated screen, 320 by 470.
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(470, recorder.getVideoHeight());
        // Each row is resolution, expected width, expected height. 100 rises to 144 and 5000 falls
        // to 1440. Each height is the width × 470 / 320 with the fraction dropped, e.g. 144 × 470
        // / 320 = 211.5, giving 211.
        int[][] cases = {{1000, 960, 1410}, {100, 144, 211}, {5000, 1440, 2115}};
        for (int[] c : cases) {
            // Stops the previous recording before the next record() call reads the static recorder
            // again.
            ScreenCaptureWithAudio.stopR();
            recorder = record(false, c[0], "a");
            assertEquals(c[1], recorder.getVideoWidth());
            assertEquals(c[2], recorder.getVideoHeight());
        }
        ScreenCaptureWithAudio.stopR();
        // At 90° the sides swap: the height is 720 and the width is 720 × 470 / 320 = 1057.5,
        // giving 1057.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(90, ScreenCaptureWithAudio.GetRotationAngle());
        recorder = record(false, 720, "a");
        assertEquals(1057, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
    }

    @Test
    public void stopReleasesEverythingAndTellsTheMediaScanner() {
        ShadowMediaRecorder recorder = record(false, 720, "clip");
        String path = recorder.getOutputPath();
        ScreenCaptureWithAudio.StopRecordingFromUnity();
        // After stopping, the recorder is back to its initial state, the virtual display is gone
        // and the projection is stopped.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
        assertTrue(projectionStopped);
        // The first broadcast asks the media scanner to index exactly the file just written.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
        assertEquals("Recording done, please check your video in Gallery!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportedVideoSizesListLowThenEachHigherProfile() {
        // Registers one back-facing camera with a low profile (176×144) and a 720p profile
        // (1280×720). The expected string lists low first, then the higher profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        int[][] profiles = {{CamcorderProfile.QUALITY_LOW, 176, 144}, {CamcorderProfile.QUALITY_720P, 1280, 720}};
        for (int[] p : profiles) {
            ShadowCamcorderProfile.addProfile(0, p[0],
                    ShadowCamcorderProfile.createProfile(0, p[0], 0, 0, 0, 30, p[1], p[2], 0, 0, 0, 1));
        }
        assertEquals("[[w , h] = [176 , 144], [w , h] = [1280 , 720]]",
                ScreenCaptureWithAudio.getSupportedVideoSizes().toString());
    }

    @Test
    public void testOLogsEachObject() {
        // Clearing the log first makes the count cover only these two objects.
        ShadowLog.clear();
        ScreenCaptureWithAudio.test_o(new Object[]{"a", 7});
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MergeAndroidNative");
        assertEquals(2, logs.size());
        // The Integer 7 is logged through its string form, at the second position.
        assertEquals("7", logs.get(1).msg);
    }
}
