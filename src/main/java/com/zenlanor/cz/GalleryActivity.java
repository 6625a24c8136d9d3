/*
 * Static entry points that open GalleryViewActivity from Unity's current activity and choose
 * gallery or camera mode through the type extra. The activity itself only runs the base onCreate.
 */
package com.zenlanor.cz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class GalleryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Passes the Unity path through unchanged and sets isCutPicture to false.
     */
    public static void OpenGallery(String UnityPersistentDataPath) {
        Intent gallery_intent=new Intent(UnityPlayer.currentActivity, GalleryViewActivity.class);
        gallery_intent.putExtra("type", "Gallery");
        gallery_intent.putExtra("UnityPersistentDataPath", UnityPersistentDataPath);
        gallery_intent.putExtra("isCutPicture", false);
        UnityPlayer.currentActivity.startActivity(gallery_intent);
    }

    /**
     * Identical to OpenGallery except that type is "Camera".
     */
    public static void TakePhoto(String UnityPersistentDataPath)
    {
        Intent camera_intent=new Intent(UnityPlayer.currentActivity, GalleryViewActivity.class);
        camera_intent.putExtra("type", "Camera");
        camera_intent.putExtra("UnityPersistentDataPath", UnityPersistentDataPath);
        camera_intent.putExtra("isCutPicture", false);
        UnityPlayer.currentActivity.startActivity(camera_intent);
    }
}
