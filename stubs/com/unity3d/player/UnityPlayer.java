// Stand-in for the Unity engine's UnityPlayer, which no registry serves: UnitySendMessage writes
// one log line, tag "Unity", text objectName.methodName(message), for what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        // Only logs here; Unity's delivers the message to the named object's method.
        Log.i("Unity", objectName + "." + methodName + "(" + message + ")");
    }
}
