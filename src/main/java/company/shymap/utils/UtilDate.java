/*
 * Turns Date values into display strings for different screens, and labels dates by their age
 * relative to the current clock. Fixed patterns go through a new SimpleDateFormat on each call,
 * and relative phrases go through PrettyTime. Several methods choose between the two by checking
 * whether the date falls on today's year and day of year. isToday and the formatDateHistory pair
 * instead count whole 24-hour spans between now and the date, and their String overloads first
 * parse yyyy-MM-dd text to local midnight before delegating.
 */
package company.shymap.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.ocpsoft.prettytime.PrettyTime;

public class UtilDate {
	
	/*===== Format Date =====*/
	
	public static String formatDateOnly(Date date) {
		//* format date -> yyyy-MM-dd
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * Same day means the year and day-of-year match in the default time zone, so 23.59 yesterday
	 * already shows as d/M, e.g. "5/3". A null date yields "".
	 */
	public static String formatTimeThread(Date date) {
		//* today --> HH.mm || other day --> d/M
		String resultDateFormat = "";
		
		if (date != null) {
			Calendar calTime = Calendar.getInstance();
			Calendar calExp = Calendar.getInstance();
			calExp.setTime(date);
			
			if (calTime.get(Calendar.YEAR) == calExp.get(Calendar.YEAR) && 
					calTime.get(Calendar.DAY_OF_YEAR) == calExp.get(Calendar.DAY_OF_YEAR)) { // today
				resultDateFormat = new SimpleDateFormat("HH.mm").format(date);
			} else {
				resultDateFormat = new SimpleDateFormat("d/M").format(date);
			}
		}
		
		return resultDateFormat;
	}
	
	public static String formatTimeContactFriend(Date date) {
		//* x minutes ago
		return (date == null) ? "" : new PrettyTime().format(date);
	}
	
	public static String formatDateTimeline(Date date) {
		//* format date -> EEEE, d MMM yyyy
		return (date == null) ? "" : new SimpleDateFormat("EEEE, d MMM yyyy").format(date);
	}
	
	public static String formatTimeTimeline(Date date) {
		//* format time -> HH.mm
		return (date == null) ? "" : new SimpleDateFormat("HH.mm").format(date);
	}
	
	public static String formatTimeActivityUser(Date date) {
		//* format date -> d MMM yyyy HH.mm
		return (date == null) ? "" : new SimpleDateFormat("d MMM yyyy HH.mm").format(date);
	}
	
	/**
	 * Uses the same same-day test as formatTimeThread, so the switch from relative text to dated
	 * text happens at local midnight, not after 24 hours.
	 */
	public static String formatTimeNewsComment(Date date) {
		//* today -> x minutes ago || other day -> d/M HH.mm
		String resultDateFormat = "";
		
		if (date != null) {
			Calendar calTime = Calendar.getInstance();
			Calendar calExp = Calendar.getInstance();
			calExp.setTime(date);
			
			if (calTime.get(Calendar.YEAR) == calExp.get(Calendar.YEAR) && 
					calTime.get(Calendar.DAY_OF_YEAR) == calExp.get(Calendar.DAY_OF_YEAR)) { // today
				resultDateFormat = new PrettyTime().format(date);
			} else {
				resultDateFormat = new SimpleDateFormat("d/M HH.mm").format(date);
			}
		}
		
		return resultDateFormat;
	}
	
	/**
	 * Both today's dates and null give "", so an empty result does not tell the two apart.
	 */
	public static String formatDateMessage(Date date) {
		//* today -> "" || other day -> d MMM
		String resultDateFormat = "";
		
		if (date != null) {
			Calendar calTime = Calendar.getInstance();
			Calendar calExp = Calendar.getInstance();
			calExp.setTime(date);
			
			if (calTime.get(Calendar.YEAR) == calExp.get(Calendar.YEAR) && 
					calTime.get(Calendar.DAY_OF_YEAR) == calExp.get(Calendar.DAY_OF_YEAR)) { // today
				resultDateFormat = "";
			} else {
				resultDateFormat = new SimpleDateFormat("d MMM").format(date);
			}
		}
		
		return resultDateFormat;
	}
	
	public static String formatTimeMessage(Date date) {
		//* format time -> HH.mm
		return (date == null) ? "" : new SimpleDateFormat("HH.mm").format(date);
	}

	
	/**
	 * Parses to local midnight and hands the result to isToday. On a parse failure it prints the
	 * stack trace and returns false, so malformed input reads as not today.
	 */
	public static boolean isTodayDate(String localDate) {
		boolean result = false;
		try {
			String dateParts[] = { "yyyy-MM-dd" };
			Date localDateDate = DateUtils.parseDate(localDate, dateParts);
			result = isToday(localDateDate);
		} catch (ParseException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public static boolean isToday(Date date) {
		Calendar now = Calendar.getInstance();
		
		Calendar expire = Calendar.getInstance();
		expire.setTime(date);
		
		// Counts whole 24-hour spans, truncated by integer division. At 15.00, today's midnight is
		// 54000 s back and gives 0, and yesterday's midnight is 140400 s back and gives 1.
		long diffDay = ((now.getTimeInMillis() - expire.getTimeInMillis()) / 1000) / 86400;
		
		// today
		if (diffDay == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null rather than "" when the text is not yyyy-MM-dd, after printing the stack trace.
	 */
	public static String formatDateHistory(String localDate) {
		try {
			String dateParts[] = { "yyyy-MM-dd" };
			Date localDateDate = DateUtils.parseDate(localDate, dateParts);
			return formatDateHistory(localDateDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String formatDateHistory(Date date) {
		Calendar now = Calendar.getInstance();
		
		Calendar expire = Calendar.getInstance();
		expire.setTime(date);
		
		// Uses the same span count as isToday, so labels move in 24-hour steps: 30 hours back
		// gives 1, which is "YESTERDAY". A value of -1 means one to two days ahead. Any other
		// value falls through to plain "d MMM".
		long diffDay = ((now.getTimeInMillis() - expire.getTimeInMillis()) / 1000) / 86400;
		
		String result = "";
		
		if (diffDay == 0) {
			// today
			result = "TODAY";
		} else if (diffDay == 1) {
			result = "YESTERDAY";
		} else if (diffDay == 2) {
			result = "2 days ago";
		} else if (diffDay == -1) {
			result = new SimpleDateFormat("d MMM").format(date) + " (next day)";
		} else {
			result = new SimpleDateFormat("d MMM").format(date);
		}
		
		return result;
	}
	
	public static String formatTimeHistory(Date time) {
		//* Example: 16.00
		return new SimpleDateFormat("HH.mm").format(time);
	}
}
