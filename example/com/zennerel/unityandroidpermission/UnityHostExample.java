package com.zennerel.unityandroidpermission;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Plays the Unity player's part, with Robolectric as the Android host: starts the plug-in's
 * launcher activity and calls what a game's C# script calls, the user allowing everything.
 * Every message the game would get shows as a "Unity" log line.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private OverrideUnityActivity activity;

    @Test
    public void run() {
        // Sends log output to the console, so each "Unity" line, the game's messages, prints as it
        // happens.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();

        PermissionManager.requestPermission(RECORD_AUDIO, "GameManager");
        // Each request must be answered before the next is made, or the plug-in refuses the next
        // one as overlapping.
        allowLastRequest();
        PermissionManager.RequestMultiplePermissions(new Object[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, "GameManager");
        allowLastRequest();

        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "example", "GameManager", "OnRecording");
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        Binder token = new Binder();
        // The descriptor must be the one IMediaProjection.Stub uses, so the projection manager
        // finds this local object in the binder instead of a remote one.
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        activity.onActivityResult(prompt.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        // Recording begins one second after consent, so the looper is advanced past that before
        // stopping.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ScreenCaptureWithAudio.StopRecordingFromUnity();
    }

    /** The system's answer, delivered as Android delivers it, so the next request is not refused as overlapping. */
    private void allowLastRequest() {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Also marks them held, since the answer alone leaves later permission checks unchanged.
        shadowOf(activity.getApplication()).grantPermissions(names);
        // Every entry is PackageManager.PERMISSION_GRANTED (0).
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
        // Activity unpacks these two extras and passes them to onRequestPermissionsResult.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }
}
