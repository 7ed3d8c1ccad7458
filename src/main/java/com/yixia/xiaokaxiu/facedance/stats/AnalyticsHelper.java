/*
 * Static wrappers that forward lifecycle calls and events to the Umeng MobclickAgent analytics
 * SDK, passing along the caller's Context.
 */
package com.yixia.xiaokaxiu.facedance.stats;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟统计相关
 */
public class AnalyticsHelper {

    static public void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    static public void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    static public void onEventWithLabel(Context context, String eventId , String type) {
        // The event carries one attribute map whose only key is "type", holding the given value.
        Map<String, String> maps = new HashMap<>(1);
        maps.put("type", type);
        MobclickAgent.onEvent(context, eventId, maps);
    }

    static public void startGameSession(Context context,boolean isDebug) {
        // Marks sessions as a game scenario and sets the SDK's debug mode from the caller's flag;
        // no event is sent here.
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_GAME);
        MobclickAgent.setDebugMode(isDebug);
    }

    static public void onResume(Context context) {
        MobclickAgent.onResume(context);
    }


    static public void onKillProcess(Context context) {
        MobclickAgent.onKillProcess(context);
    }
}
