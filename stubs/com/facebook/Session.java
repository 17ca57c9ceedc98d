// Stand-in for the Facebook SDK 3 Session (a sign-in service): opens at once, without network, with the access token "fb:" + the Facebook user id; status callbacks run on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** The SDK's default request code of its login screen. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;
    private static String facebookUserId = "100000000000001";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    String userId;

    /**
     * The context is ignored here, while the SDK's Session loads a cached token through it.
     */
    public Session(Context context) {
    }

    /** For tests: the Facebook user id that the next opened session signs in as. */
    public static void setFacebookUserId(String id) {
        facebookUserId = id;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Nothing is saved in a Bundle, so there is nothing to restore. */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    /** Opens a new active session from the token of the last sign-in, with no login screen. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback, null);
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback, request.activity);
    }

    public void openForPublish(OpenRequest request) {
        open(request.callback, request.activity);
    }

    /**
     * Only compares the request code; the SDK also reads the login result from data and updates
     * the session, whereas here the session is already open.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE;
    }

    /**
     * Only the token field is cleared here; the SDK also clears its stored token cache.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    /**
     * The user signs in at once. When a login screen would have been shown for activity, its
     * result (the SDK's request code, RESULT_OK) then reaches activity.onActivityResult.
     */
    private void open(StatusCallback callback, final Activity activity) {
        userId = facebookUserId;
        accessToken = "fb:" + userId;
        setState(SessionState.OPENED, callback);
        if (activity != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                        onActivityResult.setAccessible(true);
                        onActivityResult.invoke(activity, DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    private void setState(final SessionState newState, StatusCallback callback) {
        state = newState;
        final List<StatusCallback> toCall = new ArrayList<>(callbacks);
        if (callback != null && !toCall.contains(callback)) {
            toCall.add(callback);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback c : toCall) {
                    c.call(Session.this, newState, null);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Permissions are dropped here; the SDK asks the user for them at login.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }
}
