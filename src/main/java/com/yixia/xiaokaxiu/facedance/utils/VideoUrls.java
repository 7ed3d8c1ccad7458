/*
 * Builds media URLs by putting the id into a format string. The public fields can be reassigned to
 * change the host or layout.
 */
package com.yixia.xiaokaxiu.facedance.utils;

public class VideoUrls {
    public static String videoUrlFormat = "http://media.example/stream/%s.mp4";
    public static String coverUrlFormat = "http://media.example/stream/%s_m.jpg";

    public static String getVideoUrl(String mid) {
        return String.format(videoUrlFormat, mid);
    }

    public static String getCoverUrl(String mid) {
        return String.format(coverUrlFormat, mid);
    }
}
