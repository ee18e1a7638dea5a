package ladybug.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** The formatting of elapsed times and numbers in the status fields and the log. */
public class FormatterTest
{
    @BeforeClass
    public static void english()
    {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void elapsedTimeRoundsToTenthsAndDropsPartsToFit()
    {
        assertEquals("1:02:03.4", Formatter.formatElapsedTime(3723400));
        assertEquals("0:00:01.3", Formatter.formatElapsedTime(1250));
        SimpleConsole c = new SimpleConsole();
        // Hours go first, then the tenths.
        assertEquals("62:03.4", Formatter.formatElapsedTime(c, 7, 3723400));
        assertEquals("62:03", Formatter.formatElapsedTime(c, 5, 3723400));
    }

    @Test
    public void elapsedTimeRoundingCarriesIntoTheMinutes()
    {
        // 59.9 s without tenths is a whole minute.
        assertEquals("1:00", Formatter.formatElapsedTime(new SimpleConsole(), 5, 59900));
    }

    @Test
    public void datesAndTimesTakeTheFormAskedForAndShortenToFit()
    {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 16, 15, 4, 5);
        Date d = c.getTime();
        assertEquals("Dec 16, 2026", Formatter.formatDate(d));
        assertEquals("12/16", Formatter.formatDate(d, false, false));
        assertEquals("12/16/26", Formatter.formatDate(new SimpleConsole(), 8, d));
        assertEquals("3:04 PM", Formatter.formatTime(d, false, false, true));
        // The log's form has no time zone; the widest form has.
        assertEquals("3:04:05 PM", Formatter.formatTime(d));
        assertEquals("3:04:05 PM", Formatter.formatTime(new SimpleConsole(), 11, d));
    }

    @Test
    public void scalarsAreGroupedUpToTwelveDigitsThenShortened()
    {
        assertEquals("1,234,567", Formatter.formatScalar(1234567L));
        assertEquals("1.234568e12", Formatter.formatScalar(1234567890123L));
        SimpleConsole c = new SimpleConsole();
        // The fixed-width form must be strictly narrower than the width.
        assertEquals("1,234,567", Formatter.formatScalar(c, 10, 1234567L));
        assertEquals("1.23e6", Formatter.formatScalar(c, 7, 1234567L));
    }
} // class FormatterTest
