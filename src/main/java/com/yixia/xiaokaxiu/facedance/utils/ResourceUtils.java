package com.yixia.xiaokaxiu.facedance.utils;

import android.content.Context;

public class ResourceUtils {


    /**
     * get drawable id by name
     *
     * @param context  a Context
     * @param drawable drawable's name
     */
    public static int getDrawableId(Context context, String drawable) {
        return getResourceId(context, drawable, "drawable");
    }

    /**
     * getIdentifier returns 0 when no resource matches, so callers must check for 0.
     */
    private static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
