/*
 * Callback interface for start and finish events, neither taking arguments.
 */
package com.yixia.xiaokaxiu.facedance.game;

public interface GameEventListener {
    void onStart();

    void onFinish();
}
