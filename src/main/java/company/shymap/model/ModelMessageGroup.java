package company.shymap.model;

/**
 * Holds only the inherited id and timestamp fields.
 */
public class ModelMessageGroup extends BaseModel {
    // messagegroup_messageid // PK
    // messagegroups_groupid // PK
}
