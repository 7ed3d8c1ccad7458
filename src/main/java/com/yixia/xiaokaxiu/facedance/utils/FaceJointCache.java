/*
 * Keeps one FaceJoint for each index, both in a memory map and as Gson JSON in the
 * RecogFaceModelKeys store, under a key formed from the shared key prefix and the index. The
 * matching images are index.png files in the recognize directory.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yixia.xiaokaxiu.facedance.bean.FaceJoint;
import com.yixia.xiaokaxiu.facedance.keys.RecogFaceModelKeys;

import java.io.File;

public class FaceJointCache {
    private static SparseArray<FaceJoint> cache = new SparseArray<FaceJoint>();
    private static RecogFaceModelKeys store = new RecogFaceModelKeys();
    private static com.google.gson.Gson gson = new com.google.gson.Gson();

    public static Uri getImageUri(int index) {
        return Uri.fromFile(new File(FileUtils.getRecognizeDir() + index + ".png"));
    }

    public static void clearCache() {
        cache.clear();
        // Clears stored keys only for indices 1 through 4, while the memory map is cleared
        // completely.
        for (int i = 1; i < 5; i++) {
            store.remove(RecogFaceModelKeys.recogFaceModelKey + i);
        }
    }

    public static void saveJoint(int index, FaceJoint f) {
        cache.put(index, f);
        String data = gson.toJson(f);
        store.putString(RecogFaceModelKeys.recogFaceModelKey + index, data);
    }

    public static boolean hasImage(int index) {
        return new File(FileUtils.getRecognizeDir() + index + ".png").exists();
    }

    /**
     * A memory miss falls back to the stored JSON, which is parsed on each such call and not put
     * into the map. An empty or missing value gives null.
     */
    public static FaceJoint getJoint(int index) {
        if (cache.get(index) == null) {
            String val = store.getString(RecogFaceModelKeys.recogFaceModelKey + index, "");
            if (!TextUtils.isEmpty(val)) {
                return gson.fromJson(val, FaceJoint.class);
            }
        }
        return cache.get(index);
    }


}
