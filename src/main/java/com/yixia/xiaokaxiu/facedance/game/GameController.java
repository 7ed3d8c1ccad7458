package com.yixia.xiaokaxiu.facedance.game;

import com.yixia.xiaokaxiu.facedance.bean.FaceJoint;

/**
 * 游戏控制接口
 */
public interface GameController {
    /**
     * 开始游戏
     */
    void beginGame();

    /**
     * 获取当前的面部识别结果
     */
    FaceJoint getDetectionInfo();
}
