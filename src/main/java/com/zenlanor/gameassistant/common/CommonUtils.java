/*
 * Holds shared static settings, including server addresses, debug and initialization flags, and
 * screen metrics, plus an MD5 hex helper and a screen-density adapter.
 */
package com.zenlanor.gameassistant.common;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 通用工具类
 */
public class CommonUtils {
    public static boolean isDebug;

    // 服务器地址：配置服务器（国内、国际）和推送服务器（正式、测试）
    public static String configUrl = "https://config.example";
    public static String configInternationalUrl = "https://config-international.example";
    public static String pushUrl = "https://push.example";
    public static String pushTestUrl = "https://push-test.example";

    public static boolean isInitialized = false;

    public static DisplayMetrics screenMetrics;
    public static float fontScaleTarget;
    public static float fontScaleBase;

    /**
     * Returns the digest as lowercase hex, two characters per byte, so 32 characters in total.
     * Bytes are signed in Java, so -1 becomes 255 and gives "ff", while 10 is padded with a
     * leading zero to give "0a". It returns an empty string if MD5 is unavailable. The string's
     * bytes come from the platform default charset.
     */
    public static String md5(String str){
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(str.getBytes());
            //一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方）
            StringBuffer sb = new StringBuffer();
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                int a = digest[i];
                if (a < 0){
                    a += 256;
                }
                if (a < 16){
                    sb.append("0");
                }
                sb.append(Integer.toHexString(a));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 以屏幕的高或宽（368dp为基准）重新计算并设置屏幕密度
    public static float adaptDensity(Activity myActivity, String min) {

        // Passing "HEIGHT" bases the scale on heightPixels; any other value uses widthPixels.
        // screenMetrics, fontScaleTarget and fontScaleBase must already be set, or this throws or
        // gives NaN.
        int screenWidthPx = min.equals("HEIGHT")?screenMetrics.heightPixels:screenMetrics.widthPixels;

        // With 1080 pixels the density is about 2.935, so 368 dp spans the full dimension, and
        // densityDpi becomes (int)(160 × 2.935) = 469.
        float density = screenWidthPx / 368.0f;
        float scaleDensity = (fontScaleTarget / fontScaleBase) * density;
        int densityDpi = (int) (160 * density);

        screenMetrics.density=density;

        screenMetrics.scaledDensity = scaleDensity;
        screenMetrics.densityDpi=densityDpi;


        // Writes the same values into the activity's own resource metrics, so layouts inflated
        // afterward use the new scale, not only the cached static copy.
        DisplayMetrics newMetrics = myActivity.getResources().getDisplayMetrics();
        newMetrics.density = density;
        newMetrics.scaledDensity = scaleDensity;
        newMetrics.densityDpi = densityDpi;
        return density;
    }
}
