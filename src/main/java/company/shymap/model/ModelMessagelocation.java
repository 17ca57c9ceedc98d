/*
 * Location message that either asks for or sends a location, with a status of pending, accepted or
 * rejected, coordinates and an optional distance, place and movement summary.
 */
package company.shymap.model;

public class ModelMessagelocation extends BaseModel {
	// messagelocations_messageid // PK
	// --------------------------------
	// -- B. Table Generated Columns --
	// --------------------------------
	public int messagelocations_type;
	public int messagelocations_status;
	public double messagelocations_latitude;
	public double messagelocations_longitude;
	public Double distance;
	public ModelUserplace userplace;
	public ModelMovementSummary movement;

	// -----------------------
	// -- Enumerators
	// ------------------------
	public final static int TYPE_ASK = 0;
	public final static int TYPE_SEND = 1;
	public final static int STATUS_PENDING = 0;
	public final static int STATUS_ACCEPTED = 1;
	public final static int STATUS_REJECTED = 2;

	// -----------------------
	// -- Custom getters, setters, and mutators
	// ------------------------
	public static String getPlaceholderText(int type) {
		// Maps type 0 to "Asked for location", 1 to "Sent a location" and any other value to an
		// empty string.
		return type == ModelMessagelocation.TYPE_ASK ?
				"Asked for location" : type == ModelMessagelocation.TYPE_SEND ?
				"Sent a location" : "";
	}
}
