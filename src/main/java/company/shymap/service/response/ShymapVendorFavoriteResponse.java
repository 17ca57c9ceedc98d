/*
 * Holds a single favourite flag as its only field.
 */
package company.shymap.service.response;

public class ShymapVendorFavoriteResponse {

    public boolean isfavorite;
}
