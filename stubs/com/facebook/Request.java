// Stand-in for the Facebook SDK 3 Request: no network; /me is the signed-in user of the session, and the friends list is empty.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final GraphUserListCallback callback;

    private Request(GraphUserListCallback callback) {
        this.callback = callback;
    }

    /** Calls back on the main thread with the session's user, or null if the session is not open. */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        final String id = session.isOpened() ? session.userId : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(id == null ? null : new GraphUser() {
                    @Override
                    public String getId() {
                        return id;
                    }
                }, new Response());
            }
        });
    }

    /**
     * The session is ignored in this stub; the SDK's request runs as that session's user.
     */
    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(callback);
    }

    /**
     * Ignored in this stub; the SDK sends these parameters with the Graph request.
     */
    public void setParameters(Bundle parameters) {
    }

    /** Calls back on this thread before returning. */
    public Response executeAndWait() {
        Response response = new Response();
        callback.onCompleted(new ArrayList<GraphUser>(), response);
        return response;
    }
}
