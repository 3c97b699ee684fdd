/*
 * Turns a minute count into a localized short string, clamping negatives to 0 and truncating
 * fractions. For example, 135.7 becomes 2 hours 15 minutes via the hours-and-minutes format, and
 * 45 uses the minutes-only format.
 */
package ru.zenrenix.taxophone.payment.aggregator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class DurationFormatter {

    public static String formatDuration(double minutes) {

        if (minutes < 0) {
            minutes = 0;
        }

        int minutesInt = (int) minutes;

        int hours = minutesInt / 60;
        int mins = minutesInt % 60;

        if (hours > 0) {
            return String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_hours_minutes_abbr), hours, mins);
        } else {
            return String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_minutes_abbr), mins);
        }

    }
}
