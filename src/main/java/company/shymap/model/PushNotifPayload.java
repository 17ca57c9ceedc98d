/*
 * Models push notification payloads as a numeric type plus a type-specific data object, with one
 * Notif subclass and one Data class per kind. PushNotifMessageDeserializer reads "type" first,
 * picks the matching Notif subclass and maps the whole object into it by reflection, so "data"
 * lands in that subclass's typed field and type is filled on the base. The Data classes carry ids
 * and small helpers: placeholder text for message previews, a unique id for archived-location
 * comments, and formatted arrive or leave text for place tracking.
 */
package company.shymap.model;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import company.shymap.service.ShymapClient;

import java.lang.reflect.Type;
import java.util.Date;

public abstract class PushNotifPayload {
	/**
	 * Each constant selects one Notif subclass in PushNotifMessageDeserializer; a new kind needs a
	 * constant, a Data class, a Notif subclass and a case there.
	 */
	public final static int TYPE_MESSAGE = 1;
	public final static int TYPE_LOCATION = 2;
	public final static int TYPE_LOCATIONSHARE = 3;
	public final static int TYPE_THREADREAD = 4;
	public final static int TYPE_MESSAGECHANGE = 5;
	public final static int TYPE_COMMENT = 6;
	public final static int TYPE_NEWSCOMMENT = 7;
	public final static int TYPE_FRIENDREQUEST = 8;
	public final static int TYPE_GROUPINVITE = 9;
	public final static int TYPE_ACTIVITY = 10;
	public final static int TYPE_ACTIVITYLIKECOMMENT = 11;
	public final static int TYPE_RECENTLOCATION = 12;
	public final static int TYPE_ARCHIVEDLOCATIONCOMMENT = 13;
	public final static int TYPE_USERPLACETRACKING = 14;
	
	/**
	 * Values of UserplacetrackingData.type, compared exactly in getFormattedText.
	 */
	public static final String USERPLACE_TYPE_LEAVE = "leave";
	public static final String USERPLACE_TYPE_ARRIVE = "arrive";
	
	/**
	 * Filled from the JSON "type" key; when built through PushNotifMessageDeserializer it always
	 * equals one of the TYPE_ constants above.
	 */
	public int type;
	
	/**
	 * Sender summary shared by message and place-tracking data.
	 */
	public static class SenderData {
		public long id;
		public String photo;
		public String name;
	}
	
	public static class MessagefileData {
		public int type;
	}
	
	public static class MessagelocationData {
		public int type;
	}
	
	public static class MessagelinkData {
		public String reftable;
	}
	
	/**
	 * Its own type field holds a ModelMessage type rather than a PushNotifPayload type, and
	 * getPlaceholderText switches on it.
	 */
	public static class MessageData {
		public Long group_id;
		public int message_new;
		public ModelGroup group;
		public ModelMessage message;
		public SenderData sender;
		public int type;
		public String text;
		public MessagefileData file;
		public MessagelocationData location;
		public MessagelinkData link;
		public int thread_unread;
		
		/**
		 * Maps MessageData.type as ModelMessage.TYPE_TEXT text, TYPE_ATTACHMENT file, TYPE_SUGGESTION
		 * link, TYPE_LOCATION location. Any other type, or a missing sub-object, yields "". For
		 * TYPE_TEXT the result is text itself and may be null.
		 */
		public String getPlaceholderText(){
			String placeholderText = "";
			switch(type){
			case ModelMessage.TYPE_TEXT: // text
				placeholderText = text;
				break;
			case ModelMessage.TYPE_ATTACHMENT: // file
				if( file != null ){
					placeholderText = ModelMessagefile.getPlaceholderText(file.type);
				}
				break;
			case ModelMessage.TYPE_SUGGESTION: // link
				if( link != null ){
					placeholderText = ModelMessagelink.getPlaceholderText(link.reftable);
				}
				break;
			case ModelMessage.TYPE_LOCATION: // location
				if( location != null ){
					placeholderText = ModelMessagelocation.getPlaceholderText(location.type);
				}
				break;
			}
			return placeholderText;
		}
	}
	
	public static class LocationData {
		public long user_id;
	}
	
	public static class LocationshareData {
		public int message_new;
		public int locationshare;
		public long user_id;
	}
	
	public static class ThreadreadData {
		public long user_id;
		public Long group_id;
		public long thread_id;
	}
	
	public static class MessagechangeData {
		public long message_id;
		public long user_id;
		public Long group_id;
	}
	
	public static class CommentData {
		public long promo_id;
	}
	
	public static class NewscommentData {
		public long news_id;
	}
	
	public static class ArchivedlocationcommentData {
		public long user_id;
		public String local_date;
		
		/**
		 * Joins user id and local date with an underscore, so user 42 with local_date "x" gives
		 * "42_x"; two payloads with the same user and date share an id.
		 */
		public String getUniqueId(){
			return user_id + "_" + local_date;
		}
	}
	
	public static class FriendrequestData {
		public long user_id;
		public long friend_id;
	}
	
	public static class GroupinviteData {
		public long user_id;
		public long group_id;
	}
	
	public static class ActivityData {
		public long user_id;
		public long activity_id;
	}
	
	public static class ActivitylikecommentData {
		public long user_id;
		public long activity_id;
	}
	
	public static class RecentlocationData {
		public long user_id;
	}
	
	public static class UserplacetrackingData {
		public int message_new;
		public String type;
		public SenderData sender;
		public ModelUserplace userplace;
		public Date time;
		
		/**
		 * Only the exact strings in USERPLACE_TYPE_ARRIVE and USERPLACE_TYPE_LEAVE produce text,
		 * and any other type gives an empty Spanned. The place name sits inside a red font tag,
		 * which Html.fromHtml turns into a colour span.
		 */
		public Spanned getFormattedText() {
			if (type.equals(USERPLACE_TYPE_ARRIVE)) {
				return Html.fromHtml("Arrived at <font color=red>" + userplace.name + "</font>");
			}
			else if (type.equals(USERPLACE_TYPE_LEAVE)) {
				return Html.fromHtml("Leave <font color=red>" + userplace.name + "</font>");
			}
			return Html.fromHtml("");
		}
	}
	
	/**
	 * Each Notif subclass only narrows data to one Data class, which Gson fills from the "data"
	 * key.
	 */
	public static class MessageNotif extends PushNotifPayload {
		public MessageData data;
	}
	
	public static class LocationNotif extends PushNotifPayload {
		public LocationData data;
	}
	
	public static class LocationshareNotif extends PushNotifPayload {
		public LocationshareData data;
	}
	
	public static class ThreadreadNotif extends PushNotifPayload {
		public ThreadreadData data;
	}
	
	public static class MessagechangeNotif extends PushNotifPayload {
		public MessagechangeData data;
	}
	
	public static class CommentNotif extends PushNotifPayload {
		public CommentData data;
	}
	
	public static class NewscommentNotif extends PushNotifPayload {
		public NewscommentData data;
	}
	
	public static class FriendrequestNotif extends PushNotifPayload {
		public FriendrequestData data;
	}
	
	public static class GroupinviteNotif extends PushNotifPayload {
		public GroupinviteData data;
	}
	
	public static class ActivityNotif extends PushNotifPayload {
		public ActivityData data;
	}
	
	public static class ActivitylikecommentNotif extends PushNotifPayload {
		public ActivitylikecommentData data;
	}
	
	public static class RecentlocationNotif extends PushNotifPayload {
		public RecentlocationData data;
	}
	
	public static class ArchivedlocationcommentNotif extends PushNotifPayload {
		public ArchivedlocationcommentData data;
	}
	
	public static class UserplacetrackingNotif extends PushNotifPayload {
		public UserplacetrackingData data;
	}
	
	public static class PushNotifMessageDeserializer implements JsonDeserializer<PushNotifPayload> {
		/**
		 * Registers the date adapter and ModelAccount's deserializer for any account reached in a
		 * payload. It has no adapter for PushNotifPayload, so fromJson on a concrete subclass maps
		 * fields directly without re-entering this deserializer; nested users are parsed
		 * reflectively, without ModelUserDeserializer's friend_request mapping.
		 */
		Gson gson = new GsonBuilder()
        		.registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer())
        		.registerTypeAdapter(ModelAccount.class, new ModelAccount.ModelAccountDeserializer())
            .create();

		@Override
		public PushNotifPayload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();
			
			// The type has to be read before choosing a class because the abstract base cannot be
			// instantiated and each kind has a different data shape.
			int messageType = jsonObject.get("type").getAsInt();
			PushNotifPayload notif = null;
			switch(messageType){
			case TYPE_MESSAGE:
				notif = gson.fromJson(jsonObject, MessageNotif.class);
				break;
			case TYPE_LOCATION:
				notif = gson.fromJson(jsonObject, LocationNotif.class);
				break;
			case TYPE_LOCATIONSHARE:
				notif = gson.fromJson(jsonObject, LocationshareNotif.class);
				break;
			case TYPE_THREADREAD:
				notif = gson.fromJson(jsonObject, ThreadreadNotif.class);
				break;
			case TYPE_MESSAGECHANGE:
				notif = gson.fromJson(jsonObject, MessagechangeNotif.class);
				break;
			case TYPE_COMMENT:
				notif = gson.fromJson(jsonObject, CommentNotif.class);
				break;
			case TYPE_NEWSCOMMENT:
				notif = gson.fromJson(jsonObject, NewscommentNotif.class);
				break;
			case TYPE_FRIENDREQUEST:
				notif = gson.fromJson(jsonObject, FriendrequestNotif.class);
				break;
			case TYPE_GROUPINVITE:
				notif = gson.fromJson(jsonObject, GroupinviteNotif.class);
				break;
			case TYPE_ACTIVITY:
				notif = gson.fromJson(jsonObject, ActivityNotif.class);
				break;
			case TYPE_ACTIVITYLIKECOMMENT:
				notif = gson.fromJson(jsonObject, ActivitylikecommentNotif.class);
				break;
			case TYPE_RECENTLOCATION:
				notif = gson.fromJson(jsonObject, RecentlocationNotif.class);
				break;
			case TYPE_ARCHIVEDLOCATIONCOMMENT:
				notif = gson.fromJson(jsonObject, ArchivedlocationcommentNotif.class);
				break;
			case TYPE_USERPLACETRACKING:
				notif = gson.fromJson(jsonObject, UserplacetrackingNotif.class);
				break;	
			}
			
			// A type with no matching case leaves notif null, so the caller receives null for
			// unknown kinds.
			return notif;
		}
		
	}
}
