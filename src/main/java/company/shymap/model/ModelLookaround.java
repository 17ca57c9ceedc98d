/*
 * Declares no members of its own beyond BaseModel's id and dates.
 */
package company.shymap.model;

public class ModelLookaround extends BaseModel {
}
