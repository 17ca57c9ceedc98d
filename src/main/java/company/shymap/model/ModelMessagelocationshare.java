/*
 * Message part wrapping a single ModelLocationshare, plus inherited id fields.
 */
package company.shymap.model;

public class ModelMessagelocationshare extends BaseModel {
    // message_messageid // PK
    public ModelLocationshare locationshare;

}
