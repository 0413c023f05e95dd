/*
 * Holds one dispatch list line parsed from a getDispatchList row, plus a shared static list of
 * such lines. loadClass finds each column name in the row's text and passes its value to
 * setProperty by the column's position, so lstColumns and the switch must stay in the same order.
 * The static helpers find lines by dispatch ID in the shared list and remove them.
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One line of a technician's dispatch list, read from a getDispatchList row. The static list is
 * the signed-in technician's, which MenuUI shows and the dispatch screens update.
 */
public class DispatchListDB {
	/**
	 * Position i here is case i in setProperty.
	 */
	private static final List<String> lstColumns = Arrays.asList("DispatchID", "Date", "ShipToAccountName",
			"Address", "Phone", "Symptom", "CallType", "CurrentStatusDescription", "EquipmentId", "ModelNumber",
			"PriorityDescription");
	private static final List<DispatchListDB> lstStaticList = new ArrayList<DispatchListDB>();

	private int DispatchID;
	private Date Date;
	private String ShipToAccountName;
	private String Address;
	private String Phone;
	private String Symptom;
	private String CallType;
	/**
	 * Kept when the row has no status or gives "null", and when MenuUI finds no local visit for
	 * the dispatch.
	 */
	private String CurrentStatusDescription = "Not Visited";
	private String EquipmentId;
	private String ModelNumber;
	private String PriorityDescription;

	/**
	 * Reads "Name=value;" pairs as InventoryLocatorDB does: absent names and "null" values leave
	 * the field as it is.
	 */
	public void loadClass(String value) {
		for (int i = 0; i < lstColumns.size(); i++) {
			int intIndex = value.indexOf(lstColumns.get(i) + "=");
			if (intIndex >= 0) {
				// For "DispatchID=42;" the 10-letter name starts at 0, so the value starts at 11
				// and runs to the semicolon at 13, giving "42".
				int intSemicolonIndex = value.indexOf(";", intIndex + 1 + lstColumns.get(i).length());
				String output = value.substring(intIndex + 1 + lstColumns.get(i).length(), intSemicolonIndex).trim();
				if (!output.equals("null")) {
					setProperty(i, output.equals("anyType{}") ? "" : output);
				}
			}
		}
	}

	private void setProperty(int index, String sValue) {
		switch (index) {
		case 0:
			DispatchID = Integer.parseInt(sValue);
			break;
		case 1:
			Date = DateFunction.getDateFromService(sValue);
			break;
		case 2:
			ShipToAccountName = sValue;
			break;
		case 3:
			Address = sValue;
			break;
		case 4:
			Phone = sValue;
			break;
		case 5:
			Symptom = sValue;
			break;
		case 6:
			CallType = sValue;
			break;
		case 7:
			CurrentStatusDescription = sValue;
			break;
		case 8:
			EquipmentId = sValue;
			break;
		case 9:
			ModelNumber = sValue;
			break;
		case 10:
			PriorityDescription = sValue;
			break;
		default:
			break;
		}
	}

	public static List<DispatchListDB> getStaticList() {
		return lstStaticList;
	}

	/** The entry of the static list with this dispatch ID, or null. */
	public static DispatchListDB getItemFromStaticList(int dispatchID) {
		// A linear search, in which the first line with the ID wins.
		for (DispatchListDB item : lstStaticList) {
			if (item.DispatchID == dispatchID) {
				return item;
			}
		}
		return null;
	}

	public static void deleteItemFromStaticList(int dispatchID) {
		// Removes that first match. For an unknown ID the lookup gives null, and remove(null)
		// takes out no dispatch line.
		lstStaticList.remove(getItemFromStaticList(dispatchID));
	}

	public int getDispatchID() {
		return DispatchID;
	}

	public Date getDate() {
		return Date;
	}

	public String getShipToAccountName() {
		return ShipToAccountName;
	}

	public String getAddress() {
		return Address;
	}

	public String getPhone() {
		return Phone;
	}

	public String getSymptom() {
		return Symptom;
	}

	public String getCallType() {
		return CallType;
	}

	public String getCurrentStatusDescription() {
		return CurrentStatusDescription;
	}

	/**
	 * MenuUI uses it to show the status of a visit that is kept in the local store.
	 */
	public void setCurrentStatusDescription(String currentStatusDescription) {
		CurrentStatusDescription = currentStatusDescription;
	}

	public String getEquipmentId() {
		return EquipmentId;
	}

	public String getModelNumber() {
		return ModelNumber;
	}

	public String getPriorityDescription() {
		return PriorityDescription;
	}
}
