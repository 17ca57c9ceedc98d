/*
 * Promo attachment holding a single file URL plus inherited model fields.
 */
package company.shymap.model;

public class ModelPromofile extends BaseModel {
	// --------------------------------
	// -- B. Table Generated Columns --
	// --------------------------------
	public String promofiles_url;
}
