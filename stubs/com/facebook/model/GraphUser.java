// Stand-in for the Facebook SDK 3 GraphUser: a Facebook user as the Graph API describes it.
package com.facebook.model;

public interface GraphUser {
    /**
     * Only getId in this stub; the SDK interface has more getters.
     */
    String getId();
}
