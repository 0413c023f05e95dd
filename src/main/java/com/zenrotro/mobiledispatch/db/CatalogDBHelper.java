/*
 * Creates and queries a local SQLite database holding a single Catalog table, and each fetch
 * method returns a Cursor over the same ten columns in the order onCreate declares them.
 * CATALOG_COL_TYPE gives a type name for each of those columns in that order. Blank or
 * out-of-range search input makes a fetch return every row rather than none.
 * fetchCatalogByVendorProductID retries against the AllVPNs text when an exact match finds
 * nothing. The returned Cursor is left open for the caller to close.
 */
package com.zenrotro.mobiledispatch.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class CatalogDBHelper extends SQLiteOpenHelper {
    private static final String CATALOG_DATABASE = "localCatalog.dat";
    /**
     * Index i gives the type of column i in every fetch projection; for example, index 6 is String
     * for OEM and index 8 is Integer for intMSRP.
     */
    public static final String[] CATALOG_COL_TYPE = new String[]{"Integer", "Integer", "Integer",
            "String", "String", "String", "String", "String", "Integer", "Integer"};
    public static final String COLM_DESCRIPTION = "Description";
    /**
     * The vendor name is read from the OEM column, so a query using this constant selects OEM.
     */
    public static final String COLM_VENDOR_NAME = "OEM";
    public static final String COLM_ROW_ID = "_id";
    public static final String COLM_VENDOR_DEPT_ID = "VendorDepartmentID";
    public static final String COLM_CATALOG_ID = "NOMADCatalogID";
    public static final String COLM_MODEL_NUMBER = "ModelNumber";
    public static final String COLM_VENDOR_PRODUCT_ID = "VendorProductID";
    public static final String COLM_ALL_VPNS = "AllVPNs";
    public static final String COLM_INT_MSRP = "intMSRP";
    public static final String COLM_INT_CURRENT_COST = "intCurrentCost";

    public static final int F_ID = 3;

    public CatalogDBHelper(Context context) {
        // Version 1: SQLiteOpenHelper runs onCreate when the file has no schema yet, and calls
        // onUpgrade only when a higher version is passed here than the one recorded in the file.
        super(context, CATALOG_DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is declared without a primary key, so SQLite accepts duplicate ids; intMSRP and
        // intCurrentCost are already part of the table here.
        db.execSQL("CREATE TABLE Catalog ( " +
                "_id integer, " +
                "VendorDepartmentID integer,NOMADCatalogID integer, ModelNumber text," +
                "Description text, VendorProductID text, OEM text, AllVPNs text," +
                "intMSRP integer, intCurrentCost integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the two price columns only for databases recorded below version 3; a table made by
        // onCreate already has them.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Catalog ADD COLUMN intMSRP integer;");
            db.execSQL("ALTER TABLE Catalog ADD COLUMN intCurrentCost integer;");
        }
    }

    public Cursor fetchCatalogByDescription(String title) throws SQLException {
        Cursor mCursor;
        // A null or empty title returns every row.
        if (title != null && title.length() != 0) {
            // The pattern is passed as a bound argument. SQLite LIKE ignores ASCII case, so "ton"
            // matches a description containing "Toner". Any % or _ typed in title still acts as a
            // wildcard.
            mCursor = getReadableDatabase().query("Catalog", new String[]{COLM_ROW_ID,
                            COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID, COLM_MODEL_NUMBER, COLM_DESCRIPTION,
                            COLM_VENDOR_PRODUCT_ID, COLM_VENDOR_NAME, COLM_ALL_VPNS, COLM_INT_MSRP,
                            COLM_INT_CURRENT_COST}, COLM_DESCRIPTION + " like ?"
                    , new String[]{"%" + title + "%"}, null, null, null, null);
        } else {
            mCursor = getReadableDatabase().query("Catalog", new String[]{COLM_ROW_ID,
                            COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID, COLM_MODEL_NUMBER, COLM_DESCRIPTION,
                            COLM_VENDOR_PRODUCT_ID, COLM_VENDOR_NAME, COLM_ALL_VPNS, COLM_INT_MSRP,
                            COLM_INT_CURRENT_COST}, null
                    , null, null, null, null, null);
        }

        return mCursor;
    }

    public Cursor fetchCatalogByVendorProductID(String vendorProductID) throws SQLException {
        Cursor mCursor;
        // Exact, case-sensitive match on VendorProductID; a null or empty id returns every row.
        if (vendorProductID != null && vendorProductID.length() != 0) {
            mCursor = getReadableDatabase().query("Catalog", new String[]{COLM_ROW_ID,
                            COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID, COLM_MODEL_NUMBER, COLM_DESCRIPTION,
                            COLM_VENDOR_PRODUCT_ID, COLM_VENDOR_NAME, COLM_ALL_VPNS, COLM_INT_MSRP,
                            COLM_INT_CURRENT_COST}, COLM_VENDOR_PRODUCT_ID + " = ?"
                    , new String[]{vendorProductID}, null, null, null, null);
        } else {
            mCursor = getReadableDatabase().query("Catalog", new String[]{COLM_ROW_ID,
                            COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID, COLM_MODEL_NUMBER, COLM_DESCRIPTION,
                            COLM_VENDOR_PRODUCT_ID, COLM_VENDOR_NAME, COLM_ALL_VPNS, COLM_INT_MSRP,
                            COLM_INT_CURRENT_COST}, null
                    , null, null, null, null, null);
        }
        // No exact match: fall back to searching the list of all vendor product numbers
        if (mCursor.getCount() == 0) {
            // The empty cursor is closed before it is replaced. A null id reaches the pattern as
            // "%null%" through string concatenation.
            mCursor.close();
            mCursor = getReadableDatabase().query("Catalog", new String[]{COLM_ROW_ID,
                            COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID, COLM_MODEL_NUMBER, COLM_DESCRIPTION,
                            COLM_VENDOR_PRODUCT_ID, COLM_VENDOR_NAME, COLM_ALL_VPNS, COLM_INT_MSRP,
                            COLM_INT_CURRENT_COST}, COLM_ALL_VPNS + " LIKE ? "
                    , new String[]{"%" + vendorProductID + "%"}, null, null, null, null);
        }
        return mCursor;
    }

    public Cursor fetchCatalogByCatalogID(int NOMADCatalogID) throws SQLException {
        Cursor mCursor;
        // Ids below 1, that is 0 or negative, return every row.
        if (NOMADCatalogID < 1) {
            mCursor = getReadableDatabase()
                    .query("Catalog", new String[]{COLM_ROW_ID, COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID,
                                    COLM_MODEL_NUMBER, COLM_DESCRIPTION, COLM_VENDOR_PRODUCT_ID, COLM_VENDOR_NAME,
                                    COLM_ALL_VPNS, COLM_INT_MSRP, COLM_INT_CURRENT_COST}, null, null, null,
                            null, null);
        } else {
            // The id is formatted into the selection text, and Locale.ENGLISH keeps the digits
            // ASCII whatever the device locale; for example, 42 gives "NOMADCatalogID = 42".
            mCursor = getReadableDatabase()
                    .query("Catalog", new String[]{COLM_ROW_ID, COLM_VENDOR_DEPT_ID, COLM_CATALOG_ID,
                            COLM_MODEL_NUMBER, COLM_DESCRIPTION, COLM_VENDOR_PRODUCT_ID,
                            COLM_VENDOR_NAME, COLM_ALL_VPNS, COLM_INT_MSRP,
                            COLM_INT_CURRENT_COST}, String.format(
                            Locale.ENGLISH,
                            "%s = %d",
                            COLM_CATALOG_ID, NOMADCatalogID), null, null, null, null, null);
        }
        return mCursor;
    }

}
