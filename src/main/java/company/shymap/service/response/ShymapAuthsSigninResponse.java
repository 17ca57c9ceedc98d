/*
 * Holds a single token string as its only public field.
 */
package company.shymap.service.response;

public class ShymapAuthsSigninResponse {

    public String token;
}
