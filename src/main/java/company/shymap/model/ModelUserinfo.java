/*
 * One user-info entry: a key, a string value and a JSON object.
 */
package company.shymap.model;

import com.google.gson.JsonObject;

public class ModelUserinfo extends BaseModel {
	public String userinfos_key;
	public String userinfos_value;
	public JsonObject userinfos_json;
}
