/*
 * Only the inherited BaseModel id, created_at and updated_at are present.
 */
package company.shymap.model;

public class ModelMutualplaceuser extends BaseModel {
}
