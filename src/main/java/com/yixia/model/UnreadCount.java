package com.yixia.model;

import com.a.a.m;

public class UnreadCount extends BaseModel {

	private static final long serialVersionUID = 1368248727614631961L;

	public long memberId;

	private int total;

	private int atCount;

	private int commentCount;

	private int fansCount;

	private int praiseCount;

	private int sysCount;

	private int compareCount;

	private int giftCount;

	private int newFollowVideoCount;//关注视频新闻未读数

	public static BaseModel fromDataDic(m dic) {
		UnreadCount unreadCount = null;
		try {
			if (dic != null) {

				unreadCount = new UnreadCount();

				unreadCount.memberId = (dic.a("memberid") == null || dic.a("memberid").k()) ? 0 : dic.a("memberid").e();
				unreadCount.total = (dic.a("total") == null || dic.a("total").k()) ? 0 : dic.a("total").f();
				unreadCount.atCount = (dic.a("at_count") == null || dic.a("at_count").k()) ? 0 : dic.a("at_count").f();
				unreadCount.commentCount = (dic.a("comment_count") == null || dic.a("comment_count").k()) ? 0 : dic.a("comment_count").f();
				unreadCount.fansCount = (dic.a("fans_count") == null || dic.a("fans_count").k()) ? 0 : dic.a("fans_count").f();
				unreadCount.praiseCount = (dic.a("praise_count") == null || dic.a("praise_count").k()) ? 0 : dic.a("praise_count").f();
				unreadCount.sysCount = (dic.a("sys_count") == null || dic.a("sys_count").k()) ? 0 : dic.a("sys_count").f();
				unreadCount.compareCount = (dic.a("compare_count") == null || dic.a("compare_count").k()) ? 0 : dic.a("compare_count").f();
				unreadCount.giftCount = (dic.a("gift_count") == null || dic.a("gift_count").k()) ? 0 : dic.a("gift_count").f();
				unreadCount.newFollowVideoCount = (dic.a("newfollowvideo_count") == null || dic.a("newfollowvideo_count").k()) ? 0 : dic.a("newfollowvideo_count").f();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return unreadCount;
	}

}
