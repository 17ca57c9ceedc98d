/*
 * Location share from a sender, with a fixed placeholder text.
 */
package company.shymap.model;

public class ModelLocationshare extends BaseModel {
    // receiver_id // PK
    public ModelUser sender;

    public static String getPlaceholderText() {
        return "requested to share real time location";
    }
}
