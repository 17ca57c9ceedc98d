/*
 * Bundles a user's position, saved place, movement summary and timestamp for a location send;
 * fromMessagelocation builds one from a stored message location.
 */
package company.shymap.model;

import java.util.Date;

public class SendLocationData {
	public ModelUser user;
	public double latitude;
	public double longitude;
	public ModelUserplace userplace;
	public ModelMovementSummary movement;
	public Date timestamp;
	
	public SendLocationData(ModelUser user, double latitude, double longitude, ModelUserplace userplace,
			ModelMovementSummary movement, Date timestamp){
		this.user = user;
		this.latitude = latitude;
		this.longitude = longitude;
		this.userplace = userplace;
		this.movement = movement;
		this.timestamp = timestamp;
	}
	
	/**
	 * Takes the coordinates, place, movement and created_at from the message location, while the
	 * user comes from the caller.
	 */
	public static SendLocationData fromMessagelocation(ModelMessagelocation messagelocation, ModelUser user){
		return new SendLocationData(
				user,
				messagelocation.messagelocations_latitude,
				messagelocation.messagelocations_longitude,
				messagelocation.userplace,
				messagelocation.movement,
				messagelocation.created_at
			);
	}
}
