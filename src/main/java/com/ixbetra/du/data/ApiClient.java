/*
 * Builds one request per server action against fixed CGI endpoints and returns the parsed model.
 * Every method follows the same path. It creates a UrlBuilder for the endpoint, adds named
 * parameters as strings, then calls a new HttpClient's request with the target model class. The
 * class holds no state, so the single instance from getInstance can be shared freely. Free-text
 * fields pass through encodeParam first, and passwords are sent as MiscUtils.md5 hashes. Methods
 * returning a Result hand back the raw response, so callers check code themselves. Methods
 * returning a list or a User unwrap the payload and return null when the response is null, and in
 * some cases when code is not 200. A null return therefore means failure, which is different from
 * an empty list.
 */
package com.ixbetra.du.data;

import android.os.Build;
import android.text.TextUtils;

import com.ixbetra.du.data.model.BlackUserList;
import com.ixbetra.du.data.model.Dynamic;
import com.ixbetra.du.data.model.Dynamics;
import com.ixbetra.du.data.model.FollowList;
import com.ixbetra.du.data.model.Item;
import com.ixbetra.du.data.model.NearbyList;
import com.ixbetra.du.data.model.OfflineMessage;
import com.ixbetra.du.data.model.OfflineMessageList;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.ServerInfo;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.pinyin.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 网络接口
 *
 */
public class ApiClient {
	
	private static ApiClient instance;
	
	private ApiClient() {
	}
	
	/**
	 * Synchronized so two threads calling it at once cannot create two instances.
	 */
	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}
	
	public ServerInfo getServerInfo(int userid) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/message_getServer.do");
		builder.addParam("userid", String.valueOf(userid));
		return new HttpClient().request(builder, ServerInfo.class);
	}
	
	public Result register(RegisterInfo info) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_reg.do");
		builder.addParam("email", info.email);
		builder.addParam("nickname", encodeParam(info.nickname));
		// The plain password is hashed here, so callers pass it unhashed.
		builder.addParam("password", MiscUtils.md5(info.password));
		builder.addParam("sex", info.sex);
		builder.addParam("birthday", info.birthday);
		builder.addParam("marriageStatus", info.marriage);
		// haschild is the inverse encoding of hasChildren. A value of 1 sends 2, and anything else
		// sends 1. haschildnew carries the raw value, so hasChildren = 1 sends haschild = 2 and
		// haschildnew = 1.
		builder.addParam("haschild", info.hasChildren == 1 ? 2 : 1);
		builder.addParam("haschildnew", info.hasChildren);
		// The icon url is sent only when present, so registration works without one.
		if (!TextUtils.isEmpty(info.iconurl)) {
			builder.addParam("iconurl", info.iconurl);
		}
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result login(String email, String password, boolean encrypted) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_login.do");
		builder.addParam("email", email);
		// When encrypted is false, the string is sent as given, so the caller must pass it in the
		// form the server expects.
		if (encrypted) {
			builder.addParam("password", MiscUtils.md5(password));
		} else {
			builder.addParam("password", password);
		}
		return new HttpClient().request(builder, Result.class);
	}
	
	public List<Item> searchNearby(final double latitude, final double longitude, final int sex, 
			final int friendStatus, final int mstatus, final int childStatus, final int minage, 
			final int maxage, final int page, final int pagesize) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/loc_searchLocation.do");
		builder.addParam("lat", String.valueOf(latitude));
		builder.addParam("lon", String.valueOf(longitude));
        // A value of 0 or less means no filter, and the parameter is left out entirely.
        if (sex > 0) {
        	builder.addParam("sex", String.valueOf(sex));
        }
        if (mstatus > 0) {
        	builder.addParam("marriageStatus", String.valueOf(mstatus));
        }
        // The age range is sent only as a valid pair. 20–30 sends both bounds, while 20–18 or a
        // minage of 0 sends neither.
        if (minage > 0 && maxage >= minage) {
        	builder.addParam("minage", String.valueOf(minage));
        	builder.addParam("maxage", String.valueOf(maxage));
        }
        builder.addParam("page", String.valueOf(page));
        builder.addParam("pagesize", String.valueOf(pagesize));
        NearbyList result = new HttpClient().request(builder, NearbyList.class);
        // The list is returned without checking the response code. It is null only when the whole
        // response is null.
        return result != null ? result.results : null;
	}
	
	public Result reportLocation(int id, String nick, double latitude, double longitude) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/loc_reportLocation.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam("nickname", nick);
		builder.addParam("lat", String.valueOf(latitude));
		builder.addParam("lon", String.valueOf(longitude));
		return new HttpClient().request(builder, Result.class);
	}
	
	public User getUserDetail(int id) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_detail.do");
		builder.addParam("userid", String.valueOf(id));
		Result result = new HttpClient().request(builder, Result.class);
		// Any code other than 200 is reported as null, just like a failed request.
		if (result != null && result.code == 200) {
			return result.user;
		} else {
			return null;
		}
	}
	
	public Result getUserDetailWithViewer(int userId, int viewerId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_detail.do");
		builder.addParam("userid", String.valueOf(userId));
		// my_userid adds the viewer to the same detail request. The whole Result is returned so
		// the caller can read fields beyond user.
		builder.addParam("my_userid", String.valueOf(viewerId));
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result updateDescription(int id, String desc) {
		// The server field name is "desci". The text is URL-encoded because it is free user input.
		return updateUserField(id, "desci", encodeParam(desc));
	}
	
	public Result updateHobby(int id, String hobby) {
		return updateUserField(id, "hobby", encodeParam(hobby));
	}
	
	public Result updateLocation(int id, String province, String city) {
		// Province and city go in one request, which the single-field updateUserField cannot do.
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_update_detail.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam("province", province);
		builder.addParam("city", city);
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result updateHometown(int id, String province, String city) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_update_detail.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam("hometown_province", province);
		builder.addParam("hometown_city", city);
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result updateNation(int id, String nation) {
		return updateUserField(id, "nation", nation);
	}
	
	public Result updateHeight(int id, int height) {
		return updateUserField(id, "height", String.valueOf(height));
	}
	
	public Result updateWeight(int id, int weight) {
		return updateUserField(id, "weight", String.valueOf(weight));
	}
	
	public Result updateJob(int id, String job) {
		return updateUserField(id, "job", job);
	}
	
	public Result updateBlood(int id, String blood) {
		return updateUserField(id, "blood", blood);
	}
	
	public Result updateEducation(int id, int education) {
		return updateUserField(id, "education", String.valueOf(education));
	}
	
	public Result updateVariationTime(int id, String time) {
		return updateUserField(id, "variationTime", time);
	}
	
	public Result updateHasHouse(int id, int hasHouse) {
		return updateUserField(id, "hasHouse", String.valueOf(hasHouse));
	}
	
	public Result updateHasCar(int id, int hasCar) {
		return updateUserField(id, "hasCar", String.valueOf(hasCar));
	}
	
	public Result updateIncome(int id, int income) {
		return updateUserField(id, "income", String.valueOf(income));
	}
	
	public Result updateSmoke(int id, int smoke) {
		return updateUserField(id, "smoke", String.valueOf(smoke));
	}
	
	public Result updateDrink(int id, int drink) {
		return updateUserField(id, "drink", String.valueOf(drink));
	}
	
	public Result updateIconUrl(int id, String iconWebUrl) {
		return updateUserField(id, "iconurl", iconWebUrl);
	}
	
	/**
	 * The value is sent unchanged. Callers with free text must encode it first, as
	 * updateDescription and updateHobby do.
	 */
	public Result updateUserField(int id, String field, String value) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_update_detail.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam(field, value);
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result updateImage(int id, String url) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_update_img.do");
		builder.addParam("userid", String.valueOf(id));
		// String.valueOf turns a null url into the text "null".
		builder.addParam("imgurl", String.valueOf(url));
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result deleteImage(int id, String url) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_del_img.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam("delurl", String.valueOf(url));
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result addFollow(int id, int followId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_addFollow.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam("followid", String.valueOf(followId));
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result cancelFollow(int id, int followId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_cancelFollow.do");
		builder.addParam("userid", String.valueOf(id));
		builder.addParam("followid", String.valueOf(followId));
		return new HttpClient().request(builder, Result.class);
	}
	
	public List<User> getFollows(int id) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_getFollows.do");
		builder.addParam("userid", String.valueOf(id));
		FollowList result = new HttpClient().request(builder, FollowList.class);
		// A non-200 code yields null even when a list was parsed. getFans follows the same rule.
		if (result != null && result.code == 200) {
			return result.data;
		} else {
			return null;
		}
	}
	
	public List<User> getFans(int id) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_getMyfans.do");
		builder.addParam("userid", String.valueOf(id));
		FollowList result = new HttpClient().request(builder, FollowList.class);
		if (result != null && result.code == 200) {
			return result.data;
		} else {
			return null;
		}
	}
	
	public Result publishFeed(int userId, String message, String locate, String imgUrl) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/feeds_write.do");
		builder.addParam("userid", String.valueOf(userId));
		// The content is URL-encoded. The device model from Build.MODEL goes with every post.
		builder.addParam("content", encodeParam(message));
		builder.addParam("phonetype", android.os.Build.MODEL);
		if (!TextUtils.isEmpty(locate)) {
			builder.addParam("location", locate);
		}
		if (!TextUtils.isEmpty(imgUrl)) {
			builder.addParam("imageUri", imgUrl);
		}
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result replyFeed(String feedId, int fromId, int toId, String message) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/feeds_reply.do");
		builder.addParam("feedsid", feedId);
		builder.addParam("s_userid", String.valueOf(fromId));
		builder.addParam("r_userid", String.valueOf(toId));
		// Only the exact empty string sends a like (isZan = 1) with no content. A null message
		// takes the content branch instead.
		if (!"".equals(message)) {
			builder.addParam("content", encodeParam(message));
		} else {
			builder.addParam("isZan", "1");
		}
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result sendMessage(int recUserId, int sendUserId, String message, String fileUrl) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/message_send.do");
		builder.addParam("rec_userid", String.valueOf(recUserId));
		builder.addParam("send_userid", String.valueOf(sendUserId));
		// Text and file url are each optional, so a message can carry either one or both.
		if (!TextUtils.isEmpty(message)) {
			builder.addParam("content", encodeParam(message));
		}
		if (!TextUtils.isEmpty(fileUrl)) {
			builder.addParam("fileuri", fileUrl);
		}
		return new HttpClient().request(builder, Result.class);
	}
	
	public List<Dynamic> getAllDynamics(int userId, int page, int pageSize) {
		return fetchDynamics("http://www.server.example/marriage/cgi/feeds_getAll.do", userId, page, pageSize, false);
	}
	
	public List<Dynamic> getFriendDynamics(int userId, int page, int pageSize) {
		return fetchDynamics("http://www.server.example/marriage/cgi/feeds_get.do", userId, page, pageSize, true);
	}
	
	public List<Dynamic> getSelfDynamics(int userId, int page, int pageSize) {
		return fetchDynamics("http://www.server.example/marriage/cgi/feeds_getSelf.do", userId, page, pageSize, false);
	}
	
	private List<Dynamic> fetchDynamics(String url, int userId, int page, int pageSize, 
			boolean excludeSelf) {
		UrlBuilder builder = new UrlBuilder(url);
		builder.addParam("userid", String.valueOf(userId));
		builder.addParam("page", String.valueOf(page));
		builder.addParam("pagesize", String.valueOf(pageSize));
		// Only getFriendDynamics sets excludeSelf. The other feeds send no exclude_self parameter.
		if (excludeSelf) {
			builder.addParam("exclude_self", String.valueOf(1));
		}
		Dynamics result = new HttpClient().request(builder, Dynamics.class);
		// As with searchNearby, the code is not checked. The list is null only when the response
		// is null.
		return result != null ? result.list : null;
	}
	
	public Result deleteFeed(String feedsId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/feeds_del.do");
		builder.addParam("feedsId", feedsId);
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result addBlack(int userId, int blackId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_addBlack.do");
		builder.addParam("userid", String.valueOf(userId));
		builder.addParam("blackid", String.valueOf(blackId));
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result cancelBlack(int userId, int blackId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_cancelBlack.do");
		builder.addParam("userid", String.valueOf(userId));
		builder.addParam("blackid", String.valueOf(blackId));
		return new HttpClient().request(builder, Result.class);
	}
	
	public List<User> getBlacks(int userId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_getBlacks.do");
		builder.addParam("userid", String.valueOf(userId));
		BlackUserList result = new HttpClient().request(builder, BlackUserList.class);
		return result != null ? result.blackUser : null;
	}
	
	public Result findPassword(String email) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_findPassword.do");
		builder.addParam("email", email);
		return new HttpClient().request(builder, Result.class);
	}
	
	public Result changePassword(String email, String nickname, String pwd, String newPwd) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_changePassword.do");
		builder.addParam("email", email);
		builder.addParam("nickname", nickname);
		// Both the old and the new password are hashed. Callers pass plain text, and the nickname
		// is sent unencoded.
		builder.addParam("oldpassword", MiscUtils.md5(pwd));
		builder.addParam("newpassword", MiscUtils.md5(newPwd));
		return new HttpClient().request(builder, Result.class);
	}
 	
	public List<OfflineMessage> getOfflineMessages(long time, int recUserId) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/message_get.do");
		builder.addParam("time", String.valueOf(time));
		builder.addParam("rec_userid", String.valueOf(recUserId));
		OfflineMessageList result = new HttpClient().request(builder, OfflineMessageList.class);
		// Messages are requested by time for one recipient, and a non-200 reply gives null.
		if (result != null && result.code == 200) {
			return result.msglist;
		} else {
			return null;
		}
	}
	
	public Result checkEmailExists(String email) {
		UrlBuilder builder = new UrlBuilder("http://www.server.example/marriage/cgi/user_isExists.do");
		builder.addParam("email", email);
		return new HttpClient().request(builder, Result.class);
	}
	
	/**
	 * 编码用户输入参数
	 */
	private String encodeParam(String value) {
		// Null and empty values are returned as they are, so callers that add them still send the
		// same value.
		if (!TextUtils.isEmpty(value)) {
			try {
				// UTF-8 is always supported by Java, so the catch should not run. If it did, the
				// unencoded value would be returned.
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
