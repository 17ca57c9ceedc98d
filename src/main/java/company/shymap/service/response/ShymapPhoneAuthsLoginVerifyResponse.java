/*
 * Maps the JSON "token" key onto the temporaryToken field.
 */
package company.shymap.service.response;

import com.google.gson.annotations.SerializedName;

public class ShymapPhoneAuthsLoginVerifyResponse {

    @SerializedName("token")
    public String temporaryToken;
}
