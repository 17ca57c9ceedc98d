/*
 * Holds nothing beyond the id and two dates inherited from BaseModel.
 */
package company.shymap.model;

public class ModelBlock extends BaseModel {
}
