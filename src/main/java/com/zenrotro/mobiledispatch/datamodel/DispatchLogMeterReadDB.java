/*
 * Holds one equipment meter and its reading for a visit. loadClass scans a row's text for each
 * column name and passes the value to setProperty by the column's position, and setProperty turns
 * the text into the field's type, so lstColumns and the switch must stay in the same order.
 * NewMeterReading, Add and AndroidKeyID are not columns, so only their setters change them.
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A meter of the equipment and the reading taken on a visit. Positions follow the list in
 * DispatchDB.loadDispatchLogMeterReads; loadClass reads a getDispatchMeters row by the same names.
 */
public class DispatchLogMeterReadDB {
	/**
	 * Position i here is case i in setProperty.
	 */
	private static final List<String> lstColumns = Arrays.asList("Updater", "Updated", "ServerKeyID",
			"DispatchLogID", "ContractEquipmentID", "MeterTypeID", "MeterTypeDescription", "LastMeterReading",
			"MeterDate", "ContractEquipmentUsageID");

	private String Updater;
	private Date Updated;
	private int ServerKeyID;
	private int DispatchLogID;
	private int ContractEquipmentID;
	private int MeterTypeID;
	private String MeterTypeDescription;
	private int LastMeterReading;
	private Date MeterDate;
	private int ContractEquipmentUsageID;
	/**
	 * The reading entered on the visit. No column maps to it, so loadClass never sets it, unlike
	 * LastMeterReading, which comes from the row.
	 */
	private int NewMeterReading;
	private boolean Add;
	private int AndroidKeyID;

	/**
	 * Reads "Name=value;" pairs as InventoryLocatorDB does: absent names and "null" values leave
	 * the field as it is.
	 */
	public void loadClass(String value) {
		for (int i = 0; i < lstColumns.size(); i++) {
			int intIndex = value.indexOf(lstColumns.get(i) + "=");
			if (intIndex >= 0) {
				// For "MeterTypeID=3;" the 11-letter name starts at 0, the value starts at 12, and
				// the semicolon at 13 ends it, giving "3".
				int intSemicolonIndex = value.indexOf(";", intIndex + 1 + lstColumns.get(i).length());
				String output = value.substring(intIndex + 1 + lstColumns.get(i).length(), intSemicolonIndex).trim();
				if (!output.equals("null")) {
					// "anyType{}" is passed on unchanged, and setProperty turns it into "".
					setProperty(i, output);
				}
			}
		}
	}

	/** Takes the service's text; "anyType{}", an empty element, is stored as "". */
	public void setProperty(int index, Object value) {
		String sValue = value.equals("anyType{}") ? "" : value.toString();
		switch (index) {
		case 0:
			Updater = sValue;
			break;
		case 1:
			Updated = DateFunction.getDateFromService(sValue);
			break;
		case 2:
			// Text that is not a number, including an empty element, makes parseInt throw
			// NumberFormatException.
			ServerKeyID = Integer.parseInt(sValue);
			break;
		case 3:
			DispatchLogID = Integer.parseInt(sValue);
			break;
		case 4:
			ContractEquipmentID = Integer.parseInt(sValue);
			break;
		case 5:
			MeterTypeID = Integer.parseInt(sValue);
			break;
		case 6:
			MeterTypeDescription = sValue;
			break;
		case 7:
			LastMeterReading = Integer.parseInt(sValue);
			break;
		case 8:
			// Dates are read through DateFunction.getDateFromService.
			MeterDate = DateFunction.getDateFromService(sValue);
			break;
		case 9:
			ContractEquipmentUsageID = Integer.parseInt(sValue);
			break;
		default:
			break;
		}
	}

	public void setUpdater(String updater) {
		Updater = updater;
	}

	public void setUpdated(Date updated) {
		Updated = updated;
	}

	public int getServerKeyID() {
		return ServerKeyID;
	}

	public void setServerKeyID(int serverKeyID) {
		ServerKeyID = serverKeyID;
	}

	public void setDispatchLogID(int dispatchLogID) {
		DispatchLogID = dispatchLogID;
	}

	public int getContractEquipmentID() {
		return ContractEquipmentID;
	}

	public void setContractEquipmentID(int contractEquipmentID) {
		ContractEquipmentID = contractEquipmentID;
	}

	public int getMeterTypeID() {
		return MeterTypeID;
	}

	public void setMeterTypeID(int meterTypeID) {
		MeterTypeID = meterTypeID;
	}

	public String getMeterTypeDescription() {
		return MeterTypeDescription;
	}

	public int getLastMeterReading() {
		return LastMeterReading;
	}

	public void setLastMeterReading(int lastMeterReading) {
		LastMeterReading = lastMeterReading;
	}

	public Date getMeterDate() {
		return MeterDate;
	}

	public void setMeterDate(Date meterDate) {
		MeterDate = meterDate;
	}

	public int getNewMeterReading() {
		return NewMeterReading;
	}

	/**
	 * Set from the technician's entry. It is separate from LastMeterReading, so the previous
	 * reading stays available next to the new one.
	 */
	public void setNewMeterReading(int newMeterReading) {
		NewMeterReading = newMeterReading;
	}

	public void setAdd(boolean add) {
		Add = add;
	}

	public int getAndroidKeyID() {
		return AndroidKeyID;
	}

	public void setAndroidKeyID(int androidKeyID) {
		AndroidKeyID = androidKeyID;
	}
}
