/*
 * Turns dates, times, elapsed milliseconds and numbers into strings through the default-locale
 * java.text formats. Each call builds a fresh format object, so no state is shared between calls.
 * Overloads that take a Console and a width try a fixed sequence of ever shorter forms and return
 * the first whose length, as the Console reports it, fits. The last form in each sequence is
 * returned without being measured. Dates, times and elapsed times accept a length equal to width,
 * while numbers must be strictly shorter.
 */
package ladybug.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** A utility class for formatting various kinds of things.

<p>The methods of this class can be used to format some common types
of things.  For example, dates, times, elapsed times, numbers, etc.
</p>

*/
public class Formatter
{
    public static String formatDate(Date d)
    {
        return formatDate(d, true, true);
    }

    /**
     * Tries medium style with year, then short with year, then medium without year, then short
     * without year.
     */
    public static String formatDate(Console c, int width, Date d)
    {
        String result = formatDate(d, true, true);
        if (c.stringLength(result) <= width)
            return result;

        result = formatDate(d, false, true);
        if (c.stringLength(result) <= width)
            return result;

        result = formatDate(d, true, false);
        if (c.stringLength(result) <= width)
            return result;

        result = formatDate(d, false, false);
        return result;
    }

    /**
     * longForm picks MEDIUM over SHORT style; when the locale's format is not a SimpleDateFormat,
     * the year cannot be removed and giveYear has no effect.
     */
    public static String formatDate(Date d,
                                    boolean longForm,
                                    boolean giveYear)
    {
        int format;
        if (longForm)
            format = DateFormat.MEDIUM;
        else
            format = DateFormat.SHORT;
        
        DateFormat df = DateFormat.getDateInstance(format);
        if (!giveYear && df instanceof SimpleDateFormat)
            // Drops the year with the separator before it, or after it when the year comes first.
            ((SimpleDateFormat)df).applyPattern(((SimpleDateFormat)df).toPattern()
                                                .replaceAll("y+[^a-zA-Z']*|[^a-zA-Z']*y+", ""));
        return df.format(d);
    }

    public static String formatTime(Date d)
    {
        return formatTime(d, true, false, false);
    }

    /**
     * Goes from the most detailed flag combination to the least; which fields actually appear
     * depends on the locale's pattern for the style each combination selects.
     */
    public static String formatTime(Console c, int width, Date d)
    {
        String result = formatTime(d, true, true, true);
        if (c.stringLength(result) <= width)
            return result;

        result = formatTime(d, true, true, false);
        if (c.stringLength(result) <= width)
            return result;

        result = formatTime(d, true, false, false);
        if (c.stringLength(result) <= width)
            return result;

        result = formatTime(d, false, false, false);
        return result;
    }

    public static String formatTime(Date d,
                                    boolean longForm,
                                    boolean showSecs,
                                    boolean showAmPm)
    {
        // The flags only choose a style: long with seconds gives LONG, short with AM/PM gives
        // SHORT, and the other two combinations both give MEDIUM.
        int format;
        if (longForm)
            if (showSecs)
                format = DateFormat.LONG;
            else
                format = DateFormat.MEDIUM;
        else
            if (showAmPm)
                format = DateFormat.SHORT;
            else
                format = DateFormat.MEDIUM;

        DateFormat df = DateFormat.getTimeInstance(format);
        // The zone comes from a default Calendar, so times print in the JVM default time zone.
        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        df.setTimeZone(tz);
        return df.format(d);
    }


    public static String formatElapsedTime(long millis)
    {
        return formatElapsedTime(millis, true, true, true, true);
    }

    /**
     * Traced for 3,723,400 ms, the fallbacks give "1:02:03.4", then "62:03.4" with minutes
     * unwrapped, then "62:03", and finally whole seconds "3723".
     */
    public static String formatElapsedTime(Console c, int width,
                                            long millis)
    {
        String et = formatElapsedTime(millis, true, true, true, true);
        if (c.stringLength(et) <= width)
            return et;

        et = formatElapsedTime(millis, false, true, true, true);
        if (c.stringLength(et) <= width)
            return et;

        et = formatElapsedTime(millis, false, true, true, false);
        if (c.stringLength(et) <= width)
            return et;

        et = formatElapsedTime(millis, false, false, true, false);
        return et;
    }

    /**
     * Enabled parts are appended from largest to smallest, and hours end the string when minutes
     * are off, as minutes do when seconds are off. The part that ends the string takes the tenths
     * as its decimal when showFraction is set. The leading part is not wrapped, while later ones
     * are taken modulo 60 and padded, so 3,723,400 ms with all flags gives "1:02:03.4".
     */
    public static String formatElapsedTime(long millis,
                                            boolean showHours,
                                            boolean showMinutes,
                                            boolean showSeconds,
                                            boolean showFraction)
    {
        String et = "";

        // Rounds milliseconds to the nearest tenth of a second: 59,950 ms gives 600.
        int deciseconds = (int)((millis + 50)/100);
        // Without tenths, the last part shown (minutes, or seconds) is rounded here already, so
        // that it carries into the parts before it: 59.9 s gives "1:00", not "0:00".
        if (!showFraction)
            if (showMinutes && !showSeconds)
                deciseconds = (deciseconds + 300)/600*600;
            else if (showMinutes || !showHours)
                deciseconds = (deciseconds + 5)/10*10;
        int seconds = deciseconds/10;
        int minutes = seconds/60;
        int hours = minutes/60;

        if (showHours)
            if (!showMinutes)
            {
                // The rounding above skips the hours-only case, so whole hours are rounded here
                // instead.
                if (!showFraction)
                    hours = (minutes + 30)/60;
                et = String.valueOf(hours);
                if (showFraction)
                {
                    // A tenth of an hour is 3600 deciseconds: 5,400,000 ms gives 54000 and hours
                    // 1, so frac is (54000 - 36000)/3600 = 5, giving "1.5".
                    int frac = (deciseconds - hours*60*60*10)/3600;
                    et = et + "." + frac;
                }
                return et;
            }
            else
            {
                et = hours + ":";
            }

        if (showMinutes)
            if (!showSeconds)
            {
                if (!showFraction)
                    minutes = (seconds + 30)/60;
                if (showHours)
                    et = et + twoDigits(minutes % 60);
                else
                    et = et + minutes;
                if (showFraction)
                {
                    // A tenth of a minute is 60 deciseconds: 90,000 ms gives 900 and minutes 1, so
                    // frac is (900 - 600)/60 = 5, giving "1.5".
                    int frac = (deciseconds - minutes*60*10)/60;
                    et = et + "." + frac;
                }
                return et;
            }
            else
            {
                if (showHours)
                    et = et + twoDigits(minutes % 60) + ":";
                else
                    et = et + minutes + ":";
            }

        if (!showFraction)
            seconds = (deciseconds + 5)/10;
        if (showMinutes)
            et = et + twoDigits(seconds % 60);
        else
            et = et + seconds;
        if (showFraction)
        {
            et = et + "." + deciseconds % 10;
        }

        return et;
    }

    public static String formatScalar(Number n)
    {
        // Values beyond the long range take the double overload; all others are truncated by
        // longValue, so 2.7 prints as "2".
        if (n.doubleValue() > Long.MAX_VALUE)
            return formatScalar(n.doubleValue());
        return formatScalar(n.longValue());
    }

    /**
     * Up to 12 digits, the number prints in full with grouping; longer values become a mantissa
     * with at most six fraction digits plus "e" and the exponent, e.g. 1,234,567,890,123 gives
     * "1.234568e12".
     */
    public static String formatScalar(long n)
    {
        NumberFormat nf = NumberFormat.getNumberInstance();
        String result;

        // Counts digits by dividing by ten until the value is below ten; zero and negative values
        // count as one digit, so they take the grouped path.
        int numDigits = 1;
        for (double x = n; x >= 10.0; x /= 10.0)
            numDigits++;

        if (numDigits <= 12)
        {
            nf.setGroupingUsed(true);
            result = nf.format(n);
            return result;
        }

        double normalized = n;
        String exp = "e" + String.valueOf(numDigits - 1);
        for (int i = 1; i < numDigits; i++)
            normalized /= 10.0;

        nf.setMaximumFractionDigits(6);
        result = nf.format(normalized) + exp;
        return result;
    }

    /**
     * Uses the same digit count and mantissa scheme as the long overload; below 13 digits, the
     * number format's default fraction-digit limit applies.
     */
    public static String formatScalar(double n)
    {
        NumberFormat nf = NumberFormat.getNumberInstance();
        String result;

        int numDigits = 1;
        for (double x = n; x >= 10.0; x /= 10.0)
            numDigits++;

        if (numDigits <= 12)
        {
            nf.setGroupingUsed(true);
            result = nf.format(n);
            return result;
        }

        double normalized = n;
        String exp = "e" + String.valueOf(numDigits - 1);
        for (int i = 1; i < numDigits; i++)
            normalized /= 10.0;

        nf.setMaximumFractionDigits(6);
        result = nf.format(normalized) + exp;
        return result;
    }

    /**
     * Always goes through longValue, so any fraction is dropped and large values are not routed to
     * the double overload.
     */
    public static String formatScalar(Console c, int width, Number n)
    {
        return formatScalar(c, width, n.longValue());
    }

    /**
     * Keeps the grouped form if it is shorter than width; otherwise it drops mantissa fraction
     * digits one at a time until the result fits. For example, 12,345,678 with width 9 gives
     * "12,345,678", which is too long at 10 characters; it has 8 digits and exponent e7, and the
     * first try with 4 fraction digits, "1.2346e7", fits.
     */
    public static String formatScalar(Console c, int width, double n)
    {
        NumberFormat nf = NumberFormat.getNumberInstance();
        String num;
        nf.setGroupingUsed(true);
        num = nf.format(n);
        if (c.stringLength(num) < width)
            return num;

        int numDigits = 1;
        double normalized;

        for (normalized = n; normalized >= 10.0; normalized /= 10.0)
            numDigits++;
        
        String exp = "e" + String.valueOf(numDigits - 1);

        int digits;
        // The first try allows numDigits - 4 fraction digits, fixed at 10 from 14 digits on; with
        // four digits or fewer this is zero or less and the loop is skipped.
        if (numDigits < 14)
        {
            digits = numDigits - 4;
        }
        else
        {
            digits = 10;
        }
        
        for ( ; digits > 0; digits--)
        {
            nf.setMaximumFractionDigits(digits);
            num = nf.format(normalized) + exp;
            if (c.stringLength(num) < width)
                return num;
        }

        // If no try fit, the mantissa is rounded to an integer and returned whatever its length.
        nf.setMaximumFractionDigits(0);
        return nf.format(normalized) + exp;
    }

    public static String formatScalar(Console c, int width, long n)
    {
        NumberFormat nf = NumberFormat.getNumberInstance();
        String num;
        nf.setGroupingUsed(true);
        num = nf.format(n);
        if (c.stringLength(num) < width)
            return num;

        int numDigits = 1;
        double normalized;

        for (normalized = n; normalized >= 10.0; normalized /= 10.0)
            numDigits++;
        
        String exp = "e" + String.valueOf(numDigits - 1);

        int digits;
        if (numDigits < 14)
        {
            digits = numDigits - 4;
        }
        else
        {
            digits = 10;
        }
        
        for ( ; digits > 0; digits--)
        {
            nf.setMaximumFractionDigits(digits);
            num = nf.format(normalized) + exp;
            if (c.stringLength(num) < width)
                return num;
        }

        nf.setMaximumFractionDigits(0);
        return nf.format(normalized) + exp;
    }

    /**
     * Pads values below 10 with a leading zero, so 7 gives "07".
     */
    public static String twoDigits(int i)
    {
        String s;
        if (i < 10)
            s = "0" + i;
        else
            s = Integer.toString(i);

        return s;
    }
}
