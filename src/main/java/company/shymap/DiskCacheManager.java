/*
 * Wraps one SimpleDiskCache in static methods backed by a single shared instance. createInstance
 * must run before any other static method, because each one reads instance. The cache lives in a
 * "company.shymap.disk_cache" folder under the external or internal cache directory, uses the app
 * version as its version and is capped at 10 MB. Failures are logged and swallowed: if the cache
 * cannot open, put and clearCache do nothing and get returns null. The JSON helpers layer
 * Statics.gson over the string get and put.
 */
package company.shymap;

import android.content.Context;
import android.util.Log;

import company.shymap.utils.UtilApplication;
import company.shymap.utils.UtilFile;

import cz.fhucho.android.util.SimpleDiskCache;

import java.io.File;

public class DiskCacheManager {
    private static DiskCacheManager instance;

    public static void createInstance(Context ctx) {
        // Each call replaces the shared instance and opens the directory again.
        instance = new DiskCacheManager(ctx);
    }

    /**
     * Stays null when opening fails. Every static method except remove checks for that before
     * using it.
     */
    SimpleDiskCache cache;

    public DiskCacheManager(Context ctx) {
        File cacheDir = new File(UtilFile.getExternalOrInternalCacheDir(ctx), "company.shymap.disk_cache");

        try {
            // 10 * 1024 * 1024 = 10,485,760 bytes, the largest size the cache may reach.
            cache = SimpleDiskCache.open(cacheDir, UtilApplication.getAppVersion(ctx), 10 * 1024 * 1024); // 10 MB
        } catch (Exception e) {
            Log.e("DiskCacheManager", "Cannot init cache: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void clearCache() {
        if (instance.cache != null) {
            try {
                instance.cache.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void put(String key, String value) {
        if (instance.cache != null) {
            try {
                instance.cache.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String get(String key) {
        if (instance.cache != null) {
            try {
                // getString returns null for a key that is absent, and get then falls through to
                // return null.
                SimpleDiskCache.StringEntry s = instance.cache.getString(key);
                if (s != null) {
                    return s.getString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T> T getFromJson(String cacheKey, Class<T> classOfT) {
        String json = get(cacheKey);
        if (json != null) {
            // Only the read is guarded. A Gson parse error on a malformed entry propagates to the
            // caller.
            return Statics.gson.fromJson(json, classOfT);
        }
        return null;
    }

    public static void putAsJson(String cacheKey, Object src) {
        try {
            // Serialization happens inside the try, so a Gson failure here is caught and nothing
            // is stored.
            put(cacheKey, Statics.gson.toJson(src));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void remove(String cacheKey) {
        // There is no null check here. If the cache never opened, the resulting exception is
        // caught and printed below.
        SimpleDiskCache cache = instance.cache;

        try {
            cache.remove(cacheKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
