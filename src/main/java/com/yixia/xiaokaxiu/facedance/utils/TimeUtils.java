/*
 * Converts between durations as text and as numbers, and reads a list of durations from an asset
 * file. readIntsFromAssets feeds each line of the asset to parseDuration and keeps the non-zero
 * results in file order.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TimeUtils {

    // 格式为 分:秒:毫秒，返回毫秒数
    public static int parseDuration(String dur) {
        int duration = 0;
        try {
            if (dur == null || "".equals(dur) || dur.length() <= 0) {
                return 0;
            }
            // The text must have at least three parts. "01:02.5:30" gives 30 + 60000 + 2500 =
            // 62530 ms. Fewer parts or a non-number throws, the exception is caught, and 0 is
            // returned.
            String[] arr = dur.split(":");
            int minutes = Integer.parseInt(arr[0]);
            // Fractional seconds are scaled and truncated, so 2.5 becomes 2500.
            float seconds = Float.parseFloat(arr[1]);
            int millis = Integer.parseInt(arr[2]);
            duration = millis + (minutes * 60 * 1000 + (int) (1000.0F * seconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;

    }
    /**
     * 将秒数转成字符串
     * @param duration 以秒计，如266
     * @return 时长，如04:26
     */
    public static String formatDuration(int duration){
        StringBuilder buffer = new StringBuilder();
            if(duration > 0)
            {
                // For 266, m = 4 and s = 26, so the text is "04:26". Minutes are not capped: 6000
                // seconds gives "100:00".
                int m = duration / 60;

                int s = duration % 60;
                if(m < 10){
                    buffer.append("0"+m);
                }else{
                    buffer.append(m);
                }
                buffer.append(":");
                if(s < 10){
                    buffer.append("0"+s);
                }else{
                    buffer.append(s);
                }
            }else
            {
                buffer.append("00:00");
            }
        return buffer.toString();
    }

    public static List<Integer> readIntsFromAssets(Context context,String filename) {
        BufferedReader reader = null;
        List<Integer> list = new ArrayList<>();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                int dur = parseDuration(line);
                // A zero result is skipped, whether the line was blank, could not be parsed or
                // really was zero. An exception while reading ends the loop and returns the values
                // collected so far.
                if(dur != 0) {
                    list.add(dur);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

}
