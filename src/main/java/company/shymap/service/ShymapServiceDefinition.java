/*
 * Declares the HTTP API as a Retrofit 1 interface: each method carries its verb and relative path
 * in an annotation, and its parameters are bound to query strings, path segments, form fields or a
 * request body. A RestAdapter turns the interface into a working client and resolves every path
 * against its endpoint. Most methods end in a ShymapCallback and return void, so Retrofit runs
 * them asynchronously and hands the parsed reply to the callback. The methods that declare a
 * return type instead run synchronously on the calling thread. Several endpoints appear twice,
 * once for each calling style, or as a paging variant that adds a newid parameter to the same
 * path.
 */
package company.shymap.service;

import company.shymap.model.ModelActivity;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelArchivedlocationcomment;
import company.shymap.model.ModelArchivedlocationlike;
import company.shymap.model.ModelContact;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessageThread;
import company.shymap.model.ModelNewscomment;
import company.shymap.model.ModelNewslike;
import company.shymap.model.ModelPromo;
import company.shymap.model.ModelPromocomment;
import company.shymap.model.ModelPromolike;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelUserplace;
import company.shymap.model.ModelVendor;
import company.shymap.model.PagingArrayList;
import company.shymap.service.request.ShymapUserLocationData;
import company.shymap.service.response.ShymapAuthsBypassFacebookResponse;
import company.shymap.service.response.ShymapAuthsSigninResponse;
import company.shymap.service.response.ShymapFriendStatusResponse;
import company.shymap.service.response.ShymapHistoryUserDateResponse;
import company.shymap.service.response.ShymapLikeResponse;
import company.shymap.service.response.ShymapLocationshareResponse;
import company.shymap.service.response.ShymapMessageReadercountResponse;
import company.shymap.service.response.ShymapPhoneAuthsLoginVerifyResponse;
import company.shymap.service.response.ShymapPhoneAuthsRegisterVerifyResponse;
import company.shymap.service.response.ShymapUserBlockResponse;
import company.shymap.service.response.ShymapUserCounterResponse;
import company.shymap.service.response.ShymapUserOnlineStatusResponse;
import company.shymap.service.response.ShymapUserSharedLocationResponse;
import company.shymap.service.response.ShymapVendorFavoriteResponse;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit requires each method here to carry one HTTP method annotation. A void method must take
 * a callback as its final parameter, or the adapter rejects that method.
 */
public interface ShymapServiceDefinition {

	/**
	 * Candidate values for the String direction query of getCheckinsRelative. That parameter is a
	 * plain String, so the compiler does not limit callers to these three, and any other text is
	 * sent as given.
	 */
	public static final String CHECKIN_DIRECTION_OLDER = "older";
	public static final String CHECKIN_DIRECTION_NEWER = "newer";
	public static final String CHECKIN_DIRECTION_CENTER = "center";

	/**
	 * Blocking twin of the callback overload below, posting the same form. Each list element
	 * becomes its own repeated arr_phones[] or arr_fbids[] field, so a list of three phones yields
	 * three fields with the same name. A null list is left out of the form.
	 */
	@FormUrlEncoded
	@POST("/v/3/user/friend/addContacts")
	ShymapResponse postAddContacts(@Field("arr_phones[]") List<String> arrPhones, @Field("arr_fbids[]") List<String> arrFbIds);

	/**
	 * Callback form of the contact upload. Both overloads repeat the path and field names, so any
	 * change to the endpoint has to be made in both.
	 */
	@FormUrlEncoded
	@POST("/v/3/user/friend/addContacts")
	void postAddContacts(@Field("arr_phones[]") List<String> arrPhones, @Field("arr_fbids[]") List<String> arrFbIds, ShymapCallback<ShymapResponse> response);

	/**
	 * The target user and add method travel as query parameters on a POST. Both are primitives, so
	 * neither can be null and both are always sent.
	 */
	@POST("/v/3/user/friend/friend")
	void addAsFriend(@Query("userid_friend") long UserId, @Query("addmethod") int addMethod, ShymapCallback<ShymapFriendStatusResponse> response);

	/**
	 * Offset and limit are boxed Integers, so either can be passed as null. Retrofit then drops
	 * that query parameter entirely instead of sending an empty value.
	 */
	@GET("/v/3/user/activity")
	void getAllFriendActivities(@Query("offset") Integer offset, @Query("limit") Integer limit, ShymapCallback<PagingArrayList<ModelActivity>> response);

	@GET("/v/3/user/activity/{user_id}")
	void getUserActivities(@Path("user_id") long userId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	/**
	 * Same path as getAllFriendActivities, told apart only by the extra newid query. newid is a
	 * primitive long and therefore always sent, while offset and limit stay optional.
	 */
	@GET("/v/3/user/activity")
	void getNewAllFriendActivities(@Query("newid") long newId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	@GET("/v/3/user/activity/{user_id}")
	void getNewUserActivities(@Path("user_id") long userId, @Query("newid") long newId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	/**
	 * The name goes in the query string of a POST, so Retrofit URL-encodes it, and a null name
	 * omits the parameter. The callback is typed Object, so no specific model class is requested
	 * for the reply.
	 */
	@POST("/v/3/user/changeProfile")
	void changeProfile(@Query("name") String name, ShymapCallback<Object> response);

	@GET("/v/3/user/counter")
	void getUserCounter(ShymapCallback<ShymapUserCounterResponse> response);

	/**
	 * All four values go in the query string, even the free-text content, and each one is
	 * URL-encoded. Null values are simply omitted.
	 */
	@POST("/v/3/user/feedback")
	void sendFeedback(@Query("email") String email, @Query("phone") String phone, @Query("subject") String subject, @Query("content") String content,
			ShymapCallback<Object> response);

	/**
	 * A null filterName drops filter_name from the request. The same rule holds for the invitation
	 * list below.
	 */
	@GET("/v/3/user/group/group")
	void getGroupsJoined(@Query("filter_name") String filterName, ShymapCallback<PagingArrayList<ModelGroup>> response);

	@GET("/v/3/user/group/invitation")
	void getGroupsInvitations(@Query("filter_name") String filterName, ShymapCallback<PagingArrayList<ModelGroup>> response);

	/**
	 * Paged member list. groupId is always sent, while null offset or limit is left out.
	 */
	@GET("/v/3/user/group/members")
	void getGroupsMembers(@Query("groupid") long groupId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelUser>> response);

	/**
	 * excludeself=1 is fixed in the path literal and combined with the annotated parameters, so
	 * this request differs from getGroupsMembers only by that flag.
	 */
	@GET("/v/3/user/group/members?excludeself=1")
	void getGroupsMembersExcludeSelf(@Query("groupid") long groupId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelUser>> response);

	@POST("/v/3/user/group/approveInvitation")
	void groupApproveInvitation(@Query("groupid") long groupId, ShymapCallback<Object> response);

	@POST("/v/3/user/group/leave")
	void groupLeave(@Query("groupid") long groupId, ShymapCallback<Object> response);

	@POST("/v/3/user/group/rejectInvitation")
	void groupRejectInvitation(@Query("groupid") long groupId, ShymapCallback<Object> response);

	@POST("/v/3/user/group/kickUser")
	void groupKickUser(@Query("groupid") long groupId, @Query("userid") long userId, ShymapCallback<Object> response);

	@POST("/v/3/user/group/inviteUsers")
	void groupInviteUsers(@Query("groupid") long groupId, @Query("arr_userid[]") List<Long> arrUserId, ShymapCallback<Object> response);

	@POST("/v/3/user/group/group")
	void groupCreate(@Query("name") String name, ShymapCallback<ModelGroup> response);

	/**
	 * PUT on the group's own path. groupId fills the {group_id} segment and the new name goes in
	 * the query.
	 */
	@PUT("/v/3/user/group/group/{group_id}")
	void groupEditName(@Path("group_id") long groupId, @Query("name") String name, ShymapCallback<ModelGroup> response);

	@GET("/v/3/user/friend/request")
	void getFriendsRequest(@Query("filter_name") String filterName, ShymapCallback<PagingArrayList<ModelFriend>> response);

	/**
	 * filterExcGroupId is a boxed Long, so it can be null, like the name filter and the two paging
	 * values. Each of these four is dropped from the query when null.
	 */
	@GET("/v/3/user/friend/friend")
	void getFriends(@Query("filter_name") String filterName, @Query("filter_excgroupid") Long filterExcGroupId, @Query("offset") Integer offset,
			@Query("limit") Integer limit, ShymapCallback<PagingArrayList<ModelFriend>> response);

	/**
	 * limit=all is fixed in the path, so this variant has no offset or limit parameter of its own.
	 */
	@GET("/v/3/user/friend/friend?limit=all")
	void getAllFriends(@Query("filter_name") String filterName, @Query("filter_excgroupid") Long filterExcGroupId,
			ShymapCallback<PagingArrayList<ModelFriend>> response);

	@GET("/v/3/user/history/recent")
	void getUserHistoryRecent(ShymapCallback<ModelArchivedlocation[]> response);

	/**
	 * local_date is a plain String that is sent as given. Nothing here checks its format.
	 */
	@GET("/v/3/user/history/date")
	void getUserHistoryByDate(@Query("local_date") String date, ShymapCallback<ModelArchivedlocation[]> response);

	/**
	 * History of one user, paged with optional boxed offset and limit.
	 */
	@GET("/v/3/user/history/user")
	void getUserHistoryByUser(@Query("user_id") long userId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelArchivedlocation>> response);

	@GET("/v/3/user/history/user-date")
	void getUserHistoryByUserAndDate(@Query("user_id") long userId, @Query("local_date") String date, ShymapCallback<ShymapHistoryUserDateResponse> response);

	/**
	 * Like and unlike share one path and parameter set and differ only in verb, POST versus
	 * DELETE. Both report back through ShymapLikeResponse.
	 */
	@POST("/v/3/user/history/like")
	void postUserHistoryLike(@Query("user_id") long userId, @Query("local_date") String localDate, ShymapCallback<ShymapLikeResponse> response);

	@DELETE("/v/3/user/history/like")
	void postUserHistoryUnlike(@Query("user_id") long userId, @Query("local_date") String localDate, ShymapCallback<ShymapLikeResponse> response);

	@POST("/v/3/user/history/comment")
	void postUserHistoryComment(@Query("user_id") long userId, @Query("local_date") String localDate, @Query("text") String text,
			ShymapCallback<Object> response);

	/**
	 * Unlike the activity paging calls, offset and limit here are primitive ints. Both are always
	 * sent, and a caller cannot leave them out.
	 */
	@GET("/v/3/user/history/comment")
	void getUserHistoryComments(@Query("user_id") long userId, @Query("local_date") String localDate, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelArchivedlocationcomment>> response);

	/**
	 * Adds the always-sent newid to the comment query above on the same path.
	 */
	@GET("/v/3/user/history/comment")
	void getNewUserHistoryComments(@Query("user_id") long userId, @Query("local_date") String localDate, @Query("newid") long newId,
			@Query("offset") int offset, @Query("limit") int limit, ShymapCallback<PagingArrayList<ModelArchivedlocationcomment>> response);

	@GET("/v/3/user/history/like")
	void getUserHistoryLikes(@Query("user_id") long userId, @Query("local_date") String localDate, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelArchivedlocationlike>> response);

	@DELETE("/v/3/user/news/news/{news_id}")
	void deleteNews(@Path("news_id") long newsId, ShymapCallback<Object> response);

	@GET("/v/3/user/news/like/{news_id}")
	void getNewsLikes(@Path("news_id") long newsId, @Query("offset") int offset, @Query("limit") int limit, ShymapCallback<PagingArrayList<ModelNewslike>> response);

	@GET("/v/3/user/news/comment/{news_id}")
	void getNewsComments(@Path("news_id") long newsId, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelNewscomment>> response);

	@GET("/v/3/user/news/comment/{news_id}")
	void getNewNewsComments(@Path("news_id") long newsId, @Query("newid") long newId, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelNewscomment>> response);

	/**
	 * The like is posted with the newsid query, while the unlike below names the news in the path.
	 * The two are therefore built differently even though they share a response type.
	 */
	@POST("/v/3/user/news/like")
	void postNewsLike(@Query("newsid") long newsId, ShymapCallback<ShymapLikeResponse> response);

	@DELETE("/v/3/user/news/like/{news_id}")
	void postNewsUnlike(@Path("news_id") long newsId, ShymapCallback<ShymapLikeResponse> response);

	@POST("/v/3/user/news/comment")
	void postNewsComment(@Query("newsid") long newsId, @Query("text") String text, ShymapCallback<Object> response);

	/**
	 * Coordinates are primitive doubles and are written into the query through their string form.
	 * A latitude of 0.00001 therefore goes out as 1.0E-5, not as 0.00001.
	 */
	@POST("/v/3/user/place")
	void postUserPlace(@Query("name") String name, @Query("address") String address, @Query("latitude") double latitude, @Query("longitude") double longitude,
			ShymapCallback<Object> response);

	@GET("/v/3/user/place")
	void getUserPlaces(ShymapCallback<ModelUserplace[]> response);

	@POST("/v/3/user/mutualplace")
	void postUserMutualplace(@Query("latitude") double latitude, @Query("longitude") double longitude, ShymapCallback<Object> response);

	@DELETE("/v/3/user/place/{place_id}")
	void deleteUserPlace(@Path("place_id") long placeId, ShymapCallback<Object> response);

	@POST("/v/3/user/thread/hide")
	void postHideThread(@Query("threadid") long threadId, ShymapCallback<Object> response);

	/**
	 * Threads list with optional boxed paging.
	 */
	@GET("/v/3/user/thread/thread")
	void getMessageThreads(@Query("offset") Integer offset, @Query("limit") Integer limit, ShymapCallback<PagingArrayList<ModelMessageThread>> response);

	/**
	 * The user and group message calls share one path. Which thread is read depends only on
	 * whether user_id or group_id is sent.
	 */
	@GET("/v/3/user/thread/message")
	void getMessagesByUser(@Query("user_id") long userId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelMessage>> response);

	@GET("/v/3/user/thread/message")
	void getNewMessagesByUser(@Query("user_id") long userId, @Query("newid") long newId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelMessage>> response);

	@GET("/v/3/user/thread/message")
	void getMessagesByGroup(@Query("group_id") long groupId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelMessage>> response);

	@GET("/v/3/user/thread/message")
	void getNewMessagesByGroup(@Query("group_id") long groupId, @Query("newid") long newId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelMessage>> response);

	/**
	 * Both bounds are always sent. The reply is parsed into an array of
	 * ShymapMessageReadercountResponse.
	 */
	@GET("/v/3/user/thread/getReadercount")
	void getMessagesReadercount(@Query("minid") long minId, @Query("maxid") long maxId, ShymapCallback<ShymapMessageReadercountResponse[]> response);

	/**
	 * Every message post shares one path and is told apart by fixed type and locationtype queries
	 * in the path literal. This overload returns the created ModelMessage directly and, under
	 * Retrofit 1, throws on network or HTTP failure instead of calling back.
	 */
	@POST("/v/3/user/message?type=3&locationtype=0")
	ModelMessage askMessageLocationToUser(@Query("userid") long userId);

	@POST("/v/3/user/message?type=3&locationtype=0")
	void askMessageLocationToUser(@Query("userid") long userId, ShymapCallback<ModelMessage> response);

	/**
	 * The group form sends groupid plus targetuserid instead of userid. Otherwise it has the same
	 * fixed queries as the user form.
	 */
	@POST("/v/3/user/message?type=3&locationtype=0")
	ModelMessage askMessageLocationToUserInGroup(@Query("groupid") long groupId, @Query("targetuserid") long targetUserId);

	@POST("/v/3/user/message?type=3&locationtype=0")
	void askMessageLocationToUserInGroup(@Query("groupid") long groupId, @Query("targetuserid") long targetUserId, ShymapCallback<ModelMessage> response);

	/**
	 * Same message path and verb as cancelMessageAttachment. Only the query name differs:
	 * locationstatus here and filestatus there.
	 */
	@PUT("/v/3/user/message/{message_id}")
	void replyAskMessageLocation(@Path("message_id") long messageId, @Query("locationstatus") int locationStatus, ShymapCallback<ModelMessage> response);

	/**
	 * locationtype=1 here versus 0 for the ask calls is the only difference in the fixed part of
	 * the path.
	 */
	@POST("/v/3/user/message?type=3&locationtype=1")
	ModelMessage postMessageLocationToUser(@Query("userid") long userId, @Query("latitude") double latitude, @Query("longitude") double longitude);

	@POST("/v/3/user/message?type=3&locationtype=1")
	void postMessageLocationToUser(@Query("userid") long userId, @Query("latitude") double latitude, @Query("longitude") double longitude,
			ShymapCallback<ModelMessage> response);

	@POST("/v/3/user/message?type=3&locationtype=1")
	ModelMessage postMessageLocationToGroup(@Query("groupid") long groupId, @Query("latitude") double latitude, @Query("longitude") double longitude);

	@POST("/v/3/user/message?type=3&locationtype=1")
	void postMessageLocationToGroup(@Query("groupid") long groupId, @Query("latitude") double latitude, @Query("longitude") double longitude,
			ShymapCallback<ModelMessage> response);

	/**
	 * A null refTable is omitted, while refId is a primitive and always sent.
	 */
	@POST("/v/3/user/message?type=2")
	ModelMessage postMessageSuggestionToUser(@Query("userid") long userId, @Query("reftable") String refTable, @Query("refid") long refId);

	@POST("/v/3/user/message?type=2")
	void postMessageSuggestionToUser(@Query("userid") long userId, @Query("reftable") String refTable, @Query("refid") long refId,
			ShymapCallback<ModelMessage> response);

	@POST("/v/3/user/message?type=2")
	ModelMessage postMessageSuggestionToGroup(@Query("groupid") long groupId, @Query("reftable") String refTable, @Query("refid") long refId);

	@POST("/v/3/user/message?type=2")
	void postMessageSuggestionToGroup(@Query("groupid") long groupId, @Query("reftable") String refTable, @Query("refid") long refId,
			ShymapCallback<ModelMessage> response);

	@POST("/v/3/user/message?type=0")
	ModelMessage postMessageTextToUser(@Query("userid") long userId, @Query("text") String text);

	@POST("/v/3/user/message?type=0")
	void postMessageTextToUser(@Query("userid") long userId, @Query("text") String text, ShymapCallback<ModelMessage> response);

	@POST("/v/3/user/message?type=0")
	ModelMessage postMessageTextToGroup(@Query("groupid") long groupId, @Query("text") String text);

	@POST("/v/3/user/message?type=0")
	void postMessageTextToGroup(@Query("groupid") long groupId, @Query("text") String text, ShymapCallback<ModelMessage> response);

	/**
	 * No file content goes with this request. Only the filetype int is sent alongside the fixed
	 * type=1.
	 */
	@POST("/v/3/user/message?type=1")
	ModelMessage postMessageAttachmentToUser(@Query("userid") long userId, @Query("filetype") int fileType);

	@POST("/v/3/user/message?type=1")
	void postMessageAttachmentToUser(@Query("userid") long userId, @Query("filetype") int fileType, ShymapCallback<ModelMessage> response);

	@POST("/v/3/user/message?type=1")
	ModelMessage postMessageAttachmentToGroup(@Query("groupid") long groupId, @Query("filetype") int fileType);

	@POST("/v/3/user/message?type=1")
	void postMessageAttachmentToGroup(@Query("groupid") long groupId, @Query("filetype") int fileType, ShymapCallback<ModelMessage> response);

	@PUT("/v/3/user/message/{message_id}")
	void cancelMessageAttachment(@Path("message_id") long messageId, @Query("filestatus") int fileStatus, ShymapCallback<ModelMessage> response);

	/**
	 * Fetches a single message by id in the path.
	 */
	@GET("/v/3/user/message/{message_id}")
	void getMessage(@Path("message_id") long messageId, ShymapCallback<ModelMessage> response);

	/**
	 * A single vendor id still yields an array in the callback.
	 */
	@GET("/v/3/vendor/vendor/{vendor_id}")
	void getVendorDetail(@Path("vendor_id") long vendorId, ShymapCallback<ModelVendor[]> response);

	/**
	 * Paged vendor promos, with null offset or limit omitted.
	 */
	@GET("/v/3/vendor/promo/promo/{vendor_id}")
	void getVendorPromos(@Path("vendor_id") long vendorId, @Query("offset") Integer offset, @Query("limit") Integer limit, ShymapCallback<PagingArrayList<ModelPromo>> response);

	@GET("/v/3/vendor/promo/comment/{promo_id}")
	void getPromoComments(@Path("promo_id") long promoId, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelPromocomment>> response);

	@GET("/v/3/vendor/promo/comment/{promo_id}")
	void getNewPromoComments(@Path("promo_id") long promoId, @Query("newid") long newId, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelPromocomment>> response);

	@GET("/v/3/vendor/promo/like/{promo_id}")
	void getPromoLikes(@Path("promo_id") long promoId, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelPromolike>> response);

	@POST("/v/3/vendor/promo/like")
	void postPromoLike(@Query("promoid") long promoId, ShymapCallback<ShymapLikeResponse> response);

	@DELETE("/v/3/vendor/promo/like/{promo_id}")
	void postPromoUnlike(@Path("promo_id") long promoId, ShymapCallback<ShymapLikeResponse> response);

	@POST("/v/3/vendor/promo/comment")
	void postPromoComment(@Query("promoid") long promoId, @Query("text") String text, ShymapCallback<Object> response);

	@POST("/v/3/vendor/addFavorite")
	void vendorAddFavorite(@Query("vendorid") long vendorId, ShymapCallback<ShymapVendorFavoriteResponse> response);

	@POST("/v/3/vendor/removeFavorite")
	void vendorRemoveFavorite(@Query("vendorid") long vendorId, ShymapCallback<ShymapVendorFavoriteResponse> response);

	/**
	 * longitude and latitude are boxed Doubles, so both can be null and omitted, while vendorsnear
	 * is a primitive int and always sent. Here longitude is declared before latitude, the reverse
	 * of the place and message calls, so positional arguments are easy to swap.
	 */
	@GET("/v/3/lookaround/vendor")
	void getVendorsLookaround(@Query("filter_name") String filterName, @Query("vendorsnear") int vendorsNear, @Query("longitude") Double longitude,
			@Query("latitude") Double latitude, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelVendor>> response);

	/**
	 * Null filter or paging values are dropped from the query.
	 */
	@GET("/v/3/vendor/listFavorite")
	void getVendorsFavorite(@Query("filter_name") String filterName, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelVendor>> response);

	@POST("/v/3/direct/see")
	void logPromoSee(@Query("promoid") long promoId, ShymapCallback<Object> response);

	/**
	 * Login and register are each split into a phone request and a verify request. The verify
	 * request repeats phone and country_code and adds verify_code. The interface keeps no state
	 * between them, so the same values have to be supplied again.
	 */
	@POST("/v/3/phoneauths/loginPhone")
	void phoneAuthsLogin(@Query("phone") String phone, @Query("country_code") String countryCode, ShymapCallback<Object> response);

	@POST("/v/3/phoneauths/loginVerify")
	void phoneAuthsLoginVerify(@Query("phone") String phone, @Query("country_code") String countryCode, @Query("verify_code") String verifyCode,
			ShymapCallback<ShymapPhoneAuthsLoginVerifyResponse> response);

	@POST("/v/3/phoneauths/registerPhone")
	void phoneAuthsRegister(@Query("phone") String phone, @Query("country_code") String countryCode, ShymapCallback<Object> response);

	@POST("/v/3/phoneauths/registerVerify")
	void phoneAuthsRegisterVerify(@Query("phone") String phone, @Query("country_code") String countryCode, @Query("verify_code") String verifyCode,
			ShymapCallback<ShymapPhoneAuthsRegisterVerifyResponse> response);

	/**
	 * The registration id is sent as a query parameter of a POST.
	 */
	@POST("/v/3/auths/registerPushNotif")
	void registerPushNotif(@Query("regid") String regId, ShymapCallback<Object> response);

	/**
	 * Sign-out is a GET with no parameters. Its path sits directly under /v/3 rather than
	 * /v/3/user.
	 */
	@GET("/v/3/signout")
	void logout(ShymapCallback<Object> response);

	/**
	 * Share state for one user is created by POST with a userid query, then changed by PUT and
	 * removed by DELETE on a path that carries the user id. All three answer with
	 * ShymapLocationshareResponse.
	 */
	@POST("/v/3/user/locationshare/share")
	void postLocationShare(@Query("userid") long UserId, ShymapCallback<ShymapLocationshareResponse> response);

	@PUT("/v/3/user/locationshare/share/{user_id}")
	void replyLocationShare(@Path("user_id") long userId, @Query("status") int status, ShymapCallback<ShymapLocationshareResponse> response);

	@DELETE("/v/3/user/locationshare/share/{user_id}")
	void deleteLocationShare(@Path("user_id") long userId, ShymapCallback<ShymapLocationshareResponse> response);

	@POST("/v/3/user/locationshare/stopLocationNotif")
	void stopLocationShareNotif(@Query("userid") long UserId, ShymapCallback<Object> response);

	/**
	 * filter_userid is a boxed Long; passing null drops it, so the request carries no user filter.
	 */
	@GET("/v/3/user/locationshare/getFriendsLocation")
	void getSharedFriendsLocation(@Query("filter_userid") Long filterUserId, ShymapCallback<ModelUser[]> response);

	@GET("/v/3/user/locationshare/getRecentLocation")
	void getSharedRecentLocation(ShymapCallback<ModelUser> response);

	@GET("/v/3/user/locationshare/getLocation/{user_id}")
	void getUserSharedLocation(@Path("user_id") long UserId, ShymapCallback<ShymapUserSharedLocationResponse> response);

	@GET("/v/3/user/getLocationshareStatus/{user_id}")
	void getUserLocationshareStatus(@Path("user_id") long UserId, ShymapCallback<ShymapLocationshareResponse> response);

	/**
	 * The reply for a single user id is parsed as an array.
	 */
	@GET("/v/3/user/user/{user_id}")
	void getUser(@Path("user_id") long userId, ShymapCallback<ModelUser[]> response);

	/**
	 * A null r is dropped from the query. The callback also receives an array here.
	 */
	@GET("/v/3/user/me")
	void getUserMe(@Query("r") String r, ShymapCallback<ModelUser[]> response);

	@POST("/v/3/user/setUsername")
	void setUsername(@Query("username") String username, ShymapCallback<Object> response);

	/**
	 * The username is placed in the path and URL-encoded by Retrofit. A name containing a space is
	 * sent with %20 rather than breaking the path.
	 */
	@GET("/v/3/user/searchUsername/{username}")
	void searchUsername(@Path("username") String username, ShymapCallback<ModelUser[]> response);

	/**
	 * Unblocking is a DELETE on a path carrying the user id, while blocking below is a POST with
	 * userid_block in the query.
	 */
	@DELETE("/v/3/user/friend/block/{user_id}")
	void postUserUnblock(@Path("user_id") long userIdToUnblock, ShymapCallback<ShymapUserBlockResponse> response);

	/**
	 * Primitive offset and limit are always sent here, unlike most paged friend calls.
	 */
	@GET("/v/3/user/friend/block")
	void getUserBlocks(@Query("filter_name") String filterName, @Query("offset") int offset, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelUser>> response);

	@POST("/v/3/user/friend/block")
	void postUserBlock(@Query("userid_block") long userIdToBlock, ShymapCallback<ShymapUserBlockResponse> response);

	/**
	 * Approval is a PUT on the friend path keyed by friend_id, whereas adding is a POST with
	 * userid_friend as a query.
	 */
	@PUT("/v/3/user/friend/friend/{friend_id}")
	void approveAsFriend(@Path("friend_id") long friendId, ShymapCallback<ShymapFriendStatusResponse> response);

	@POST("/v/3/user/location")
	void postUserLocation(@Body ShymapUserLocationData shymapUserLocationData, ShymapCallback<Object> response);

	/**
	 * Synchronous and without a callback, so it blocks the calling thread until the reply arrives
	 * and has to run off the Android main thread. after_timestamp is always sent.
	 */
	@GET("/v/3/user/friend/getRegisteredPhoneContacts")
	List<ModelContact> getRegisteredPhoneContacts(@Query("after_timestamp") long afterTimestamp);

	@GET("/v/3/user/getArchivedlocationlikecomment")
	void getArchivedlocationlikecommentActivities(@Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	/**
	 * Same path as the call above plus the always-sent newid.
	 */
	@GET("/v/3/user/getArchivedlocationlikecomment")
	void getNewArchivedlocationlikecommentActivities(@Query("newid") long newId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	@GET("/v/3/user/getLastActivityChpic/{user_id}")
	void getUserLastActivityChpic(@Path("user_id") long userId, ShymapCallback<ModelActivity> response);

	@GET("/v/3/user/getNewslikecomment")
	void getNewslikecommentActivities(@Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	@GET("/v/3/user/getNewslikecomment")
	void getNewNewslikecommentActivities(@Query("newid") long newId, @Query("offset") Integer offset, @Query("limit") Integer limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	/**
	 * limit is a primitive int and always sent. direction is sent as given, so a null direction is
	 * omitted.
	 */
	@GET("/v/3/vendor/getCheckinsRelative")
	void getCheckinsRelative(@Query("activityid") long activityId, @Query("direction") String direction, @Query("limit") int limit,
			ShymapCallback<PagingArrayList<ModelActivity>> response);

	/**
	 * Online status for the user named in the path.
	 */
	@GET("/v/3/user/getOnlineStatus/{user_id}")
	void getUserOnlineStatus(@Path("user_id") long userId, ShymapCallback<ShymapUserOnlineStatusResponse> response);

	/**
	 * This path and the signin path below lack the /v/3 prefix used by every other method.
	 */
	@GET("/auths/bypass/facebook")
	void authsBypassFacebook(@Query("code") String code, ShymapCallback<ShymapAuthsBypassFacebookResponse> response);

	/**
	 * DevicePlatform=Android is fixed in the path, and no other parameter is sent.
	 */
	@POST("/auths/signin?DevicePlatform=Android")
	void authsSignin(ShymapCallback<ShymapAuthsSigninResponse> response);

	/**
	 * The country code goes in the query of a POST and is omitted if null.
	 */
	@POST("/v/3/user/setCountry")
	void setCountry(@Query("country_code") String countryCode, ShymapCallback<Object> response);
}
