package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer (the host engine, not rebuilt here). Holds the running game
 * activity and, instead of calling a C# method, prints and keeps each message sent to Unity.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message Unity received, in order. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * This stub only prints and records the message, while Unity delivers it to the named
     * GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity <- " + gameObject + "." + methodName + "(" + message + ")");
        messages.add(message);
    }
}
