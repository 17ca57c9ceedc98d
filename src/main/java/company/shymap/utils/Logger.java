/*
 * Static shortcuts to android.util.Log that put every message under one fixed tag, so the app's
 * logs can be filtered by it; each level has a plain variant and a Throwable variant that also
 * logs the stack trace.
 */
package company.shymap.utils;

import android.util.Log;

public class Logger {
	public static final String LOG_TAG = "Shymap";
	
	public static void d(String s) {
		Log.d(LOG_TAG, s);
	}
	
	public static void d(String s, Throwable e) {
		Log.d(LOG_TAG, s, e);
	}
	
	public static void v(String s) {
		Log.v(LOG_TAG, s);
	}
	
	public static void v(String s, Throwable e) {
		Log.v(LOG_TAG, s, e);
	}
	
	public static void i(String s) {
		Log.i(LOG_TAG, s);
	}
	
	public static void i(String s, Throwable e) {
		Log.i(LOG_TAG, s, e);
	}
	
	public static void w(String s) {
		Log.w(LOG_TAG, s);
	}
	
	public static void w(String s, Throwable e) {
		Log.w(LOG_TAG, s, e);
	}
	
	public static void e(String s) {
		Log.e(LOG_TAG, s);
	}
	
	public static void e(String s, Throwable e) {
		Log.e(LOG_TAG, s, e);
	}
}
