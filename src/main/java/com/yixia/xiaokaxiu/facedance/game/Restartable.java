/*
 * Marks an object that can be restarted through one no-argument call.
 */
package com.yixia.xiaokaxiu.facedance.game;

public interface Restartable {
    void restart();
}
