/*
 * Static helpers that Unity calls to check and request runtime permissions, open the app's
 * settings page and show native dialogs, with answers sent back through
 * UnityPlayer.UnitySendMessage. Each request or dialog call that takes an object name stores it in
 * the shared GAME_OBJECT_NAME field. The answers arrive later in
 * OverrideUnityActivity.onRequestPermissionsResult or in dialog button handlers, which read that
 * field then, so a newer call replaces the target of an older one still pending. The two request
 * codes let that callback tell a single request from a batch.
 */
package com.zennerel.unityandroidpermission;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    private static final String TAG = "MergeAndroidNative";
    /**
     * Shared by every caller and read when an answer arrives; null until a method taking an object
     * name sets it.
     */
    public static String GAME_OBJECT_NAME;
    static final int PERMISSION_REQ_CODE_SINGLE   = 2046291;
    static final int PERMISSION_REQ_CODE_MULTIPLE = 2046292;

    public static void requestPermission(String targetPermission, String CallbackObjectName) {
        GAME_OBJECT_NAME = CallbackObjectName;
        // When the permission is already held no request is made, so no OnPermit or NotPermit
        // message is sent either.
        if (!hasPermission(targetPermission))
            UnityPlayer.currentActivity.requestPermissions(new String[]{targetPermission}, PERMISSION_REQ_CODE_SINGLE);
    }

    /**
     * Unity passes a Java Object array; only String entries are copied, packed at the front, so
     * ["a", 5, "b"] becomes ["a", "b", null]. This overload keeps the object name stored by an
     * earlier call.
     */
    public static void RequestMultiplePermissions(Object[] objects){
        String[] array = new String[objects.length];
        int index = 0;
        for(Object o: objects) {
            if(o instanceof String) {
                array[index++] = (String) o;
            }
        }
        // A null first slot means no String was found, so nothing is requested and no message is
        // sent.
        if(array.length > 0 && array[0] != null)
            UnityPlayer.currentActivity.requestPermissions(array, PERMISSION_REQ_CODE_MULTIPLE);
    }

    public static void RequestMultiplePermissions(Object[] objects, String CallbackObjectName){
        GAME_OBJECT_NAME = CallbackObjectName;
        RequestMultiplePermissions(objects);
    }

    public static boolean hasPermission(String targetPermission) {
        // Before API 23 (M) permissions are granted at install time, so the check passes without
        // asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {
            return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(targetPermission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * shouldShowRequestPermissionRationale is true after the user has denied once without choosing
     * not to be asked again; it is false before the first request and after a permanent denial.
     */
    public static boolean wasDeniedOnce(String targetPermission) {
        return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(targetPermission);
    }

    /**
     * Reached through ShowDialogAndReDirectToSettings, which creates a new instance to call it.
     * runOnUiThread is used because dialogs must be shown on the UI thread and Unity's calls may
     * arrive on another one.
     */
    private void showDialogue(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle("Storage access is required for recording games.")
                        .setMessage("To give permission tap on 'Change Settings' button")
                        .setCancelable(false)
                        .setPositiveButton("Change Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Settings are opened without any message to Unity; only Cancel
                                // reports back.
                                goToSettings();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessageToUnity(GAME_OBJECT_NAME, "OnDeniedPermissionByUser", "Returning Data From Android!");
                            }
                        }).show();
            }
        });

    }

    public static void goToSettings() {
        String pkg = UnityPlayer.currentActivity.getPackageName();
        // ACTION_APPLICATION_DETAILS_SETTINGS with a package URI opens this app's own settings
        // page, where the user can grant permissions by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void ShowDialogAndReDirectToSettings(String message,String objectName) {
        // Stored so the Cancel button's OnDeniedPermissionByUser message reaches this object.
        GAME_OBJECT_NAME = objectName;
        PermissionManager manager = new PermissionManager();
        manager.showDialogue();
    }

    public static void sendMessageToUnity(final String objectName, final String functionName, final String retVal){
        UnityPlayer.UnitySendMessage(objectName, functionName, retVal);
    }

    /**
     * pbTitle labels the positive button, nbTitle the negative and nubTitle the neutral one. Each
     * button is added only when its title is non-empty, and each sends its own title to
     * responseFunc, so Unity tells which was pressed from the text it receives; with all three
     * empty the dialog has no buttons.
     */
    public static void BuildAndroidNativeDialogue(final String gameObjectName, final String headerMessage, final String dialogMessage, final boolean isCancelable, final String nbTitle, final String pbTitle, final String nubTitle, final String responseFunc){
        GAME_OBJECT_NAME = gameObjectName;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle(headerMessage)
                        .setMessage(dialogMessage)
                        .setCancelable(isCancelable);
                if(!pbTitle.isEmpty()){
                    dialog.setPositiveButton(pbTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // GAME_OBJECT_NAME is read at click time, so a call made while the
                            // dialog is open redirects this reply.
                            sendMessageToUnity(GAME_OBJECT_NAME, responseFunc, pbTitle);
                        }
                    });
                }

                if(!nbTitle.isEmpty()){
                    dialog.setNegativeButton(nbTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            sendMessageToUnity(GAME_OBJECT_NAME, responseFunc, nbTitle);
                        }
                    });
                }

                if(!nubTitle.isEmpty()){
                    dialog.setNeutralButton(nubTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            sendMessageToUnity(GAME_OBJECT_NAME, responseFunc, nubTitle);
                        }
                    });
                }

                dialog.show();
            }
        });
    }
}
