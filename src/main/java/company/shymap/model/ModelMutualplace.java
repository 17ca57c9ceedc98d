/*
 * Has no fields of its own beyond those BaseModel supplies.
 */
package company.shymap.model;

public class ModelMutualplace extends BaseModel {
}
