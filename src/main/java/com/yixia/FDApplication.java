/*
 * Bootstraps the app and keeps the logged-in member as static state, backed by the persistent
 * cache under the key KEY_LOGIN_USER. onCreate runs the base setup first, so the shared
 * application instance exists before initLoginMember reaches DataCacheManager. Most accessors
 * reload loginMember from the cache before reading it, so the field follows storage; getMemberId
 * reads the field as last loaded.
 */
package com.yixia;

import android.app.Application;
import android.text.TextUtils;

import com.yixia.cache.DataCacheManager;
import com.yixia.application.SXBaseApplication;
import com.yixia.model.MemberModel;
import com.yixia.http.HttpClient;
import com.yixia.request.BaseDataRequest;
import com.yixia.xiaokaxiu.facedance.base.AppContextHolder;
import com.yixia.xiaokaxiu.facedance.stats.AnalyticsHelper;
import com.yixia.xiaokaxiu.facedance.stats.CrashReportInitializer;
import com.yixia.xiaokaxiu.facedance.utils.crash.CrashHandler;
import com.yixia.xiaokaxiu.facedance.upload.UploadInitializer;

import org.greenrobot.eventbus.EventBus;

public class FDApplication extends SXBaseApplication {

	public static double longitude;
	public static double latitude;

	public static MemberModel loginMember;

	private static DataCacheManager baseDataCacheManagerInstance;

	@Override
	public void onCreate() {
		// SXBaseApplication records this instance here; without it every DataCacheManager read
		// returns null and no member could be restored.
		super.onCreate();
		AppContextHolder.setContext(this);
		CrashHandler.getInstance().init(this);
		init(this);
		UploadInitializer.configure(this);
		// Runs after the HTTP and cache setup, and drops a stored member that lacks a nickname.
		initLoginMember();
		CrashReportInitializer.init(this, AppFlags.debugEnabled);
		AnalyticsHelper.startGameSession(this, AppFlags.debugEnabled);
	}

	public static void init(Application application){
		BaseDataRequest.init(application);
		HttpClient.getInstance().init(application).setRetryCount(3).setDebug(true);
	}

	/**
	 * Only the nickname is checked; a member with memberId 0 and a nickname still passes.
	 */
	public static boolean isMemberModelValid(MemberModel memberModel){
		if(memberModel != null && !TextUtils.isEmpty(memberModel.getNickname())){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A cached member with memberId 0 counts as logged out even if it has a nickname.
	 */
	public static boolean isLogin(){
		refreshLoginMember();
		if(loginMember != null && loginMember.memberId != 0){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deleting the invalid entry means later refreshes also see null instead of reloading the bad
	 * record.
	 */
	public static void initLoginMember(){
		loginMember = DataCacheManager.getInstance().get("KEY_LOGIN_USER", MemberModel.class);
		if(!FDApplication.isMemberModelValid(loginMember)){
			loginMember = null;
			DataCacheManager.getInstance().remove("KEY_LOGIN_USER");
		}
	}

	public static void refreshLoginMember(){
		loginMember = DataCacheManager.getInstance().get("KEY_LOGIN_USER", MemberModel.class);
	}

	public static void saveLoginMember(MemberModel member){
		DataCacheManager.getInstance().put("KEY_LOGIN_USER", member);
		refreshLoginMember();
	}

	public static MemberModel getLoginMember(){
		refreshLoginMember();
		if(loginMember != null){
			return loginMember;
		} else {
			return null;
		}
	}

	/**
	 * Posts the member on the default EventBus only when memberId is positive, so ids of 0 or
	 * below post nothing.
	 */
	public static void loginApp(){
		refreshLoginMember();
		if(loginMember != null){
			if ( loginMember.memberId > 0) {
				EventBus.getDefault().post(loginMember);
			}
		}
	}

	/**
	 * No refresh here, so the value may lag behind a save made through the cache directly; returns
	 * 0 when no member is loaded.
	 */
	public static long getMemberId(){
		if(loginMember != null){
			return loginMember.memberId;
		} else {
			return 0;
		}
	}
}
