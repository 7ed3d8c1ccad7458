package com.yixia.xiaokaxiu.facedance.config;

import com.yixia.xiaokaxiu.facedance.model.GameSpeed;

/**
 * The game's shared settings and per-round state.
 */
public class GameConfig {

    /** The countdown's start value before a round. */
    public static int countDownStart = 3;

    /** Whole seconds played in the current round. */
    public static int playedSeconds = 0;

    /** True while a round runs; the judge works only then. */
    public static boolean roundRunning = false;

    public static int defaultLives = 3;

    public static GameSpeed currentGameSpeed = GameSpeed.SPEED1;

    /** The game server; the system property facedance.api points it elsewhere. */
    public static String apiBaseUrl = System.getProperty("facedance.api", "http://127.0.0.1:8090");

    /** The APK the download service fetches; the system property facedance.apk points it elsewhere. */
    public static String apkDownloadUrl = System.getProperty("facedance.apk", apiBaseUrl + "/download/xiaokaxiu.apk");
}
