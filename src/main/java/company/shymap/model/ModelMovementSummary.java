/*
 * Move and stay counts for a local date, with its newest record.
 */
package company.shymap.model;

public class ModelMovementSummary {
	public int move_count;
	public int stay_count;
	public String local_date;
	public ModelRecordedlocation newest_record;
}
