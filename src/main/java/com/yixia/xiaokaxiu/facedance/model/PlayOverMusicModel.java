/*
 * Asset paths, under the playover folder, for the game-over screen's replay, new-record and
 * background sounds.
 */
package com.yixia.xiaokaxiu.facedance.model;

/**
 * describe:存储关于游戏结束时候相关声音类
 */

public class PlayOverMusicModel {

    public static final String PLAY_OVER_PLAY_AGAIN = "playover/play_over_play_again.mp3";
    public static final String PLAY_OVER_NEW_RECORD = "playover/play_over_new_record.mp3";
    public static final String PLAY_OVER_BG_MUSIC = "playover/play_over_bg_music.mp3";

}
