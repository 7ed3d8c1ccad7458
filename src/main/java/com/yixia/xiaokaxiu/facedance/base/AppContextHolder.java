/*
 * Keeps one shared Context in a public static field; setContext must run before getContext, which
 * otherwise returns null.
 */
package com.yixia.xiaokaxiu.facedance.base;

import android.content.Context;

/**
 * ClassName: AppContextHolder.<br/>
 * Description: 保存全局Context<br/>
 */

public class AppContextHolder {

    public static Context context;

    public AppContextHolder() {
    }

    public static void setContext(Context myContext){
        context= myContext;
    }

    public static Context getContext(){
        return context;
    }

}
