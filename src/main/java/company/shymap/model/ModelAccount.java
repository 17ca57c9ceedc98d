/*
 * Models an account that is either a user or a vendor, told apart by the integer type, with the
 * matching profile attached. The nested deserializer first maps the JSON onto the plain fields,
 * then reads the "data" member again as a ModelUser or ModelVendor according to type.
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

public class ModelAccount extends BaseModel {
   // --------------------------------
   // -- B. Table Generated Columns --
   // --------------------------------

   public int type;
   public ModelUser user;
   public ModelVendor vendor;

   // --------------------
   // -- C. Enumerators --
   // --------------------
   public final static int TYPE_USER = 0;
   public final static int TYPE_VENDOR = 1;

   // -------------------------------
   // -- F. Gets and Helper Methods --
   // -------------------------------
   public Boolean isUser() {
      return type == TYPE_USER;
   }
   public Boolean isVendor() {
      return type == TYPE_VENDOR;
   }

   // -------------------------
   // -- G. Custom Deserializer
   // -------------------------
   public static class ModelAccountDeserializer implements JsonDeserializer<ModelAccount> {
      /**
       * Gson with the date, user and vendor adapters but none for ModelAccount, so the fromJson
       * call below maps fields reflectively instead of recursing into deserialize.
       */
      Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer())
            .registerTypeAdapter(ModelUser.class, new ModelUser.ModelUserDeserializer())
            .registerTypeAdapter(ModelVendor.class, new ModelVendor.ModelVendorDeserializer())
            .create();
      @Override
      public ModelAccount deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
         JsonObject jsonObject = json.getAsJsonObject();
         ModelAccount account = gson.fromJson(json, ModelAccount.class);

         // Only type 0 or 1 with a data member fills a profile here; for example type 1 reads data
         // as a ModelVendor, and any other type skips both.
         if (account.isUser() && jsonObject.has("data")) {
            account.user = gson.fromJson(jsonObject.get("data"), ModelUser.class);
         } else if (account.isVendor() && jsonObject.has("data")) {
            account.vendor = gson.fromJson(jsonObject.get("data"), ModelVendor.class);
         }

         return account;
      }
   }
}
