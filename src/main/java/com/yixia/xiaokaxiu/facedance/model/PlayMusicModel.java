/*
 * Asset paths for the play screen's background music and its judgment, countdown, success and
 * failure sounds, mostly under the play folder.
 */
package com.yixia.xiaokaxiu.facedance.model;

/**
 * 存储play页面的音频信息
 */

public class PlayMusicModel {
    public static final String PLAY_BG_MUSIC = "play/soldier.mp3";

    public static final String PLAY_JUDGE_TRUE = "play/play_judge_true.mp3";

    public static final String PLAY_JUDGE_FALSE = "play/play_judge_false.mp3";

    // 开始倒数时候的计数声音
    public static final String PLAY_TIME_COUNT = "play/play_time_count.mp3";

    /**
     * Unlike the other constants, this name has no play/ folder prefix and no mp3 extension.
     */
    public static final String PLAY_BG_MUSIC_POINT = "soldier.point";

    public static final String PLAY_SUCCESS = "play/play_success.mp3";

    public static final String PLAY_FAIL = "play/play_faile.mp3";

}
