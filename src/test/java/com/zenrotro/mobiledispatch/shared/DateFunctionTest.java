package com.zenrotro.mobiledispatch.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

/** The date forms the parsers and the local store rest on. */
public class DateFunctionTest {
    @Test
    public void serviceDatesIgnoreFractionAndZoneAndUnparsableTextIsNull() {
        Date date = DateFunction.getDateFromService("2026-12-17 20:05:09");
        assertEquals(date, DateFunction.getDateFromService("2026-12-17T20:05:09.1234567-05:00"));
        assertNull(DateFunction.getDateFromService("anyType{}"));
        assertNull(DateFunction.getDateFromService(null));
    }

    @Test
    public void theLocalDatabaseFormRoundTrips() {
        Date date = DateFunction.getDateFromService("2026-12-17 20:05:09");
        assertEquals("12/17/2026 08:05:09 PM", DateFunction.getDateTime12HourDisplay(date));
        assertEquals(date, DateFunction.getDateTime12Hour("12/17/2026 08:05:09 PM"));
        assertNull(DateFunction.getDateTime12HourDisplay(null));
        assertNull(DateFunction.getDateTime12Hour(null));
    }
}
