/*
 * Checks GalleryViewActivity end to end as Unity triggers it. GalleryActivity's call starts the
 * picker from the game, and the test builds the picker from that intent and answers its camera or
 * gallery request as Android would. Each test then reads the single message Unity received. It
 * checks the code, the saved file under the persistent data path, and that the picker finished.
 */
package com.zenlanor.cz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeMsgType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Gallery pick and photo into Unity's persistent data path, as Unity calls GalleryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Each test gets a fresh temporary folder. The persistent data path is a files subfolder that
     * does not exist yet, so the cancel test can show that nothing was created.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MyGameActivity game;
    private String persistentDataPath;

    @Before
    public void launchGame() {
        // Setting up the game makes it the activity that GalleryActivity's calls start the picker
        // from.
        game = Robolectric.buildActivity(MyGameActivity.class).setup().get();
        persistentDataPath = new File(folder.getRoot(), "files").getPath();
        UnityPlayer.messages.clear();
    }

    /** Builds the picker Unity's call started, as Android would. */
    private GalleryViewActivity startedPicker() {
        // Builds the picker from the intent the game started, so onCreate sees the same extras.
        return Robolectric.buildActivity(GalleryViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static JSONObject unityMessage() {
        // Each picker run must produce exactly one message, and it must carry the gallery message
        // type.
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject message = JSON.parseObject(UnityPlayer.messages.get(0));
        assertEquals(NativeBirdgeMsgType.Gallery_N2C_Picture.getId(), message.getIntValue(AppConst.msgType));
        return message;
    }

    @Test
    public void pickedPictureIsCopiedIntoThePersistentDataPath() throws Exception {
        GalleryActivity.OpenGallery(persistentDataPath);
        GalleryViewActivity picker = startedPicker();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());

        // Six arbitrary bytes. The gallery path copies without decoding, so the saved file must
        // equal them exactly.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3};
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // Makes the content resolver return these bytes for the picked Uri, which is what
        // savePicture reads.
        shadowOf(picker.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        JSONObject message = unityMessage();
        assertEquals(1, message.getIntValue("code"));
        File saved = new File(message.getString("path"));
        // The file sits directly in the persistent data path, which savePicture created.
        assertEquals(new File(persistentDataPath), saved.getParentFile());
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void photoIsSavedAsAnImageIntoThePersistentDataPath() throws Exception {
        GalleryActivity.TakePhoto(persistentDataPath);
        GalleryViewActivity picker = startedPicker();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());

        // A 4x3 bitmap passed as the camera's data extra. Reading the saved file back as a 4x3
        // image shows it was written as a decodable picture.
        Bitmap thumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        JSONObject message = unityMessage();
        assertEquals(1, message.getIntValue("code"));
        BufferedImage image = ImageIO.read(new File(message.getString("path")));
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cancelledPickTellsUnityCodeZeroAndWritesNothing() {
        GalleryActivity.OpenGallery(persistentDataPath);
        GalleryViewActivity picker = startedPicker();
        // A cancelled result with no data intent.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        JSONObject message = unityMessage();
        assertEquals(0, message.getIntValue("code"));
        assertFalse(message.containsKey("path"));
        // The directory is made only when saving, so after a cancel it must not exist.
        assertFalse(new File(persistentDataPath).exists());
        assertTrue(picker.isFinishing());
    }
}
