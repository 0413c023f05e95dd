package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import android.widget.TextView;

import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ErpServer;

public class DispatchLogFragmentTest extends AppTestBase {
    /** Arrives, logs a solution through its dialog and fills both mileages. */
    private DispatchLogFragment arriveWithSolutionAndMileage() throws Exception {
        DispatchLogFragment fragment = openFirstVisit();
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        chooseMenuItem(fragment, R.id.miDispatchLogSolution);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView solutions = (ListView) dialog.findViewById(R.id.list_log_solutions);
        click(solutions.getAdapter().getView(0, null, solutions).findViewById(R.id.checkBox1));
        click(dialog.findViewById(R.id.bDispatchLogSolutionSave));
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogMileageBegin)).setText("1500");
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogMileageEnd)).setText("1520");
        return fragment;
    }

    /** Presses Complete and picks the status from the spinner's list. */
    private static void complete(DispatchLogFragment fragment, int nStatusPosition) {
        click(fragment.getView().findViewById(R.id.bDispatchLogComplete));
        ((Spinner) fragment.getView().findViewById(R.id.DispatchLogStatusID)).setSelection(nStatusPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completeUploadsTheVisitAndRemovesItsLocalRows() throws Exception {
        DispatchLogFragment fragment = arriveWithSolutionAndMileage();
        complete(fragment, 1);
        View bGetCSO = fragment.getView().findViewById(R.id.bDispatchLogCSO);
        waitFor("the upload", () -> bGetCSO.getTag() != null);

        ErpServer.Record dispatch = standIns.erp.find("tblDispatch", "ServerKeyID", 1001);
        ErpServer.Record visit = dispatch.child("DispatchLogs").children.get(0);
        assertEquals(bGetCSO.getTag(), visit.get("ServerKeyID"));
        assertEquals("2", visit.get("StatusID"));
        assertEquals("1500", visit.get("MileageBegin"));
        assertNotNull(visit.get("Departure"));
        assertEquals("61", visit.child("Solutions").children.get(0).get("SolutionID"));
        assertEquals("true", dispatch.get("Closed"));
        assertEquals(0, countRows("Dispatch", null) + countRows("DispatchLog", null) + countRows("DispatchLogSolution", null));
        assertNull(DispatchListDB.getItemFromStaticList(1001));
        assertTrue(bGetCSO.isEnabled());
    }

    @Test
    public void completeIsRefusedWithoutMileage() throws Exception {
        DispatchLogFragment fragment = arriveWithSolutionAndMileage();
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogMileageEnd)).setText("");
        complete(fragment, 1);

        assertEquals("Must have Arrival,Mileage and a Solution to save. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Spinner) fragment.getView().findViewById(R.id.DispatchLogStatusID)).getSelectedItemPosition());
        assertEquals(0, countRows("DispatchLog", "Departure IS NOT NULL"));
        assertTrue(standIns.erp.find("tblDispatch", "ServerKeyID", 1001).child("DispatchLogs").children.isEmpty());
    }

    @Test
    public void pauseSavesTheLogLocally() throws Exception {
        DispatchLogFragment fragment = arriveWithSolutionAndMileage();
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogComments)).setText("Waiting for the customer");
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));

        assertEquals(1, countRows("DispatchLog", "DispatchID = 1001 AND MileageEnd = 1520 AND Comment = 'Waiting for the customer'"));
        assertEquals(1, countRows("DispatchLogSolution", "SolutionID = 61"));
    }

    @Test
    public void arrivalStampsInProgressSavesLocallyAndChecksIn() {
        DispatchLogFragment fragment = openFirstVisit();
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));

        assertEquals(1, countRows("DispatchLog", "DispatchID = 1001 AND Arrival IS NOT NULL AND StatusID = 1"));
        waitFor("the check-in", () -> standIns.erp.find("tblEmployee", "EmployeeID", 101).get("CurrentDispatchID") != null);
        assertEquals("1001", standIns.erp.find("tblEmployee", "EmployeeID", 101).get("CurrentDispatchID"));
        assertNotNull(((TextView) fragment.getView().findViewById(R.id.DispatchLogArrival)).getText().toString());
    }
}
