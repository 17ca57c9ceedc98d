/*
 * Adds no fields to the id and dates inherited from BaseModel.
 */
package company.shymap.model;

public class ModelCity extends BaseModel {
}
