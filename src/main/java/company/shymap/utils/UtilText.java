/*
 * Formats distances, counts, durations, online status and phone numbers into display text, and
 * wires a live character counter to an input field. Every method except setupInputTextCounter is a
 * stateless static conversion. setupInputTextCounter attaches a TextWatcher that keeps updating
 * the counter after each edit. formatOnlineTime relies on UtilDate for its relative phrase.
 */
package company.shymap.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class UtilText {

	public static void setupInputTextCounter(final EditText input, final TextView counter, final int maxLength) {
		// Set once up front because the watcher only fires on later edits. The count is only
		// displayed and is not enforced against maxLength.
		counter.setText(input.getText().length() + "/" + maxLength);
		
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				counter.setText(s.length() + "/" + maxLength);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * Input is in metres: 50.7 gives "50 m", 1500 gives "1.5 km", and 15300 gives "15 km",
	 * truncated rather than rounded.
	 */
	public static String formatDistance(Double distance) {
		String result = "";
		
		if(distance == null) {
			return result;
		}
		
		if(distance < 100) {
			// Ex: 50 m
			result = Integer.toString((int) distance.doubleValue()) + " m";
		} else if(distance < 10000) {
			// Ex: 1.5 km
			result = new DecimalFormat("#0.0").format(distance / 1000) + " km";
		} else {
			// Ex: 15 km
			result = Integer.toString((int) (distance / 1000)) + " km";
		}
		
		return result;
	}
	
	/**
	 * Uses integer division, which truncates, so 1999 gives "1K" and 2500000 gives "2M".
	 */
	public static String formatReadercount(int readercount) {
		String result = "";
		
		if(readercount < 1000) {
			// Ex: 500
			result = Integer.toString(readercount);
		} else if(readercount < 1000000) {
			// Ex: 1K
			result = Integer.toString(readercount / 1000) + "K";
		} else {
			// Ex: 1M
			result = Integer.toString(readercount / 1000000) + "M";
		}
		
		return result;
	}
	
	public static String formatThousand(long x) {
		return String.format("%,d", x);
	}
	
	public static String formatHourMinuteSecond(Double sec) {
		return sec == null ? "" : formatHourMinuteSecond(sec.doubleValue());
	}
	
	public static String formatHourMinuteSecond(double sec) {
		int targetSec = (int)sec;
		
		int h, m, s;
		String timeResult = "";
		
		// 3725 s gives h=1, m=2, s=5, shown as "01:02:05"; with no hours, 125 s shows as "2:05".
		// The int cast drops fractions of a second.
		h = targetSec/3600;
		m = targetSec%3600/60;
		s = targetSec%60;
		
		if(h == 0) {
			timeResult = String.format("%d:%02d", m, s);
		} else {
			timeResult = String.format("%02d:%02d:%02d", h, m, s);
		}
		
		return timeResult;
	}

	public static String formatOnlineTime(Boolean isOnline, Date lastLogin) {
		String onlineTimeStr = "";
		if((isOnline != null) && isOnline.booleanValue()) {
			onlineTimeStr = "Online";
		} else if(lastLogin != null) {
			onlineTimeStr = "Since " + UtilDate.formatTimeContactFriend(lastLogin);
		}
		return onlineTimeStr;
	}
	
	/**
	 * rawNumber must be non-null. Dashes are removed first, then anything other than digits with
	 * an optional leading + returns null, which also covers "". With countryCode "33", "+33612"
	 * gives "33612", "0612" gives "33612", and "33612" stays as it is.
	 */
	public static String standardizePhoneNumber(String rawNumber, String countryCode) {
		String resultStr = null;
		
		rawNumber = rawNumber.replace("-", "");
		
		// Check if is valid phone number
		boolean isDigitString = Pattern.matches("^\\+?\\d+$", rawNumber);
		
		if(isDigitString) {
			if(rawNumber.charAt(0) == '+') {
				resultStr = rawNumber.substring(1);
			} else {
				if(rawNumber.charAt(0) == '0') {
					rawNumber = rawNumber.substring(1);
				}
				
				if(rawNumber.indexOf(countryCode) == 0) {
					resultStr = rawNumber;
				} else {
					resultStr = countryCode + rawNumber;
				}
			}
		}
		
		return resultStr;
	}
}
