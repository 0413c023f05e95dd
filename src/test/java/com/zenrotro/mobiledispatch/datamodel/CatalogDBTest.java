/*
 * Tests the local catalog store under Robolectric. Three catalog rows are synchronized into the
 * local database before each test. The tests then check that synchronizing replaces the data and
 * that loading fills Statics.MasterCatalog. They also check lookups by vendor product ID, by
 * catalog ID and by search text.
 */
package com.zenrotro.mobiledispatch.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogDBTest {
    /**
     * Fills a CatalogDB by property index, from 0 upward, in the order of the values array;
     * item(7001, ...) sets index 0 to "1" (7001 % 100) and index 2 to "7001".
     */
    private static CatalogDB item(int nCatalogID, String sVendorProductID, String sDescription, String sAllVPNs) {
        CatalogDB catalog = new CatalogDB();
        String[] values = { String.valueOf(nCatalogID % 100), "20", String.valueOf(nCatalogID), "anyType{}", sDescription,
                sVendorProductID, "OEM", sAllVPNs, "12345", "999" };
        for (int i = 0; i < values.length; i++) {
            catalog.setProperty(i, values[i]);
        }
        return catalog;
    }

    @Before
    public void synchronize() {
        // Synchronizing replaces the whole local catalog, as the first test shows, so each test
        // starts from exactly these three rows; FU-100 appears in both fuser lists, which the
        // lookups below rely on.
        assertTrue(CatalogDB.synchronizeLocalDatabase(DispatcherApp.getContext(), Arrays.asList(
                item(7001, "TN-450", "Toner Black", "TN-450,TN450"),
                item(7003, "FU-110", "Fuser 110V", "FU-110,FU-100"),
                item(7004, "FU-120", "Fuser 120V", "FU-120,FU-100"))));
    }

    @Test
    public void synchronizeReplacesTheLocalCatalogAndTheMasterCatalog() {
        assertTrue(CatalogDB.synchronizeLocalDatabase(DispatcherApp.getContext(), Arrays.asList(item(7002, "DR-420", "Drum", "DR-420"))));

        // Only DR-420 remains, and loading also rebuilds Statics.MasterCatalog keyed by vendor
        // product ID.
        assertEquals(1, CatalogDB.loadMasterCatalogFromLocalDB().size());
        assertEquals("Drum", Statics.MasterCatalog.get("DR-420").getDescription());
        assertTrue(CatalogDB.getCatalogItem("TN-450").isEmpty());
    }

    @Test
    public void loadMasterCatalogReadsEveryRowInVendorProductOrder() {
        List<CatalogDB> catalog = CatalogDB.loadMasterCatalogFromLocalDB();

        // Rows come back sorted by vendor product ID, so FU-110 is first although TN-450 was
        // inserted first.
        assertEquals("FU-110", catalog.get(0).getVendorProductID());
        assertEquals("", catalog.get(0).getModelNumber());
        assertEquals("123.45", catalog.get(0).getMSRP().toPlainString());
        assertEquals(3, Statics.MasterCatalog.size());
    }

    @Test
    public void aVendorProductIDFallsBackToAllVPNs() {
        assertEquals(7001, CatalogDB.getCatalogItem("TN-450").get(0).getNOMADCatalogID());
        // TN450 is found only through the list of 7001, and FU-100 matches both fuser lists.
        assertEquals(7001, CatalogDB.getCatalogItem("TN450").get(0).getNOMADCatalogID());
        assertEquals(2, CatalogDB.getCatalogItem("FU-100").size());
        assertTrue(CatalogDB.getCatalogItem("XX-999").isEmpty());
    }

    @Test
    public void aCatalogIDFindsItsItem() {
        assertEquals("Fuser 120V", CatalogDB.getCatalogItem(7004).getDescription());
        assertNull(CatalogDB.getCatalogItem(9999));
    }

    @Test
    public void searchGivesTheLastMatchByDescriptionOrNumber() {
        // Fuser matches both fuser descriptions, and FU-120, the later one, is returned.
        assertEquals("FU-120", CatalogDB.searchCatalog("Fuser").getVendorProductID());
        assertEquals("TN-450", CatalogDB.searchCatalog("TN450").getVendorProductID());
        assertNull(CatalogDB.searchCatalog("Stapler"));
    }
}
