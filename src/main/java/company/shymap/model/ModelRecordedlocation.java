package company.shymap.model;

import com.google.android.gms.maps.model.LatLng;

import company.shymap.utils.UtilDate;

import java.util.Date;

/**
 * Recorded location, which can be a MOVE type or STAY type
 */
public class ModelRecordedlocation extends BaseModel {
   // --------------------------------
   // -- B. Table Generated Columns --
   // --------------------------------
   public Date start_time; // utc dates
   public Date end_time;
   public String local_date;
   public double longitude;
   public double latitude;
   public long user_id;
   public ModelUserplace userplace; // Place detail when the user is stay for a while
   /**
    * ModelArchivedlocation counts and numbers records by this value, matching TYPE_MOVE and
    * TYPE_STAY.
    */
   public int type;
   public int number; // how many which numbered stay on one archived location
   public Long userplace_id;

   // ----------------
   // -- C. Enumerators --
   // ----------------
   public final static int TYPE_MOVE = 0;
   public final static int TYPE_STAY = 1;

   // --------------------------------------
   // -- F. Helper and Processing Methods --
   // --------------------------------------
   public boolean isNewest = false; // is true, this will be newest location on that day of recording

   public LatLng getPosition() {
      // A linked userplace's coordinates take precedence over the raw recorded latitude and
      // longitude.
      if (userplace != null) {
          return new LatLng(userplace.userplaces_latitude, userplace.userplaces_longitude);
      } else {
          return new LatLng(latitude, longitude);
      }
   }

   /**
    * Formats start_time and end_time as a time range string
    */
   public String getTimeRange() {
      return UtilDate.formatTimeHistory(start_time) + " - " + UtilDate.formatTimeHistory(end_time);
   }
}
