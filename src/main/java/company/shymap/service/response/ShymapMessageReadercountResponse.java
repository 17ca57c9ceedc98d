/*
 * Pairs a long id with an integer count value.
 */
package company.shymap.service.response;

public class ShymapMessageReadercountResponse {

    public long id;
    public int count;
}
