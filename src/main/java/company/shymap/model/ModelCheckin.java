/*
 * Plain holder of an activity id, user id and user photo.
 */
package company.shymap.model;

public class ModelCheckin {

    public long activity_id;
    public long user_id;
    public String users_oauth_photo;

}
