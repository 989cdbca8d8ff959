// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity): the engine is not rebuilt here.
// It is a plain Activity that makes itself UnityPlayer.currentActivity, as the game's scripts expect.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, no player view is created.
        UnityPlayer.currentActivity = this;
    }
}
