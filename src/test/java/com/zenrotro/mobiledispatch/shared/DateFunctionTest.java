/*
 * Checks DateFunction.getDateFromService: a T or a space between date and time gives the same
 * Date, and ksoap2's empty-element text or null gives null.
 */
package com.zenrotro.mobiledispatch.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

/** The service's date text, which every parser reads through DateFunction. */
public class DateFunctionTest {
    @Test
    public void serviceDatesTakeTOrSpaceAndUnparsableTextIsNull() {
        Date date = DateFunction.getDateFromService("2026-12-17 20:05:09");
        assertEquals(date, DateFunction.getDateFromService("2026-12-17T20:05:09"));
        assertNull(DateFunction.getDateFromService("anyType{}"));
        assertNull(DateFunction.getDateFromService(null));
    }
}
