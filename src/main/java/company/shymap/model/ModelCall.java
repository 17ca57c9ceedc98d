package company.shymap.model;

/**
 * No fields beyond the inherited id and timestamps.
 */
public class ModelCall extends BaseModel {
    // call_id // PK
}
