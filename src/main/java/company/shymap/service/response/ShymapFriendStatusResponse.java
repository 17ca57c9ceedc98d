/*
 * Holds a friend flag and a numeric friend-request state, and converts the JSON friend_request
 * text into the ModelUser FRIEND_REQUEST_* codes. The nested deserializer first lets its own Gson,
 * which has ShymapClient's date deserializer registered, fill the fields by name. It then
 * overwrites friendRequestStatus from the string value, so the stored number always comes from
 * that mapping.
 */
package company.shymap.service.response;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;

import java.lang.reflect.Type;
import java.util.Date;

public class ShymapFriendStatusResponse {

    public boolean isfriend;

    public int friendRequestStatus; // 0 = undefined, 1 = pending, 2 = approve

    public static class ShymapFriendStatusResponseDeserializer implements JsonDeserializer<ShymapFriendStatusResponse> {

        /**
         * This Gson has only the Date adapter and not this deserializer, so the fromJson call
         * below fills fields by name without calling back into deserialize.
         */
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer())
                .create();

        @Override
        public ShymapFriendStatusResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject throws if the payload is not a JSON object, so arrays or bare values
            // fail here before any mapping.
            JsonObject jsonObject 	= json.getAsJsonObject();
            ShymapFriendStatusResponse obj = gson.fromJson(json, ShymapFriendStatusResponse.class);
            // Reset to FRIEND_REQUEST_NONE so a missing, null or unrecognised friend_request never
            // leaves a number parsed from the JSON.
            obj.friendRequestStatus = ModelUser.FRIEND_REQUEST_NONE;

            Log.d("ShymapFriendStatusResponseDeserializer", json.toString());

            // Only the exact lowercase strings "pending" and "approve" change the status; any
            // other text, such as "Pending", keeps FRIEND_REQUEST_NONE.
            if (jsonObject.has("friend_request") && !jsonObject.get("friend_request").isJsonNull()) {
                String friendRequest = jsonObject.get("friend_request").getAsString();
                if (friendRequest.equals("pending")) {
                    obj.friendRequestStatus = ModelUser.FRIEND_REQUEST_PENDING;
                } else if (friendRequest.equals("approve")) {
                    obj.friendRequestStatus = ModelUser.FRIEND_REQUEST_APPROVE;
                }
            }

            return obj;
        }
    }
}
