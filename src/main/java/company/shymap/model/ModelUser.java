/*
 * Holds a user's profile, location, counters and relationship flags as parsed from JSON, with
 * helpers that test whether a photo, cover or location is set. ModelUserDeserializer first maps
 * every field by name through a plain Gson that knows only the date adapter, then sets
 * friendRequestStatus from the string field "friend_request". getName and getPhoto expose the name
 * and photo fields through the base type.
 */
package company.shymap.model;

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

public class ModelUser extends BaseModelUserVendor {
	public static final int TYPE_FACEBOOK = 0;
	public static final int TYPE_PHONE = 2;
	/**
	 * Values of friendRequestStatus, as set by ModelUserDeserializer.
	 */
	public static final int FRIEND_REQUEST_NONE = 0;
	public static final int FRIEND_REQUEST_PENDING = 1;
	public static final int FRIEND_REQUEST_APPROVE = 2;
	/**
	 * The LOCATION_SHARE_DB_ set uses its own numbering, which differs from the LOCATION_SHARE_
	 * set for pending and ignored, so values from the two sets cannot be compared directly.
	 */
	public static final int LOCATION_SHARE_NONE = 0;
	public static final int LOCATION_SHARE_PENDING = 2;
	public static final int LOCATION_SHARE_IGNORED = 4;
	public static final int LOCATION_SHARE_REQUESTED = 3;
	public static final int LOCATION_SHARE_IGNORING = 5;
	public static final int LOCATION_SHARE_APPROVED = 1;
	public static final int LOCATION_SHARE_DB_PENDING = 0;
	public static final int LOCATION_SHARE_DB_APPROVED = 1;
	public static final int LOCATION_SHARE_DB_IGNORED = 2;
	
	public boolean islogin;

	public String users_oauth_name;

	public String users_oauth_photo;

	public String users_oauth_username;

	public int users_oauth_type;
	
	public Double users_latitude;

	public Double users_longitude;
	
	public String users_cover;
	
	public int blockcount;
	
	public boolean isfriend;
	
	// Filled from the "friend_request" field by ModelUserDeserializer
	public int friendRequestStatus;
	
	public boolean isprivate;
	
	public boolean isblocked;
	
	public boolean issocialshare;
	
	public ModelAccount account;
	public Integer country_id;
	public String shymap_username;
	public int locationshare;
	public Double distance;
	
	public ModelUserinfo[] info;
	public ModelCountry country;
	public Date last_location;
	public ModelUserplace userplace;
	public ModelMovementSummary movement;
	
	/**
	 * Returns a boxed Boolean that is never null; an empty string counts as no photo.
	 */
	public Boolean hasPhoto(){
		return users_oauth_photo != null && users_oauth_photo.length() > 0;
	}
	
	public Boolean hasCover(){
		return users_cover != null && users_cover.length() > 0;
	}
	
	/**
	 * True for a friend, and also while a request is pending; an approved request on its own, with
	 * isfriend false, gives false.
	 */
	public boolean isAddedToContact() {
		return isfriend || friendRequestStatus == FRIEND_REQUEST_PENDING;
	}
	
	@Override
	public String getName() {
		return users_oauth_name;
	}
	
	@Override
	public String getPhoto() {
		return users_oauth_photo;
	}
	
	public boolean hasLocation() {
		// Needs both coordinates; one without the other counts as no location.
		return users_latitude != null && users_longitude != null;
	}
	
	public static class ModelUserDeserializer implements JsonDeserializer<ModelUser> {
		/**
		 * This Gson has no adapter for ModelUser, so fromJson below maps fields by reflection
		 * instead of calling back into this deserializer; nested users such as userplace are
		 * parsed the same way and get no friend_request mapping.
		 */
		Gson gson = new GsonBuilder()
        		.registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer())
            .create();
		@Override
		public ModelUser deserialize(JsonElement json, Type type,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();
			
			ModelUser model = gson.fromJson(json, ModelUser.class);
			
			// Reset first, so a missing or null "friend_request", or any unrecognised value, leaves
			// FRIEND_REQUEST_NONE.
			model.friendRequestStatus = FRIEND_REQUEST_NONE;
			if(jsonObject.has("friend_request") && !jsonObject.get("friend_request").isJsonNull()) {
				String strRequestStatus = jsonObject.get("friend_request").getAsString();
				// Only the exact, case-sensitive strings "pending" and "approve" are mapped.
				if(strRequestStatus.equals("pending")) {
					model.friendRequestStatus = FRIEND_REQUEST_PENDING;
				}
				else if(strRequestStatus.equals("approve")) {
					model.friendRequestStatus = FRIEND_REQUEST_APPROVE;
				}
			}
			
			return model;
		}
		
	}
}
