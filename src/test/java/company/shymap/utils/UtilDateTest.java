/*
 * Checks UtilDate.formatDateHistory against the current clock. 2 hours ago is TODAY, 30 hours ago
 * is YESTERDAY and 50 hours ago is "2 days ago". 100 hours ago is a "d MMM" date, 30 hours ahead
 * is that date plus " (next day)", and a string that doesn't parse gives null.
 */
package company.shymap.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilDateTest {

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void historyDayLabelsCountWholeDaysFromNow() {
        long now = System.currentTimeMillis();
        assertEquals("TODAY", UtilDate.formatDateHistory(new Date(now - 2 * HOUR)));
        assertEquals("YESTERDAY", UtilDate.formatDateHistory(new Date(now - 30 * HOUR)));
        assertEquals("2 days ago", UtilDate.formatDateHistory(new Date(now - 50 * HOUR)));
        Date older = new Date(now - 100 * HOUR);
        // The expected text comes from the same default-locale pattern, so the check holds in any
        // locale.
        assertEquals(new SimpleDateFormat("d MMM").format(older), UtilDate.formatDateHistory(older));
        Date nextDay = new Date(now + 30 * HOUR);
        assertEquals(new SimpleDateFormat("d MMM").format(nextDay) + " (next day)", UtilDate.formatDateHistory(nextDay));
        assertEquals(null, UtilDate.formatDateHistory("not a date"));
    }
}
