/*
 * Formats a Calendar's date as year, month and day joined by hyphens, padding month and day below
 * 10 with a leading zero.
 */
package unnamed;

import java.util.Calendar;

/**
 * Date text for a calendar, as year-month-day with two-digit month and day.
 */
public final class DateFormatter {

    public static final String formatDate(Calendar c) {
        StringBuffer sb = new StringBuffer(10);
        sb.append(c.get(Calendar.YEAR));
        sb.append('-');
        // Calendar.MONTH counts from 0, so January is written 01.
        int month = c.get(Calendar.MONTH) + 1;
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        sb.append('-');
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        return sb.toString();
    }
}
