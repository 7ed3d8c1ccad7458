package com.yixia.xiaokaxiu.facedance.model;

import android.util.Log;

import com.yixia.xiaokaxiu.facedance.config.GameConfig;

/**
 * Values fall as the names rise, from SPEED1 at 5000 down to SPEED8 at 2000; convertSpeed2Info
 * matches on these values, so they must stay distinct.
 */
public enum GameSpeed {
    SPEED1(5000), SPEED2(4000), SPEED4(3000), SPEED8(2000);

    private int value;

    private GameSpeed(int value) {
        this.value = value;
    }

    /**
     * Updates GameConfig.currentGameSpeed by band: below 10 is SPEED1, 10 to 19 is SPEED2, 20 to
     * 39 is SPEED4, and 40 or more is SPEED8. It returns a label only when the speed changes,
     * otherwise null; for example, 25 after SPEED2 gives "4X", then 30 gives null.
     */
    public static String getSpeedInfo(int usedTime) {
        boolean changed = false;
        if (usedTime < 10 && GameConfig.currentGameSpeed != GameSpeed.SPEED1) {
            changed = true;
            GameConfig.currentGameSpeed = GameSpeed.SPEED1;
        } else if (usedTime >= 10 && usedTime < 20 && GameConfig.currentGameSpeed != GameSpeed.SPEED2) {
            changed = true;
            GameConfig.currentGameSpeed = GameSpeed.SPEED2;
        } else if (usedTime >= 20 && usedTime < 40 && GameConfig.currentGameSpeed != GameSpeed.SPEED4) {
            changed = true;
            GameConfig.currentGameSpeed = GameSpeed.SPEED4;
        } else if (usedTime >= 40 && GameConfig.currentGameSpeed != GameSpeed.SPEED8) {
            changed = true;
            GameConfig.currentGameSpeed = GameSpeed.SPEED8;
        }
        Log.d("@@@@@@@@@usedTime-->", "" + ((changed) ? convertSpeed2Info(GameConfig.currentGameSpeed.value) : "xxxxxx"));
        return (changed) ? convertSpeed2Info(GameConfig.currentGameSpeed.value) : null;
    }

    public int getSpeed() {
        return value;
    }

    private static String convertSpeed2Info(int speed) {
        String info = "";
        if (speed == SPEED1.value) {
            info = "";
        } else if (speed == SPEED2.value) {
            info = "2X";
        } else if (speed == SPEED4.value) {
            info = "4X";
        } else if (speed == SPEED8.value) {
            info = "8X";
        }
        return info;
    }

}
