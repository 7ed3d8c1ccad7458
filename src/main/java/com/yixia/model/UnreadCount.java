/*
 * Reads a member's unread notification counters from a Gson JsonObject, mapping each snake_case
 * property to a field and turning a missing or JSON-null value into 0.
 */
package com.yixia.model;

import com.google.gson.JsonObject;

public class UnreadCount extends BaseModel {

	private static final long serialVersionUID = 1368248727614631961L;

	public long memberId;

	/**
	 * The counters are private and are set only by fromDataDic.
	 */
	private int total;

	private int atCount;

	private int commentCount;

	private int fansCount;

	private int praiseCount;

	private int sysCount;

	private int compareCount;

	private int giftCount;

	private int newFollowVideoCount;//关注视频新闻未读数

	/**
	 * Returns null only for a null dic. A conversion error is printed, and the object filled up to
	 * that point is returned; callers must cast it from BaseModel.
	 */
	public static BaseModel fromDataDic(JsonObject dic) {
		UnreadCount unreadCount = null;
		try {
			if (dic != null) {

				unreadCount = new UnreadCount();

				unreadCount.memberId = (dic.get("memberid") == null || dic.get("memberid").isJsonNull()) ? 0 : dic.get("memberid").getAsLong();
				// total is taken as sent, not summed from the per-category counts.
				unreadCount.total = (dic.get("total") == null || dic.get("total").isJsonNull()) ? 0 : dic.get("total").getAsInt();
				unreadCount.atCount = (dic.get("at_count") == null || dic.get("at_count").isJsonNull()) ? 0 : dic.get("at_count").getAsInt();
				unreadCount.commentCount = (dic.get("comment_count") == null || dic.get("comment_count").isJsonNull()) ? 0 : dic.get("comment_count").getAsInt();
				unreadCount.fansCount = (dic.get("fans_count") == null || dic.get("fans_count").isJsonNull()) ? 0 : dic.get("fans_count").getAsInt();
				unreadCount.praiseCount = (dic.get("praise_count") == null || dic.get("praise_count").isJsonNull()) ? 0 : dic.get("praise_count").getAsInt();
				unreadCount.sysCount = (dic.get("sys_count") == null || dic.get("sys_count").isJsonNull()) ? 0 : dic.get("sys_count").getAsInt();
				unreadCount.compareCount = (dic.get("compare_count") == null || dic.get("compare_count").isJsonNull()) ? 0 : dic.get("compare_count").getAsInt();
				unreadCount.giftCount = (dic.get("gift_count") == null || dic.get("gift_count").isJsonNull()) ? 0 : dic.get("gift_count").getAsInt();
				// A non-numeric value here throws after every other counter is set, so only this
				// field keeps its default of 0.
				unreadCount.newFollowVideoCount = (dic.get("newfollowvideo_count") == null || dic.get("newfollowvideo_count").isJsonNull()) ? 0 : dic.get("newfollowvideo_count").getAsInt();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return unreadCount;
	}

}
