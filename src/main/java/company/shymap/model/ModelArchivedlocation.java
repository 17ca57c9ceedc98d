package company.shymap.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import company.shymap.service.ShymapClient;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class ModelArchivedlocation extends BaseModelLikeCommentable {
   // --------------------------------
   // -- B. Table Generated Columns --
   // --------------------------------
   public ModelRecordedlocation[] records;
   public Date last_timestamp;
   public String local_date;
   public long user_id;
   private Date localDateDate;
   public ModelUser user;
   private List<ModelRecordedlocation> newestRecords; // it contains newest records, and number of it depends on variable maxNewestRecord

   // ----------------
   // -- E. Getters --
   // ----------------
   private String uniqueId;

   public String getUniqueId() {
      // Built once from user_id and local_date, e.g. 42 and 2015-03-01 give 42_2015-03-01; later
      // changes to either field are not reflected.
      if(uniqueId == null) uniqueId = user_id + "_" + local_date;
      return uniqueId;
   }

   private PointsCount pointsCount;

   /**
    * It returns ModelRecordedlocation.type counts inside this ModelArchivedlocation
    *
    * @return PointsCount
    */
   public PointsCount getPointsCount() {
      // Counted once and cached, so later changes to records are not recounted; types other than
      // MOVE and STAY are ignored.
      if(pointsCount == null) {
         pointsCount = new PointsCount();
         for (ModelRecordedlocation r : records) {
            switch (r.type) {
               case ModelRecordedlocation.TYPE_MOVE:
                  pointsCount.moveCount ++;
                  break;
               case ModelRecordedlocation.TYPE_STAY:
                  pointsCount.stayCount ++;
                  break;
            }
         }
      }
      return pointsCount;
   }

   public static class PointsCount {
      public int moveCount;
      public int stayCount;
   }

   /**
    * Gets Date from String localDate
    *
    * @return localDateDate (type Date)
    */
   public Date getLocalDate() {
      // Parsed once and cached; on a parse failure the cache stays null, so null is returned and
      // parsing is retried on the next call.
      if (this.localDateDate == null) {
         try {
            String parsePatterns[] = new String[]{ "yyyy-MM-dd" };
            localDateDate = DateUtils.parseDate(this.local_date, parsePatterns);
         } catch (ParseException e) {
            e.printStackTrace();
         }
      }
      return localDateDate;
   }

   // --------------------------------------
   // -- F. Helper and Processing Methods --
   // --------------------------------------
   private boolean hasInitNumbers = false;
   /**
    * Number the recorded locations.
    * You need to call this after instantiating this object.
    * Because the number is not in JSON, it has to be inserted after mapped from JSON.
    *
    * @return void
    */
   public void initNumbers() {
      // The flag keeps numbering to a single pass per instance, so repeated calls do not renumber.
      if (!hasInitNumbers) {
         hasInitNumbers = true;
         // The last array element is treated as the newest; an empty records array has none.
         if (records.length > 0) {
            records[records.length-1].isNewest = true;
         }
         int number = 1;
         for (ModelRecordedlocation rl : records) {
            // Only STAY records are numbered, from 1 in array order, and MOVE records keep 0; e.g.
            // MOVE, STAY, MOVE, STAY give 0, 1, 0, 2.
            if (rl.type == ModelRecordedlocation.TYPE_STAY) {
               rl.number = number;
               number++;
            }
         }
      }
   }

   /**
    * It returns newest records of this ModelArchivedlocation
    *
    * @return List<ModelRecordedlocation>
    */
   public List<ModelRecordedlocation> getNewestRecords() {
      if (newestRecords == null) {
         int maxNewestRecord = 11; // this is default maximum, change this if you want to set max records to another
         newestRecords = new ArrayList<>();

         // Walks backwards from the last record, so the list holds at most 11 records, newest
         // first; 5 records give all 5 in reverse.
         int i = records.length-1;
         while (i >= 0 && newestRecords.size() < maxNewestRecord) {
            newestRecords.add(records[i]);
            i--;
         }
      }
      return newestRecords;
   }

   // ---------------------------
   // -- D. Custom Deserializer
   // ---------------------------
   /**
    * Custom deserializer to solve recorded locations number numbering problem
    */
   public static class Deserializer implements JsonDeserializer<ModelArchivedlocation> {
      /**
       * Separate Gson without this Deserializer registered, so fromJson below does not recurse
       * into it.
       */
      Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ShymapClient.JsonDateDeserializer()).create();

      @Override
      public ModelArchivedlocation deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {

         json.getAsJsonObject();

         ModelArchivedlocation archive = gson.fromJson(json, ModelArchivedlocation.class);

         // Number the recorded locations
         archive.initNumbers();
         return archive;
      }
   }
}
