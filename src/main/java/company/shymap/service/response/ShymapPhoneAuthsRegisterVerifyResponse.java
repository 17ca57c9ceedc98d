/*
 * Reads the JSON "token" key into temporaryToken through SerializedName.
 */
package company.shymap.service.response;

import com.google.gson.annotations.SerializedName;

public class ShymapPhoneAuthsRegisterVerifyResponse {

    @SerializedName("token")
    public String temporaryToken;
}
