/*
 * Response envelope: status decides whether data or message is used.
 */
package company.shymap.service;

import com.google.gson.JsonElement;

public class ShymapResponse {
    public Boolean status;
    public Integer code;
    public String message;
    public JsonElement data;
}
