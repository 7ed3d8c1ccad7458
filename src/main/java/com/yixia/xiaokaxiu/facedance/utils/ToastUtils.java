/*
 * Reuses one application-context Toast and changes its text instead of stacking new toasts.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类
 *
 */
public class ToastUtils {

    protected static Toast toast = null;

    private static long lastShowTime = 0;
    private static long lastUpdateTime = 0;
    private static String lastMessage;

    public static void showToast(Context context, String text) {
        if (context != null) {
            if (toast == null) {
                toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
                lastShowTime = System.currentTimeMillis();
            } else {
                lastUpdateTime = System.currentTimeMillis();
                // Once the toast exists, text must not be null, since equals is called on it.
                toast.setText(text);
                // if equal with last message, need compare with last show
                // time
                if (text.equals(lastMessage)) {
                    if (lastUpdateTime - lastShowTime > 0) {
                        toast.show();
                    }
                } else {
                    lastMessage = text;
                    toast.show();
                }
            }
            // The next call compares its own time with this call's update time.
            lastShowTime = lastUpdateTime;
        }
    }

}
