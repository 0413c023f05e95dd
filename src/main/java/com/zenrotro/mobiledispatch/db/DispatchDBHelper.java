/*
 * Creates a local SQLite database with a Dispatch table and four log tables that point back
 * through DispatchID and DispatchLogID integer columns, with no foreign keys declared. Each
 * *_COL_TYPE array names one type per column of its table, in the order onCreate declares them. A
 * column added or moved in the SQL must therefore change its array at the same position. Dates and
 * Boolean flags are stored in text columns.
 */
package com.zenrotro.mobiledispatch.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DispatchDBHelper extends SQLiteOpenHelper {
    private static final String DISPATCH_DATABASE = "localDispatch.dat";
    /**
     * 29 entries for the 29 Dispatch columns; positions 26 to 28 are the Closed, DeleteRow and
     * UploadReady flags, which are held as text.
     */
    public static final String[] DISPATCH_COL_TYPE = new String[]{"String", "Date", "Integer",
            "Integer", "Integer", "Integer", "String", "Date", "String", "String", "String",
            "Date", "String", "String", "String", "String", "String", "String", "String",
            "String", "String", "String", "String", "Integer", "String", "Integer", "Boolean", "Boolean", "Boolean"};
    /**
     * 16 entries for DispatchLog: index 4 is Date for the Date column, and indices 6 to 8 are Date
     * for TravelBegin, Arrival and Departure.
     */
    public static final String[] DISPATCH_LOG_COL_TYPE = new String[]{"String", "Date", "Integer",
            "Integer", "Date", "Integer", "Date", "Date", "Date", "Integer", "String", "String",
            "Integer", "Integer", "Integer", "Boolean"};
    /**
     * 13 entries for DispatchLogPart; Warranty, OnOrder and DeleteRow are the Boolean positions 7,
     * 8 and 12.
     */
    public static final String[] DISPATCH_PART_COL_TYPE = new String[]{"String", "Date", "Integer",
            "Integer", "Integer", "Integer", "Integer", "Boolean", "Boolean", "Integer", "Integer",
            "Integer", "Boolean"};
    public static final String[] DISPATCH_SOLUTION_COL_TYPE = new String[]{"String", "Date", "Integer",
            "Integer", "Integer", "Integer", "Boolean"};
    /**
     * 11 entries; DispatchLogMeterRead has no DeleteRow column, so the array ends with ServerKeyID
     * as an Integer.
     */
    public static final String[] DISPATCH_METER_READ_COL_TYPE = new String[]{"String", "Date", "Integer",
            "Integer", "Integer", "Integer", "String", "Integer", "Integer", "Date","Integer"};

    public DispatchDBHelper(Context context) {
        // Stays at version 1, so onUpgrade runs only if a higher number is passed here than the
        // file records.
        super(context, DISPATCH_DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dispatch's _id is an integer primary key without AUTOINCREMENT, so it aliases the rowid
        // and an id supplied on insert is kept as given. DispatchAddressDescription has no
        // declared type, so SQLite gives that column no type affinity.
        db.execSQL("create table Dispatch ( "
                + "Updater text, Updated text, "
                + "_id integer primary key, "
                + "CallTypeID integer, "
                + "ContractID integer, "
                + "ContractEquipmentID integer, "
                + "Comment text, Date text, ContactName text, "
                + "ContactPhone text, "
                + "ContactEmail text, "
                + "FirstContact text, "
                + "AccountName text, "
                + "CatalogDescription text, "
                + "SerialNumber text, "
                + "EquipmentId text, "
                + "Symptom text, "
                + "CallType text, "
                + "ServicesCovered text, "
                + "Address text, "
                + "City text, "
                + "State text, "
                + "ZipCode text, "
                + "CurrentStatusID integer, "
                + "DispatchAddressDescription, "
                + "CloseEmployeeID integer, "
                + "Closed text,"
                + "DeleteRow text,"
                + "UploadReady text"
                + ");");
        // The log tables use AUTOINCREMENT, so SQLite never reuses a local _id after a row is
        // deleted; ServerKeyID is a separate column kept beside it.
        db.execSQL("create table DispatchLog ( "
                + "Updater text, Updated text, "
                + "_id integer primary key AUTOINCREMENT, "
                + "DispatchID integer, Date text, "
                + "EmployeeID integer, "
                + "TravelBegin text, "
                + "Arrival text, "
                + "Departure text, "
                + "StatusID integer, "
                + "Comment text, CSOFile text, "
                + "MileageBegin integer, "
                + "MileageEnd integer,"
                + "ServerKeyID integer,"
                + "DeleteRow text"
                + ");");
        db.execSQL("create table DispatchLogPart ( "
                + "Updater text, Updated text, "
                + "_id integer primary key AUTOINCREMENT, "
                + "DispatchLogID integer, CatalogID integer, "
                + "ConditionID integer, Quantity integer, "
                + "Warranty text, OnOrder text, "
                + "InventoryStatusID integer, "
                + "QualifiedContractID integer, "
                + "ServerKeyID integer,"
                + "DeleteRow text"
                + " );");

        db.execSQL("create table DispatchLogSolution ( "
                + "Updater text, Updated text, "
                + "_id integer primary key AUTOINCREMENT, "
                + "DispatchLogID integer, "
                + "SolutionID integer, "
                + "ServerKeyID integer,"
                + "DeleteRow text"
                + ");");

        db.execSQL("create table DispatchLogMeterRead ( "
                + "Updater text, Updated text, "
                + "_id integer primary key AUTOINCREMENT, "
                + "DispatchLogID integer, "
                + "ContractEquipmentID integer, "
                + "MeterTypeID integer, "
                + "MeterTypeDescription text , "
                + "LastMeterReading integer , "
                + "NewMeterReading integer,  "
                + "MeterDate text, "
                + "ServerKeyID integer"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The branches are exclusive. A database below version 3 gets OnOrder and loses
        // DispatchLogPartRequired, but it does not get InventoryStatusID. Only one recorded at
        // version 3 takes the second branch.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE DispatchLogPart ADD COLUMN OnOrder text;");
            db.execSQL("DROP TABLE DispatchLogPartRequired;");
        } else if (oldVersion < 4) {
            db.execSQL("ALTER TABLE DispatchLogPart ADD COLUMN InventoryStatusID integer;");
        }
    }

}
