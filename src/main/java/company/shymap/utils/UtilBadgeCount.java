/*
 * Sets the launcher icon badge number through ShortcutBadger; a ShortcutBadgeException is caught
 * and ignored, so callers never see it.
 */
package company.shymap.utils;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class UtilBadgeCount {
	public static void updateBadgeCount(Context context, int badgeCount) {
		try {
			ShortcutBadger.setBadge(context, badgeCount);
		} catch (ShortcutBadgeException e) {
			;
		}
	}

}
