/*
 * Holds one user's record (employee, login, branch, version and update details) and exposes it to
 * ksoap2 as a KvmSerializable whose properties are addressed by index 0 to 14. The constructor
 * builds three parallel lists: column keys, type codes and a value snapshot. The switch cases in
 * getProperty, getPropertyInfo and setProperty share the same index, so a column added or moved
 * must change in all of them at the same position. loadClass fills the fields from a "Key=value;"
 * string by walking the key list, converting each value by its type code and handing it to
 * setProperty. LunchAlarmHours sits outside the indexed columns and is reached only through
 * setProperty index 15.
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class UserDB implements KvmSerializable {
    /**
     * Public as well as reachable through its getter and setter; it is index 13 in the column
     * lists and stays null until something sets it, in which case getProperty(13) returns null.
     */
    public Integer InventoryLocationID;
    /**
     * Column keys in index order; loadClass searches classValue for each key followed by "=", and
     * getColumnIndex maps a key back to its position.
     */
    private List<String> lstColumns=new ArrayList<>();
    /**
     * One type code per column, in the same order as lstColumns; loadClassProperty switches on it
     * to decide how to convert the parsed text.
     */
    private List<Integer> lstColumnType;
    private List<Object> lstColumnObject;
    /**
     * Type codes stored in lstColumnType; loadClassProperty handles C_DOUBLE, but no column in the
     * constructor is given that code.
     */
    static final int C_STRING = 0;
    static final int C_INTEGER = 1;
    static final int C_DATE = 2;
    static final int C_DOUBLE = 3;
    private String Updater;
    private Date Updated;
    private int EmployeeID;
    private String LoginID;
    private Integer BranchID;
    private String BranchName;
    private String EmployeeName;
    private int EmployeeTypeID;
    private String EmployeeType;
    private String Active;
    private String Status;
    private String AuthorizedBranchIDs;
    private String AppVersion;
    /**
     * Not among the 15 indexed columns, so getPropertyCount, getProperty and loadClass never touch
     * it; only setProperty(15, ...) and its own setter assign it.
     */
    private int LunchAlarmHours;
    private Date CurrentVersionDate;

    public String getUpdater() {
        return Updater;
    }

    public void setUpdater(String updater) {
        Updater = updater;
    }

    public Date getUpdated() {
        return Updated;
    }

    public void setUpdated(Date updated) {
        Updated = updated;
    }

    public int getEmployeeID() {
        return EmployeeID;
    }

    public void setEmployeeID(int employeeID) {
        EmployeeID = employeeID;
    }

    public String getLoginID() {
        return LoginID;
    }

    public void setLoginID(String loginID) {
        LoginID = loginID;
    }

    public Integer getBranchID() {
        return BranchID;
    }

    public void setBranchID(Integer branchID) {
        BranchID = branchID;
    }

    public String getBranchName() {
        return BranchName;
    }

    public void setBranchName(String branchName) {
        BranchName = branchName;
    }

    public String getEmployeeName() {
        return EmployeeName;
    }

    public void setEmployeeName(String employeeName) {
        EmployeeName = employeeName;
    }

    public int getEmployeeTypeID() {
        return EmployeeTypeID;
    }

    public void setEmployeeTypeID(int employeeTypeID) {
        EmployeeTypeID = employeeTypeID;
    }

    public String getEmployeeType() {
        return EmployeeType;
    }

    public void setEmployeeType(String employeeType) {
        EmployeeType = employeeType;
    }

    public String getActive() {
        return Active;
    }

    public void setActive(String active) {
        Active = active;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getAuthorizedBranchIDs() {
        return AuthorizedBranchIDs;
    }

    public void setAuthorizedBranchIDs(String authorizedBranchIDs) {
        AuthorizedBranchIDs = authorizedBranchIDs;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public Integer getInventoryLocationID() {
        return InventoryLocationID;
    }

    public void setInventoryLocationID(Integer inventoryLocationID) {
        InventoryLocationID = inventoryLocationID;
    }

    public int getLunchAlarmHours() {
        return LunchAlarmHours;
    }

    public void setLunchAlarmHours(int lunchAlarmHours) {
        LunchAlarmHours = lunchAlarmHours;
    }

    public Date getCurrentVersionDate() {
        return CurrentVersionDate;
    }

    public void setCurrentVersionDate(Date currentVersionDate) {
        CurrentVersionDate = currentVersionDate;
    }

    /**
     * Keys and type codes are added in matching order: positions 1 and 14 are dates, positions 2,
     * 4, 7 and 13 are integers, and the rest are strings.
     */
    public UserDB() {
        lstColumns.add("Updater");
        lstColumns.add("Updated");
        lstColumns.add("EmployeeID");
        lstColumns.add("LoginID");
        lstColumns.add("BranchID");
        lstColumns.add("BranchName");
        lstColumns.add("EmployeeName");
        lstColumns.add("EmployeeTypeID");
        lstColumns.add("EmployeeType");
        lstColumns.add("Active");
        lstColumns.add("Status");
        lstColumns.add("AuthorizedBranchIDs");
        lstColumns.add("AppVersion");
        lstColumns.add("InventoryLocationID");
        lstColumns.add("CurrentVersionDate");

        lstColumnType = new ArrayList<Integer>();
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_DATE);
        lstColumnType.add(C_INTEGER);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_INTEGER);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_INTEGER);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_STRING);
        lstColumnType.add(C_INTEGER);
        lstColumnType.add(C_DATE);

        // The values are read once, here, while every field still holds its default; only their
        // count is used, and getProperty reads the fields at each call.
        lstColumnObject = new ArrayList<Object>();
        lstColumnObject.add(getUpdater());
        lstColumnObject.add(getUpdated());
        lstColumnObject.add(getEmployeeID());
        lstColumnObject.add(getLoginID());
        lstColumnObject.add(getBranchID());
        lstColumnObject.add(getBranchName());
        lstColumnObject.add(getEmployeeName());
        lstColumnObject.add(getEmployeeTypeID());
        lstColumnObject.add(getEmployeeType());
        lstColumnObject.add(getActive());
        lstColumnObject.add(getStatus());
        lstColumnObject.add(getAuthorizedBranchIDs());
        lstColumnObject.add(getAppVersion());
        lstColumnObject.add(getInventoryLocationID());
        lstColumnObject.add(getCurrentVersionDate());
    }
    // Parses "Name=value;" pairs for every known column
    public void loadClass(String classValue)
    {
        // Each key is searched from the start of the whole string, so the order of pairs in
        // classValue does not matter and the first occurrence of a key wins. All 15 keys must
        // appear, and each must be followed by ';', the last one included.
        for(int ii=0;ii<lstColumns.size();ii++)
        {
            // nPos is the first character after "Key=": for "EmployeeID=42;" the key starts at 0
            // and its length is 10, so nPos = 0 + 10 + 1 = 11. If the key is absent, indexOf gives
            // -1 and nPos becomes the key's length, so the value is read from that offset instead.
            int nPos=classValue.indexOf(lstColumns.get(ii)+"=")+lstColumns.get(ii).length()+1;
            // For the example above nPos2 is 13, so substring(11, 13) gives "42"; if no ';'
            // follows, nPos2 is -1 and substring throws StringIndexOutOfBoundsException.
            int nPos2=classValue.indexOf(";",nPos);
            String PropertyValue = classValue.substring(nPos,nPos2).trim();

            // Index ii ties the parsed text to the setter at the same position in setProperty.
            loadClassProperty(ii,PropertyValue);
        }
    }
    /**
     * An empty or non-numeric value in an integer column throws NumberFormatException here, which
     * stops loadClass partway through and leaves the earlier columns already set.
     */
    private void loadClassProperty(int PropertyID, String PropertyValue)
    {
        switch (getPropertyType(PropertyID)) {
            case C_STRING:
                setProperty(PropertyID, PropertyValue);
                break;
            case C_INTEGER:
                // parseInt yields an Integer, which setProperty turns back into text and parses a
                // second time.
                setProperty(PropertyID, Integer.parseInt(PropertyValue));
                break;
            case C_DATE:
                // Every "T" in the value is replaced by a space before setProperty hands the text
                // to DateFunction.getDateFromService.
                setProperty(PropertyID, PropertyValue.replace("T"," "));
                break;
            case C_DOUBLE:
                setProperty(PropertyID, Double.parseDouble(PropertyValue));
                break;
        }
    }
    /**
     * Uses an exact, case-sensitive linear search. An unknown key returns lstColumns.size(), which
     * is 15, instead of -1. getColumnTitle and getPropertyType reject 15 with
     * IndexOutOfBoundsException, but setProperty treats it as LunchAlarmHours.
     */
    public int getColumnIndex(String ColumnName)
    {
        for(int ii=0;ii<lstColumns.size();ii++)
        {
            if(lstColumns.get(ii).equals(ColumnName))
            {
                return ii;
            }
        }
        return lstColumns.size();
    }
    public String getColumnTitle(int nColIndex)
    {
        return lstColumns.get(nColIndex);
    }
    public int getPropertyType(int ColIndex)
    {
        return lstColumnType.get(ColIndex);
    }

    @Override
    public Object getProperty(int i) {
        // Builds the list afresh on each call, so the current field values come back in lstColumns
        // order, with the int fields boxed. An index outside 0 to 14 throws
        // IndexOutOfBoundsException.
        return Arrays.asList(getUpdater(), getUpdated(), getEmployeeID(), getLoginID(), getBranchID(),
                getBranchName(), getEmployeeName(), getEmployeeTypeID(), getEmployeeType(), getActive(), getStatus(),
                getAuthorizedBranchIDs(), getAppVersion(), getInventoryLocationID(), getCurrentVersionDate()).get(i);
    }
    /**
     * Returns 15, the size of the constructor's snapshot list, which sets how many indices a
     * serializer iterates through getProperty and getPropertyInfo.
     */
    public int getPropertyCount() {
        return lstColumnObject.size();
    }
    /**
     * These names are display labels and differ from the keys in lstColumns. Index 15 and above
     * leave propertyInfo as it was passed in.
     */
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        // The two dates at 1 and 14 are declared OBJECT_CLASS rather than a string type, and the
        // integers at 2, 4, 7 and 13 use INTEGER_CLASS.
        switch (i) {
            case 0:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Updater Login Id";
                break;
            case 1:
                propertyInfo.type = PropertyInfo.OBJECT_CLASS;
                propertyInfo.name = "Updated";
                break;
            case 2:
                propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                propertyInfo.name = "EmployeeID";
                break;
            case 3:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Login ID";
                break;
            case 4:
                propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                propertyInfo.name = "Branch ID";
                break;
            case 5:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Branch Name";
                break;
            case 6:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Employee Name";
                break;
            case 7:
                propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                propertyInfo.name = "Employee Type ID";
                break;
            case 8:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Employee Type Name";
                break;
            case 9:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Active";
                break;
            case 10:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Status";
                break;
            case 11:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Authorized Branch IDs";
                break;
            case 12:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "AppVersion";
                break;
            case 13:
                propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                propertyInfo.name = "InventoryLocationID";
                break;
            case 14:
                propertyInfo.type = PropertyInfo.OBJECT_CLASS;
                propertyInfo.name = "CurrentVersionDate";
                break;

        }

    }
    /**
     * Every value goes through toString, so callers may pass a String or a boxed number alike. A
     * null o throws NullPointerException, integer cases throw NumberFormatException on non-numeric
     * text, and indices above 15 change nothing.
     */
    public void setProperty(int i, Object o) {
        switch (i) {
            case 0:
                setUpdater(o.toString());
                break;
            case 1:
                // Dates at 1 and 14 are converted by DateFunction.getDateFromService from the text
                // that loadClassProperty prepared.
                setUpdated(DateFunction.getDateFromService(o.toString()));
                break;
            case 2:
                setEmployeeID(Integer.parseInt(o.toString()));
                break;
            case 3:
                setLoginID(o.toString());
                break;
            case 4:
                setBranchID(Integer.parseInt(o.toString()));
                break;
            case 5:
                setBranchName(o.toString());
                break;
            case 6:
                setEmployeeName(o.toString());
                break;
            case 7:
                setEmployeeTypeID(Integer.parseInt(o.toString()));
                break;
            case 8:
                setEmployeeType(o.toString());
                break;
            case 9:
                setActive(o.toString());
                break;
            case 10:
                setStatus(o.toString());
                break;
            case 11:
                setAuthorizedBranchIDs(o.toString());
                break;
            case 12:
                setAppVersion(o.toString());
                break;
            case 13:
                setInventoryLocationID(Integer.parseInt(o.toString()));
                break;
            case 14:
                setCurrentVersionDate(DateFunction.getDateFromService(o.toString()));
                break;
            // Index 15 lies beyond getPropertyCount, so serialization and loadClass never reach
            // it; it is hit only by a direct call, including one made with getColumnIndex's result
            // for an unknown key.
            case 15:
                setLunchAlarmHours(Integer.parseInt(o.toString()));
                break;

        }

    }
}
