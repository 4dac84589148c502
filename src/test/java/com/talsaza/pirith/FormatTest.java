/*
 * Checks the app's text helpers under Robolectric, each assertion a fixed input and the exact
 * result it must give. TimeFormatter turns seconds or milliseconds into clock text and byte counts
 * into download text and progress units. DateParser reads ISO-style dates and returns null for
 * anything it cannot parse.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.text.format.Formatter;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void clockTexts() {
        // 125 seconds is 2 minutes and 5 seconds; seconds are padded to two digits while minutes
        // are not.
        assertEquals("2:05", TimeFormatter.formatSeconds(125));
        // 125999 ms gives the same text as 125 s, so the part below a whole second is dropped
        // rather than rounded up.
        assertEquals("2:05", TimeFormatter.formatMillis(125999));
        assertEquals("0:00", TimeFormatter.formatMillis(0));
        // 3599 s is the largest value that stays in minutes:seconds form, shown as 59:59.
        assertEquals("59:59", TimeFormatter.formatSeconds(3599));
        // 3725 s is 1 h, 2 min and 5 s; from one hour on, the minutes are padded to two digits as
        // well.
        assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
        assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
    }

    @Test
    public void downloadTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // The expected texts are built with Android's own file size formatter, so they follow the
        // test locale's units.
        String done = Formatter.formatFileSize(context, 1500000);
        String total = Formatter.formatFileSize(context, 3000000);
        assertEquals("Downloading " + done + " of " + total,
                TimeFormatter.formatProgress(context, 1500000, 3000000, "Downloading %1$s of %2$s"));
        assertEquals("Downloading " + done, TimeFormatter.formatSize(context, 1500000, "Downloading %1$s"));
        // Progress units keep the ratio and fit a ProgressBar's int, even for files over 2 GB.
        assertEquals(2, TimeFormatter.toProgressUnits(2048));
        // 5 GiB divided by 1024 gives 5 MiB of units. Like 2048 giving 2, this shows that units
        // are bytes divided by 1024.
        assertEquals(5 * 1024 * 1024, TimeFormatter.toProgressUnits(5L * 1024 * 1024 * 1024));
    }

    @Test
    public void isoDates() {
        assertEquals(1367411400000L, DateParser.parse("2013-05-01T12:30:00Z").getTime());
        // An offset of +02:00 is taken away, so 14:30 local time is the same instant as 12:30Z in
        // the line above.
        assertEquals(1367411400000L, DateParser.parse("2013-05-01T14:30:00+02:00").getTime());
        // The fraction .250 adds 250 ms to the instant of 12:30:00Z.
        assertEquals(1367411400250L, DateParser.parse("2013-05-01T12:30:00.250Z").getTime());
        // A date with no time is checked through a local Calendar, so it stands for local midnight
        // and not for a UTC instant.
        assertLocalDate(DateParser.parse("2013-05-01"), 2013, Calendar.MAY, 1);
        // A year on its own parses to January 1 of that year.
        assertLocalDate(DateParser.parse("2013"), 2013, Calendar.JANUARY, 1);
    }

    @Test
    public void unparseableDatesAreNull() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        // A month name is not read. Month 13 and text that follows the date also make the whole
        // parse fail.
        assertNull(DateParser.parse("May 2013"));
        assertNull(DateParser.parse("2013-13-01"));
        assertNull(DateParser.parse("2013-05-01 extra"));
    }

    private static void assertLocalDate(Date date, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals(year, calendar.get(Calendar.YEAR));
        assertEquals(month, calendar.get(Calendar.MONTH));
        assertEquals(day, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
