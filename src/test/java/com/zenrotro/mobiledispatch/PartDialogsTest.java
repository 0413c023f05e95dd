/*
 * Each test opens the first visit and drives a dialog through its views. It then checks the
 * in-memory car stock, the visit's parts list and the local database rows, pressing Pause or
 * Arrival before counting rows. Helpers fill the add-part dialog, read a car-stock quantity by
 * inventory status ID, and press keys on a dialog with an optional hold. A hold past the
 * long-press timeout is what turns an order into a removal. The last test carries a removed order
 * through completion and checks what the server received.
 */
package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrotro.mobiledispatch.datamodel.InventoryDB;
import com.zenrotro.mobiledispatch.shared.BarcodeReader;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.ErpServer;

/** The part dialogs of a visit: add a part from car stock, scan one, order parts. */
public class PartDialogsTest extends AppTestBase {
    /**
     * Warranty is always set to No, so parts saved through this dialog carry Warranty N; the
     * caller still has to press Search before Save.
     */
    private Dialog openAddPart(DispatchLogFragment fragment, String sVendorProductID, String sQuantity) throws Exception {
        chooseMenuItem(fragment, R.id.miDispatchLogAddPart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.DispatchPartVendorProductID)).setText(sVendorProductID);
        ((EditText) dialog.findViewById(R.id.DispatchPartQty)).setText(sQuantity);
        ((RadioButton) dialog.findViewById(R.id.DispatchPartWarrantyNo)).setChecked(true);
        return dialog;
    }

    /**
     * Reads the shared car-stock list, not the database, so a change made by the dialog shows at
     * once without pausing the visit.
     */
    private static int carStock(int nInventoryStatusID) {
        for (InventoryDB inventory : Statics.CarStock) {
            if (inventory.getInventoryStatusID() == nInventoryStatusID) {
                return inventory.getQuantityOnHand();
            }
        }
        // An unknown status ID fails the test, with that ID as the message, instead of returning a
        // count.
        throw new AssertionError(nInventoryStatusID);
    }

    @Test
    public void addPartFromCarStockSavesItAndDecreasesTheCarStock() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = openAddPart(fragment, "TN-450", "2");
        // Search comes before Save: it looks up the catalog entry whose description is checked
        // next.
        click(dialog.findViewById(R.id.bDispatchPartSearch));
        assertEquals("Toner Cartridge Black", ((TextView) dialog.findViewById(R.id.DispatchPartCatalogDescription)).getText().toString());
        View bCancel = dialog.findViewById(R.id.bDispatchPartCancel);
        // Cancel must be laid out with a width and end inside its parent, so neither button is
        // pushed off the dialog.
        assertTrue(bCancel.getWidth() > 0 && bCancel.getRight() <= ((View) bCancel.getParent()).getWidth());
        assertTrue(dialog.findViewById(R.id.bDispatchPartSave).getWidth() > 0);
        click(dialog.findViewById(R.id.bDispatchPartSave));

        assertFalse(dialog.isShowing());
        // Taking two from status 80001 leaves three, so that line held five before the save.
        assertEquals(3, carStock(80001));
        assertEquals(1, ((ListView) fragment.getView().findViewById(R.id.lvDispatchLogParts)).getChildCount());
        // Pause stores the visit, after which the part row can be found with catalog 7001,
        // quantity 2, status 80001 and warranty N.
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND Quantity = ? AND InventoryStatusID = ? AND Warranty = ?", "7001", "2", "80001", "N"));
    }

    @Test
    public void addPartChecksItsFieldsTheCatalogAndTheCarStock() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = openAddPart(fragment, "", "1");
        View bSearch = dialog.findViewById(R.id.bDispatchPartSearch);
        click(bSearch);
        // With the product ID empty, Search only marks its label red.
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.DispatchPartVendorProductLabel)).getCurrentTextColor());

        ((EditText) dialog.findViewById(R.id.DispatchPartVendorProductID)).setText("TN-450");
        ((EditText) dialog.findViewById(R.id.DispatchPartQty)).setText("");
        click(bSearch);
        // Only the failing field's label is red: now the quantity is empty, and the product label
        // is back to black because it has been filled.
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.DispatchPartQtyLabel)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) dialog.findViewById(R.id.DispatchPartVendorProductLabel)).getCurrentTextColor());

        ((EditText) dialog.findViewById(R.id.DispatchPartVendorProductID)).setText("XX-999");
        ((EditText) dialog.findViewById(R.id.DispatchPartQty)).setText("1");
        click(bSearch);
        assertEquals("Item not found in Master Catalog. Please try again.", ShadowToast.getTextOfLatestToast());
        // An unknown product leaves Save disabled, so nothing can be saved without a catalog
        // match.
        assertFalse(dialog.findViewById(R.id.bDispatchPartSave).isEnabled());
        // In the catalog but not in Ann's car: there is nothing to take, so Save stays off.
        ((EditText) dialog.findViewById(R.id.DispatchPartVendorProductID)).setText("DR-420");
        click(bSearch);
        assertEquals("Drum Unit", ((TextView) dialog.findViewById(R.id.DispatchPartCatalogDescription)).getText().toString());
        assertFalse(dialog.findViewById(R.id.bDispatchPartSave).isEnabled());
        click(dialog.findViewById(R.id.bDispatchPartCancel));
        assertFalse(dialog.isShowing());
        assertEquals(0, ((ListView) fragment.getView().findViewById(R.id.lvDispatchLogParts)).getCount());
        // A new dialog is needed because the last one was cancelled and closed.
        dialog = openAddPart(fragment, "", "1");
        bSearch = dialog.findViewById(R.id.bDispatchPartSearch);

        // More than the car holds: the part takes what is there.
        ((EditText) dialog.findViewById(R.id.DispatchPartVendorProductID)).setText("TN-450");
        ((EditText) dialog.findViewById(R.id.DispatchPartQty)).setText("9");
        click(bSearch);
        click(dialog.findViewById(R.id.bDispatchPartSave));
        // The line ends at zero rather than at a negative count, whatever quantity was typed.
        assertEquals(0, carStock(80001));
    }

    @Test
    public void anOldNumberOfSeveralPartsOffersAChoice() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = openAddPart(fragment, "FU-100", "1");
        click(dialog.findViewById(R.id.bDispatchPartSearch));

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The old number matches two catalog parts, so a chooser lists both before the dialog is
        // filled.
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        click(chooser.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Fuser Assembly 120V", ((TextView) dialog.findViewById(R.id.DispatchPartCatalogDescription)).getText().toString());
        // The chosen 120V part is not in the car, so Save stays off, just as for the drum unit
        // above.
        assertFalse(dialog.findViewById(R.id.bDispatchPartSave).isEnabled());

        shadowOf(chooser).clickOnItem(0);
        // Picking the first entry instead fills the dialog with the part the car holds; saving one
        // of it leaves status 80002 at zero.
        click(chooser.getButton(DialogInterface.BUTTON_POSITIVE));
        click(dialog.findViewById(R.id.bDispatchPartSave));
        assertEquals(0, carStock(80002));
    }

    @Test
    public void aScannedCodeFillsTheAddPartDialog() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = openAddPart(fragment, "", "1");
        // Scan starts the barcode screen, and the test builds that screen from the started intent
        // as the system would.
        click(dialog.findViewById(R.id.bDispatchPartScan));
        BarcodeReader reader = Robolectric.buildActivity(BarcodeReader.class,
                shadowOf(fragment.getActivity()).getNextStartedActivity()).setup().get();
        EditText scanned = (EditText) reader.findViewById(R.id.txtScannedCode);
        // Down and up together make one Enter press on an empty field: it gives exactly one toast
        // and leaves the reader open.
        scanned.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        scanned.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("Nothing was scanned. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(reader.isFinishing());

        scanned.setText("DR-420");
        // Done with a code closes the reader and puts the code into the add-part dialog's product
        // field.
        scanned.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(reader.isFinishing());
        assertEquals("DR-420", ((EditText) dialog.findViewById(R.id.DispatchPartVendorProductID)).getText().toString());
    }

    @Test
    public void partsOrderFiltersCountsUpAndSavesOnOrderParts() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        chooseMenuItem(fragment, R.id.miDispatchLogPartBackorder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView catalog = (ListView) dialog.findViewById(R.id.list_log_parts_order);
        // The order list starts with the whole catalog of five parts; typing a product ID narrows
        // it.
        assertEquals(5, catalog.getCount());
        ((EditText) dialog.findViewById(R.id.PartsOrderVendorProductId)).setText("DR-420");
        // The filter applies after the text changes, so the count is awaited rather than read at
        // once.
        waitFor("the filter", () -> catalog.getCount() == 1);
        shadowOf(catalog).performItemClick(0);
        shadowOf(catalog).performItemClick(0);
        // Each tap on a catalog row adds one, so two taps show a quantity of 2.
        assertEquals("2", ((TextView) catalog.getChildAt(0).findViewById(R.id.catalog_quantity)).getText().toString());
        click(dialog.findViewById(R.id.bDispatchLogPartOrderSave));
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));
        // The ordered part is stored with OnOrder Y and quantity 2, not deleted, and it is the
        // only line in the visit's parts list.
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND Quantity = ? AND OnOrder = ? AND DeleteRow = ?", "7002", "2", "Y", "N"));
        assertEquals(1, ((ListView) fragment.getView().findViewById(R.id.lvDispatchLogParts)).getCount());

        // TN-450 on order and then one from car stock too: counting up and removing act on the ordered line alone.
        orderFilteredPart(fragment, "TN450", 0);
        dialog = openAddPart(fragment, "TN-450", "1");
        click(dialog.findViewById(R.id.bDispatchPartSearch));
        click(dialog.findViewById(R.id.bDispatchPartSave));
        orderFilteredPart(fragment, "TN-450", 0);
        // Row 1 is the ordered line: the second order lifts it to 2, while the car-stock line
        // added in between keeps its own quantity.
        View orderedRow = ((ListView) fragment.getView().findViewById(R.id.lvDispatchLogParts)).getChildAt(1);
        assertEquals("2", ((TextView) orderedRow.findViewById(R.id.dprQuantity)).getText().toString());
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND Quantity = ? AND OnOrder = ?", "7001", "2", "Y"));
        // Holding Enter past the long-press timeout removes the ordered line. It is kept as a row
        // with DeleteRow Y, and the car-stock line stays at quantity 1, not on order.
        orderFilteredPart(fragment, "TN-450", ViewConfiguration.getLongPressTimeout() + 100);
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND Quantity = ? AND OnOrder = ? AND DeleteRow = ?", "7001", "1", "N", "N"));
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND OnOrder = ? AND DeleteRow = ?", "7001", "Y", "Y"));
    }

    /** Opens the parts order, filters it down to one part, presses Enter on it for that long and saves. */
    private static void orderFilteredPart(DispatchLogFragment fragment, String sFilter, long nHeldMillis) throws Exception {
        chooseMenuItem(fragment, R.id.miDispatchLogPartBackorder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView catalog = (ListView) dialog.findViewById(R.id.list_log_parts_order);
        ((EditText) dialog.findViewById(R.id.PartsOrderVendorProductId)).setText(sFilter);
        waitFor("the filter", () -> catalog.getCount() == 1);
        // The list needs focus so the Enter sent to the dialog's window reaches the single
        // filtered row.
        catalog.requestFocus();
        pressKey(dialog, KeyEvent.KEYCODE_ENTER, nHeldMillis);
        click(dialog.findViewById(R.id.bDispatchLogPartOrderSave));
    }

    /** Opens the parts order and goes down to its third part, the 110V fuser, with a keyboard's arrow keys. */
    private static Dialog openPartsOrderAtTheThirdPart(DispatchLogFragment fragment) throws Exception {
        chooseMenuItem(fragment, R.id.miDispatchLogPartBackorder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.list_log_parts_order).requestFocus();
        // Two presses down from the first row select the third, which is catalog 7003 in the test
        // below.
        pressKey(dialog, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        pressKey(dialog, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        return dialog;
    }

    private static void pressKey(Dialog dialog, int nKeyCode, long nHeldMillis) {
        View window = dialog.getWindow().getDecorView();
        // Advancing the main looper by the hold time runs any delayed task due in that span. That
        // is how a hold longer than the long-press timeout becomes a long press; with zero, only
        // tasks already due run.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, nKeyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nHeldMillis));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, nKeyCode));
        // Idling after the release lets the key-up's handlers finish before the caller reads or
        // saves the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPartRemovedFromTheOrderIsUploadedAsDeleted() throws Exception {
        // Enter orders the selected part, a long Enter removes it; the list has scrolled to show the next part.
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = openPartsOrderAtTheThirdPart(fragment);
        pressKey(dialog, KeyEvent.KEYCODE_ENTER, 0);
        click(dialog.findViewById(R.id.bDispatchLogPartOrderSave));
        // Arrival stores the order, so a row with OnOrder Y exists before the part is removed.
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND OnOrder = ?", "7003", "Y"));

        dialog = openPartsOrderAtTheThirdPart(fragment);
        pressKey(dialog, KeyEvent.KEYCODE_ENTER, ViewConfiguration.getLongPressTimeout() + 100);
        click(dialog.findViewById(R.id.bDispatchLogPartOrderSave));
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));
        // The removed part is not erased but kept with DeleteRow Y, so it is still there when the
        // visit is uploaded.
        assertEquals(1, countRows("DispatchLogPart", "CatalogID = ? AND DeleteRow = ?", "7003", "Y"));

        // A solution and the mileage are filled in before completing with option 2, and the test
        // then waits for the upload to finish.
        toggleSolutions(fragment, 0);
        setMileage(fragment, "10", "20");
        complete(fragment, 2);
        waitForUpload(fragment);

        // The server's dispatch 1001 holds the uploaded visit as its first log. The removed part
        // leaves its Parts empty, status 3 is sent, and the dispatch stays open.
        ErpServer.Record visit = standIns.erp.find("tblDispatch", "ServerKeyID", 1001).child("DispatchLogs").children.get(0);
        assertTrue(visit.child("Parts").children.isEmpty());
        assertEquals("3", visit.get("StatusID"));
        assertEquals("false", standIns.erp.find("tblDispatch", "ServerKeyID", 1001).get("Closed"));
    }
}
