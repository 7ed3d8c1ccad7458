/*
 * Builds a member profile from a Gson JsonObject, filling public fields and a list of nested
 * watch-member entries. Each field uses the same guard: a missing or JSON-null property gets a
 * fixed default, otherwise Gson's getAs accessors convert the value. A conversion exception is
 * caught and printed, and the partly filled model is still returned, so the result is null only
 * when the input is null. The nested WatchMember type parses each list element the same way but
 * never returns null.
 */
package com.yixia.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MemberModel extends BaseModel {

	private static final long serialVersionUID = 1368248727614631961L;

	/**
	 * Zero when absent; FDApplication treats zero as logged out and posts login events only for
	 * positive ids.
	 */
	public long memberId;
	
	public String memberCode;

	public String username;

	public String mobile;

	public String email;

	public String nickname;

	public String avatar;

	public int checkMobile;

	public int checkEmail;

	public String integral;

	public int sex;

	public long birthday;

	public String location;

	public String industry;

	public String desc;

	public long lastTalkGroupId;

	public int status;
	
	public int online;

	public double latitude;

	public double longitude;

	/**
	 * Defaults to 1 both on construction and when the parsed notify property is absent or null.
	 */
	public int notify = 1;

	public long lastLoginIp;

	public long lastLoginTime;

	public long createIp;

	public long createTime;

	public int callStatus;

	public int videoCount;

	public int isFocus;

	public int praiseCount;

	public String constellation;

	public int fansTotal;

	public int focusTotal;

	public int praiseVideos;

	public String memberType;

	public long sentDiamond;

	public long receiveDiamond;

	public int memberPraise;

	/**
	 * After a parse that gets this far it holds an empty list, not null, when the property is
	 * missing; it stays null if an exception stops parsing earlier.
	 */
	public List<WatchMember> watchMembers;

	public String memberTypeName;

	public String accessToken;

	public int progress;

	/**
	 * Declared to return BaseModel, so callers must cast the result to MemberModel.
	 */
	public static BaseModel fromDataDic(JsonObject dic) {
		MemberModel memberModel = null;
		try {
			if (dic != null) {

				memberModel = new MemberModel();

				// Keys are the server's lowercase names. A string primitive such as "12" still
				// converts through getAsLong, but a non-numeric string throws
				// NumberFormatException, which is caught below and leaves every later field at its
				// Java default.
				memberModel.memberId = (dic.get("memberid") == null || dic.get("memberid").isJsonNull()) ? 0 : dic.get("memberid").getAsLong();
				memberModel.memberCode = (dic.get("mid") == null || dic.get("mid").isJsonNull()) ? "" : dic.get("mid").getAsString();
				memberModel.username = (dic.get("username") == null || dic.get("username").isJsonNull()) ? "" : dic.get("username").getAsString();
				memberModel.mobile = (dic.get("mobile") == null || dic.get("mobile").isJsonNull()) ? "" : dic.get("mobile").getAsString();
				memberModel.email = (dic.get("email") == null || dic.get("email").isJsonNull()) ? "" : dic.get("email").getAsString();
				memberModel.nickname = (dic.get("nickname") == null || dic.get("nickname").isJsonNull()) ? "" : dic.get("nickname").getAsString();
				memberModel.avatar = (dic.get("avatar") == null || dic.get("avatar").isJsonNull()) ? "" : dic.get("avatar").getAsString();
				memberModel.checkMobile = (dic.get("checkmobile") == null || dic.get("checkmobile").isJsonNull()) ? 0 : dic.get("checkmobile").getAsInt();
				memberModel.checkEmail = (dic.get("checkemail") == null || dic.get("checkemail").isJsonNull()) ? 0 : dic.get("checkemail").getAsInt();
				memberModel.integral = (dic.get("integral") == null || dic.get("integral").isJsonNull()) ? "" : dic.get("integral").getAsString();
				memberModel.sex = (dic.get("sex") == null || dic.get("sex").isJsonNull()) ? 0 : dic.get("sex").getAsInt();
				memberModel.birthday = (dic.get("birthday") == null || dic.get("birthday").isJsonNull()) ? 0 : dic.get("birthday").getAsLong();
				memberModel.location = (dic.get("location") == null || dic.get("location").isJsonNull()) ? "" : dic.get("location").getAsString();
				memberModel.industry = (dic.get("industry") == null || dic.get("industry").isJsonNull()) ? "" : dic.get("industry").getAsString();
				memberModel.desc = (dic.get("desc") == null || dic.get("desc").isJsonNull()) ? "" : dic.get("desc").getAsString();
				memberModel.lastTalkGroupId = (dic.get("lasttalkgroupid") == null || dic.get("lasttalkgroupid").isJsonNull()) ? 0 : dic.get("lasttalkgroupid").getAsLong();
				memberModel.status = (dic.get("status") == null || dic.get("status").isJsonNull()) ? 0 : dic.get("status").getAsInt();
				// Gson's getAsBoolean parses non-boolean primitives as text, so true or "true"
				// gives 1, while the number 1 becomes "1", parses as false, and gives 0.
				memberModel.online = (dic.get("online") == null || dic.get("online").isJsonNull()) ? 0 : (dic.get("online").getAsBoolean() == true ? 1:0);
				memberModel.latitude = (dic.get("latitude") == null || dic.get("latitude").isJsonNull()) ? 0 : dic.get("latitude").getAsDouble();
				memberModel.longitude = (dic.get("longitude") == null || dic.get("longitude").isJsonNull()) ? 0 : dic.get("longitude").getAsDouble();
				memberModel.notify = (dic.get("notify") == null || dic.get("notify").isJsonNull()) ? 1 : dic.get("notify").getAsInt();

				memberModel.lastLoginIp = (dic.get("lastloginip") == null || dic.get("lastloginip").isJsonNull()) ? 0 : dic.get("lastloginip").getAsLong();
				memberModel.lastLoginTime = (dic.get("lastlogintime") == null || dic.get("lastlogintime").isJsonNull()) ? 0 : dic.get("lastlogintime").getAsLong();
				memberModel.createIp = (dic.get("createip") == null || dic.get("createip").isJsonNull()) ? 0 : dic.get("createip").getAsLong();
				memberModel.createTime = (dic.get("createtime") == null || dic.get("createtime").isJsonNull()) ? 0 : dic.get("createtime").getAsLong();
				memberModel.callStatus = (dic.get("callstatus") == null || dic.get("callstatus").isJsonNull()) ? 0 : dic.get("callstatus").getAsInt();
				memberModel.videoCount = (dic.get("videocount") == null || dic.get("videocount").isJsonNull()) ? 0 : dic.get("videocount").getAsInt();
				// Unlike most counters, isFocus, praiseCount, fansTotal and focusTotal default to
				// 1 when absent.
				memberModel.isFocus = (dic.get("isfocus") == null || dic.get("isfocus").isJsonNull()) ? 1 : dic.get("isfocus").getAsInt();

				memberModel.praiseCount = (dic.get("praisecount") == null || dic.get("praisecount").isJsonNull()) ? 1 : dic.get("praisecount").getAsInt();

				memberModel.constellation = (dic.get("constellation") == null || dic.get("constellation").isJsonNull()) ? "" : dic.get("constellation").getAsString();

				memberModel.fansTotal = (dic.get("fanstotal") == null || dic.get("fanstotal").isJsonNull()) ? 1 : dic.get("fanstotal").getAsInt();

				memberModel.focusTotal = (dic.get("focustotal") == null || dic.get("focustotal").isJsonNull()) ? 1 : dic.get("focustotal").getAsInt();

				// The property name is matched exactly as written, so only parise_videos fills
				// praiseVideos.
				memberModel.praiseVideos = (dic.get("parise_videos") == null || dic.get("parise_videos").isJsonNull()) ? 0 : dic.get("parise_videos").getAsInt();

				memberModel.memberType = (dic.get("mtype") == null || dic.get("mtype").isJsonNull()) ? "" : dic.get("mtype").getAsString();
				memberModel.memberTypeName = (dic.get("mtypename") == null || dic.get("mtypename").isJsonNull()) ? "" : dic.get("mtypename").getAsString();

				memberModel.progress = (dic.get("progress") == null || dic.get("progress").isJsonNull()) ? 0 : dic.get("progress").getAsInt();
				memberModel.accessToken = (dic.get("accesstoken") == null || dic.get("accesstoken").isJsonNull()) ? "" : dic.get("accesstoken").getAsString();

				memberModel.sentDiamond = (dic.get("sent_diamond") == null || dic.get("sent_diamond").isJsonNull()) ? 0 : dic.get("sent_diamond").getAsLong();
				memberModel.receiveDiamond = (dic.get("receive_diamond") == null || dic.get("receive_diamond").isJsonNull()) ? 0 : dic.get("receive_diamond").getAsLong();
				memberModel.memberPraise = (dic.get("member_praise") == null || dic.get("member_praise").isJsonNull()) ? 0 : dic.get("member_praise").getAsInt();

				// getAsJsonArray casts the value, so a non-array watchmembers throws
				// ClassCastException; the catch below then leaves watchMembers null.
				JsonArray jsonArray = (dic.get("watchmembers") == null || dic.get("watchmembers").isJsonNull()) ? null : dic.getAsJsonArray("watchmembers");
				memberModel.watchMembers = parseWatchMembers(jsonArray);

			}
		} catch (Exception ex) {
			// The error is only logged; fields assigned before the failing one keep their parsed
			// values.
			ex.printStackTrace();
		}

		return memberModel;
	}

	/**
	 * Returns an empty list for a null array, and the list always has as many entries as the
	 * array.
	 */
	public static List<WatchMember> parseWatchMembers(JsonArray dataDicArray){
		List<WatchMember> watchMembers = new ArrayList<WatchMember>();
		if(dataDicArray != null){
			for(int i = 0; i < dataDicArray.size(); i ++){
				// A JSON-null element becomes a WatchMember with default fields rather than being
				// skipped. A non-object element makes getAsJsonObject throw IllegalStateException,
				// which is not caught here and reaches fromDataDic's catch.
				JsonObject dataDic = (dataDicArray.get(i) == null || dataDicArray.get(i).isJsonNull()) ? null :  dataDicArray.get(i).getAsJsonObject();
				watchMembers.add(WatchMember.fromDataDic(dataDic));
			}
		}
		return watchMembers;
	}

	/**
	 * FDApplication's validity check relies on this returning a non-empty nickname.
	 */
	public String getNickname(){
		return nickname;
	}

	/**
	 * Its fields are private and only set by fromDataDic.
	 */
	public static class WatchMember extends BaseModel{
		private long memberId;
		private String avatar;
		private String memberType;
		private String integral;

		/**
		 * Always returns a new object, even for a null dic, and catches its own conversion errors.
		 */
		public static WatchMember fromDataDic(JsonObject dic){
			WatchMember watchMember = new WatchMember();

			try {
				if (dic != null) {
					watchMember.memberId = (dic.get("memberid") == null || dic.get("memberid").isJsonNull()) ? 0 : dic.get("memberid").getAsLong();
					watchMember.avatar = (dic.get("avatar") == null || dic.get("avatar").isJsonNull()) ? "" : dic.get("avatar").getAsString();
					watchMember.memberType = (dic.get("mtype") == null || dic.get("mtype").isJsonNull()) ? "" : dic.get("mtype").getAsString();
					// integral defaults to the string "0" here, while the outer model defaults it
					// to an empty string.
					watchMember.integral = (dic.get("integral") == null || dic.get("integral").isJsonNull()) ? "0" : dic.get("integral").getAsString();
				}
			} catch (Exception e){
				e.printStackTrace();
			}

			return watchMember;
		}
	}
}
