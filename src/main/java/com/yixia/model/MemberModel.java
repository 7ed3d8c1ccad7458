package com.yixia.model;

import com.a.a.g;
import com.a.a.m;

import java.util.ArrayList;
import java.util.List;

public class MemberModel extends BaseModel {

	private static final long serialVersionUID = 1368248727614631961L;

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

	public List<WatchMember> watchMembers;

	public String memberTypeName;

	public String accessToken;

	public int progress;

	public static BaseModel fromDataDic(m dic) {
		MemberModel memberModel = null;
		try {
			if (dic != null) {

				memberModel = new MemberModel();

				memberModel.memberId = (dic.a("memberid") == null || dic.a("memberid").k()) ? 0 : dic.a("memberid").e();
				memberModel.memberCode = (dic.a("mid") == null || dic.a("mid").k()) ? "" : dic.a("mid").c();
				memberModel.username = (dic.a("username") == null || dic.a("username").k()) ? "" : dic.a("username").c();
				memberModel.mobile = (dic.a("mobile") == null || dic.a("mobile").k()) ? "" : dic.a("mobile").c();
				memberModel.email = (dic.a("email") == null || dic.a("email").k()) ? "" : dic.a("email").c();
				memberModel.nickname = (dic.a("nickname") == null || dic.a("nickname").k()) ? "" : dic.a("nickname").c();
				memberModel.avatar = (dic.a("avatar") == null || dic.a("avatar").k()) ? "" : dic.a("avatar").c();
				memberModel.checkMobile = (dic.a("checkmobile") == null || dic.a("checkmobile").k()) ? 0 : dic.a("checkmobile").f();
				memberModel.checkEmail = (dic.a("checkemail") == null || dic.a("checkemail").k()) ? 0 : dic.a("checkemail").f();
				memberModel.integral = (dic.a("integral") == null || dic.a("integral").k()) ? "" : dic.a("integral").c();
				memberModel.sex = (dic.a("sex") == null || dic.a("sex").k()) ? 0 : dic.a("sex").f();
				memberModel.birthday = (dic.a("birthday") == null || dic.a("birthday").k()) ? 0 : dic.a("birthday").e();
				memberModel.location = (dic.a("location") == null || dic.a("location").k()) ? "" : dic.a("location").c();
				memberModel.industry = (dic.a("industry") == null || dic.a("industry").k()) ? "" : dic.a("industry").c();
				memberModel.desc = (dic.a("desc") == null || dic.a("desc").k()) ? "" : dic.a("desc").c();
				memberModel.lastTalkGroupId = (dic.a("lasttalkgroupid") == null || dic.a("lasttalkgroupid").k()) ? 0 : dic.a("lasttalkgroupid").e();
				memberModel.status = (dic.a("status") == null || dic.a("status").k()) ? 0 : dic.a("status").f();
				memberModel.online = (dic.a("online") == null || dic.a("online").k()) ? 0 : (dic.a("online").g() == true ? 1:0);
				memberModel.latitude = (dic.a("latitude") == null || dic.a("latitude").k()) ? 0 : dic.a("latitude").d();
				memberModel.longitude = (dic.a("longitude") == null || dic.a("longitude").k()) ? 0 : dic.a("longitude").d();
				memberModel.notify = (dic.a("notify") == null || dic.a("notify").k()) ? 1 : dic.a("notify").f();

				memberModel.lastLoginIp = (dic.a("lastloginip") == null || dic.a("lastloginip").k()) ? 0 : dic.a("lastloginip").e();
				memberModel.lastLoginTime = (dic.a("lastlogintime") == null || dic.a("lastlogintime").k()) ? 0 : dic.a("lastlogintime").e();
				memberModel.createIp = (dic.a("createip") == null || dic.a("createip").k()) ? 0 : dic.a("createip").e();
				memberModel.createTime = (dic.a("createtime") == null || dic.a("createtime").k()) ? 0 : dic.a("createtime").e();
				memberModel.callStatus = (dic.a("callstatus") == null || dic.a("callstatus").k()) ? 0 : dic.a("callstatus").f();
				memberModel.videoCount = (dic.a("videocount") == null || dic.a("videocount").k()) ? 0 : dic.a("videocount").f();
				memberModel.isFocus = (dic.a("isfocus") == null || dic.a("isfocus").k()) ? 1 : dic.a("isfocus").f();

				memberModel.praiseCount = (dic.a("praisecount") == null || dic.a("praisecount").k()) ? 1 : dic.a("praisecount").f();

				memberModel.constellation = (dic.a("constellation") == null || dic.a("constellation").k()) ? "" : dic.a("constellation").c();

				memberModel.fansTotal = (dic.a("fanstotal") == null || dic.a("fanstotal").k()) ? 1 : dic.a("fanstotal").f();

				memberModel.focusTotal = (dic.a("focustotal") == null || dic.a("focustotal").k()) ? 1 : dic.a("focustotal").f();

				memberModel.praiseVideos = (dic.a("parise_videos") == null || dic.a("parise_videos").k()) ? 0 : dic.a("parise_videos").f();

				memberModel.memberType = (dic.a("mtype") == null || dic.a("mtype").k()) ? "" : dic.a("mtype").c();
				memberModel.memberTypeName = (dic.a("mtypename") == null || dic.a("mtypename").k()) ? "" : dic.a("mtypename").c();

				memberModel.progress = (dic.a("progress") == null || dic.a("progress").k()) ? 0 : dic.a("progress").f();
				memberModel.accessToken = (dic.a("accesstoken") == null || dic.a("accesstoken").k()) ? "" : dic.a("accesstoken").c();

				memberModel.sentDiamond = (dic.a("sent_diamond") == null || dic.a("sent_diamond").k()) ? ((long)0) : dic.a("sent_diamond").e();
				memberModel.receiveDiamond = (dic.a("receive_diamond") == null || dic.a("receive_diamond").k()) ? ((long)0) : dic.a("receive_diamond").e();
				memberModel.memberPraise = (dic.a("member_praise") == null || dic.a("member_praise").k()) ? 0 : dic.a("member_praise").f();

				g jsonArray = (dic.a("watchmembers") == null || dic.a("watchmembers").k()) ? null : dic.b("watchmembers");
				memberModel.watchMembers = parseWatchMembers(jsonArray);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return memberModel;
	}

	public static List<WatchMember> parseWatchMembers(g dataDicArray){
		List<WatchMember> watchMembers = new ArrayList<WatchMember>();
		if(dataDicArray != null){
			for(int i = 0; i < dataDicArray.a(); i ++){
				m dataDic = (dataDicArray.a(i) == null || dataDicArray.a(i).k()) ? null :  dataDicArray.a(i).l();
				watchMembers.add(WatchMember.fromDataDic(dataDic));
			}
		}
		return watchMembers;
	}

	public String getNickname(){
		return nickname;
	}

	public static class WatchMember extends BaseModel{
		private long memberId;
		private String avatar;
		private String memberType;
		private String integral;

		public static WatchMember fromDataDic(m dic){
			WatchMember watchMember = new WatchMember();

			try {
				if (dic != null) {
					watchMember.memberId = (dic.a("memberid") == null || dic.a("memberid").k()) ? 0 : dic.a("memberid").e();
					watchMember.avatar = (dic.a("avatar") == null || dic.a("avatar").k()) ? "" : dic.a("avatar").c();
					watchMember.memberType = (dic.a("mtype") == null || dic.a("mtype").k()) ? "" : dic.a("mtype").c();
					watchMember.integral = (dic.a("integral") == null || dic.a("integral").k()) ? "0" : dic.a("integral").c();
				}
			} catch (Exception e){
				e.printStackTrace();
			}

			return watchMember;
		}
	}
}
