// Stand-in for Google Play services' analytics Tracker: records and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Does nothing here; the library queues the hit for dispatch.
     */
    public void send(Map<String, String> params) {
    }
}
