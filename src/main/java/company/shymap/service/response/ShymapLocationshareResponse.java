/*
 * Holds one integer locationshare value as its only field.
 */
package company.shymap.service.response;

public class ShymapLocationshareResponse {
    public int locationshare;
}
