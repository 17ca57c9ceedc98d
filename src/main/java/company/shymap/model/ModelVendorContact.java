/*
 * One vendor contact entry, held as a key and a value.
 */
package company.shymap.model;

public class ModelVendorContact extends BaseModel {
	public String vendorcontacts_key;
	public String vendorcontacts_value;
}
