// Stand-in for Unity's player activity: the engine is not rebuilt here. It holds only what the
// plug-in calls, and hands each reply on as one log line, as the engine would receive it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    /** The log tag of the replies, so they can be told from other logs. */
    public static final String REPLY_TAG = "UnitySendMessage";

    public void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(REPLY_TAG, gameObject + "." + method + " " + message);
    }

    public void Init(String command, String publicKey) {
        Log.d("UnityPlayerActivity", "Init command=" + command + " publicKey=" + publicKey);
    }
}
