package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase Messaging's Unity activity (shipped inside the Unity package, no Maven
 * artifact): the game activity's base, with nothing added to UnityPlayerActivity.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
