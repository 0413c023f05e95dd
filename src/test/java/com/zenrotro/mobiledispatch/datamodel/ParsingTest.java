/*
 * Calls service operations through Statics.callWebService and checks that each record class's
 * loadClass reads the reply's text form. The records covered are a closed dispatch with nested
 * logs, parts, solutions and meter reads, and the Add and Delete flags. They also include a car
 * stock item with its kits, plus the user, dispatch list, inventory locator and meter rows.
 */
package com.zenrotro.mobiledispatch.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenrotro.mobiledispatch.AppTestBase;
import com.zenrotro.mobiledispatch.shared.DateFunction;
import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;

/** The service records as the app reads them from the ERP's replies. */
public class ParsingTest extends AppTestBase {
    /**
     * Multi-row replies are SoapObjects whose properties are the rows, which the tests take by
     * index with getProperty.
     */
    private static SoapObject call(String sMethod, Object... params) throws Exception {
        return (SoapObject) Statics.callWebService(sMethod, params);
    }

    @Test
    public void aDispatchWithNestedLogsPartsSolutionsAndMeterReads() throws Exception {
        DispatchDB dispatch = new DispatchDB();
        // getDispatchHistory lists only the closed dispatches of the equipment; the second row is
        // dispatch 802.
        dispatch.loadClass(call("getDispatchHistory", "_nContractEquipmentID", 3001).getProperty(1).toString());

        assertEquals(802, dispatch.DispatchID);
        assertEquals("Acme Dental", dispatch.AccountName);
        // An empty comment reads as an empty string, not null.
        assertEquals("", dispatch.Comment);
        assertTrue(dispatch.isClosed());
        assertEquals("Completed", dispatch.getCurrentStatusDescription());
        assertEquals(1, dispatch.DispatchLogs.size());
        DispatchLogDB log = dispatch.DispatchLogs.get(0);
        assertEquals(8021, log.getServerKeyID());
        assertEquals("Cleaned rollers, ordered a roller kit", log.getComment());
        // The reply's date parses to the same Date as this space-separated form.
        assertEquals(DateFunction.getDateFromService("2026-11-10 08:30:00"), log.getArrival());
        assertEquals(1232, log.getMileageEnd());
        assertEquals("RK-100", log.getDispatchLogParts().get(0).getVendorProductID());
        assertTrue(log.getDispatchLogParts().get(0).isOnOrder());
        assertEquals(2, log.getDispatchLogSolutions().size());
        assertEquals("Updated Firmware", log.getDispatchLogSolutions().get(1).getSolutionDescription());
        assertEquals(2, log.getDispatchLogMeterReads().size());
        assertEquals(45000, log.getDispatchLogMeterReads().get(1).getLastMeterReading());
    }

    @Test
    public void aServiceAddFlagSetsAddNotDelete() throws Exception {
        DispatchDB dispatch = new DispatchDB();
        // The text form lists properties as name=value, so the first Add=false can be switched to
        // Add=true before parsing.
        dispatch.loadClass(call("getDispatch", "_nDispatchID", 1001).toString().replaceFirst("Add=false", "Add=true"));

        assertTrue(dispatch.Add);
        assertFalse(dispatch.Delete);
        assertTrue(dispatch.loaded);
    }

    @Test
    public void carStockWithItsKits() throws Exception {
        // A car stock item looks its catalog entry up in the local catalog.
        CatalogDB.synchronizeLocalDatabase(DispatcherApp.getContext(), new ArrayList<CatalogDB>());
        // The local catalog was emptied just above, so the lookup named in the comment finds no
        // entry for this item.
        InventoryDB inventory = new InventoryDB();
        inventory.loadClass(call("getCarStock", "_nInventoryLocationID", 501).getProperty(2).toString());

        assertEquals("RK-100", inventory.getVendorProductID());
        // Status IDs read as Integer objects, hence the comparisons with Integer.valueOf.
        assertEquals(Integer.valueOf(80004), inventory.getInventoryStatusID());
        assertEquals(Integer.valueOf(1), inventory.getStatusID());
        assertEquals(2, inventory.getInventoryKits().size());
        assertEquals("Separation Pad", inventory.getInventoryKits().get(1).CatalogDescription);
        assertEquals(Integer.valueOf(2), inventory.getInventoryKits().get(1).CatalogKitID);
        // The kit's own catalog ID, listed after its parent's.
        assertEquals(Integer.valueOf(7052), inventory.getInventoryKits().get(1).CatalogID);
        assertEquals(Integer.valueOf(7005), inventory.getInventoryKits().get(1).ParentCatalogID);
    }

    @Test
    public void userListLocatorAndMeterRows() throws Exception {
        UserDB user = new UserDB();
        user.loadClass(call("getUser", "_sLoginID", "btech").toString());
        assertEquals(102, user.getEmployeeID());
        assertEquals(Integer.valueOf(10), user.getBranchID());
        assertEquals(Integer.valueOf(502), user.getInventoryLocationID());

        DispatchListDB item = new DispatchListDB();
        // The server builds dispatch list rows only from dispatches that are not closed, reading
        // ShipToAccountName from the dispatch's account name.
        item.loadClass(call("getDispatchList", "_nEmployeeID", 102).getProperty(0).toString());
        assertEquals(1003, item.getDispatchID());
        assertEquals("Corner Bakery", item.getShipToAccountName());
        assertEquals("Not Visited", item.getCurrentStatusDescription());
        // Only checks that the date parsed, not its value.
        assertNotNull(item.getDate());

        InventoryLocatorDB location = new InventoryLocatorDB();
        location.loadClass(call("locateInventory", "_sVendorProductId", "TN-450").getProperty(1).toString());
        // A location without a phone reads as an empty string.
        assertEquals("", location.Phone);
        assertEquals(1, location.Quantity);

        DispatchLogMeterReadDB meter = new DispatchLogMeterReadDB();
        // getDispatchMeters returns the meter rows of the dispatch's contract equipment; this is
        // the second of them.
        meter.loadClass(call("getDispatchMeters", "_nDispatchID", 1001).getProperty(1).toString());
        assertEquals("Color", meter.getMeterTypeDescription());
        assertEquals(45000, meter.getLastMeterReading());
        assertEquals(3001, meter.getContractEquipmentID());
    }
}
