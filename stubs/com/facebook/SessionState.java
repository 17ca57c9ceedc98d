// Stand-in for the Facebook SDK 3 SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED;

    /**
     * Only OPENED counts here; the SDK also counts OPENED_TOKEN_UPDATED as open.
     */
    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
