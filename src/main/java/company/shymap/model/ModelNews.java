/*
 * News post with text, type, attached files and vendor; hasPhoto is true only for a non-null,
 * non-empty file array.
 */
package company.shymap.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ModelNews extends BaseModelLikeCommentable {
   public String news_text;
   public String news_type;
   public ModelNewsfile[] file;
   public ModelVendor vendor; // contains other info of the vendor

   public final static String TYPE_NEWS = "news";
   public final static String TYPE_ASK = "ask";
   public final static String TYPE_CHPIC = "chpic";
   public final static String TYPE_CHNAME = "chname";

   public boolean hasPhoto() {
      return file != null && file.length > 0;
   }

   private JsonElement news_json;
   public JsonObject getNewsJson() {
      // Returns news_json as an object only when it holds a JSON object; null, arrays and
      // primitives give null.
      return news_json != null && news_json.isJsonObject() ? news_json.getAsJsonObject() : null;
   }
}
