/*
 * Checks the first dispatch's visit screen in two passes. On a first open, a visit starts with a
 * travel-begin time and no arrival. When it is reopened after Arrival, it shows the stored arrival
 * and disables the button, and there is still only one visit row.
 */
package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;

public class DispatchUITest extends AppTestBase {
    private static String text(DispatchUI dispatchUI, int nID) {
        return ((TextView) dispatchUI.findViewById(nID)).getText().toString();
    }

    @Test
    public void aNewVisitStartsAndAVisitUnderWayIsTakenUpAgain() {
        MenuUI menu = signIn("atech");
        DispatchUI first = openDispatch(menu, 0);
        assertTrue(text(first, R.id.DispatchLogTitle).startsWith("Visit - "));
        assertFalse(text(first, R.id.DispatchLogTravelBegin).isEmpty());
        assertEquals("", text(first, R.id.DispatchLogArrival));
        first.findViewById(R.id.bDispatchLogArrival).performClick();
        String sArrival = text(first, R.id.DispatchLogArrival);
        first.finish();

        // Clearing the shared fragment reference means the second screen cannot reuse the first
        // one's fragment, so the arrival it shows has come back from storage.
        Statics.current_dispatch_log_fragment = null;
        DispatchUI again = openDispatch(menu, 0);
        assertEquals(sArrival, text(again, R.id.DispatchLogArrival));
        assertFalse(again.findViewById(R.id.bDispatchLogArrival).isEnabled());
        assertEquals(1, countRows("DispatchLog", null));
    }
}
