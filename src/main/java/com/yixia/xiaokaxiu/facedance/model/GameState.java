/*
 * Integer codes for the game phases, increasing in play order from init through countdown and
 * start to finish.
 */
package com.yixia.xiaokaxiu.facedance.model;

public class GameState {
    /**
     * 游戏初始化标识
     */
    public static final int STATE_INIT = 1;
    /**
     * 游戏倒计时标识
     */
    public static final int STATE_COUNTDOWN = 2;
    /**
     * 游戏开始标识
     */
    public static final int STATE_STARTED = 3;
    /**
     * 游戏结束标识
     */
    public static final int STATE_FINISH = 4;
}
