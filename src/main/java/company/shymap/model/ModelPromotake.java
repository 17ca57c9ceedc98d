package company.shymap.model;

/**
 * Holds only the inherited id and timestamp fields.
 */
public class ModelPromotake extends BaseModel {
    // promotakes_promoid DEFAULT NULL, // FK
    // promotakes_userid // FK

}
