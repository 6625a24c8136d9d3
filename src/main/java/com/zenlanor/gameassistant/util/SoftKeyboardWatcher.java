/*
 * Watches the activity window's visible height on each global layout pass. When the height shrinks
 * or grows by more than 200 pixels, it sends keyboard geometry as JSON to the page's andirodinput
 * function in the holder's web view. The first layout pass only records a baseline height. The
 * listener is assigned after construction and is used as a WebviewActivityHolder, whose activity
 * supplies screenHeight, smallWindow and webView.
 */
package com.zenlanor.gameassistant.util;

import app.webview.callbacks.JsStringCallback;
import app.webview.callbacks.WebviewActivityHolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftKeyboardWatcher {
	public interface KeyboardListener {

	}

	public KeyboardListener listener;
	/**
	 * This is the visible frame height from the last accepted layout; 0 means no baseline has been
	 * recorded yet.
	 */
	public int lastWindowHeight;
	public View decorView;

	public SoftKeyboardWatcher(Activity activity) {
		decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						decorView.getWindowVisibleDisplayFrame(rect);
						int top = rect.top;
						int bottom = rect.bottom;
						int height = rect.height();

						// A change of 200 pixels or less leaves the baseline untouched, so several
						// small steps never add up to a keyboard event.
						if (lastWindowHeight == 0) {
							lastWindowHeight = height;
						} else if (lastWindowHeight == height) {
							// no change
						} else if (lastWindowHeight - height > 200) {
							// soft keyboard raised
							if (listener != null) {
								WebviewActivityHolder holder = (WebviewActivityHolder) listener;
								
								// For example, a baseline of 2000 and a visible height of 1200
								// give a keyboard height of 800.
								int jpheight = lastWindowHeight
										- height;// 键盘高度
								int fullHeight = holder.activity.screenHeight;//屏幕高度
								
								// evaluateJavascript is used only from KitKat on; below that
								// nothing is sent, but the baseline still moves.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									JSONObject json = new JSONObject();
									try {
										json.put("jpheight", jpheight);
										json.put("spaceheight", fullHeight - height);
										if(holder.activity.smallWindow){
											// The window height is sent in pixels: 255 dp for the
											// small window and 447 dp otherwise.
											json.put("windowheight", dpToPx(holder.activity, 255));
										}
										else{
											json.put("windowheight", dpToPx(holder.activity, 447));
										}
										json.put("sty", 1);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									String code = "javascript:andirodinput('"
											+ json.toString() + "')";
									holder.activity.webView
											.evaluateJavascript(
													code,
													new JsStringCallback(
															holder));
								}
							}

							lastWindowHeight = height;
						} else if (height - lastWindowHeight > 200) {
							// soft keyboard dismissed
							if (listener != null) {
								WebviewActivityHolder holder = (WebviewActivityHolder) listener;

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									JSONObject json = new JSONObject();
									try {
										// All zeros with sty 0 tell the page the keyboard has
										// closed.
										json.put("jpheight", 0);
										json.put("spaceheight", 0);
										json.put("windowheight", 0);
										json.put("sty", 0);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									String code = "javascript:andirodinput('"
											+ json.toString() + "')";
									holder.activity.webView
											.evaluateJavascript(
													code,
													new JsStringCallback(
															holder));
								}
							}

							lastWindowHeight = height;
						}
					}
				});
	}

	// Converts dp to pixels with the context's display density, rounded.
	private int dpToPx(Context context, int num) {
		// Adding 0.5 before the int cast rounds to nearest: 255 dp at density 1.5 gives 382.5 +
		// 0.5, which becomes 383.
		return (int) ((num * context.getResources().getDisplayMetrics().density) + 0.5f);

	}
}
