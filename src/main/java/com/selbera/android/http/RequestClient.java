/*
 * Static factories assemble the app's API calls as IRequest objects and return them for the caller
 * to run. Most start at createBaseRequest, which wraps the HTTPS host in a TokenRequestWrapper.
 * Small private helpers then append a resource segment: album, member, user, file, contact,
 * splash. Public methods add more path segments, query arguments or JSON body fields on top.
 * Segments are appended in call order, so each helper must run before the caller adds its own.
 * Paged lists share fillSplitPageParams, which caps page size. Uploads and downloads use
 * RequestUpload or download classes built directly on a host URL instead.
 */
package com.selbera.android.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selbera.android.Consts;
import com.selbera.android.Consts.FileSort;
import com.selbera.android.Consts.HotType;
import com.selbera.android.Consts.Order;
import com.selbera.android.Consts.PROVIDERS;
import com.selbera.android.Consts.Sort;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Contact;
import com.selbera.android.push.PushCallBack.Provider;
import com.selbera.android.ui.activities.IRegisterController.RegisterBundle;
import com.selbera.android.ui.activities.IRegisterController.RegisterType;
import com.selbera.android.util.Utils;
import com.solrinia.core.ApplicationConfig;
import com.solrinia.core.DeviceProperties;
import com.solrinia.core.http.IProgressListener;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.IRequest.HttpMethod;
import com.solrinia.core.http.RequestApi;
import com.solrinia.core.http.RequestDownloadFile;
import com.solrinia.core.http.RequestUpload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RequestClient {

	/**
	 * Every request from the helper chain starts here. The host comes from the ApplicationConfig
	 * singleton on each call, so a host change there applies to requests built afterwards.
	 */
	private static IRequest createBaseRequest(boolean isUseHttps, IRequest.HttpMethod method) {
		return new TokenRequestWrapper(method, getHostUrl(isUseHttps));
	}

	/**
	 * The default is HTTPS. No method in this class calls the two-argument form with false.
	 */
	private static IRequest createBaseRequest(IRequest.HttpMethod method) {
		return createBaseRequest(true, method);
	}

	private static String getHostUrl(boolean isUseHttps) {
		return isUseHttps ? ApplicationConfig.getInstance().getHttpsHostApi() : ApplicationConfig.getInstance().getHostApi();
	}

	/**
	 * POST user/confirmation. The purpose is taken from the bundle, unlike the String overload
	 * below, which always sends "registration".
	 */
	public static IRequest confirmationCodeRequest(RegisterBundle bundle) {
		return createBaseRequest(HttpMethod.POST).addUrlArgument("user").addUrlArgument("confirmation").addJSONParam("mobile", bundle.mobile).addJSONParam("purpose", bundle.purpoze);
	}

	public static IRequest checkConfirmationCode(RegisterBundle bundle) {
		// A literal "+" in a query string is commonly read as a space; addArgument percent-encodes
		// the value, so an international number like "+8613800000000" is sent as
		// "%2B8613800000000". The other methods send mobile in the JSON body.
		return createBaseRequest(HttpMethod.GET).addUrlArgument("user").addUrlArgument("confirmation").addUrlArgument(bundle.confirmation).addArgument("purpose", bundle.purpoze).addArgument("mobile", bundle.mobile);
	}

	/**
	 * POST to user, or to user/password when the bundle is a password recovery. "password" is
	 * appended after "user", so the order of these calls sets the path. TextUtils.isEmpty treats
	 * null and "" alike, so a missing name falls back to the mobile number.
	 */
	public static IRequest serverConfirmationCodeAndPassword(RegisterBundle bundle) {
		IRequest request = createBaseRequest(HttpMethod.POST).addUrlArgument("user").addJSONParam("mobile", bundle.mobile).addJSONParam("confirmation", bundle.confirmation).addJSONParam("password", bundle.password);
		if (bundle.registerType == RegisterType.passwordRecovery) {
			request.addUrlArgument("password");
		}
		if (TextUtils.isEmpty(bundle.name)) {
			request.addJSONParam("name", bundle.mobile);
		} else {
			request.addJSONParam("name", bundle.name);
		}
		return request;
	}

	/**
	 * POST user/confirmation with the purpose fixed to "registration", for callers that have only
	 * a mobile number.
	 */
	public static IRequest confirmationCodeRequest(String mobile) {
		return createBaseRequest(HttpMethod.POST).addUrlArgument("user").addUrlArgument("confirmation").addJSONParam("mobile", mobile).addJSONParam("purpose", "registration");
	}

	public static IRequest createNewUser(String mobile, String password, String confirmation) {
		return createBaseRequest(HttpMethod.POST).addUrlArgument("user").addJSONParam("mobile", mobile).addJSONParam("confirmation", confirmation).addJSONParam("password", password);
	}

	public static IRequest listBannerRequest() {
		return createBaseRequest(HttpMethod.GET).addUrlArgument("banner").addUrlArgument("list");
	}

	/**
	 * PUT user/me. The open_album flag travels in the body together with the user id.
	 */
	public static IRequest pubAlbumRequest(String user_id, boolean isOpen) {
		return createMineBaseRequest(HttpMethod.PUT).addJSONParam("user_id", user_id).addJSONParam("open_album", isOpen);
	}

	/**
	 * Caps page size in fillSplitPageParams. getContactList also uses it as the default when the
	 * limit is zero or negative.
	 */
	private final static int DEFAULT_LIMIT = 100;

	public static IRequest albumNoPushRequest(String albumId, boolean isClose) {
		return createAlbumBaseRequest(HttpMethod.PUT).addUrlArgument("nopush").addUrlArgument(albumId).addJSONParam("no_push", isClose);
	}

	public static IRequest checkAlbumAccessControl(String albumId) {
		return createAlbumBaseRequest(HttpMethod.GET).addUrlArgument("checkaccess").addUrlArgument(albumId);
	}

	public static IRequest getAlbumCoverRequest(String albumId) {
		return createAlbumBaseRequest(HttpMethod.GET).addUrlArgument("thumbid").addUrlArgument(albumId);
	}

	public static IRequest deleteAlbumRequest(String albumId) {
		return createAlbumBaseRequest(HttpMethod.DELETE).addUrlArgument(albumId);
	}

	/**
	 * GET hot/list?type=…, with the value taken from HotType.getType(). This is not under the
	 * album segment.
	 */
	public static IRequest listDiscoverAlbums(HotType type) {
		IRequest request = createBaseRequest(HttpMethod.GET);
		request.addUrlArgument("hot").addUrlArgument("list").addArgument("type", type.getType());
		return request;
	}
	
	/**
	 * Null sort and order are replaced with modification date and descending. A plaza listing
	 * therefore always sends both sort and order, which other lists may omit. The path is
	 * album/nearby.
	 */
	public static IRequest listPlazaAlbums(int startPos, int limit, Sort sort, Order order) {
		IRequest request = createAlbumBaseRequest(HttpMethod.GET);
		sort = sort == null ? Sort.BY_MOD_DATE : sort;
		order = order == null ? Order.DESC : order;
		request.addUrlArgument("nearby");
		return fillSplitPageParams(request, startPos, limit, sort, order);
	}

	/**
	 * GET album/list. The uid filter is added only when it is non-empty. Null sort or order are
	 * passed through and simply left out.
	 */
	public static IRequest listAlbums(String uid, int startPos, int limit, Sort sort, Order order) {
		IRequest request = createAlbumBaseRequest(HttpMethod.GET).addUrlArgument("list");
		if (!TextUtils.isEmpty(uid)) {
			request.addArgument("uid", uid);
		}
		return fillSplitPageParams(request, startPos, limit, sort, order);
	}

	public static IRequest getAlbum(String albumId) {
		return createAlbumBaseRequest(HttpMethod.GET).addUrlArgument(albumId);
	}

	private static IRequest createAlbumBaseRequest(HttpMethod method) {
		return createBaseRequest(method).addUrlArgument("album");
	}

	/**
	 * Clamps limit to at most DEFAULT_LIMIT; for example, 250 becomes 100, while 30 stays 30.
	 * Small or negative values and startPos are not adjusted. Sort and order are sent as the
	 * lower-cased toString() of the enum. Each one is skipped when null, so the server applies its
	 * own default.
	 */
	private static IRequest fillSplitPageParams(IRequest request, int startPos, int limit, Sort sort, Order order) {
		limit = (limit > DEFAULT_LIMIT) ? DEFAULT_LIMIT : limit;
		request.addArgument("pos", startPos).addArgument("limit", limit);
		if (sort != null) {
			request.addArgument("sort", sort.toString().toLowerCase());
		}
		if (order != null) {
			request.addArgument("order", order.toString().toLowerCase());
		}
		return request;
	}

	/**
	 * First page of members: position 0, up to 30 entries, ascending, with no sort key.
	 */
	public final static IRequest getAlbumMembers(String albumId) {
		return listAlbumMembers(albumId, 0, 30, Order.ASC);
	}

	public static IRequest getAlbumMember(String albumId, String userId) {
		return createMemberBaseRequest(HttpMethod.GET).addUrlArgument(albumId).addArgument("uid", userId);
	}

	public final static IRequest getAlbumMembers(final String albumId, int startPos, int limit) {
		return listAlbumMembers(albumId, startPos, limit, Order.ASC);
	}

	/**
	 * GET member/{albumId} with paging. A null sort is passed, so only order is sent.
	 */
	public static IRequest listAlbumMembers(String albumId, int startPos, int limit, Order order) {
		return fillSplitPageParams(createMemberBaseRequest(HttpMethod.GET).addUrlArgument(albumId), startPos, limit, null, order);
	}

	/**
	 * DELETE member/{albumId}. The block flag is sent as the query string "y" or "n", not as a
	 * boolean.
	 */
	public static IRequest leaveAlbum(String albumId, String userId, boolean block) {
		IRequest request = createMemberBaseRequest(HttpMethod.DELETE);
		request.addUrlArgument(albumId).addArgument("uid", userId).addArgument("block", block ? "y" : "n");
		return request;
	}

	/**
	 * PUT member with everything in the body. Permissions are left out when null, so the field is
	 * not sent at all.
	 */
	public final static IRequest setMemberRole(String albumId, String userId, String role, String[] permissions) {
		IRequest request = createMemberBaseRequest(HttpMethod.PUT);
		request.addJSONParam("user_id", userId);
		request.addJSONParam("album_id", albumId);
		request.addJSONParam("role", role);
		if (permissions != null) {
			request.addJSONParam("permissions", permissions);
		}
		return request;
	}

	/**
	 * PUT member/permissions/{albumId} with no body; only the path identifies what to reset.
	 */
	public final static IRequest resetMemberPermission(String albumId) {
		IRequest request = createMemberBaseRequest(HttpMethod.PUT);
		request.addUrlArgument("permissions").addUrlArgument(albumId);
		return request;
	}

	private static IRequest createMemberBaseRequest(HttpMethod method) {
		return createBaseRequest(method).addUrlArgument("member");
	}

	/**
	 * PUT join/{inviteCode}. The password is added only when non-empty, so an empty string and
	 * null are both treated as "no password".
	 */
	public static IRequest joinAlbum(String inviteCode, String userId, String password) {
		IRequest request = createBaseRequest(HttpMethod.PUT).addUrlArgument("join").addUrlArgument(inviteCode);
		request.addJSONParam("user_id", userId);
		if (!TextUtils.isEmpty(password)) {
			request.addJSONParam("password", password);
		}
		return request;
	}

	public static IRequest postReport(String objType, String objId, String reason) {
		IRequest request = createBaseRequest(HttpMethod.POST).addUrlArgument("report");
		request.addJSONParam("obj_type", objType).addJSONParam("obj_id", objId);
		if (!TextUtils.isEmpty(reason)) request.addJSONParam("reason", reason);
		return request;
	}

	public static IRequest unbindDevice() {
		return createUserBaseRequest(HttpMethod.POST).addUrlArgument("dev").addUrlArgument("unbind");
	}

	/**
	 * PUT album/{id} built from the entity's current fields. access_password is checked against
	 * null only, so an empty string is still sent; joinAlbum instead skips empty passwords.
	 */
	public static IRequest updateAlbum(AlbumEntity album, String password, String[] permissions) {
		IRequest request = createAlbumBaseRequest(HttpMethod.PUT);
		request.addUrlArgument(album.getId());
		request.addJSONParam("name", album.getName()).addJSONParam("note", album.getNote()).addJSONParam("is_private", album.getIsPrivate())
				.addJSONParam("is_locked", album.getIsLocked()).addJSONParam("comment_off", album.getCommentOff()).addJSONParam("like_off", album.getLikeOff());
		if (password != null) {
			request.addJSONParam("access_password", password);
		}
		if (permissions != null) {
			request.addJSONParam("permissions", permissions);
		}
		return request;
	}

	/**
	 * Unlike updateAlbum, every field is added on each call, including password and permissions
	 * when they are null.
	 */
	public static IRequest createAlbum(String name, String note, String password, boolean isPrivate, boolean isLocked, boolean isCommentOff, boolean isLikeOff, String[] permissions) {
		IRequest request = createAlbumBaseRequest(HttpMethod.POST);
		request.addJSONParam("name", name).addJSONParam("note", note).addJSONParam("access_password", password).addJSONParam("is_private", isPrivate).addJSONParam("is_locked", isLocked)
				.addJSONParam("comment_off", isCommentOff).addJSONParam("like_off", isLikeOff).addJSONParam("permissions", permissions);
		return request;
	}

	/**
	 * GET event?limit=…. This does not go through fillSplitPageParams, so the limit is not capped.
	 */
	public static IRequest listEvents(int limit) {
		IRequest request = createBaseRequest(HttpMethod.GET).addUrlArgument("event");
		return request.addArgument("limit", limit);
	}

	// ///Oauth2.0
	public static IRequest getUserId(String mobile, String password) {
		IRequest request = createOauth2Request(HttpMethod.POST);
		request.addUrlArgument("access_token").addUrlArgument("user_id");
		request.addJSONParam("mobile", mobile).addJSONParam("password", password).addJSONParam("device", Utils.getDeviceId());
		return request;
	}

	/**
	 * POST user/oauth2/bind/user_id. The device field joins brand and product with "-", while
	 * password login sends Utils.getDeviceId(). union_id is left out only when null; an empty
	 * string is still sent.
	 */
	public static IRequest getUserIdSSO(String sso_provider, String token, String uid, String union_id) {
		IRequest request = createOauth2Request(HttpMethod.POST);
		request.addUrlArgument("bind").addUrlArgument("user_id");
		request.addJSONParam("provider", sso_provider).addJSONParam("token", token).addJSONParam("device", DeviceProperties.getInstance().getBrand() + "-" + DeviceProperties.getInstance().getProduct())
				.addJSONParam("unique_id", uid);
		if (union_id != null) {
			request.addJSONParam("union_id", union_id);
		}
		return request;
	}

	public static IRequest getSuspendedInfo(String uid) {
		IRequest request = createBaseRequest(HttpMethod.GET);
		request.addUrlArgument("suspend").addUrlArgument("user").addUrlArgument(uid);
		return request;
	}

	/**
	 * POST user/oauth2/access_token with mobile, password and device id in the JSON body.
	 */
	public static IRequest login(String mobile, String password) {
		IRequest request = createOauth2Request(HttpMethod.POST);
		request.addUrlArgument("access_token");
		request.addJSONParam("mobile", mobile).addJSONParam("password", password).addJSONParam("device", Utils.getDeviceId());
		return request;
	}

	public static IRequest getMineInfo() {
		return createMineBaseRequest(HttpMethod.GET);
	}

	public static IRequest getUserInfo(String userId) {
		return createUserBaseRequest(HttpMethod.GET).addUrlArgument(userId);
	}

	/**
	 * The path becomes user/me, because createUserBaseRequest appends "user" first.
	 */
	private static IRequest createMineBaseRequest(HttpMethod method) {
		return createUserBaseRequest(method).addUrlArgument("me");
	}

	private static IRequest createUserBaseRequest(HttpMethod method) {
		return createBaseRequest(method).addUrlArgument("user");
	}

	/**
	 * POST user/push. os_type is always "android". channel_id is added only when non-empty.
	 */
	public static IRequest registerPush(String regId, String channelId, Provider provider) {
		IRequest request = createPushBaseRequest(HttpMethod.POST);
		request.addJSONParam("registration_id", regId).addJSONParam("provider", provider.getName()).addJSONParam("os_type", "android");
		if (!TextUtils.isEmpty(channelId)) {
			request.addJSONParam("channel_id", channelId);
		}
		return request;
	}

	/**
	 * DELETE user/push/{regId}. The registration id is a path segment here, not a body field as in
	 * registerPush.
	 */
	public static IRequest unregisterPush(String regId) {
		return createPushBaseRequest(HttpMethod.DELETE).addUrlArgument(regId);
	}

	private static IRequest createPushBaseRequest(HttpMethod method) {
		return createUserBaseRequest(method).addUrlArgument("push");
	}

	/**
	 * POST user/oauth2/bind. union_id is skipped when null or empty, a stricter check than
	 * getUserIdSSO.
	 */
	public static IRequest bindOauthAccount(String provider, String token, String uniqueId, String unionId) {
		IRequest request = createBindRequest(HttpMethod.POST);
		request.addJSONParam("provider", provider).addJSONParam("token", token).addJSONParam("device", DeviceProperties.getInstance().getBrand() + "-" + DeviceProperties.getInstance().getProduct())
				.addJSONParam("unique_id", uniqueId).addJSONParam("os", "android");
		if (!TextUtils.isEmpty(unionId)) {
			request.addJSONParam("union_id", unionId);
		}
		return request;
	}

	/**
	 * DELETE user/oauth2/bind/{provider}, where the segment is the provider enum's toString().
	 */
	public static IRequest unbindOauthAccount(PROVIDERS provider) {
		return createBindRequest(HttpMethod.DELETE).addUrlArgument(provider.toString());
	}

	public static IRequest getBindList() {
		return createOauth2Request(HttpMethod.GET).addUrlArgument("bindings");
	}

	/**
	 * Prefix user/oauth2. Login, binding and binding-list requests all build on it.
	 */
	private static IRequest createOauth2Request(HttpMethod method) {
		return createUserBaseRequest(method).addUrlArgument("oauth2");
	}

	private static IRequest createBindRequest(HttpMethod method) {
		return createOauth2Request(method).addUrlArgument("bind");
	}

	/**
	 * The upload request carries no path of its own, so "user" and "avatar" become the full path
	 * under the HTTPS host.
	 */
	public static IRequest uploadAvatar(String filePath, IProgressListener progressListener) {
		return createBaseUploadRequest(filePath, progressListener).addUrlArgument("user").addUrlArgument("avatar");
	}

	/**
	 * Built directly rather than through createBaseRequest, so it is not a TokenRequestWrapper. It
	 * always uses PUT on the HTTPS host. The listener receives upload progress for filePath.
	 */
	private static IRequest createBaseUploadRequest(String filePath, IProgressListener progressListener) {
		RequestUpload request = new RequestUpload(HttpMethod.PUT, ApplicationConfig.getInstance().getHttpsHostApi(), filePath);
		request.setFileUploadListener(progressListener);
		return request;
	}

	public static IRequest updateMineName(String name) {
		return createMineBaseRequest(HttpMethod.PUT).addJSONParam("name", name);
	}

	public static IRequest updateMinePassword(String oldPassword, String newPassword) {
		return createMineBaseRequest(HttpMethod.PUT).addJSONParam("old_password", oldPassword).addJSONParam("new_password", newPassword);
	}

	/**
	 * GET album/batches/{albumId}. The comparator makes two requests equal only when their
	 * toString() values match, and returns 1 in every other case. No sort or order is sent.
	 */
	public static IRequest listBatchs(String albumId, int startPos, int limit) {
		IRequest request = createAlbumBaseRequest(HttpMethod.GET).addUrlArgument("batches").addUrlArgument(albumId);
		request.setCompator(new Comparator<IRequest>() {
			@Override
			public int compare(IRequest lhs, IRequest rhs) {
				return lhs.toString().equals(rhs.toString()) ? 0 : 1;
			}
		});
		return fillSplitPageParams(request, startPos, limit, null, null);
	}

	/**
	 * GET album/batch/{albumId}?bid=…, which fetches the files of a single batch.
	 */
	public static IRequest listBatchFiles(String albumId, String batchId) {
		IRequest request = createBatchBaseRequest(HttpMethod.GET);
		return request.addUrlArgument(albumId).addArgument("bid", batchId);
	}

	/**
	 * POST album/batch/{albumId}/files. The ids are copied in list order into a JSON array. An
	 * empty list sends an empty array, and a null list throws in the for-each loop.
	 */
	public static IRequest listBatchsFiles(String albumId, List<String> batchIdList) {
		IRequest request = createBatchBaseRequest(HttpMethod.POST).addUrlArgument(albumId).addUrlArgument("files");
		JSONArray jsonArray = new JSONArray();
		for (String s : batchIdList) {
			jsonArray.add(s);
		}
		return request.addJSONParam("batches", jsonArray);
	}

	private static IRequest createBatchBaseRequest(HttpMethod method) {
		return createAlbumBaseRequest(method).addUrlArgument("batch");
	}

	/**
	 * POST file, with the file metadata (size, digest, MIME type, batch id and sequence number) in
	 * the body.
	 */
	public static IRequest createNewFile(String album, String title, String name, long size, String digest, String mimeType, String batch_id, int seq_num) {
		return createBaseFileRequest(HttpMethod.POST).addJSONParam("album", album).addJSONParam("title", title).addJSONParam("name", name).addJSONParam("size", size).addJSONParam("digest", digest)
				.addJSONParam("mime_type", mimeType).addJSONParam("batch_id", batch_id).addJSONParam("seq_num", seq_num);
	}

	private static IRequest createBaseFileRequest(HttpMethod method) {
		return createBaseRequest(method).addUrlArgument("file");
	}

	/**
	 * The Content-Range header covers the whole file in one piece; for example, size 1000 gives
	 * "bytes 0-999/1000". The path becomes file/content/{id} on the upload request.
	 */
	public static IRequest uploadFile(String id, String filePath, long size, IProgressListener progressListener) {
		IRequest request = createBaseUploadRequest(filePath, progressListener);
		request.addHeader("Content-Range", "bytes " + 0 + "-" + (size - 1) + "/" + size);
		return request.addUrlArgument("file").addUrlArgument("content").addUrlArgument(id);

	}

	/**
	 * PUT file/batch. The album and batch ids go in the body, not the path.
	 */
	public static IRequest finishBatch(String albumId, String batchId) {
		return createBaseFileRequest(HttpMethod.PUT).addUrlArgument("batch").addJSONParam("album", albumId).addJSONParam("batch_id", batchId);
	}

	public static IRequest getFile(String fileId) {
		return createBaseFileRequest(HttpMethod.GET).addUrlArgument(fileId);
	}

	public static IRequest deleteFile(String fileID) {
		return createBaseFileRequest(HttpMethod.DELETE).addUrlArgument(fileID);
	}

	/**
	 * GET album/items/{albumId}. Here pos and limit are added directly, so limit is not capped.
	 * Order is always "desc", and sort must be non-null because getServer_sort() is called on it.
	 */
	public static IRequest listAlbumFiles(String albumId, String uid, int pos, int limit, FileSort sort) {
		IRequest request = createAlbumBaseRequest(HttpMethod.GET).addUrlArgument("items");
		request.addUrlArgument(albumId);
		if (!TextUtils.isEmpty(uid)) {
			request.addArgument("uid", uid);
		}
		request.addArgument("pos", pos).addArgument("limit", limit).addArgument("sort", sort.getServer_sort()).addArgument("order", "desc");
		return request;
	}

	/**
	 * GET file/dwurl/{fileId} on the HTTPS host through RequestDownloadDWFile. The progress
	 * listener is registered together with fileId, and the result is written to filePath.
	 */
	public static IRequest downloadDWFile(String fileId, IProgressListener progressListener, String filePath) {
		RequestDownloadDWFile request = new RequestDownloadDWFile(getHostUrl(true));
		return request.setProgressListener(progressListener, fileId).setTargetFilePath(filePath).setMethod(HttpMethod.GET).addUrlArgument("file").addUrlArgument("dwurl").addUrlArgument(fileId);
	}

	/**
	 * Comments are always requested newest first: sort by creation date, order descending.
	 */
	public static IRequest getFileComments(String fileId, int startPos, int limit) {
		IRequest request = createCommentBaseRequest(HttpMethod.GET);
		request.addUrlArgument(fileId);
		return fillSplitPageParams(request, startPos, limit, Sort.BY_CREATE_DATE, Order.DESC);
	}

	public static IRequest getFileLikes(String fileId, int startPos, int limit) {
		IRequest request = createLikeBaseRequest(HttpMethod.GET);
		request.addUrlArgument(fileId);
		return fillSplitPageParams(request, startPos, limit, null, null);
	}

	/**
	 * GET file/like/{fileId}?uid=…, asking about one user's like on the file.
	 */
	public static IRequest checkHasLikeFile(String fileId, String uid) {
		IRequest request = createLikeBaseRequest(HttpMethod.GET);
		return request.addUrlArgument(fileId).addArgument("uid", uid);
	}

	/**
	 * Liking and unliking share the path file/like/{fileID}. Only the HTTP method differs: POST
	 * adds a like, DELETE removes it.
	 */
	public static IRequest likeOrDislikeFile(String fileID, boolean isLike) {
		IRequest request = createLikeBaseRequest(isLike ? HttpMethod.POST : HttpMethod.DELETE);
		return request.addUrlArgument(fileID);
	}

	/**
	 * POST file/comment/{fileId}. The reply target and the message text go in the body.
	 */
	public static IRequest postFileComment(String fileId, String replyToUser, String msg) {
		IRequest request = createCommentBaseRequest(HttpMethod.POST);
		request.addUrlArgument(fileId).addJSONParam("reply_to_user", replyToUser).addJSONParam("msg", msg);
		return request;
	}

	public static IRequest deleteFileComment(String commentId) {
		IRequest request = createCommentBaseRequest(HttpMethod.DELETE);
		return request.addUrlArgument(commentId);
	}

	private static IRequest createCommentBaseRequest(HttpMethod method) {
		return createBaseFileRequest(method).addUrlArgument("comment");
	}

	private static IRequest createLikeBaseRequest(HttpMethod method) {
		return createBaseFileRequest(method).addUrlArgument("like");
	}

	/**
	 * PUT album/thumb/{albumId}?file=…. getAlbumCoverRequest reads from the separate album/thumbid
	 * path.
	 */
	public static IRequest setAlbumThumbnail(String albumId, String fileId) {
		return createAlbumBaseRequest(HttpMethod.PUT).addUrlArgument("thumb").addUrlArgument(albumId).addArgument("file", fileId);
	}

	public static IRequest getUserActivitiesOfAlbum(String uid, String album_id) {
		return createAlbumBaseRequest(HttpMethod.GET).addUrlArgument("activity").addUrlArgument(album_id).addArgument("uid", uid);
	}

	private static IRequest createContactBaseRequest(HttpMethod method) {
		return createBaseRequest(method).addUrlArgument("contact");
	}

	public static IRequest deleteContactRequest(String contactID) {
		return createContactBaseRequest(HttpMethod.DELETE).addUrlArgument(contactID);
	}

	/**
	 * Returns null, not an empty list, when contactList is null or empty. For 120 contacts the
	 * subList bounds are 0–50, 50–100 and 100–120, giving three requests. Each chunk is a subList
	 * view of the input, but its entries are copied into JSON right away by
	 * createContactBaseRequest.
	 */
	public static List<IRequest> createContactsRequest(List<Contact> contactList) {
		List<IRequest> requestsList = null;
		if (contactList != null && contactList.size() >= 1) {
			requestsList = new ArrayList<IRequest>();
			// contacts are posted in chunks of 50
			for (int i = 0; i < contactList.size(); i += 50) {
				List<Contact> tempList = contactList.subList(i, (i + 50) > contactList.size() ? contactList.size() : (i + 50));
				IRequest request = createContactBaseRequest(tempList);
				requestsList.add(request);
			}
		}
		return requestsList;
	}

	/**
	 * POST contact with the device id, type "mobile" and a "contacts" array of {contact, name}
	 * objects. An exception inside the loop is caught, and the request is still returned with the
	 * entries added before it.
	 */
	public static IRequest createContactBaseRequest(List<Contact> contactList) {
		IRequest request = createContactBaseRequest(HttpMethod.POST);
		request.addJSONParam("device_id", Utils.getDeviceId()).addJSONParam("type", "mobile");
		JSONArray jsonArray = new JSONArray();
		try {
			for (Contact c : contactList) {
				JSONObject contactJson = new JSONObject();
				contactJson.put("contact", c.getContact());
				contactJson.put("name", c.getFriend_name());
				jsonArray.add(contactJson);
			}
		} catch (Exception e) {
		}

		request.addJSONParam("contacts", jsonArray);
		return request;
	}

	public static IRequest getContactList(int position, int limit) {
		return getContactList(position, limit, null, null);
	}

	public static IRequest getContactList() {
		return getContactList(0, 1000);
	}

	/**
	 * A negative position becomes 0, and a limit of 0 or less becomes 100. The no-argument
	 * overload passes 1000, which fillSplitPageParams cuts to 100. The sort and order parameters
	 * are not forwarded; null is passed instead.
	 */
	public static IRequest getContactList(int position, int limit, String sort, String order) {
		position = position < 0 ? 0 : position;
		limit = limit <= 0 ? DEFAULT_LIMIT : limit;
		IRequest request = createContactBaseRequest(HttpMethod.GET).addUrlArgument("list");
		request.addArgument("did", Utils.getDeviceId()).addArgument("type", "mobile");
		fillSplitPageParams(request, position, limit, null, null);
		return request;
	}

	public static IRequest addFileDownloadCount(String fileId) {
		// PUT file/download/{fileId} with downloads set to 1 on every call.
		return createBaseFileRequest(HttpMethod.PUT).addUrlArgument("download").addUrlArgument(fileId).addJSONParam("downloads", 1);
	}

	public static IRequest addFileShareCount(String fileId, String type) {
		IRequest request = createBaseFileRequest(HttpMethod.PUT);
		return addShareParams(fileId, request, type);
	}

	public static IRequest addAlbumShareCount(String albumId, String type) {
		IRequest request = createAlbumBaseRequest(HttpMethod.PUT);
		return addShareParams(albumId, request, type);
	}

	/**
	 * Appends share/{id} after the caller's base, giving file/share/{id} or album/share/{id}. The
	 * body sends shares as 1 and the target in share_to.
	 */
	private static IRequest addShareParams(String id, IRequest request, String type) {
		return request.addUrlArgument("share").addUrlArgument(id).addJSONParam("shares", 1).addJSONParam("share_to", type);
	}

	/**
	 * The whole link URL is appended as a single path segment after "link".
	 */
	public static IRequest getLinkInfo(String linkUrl) {
		return createBaseRequest(HttpMethod.GET).addUrlArgument("link").addUrlArgument(linkUrl);
	}

	/**
	 * Uses a fixed URL from Consts instead of the API host, and builds a RequestApi rather than a
	 * TokenRequestWrapper.
	 */
	public static IRequest getActivePage(String date, String apk_version) {
		return new RequestApi(Consts.URL_GET_ACTIVITY_PAGE).addArgument("date", date).addArgument("v_name", apk_version);
	}

	/**
	 * GET splash/list?os=android, with paging where limit is capped at 100 and no sort or order is
	 * sent.
	 */
	public static IRequest getSplashAd(int pos, int limit) {
		IRequest request = createSplashBaseRequest(HttpMethod.GET);
		request.addUrlArgument("list").addArgument("os", "android");
		return fillSplitPageParams(request, pos, limit, null, null);
	}

	public static IRequest downloadSplashFile(String id, String filePath) {

		// Built directly on the HTTPS host rather than through createBaseRequest, with path
		// splash/{id}/file/content. No HTTP method is set here.
		RequestDownloadFile request = new RequestDownloadFile(getHostUrl(true));
		request.addUrlArgument("splash").addUrlArgument(id).addUrlArgument("file").addUrlArgument("content");
		request.setTargetFilePath(filePath);
		return request;
	}

	/**
	 * POST splash/{id}/click. The id comes before "click" in the path.
	 */
	public static IRequest notifySplashClick(String id) {
		IRequest request = createSplashBaseRequest(HttpMethod.POST);
		return request.addUrlArgument(id).addUrlArgument("click");
	}

	private static IRequest createSplashBaseRequest(HttpMethod method) {
		return createBaseRequest(method).addUrlArgument("splash");
	}

	/**
	 * Downloads from any absolute URL the caller gives, not from the API host.
	 */
	public static IRequest downloadFile(final String url, final String filePath) {
		RequestDownloadFile request = new RequestDownloadFile(url);
		request.setTargetFilePath(filePath);
		return request;
	}

	/**
	 * GET search/album?q=…, with capped paging and no sort or order.
	 */
	public static IRequest searchAlbums(String queryString, int startPos, int limit) {
		IRequest request = createBaseRequest(HttpMethod.GET);
		request.addUrlArgument("search").addUrlArgument("album").addArgument("q", queryString);
		return fillSplitPageParams(request, startPos, limit, null, null);
	}

	/**
	 * GET list?pos={version}. The version number is sent as the pos argument, and no limit is
	 * added.
	 */
	public static IRequest listSenstiveWords(int version) {
		IRequest request = createBaseRequest(HttpMethod.GET);
		request.addUrlArgument("list").addArgument("pos", version);
		return request;
	}

	/**
	 * The version is passed as the start position, so it is sent as pos. limit is capped at 100.
	 */
	public static IRequest getRegionInfo(int version, int limit) {
		IRequest request = createBaseRequest(HttpMethod.GET);
		request.addUrlArgument("region").addUrlArgument("list");
		return fillSplitPageParams(request, version, limit, null, null);
	}
}
