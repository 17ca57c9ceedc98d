/*
 * Holds the app-wide constants: the paging size, the platform name sent to the server, resource
 * ids for error texts and placeholder images, and numeric limits for pending messages, refresh
 * timing, history layout, video uploads and SMS resend.
 */
package company.shymap;

public class Constants {
    /**
     * Declared as a boxed Integer, so callers that need an int receive it through unboxing.
     */
    public static final Integer PAGING_LIMIT = 20;

    public static final String DEVICE_PLATFORM  = "Android";

    /**
     * These hold resource ids taken from R, not the texts themselves. Resolve them with getString
     * or a similar call.
     */
    public static final int TEXT_ERROR_NETWORK  = R.string.shymap_error_network;
    public static final int TEXT_ERROR_GPS      = R.string.shymap_error_gps;
    public static final boolean SHOW_GENERIC_ERROR_TEXT = false;

    public static final int REQUEST_CODE_DETECT_BACK_BUTTON = 51383;
    /**
     * The number of failed attempts allowed for a pending message, as the constant's name states.
     */
    public static final int PENDING_MESSAGE_FAIL_LIMIT      = 3;
    /**
     * The value is in seconds: 300 = 5 × 60.
     */
    public static final int SHOP_LIST_LOCATION_REFRESH      = 300; //5 minute (5 * 60)

    /**
     * Combined with HISTORY_RECORDS_PER_ROW, 2 rows of 6 give 12 history slots.
     */
    public static final int HISTORY_MAX_ROW = 2;
    public static final int HISTORY_RECORDS_PER_ROW = 6;

    /**
     * The limit is in bytes and uses decimal megabytes: 45,000,000 bytes is about 42.9 MiB.
     */
    public static final long VIDEO_UPLOAD_SIZE_LIMIT  = 45000000;//45MB; byte this size
    public static final int VIDEO_UPLOAD_DURATION_LIMIT   = 30; //30 seconds

    /**
     * The countdown before an SMS may be resent, in seconds.
     */
    public static final int SMS_RESEND_COUNTDOWN = 90; //in seconds

    public static final int IMAGE_PLACEHOLDER        = R.drawable.placeholder_image;
    public static final int USER_PLACEHOLDER         = R.drawable.placeholder_user;
    public static final int COVER_PLACEHOLDER        = R.drawable.placeholder_user_cover;
    public static final int SHOP_PLACEHOLDER         = R.drawable.placeholder_shop;
    public static final int SHOP_COVER_PLACEHOLDER   = R.drawable.placeholder_shop_cover;
    public static final int MENU_PLACEHOLDER         = R.drawable.placeholder_menu;
    public static final int TIMELINE_PLACEHOLDER     = R.drawable.placeholder_timeline;
    public static final int GROUP_PLACEHOLDER        = R.drawable.placeholder_group;
    public static final int VIDEO_PLACEHOLDER        = R.drawable.placeholder_video;
}
