/*
 * Model type that adds no fields or methods to BaseModel.
 */
package company.shymap.model;

public class ModelVendorInfo extends BaseModel {
}
