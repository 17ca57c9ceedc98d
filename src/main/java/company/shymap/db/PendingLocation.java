/*
 * Sugar ORM row holding one location recorded on the device; Gson maps localDate to the JSON key
 * local_date.
 */
package company.shymap.db;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * Locally stored recorded location
 */
@SuppressWarnings("unused")
public class PendingLocation extends SugarRecord<PendingLocation> {
   public long time;
   public double latitude;
   public double longitude;
   @SerializedName("local_date") public String localDate;
}
