/*
 * Defines the string keys under which data is stored in DiskCacheManager. Derived keys add
 * "_totalcount" or "_changed" to a base key, so the family of a base key shares its prefix.
 * Geolocation keys are built from the coordinates. FetchAddressIntentService uses these keys to
 * cache reverse-geocoded addresses.
 */
package company.shymap;

public class DiskCacheKeys {
    /**
     * The "_changed" variant described below is this key plus a suffix, which gives
     * "api.usercounter_changed".
     */
    public static final String API_USERCOUNTER = "api.usercounter";
    /**
     * The api usercounter was updated.
     * If you fetched data in background to refresh the cache
     * assign the received updated value to this cachekey for comparison.
     */
    public static final String API_USERCOUNTER_CHANGED = API_USERCOUNTER + "_changed";

    public static final String API_FRIEND           = "api.friend";
    public static final String API_FRIEND_REQUEST   = "api.friend_request";
    public static final String API_SHOP             = "api.shop";
    public static final String API_SHOP_FAVORITE    = "api.shop_favorite";
    public static final String API_CHAT             = "api.chat";
    public static final String API_THREAD           = "api.thread";
    public static final String API_GROUP            = "api.group";
    public static final String API_GROUP_INVITE     = "api.group_invite";
    /**
     * The constant is named API_ACTIVITY but its value is "api.news", so API_ACTIVITY_TOTALCOUNT
     * resolves to "api.news_totalcount".
     */
    public static final String API_ACTIVITY         = "api.news";
    public static final String API_HISTORY          = "api.history";

    /**
     * Each total-count key is its base key followed by "_totalcount", for example
     * "api.friend_totalcount".
     */
    public static final String API_FRIEND_TOTALCOUNT  = API_FRIEND + "_totalcount";
    public static final String API_SHOP_TOTALCOUNT    = API_SHOP + "_totalcount";
    public static final String API_CHAT_TOTALCOUNT    = API_CHAT + "_totalcount";
    public static final String API_THREAD_TOTALCOUNT  = API_THREAD + "_totalcount";
    public static final String API_ACTIVITY_TOTALCOUNT = API_ACTIVITY + "_totalcount";

    /**
     * These follow the same "_changed" pattern as API_USERCOUNTER_CHANGED, giving
     * "api.chat_changed" and "api.thread_changed".
     */
    public static final String API_CHAT_CHANGED       = API_CHAT + "_changed";
    public static final String API_THREAD_CHANGED     = API_THREAD + "_changed";


    public static final String GEOLOCATION_ADDRESS = "geolocation.address";

    /**
     * Doubles are joined with Java's default formatting. For example, lat -6.2 and lng 106.8 give
     * "geolocation.address/-6.2/106.8". The same point written with different precision, such as
     * 106.80001, produces a separate key and so a separate cache entry.
     */
    public static String getGeolocationDiskCacheKey(double lat, double lng) {
        return GEOLOCATION_ADDRESS + "/" + lat + "/" + lng;
    }
}
