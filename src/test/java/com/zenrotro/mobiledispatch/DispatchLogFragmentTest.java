package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import android.widget.TextView;

import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ErpServer;

public class DispatchLogFragmentTest extends AppTestBase {
    /** Arrives, logs a solution and fills both mileages. */
    private DispatchLogFragment arriveWithSolutionAndMileage() throws Exception {
        // Afterwards the arrival, mileage and solution that completion asks for are all in place,
        // so a test can take one away.
        DispatchLogFragment fragment = openFirstVisit();
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        toggleSolutions(fragment, 0);
        setMileage(fragment, "1500", "1520");
        return fragment;
    }

    @Test
    public void completeUploadsTheVisitAndRemovesItsLocalRows() throws Exception {
        DispatchLogFragment fragment = arriveWithSolutionAndMileage();
        complete(fragment, 1);
        // Status position 1 is the completing status: the server record then carries StatusID "2",
        // and the dispatch is closed.
        String sKey = waitForUpload(fragment);

        ErpServer.Record dispatch = standIns.erp.find("tblDispatch", "ServerKeyID", 1001);
        ErpServer.Record visit = dispatch.child("DispatchLogs").children.get(0);
        assertEquals(sKey, visit.get("ServerKeyID"));
        assertEquals("2", visit.get("StatusID"));
        assertEquals("1500", visit.get("MileageBegin"));
        assertNotNull(visit.get("Departure"));
        // SolutionID 61 is the first entry of the solutions dialog, the one the helper toggles.
        assertEquals("61", visit.child("Solutions").children.get(0).get("SolutionID"));
        assertEquals("true", dispatch.get("Closed"));
        // The three counts are summed, so a leftover row in any of the tables fails the test.
        assertEquals(0, countRows("Dispatch", null) + countRows("DispatchLog", null) + countRows("DispatchLogSolution", null));
        // The dispatch also leaves the in-memory list, while the CSO button becomes enabled for
        // the signature step.
        assertNull(DispatchListDB.getItemFromStaticList(1001));
        assertTrue(fragment.getView().findViewById(R.id.bDispatchLogCSO).isEnabled());
    }

    @Test
    public void completeIsRefusedWithoutMileage() throws Exception {
        DispatchLogFragment fragment = arriveWithSolutionAndMileage();
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogMileageEnd)).setText("");
        complete(fragment, 1);

        assertEquals("Must have Arrival,Mileage and a Solution to save. Please try again.", ShadowToast.getTextOfLatestToast());
        // The spinner goes back to position 0, no local row gets a departure and nothing reaches
        // the server.
        assertEquals(0, ((Spinner) fragment.getView().findViewById(R.id.DispatchLogStatusID)).getSelectedItemPosition());
        assertEquals(0, countRows("DispatchLog", "Departure IS NOT NULL"));
        assertTrue(standIns.erp.find("tblDispatch", "ServerKeyID", 1001).child("DispatchLogs").children.isEmpty());
    }

    @Test
    public void pauseSavesTheLogLocally() throws Exception {
        DispatchLogFragment fragment = arriveWithSolutionAndMileage();
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogComments)).setText("Waiting for the customer");
        click(fragment.getView().findViewById(R.id.bDispatchLogPause));

        // Pause writes what is on screen, including the end mileage and the comment, to the local
        // DispatchLog row.
        assertEquals(1, countRows("DispatchLog", "DispatchID = ? AND MileageEnd = ? AND Comment = ?", "1001", "1520", "Waiting for the customer"));
        assertEquals(1, countRows("DispatchLogSolution", "SolutionID = ?", "61"));
    }

    @Test
    public void arrivalStampsInProgressSavesLocallyAndChecksIn() {
        DispatchLogFragment fragment = openFirstVisit();
        View bArrival = fragment.getView().findViewById(R.id.bDispatchLogArrival);
        click(bArrival);

        String sArrival = ((TextView) fragment.getView().findViewById(R.id.DispatchLogArrival)).getText().toString();
        // The arrival text shown on screen is the same text stored in the row, and StatusID 1 is
        // the in-progress status.
        assertEquals(1, countRows("DispatchLog", "DispatchID = ? AND Arrival = ? AND StatusID = ?", "1001", sArrival, "1"));
        assertFalse(bArrival.isEnabled());
        // The check-in runs in the background. The test waits until the employee record shows a
        // current dispatch, then checks that it is 1001.
        waitFor("the check-in", () -> standIns.erp.find("tblEmployee", "EmployeeID", 101).get("CurrentDispatchID") != null);
        assertEquals("1001", standIns.erp.find("tblEmployee", "EmployeeID", 101).get("CurrentDispatchID"));
    }
}
