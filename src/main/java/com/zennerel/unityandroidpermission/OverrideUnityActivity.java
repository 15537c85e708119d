/*
 * Extends the Unity player activity so that Android's permission and screen-capture results are
 * passed back to Unity scripts. onCreate builds the ScreenCaptureWithAudio helper and stores this
 * activity in a static field that other code reads through getActivity. Permission results are
 * matched against PermissionManager's request codes and answered with OnPermit or NotPermit
 * messages. The screen-capture consent result hands the granted MediaProjection to the helper and
 * starts recording.
 */
package com.zennerel.unityandroidpermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

//an extension of Unity Player Activity
public class OverrideUnityActivity extends UnityPlayerActivity {
    private static final String TAG = "MergeAndroidNative";
    private static final int REQUEST_CODE_CAPTURE_PERM = 1234;
    ScreenCaptureWithAudio mScreenCaptureWithAudio;
    /**
     * Static so ScreenCaptureWithAudio.GetRotationAngle can reach the activity without holding a
     * reference; it stays null until onCreate runs.
     */
    static Activity act;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //instance creation for native functions
        mScreenCaptureWithAudio = new ScreenCaptureWithAudio(this);

        act = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionManager.PERMISSION_REQ_CODE_SINGLE: {
                // A single request asks for one permission, so only the first result is checked;
                // an empty array, which Android returns when the request is interrupted, is
                // reported as NotPermit.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME,"OnPermit","");

                else
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME,"NotPermit","");
            }
            break;
            case PermissionManager.PERMISSION_REQ_CODE_MULTIPLE:{
                Log.d(TAG, "PERMISSION_REQ_CODE_MULTIPLE");
                // Starts true, so an empty result array is reported as OnPermit; the first denied
                // entry flips it and ends the scan.
                boolean permissionGranted = true;
                if(grantResults.length > 0){
                    for(int grantRes : grantResults){
                        if(grantRes == PackageManager.PERMISSION_DENIED){
                            permissionGranted = false;
                            break;
                        }
                    }
                }


                if(permissionGranted)
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME,"OnPermit", "All Permissions are granted!");
                else
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME,"NotPermit", "All Permissions are granted!");
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult : " + requestCode);

        // REQUEST_CODE is the code sent with the capture-consent intent, so only that result is
        // handled here.
        if(ScreenCaptureWithAudio.REQUEST_CODE == requestCode){
            if(resultCode == RESULT_OK){
                // Unity hears "1" as soon as consent is given; if preparing the recorder fails a
                // second later, initRecorder follows with "0".
                PermissionManager.sendMessageToUnity(ScreenCaptureWithAudio.GAME_OBJECT_NAME, ScreenCaptureWithAudio.CALLBACK_FUNCTION_NAME, "1");
                MediaProjectionManager mMediaProjectionManager = mScreenCaptureWithAudio.getmProjectionManager();
                // The projection must be set before startR, because the delayed recording step
                // builds its virtual display from it.
                mScreenCaptureWithAudio.setmMediaProjection(mMediaProjectionManager.getMediaProjection(resultCode, data));
                mScreenCaptureWithAudio.startR();
            }
            else{
                Log.d(TAG, "Screen Cast Permission Denied");
                // result denied
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                PermissionManager.sendMessageToUnity(ScreenCaptureWithAudio.GAME_OBJECT_NAME, ScreenCaptureWithAudio.CALLBACK_FUNCTION_NAME, "0");

            }
        }
    }

    public static Activity getActivity(){
        return act;
    }

}
