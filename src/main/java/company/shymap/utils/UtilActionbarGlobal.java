/*
 * Builds fresh action-bar layout parameters that fill the bar's width and height and center a
 * custom view inside it.
 */
package company.shymap.utils;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

public class UtilActionbarGlobal {
	@SuppressLint("InlinedApi") 
	public static ActionBar.LayoutParams getActionbarParam() {
        return new ActionBar.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
	}
}
