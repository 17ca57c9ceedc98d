/*
 * Holds a blocked flag alongside an integer count value.
 */
package company.shymap.service.response;

public class ShymapUserBlockResponse {

    public int count;
    public boolean isblocked;
}
