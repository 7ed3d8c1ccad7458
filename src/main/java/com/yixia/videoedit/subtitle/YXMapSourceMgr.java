/*
 * Static registry of gradient and outline or shadow parameter sets, each stored under a string key
 * built from its field values, which YXFontText uses to look the parameters up at render time. The
 * add methods build a parameter object, derive its key with toKeyString, and insert it only when
 * that key is absent, so equal parameter sets share one entry and one ID. The getters return a
 * copy of the stored object, so changes to the result leave the entry as it was, and
 * removeSourceByKey drops an entry for every holder of that key. The map and the ID counter are
 * static fields shared by all callers in the process.
 */
package com.yixia.videoedit.subtitle;

import android.graphics.Shader;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class YXMapSourceMgr {

    private static String TAG = "YXMapSourceMgr";

    static class SYXGradientParam {
        float x0;           //第一个颜色的X,全局坐标
        float y0;           //第一个颜色的Y
        float x1;           //最后一个颜色的X
        float y1;           //最后一个颜色的Y
        int color0;         //第一个颜色值
        int color1;         //最后一个颜色值
        Shader.TileMode tile;   //填充方式

        SYXGradientParam() {
            x0 = 0;
            y0 = 0;
            x1 = 0;
            y1 = 0;
            color0 = 0;
            color1 = 0;
            tile = Shader.TileMode.CLAMP;//CLAMP//REPEAT//MIRROR
        }

        /**
         * Copies every field; tile is an enum constant, so the copy refers to the same value.
         */
        SYXGradientParam(SYXGradientParam param) {
            this.x0 = param.x0;
            this.y0 = param.y0;
            this.x1 = param.x1;
            this.y1 = param.y1;
            this.color0 = param.color0;
            this.color1 = param.color1;
            this.tile = param.tile;
        }

        /**
         * The two-decimal rounding maps values that differ only beyond it to one key, and the
         * first entry stored wins, e.g. x0 0.001 and 0.004 both print 0.00; Locale.getDefault
         * decides the decimal separator, so keys match only within one locale.
         */
        String toKeyString() {
            return String.format(Locale.getDefault(), "x0=%.2f;y0=%.2f;x1=%.2f;y1=%.2f;color0=%x;color1=%x;tile=%s",
                    x0, y0, x1, y1, color0, color1, tile.name());
        }

    }

    static class SYXShadowLayerParam {
        int enable0;                  //是否生效
        float radius0;             //明影半径
        float dx0;              //x轴偏移
        float dy0;              //y轴偏移
        int shadowColor0;      //颜色
        float strokeWidth;
        float strokeMiter;

        SYXShadowLayerParam() {
            enable0 = 0;
            radius0 = 0;
            dx0 = 0;
            dy0 = 0;
            shadowColor0 = 0;
            strokeWidth = 0;
            strokeMiter = 2;
        }

        SYXShadowLayerParam(SYXShadowLayerParam shadowLayerParam) {
            this.enable0 = shadowLayerParam.enable0;
            this.radius0 = shadowLayerParam.radius0;
            this.dx0 = shadowLayerParam.dx0;
            this.dy0 = shadowLayerParam.dy0;
            this.shadowColor0 = shadowLayerParam.shadowColor0;
            this.strokeWidth = shadowLayerParam.strokeWidth;
            this.strokeMiter = shadowLayerParam.strokeMiter;
        }

        String toKeyString() {
            // Unlike the gradient key, the colour is printed in decimal, so colours with a high
            // alpha byte print as negative numbers; the key starts with "enable=" and never with
            // "x0=", so it cannot collide with a gradient key.
            return String.format(Locale.getDefault(), "enable=%d;radius0=%.2f;dx0=%.2f;dy0=%.2f;shadowColor0=%d;strokeWidth=%.2f;strokeMiter=%.2f;", enable0, radius0, dx0, dy0, shadowColor0, strokeWidth, strokeMiter);
        }
    }

    /**
     * The getters cast sourceObj directly and read neither className nor sourceID; the ID appears
     * only in the removal log.
     */
    protected static class SYXMapValue {
        String className;
        long sourceID;
        Object sourceObj;

        SYXMapValue() {
            className = null;
            sourceID = -1;
            sourceObj = null;
        }
    }

    /**
     * IDs start at 0 and advance once per newly stored entry.
     */
    private static long generateID = 0;

    private static long generateSourceID() {
        return generateID++;
    }

    private static Map<String, SYXMapValue> s_mapSourceObjects = new HashMap<>();
    /**
     * The first add call clears the map once; later adds keep their entries, and the getters and
     * removal do not touch the flag.
     */
    private static boolean s_bIsInited = false;

    public static String addShadowLayerSource(SYXShadowLayerParam param) {
        return addShadowLayerSource(param.enable0, param.radius0, param.dx0, param.dy0, param.shadowColor0, param.strokeWidth, param.strokeMiter);
    }

    public static String addShadowLayerSource(int enable0, float radius0, float dx0, float dy0, int shadowColor0,float strokeWidth,float strokeMiter) {

        if (!s_bIsInited) {
            s_mapSourceObjects.clear();
            s_bIsInited = true;
        }
        SYXShadowLayerParam param = new SYXShadowLayerParam();

        param.enable0 = enable0;
        param.radius0 = radius0;
        param.dx0 = dx0;
        param.dy0 = dy0;
        param.shadowColor0 = shadowColor0;
        param.strokeWidth = strokeWidth;
        param.strokeMiter = strokeMiter;

        String key = param.toKeyString();

        // A duplicate key keeps the original entry and its ID and returns the same key.
        if (!s_mapSourceObjects.containsKey(key)) {
            SYXMapValue value = new SYXMapValue();
            value.className = "SYXShadowLayerParam";
            value.sourceID = generateSourceID();
            value.sourceObj = param;
            s_mapSourceObjects.put(key, value);
        }
        return key;
    }

    public static String addGradientSource(SYXGradientParam param) {
        return addGradientSource(param.x0, param.y0, param.x1, param.y1, param.color0, param.color1, param.tile);
    }

    public static String addGradientSource(float x0, float y0, float x1, float y1, int color0, int color1, Shader.TileMode tileMode) {

        if (!s_bIsInited) {
            s_mapSourceObjects.clear();
            s_bIsInited = true;
        }

        SYXGradientParam param = new SYXGradientParam();

        param.x0 = x0;
        param.y0 = y0;
        param.x1 = x1;
        param.y1 = y1;
        param.color0 = color0;
        param.color1 = color1;
        param.tile = tileMode;

        String key = param.toKeyString();

        if (!s_mapSourceObjects.containsKey(key)) {
            SYXMapValue value = new SYXMapValue();
            value.className = "SYXGradientParam";
            value.sourceID = generateSourceID();
            value.sourceObj = param;
            s_mapSourceObjects.put(key, value);
        }
        return key;
    }

    public static SYXGradientParam getGradientValueByKey(String key) {
        SYXGradientParam gradientParam = null;

        // A null or unregistered key yields null, which YXFontText treats as no gradient.
        if (key != null && s_mapSourceObjects.containsKey(key)) {
            SYXMapValue value = s_mapSourceObjects.get(key);
            if (value != null) {
                gradientParam = new SYXGradientParam((SYXGradientParam) value.sourceObj);
            } else {
                Log.e(TAG, "I cannot find value match key:[" + key + "];");
            }
        }
        return gradientParam;
    }

    public static SYXShadowLayerParam getShadowLayerValueByKey(String key) {

        SYXShadowLayerParam shadowLayerParam = null;

        // A null or unregistered key yields null, which makes the YXFontText outline pass return
        // -1.
        if (key != null && s_mapSourceObjects.containsKey(key)) {
            SYXMapValue mapValue = s_mapSourceObjects.get(key);
            if (mapValue != null) {
                shadowLayerParam = new SYXShadowLayerParam((SYXShadowLayerParam) mapValue.sourceObj);
            } else {
                Log.e(TAG, "I cannot find value match key:[" + key + "];");
            }
        }

        return shadowLayerParam;
    }

    public static void removeSourceByKey(String key) {
        if (key != null) {
            // Because equal parameters share one entry, removing a key makes later lookups fail
            // for every caller still holding it.
            SYXMapValue mapValue = s_mapSourceObjects.remove(key);
            if (mapValue != null) {
                Log.i(TAG, "remove key[" + key + "] ID=[" + mapValue.sourceID + "]");
            } else {
                Log.w(TAG, "remove key[" + key + "] is NULL!!!");
            }
        }
    }
}
