package com.yixia.videoedit;

import android.graphics.Color;

import com.yixia.videoedit.nativeAPI.YXVideoEditInterface;

/**
 * Test helper: writes and reads recordings through the video-edit natives.
 */
public class Recordings {

    /** A w x h recording with one solid frame of colors[i] at timesUs[i]. */
    public static void write(String path, int w, int h, long[] timesUs, int[] colors) {
        YXVideoEditInterface edit = new YXVideoEditInterface();
        edit.startRecordScreen(path, w, h);
        for (int i = 0; i < timesUs.length; i++) {
            byte[] frame = solid(w * h, colors[i]);
            edit.writeScreenData(frame, frame.length, 0, timesUs[i], w, h);
        }
        edit.stopRecordScreen();
    }

    /** RGBA bytes of as many pixels of one colour. */
    public static byte[] solid(int pixels, int color) {
        byte[] rgba = new byte[pixels * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) Color.red(color);
            rgba[i + 1] = (byte) Color.green(color);
            rgba[i + 2] = (byte) Color.blue(color);
            rgba[i + 3] = (byte) Color.alpha(color);
        }
        return rgba;
    }

    /** The recording's colour at timeUs. */
    public static int colorAt(String path, long timeUs) {
        YXVideoEditInterface edit = new YXVideoEditInterface();
        byte[] px = new byte[4];
        edit.initThumbnailGetter(path, 1, 1);
        edit.getThumbnail(px, timeUs);
        edit.releaseThumbnailGetter();
        return Color.argb(px[3] & 255, px[0] & 255, px[1] & 255, px[2] & 255);
    }
}
