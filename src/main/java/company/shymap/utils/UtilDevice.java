/*
 * Static helpers over Android system services: hiding the soft keyboard for a view's window,
 * reading the default display's size in pixels, and telling whether the screen is off or locked.
 */
package company.shymap.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class UtilDevice {

    public static void closeSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Either value may be null; with no service or no view there is no window token to act on,
        // so the call is skipped instead of throwing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize fills the Point in place, which is why a new one is allocated on every call.
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * True when the screen is off or the keyguard is showing.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenOffOrLocked(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !pm.isScreenOn() || km.inKeyguardRestrictedInputMode();
    }
}
