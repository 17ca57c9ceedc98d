// Stand-in for Google Play services' analytics HitBuilders: builds an empty screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            // An empty map here; the library's builder sets the screenview hit type.
            return new HashMap<>();
        }
    }
}
