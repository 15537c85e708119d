/*
 * Exercises PermissionManager's static entry points against a fresh OverrideUnityActivity built by
 * Robolectric for each test. Permission requests are read back from the activity's shadow and
 * answered through onRequestPermissionsResult, as Android would answer them. Dialogs are shown and
 * tapped by idling the main looper. What the game receives is checked as the "Unity" log lines
 * that the UnityPlayer stub writes, in the order they were sent.
 */
package com.zennerel.unityandroidpermission;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private OverrideUnityActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the plug-in has
        // registered it before any test calls PermissionManager.
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    /** What the game received, as "object.method(value)". */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Keeps only the message text, so a test can compare the whole ordered list against
        // strings like "Perm.OnPermit()".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Replays the request's own code and permission array with the given results, so a test can
     * answer one request several times.
     */
    private void answer(PermissionsRequest request, int... results) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void pluginStartSetsActivityAndRecorder() {
        assertSame(activity, OverrideUnityActivity.getActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(activity.mScreenCaptureWithAudio);
    }

    @Test
    public void requestPermissionAsksWhenNotHeldAndReportsTheAnswer() {
        PermissionManager.requestPermission(RECORD_AUDIO, "Perm");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.PERMISSION_REQ_CODE_SINGLE, request.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);

        // A denial comes first and gives NotPermit. The permission is then granted in the shadow
        // before the granted answer, so the app's real state agrees with what the answer reports.
        answer(request, PERMISSION_DENIED);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        answer(request, PERMISSION_GRANTED);
        assertEquals(List.of("Perm.NotPermit()", "Perm.OnPermit()"), unityMessages());
    }

    @Test
    public void requestPermissionAlreadyHeldAsksNothing() {
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        PermissionManager.requestPermission(RECORD_AUDIO, "Perm");
        // No request is recorded when the permission is already held, and the game is not told
        // anything either.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void multiplePermissionsRequestsOnlyStringsAndOneDenialIsNotPermit() {
        // The Integer 5 is not a String, so it is dropped. The request keeps the two names in
        // their given order under the multiple-request code.
        PermissionManager.RequestMultiplePermissions(new Object[]{WRITE_EXTERNAL_STORAGE, 5, RECORD_AUDIO}, "Perm");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.PERMISSION_REQ_CODE_MULTIPLE, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(RECORD_AUDIO, request.requestedPermissions[1]);

        // A single denied entry among granted ones is enough to give NotPermit. Both messages
        // carry the same text, as asserted below.
        answer(request, PERMISSION_GRANTED, PERMISSION_DENIED);
        answer(request, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(List.of("Perm.NotPermit(All Permissions are granted!)",
                "Perm.OnPermit(All Permissions are granted!)"), unityMessages());
    }

    @Test
    public void multiplePermissionsWithoutStringsAsksNothing() {
        // This uses the one-argument overload. Neither 5 nor null is a String, so no request is
        // made.
        PermissionManager.RequestMultiplePermissions(new Object[]{5, null});
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hasPermissionAndWasDeniedOnce() {
        assertFalse(PermissionManager.hasPermission(RECORD_AUDIO));
        assertFalse(PermissionManager.wasDeniedOnce(RECORD_AUDIO));
        // The rationale flag is set before the grant. The later assertion shows that wasDeniedOnce
        // follows shouldShowRequestPermissionRationale and not whether the permission is held.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(PermissionManager.hasPermission(RECORD_AUDIO));
        assertTrue(PermissionManager.wasDeniedOnce(RECORD_AUDIO));
    }

    private static void click(int button) {
        // The first idle lets a dialog that was posted to the main looper appear. The idle after
        // the click runs any work the button handler posts.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsDialogCancelTellsTheGame() {
        PermissionManager.ShowDialogAndReDirectToSettings("ignored", "Perm");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("Perm.OnDeniedPermissionByUser(Returning Data From Android!)"), unityMessages());
        // Cancelling only sends the message; it must not open any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsDialogChangeSettingsOpensAppDetails() {
        PermissionManager.ShowDialogAndReDirectToSettings("ignored", "Perm");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent targets this app's own details page through a "package:" URI.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), intent.getData());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void nativeDialogShowsTitledButtonsAndSendsTheTappedTitle() {
        // An empty negative title is asserted below to hide that button (View.GONE). Tapping the
        // neutral button sends its title, "Later", to Dlg.OnAnswer.
        PermissionManager.BuildAndroidNativeDialogue("Dlg", "Header", "Body", true, "", "Yes", "Later", "OnAnswer");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of("Dlg.OnAnswer(Later)"), unityMessages());
    }
}
