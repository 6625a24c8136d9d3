/*
 * Runs one picture request for Unity: onCreate starts either the camera or the gallery picker, and
 * onActivityResult saves what comes back into the directory Unity passed in, then reports the
 * outcome. The outcome always reaches Unity as one Gallery_N2C_Picture message through
 * NativeBirdgeManager, whether the save worked, failed or was cancelled. After that message the
 * activity finishes itself and control returns to the game.
 */
package com.zenlanor.cz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeManager;
import com.zenlanor.cz.NativeBirdge.NativeBirdgeMsgType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 相册选图或拍照，图片保存到Unity的持久化目录后通知Unity
 */
public class GalleryViewActivity extends Activity {

    public static final int REQUEST_GALLERY = 1;
    public static final int REQUEST_CAMERA = 2;

    /**
     * Directory read from the launching intent. savePicture creates its files directly inside it.
     */
    public String unityPersistentDataPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityPersistentDataPath = getIntent().getStringExtra("UnityPersistentDataPath");
        // isCutPicture is always false: the picture is saved as it comes.
        if ("Camera".equals(getIntent().getStringExtra("type"))) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            // Any type extra other than exactly "Camera", including a missing one, opens the
            // gallery picker.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = null;
        // A cancelled request or a null result intent skips saving. file then stays null, so Unity
        // gets code 0 and no path.
        if (resultCode == RESULT_OK && data != null) {
            try {
                file = savePicture(requestCode, data);
            } catch (IOException e) {
                // A write failure is only logged. Because the assignment never happened, file
                // remains null and Unity is told code 0.
                Log.e(AppConst.TAG, "保存图片失败", e);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(AppConst.msgType, NativeBirdgeMsgType.Gallery_N2C_Picture.getId());
        jsonObject.put("code", file != null ? 1 : 0);//保存成功返回1，取消或失败返回0
        if (file != null) {
            jsonObject.put("path", file.getAbsolutePath());
        }
        NativeBirdgeManager.sendMessage(jsonObject);
        // Finishing after the message is sent returns to the game whatever the outcome.
        finish();
    }

    // Gallery: copies the picked picture's bytes; camera: saves the returned thumbnail.
    private File savePicture(int requestCode, Intent data) throws IOException {
        File dir = new File(unityPersistentDataPath);
        // The directory is created only when a save is attempted, so a cancelled pick leaves
        // nothing on disk. A directory that already exists is fine.
        dir.mkdirs();
        // The name is the prefix plus the current millisecond, so a camera result becomes
        // photo_<millis>.jpg and a gallery pick becomes gallery_<millis>.jpg.
        String prefix = requestCode == REQUEST_CAMERA ? "photo_" : "gallery_";
        File file = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Any request code other than REQUEST_CAMERA takes the gallery path below.
            if (requestCode == REQUEST_CAMERA) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // Quality 100 is JPEG's highest setting. The file keeps the bitmap's own size, so
                // a 4x3 thumbnail is saved as a 4x3 image.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    int length;
                    // Copies 8 KiB at a time until read returns -1 at the end of the stream. The
                    // bytes are written unchanged, so the file equals the source exactly.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
            }
        }
        return file;
    }
}
