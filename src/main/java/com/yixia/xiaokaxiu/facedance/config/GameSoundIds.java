/*
 * Static sound-pool ids. Each stays 0 until its sound is loaded, and callers pass them to
 * SoundPoolHelper.playSound.
 */
package com.yixia.xiaokaxiu.facedance.config;

/**
 * Sound pool ids, filled by SoundPoolHelper's loaders.
 */
public class GameSoundIds {

    public static int playFail;
    public static int judgeFalse;
    public static int judgeTrue;
    public static int success;
    public static int timeCount;

    public static int newRecord;
    public static int playAgain;

    public static int laugh;
    public static int anger;
    public static int sad;
    public static int happy;
    public static int btnBegin;
    public static int btnOk;
}
