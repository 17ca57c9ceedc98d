/*
 * One vendor menu entry: a URL and a linked vendor object.
 */
package company.shymap.model;

public class ModelVendormenu extends BaseModel {
	public String vendormenus_url;
	public ModelVendor vendor;
}
