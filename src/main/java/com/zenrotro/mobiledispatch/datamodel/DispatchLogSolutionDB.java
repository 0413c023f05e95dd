/*
 * Holds one solution row of a visit, filled from the dispatch service one field per setProperty
 * call. Its switch maps positions 0 to 9 onto the fields and ignores any other position. Text
 * fields are stored as given, the date goes through the service date parser, ids are parsed as
 * ints, and the three booleans are true only for the exact text "true".
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.util.Date;

/**
 * A solution logged on a visit. setProperty positions follow the list in
 * DispatchDB.loadDispatchLogSolutions.
 */
public class DispatchLogSolutionDB {
	private String Updater;
	private Date Updated;
	private int ServerKeyID;
	private int DispatchLogID;
	private int SolutionID;
	private String SolutionDescription;
	private boolean Add;
	private boolean Modify;
	private boolean Delete;
	private int AndroidKeyID;

	/** Takes the service's text; "anyType{}", an empty element, is stored as "". */
	public void setProperty(int index, Object value) {
		// An empty element reaches the switch as "". That leaves Updater or SolutionDescription
		// empty and gives a null Updated. At positions 2, 3, 4 and 9 it makes Integer.parseInt
		// throw NumberFormatException.
		String sValue = value.equals("anyType{}") ? "" : value.toString();
		switch (index) {
		case 0:
			Updater = sValue;
			break;
		case 1:
			Updated = DateFunction.getDateFromService(sValue);
			break;
		case 2:
			ServerKeyID = Integer.parseInt(sValue);
			break;
		case 3:
			DispatchLogID = Integer.parseInt(sValue);
			break;
		case 4:
			SolutionID = Integer.parseInt(sValue);
			break;
		case 5:
			SolutionDescription = sValue;
			break;
		case 6:
			Add = sValue.equals("true");
			break;
		case 7:
			Modify = sValue.equals("true");
			break;
		case 8:
			Delete = sValue.equals("true");
			break;
		case 9:
			AndroidKeyID = Integer.parseInt(sValue);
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

	public int getSolutionID() {
		return SolutionID;
	}

	public void setSolutionID(int solutionID) {
		SolutionID = solutionID;
	}

	public String getSolutionDescription() {
		return SolutionDescription;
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
}
