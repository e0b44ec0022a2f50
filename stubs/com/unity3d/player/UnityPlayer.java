/*
 * Holds only currentActivity, unlike Unity's player class, which also runs the game.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which is not served: only the static field that RcGate reads by
 * reflection. The example and the tests set it as Unity would.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
