/*
 * Bundles a list of pending locations with an integer ping value.
 */
package company.shymap.service.request;

import company.shymap.db.PendingLocation;

import java.util.List;

public class ShymapUserLocationData {
    public List<PendingLocation> locations;
    public int ping;
}
