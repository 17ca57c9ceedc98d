package company.shymap.model;

/**
 * No fields beyond the inherited id and timestamps.
 */
public class ModelPromoaccount extends BaseModel {
	// users_accountid // PK
	// promo_promosid // PK

}
