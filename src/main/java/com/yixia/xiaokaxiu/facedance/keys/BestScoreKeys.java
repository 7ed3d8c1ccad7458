/*
 * Extends SharedPrefsStore and exposes one static key string for the best score.
 */
package com.yixia.xiaokaxiu.facedance.keys;

import com.yixia.xiaokaxiu.facedance.base.SharedPrefsStore;

public class BestScoreKeys extends SharedPrefsStore {
    public static String bestScoreKey = "BEST_SCORE";
}
