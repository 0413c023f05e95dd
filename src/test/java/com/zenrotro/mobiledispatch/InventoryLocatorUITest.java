/*
 * Drives the inventory locator screen. A helper enters a vendor product ID and presses Search. The
 * tests then check the table of holders it builds, the dial intent that tapping a row starts, and
 * the toast shown for a row without a phone number. A last test checks the message for a part that
 * nobody holds.
 */
package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InventoryLocatorUITest extends AppTestBase {
    /**
     * Builds a new locator on each call, so every search starts from an empty screen; the result
     * may arrive after the click returns, which is why callers wait before reading it.
     */
    private InventoryLocatorUI search(String sVendorProductID) {
        InventoryLocatorUI locator = Robolectric.buildActivity(InventoryLocatorUI.class).setup().get();
        ((EditText) locator.findViewById(R.id.txtILVendorProductId)).setText(sVendorProductID);
        click(locator.findViewById(R.id.bInventoryLocatorSearch));
        return locator;
    }

    @Test
    public void locatedStockIsListedAndARowDialsItsLocation() {
        InventoryLocatorUI locator = search("TN-450");
        // The table is only looked up once it exists, because the search fills the screen after
        // the click.
        waitFor("the table", () -> locator.findViewById(R.id.inventory_locator_table) != null);
        TableLayout table = (TableLayout) locator.findViewById(R.id.inventory_locator_table);

        assertEquals(2, table.getChildCount());
        TableRow ann = (TableRow) table.getChildAt(0);
        assertEquals("Van 501 - Ann Tech", ((TextView) ann.getChildAt(0)).getText().toString());
        assertEquals("5", ((TextView) ann.getChildAt(7)).getText().toString());
        click(ann);
        Intent dial = shadowOf(locator.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:217-555-0101", dial.getDataString());

        // The second holder has no number, so tapping its row shows a toast and starts nothing,
        // which the null check on the next started activity confirms.
        click(table.getChildAt(1));
        assertEquals("No phone number is available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(locator.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPartNobodyHoldsGivesAMessage() {
        InventoryLocatorUI locator = search("XX-999");
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The part could not be located.", ShadowToast.getTextOfLatestToast());
    }
}
