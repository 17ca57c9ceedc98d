/*
 * Holds a vendor's profile, location, menu, contacts and a paged list of check-ins, with helpers
 * that test whether a photo, cover or menu is present. ModelVendorDeserializer maps fields by
 * reflection, then builds arrCheckin from a nested "checkin" object holding "data" and "paging".
 * ModelVendorSerializer writes that same nested shape back, so a vendor serialized here can be
 * read by the deserializer with its check-ins and paging kept.
 */
package company.shymap.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import company.shymap.service.ShymapClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ModelVendor extends BaseModelUserVendor {
	public String vendors_name;
	
	public String vendors_address;
	
	public String vendors_description;
	
	public String vendors_photo;
	
	public String vendors_cover;
	
	public Double vendors_latitude;

	public Double vendors_longitude;
	
	public String vendors_email;
	
	public Date vendors_opensince;
	
	public Double distance;
	
	public int unreadpromocount;
	
	public long conversationcount;
	
	public boolean isfavorite;
	
	public ModelVendormenu[] menu;
	
	public PagingArrayList<ModelCheckin> arrCheckin;
	
	public ModelVendorContact[] contact;
	
	public Boolean hasPhoto(){
		return vendors_photo != null && vendors_photo.length() > 0;
	}
	
	public Boolean hasMenu() {
		return menu != null && menu.length > 0;
	}
	
	public Boolean hasCover(){
		return vendors_cover != null && vendors_cover.length() > 0;
	}
	
	@Override
	public String getName() {
		return vendors_name;
	}
	
	@Override
	public String getPhoto() {
		return vendors_photo;
	}
	
	public static class ModelVendorDeserializer implements JsonDeserializer<ModelVendor> {
		/**
		 * As in the user deserializer, this Gson knows only the date adapter, so fromJson does not
		 * recurse into this class.
		 */
		Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer())
        .create();
		@Override
		public ModelVendor deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();
			
			ModelVendor model = gson.fromJson(json, ModelVendor.class);
			
			// arrCheckin is replaced only when "checkin" has both "data" and "paging"; otherwise
			// it keeps whatever the reflective pass gave it.
			if(jsonObject.has("checkin")) {
				JsonObject jsonCheckin = jsonObject.getAsJsonObject("checkin");
				if(jsonCheckin.has("data") && jsonCheckin.has("paging")) {
					ModelCheckin[] checkinList = gson.fromJson(jsonCheckin.getAsJsonArray("data"),
							ModelCheckin[].class);
					model.arrCheckin = new PagingArrayList<ModelCheckin>();
					// The array is copied into a PagingArrayList so the paging info can be
					// attached on the next steps.
					model.arrCheckin.addAll(Arrays.asList(checkinList));
					PagingArrayList.PagingInfo pagingInfo = gson.fromJson(jsonCheckin.getAsJsonObject("paging"), 
							PagingArrayList.PagingInfo.class);
					model.arrCheckin.setPaging(pagingInfo);
				}
			}
			
			return model;
		}
	}
	
	public static class ModelVendorSerializer implements JsonSerializer<ModelVendor> {
		Gson gson = new GsonBuilder()
		.registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer())
		.create();

		@Override
		public JsonElement serialize(ModelVendor src, Type typeOfSrc,
				JsonSerializationContext context) {
			// jsonObject is the same tree as jsonTree, so the edits below show up in the returned
			// value.
			JsonElement jsonTree = gson.toJsonTree(src, ModelVendor.class);
			JsonObject jsonObject = jsonTree.getAsJsonObject();
			// The reflective form of arrCheckin is dropped so the list appears only under
			// "checkin"; with a null list no "checkin" key is written at all.
			jsonObject.remove("arrCheckin");
			if (src.arrCheckin != null) {
				JsonObject jsonInner = new JsonObject();

				// Serialized as a plain ArrayList so only the elements go into "data"; the paging
				// info is written under its own "paging" key.
				JsonElement jsonArrayElement = gson.toJsonTree(src.arrCheckin,
						ArrayList.class);
				jsonInner.add("data", jsonArrayElement);

				jsonArrayElement = gson.toJsonTree(src.arrCheckin.getPaging(),
						PagingArrayList.PagingInfo.class);
				jsonInner.add("paging", jsonArrayElement);

				jsonObject.add("checkin", jsonInner);
			}

			return jsonTree;
		}

	}
}
