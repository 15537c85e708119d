// Stand-in for the Unity engine's player activity, which no registry serves: it only records
// itself as UnityPlayer.currentActivity, as the Unity player does for the activity it runs in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
