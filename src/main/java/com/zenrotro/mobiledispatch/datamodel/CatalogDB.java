/*
 * Holds one catalog item and provides static helpers that rebuild, read and search a local SQLite
 * Catalog table through CatalogDBHelper. Items are filled either by setProperty, using the column
 * order in lstColumns, or straight from cursor columns 0 to 9 in the table's insert order.
 * synchronizeLocalDatabase deletes the database and reinserts the whole list in one transaction.
 * It and loadMasterCatalogFromLocalDB both rebuild Statics.MasterCatalog, keyed by
 * VendorProductID. Prices are kept as integer cents, and the BigDecimal values are derived from
 * them.
 */
package com.zenrotro.mobiledispatch.datamodel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zenrotro.mobiledispatch.db.CatalogDBHelper;
import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogDB {
    /**
     * The names are in the same order as the indexes setProperty accepts, for example 8 = intMSRP.
     * The first name is "ID", while the table column is "_id".
     */
    public List<String> lstColumns = new ArrayList<String>();

    private int ID;
    public int getID() {
        return ID;
    }
    public void setID(int ID) {
        this.ID = ID;
    }

    private int VendorDepartmentID;
    public int getVendorDepartmentID() {
        return VendorDepartmentID;
    }
    public void setVendorDepartmentID(int vendorDepartmentID) {
        VendorDepartmentID = vendorDepartmentID;
    }

    private int NOMADCatalogID;
    public int getNOMADCatalogID() {
        return NOMADCatalogID;
    }
    public void setNOMADCatalogID(int NOMADCatalogID) {
        this.NOMADCatalogID = NOMADCatalogID;
    }

    private String ModelNumber;
    public String getModelNumber() {
        return ModelNumber;
    }
    public void setModelNumber(String modelNumber) {
        ModelNumber = modelNumber;
    }

    private String Description;
    public String getDescription() {
        return Description;
    }
    public void setDescription(String description) {
        Description = description;
    }

    private String VendorProductID;
    public String getVendorProductID() {
        return VendorProductID;
    }
    public void setVendorProductID(String vendorProductID) {
        VendorProductID = vendorProductID;
    }

    private String OEM;
    public String getOEM() {
        return OEM;
    }
    public void setOEM(String OEM) {
        this.OEM = OEM;
    }

    private String AllVPNs;
    public String getAllVPNs() {
        return AllVPNs;
    }
    public void setAllVPNs(String allVPNs) {
        AllVPNs = allVPNs;
    }

    private BigDecimal MSRP;
    public BigDecimal getMSRP() {
        return MSRP;
    }
    public void setMSRP(BigDecimal MSRP) {
        this.MSRP = MSRP;
    }

    /**
     * The int setter keeps MSRP in step, but calling setMSRP directly does not update intMSRP.
     */
    private int intMSRP;
    public int getIntMSRP() {
        return intMSRP;
    }
    // Integer amounts are in cents
    public void setIntMSRP(int intMSRP) {
        this.intMSRP = intMSRP;
        // Example: 12345 becomes 123.45, and -250 becomes -2.50.
        setMSRP(BigDecimal.valueOf(this.getIntMSRP()).movePointLeft(2));
    }

    private int intCurrentCost;
    public int getIntCurrentCost() {
        return intCurrentCost;
    }
    public void setIntCurrentCost(int intCurrentCost) {
        this.intCurrentCost = intCurrentCost;
        // Same cents-to-amount step as for MSRP, for example 999 becomes 9.99.
        setCurrentCost(BigDecimal.valueOf(this.getIntCurrentCost()).movePointLeft(2));
    }

    private BigDecimal CurrentCost;
    public BigDecimal getCurrentCost() {
        return CurrentCost;
    }
    public void setCurrentCost(BigDecimal currentCost) {
        CurrentCost = currentCost;
    }

    private boolean Selected;
    public boolean isSelected() {
        return Selected;
    }
    public void setSelected(boolean selected) {
        Selected = selected;
    }

    /**
     * Each instance builds its own copy of the column name list.
     */
    public CatalogDB(){
        this.lstColumns.add("ID");
        this.lstColumns.add("VendorDepartmentID");
        this.lstColumns.add("NOMADCatalogID");
        this.lstColumns.add("ModelNumber");
        this.lstColumns.add("Description");
        this.lstColumns.add("VendorProductID");
        this.lstColumns.add("OEM");
        this.lstColumns.add("AllVPNs");
        this.lstColumns.add("intMSRP");
        this.lstColumns.add("intCurrentCost");
    }

    /**
     * An index outside 0 to 9 is silently ignored. The integer columns call Integer.parseInt,
     * which throws NumberFormatException on non-numeric text such as an empty string.
     */
    public void setProperty(int iColumn, String sValue){
        switch (iColumn){
            case 0:
                setID(Integer.parseInt(sValue));
                break;
            case 1:
                setVendorDepartmentID(Integer.parseInt(sValue));
                break;
            case 2:
                setNOMADCatalogID(Integer.parseInt(sValue));
                break;
            case 3:
                // Only the model number turns the literal "anyType{}" into an empty string; the
                // other text columns store it as given.
                if(sValue.equals("anyType{}")){
                    sValue = "";
                }
                setModelNumber(sValue);
                break;
            case 4:
                setDescription(sValue);
                break;
            case 5:
                setVendorProductID(sValue);
                break;
            case 6:
                setOEM(sValue);
                break;
            case 7:
                setAllVPNs(sValue);
                break;
            case 8:
                setIntMSRP(Integer.parseInt(sValue));
                break;
            case 9:
                setIntCurrentCost(Integer.parseInt(sValue));
                break;
        }
    }

    /**
     * Returns false only when the database cannot be opened. Exceptions from inserts propagate
     * instead of returning false.
     */
    public static boolean synchronizeLocalDatabase(Context context, List<CatalogDB> tbMasterCatalog) {
        // The old database is deleted first so that rows are not inserted on top of an earlier
        // copy.
        if(Statics.catalogDatabase.exists()) {
            Statics.catalogDatabase.delete();
        }
        boolean bResult = true;
        // The map is replaced before anything else, so it ends up empty if the list is empty or
        // the database is not open.
        Statics.MasterCatalog = new HashMap<String, CatalogDB>();
        SQLiteStatement stmt;

        CatalogDBHelper dbHelper = new CatalogDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db.isOpen()){
            // An empty list skips the transaction, leaves an empty table and still returns true.
            if (!tbMasterCatalog.isEmpty()) {
                db.beginTransaction();
                try {
                    stmt = db.compileStatement("INSERT INTO Catalog " +
                            "(_id,VendorDepartmentID,NOMADCatalogID,ModelNumber,Description," +
                            "VendorProductID,OEM,AllVPNs,intMSRP,intCurrentCost" +
                            ") VALUES (" +
                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    // bindString throws on a null value, so any null text field aborts the loop
                    // before setTransactionSuccessful, and nothing is committed.
                    for (CatalogDB cdb : tbMasterCatalog) {
                        stmt.bindLong(1, cdb.getID());
                        stmt.bindLong(2, cdb.getVendorDepartmentID());
                        stmt.bindLong(3, cdb.getNOMADCatalogID());
                        stmt.bindString(4, cdb.getModelNumber());
                        stmt.bindString(5, cdb.getDescription());
                        stmt.bindString(6, cdb.getVendorProductID());
                        stmt.bindString(7, cdb.getOEM());
                        stmt.bindString(8, cdb.getAllVPNs());
                        stmt.bindLong(9, cdb.getIntMSRP());
                        stmt.bindLong(10, cdb.getIntCurrentCost());
                        stmt.execute();

                        // Items sharing a VendorProductID overwrite each other in the map, and the
                        // last one wins.
                        Statics.MasterCatalog.put(cdb.getVendorProductID(), cdb);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // endTransaction commits only when setTransactionSuccessful was reached;
                    // otherwise every insert of this call is rolled back.
                    db.endTransaction();
                }
            }
        }else{
            bResult = false;
        }

        db.close();
        dbHelper.close();

        return bResult;
    }

    /**
     * Reads every row ordered by VendorProductID, and rebuilds Statics.MasterCatalog from the same
     * rows as it returns them.
     */
    public static List<CatalogDB> loadMasterCatalogFromLocalDB() {

        Statics.MasterCatalog = new HashMap<String, CatalogDB>();

        CatalogDBHelper dbHelper = new CatalogDBHelper(DispatcherApp.getContext());
        Cursor cursor = dbHelper
                .getReadableDatabase()
                .query("Catalog",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "VendorProductID"
                );

        List<CatalogDB> tbCatalog = new ArrayList<CatalogDB>();
        while(cursor.moveToNext()) {

            CatalogDB catalog = new CatalogDB();
            // A null column list returns the columns in table order, so indexes 0 to 9 match the
            // INSERT order used in synchronizeLocalDatabase.
            catalog.setID(cursor.getInt(0));
            catalog.setVendorDepartmentID(cursor.getInt(1));
            catalog.setNOMADCatalogID(cursor.getInt(2));
            catalog.setModelNumber(cursor.getString(3));
            catalog.setDescription(cursor.getString(4));
            catalog.setVendorProductID(cursor.getString(5));
            catalog.setOEM(cursor.getString(6));
            catalog.setAllVPNs(cursor.getString(7));
            catalog.setIntMSRP(cursor.getInt(8));
            catalog.setIntCurrentCost(cursor.getInt(9));

            Statics.MasterCatalog.put(catalog.VendorProductID, catalog);
            tbCatalog.add(catalog);
        }
        cursor.close();
        dbHelper.close();

        return tbCatalog;
    }

    /**
     * Returns every row the helper finds for the ID. The list is empty when there is no match or
     * the cursor is null.
     */
    public static List<CatalogDB> getCatalogItem(String vendorProductID) {
        List<CatalogDB> tbCatalog = new ArrayList<CatalogDB>();

        CatalogDBHelper dbHelper = new CatalogDBHelper(DispatcherApp.getContext());
        Cursor cursor = dbHelper
                .fetchCatalogByVendorProductID(vendorProductID);

        if(cursor != null){
            while(cursor.moveToNext()) {
                CatalogDB catalog = new CatalogDB();
                catalog.setID(cursor.getInt(0));
                catalog.setVendorDepartmentID(cursor.getInt(1));
                catalog.setNOMADCatalogID(cursor.getInt(2));
                catalog.setModelNumber(cursor.getString(3));
                catalog.setDescription(cursor.getString(4));
                catalog.setVendorProductID(cursor.getString(5));
                catalog.setOEM(cursor.getString(6));
                catalog.setAllVPNs(cursor.getString(7));
                catalog.setIntMSRP(cursor.getInt(8));
                catalog.setIntCurrentCost(cursor.getInt(9));

                tbCatalog.add(catalog);
            }
            cursor.close();
        }
        dbHelper.close();
        return tbCatalog;
    }

    /**
     * Only the first row is read. The result is null when there is no match or the cursor is null.
     */
    public static CatalogDB getCatalogItem(int catalogID) {

        CatalogDB result = null;

        CatalogDBHelper dbHelper = new CatalogDBHelper(DispatcherApp.getContext());
        Cursor cursor = dbHelper
                .fetchCatalogByCatalogID(catalogID);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                result = new CatalogDB();
                result.setID(cursor.getInt(0));
                result.setVendorDepartmentID(cursor.getInt(1));
                result.setNOMADCatalogID(cursor.getInt(2));
                result.setModelNumber(cursor.getString(3));
                result.setDescription(cursor.getString(4));
                result.setVendorProductID(cursor.getString(5));
                result.setOEM(cursor.getString(6));
                result.setAllVPNs(cursor.getString(7));
                result.setIntMSRP(cursor.getInt(8));
                result.setIntCurrentCost(cursor.getInt(9));
            }
            cursor.close();
        }
        dbHelper.close();

        return result;
    }

    /**
     * Returns the last row in the ORDER BY sort whose AllVPNs or Description contains the
     * criteria, because each loop pass overwrites catalog. It returns null when nothing matches or
     * the database is not open.
     */
    public static CatalogDB searchCatalog(String criteria) {

        Cursor cursor;

        CatalogDB catalog = null;
        SQLiteDatabase db = new CatalogDBHelper(DispatcherApp.getContext()).getReadableDatabase();
        if (db.isOpen()){

            // Example: criteria "abc" becomes "%abc%". A % or _ inside the criteria also acts as a
            // LIKE wildcard, since it is not escaped.
            String pattern = "%" + criteria + "%";
             cursor = db.rawQuery("SELECT _id, VendorDepartmentID, NOMADCatalogID," +
                    " ModelNumber, Description, VendorProductID, OEM, AllVPNs, intMSRP, intCurrentCost" +
                    " FROM Catalog WHERE AllVPNs LIKE ?" +
                    " OR Description LIKE ?" +
                    " ORDER BY VendorDepartmentID, ModelNumber, Description", new String[]{pattern, pattern});

            while(cursor.moveToNext()) {
                catalog = new CatalogDB();
                catalog.setID(cursor.getInt(0));
                catalog.setVendorDepartmentID(cursor.getInt(1));
                catalog.setNOMADCatalogID(cursor.getInt(2));
                catalog.setModelNumber(cursor.getString(3));
                catalog.setDescription(cursor.getString(4));
                catalog.setVendorProductID(cursor.getString(5));
                catalog.setOEM(cursor.getString(6));
                catalog.setAllVPNs(cursor.getString(7));
                catalog.setIntMSRP(cursor.getInt(8));
                catalog.setIntCurrentCost(cursor.getInt(9));
            }
            cursor.close();
        }
        db.close();
        return catalog;
    }
}
