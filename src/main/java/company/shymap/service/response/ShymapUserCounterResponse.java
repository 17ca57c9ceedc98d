/*
 * Holds counts that default to zero and read flags that default to true, except
 * friendrequest_hasread, which starts false.
 */
package company.shymap.service.response;

public class ShymapUserCounterResponse {

    public int thread_user_new = 0;
    public int message_new = 0;
    public boolean friendactivity_hasread = true;
    public boolean groupinvite_hasread = true;
    public boolean friendrequest_hasread;
    public int notiflikecomment_new = 0;
}
