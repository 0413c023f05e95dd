/*
 * Holds one dispatch visit and presents it to ksoap2 as KvmSerializable, where property i is named
 * COLUMNS[i] and takes its value from lstColumnObject[i]. ksoap2 reads a snapshot taken by
 * refreshProperties rather than the live fields, so setters change only the fields until
 * refreshProperties is called again. setProperty works the other way, turning the service's text
 * for each position into the field's type. Completed is outside the property list, so getProperty
 * never hands it out.
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * One visit of a dispatch, with its parts, solutions and meter reads. Property positions follow
 * the list in DispatchDB.loadDispatchLogs; 14 to 16 are the nested lists, which DispatchDB parses.
 */
public class DispatchLogDB implements KvmSerializable {
	/**
	 * There are 21 names, one for each entry of lstColumnObject and in the same order.
	 */
	private static final String[] COLUMNS = { "Updater", "Updated", "ServerKeyID", "DispatchID", "Date",
			"EmployeeID", "TravelBegin", "Arrival", "Departure", "StatusID", "Comment", "CSOFile",
			"MileageBegin", "MileageEnd", "Parts", "Solutions", "MeterReads", "Add", "Modify", "Delete",
			"AndroidKeyID" };

	private String Updater;
	private Date Updated;
	private int ServerKeyID;
	private int DispatchID;
	private Date Date;
	private int EmployeeID;
	private Date TravelBegin;
	private Date Arrival;
	private Date Departure;
	private int StatusID;
	private String Comment;
	private String CSOFile;
	private int MileageBegin;
	private int MileageEnd;
	/**
	 * The three lists start empty rather than null, so a new visit built in DispatchUI has lists
	 * ready to add to.
	 */
	private List<DispatchLogPartDB> DispatchLogParts = new ArrayList<DispatchLogPartDB>();
	private List<DispatchLogSolutionDB> DispatchLogSolutions = new ArrayList<DispatchLogSolutionDB>();
	private List<DispatchLogMeterReadDB> DispatchLogMeterReads = new ArrayList<DispatchLogMeterReadDB>();
	private boolean Add;
	private boolean Modify;
	private boolean Delete;
	private int AndroidKeyID;
	private boolean Completed;

	/**
	 * A snapshot of the fields as boxed values, rebuilt by refreshProperties.
	 */
	private List<Object> lstColumnObject;

	public DispatchLogDB() {
		// Built here so that getPropertyCount returns 21 from the start.
		refreshProperties();
	}

	/** Re-reads the fields into the values that getProperty hands out. */
	public void refreshProperties() {
		// Numbers, dates and flags are copied as they are at this moment. The three lists go in as
		// references, so rows added to them later show without a refresh, while a new StatusID
		// does not.
		lstColumnObject = new ArrayList<Object>(Arrays.asList(Updater, Updated, ServerKeyID, DispatchID, Date,
				EmployeeID, TravelBegin, Arrival, Departure, StatusID, Comment, CSOFile, MileageBegin,
				MileageEnd, DispatchLogParts, DispatchLogSolutions, DispatchLogMeterReads, Add, Modify, Delete,
				AndroidKeyID));
	}

	public String getStatusDescription() {
		// An id with no code value gives an empty string.
		return CodeValueDB.getCodeValueDescription(StatusID);
	}

	/** A status other than none and In Progress makes the dispatch ready to upload. */
	public boolean isStatusDefined() {
		return StatusID != 0 && StatusID != Statics.DispatchLogStatusInProgress;
	}

	@Override
	public Object getProperty(int index) {
		return lstColumnObject.get(index);
	}

	@Override
	public int getPropertyCount() {
		return lstColumnObject.size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = COLUMNS[index];
		Object value = lstColumnObject.get(index);
		// A ServerKeyID of 0 is an Integer and gets INTEGER_CLASS. An Updater that is still null
		// is no String and gets OBJECT_CLASS, as do the dates, the booleans and the lists.
		info.type = value instanceof Integer ? PropertyInfo.INTEGER_CLASS
				: value instanceof String ? PropertyInfo.STRING_CLASS : PropertyInfo.OBJECT_CLASS;
	}

	/** Takes the service's text; "anyType{}", an empty element, is stored as "". */
	@Override
	public void setProperty(int index, Object value) {
		String sValue = value.equals("anyType{}") ? "" : value.toString();
		switch (index) {
		case 0:
			Updater = sValue;
			break;
		case 1:
			// Dates are read through DateFunction.getDateFromService.
			Updated = DateFunction.getDateFromService(sValue);
			break;
		case 2:
			// Text that is not a number, including an empty element, makes parseInt throw
			// NumberFormatException.
			ServerKeyID = Integer.parseInt(sValue);
			break;
		case 3:
			DispatchID = Integer.parseInt(sValue);
			break;
		case 4:
			Date = DateFunction.getDateFromService(sValue);
			break;
		case 5:
			EmployeeID = Integer.parseInt(sValue);
			break;
		case 6:
			TravelBegin = DateFunction.getDateFromService(sValue);
			break;
		case 7:
			Arrival = DateFunction.getDateFromService(sValue);
			break;
		case 8:
			Departure = DateFunction.getDateFromService(sValue);
			break;
		case 9:
			StatusID = Integer.parseInt(sValue);
			break;
		case 10:
			Comment = sValue;
			break;
		case 11:
			CSOFile = sValue;
			break;
		case 12:
			MileageBegin = Integer.parseInt(sValue);
			break;
		case 13:
			MileageEnd = Integer.parseInt(sValue);
			break;
		case 17:
			// Only the exact lowercase text "true" sets the flag; any other text clears it.
			Add = sValue.equals("true");
			break;
		case 18:
			Modify = sValue.equals("true");
			break;
		case 19:
			Delete = sValue.equals("true");
			break;
		case 20:
			AndroidKeyID = Integer.parseInt(sValue);
			break;
		default:
			break;
		}
	}

	/**
	 * Like every setter here, this changes only the field; the value reaches getProperty after
	 * refreshProperties.
	 */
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

	public int getDispatchID() {
		return DispatchID;
	}

	public void setDispatchID(int dispatchID) {
		DispatchID = dispatchID;
	}

	public Date getDate() {
		return Date;
	}

	public void setDate(Date date) {
		Date = date;
	}

	public int getEmployeeID() {
		return EmployeeID;
	}

	public void setEmployeeID(int employeeID) {
		EmployeeID = employeeID;
	}

	public Date getTravelBegin() {
		return TravelBegin;
	}

	public void setTravelBegin(Date travelBegin) {
		TravelBegin = travelBegin;
	}

	public Date getArrival() {
		return Arrival;
	}

	public void setArrival(Date arrival) {
		Arrival = arrival;
	}

	public Date getDeparture() {
		return Departure;
	}

	public void setDeparture(Date departure) {
		Departure = departure;
	}

	public int getStatusID() {
		return StatusID;
	}

	public void setStatusID(int statusID) {
		StatusID = statusID;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public String getCSOFile() {
		return CSOFile;
	}

	public void setCSOFile(String cSOFile) {
		CSOFile = cSOFile;
	}

	public int getMileageBegin() {
		return MileageBegin;
	}

	public void setMileageBegin(int mileageBegin) {
		MileageBegin = mileageBegin;
	}

	public int getMileageEnd() {
		return MileageEnd;
	}

	public void setMileageEnd(int mileageEnd) {
		MileageEnd = mileageEnd;
	}

	public List<DispatchLogPartDB> getDispatchLogParts() {
		return DispatchLogParts;
	}

	public List<DispatchLogSolutionDB> getDispatchLogSolutions() {
		return DispatchLogSolutions;
	}

	public List<DispatchLogMeterReadDB> getDispatchLogMeterReads() {
		return DispatchLogMeterReads;
	}

	/**
	 * Replaces the list object, so getProperty keeps the old list until refreshProperties runs.
	 */
	public void setDispatchLogMeterReads(List<DispatchLogMeterReadDB> dispatchLogMeterReads) {
		DispatchLogMeterReads = dispatchLogMeterReads;
	}

	public void setAdd(boolean add) {
		Add = add;
	}

	public boolean isDelete() {
		return Delete;
	}

	public void setDelete(boolean delete) {
		Delete = delete;
	}

	public int getAndroidKeyID() {
		return AndroidKeyID;
	}

	public void setAndroidKeyID(int androidKeyID) {
		AndroidKeyID = androidKeyID;
	}

	public boolean isCompleted() {
		return Completed;
	}

	/**
	 * Completed is not one of the properties, so ksoap2 never reads it through getProperty.
	 */
	public void setCompleted(boolean completed) {
		Completed = completed;
	}
}
