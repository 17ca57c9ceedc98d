/*
 * Plain holder of a contact's uid and its type, using the Facebook, Twitter and phone constants 0
 * to 2.
 */
package company.shymap.model;

public class ModelContact {

    public final static int TYPE_FACEBOOK = 0;
    public final static int TYPE_TWITTER = 1;
    public final static int TYPE_PHONE = 2;

    // --------------------------------
    // -- Table Generated Columns --
    // --------------------------------
    public String contacts_uid;
    public int contacts_type;

}
