package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The player's time labels: m:ss below an hour, h:mm:ss from an hour on.
 */
public class TimeFormatterTest {

    @Test
    public void formatsMinutesBelowAnHourAndHoursFromAnHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
