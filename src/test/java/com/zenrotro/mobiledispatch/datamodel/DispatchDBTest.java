/*
 * Tests DispatchDB's round trip through the local database and its upload to the ERP web service.
 * newVisit signs in, loads dispatch 1001 from the service and adds one visit log with a part, a
 * solution and a meter reading. Each test then saves it with updateLocalDatabase. The log's status
 * decides whether the visit stays local or is uploaded and then removed from the local tables.
 */
package com.zenrotro.mobiledispatch.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.zenrotro.mobiledispatch.AppTestBase;
import com.zenrotro.mobiledispatch.shared.DateFunction;
import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;

import java.util.Date;

import standin.ErpServer;

/** The local dispatch store: save, read back, upload when ready, delete. */
public class DispatchDBTest extends AppTestBase {
    /**
     * Parsed once through DateFunction and reused, so the dates set on the log and meter reading
     * compare as equal Dates with the ones read back.
     */
    private final Date arrival = DateFunction.getDateFromService("2026-12-17 09:15:30");
    private DispatchDB dispatch;
    private DispatchLogDB log;

    /** Dispatch 1001 from the ERP with a visit of one part, one solution and one meter reading. */
    private void newVisit() throws Exception {
        signIn("atech");
        dispatch = new DispatchDB();
        // The dispatch is read from the text form of the getDispatch reply.
        dispatch.loadClass(Statics.callWebService("getDispatch", "_nDispatchID", 1001).toString());
        dispatch.Comment = "Ring at the back door";
        log = new DispatchLogDB();
        log.setDispatchID(1001);
        log.setDate(arrival);
        log.setArrival(arrival);
        log.setStatusID(Statics.DispatchLogStatusInProgress);
        log.setMileageBegin(100);
        log.setComment("It's jammed");
        // The part gets only a catalog ID; the read-back test expects its vendor product ID TN-450
        // to be filled in from that ID.
        DispatchLogPartDB part = new DispatchLogPartDB();
        part.setCatalogID(7001);
        part.setQuantity(2);
        part.setConditionID(Statics.CONDITION_NEW);
        log.getDispatchLogParts().add(part);
        DispatchLogSolutionDB solution = new DispatchLogSolutionDB();
        solution.setSolutionID(61);
        log.getDispatchLogSolutions().add(solution);
        DispatchLogMeterReadDB meterRead = new DispatchLogMeterReadDB();
        meterRead.setContractEquipmentID(3001);
        meterRead.setMeterTypeID(1);
        meterRead.setNewMeterReading(130600);
        meterRead.setMeterDate(arrival);
        log.getDispatchLogMeterReads().add(meterRead);
        dispatch.DispatchLogs.add(log);
    }

    @Test
    public void aVisitInProgressIsStoredAndReadBackWithoutUpload() throws Exception {
        newVisit();
        Button bFinished = new Button(DispatcherApp.getContext());
        // With an in-progress status the save succeeds without an upload, and the button passed in
        // stays disabled.
        assertTrue(dispatch.updateLocalDatabase(bFinished));
        assertFalse(bFinished.isEnabled());

        DispatchDB stored = new DispatchDB();
        stored.DispatchID = 1001;
        stored.loadFromLocalDatabase(false);
        assertTrue(stored.loaded);
        assertEquals("Acme Dental", stored.AccountName);
        assertEquals("Ring at the back door", stored.Comment);
        assertEquals("In Progress", stored.getCurrentStatusDescription());
        DispatchLogDB storedLog = stored.DispatchLogs.get(0);
        assertEquals(arrival, storedLog.getArrival());
        assertEquals("It's jammed", storedLog.getComment());
        assertEquals("TN-450", storedLog.getDispatchLogParts().get(0).getVendorProductID());
        assertEquals(61, storedLog.getDispatchLogSolutions().get(0).getSolutionID());
        assertEquals(130600, storedLog.getDispatchLogMeterReads().get(0).getNewMeterReading());
        // No upload happened, so the server's dispatch 1001 still has no logs.
        assertTrue(standIns.erp.find("tblDispatch", "ServerKeyID", 1001).child("DispatchLogs").children.isEmpty());

        assertTrue(stored.deleteLocalData(1001));
        // deleteLocalData must clear the dispatch and every child table, so the five row counts
        // sum to zero.
        assertEquals(0, countRows("Dispatch", null) + countRows("DispatchLog", null) + countRows("DispatchLogPart", null)
                + countRows("DispatchLogSolution", null) + countRows("DispatchLogMeterRead", null));
    }

    @Test
    public void aDefinedStatusExportsAndUploadsTheVisit() throws Exception {
        newVisit();
        // Replacing the in-progress status makes updateLocalDatabase upload the visit in the
        // background; the button's tag is set once the upload has answered.
        log.setStatusID(3);
        Button bFinished = new Button(DispatcherApp.getContext());
        assertTrue(dispatch.updateLocalDatabase(bFinished));
        waitFor("the upload", () -> bFinished.getTag() != null);

        ErpServer.Record visit = standIns.erp.find("tblDispatch", "ServerKeyID", 1001).child("DispatchLogs").children.get(0);
        // The tag holds the key the server gave the new log.
        assertEquals(bFinished.getTag(), visit.get("ServerKeyID"));
        // The server keeps dates in the T-separated service form, converted from the text the app
        // uploads.
        assertEquals("2026-12-17T09:15:30", visit.get("Arrival"));
        // The apostrophe arrives intact because the server turns the doubled quote the app sends
        // back into one.
        assertEquals("It's jammed", visit.get("Comment"));
        assertEquals("2", visit.child("Parts").children.get(0).get("Quantity"));
        // Meter row 701 has the uploaded reading's equipment and meter type, so the server copies
        // the new reading into it.
        assertEquals("130600", standIns.erp.find("tblDispatchMeterRead", "ServerKeyID", 701).get("LastMeterReading"));
        // The dispatch's status description follows the uploaded status ID, looked up in the
        // server's code values.
        assertEquals("Parts Needed", standIns.erp.find("tblDispatch", "ServerKeyID", 1001).get("CurrentStatusDescription"));
        // A successful upload removes the visit from the local tables.
        assertEquals(0, countRows("Dispatch", null) + countRows("DispatchLog", null) + countRows("DispatchLogPart", null));
    }
}
