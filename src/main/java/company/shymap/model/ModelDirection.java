/*
 * Empty model carrying only BaseModel's inherited id and timestamp fields.
 */
package company.shymap.model;

public class ModelDirection extends BaseModel {
}
