/*
 * Each test opens a visit, triggers one menu item, and then checks the screen, the toasts and the
 * rows in the local database, pressing Pause or Arrival before counting. Meter readings go through
 * a helper that fills the first meter's row in the meter dialog.
 */
package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The other items of a visit's menu: solutions, meter readings, travel reset, cancel, a part from another tech. */
public class VisitMenuTest extends AppTestBase {
    @Test
    public void solutionsAreCheckedAndUnchecked() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        // Checking solutions 0 and 1 and then unchecking 1 keeps 61 live and leaves 62 as a row
        // marked deleted rather than removed.
        toggleSolutions(fragment, 0, 1);
        toggleSolutions(fragment, 1);
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));

        assertEquals(1, countRows("DispatchLogSolution", "SolutionID = ? AND DeleteRow = ?", "61", "N"));
        assertEquals(1, countRows("DispatchLogSolution", "SolutionID = ? AND DeleteRow = ?", "62", "Y"));

        // The unchecked one shows unchecked and can be checked again.
        toggleSolutions(fragment, 0, 1);
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));
        assertEquals(1, countRows("DispatchLogSolution", "SolutionID = ? AND DeleteRow = ?", "61", "Y"));
        assertEquals(1, countRows("DispatchLogSolution", "SolutionID = ? AND DeleteRow = ?", "62", "N"));
    }

    /**
     * Opens the meter dialog, enters the reading for the first meter and presses its Add button.
     * The list shows the first meter in a row recycled from the second, as a scrolled list does.
     */
    private static Dialog enterMeterReading(DispatchLogFragment fragment, String sReading) throws Exception {
        chooseMenuItem(fragment, R.id.miDispatchLogMeterRead);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView meters = (ListView) dialog.findViewById(R.id.dispatch_meter_listview);
        waitFor("the meters", () -> meters.getAdapter() != null);
        assertEquals(2, meters.getCount());
        // Passing the row built for the second meter as the recycled view makes the adapter rebind
        // a used row, so anything left over from meter two would fail the checks.
        View row = meters.getAdapter().getView(0, meters.getAdapter().getView(1, null, meters), meters);
        assertEquals("130500", ((TextView) row.findViewById(R.id.dmiLastMeterReading)).getText().toString());
        ((EditText) row.findViewById(R.id.dmiNewMeterReading)).setText(sReading);
        click(row.findViewById(R.id.dmiAddMeterButton));
        return dialog;
    }

    @Test
    public void aNewMeterReadingIsStoredWithTheVisit() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = enterMeterReading(fragment, "131000");
        assertTrue(dialog.findViewById(R.id.bDispatchMeterSave).isEnabled());
        click(dialog.findViewById(R.id.bDispatchMeterSave));
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        // Arrival stores the visit, and the reading is saved with meter type 1 and a meter date.
        assertEquals(1, countRows("DispatchLogMeterRead", "MeterTypeID = ? AND NewMeterReading = ? AND MeterDate IS NOT NULL", "1", "131000"));
    }

    @Test
    public void aMeterReadingMustBeNewAndNotLowerThanTheLast() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        Dialog dialog = enterMeterReading(fragment, "0");
        assertEquals("No new meter reading was entered.  Please try again.", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();
        dialog = enterMeterReading(fragment, "");
        // Zero and an empty field both count as no reading, and a count of 2 shows that each
        // attempt gave exactly one message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No new meter reading was entered.  Please try again.", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        // 129999 is below the last reading of 130500, so it is refused and Save stays disabled.
        dialog = enterMeterReading(fragment, "129999");
        assertEquals("New Meter reading is lower than Previous Meter reading.  Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.findViewById(R.id.bDispatchMeterSave).isEnabled());
    }

    @Test
    public void equipmentWithoutMetersIsToldOnceAndNotAskedAgain() throws Exception {
        openDispatch(signIn("btech"), 0);
        chooseMenuItem(Statics.current_dispatch_log_fragment, R.id.miDispatchLogMeterRead);
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The pause and idle leave time for a repeated message to appear, so a count of one shows
        // the message came once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("There are no Meters associated with this machine.  Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void resetTravelBeginClearsTheArrival() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        // Arrival is set first so the reset has an arrival to clear; afterwards the stored visit
        // keeps its travel begin but has no arrival.
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        chooseMenuItem(fragment, R.id.miDispatchLogResetTravelBegin);
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));

        assertEquals("", ((TextView) fragment.getView().findViewById(R.id.DispatchLogArrival)).getText().toString());
        assertTrue(fragment.getView().findViewById(R.id.bDispatchLogArrival).isEnabled());
        assertEquals(1, countRows("DispatchLog", "Arrival IS NULL AND TravelBegin IS NOT NULL"));
    }

    @Test
    public void cancelVisitDeletesTheLocalDataAndClosesTheScreen() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        // A solution and an arrival give the cancel rows and an In Progress status to undo.
        toggleSolutions(fragment, 0);
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        assertEquals("In Progress", DispatchListDB.getItemFromStaticList(1001).getCurrentStatusDescription());
        chooseMenuItem(fragment, R.id.miDispatchLogCancel);

        // Cancel leaves no dispatch, visit or solution rows, resets the list status to Not Visited
        // and finishes the screen.
        assertEquals(0, countRows("Dispatch", null) + countRows("DispatchLog", null) + countRows("DispatchLogSolution", null));
        assertEquals("Not Visited", DispatchListDB.getItemFromStaticList(1001).getCurrentStatusDescription());
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void partFromAnotherTechOpensTheInventoryLocator() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        // This item opens no dialog; it only starts the locator screen, which the started intent's
        // component confirms.
        chooseMenuItem(fragment, R.id.miDispatchLogPartFromTech);

        assertEquals(InventoryLocatorUI.class.getName(),
                shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
