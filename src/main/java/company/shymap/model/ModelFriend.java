/*
 * Friend link holding the befriended user and how it was added; arrayFriendsToArrayUsers maps a
 * list of these to their users in the same order, keeping null users, and throws on a null list.
 */
package company.shymap.model;

import java.util.ArrayList;
import java.util.List;

public class ModelFriend extends BaseModel {
    public static final int ADDMETHOD_OAUTH_ID = 0;
    public static final int ADDMETHOD_SHYMAP_ID = 1;
    public static final int ADDMETHOD_SUGGESTION = 2;

    public int friends_addmethod;
    public ModelUser userfriend;

    public static List<ModelUser> arrayFriendsToArrayUsers(List<ModelFriend> friendList) {
        List<ModelUser> userList = new ArrayList<>();
        for (ModelFriend friend: friendList) {
            userList.add(friend.userfriend);
        }
        return userList;
    }
}
