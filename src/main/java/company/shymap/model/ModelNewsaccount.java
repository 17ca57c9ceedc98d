package company.shymap.model;

/**
 * Only the inherited id and timestamps are mapped.
 */
public class ModelNewsaccount extends BaseModel {
	// newss_newsid // PK
	// newss_userid // PK
	// newss_newstagsid // PK
}
