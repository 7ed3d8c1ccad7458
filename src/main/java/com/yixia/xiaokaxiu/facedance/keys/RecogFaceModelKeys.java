/*
 * Extends SharedPrefsStore and exposes one static key string for the face recognition model.
 */
package com.yixia.xiaokaxiu.facedance.keys;

import com.yixia.xiaokaxiu.facedance.base.SharedPrefsStore;

public class RecogFaceModelKeys extends SharedPrefsStore {
    public static String recogFaceModelKey = "RECOG_FACE_MODEL";
}
