/*
 * Holds a like flag and a count returned together.
 */
package company.shymap.service.response;

public class ShymapLikeResponse {
    public boolean islike;
    public int count;
}
