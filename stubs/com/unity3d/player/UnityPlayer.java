package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the engine that hosts these plug-ins: it holds the activity that
 * the plug-ins attach to. The game brings the real one.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
