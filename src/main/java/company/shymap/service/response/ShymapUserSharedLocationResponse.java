/*
 * Describes one shared position: its time, coordinates and distance, with attached place and
 * movement models.
 */
package company.shymap.service.response;

import company.shymap.model.ModelMovementSummary;
import company.shymap.model.ModelUserplace;

import java.util.Date;

public class ShymapUserSharedLocationResponse {

    public long id;
    public Date last_location;
    public double distance;

    public double users_latitude;
    public double users_longitude;

    public ModelUserplace userplace;
    public ModelMovementSummary movement;
}
