/*
 * Holds one service dispatch with its logs and each log's parts, solutions and meter reads, and
 * moves it between three forms: a Name=value; text parsed by loadClass, the local SQLite tables
 * written by updateLocalDatabase and read by loadFromLocalDatabase, and an XML document built by
 * exportLocalDatabaseToXML and posted by the postDispatch task. As a KvmSerializable it exposes 36
 * positional properties to ksoap2, described by four parallel lists that must stay in the same
 * order. A save runs updateLocalDatabase, which exports and starts the upload once the last log's
 * status is defined. On a positive server reply the task deletes the local rows and drops the
 * dispatch from the static list. The shared mobileDB, CurrentDispatchLogID and btnEnableOnFinish
 * fields carry state from those calls into the task's completion.
 */
package com.zenrotro.mobiledispatch.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Button;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.db.DispatchDBHelper;
import com.zenrotro.mobiledispatch.shared.DateFunction;
import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlSerializer;

public class DispatchDB implements KvmSerializable {
	/**
	 * Type codes held in lstColumnType; loadClassProperty switches on them to choose how parsed
	 * text is converted before setProperty. No column uses C_DOUBLE, and C_LIST columns fall to
	 * that switch's default and are not converted.
	 */
	private static final int C_STRING = 0;
	private static final int C_INTEGER = 1;
	private static final int C_DATE = 2;
	private static final int C_DOUBLE = 3;
	private static final int C_LIST = 4;

	public String Updater;
	public Date Updated;
	public int DispatchID;
	/**
	 * Listed at property index 35, but setProperty ignores that index, so text parsing never
	 * assigns it.
	 */
	private int AndroidKeyID;
	public int CallTypeID;
	public String CallType;
	public String AccountName;
	public int ContractID;
	public int ContractEquipmentID;
	public String Comment;
	public Date Date;
	public String ContactName;
	public String ContactPhone;
	public String ContactEmail;
	public Date FirstContact;
	public String CatalogDescription;
	public String SerialNumber;
	public String EquipmentId;
	public String Symptom;
	public String ServicesCovered;
	public String Address;
	public String City;
	public String State;
	public String ZipCode;
	/**
	 * Add, Modify and Delete become true only for the exact text true; of the three, only Delete
	 * is stored locally, as the DeleteRow Y/N column.
	 */
	public boolean Add;
	public boolean Modify;
	public boolean Delete;

	/**
	 * Set in updateLocalDatabase from whether the last log's status is defined; when true, a
	 * successful local save goes on to export and upload.
	 */
	private boolean UploadReady;
	private int CurrentStatusID;
	private String CurrentStatusDescription;
	private int CloseEmployeeID;
	private String CloseEmployeeName;
	private boolean Closed;
	/**
	 * Set by exportLocalDatabaseToXML to the last DispatchLog row of this dispatch;
	 * postDispatch.onPostExecute later uses it to delete that log's parts, solutions and meter
	 * reads.
	 */
	private int CurrentDispatchLogID;
	private int DispatchAddressID;
	private String DispatchAddressDescription;

	/**
	 * Filled by loadClass or loadFromLocalDatabase in the order rows are read; the status logic
	 * here treats the last entry as the current log.
	 */
	public List<DispatchLogDB> DispatchLogs;

	/**
	 * Guards loadFromLocalDatabase against loading twice; loadClass sets it from ContractID, and
	 * loadFromLocalDatabase sets it when the Dispatch row is found.
	 */
	public boolean loaded;
	private List<File> lstDispatchFiles;

	/**
	 * Four parallel lists share one position index from 0 to 35: column name, ksoap2 property
	 * class, snapshot value and C_ type code. A new column must be added to all four at the same
	 * index, and also to getProperty and setProperty.
	 */
	private List<String> lstColumns;
	private List<Object> lstPropertyType;
	private List<Object> lstColumnObject;
	private List<Integer> lstColumnType;

	/**
	 * A shared handle that each database method reassigns from a fresh DispatchDBHelper;
	 * postDispatch reassigns it too when it finishes.
	 */
	private SQLiteDatabase mobileDB;
	/**
	 * Set by updateLocalDatabase; it is enabled there, or after a successful upload, when
	 * onPostExecute also stores the server reply in its tag.
	 */
	private Button btnEnableOnFinish;

	/**
	 * Background task that posts the dispatch XML to the saveDispatch SOAP operation at
	 * Statics.WebServiceURL and, on a positive reply, removes the dispatch from the local tables.
	 * As an inner class it reads DispatchID, CurrentDispatchLogID and btnEnableOnFinish from the
	 * enclosing object only when it finishes, so those must not change between export and
	 * completion.
	 */
	protected class postDispatch extends AsyncTask<String, Object, Object> {
		private String sXML, NAMESPACE = "http://dispatch-erp.example/",
				METHOD_NAME = "saveDispatch",
				SOAP_ACTION = "http://dispatch-erp.example/saveDispatch";
		/**
		 * Used only to show the result toasts.
		 */
		private Context context;

		/**
		 * execute() is called with no parameters, so the XML reaches doInBackground only through
		 * this field.
		 */
		public postDispatch(String sXML, Context context) {
			this.context = context;
			this.sXML = sXML;
		}

		@Override
		protected void onCancelled(Object result) {
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null reply (the call threw or returned nothing) or a reply parsing to zero or less
			// counts as failure. For example, a reply of 0 shows the failure toast and keeps every
			// local row, while 57 deletes the rows and becomes the button's tag.
			if (result == null || Integer.valueOf(result.toString()) <= 0) {
				Toast.makeText(context,
						"**** Dispatch upload NOT successful ****",
						Toast.LENGTH_LONG).show();
			} else {
				// Dispatch has successfully been inserted! Now we have to
				// delete the Dispatch data.
				DispatchDBHelper mDbHelper = new DispatchDBHelper(DispatcherApp.getContext());
		        // onPostExecute runs on the UI thread after the export has already closed its
		        // helper, so it opens its own.
		        mobileDB = mDbHelper.getWritableDatabase();
				
				// Dispatch and DispatchLog rows are matched by DispatchID; the three child tables
				// are matched by CurrentDispatchLogID, the single log whose children were
				// exported.
				mobileDB.delete("Dispatch", "_id = " + DispatchID, null);
				mobileDB.delete("DispatchLog", "DispatchID = " + DispatchID, null);
				mobileDB.delete("DispatchLogPart", "DispatchLogID = " + CurrentDispatchLogID, null);
				mobileDB.delete("DispatchLogSolution", "DispatchLogID = " + CurrentDispatchLogID, null);
				mobileDB.delete("DispatchLogMeterRead", "DispatchLogID = " + CurrentDispatchLogID, null);
				
				// Both the helper and the handle are closed here, after the deletes and before the
				// UI updates.
				mDbHelper.close();
				mobileDB.close();
				
				// Remove it from the list
				DispatchListDB.deleteItemFromStaticList(DispatchID);

				// Enable the finished button
				if ( btnEnableOnFinish != null ) {
					// The button exists only when updateLocalDatabase supplied one; its tag
					// receives the raw reply text for later readers.
					btnEnableOnFinish.setEnabled(true);
					btnEnableOnFinish.setTag(result.toString());
				}
				
				Toast.makeText(context, "Dispatch upload successful.",
						Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(String... params) {
			// Stays null unless the service returns a response, which makes onPostExecute take the
			// failure branch.
			String result = null;
			try {
				// Builds a SOAP 1.1 request with .NET-style encoding and one string parameter,
				// _sDispatchXML, holding the whole document.
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(Request);
				envelope.encodingStyle = "UTF-8";

				Request.addProperty("_sDispatchXML", sXML);
				HttpTransportSE httpTransport = new HttpTransportSE(
						Statics.WebServiceURL);
				// A blocking network call, allowed here because doInBackground runs off the UI
				// thread.
				httpTransport.call(SOAP_ACTION, envelope);

				if (envelope.getResponse() != null) {
					result = envelope.getResponse().toString();
				}
			} catch (Exception e) {
				// Any exception, network or SOAP, is only printed, and result stays null.
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
		}
	}

	public int getCurrentStatusID() {
		return CurrentStatusID;
	}

	/**
	 * Keeps the description in step with the ID through a CodeValueDB lookup; updateLocalDatabase
	 * instead assigns both fields directly from the last log.
	 */
	public void setCurrentStatusID(int currentStatusID) {
		CurrentStatusID = currentStatusID;
		CurrentStatusDescription = CodeValueDB.getCodeValueDescription(CurrentStatusID);
	}

	public String getCurrentStatusDescription() {
		return CurrentStatusDescription;
	}
	
	/**
	 * Reads the logs on every call rather than CurrentStatusDescription. It returns null when
	 * there are no logs; otherwise it looks up the last log's status in CodeValueDB.
	 */
	public String LastStatusDescription() {
		String sRetval = null;
		
		if ( DispatchLogs.size() > 0 ) {
			sRetval = CodeValueDB.getCodeValueDescription(DispatchLogs.get(DispatchLogs.size()-1).getStatusID());
		}
		
		return sRetval;
	}

	public int getCloseEmployeeID() {
		return CloseEmployeeID;
	}

	public void setCloseEmployeeID(int closeEmployeeID) {
		CloseEmployeeID = closeEmployeeID;
	}

	public String getCloseEmployeeName() {
		return CloseEmployeeName;
	}

	public void setCloseEmployeeName(String closeEmployeeName) {
		CloseEmployeeName = closeEmployeeName;
	}

	public boolean isClosed() {
		return Closed;
	}

	public void setClosed(boolean closed) {
		Closed = closed;
	}

	public boolean isUploadReady() {
		return UploadReady;
	}

	public void setUploadReady(boolean uploadReady) {
		UploadReady = uploadReady;
	}

	public int getDispatchAddressID() {
		return DispatchAddressID;
	}

	public void setDispatchAddressID(int dispatchAddressID) {
		DispatchAddressID = dispatchAddressID;
	}

	public String getDispatchAddressDescription() {
		return DispatchAddressDescription;
	}

	public void setDispatchAddressDescription(String dispatchAddressDescription) {
		DispatchAddressDescription = dispatchAddressDescription;
	}

	/**
	 * Builds the parallel property lists, where position N in each describes the same property.
	 * For example, position 2 is named ServerKeyID, is an integer, and maps to DispatchID in
	 * setProperty and getProperty.
	 */
	public DispatchDB() {
		loaded = false;
		lstDispatchFiles = new ArrayList<File>();

		lstColumns = new ArrayList<String>();
		lstColumns.add("Updater"); // 0
		lstColumns.add("Updated"); // 1
		// Named ServerKeyID for serialization, but read and written as DispatchID.
		lstColumns.add("ServerKeyID"); // 2
		lstColumns.add("CallTypeID"); // 3
		lstColumns.add("ContractID"); // 4
		lstColumns.add("ContractEquipmentID"); // 5
		lstColumns.add("Comment"); // 6
		lstColumns.add("Date"); // 7
		lstColumns.add("ContactName"); // 8
		lstColumns.add("ContactPhone"); // 9
		lstColumns.add("ContactEmail"); // 10
		lstColumns.add("FirstContact"); // 11
		// Closed sits at position 12, between the contact fields and AccountName; setProperty uses
		// the same number.
		lstColumns.add("Closed"); // 12
		lstColumns.add("AccountName"); // 13
		lstColumns.add("CatalogDescription"); // 14
		lstColumns.add("SerialNumber"); // 15
		lstColumns.add("EquipmentId"); // 16
		lstColumns.add("Symptom"); // 17
		lstColumns.add("CallType"); // 18
		lstColumns.add("ServicesCovered"); // 19
		lstColumns.add("Address"); // 20
		lstColumns.add("City"); // 21
		lstColumns.add("State"); // 22
		lstColumns.add("ZipCode"); // 23
		lstColumns.add("CurrentStatusID"); // 24
		lstColumns.add("CloseEmployeeID"); // 25
		lstColumns.add("CloseEmployeeName"); // 26
		lstColumns.add("DispatchAddressID"); // 27
		lstColumns.add("DispatchAddressDescription"); // 28
		// DispatchLogs is parsed by loadDispatchLogs rather than setProperty; MeterCounts has no
		// field in this class.
		lstColumns.add("DispatchLogs"); // 29
		lstColumns.add("MeterCounts"); // 30
		lstColumns.add("Add"); // 31
		lstColumns.add("Modify"); // 32
		lstColumns.add("Delete"); // 33
		lstColumns.add("UploadReady"); // 34
		lstColumns.add("AndroidKeyID"); // 35

		// Type codes that drive loadClassProperty's conversion, one per column in the same order.
		lstColumnType = new ArrayList<Integer>();
		lstColumnType.add(C_STRING);// 0
		lstColumnType.add(C_DATE);// 1
		lstColumnType.add(C_INTEGER);// 2
		lstColumnType.add(C_INTEGER);// 3
		lstColumnType.add(C_INTEGER);// 4
		lstColumnType.add(C_INTEGER);// 5
		lstColumnType.add(C_STRING);// 6
		lstColumnType.add(C_DATE);// 7
		lstColumnType.add(C_STRING);// 8
		lstColumnType.add(C_STRING);// 9
		lstColumnType.add(C_STRING);// 10
		lstColumnType.add(C_DATE);// 11
		// Closed is typed as a string, so loadClassProperty passes the text through and
		// setProperty compares it with true.
		lstColumnType.add(C_STRING);// 12
		lstColumnType.add(C_STRING);// 13
		lstColumnType.add(C_STRING);// 14
		lstColumnType.add(C_STRING);// 15
		lstColumnType.add(C_STRING);// 16
		lstColumnType.add(C_STRING);// 17
		lstColumnType.add(C_STRING);// 18
		lstColumnType.add(C_STRING);// 19
		lstColumnType.add(C_STRING);// 20
		lstColumnType.add(C_STRING);// 21
		lstColumnType.add(C_STRING);// 22
		lstColumnType.add(C_STRING);// 23
		lstColumnType.add(C_INTEGER);// 24
		lstColumnType.add(C_INTEGER);// 25
		lstColumnType.add(C_STRING);// 26
		lstColumnType.add(C_INTEGER);// 27
		lstColumnType.add(C_STRING);// 28
		lstColumnType.add(C_LIST);// 29
		lstColumnType.add(C_LIST);// 30
		lstColumnType.add(C_STRING);// 31 this value is really a boolean, but we store it as a string
		lstColumnType.add(C_STRING);// 32 this value is really a boolean, but we store it as a string
		lstColumnType.add(C_STRING);// 33 this value is really a boolean, but we store it as a string
		lstColumnType.add(C_STRING);// 34 this value is really a boolean, but we store it as a string
		lstColumnType.add(C_INTEGER);// 35

		// ksoap2 classes reported by getPropertyInfo; the three dates and the two list columns are
		// declared as OBJECT_CLASS.
		lstPropertyType = new ArrayList<Object>();
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 0
		lstPropertyType.add(PropertyInfo.OBJECT_CLASS);// 1
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 2
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 3
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 4
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 5
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 6
		lstPropertyType.add(PropertyInfo.OBJECT_CLASS);// 7
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 8
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 9
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 10
		lstPropertyType.add(PropertyInfo.OBJECT_CLASS);// 11
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 12
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 13
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 14
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 15
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 16
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 17
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 18
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 19
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 20
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 21
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 22
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 23
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 24
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 25
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 26
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 27
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 28
		lstPropertyType.add(PropertyInfo.OBJECT_CLASS);// 29
		lstPropertyType.add(PropertyInfo.OBJECT_CLASS);// 30
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 31 this value is really a boolean, but we store it as a string
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 32 this value is really a boolean, but we store it as a string
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 33 this value is really a boolean, but we store it as a string
		lstPropertyType.add(PropertyInfo.STRING_CLASS);// 34 this value is really a boolean, but we store it as a string
		lstPropertyType.add(PropertyInfo.INTEGER_CLASS);// 35

		// Values are captured before any field is assigned, so this list holds only defaults.
		// getPropertyCount uses its size.
		lstColumnObject = new ArrayList<Object>();
		lstColumnObject.add(Updater);
		lstColumnObject.add(Updated);
		lstColumnObject.add(DispatchID);
		lstColumnObject.add(CallTypeID);
		lstColumnObject.add(ContractID);
		lstColumnObject.add(ContractEquipmentID);
		lstColumnObject.add(Comment);
		lstColumnObject.add(Date);
		lstColumnObject.add(ContactName);
		lstColumnObject.add(ContactPhone);
		lstColumnObject.add(ContactEmail);
		lstColumnObject.add(FirstContact);
		lstColumnObject.add(Closed);
		lstColumnObject.add(AccountName);
		lstColumnObject.add(CatalogDescription);
		lstColumnObject.add(SerialNumber);
		lstColumnObject.add(EquipmentId);
		lstColumnObject.add(Symptom);
		lstColumnObject.add(CallType);
		lstColumnObject.add(ServicesCovered);
		lstColumnObject.add(Address);
		lstColumnObject.add(City);
		lstColumnObject.add(State);
		lstColumnObject.add(ZipCode);
		lstColumnObject.add(CurrentStatusID);
		lstColumnObject.add(CloseEmployeeID);
		lstColumnObject.add(CloseEmployeeName);
		lstColumnObject.add(DispatchAddressID);
		lstColumnObject.add(DispatchAddressDescription);
		lstColumnObject.add(DispatchLogs);
		lstColumnObject.add(null); // MeterCounts, which this class does not keep
		lstColumnObject.add(Add);
		lstColumnObject.add(Modify);
		lstColumnObject.add(Delete);
		lstColumnObject.add(UploadReady);
		lstColumnObject.add(AndroidKeyID);

		// Created last, so the snapshot above records null for DispatchLogs while the live field
		// starts as an empty list.
		DispatchLogs = new ArrayList<DispatchLogDB>();
	}

	/**
	 * Parses Name=value; text. For each of the 36 column names it finds the first Name= anywhere
	 * in the string and takes the trimmed text up to the next semicolon. For example,
	 * ...ContractID=12;... puts nPosA just after the = and gives sValue 12, which
	 * loadClassProperty parses to an int. A value of null is skipped and the field keeps its
	 * previous value. The DispatchLogs entry hands its position to loadDispatchLogs.
	 */
	public void loadClass(String classString) {
		int nPosA, nPosB;
		String sValue;

		for (int i = 0; i < lstColumns.size(); i++) {
			nPosA = classString.indexOf(lstColumns.get(i) + "=")
					+ lstColumns.get(i).length() + 1;
			nPosB = classString.indexOf(";", nPosA);
			sValue = classString.substring(nPosA, nPosB).trim();

			// The literal text null, not an empty value, marks an absent field.
			if (!sValue.equals("null")) {
				if (lstColumns.get(i).equals("DispatchLogs")) {
					loadDispatchLogs(classString, nPosA);
				} else {
					loadClassProperty(i, sValue);
				}
			}
		}

		// ContractID defaults to 0, so the object counts as loaded unless the parsed ContractID is
		// negative, for example -1.
		loaded = (ContractID > -1);
	}

	/**
	 * Splits the text after the DispatchLogs value on tblDispatchLog= and parses each piece after
	 * the first as one log, using the same first-match Name=value; scheme. Each name's list
	 * position iC is passed to DispatchLogDB.setProperty, so this list's order must match that
	 * class's indexes. Parts, Solutions and MeterReads start nested parsers over the rest of the
	 * piece, and their raw value is also passed to setProperty.
	 */
	private void loadDispatchLogs(String classString, int beginPos) {
		int nPosA, nPosB;
		String sValue;

		List<String> lstProperties = new ArrayList<String>();
		lstProperties.add("Updater");
		lstProperties.add("Updated");
		lstProperties.add("ServerKeyID");
		lstProperties.add("DispatchID");
		lstProperties.add("Date");
		lstProperties.add("EmployeeID");
		lstProperties.add("TravelBegin");
		lstProperties.add("Arrival");
		lstProperties.add("Departure");
		lstProperties.add("StatusID");
		lstProperties.add("Comment");
		lstProperties.add("CSOFile");
		lstProperties.add("MileageBegin");
		lstProperties.add("MileageEnd");
		lstProperties.add("Parts");
		lstProperties.add("Solutions");
		lstProperties.add("MeterReads");
		lstProperties.add("Add");
		lstProperties.add("Modify");
		lstProperties.add("Delete");
		lstProperties.add("AndroidKeyID");// 20

		// The = in the separator keeps tblDispatchLogPart markers from splitting a log apart.
		String[] lstDispatchLogs = classString.substring(beginPos).split(
				"tblDispatchLog=");

		// The first piece comes before the first record, so skip it
		for (int i = 1; i < lstDispatchLogs.length; i++) {
			DispatchLogDB oNewDispatchLog = new DispatchLogDB();

			for (int iC = 0; iC < lstProperties.size(); iC++) {
				nPosA = lstDispatchLogs[i]
						.indexOf(lstProperties.get(iC) + "=")
						+ lstProperties.get(iC).length() + 1;
				// Searches only within this log's piece, so a name is read from the first log
				// record following its own marker.
				nPosB = lstDispatchLogs[i].indexOf(";", nPosA);
				sValue = lstDispatchLogs[i].substring(nPosA, nPosB).trim();

				if (!sValue.equals("null")) {
					if (lstProperties.get(iC).equals("Parts")) {
						loadDispatchLogParts(lstDispatchLogs[i], nPosA,
								oNewDispatchLog);
					}

					if (lstProperties.get(iC).equals("Solutions")) {
						loadDispatchLogSolutions(lstDispatchLogs[i], nPosA,
								oNewDispatchLog);
					}

					if (lstProperties.get(iC).equals("MeterReads")) {
						loadDispatchLogMeterReads(lstDispatchLogs[i], nPosA,
								oNewDispatchLog);
					}

					oNewDispatchLog.setProperty(iC, sValue);
				}
			}

			// Logs parsed from text are flagged as not newly added before they are appended.
			oNewDispatchLog.setAdd(false);
			DispatchLogs.add(oNewDispatchLog);
		}
	}

	/**
	 * Uses the same scheme for parts. Pieces are split on tblDispatchLogPart starting at the
	 * Parts= value, positions 0 to 15 are passed as setProperty indexes, and each part is marked
	 * not-added and appended to the given log's part list.
	 */
	private void loadDispatchLogParts(String classString, int beginPos,
			DispatchLogDB dispatchLog) {
		int nPosA, nPosB;
		String sValue;
		List<String> lstProperties = new ArrayList<String>();
		lstProperties.add("Updater");
		lstProperties.add("Updated");
		lstProperties.add("ServerKeyID");
		lstProperties.add("DispatchLogID");
		lstProperties.add("CatalogID");
		lstProperties.add("ConditionID");
		lstProperties.add("Quantity");
		lstProperties.add("Warranty");
		lstProperties.add("VendorProductID");
		lstProperties.add("CatalogDescription");
		lstProperties.add("ConditionDescription");
		lstProperties.add("OnOrder");
		lstProperties.add("Add");
		lstProperties.add("Modify");
		lstProperties.add("Delete");
		lstProperties.add("AndroidKeyID");// 15

		// The split runs to the end of the log's piece, so every tblDispatchLogPart marker after
		// Parts= in that piece yields a part.
		String[] lstDispatchLogParts = classString.substring(beginPos).split(
				"tblDispatchLogPart");

		// The first piece comes before the first record, so skip it
		for (int i = 1; i < lstDispatchLogParts.length; i++) {
			DispatchLogPartDB oNewDispatchLogPart = new DispatchLogPartDB();

			for (int iC = 0; iC < lstProperties.size(); iC++) {
				nPosA = lstDispatchLogParts[i].indexOf(lstProperties.get(iC)
						+ "=") + lstProperties.get(iC).length() + 1;
				nPosB = lstDispatchLogParts[i].indexOf(";", nPosA);
				sValue = lstDispatchLogParts[i].substring(nPosA, nPosB).trim();

				if (!sValue.equals("null")) {
					oNewDispatchLogPart.setProperty(iC, sValue);
				}
			}

			oNewDispatchLogPart.setAdd(false);
			dispatchLog.getDispatchLogParts().add(oNewDispatchLogPart);
		}
	}

	/**
	 * Splits on tblDispatchSolution starting at the Solutions= value and passes positions 0 to 9
	 * to DispatchLogSolutionDB.setProperty. Unlike logs and parts, no Add flag is cleared.
	 */
	private void loadDispatchLogSolutions(String classString, int beginPos,
			DispatchLogDB dispatchLog) {
		int nPosA, nPosB;
		String sValue;

		List<String> lstProperties = new ArrayList<String>();
		lstProperties.add("Updater");
		lstProperties.add("Updated");
		lstProperties.add("ServerKeyID");
		lstProperties.add("DispatchLogID");
		lstProperties.add("SolutionID");
		lstProperties.add("SolutionDescription");
		lstProperties.add("Add");
		lstProperties.add("Modify");
		lstProperties.add("Delete");
		lstProperties.add("AndroidKeyID");// 9

		String[] lstDispatchLogSolutions = classString.substring(beginPos)
				.split("tblDispatchSolution");

		// The first piece comes before the first record, so skip it
		for (int i = 1; i < lstDispatchLogSolutions.length; i++) {
			DispatchLogSolutionDB oNewDispatchLogSolution = new DispatchLogSolutionDB();

			for (int iC = 0; iC < lstProperties.size(); iC++) {
				nPosA = lstDispatchLogSolutions[i].indexOf(lstProperties.get(iC)
						+ "=") + lstProperties.get(iC).length() + 1;
				nPosB = lstDispatchLogSolutions[i].indexOf(";", nPosA);
				sValue = lstDispatchLogSolutions[i].substring(nPosA, nPosB)
						.trim();

				if (!sValue.equals("null")) {
					oNewDispatchLogSolution.setProperty(iC, sValue);
				}
			}

			dispatchLog.getDispatchLogSolutions().add(oNewDispatchLogSolution);
		}
	}

	/**
	 * Splits on tblDispatchMeterRead starting at the MeterReads= value. The ten names cover keys,
	 * equipment, meter type, last reading and meter date, and their positions go to
	 * DispatchLogMeterReadDB.setProperty.
	 */
	private void loadDispatchLogMeterReads(String classString, int beginPos,
			DispatchLogDB dispatchLog) {
		int nPosA, nPosB;
		String sValue;

		List<String> lstProperties = new ArrayList<String>();
		lstProperties.add("Updater");
		lstProperties.add("Updated");
		lstProperties.add("ServerKeyID");
		lstProperties.add("DispatchLogID");
		lstProperties.add("ContractEquipmentID");
		lstProperties.add("MeterTypeID");
		lstProperties.add("MeterTypeDescription");
		lstProperties.add("LastMeterReading");
		lstProperties.add("MeterDate");
		lstProperties.add("ContractEquipmentUsageID");

		String[] lstDispatchLogMeterReads = classString.substring(beginPos)
				.split("tblDispatchMeterRead");

		// The first piece comes before the first record, so skip it
		for (int i = 1; i < lstDispatchLogMeterReads.length; i++) {
			DispatchLogMeterReadDB oNewDispatchLogMeterReadDB = new DispatchLogMeterReadDB();

			for (int iC = 0; iC < lstProperties.size(); iC++) {
				nPosA = lstDispatchLogMeterReads[i].indexOf(lstProperties
						.get(iC) + "=")
						+ lstProperties.get(iC).length() + 1;
				nPosB = lstDispatchLogMeterReads[i].indexOf(";", nPosA);
				sValue = lstDispatchLogMeterReads[i].substring(nPosA, nPosB)
						.trim();

				if (!sValue.equals("null")) {
					oNewDispatchLogMeterReadDB.setProperty(iC, sValue);
				}
			}

			dispatchLog.getDispatchLogMeterReads().add(
					oNewDispatchLogMeterReadDB);
		}
	}

	/**
	 * Converts by the column's type code before calling setProperty. Integers and doubles are
	 * parsed from the text. For dates, every T is replaced by a space, and setProperty then hands
	 * the text to DateFunction.getDateFromService. List columns fall to default and are ignored.
	 */
	private void loadClassProperty(int iPosition, String sValue) {
		switch (getPropertyType(iPosition)) {
		case C_STRING:
			setProperty(iPosition, sValue);
			break;
		case C_INTEGER:
			setProperty(iPosition, Integer.parseInt(sValue));
			break;
		case C_DATE:
			// replace changes every T in the value, not only the separator between the date and
			// time parts.
			setProperty(iPosition, sValue.replace("T", " "));
			break;
		case C_DOUBLE:
			setProperty(iPosition, Double.parseDouble(sValue));
			break;
		default:
			break;
		}
	}

	/**
	 * A linear search over lstColumns that returns the name's position, or lstColumns.size() when
	 * absent. For example, Comment gives 6, and an unknown name gives 36, which is past the end of
	 * every list.
	 */
	public int getColumnIndex(String columnName) {
		int i = 0;

		while (i < lstColumns.size()) {
			if (lstColumns.get(i).equals(columnName))
				break;
			i++;
		}

		return i;
	}

	public String getColumnTitle(int iPosition) {
		return lstColumns.get(iPosition);
	}

	public int getPropertyType(int iPosition) {
		return lstColumnType.get(iPosition);
	}

	/**
	 * A new list of the live fields is built on every call. Position 30 is always null, and an
	 * index outside 0 to 35 throws IndexOutOfBoundsException.
	 */
	@Override
	public Object getProperty(int iPosition) {
		// The fields as they are now, in lstColumns' order; lstColumnObject holds their values at
		// construction.
		return Arrays.asList(Updater, Updated, DispatchID, CallTypeID, ContractID, ContractEquipmentID, Comment,
				Date, ContactName, ContactPhone, ContactEmail, FirstContact, Closed, AccountName, CatalogDescription,
				SerialNumber, EquipmentId, Symptom, CallType, ServicesCovered, Address, City, State, ZipCode,
				CurrentStatusID, CloseEmployeeID, CloseEmployeeName, DispatchAddressID, DispatchAddressDescription,
				DispatchLogs, null, Add, Modify, Delete, UploadReady, AndroidKeyID).get(iPosition);
	}

	/**
	 * Always 36, because the snapshot list gets one entry per column in the constructor; ksoap2
	 * iterates properties up to this count.
	 */
	@Override
	public int getPropertyCount() {
		return lstColumnObject.size();
	}

	/**
	 * Supplies name and type to ksoap2 from the parallel lists at the same position; the Hashtable
	 * argument is not used.
	 */
	@Override
	public void getPropertyInfo(int iPosition, Hashtable ht, PropertyInfo info) {
		info.type = lstPropertyType.get(iPosition);
		info.name = lstColumns.get(iPosition);
	}

	/**
	 * Assigns a value by position, converting through toString. In text fields the literal
	 * anyType{} becomes an empty string, and booleans are true only for the exact text true.
	 * Positions 27 to 30, 34 and 35 fall to default, so DispatchAddressID,
	 * DispatchAddressDescription, UploadReady and AndroidKeyID are not set this way.
	 */
	@Override
	public void setProperty(int iPosition, Object sValue) {
		switch (iPosition) {
		case 0:
			Updater = sValue.toString();
			break;
		case 1:
			// Dates go through DateFunction.getDateFromService, which receives the text after
			// loadClassProperty has replaced T with a space.
			Updated = DateFunction.getDateFromService(sValue.toString());
			break;
		case 2:
			// Position 2 is named ServerKeyID but fills DispatchID, the key used for every local
			// table lookup.
			DispatchID = Integer.parseInt(sValue.toString());
			break;
		case 3:
			CallTypeID = Integer.parseInt(sValue.toString());
			break;
		case 4:
			ContractID = Integer.parseInt(sValue.toString());
			break;
		case 5:
			ContractEquipmentID = Integer.parseInt(sValue.toString());
			break;
		case 6:
			Comment = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 7:
			Date = DateFunction.getDateFromService(sValue.toString());
			break;
		case 8:
			ContactName = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 9:
			ContactPhone = (!sValue.equals("anyType{}") ? sValue.toString()
					: "");
			break;
		case 10:
			ContactEmail = (!sValue.equals("anyType{}") ? sValue.toString()
					: "");
			break;
		case 11:
			FirstContact = DateFunction.getDateFromService(sValue.toString());
			break;
		case 12:
			// Goes through setClosed; any other text, including True, gives false.
			setClosed(sValue.toString().equals("true"));
			break;
		case 13:
			AccountName = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 14:
			CatalogDescription = (!sValue.equals("anyType{}") ? sValue
					.toString() : "");
			break;
		case 15:
			SerialNumber = (!sValue.equals("anyType{}") ? sValue.toString()
					: "");
			break;
		case 16:
			EquipmentId = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 17:
			Symptom = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 18:
			CallType = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 19:
			ServicesCovered = (!sValue.equals("anyType{}") ? sValue.toString()
					: "");
			break;
		case 20:
			Address = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 21:
			City = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 22:
			State = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 23:
			ZipCode = (!sValue.equals("anyType{}") ? sValue.toString() : "");
			break;
		case 24:
			// The setter also looks up the matching status description.
			setCurrentStatusID(Integer.parseInt(sValue.toString()));
			break;
		case 25:
			setCloseEmployeeID(Integer.parseInt(sValue.toString()));
			break;
		case 26:
			setCloseEmployeeName((!sValue.equals("anyType{}") ? sValue
					.toString() : ""));
			break;
		case 31:
			Add = sValue.toString().equals("true");
			break;
		case 32:
			Modify = sValue.toString().equals("true");
			break;
		case 33:
			Delete = sValue.toString().equals("true");
			break;
		default:
			break;
		}
	}

	/**
	 * Writes this dispatch and each log, part, solution and meter read to SQLite, inserting rows
	 * whose key is not found and updating the rest. A log is written before its children, because
	 * only then does a newly inserted log have the AndroidKeyID the children store as
	 * DispatchLogID. Returns false after a failed insert or a failed export; otherwise true.
	 */
	public boolean updateLocalDatabase(Button btnEnableOnFinish) {
		this.btnEnableOnFinish = btnEnableOnFinish;
		
		DispatchDBHelper mDbHelper = new DispatchDBHelper(DispatcherApp.getContext());
        mobileDB = mDbHelper.getWritableDatabase();

        // DispatchID is used directly as the Dispatch table's _id.
        String sWhere = "_id = " + DispatchID;
        Cursor cResultSet = mobileDB.query("Dispatch", new String[] { "_id" }, sWhere, null, null, null, null);
        // If no row has this ID, the dispatch is new on the device and is inserted below instead
        // of updated.
        boolean bFirstRun = !cResultSet.moveToFirst();
        cResultSet.close();
        
        // With no logs, status, Closed and UploadReady keep their current values. Otherwise the
        // last log decides them; for example, a last log with the completed status sets Closed
        // true.
        if ( ! DispatchLogs.isEmpty() ) {
        	// We need to figure the Dispatch current status
        	CurrentStatusID = DispatchLogs.get(DispatchLogs.size() - 1).getStatusID();
        	CurrentStatusDescription = DispatchLogs.get(DispatchLogs.size() - 1).getStatusDescription();
        	setClosed(DispatchLogs.get(DispatchLogs.size() - 1).getStatusID() == Statics.DispatchLogStatusCompleted);
        	UploadReady = DispatchLogs.get(DispatchLogs.size() - 1).isStatusDefined();
        }
        
        ContentValues dispatchRecord = new ContentValues();
        dispatchRecord.put("Updater", Updater);
        // Dates are stored as text via getDateTime12HourDisplay, and loadFromLocalDatabase reads
        // them back with getDateTime12Hour, so the two formats must stay paired.
        dispatchRecord.put("Updated", DateFunction.getDateTime12HourDisplay(Updated));
        dispatchRecord.put("_id", DispatchID);
        dispatchRecord.put("CallTypeID", CallTypeID);
        dispatchRecord.put("ContractID", ContractID);
        dispatchRecord.put("ContractEquipmentID", ContractEquipmentID);
        dispatchRecord.put("Comment", Comment);
        dispatchRecord.put("Date", DateFunction.getDateTime12HourDisplay(Date));
        dispatchRecord.put("ContactName", ContactName);
        dispatchRecord.put("ContactPhone", ContactPhone);
        dispatchRecord.put("ContactEmail", ContactEmail);
        dispatchRecord.put("AccountName", AccountName);
        dispatchRecord.put("CatalogDescription", CatalogDescription);
        dispatchRecord.put("SerialNumber", SerialNumber);
        dispatchRecord.put("EquipmentId", EquipmentId);
        dispatchRecord.put("Symptom", Symptom);
        dispatchRecord.put("CallType", CallType);
        dispatchRecord.put("ServicesCovered", ServicesCovered);
        dispatchRecord.put("Address", Address);
        dispatchRecord.put("City", City);
        dispatchRecord.put("State", State);
        dispatchRecord.put("ZipCode", ZipCode);
        dispatchRecord.put("FirstContact", DateFunction.getDateTime12HourDisplay(FirstContact));
        dispatchRecord.put("CurrentStatusID", this.getCurrentStatusID());
        dispatchRecord.put("DispatchAddressDescription", getDispatchAddressDescription());
        // Comes from Statics.CurrentUser rather than from the CloseEmployeeID field.
        dispatchRecord.put("CloseEmployeeID", Statics.CurrentUser.getEmployeeID());
        // Flags are stored as Y or N; loadFromLocalDatabase treats only Y as true.
        dispatchRecord.put("Closed", isClosed() ? "Y" : "N");
        dispatchRecord.put("DeleteRow", Delete ? "Y" : "N");
        dispatchRecord.put("UploadReady", isUploadReady() ? "Y" : "N");
        
        long result = 0;
        // Set when any insert below fails (-1), so a later successful write does not hide it.
        boolean bWriteFailed = false;
        
        if ( bFirstRun ) {
        	result = mobileDB.insert("Dispatch", null, dispatchRecord);
        	bWriteFailed = bWriteFailed || result < 0;
        } else {
        	// update returns the number of rows changed, 0 when none match, so it never trips the
        	// negative-result checks.
        	result = mobileDB.update("Dispatch", dispatchRecord, "_id = " + DispatchID, null);
        }
        
        // Look up the list entry so that the dispatch list can pick up the 
        // new status description
        DispatchListDB oDispListItem = DispatchListDB.getItemFromStaticList(DispatchID);
		
		// Log rows take Updater and Updated from the dispatch, not from the log objects.
		for (DispatchLogDB dispatchLog : DispatchLogs) {
			ContentValues dispatchLogRecord = new ContentValues();
			dispatchLogRecord.put("Updater", Updater);
			dispatchLogRecord.put("Updated", DateFunction.getDateTime12HourDisplay(Updated));
			dispatchLogRecord.put("DispatchID", DispatchID);
			dispatchLogRecord.put("Date", DateFunction.getDateTime12HourDisplay(dispatchLog.getDate()));
			dispatchLogRecord.put("EmployeeID", dispatchLog.getEmployeeID());
			dispatchLogRecord.put("TravelBegin", DateFunction.getDateTime12HourDisplay(dispatchLog.getTravelBegin()));
			dispatchLogRecord.put("Arrival", DateFunction.getDateTime12HourDisplay(dispatchLog.getArrival()));
			dispatchLogRecord.put("Departure", DateFunction.getDateTime12HourDisplay(dispatchLog.getDeparture()));
			dispatchLogRecord.put("StatusID", dispatchLog.getStatusID());
			dispatchLogRecord.put("Comment", dispatchLog.getComment());
			dispatchLogRecord.put("CSOFile", dispatchLog.getCSOFile());
			dispatchLogRecord.put("MileageBegin", dispatchLog.getMileageBegin());
			dispatchLogRecord.put("MileageEnd", dispatchLog.getMileageEnd());
			dispatchLogRecord.put("ServerKeyID", dispatchLog.getServerKeyID());
			dispatchLogRecord.put("DeleteRow", dispatchLog.isDelete() ? "Y" : "N");
			
			// Overwritten on each pass, so the list ends up showing the last log's status
			// description.
			if ( oDispListItem != null ) {
				oDispListItem.setCurrentStatusDescription(dispatchLog.getStatusDescription());
			}
	        		
			// A log whose AndroidKeyID matches no DispatchLog _id is inserted as a new row.
			cResultSet = mobileDB.query("DispatchLog", new String[] { "_id" }, "_id = " + dispatchLog.getAndroidKeyID(), null, null, null, null);
	        bFirstRun = !cResultSet.moveToFirst();        
	        cResultSet.close();
	        
	        if ( bFirstRun ) {
	        	result = mobileDB.insert("DispatchLog", null, dispatchLogRecord);
	        	bWriteFailed = bWriteFailed || result < 0;
	        	
	        	// The new row's _id is read back by querying every _id in the table and taking the
	        	// cursor's last row. It is stored on the log so the children below reference it.
	        	SQLiteDatabase mDB = mDbHelper.getReadableDatabase(); 
	        	cResultSet = mDB.query("DispatchLog", new String[] { "_id" }, null, null, null, null, null);
	        	cResultSet.moveToLast();
	        	dispatchLog.setAndroidKeyID(cResultSet.getInt(0));
	        	cResultSet.close();
	        } else {
	        	// The existing key is put into the values so the update keeps the same _id.
	        	dispatchLogRecord.put("_id", dispatchLog.getAndroidKeyID());
	        	result = mobileDB.update("DispatchLog", dispatchLogRecord, "_id = " + dispatchLog.getAndroidKeyID(), null);
	        }
			
			for ( DispatchLogPartDB dispatchLogPart : dispatchLog.getDispatchLogParts() ) {
				// Parts marked for deletion are written too, with DeleteRow 'Y', so the upload
				// tells the ERP to remove them.
					ContentValues dispatchLogPartRecord = new ContentValues();
					dispatchLogPartRecord.put("Updater", Updater);
					dispatchLogPartRecord.put("Updated", DateFunction.getDateTime12HourDisplay(Updated));
					// Uses the log's key as just set above, so the parts of a newly inserted log
					// point at its new row.
					dispatchLogPartRecord.put("DispatchLogID", dispatchLog.getAndroidKeyID());
					dispatchLogPartRecord.put("CatalogID", dispatchLogPart.getCatalogID());
					dispatchLogPartRecord.put("ConditionID", dispatchLogPart.getConditionID());
					dispatchLogPartRecord.put("Quantity", dispatchLogPart.getQuantity());
					dispatchLogPartRecord.put("Warranty", dispatchLogPart.isWarranty() ? "Y" : "N");
					dispatchLogPartRecord.put("ServerKeyID", dispatchLogPart.getServerKeyID());
					dispatchLogPartRecord.put("DeleteRow", dispatchLogPart.isDelete() ? "Y" : "N");
					dispatchLogPartRecord.put("OnOrder", dispatchLogPart.isOnOrder() ? "Y" : "N");
					dispatchLogPartRecord.put("InventoryStatusID", dispatchLogPart.getInventoryStatusID());
					
					cResultSet = mobileDB.query("DispatchLogPart", new String[] { "_id" }, "_id = " + dispatchLogPart.getAndroidKeyID(), null, null, null, null);
			        bFirstRun = !cResultSet.moveToFirst();        
			        cResultSet.close();
			        
			        if ( bFirstRun ) {
			        	result = mobileDB.insert("DispatchLogPart", null, dispatchLogPartRecord);
			        	bWriteFailed = bWriteFailed || result < 0;
			        	
			        	// The new _id is read back only after a successful insert; on failure the
			        	// part keeps its old AndroidKeyID and bWriteFailed is already set.
			        	if ( result > -1 ) {
				        	SQLiteDatabase mDB = mDbHelper.getReadableDatabase(); 
				        	cResultSet = mDB.query("DispatchLogPart", new String[] { "_id" }, null, null, null, null, null);
				        	cResultSet.moveToLast();
				        	dispatchLogPart.setAndroidKeyID(cResultSet.getInt(0));
				        	cResultSet.close();
			        	}
			        } else {
			        	dispatchLogPartRecord.put("_id", dispatchLogPart.getAndroidKeyID());
			        	result = mobileDB.update("DispatchLogPart", dispatchLogPartRecord, "_id = " + dispatchLogPart.getAndroidKeyID(), null);
			        }
					
			}
			
			// Solutions follow the same find-insert-or-update pattern as parts, keyed on each
			// solution's AndroidKeyID.
			for ( DispatchLogSolutionDB dispatchLogSolution : dispatchLog.getDispatchLogSolutions() ) {
				ContentValues dispatchLogSolutionRecord = new ContentValues();
				dispatchLogSolutionRecord.put("Updater", Updater);
				dispatchLogSolutionRecord.put("Updated", DateFunction.getDateTime12HourDisplay(Updated));
				dispatchLogSolutionRecord.put("DispatchLogID", dispatchLog.getAndroidKeyID());
				dispatchLogSolutionRecord.put("SolutionID", dispatchLogSolution.getSolutionID());
				dispatchLogSolutionRecord.put("ServerKeyID", dispatchLogSolution.getServerKeyID());
				dispatchLogSolutionRecord.put("DeleteRow", dispatchLogSolution.isDelete() ? "Y" : "N");
				
				cResultSet = mobileDB.query("DispatchLogSolution", new String[] { "_id" }, "_id = " + dispatchLogSolution.getAndroidKeyID(), null, null, null, null);
		        bFirstRun = !cResultSet.moveToFirst();        
		        cResultSet.close();
		        
		        if ( bFirstRun ) {
		        	result = mobileDB.insert("DispatchLogSolution", null, dispatchLogSolutionRecord);
		        	bWriteFailed = bWriteFailed || result < 0;
		        	
		        	if ( result > -1 ) {
			        	SQLiteDatabase mDB = mDbHelper.getReadableDatabase(); 
			        	cResultSet = mDB.query("DispatchLogSolution", new String[] { "_id" }, null, null, null, null, null);
		        		// moveToLast returns false on an empty cursor, so the key is assigned only
		        		// when a row exists.
		        		if ( cResultSet.moveToLast() ) {
		        			dispatchLogSolution.setAndroidKeyID(cResultSet.getInt(0));
		        		}
			        	cResultSet.close();
		        	}
		        } else {
		        	dispatchLogSolutionRecord.put("_id", dispatchLogSolution.getAndroidKeyID());
		        	result = mobileDB.update("DispatchLogSolution", dispatchLogSolutionRecord, "_id = " + dispatchLogSolution.getAndroidKeyID(), null);
		        }
			}
			
			for ( DispatchLogMeterReadDB dispatchLogMeterRead : dispatchLog.getDispatchLogMeterReads() ) {
				ContentValues dispatchLogMeterReadRecord = new ContentValues();
				// Meter reads take Updater from Statics.USER_LOGIN_ID and Updated from today's
				// date, unlike the other child rows, which copy the dispatch's values.
				dispatchLogMeterReadRecord.put("Updater", Statics.USER_LOGIN_ID);
				dispatchLogMeterReadRecord.put("Updated", DateFunction.getDateTime12HourDisplay(DateFunction.getToday()));
				dispatchLogMeterReadRecord.put("ServerKeyID", dispatchLogMeterRead.getServerKeyID());
				dispatchLogMeterReadRecord.put("DispatchLogID", dispatchLog.getAndroidKeyID());
				dispatchLogMeterReadRecord.put("ContractEquipmentID", dispatchLogMeterRead.getContractEquipmentID());
				dispatchLogMeterReadRecord.put("MeterTypeID", dispatchLogMeterRead.getMeterTypeID());
				dispatchLogMeterReadRecord.put("MeterTypeDescription", dispatchLogMeterRead.getMeterTypeDescription());
				dispatchLogMeterReadRecord.put("LastMeterReading", dispatchLogMeterRead.getLastMeterReading());
				dispatchLogMeterReadRecord.put("NewMeterReading", dispatchLogMeterRead.getNewMeterReading());
				dispatchLogMeterReadRecord.put("MeterDate", DateFunction.getDateTime12HourDisplay(dispatchLogMeterRead.getMeterDate()));
				
				cResultSet = mobileDB.query("DispatchLogMeterRead", new String[] { "_id" }, "_id = " + dispatchLogMeterRead.getAndroidKeyID(), null, null, null, null);
		        bFirstRun = !cResultSet.moveToFirst();        
		        cResultSet.close();
		        
		        if ( bFirstRun ) {
		        	result = mobileDB.insert("DispatchLogMeterRead", null, dispatchLogMeterReadRecord);
		        	bWriteFailed = bWriteFailed || result < 0;
		        	
		        	if ( result > -1 ) {
			        	SQLiteDatabase mDB = mDbHelper.getReadableDatabase(); 
			        	cResultSet = mDB.query("DispatchLogMeterRead", new String[] { "_id" }, null, null, null, null, null);
		        		if ( cResultSet.moveToLast() ) {
		        			dispatchLogMeterRead.setAndroidKeyID(cResultSet.getInt(0));
		        		}
			        	cResultSet.close();
		        	}
		        } else {
		        	dispatchLogMeterReadRecord.put("_id", dispatchLogMeterRead.getAndroidKeyID());
		        	result = mobileDB.update("DispatchLogMeterRead", dispatchLogMeterReadRecord, "_id = " + dispatchLogMeterRead.getAndroidKeyID(), null);
		        }
			}
		}
	
		// Closed before exporting, because exportLocalDatabaseToXML opens its own helper.
		mDbHelper.close();

		// result holds the outcome of the last insert or update above; insert returns -1 on
		// failure, which bWriteFailed keeps for the earlier ones.
		if ( result > -1 && !bWriteFailed ) {
			// Three outcomes. Ready and exported: button enabled, returns true. Ready but export
			// failed: disabled, returns false. Not ready: disabled, returns true, because the
			// local save itself worked.
			if ( UploadReady ) {
				// True here means the XML was built and the task started; whether the server
				// accepted it is known only later, in onPostExecute.
				if ( exportLocalDatabaseToXML() ) {
					this.btnEnableOnFinish.setEnabled(true);
		        	return true;
				} else {
					this.btnEnableOnFinish.setEnabled(false);
		        	return false;
				}
			} else {
				this.btnEnableOnFinish.setEnabled(false);
				return true;
			}
		} else {
			// Reached when the last write returned a negative value or any insert failed; rows
			// written before the failure stay in place.
			Toast.makeText(DispatcherApp.getContext(), "Error writing Dispatch to the local database. Results could be inaccurate.", Toast.LENGTH_LONG).show();
			return false;
		}
		
	}

	/**
	 * Fills this object from the local tables for the current DispatchID, which the caller must
	 * set first, and can then export and upload. It returns at once if already loaded. loaded
	 * becomes true only when the Dispatch row exists, but the logs query runs either way and
	 * appends to DispatchLogs. Children are loaded per log, keyed on the log's _id.
	 */
	public void loadFromLocalDatabase(boolean bExportXML) {
		// does this reference already loaded?
		if (loaded)
			return;

		// Load the main Dispatch object
    	DispatchDBHelper mDbHelper = new DispatchDBHelper(DispatcherApp.getContext());
        mobileDB = mDbHelper.getReadableDatabase();
    	
        String sWhere = "_id = " + DispatchID;
        Cursor cResultSet = mobileDB.query("Dispatch", new String[] { "Updater", 
        		"Updated", 
        		"_id", 
        		"CallTypeID", 
        		"ContractID", 
        		"ContractEquipmentID", 
        		"Comment",
        		"Date", 
        		"ContactName", 
        		"ContactPhone", 
        		"ContactEmail",
        		"AccountName",
        		"CatalogDescription",
        		"SerialNumber",
        		"EquipmentId", 
        		"Symptom", 
        		"CallType", 
        		"ServicesCovered",
        		"Address", 
        		"City", 
        		"State", 
        		"ZipCode", 
        		"CurrentStatusID", 
        		"DispatchAddressDescription",
        		"FirstContact",
        		"Closed", 
        		"DeleteRow", 
        		"UploadReady" }, sWhere, null, null, null, null);
        
        // Cursor indexes follow the projection order above, not lstColumns; for example, index 22
        // is CurrentStatusID and index 25 is Closed.
        if ( cResultSet.moveToFirst() ) {
        	loaded = true;

			Updater = cResultSet.getString(0);
			Updated = DateFunction.getDateTime12Hour(cResultSet.getString(1));
			DispatchID = cResultSet.getInt(2);
			CallTypeID = cResultSet.getInt(3);
			ContractID = cResultSet.getInt(4);
			ContractEquipmentID = cResultSet.getInt(5);
			Comment = cResultSet.getString(6);
			Date = DateFunction.getDateTime12Hour(cResultSet.getString(7));
			ContactName = cResultSet.getString(8);
			ContactPhone = cResultSet.getString(9);
			ContactEmail = cResultSet.getString(10);
			AccountName = cResultSet.getString(11);
			CatalogDescription = cResultSet.getString(12);
			SerialNumber = cResultSet.getString(13);
			EquipmentId = cResultSet.getString(14);
			Symptom = cResultSet.getString(15);
			CallType = cResultSet.getString(16);
			ServicesCovered = cResultSet.getString(17);
			Address = cResultSet.getString(18);
			City = cResultSet.getString(19);
			State = cResultSet.getString(20);
			ZipCode = cResultSet.getString(21);
			// Uses the setter so the status description is looked up from CodeValueDB as well.
			setCurrentStatusID(cResultSet.getInt(22));
			setDispatchAddressDescription(cResultSet.getString(23));
			FirstContact = DateFunction.getDateTime12Hour(cResultSet.getString(24));
			setClosed(cResultSet.getString(25).equals("Y"));
			// DeleteRow is loaded into Delete, which updateLocalDatabase writes back as DeleteRow.
			Delete = cResultSet.getString(26).equals("Y");
			setUploadReady(cResultSet.getString(27).equals("Y"));
        }
                
        // Always close what you open
        cResultSet.close();
        
        // Load the Dispatch logs for this Dispatch
        sWhere = "DispatchID = " + DispatchID;
        cResultSet = mobileDB.query("DispatchLog", new String[] { "Updater",
        		"Updated",
        		"_id",
        		"DispatchID",
        		"Date",
        		"EmployeeID",
        		"TravelBegin",
        		"Arrival",
        		"Departure",
        		"StatusID",
        		"Comment",
        		"CSOFile",
        		"MileageBegin",
        		"MileageEnd",
        		"ServerKeyID",
        		"DeleteRow"}, sWhere, null, null, null, null);
        
        try {
        	// Logs are appended in the order the query returns them; updateLocalDatabase and
        	// LastStatusDescription treat the last one as current.
        	while ( cResultSet.moveToNext() ) {
				DispatchLogDB dispatchLog = new DispatchLogDB();
				
				dispatchLog.setUpdater(cResultSet.getString(0));
				dispatchLog.setUpdated(DateFunction.getDateTime12Hour(cResultSet.getString(1)));
				dispatchLog.setAndroidKeyID(cResultSet.getInt(2));
				dispatchLog.setDispatchID(cResultSet.getInt(3));
				dispatchLog.setDate(DateFunction.getDateTime12Hour(cResultSet.getString(4)));
				dispatchLog.setEmployeeID(cResultSet.getInt(5));
				dispatchLog.setTravelBegin(DateFunction.getDateTime12Hour(cResultSet.getString(6)));
				dispatchLog.setArrival(DateFunction.getDateTime12Hour(cResultSet.getString(7)));
				dispatchLog.setDeparture(DateFunction.getDateTime12Hour(cResultSet.getString(8)));
				dispatchLog.setStatusID(cResultSet.getInt(9));
				dispatchLog.setComment(cResultSet.getString(10));
				dispatchLog.setCSOFile(cResultSet.getString(11));
				dispatchLog.setMileageBegin(cResultSet.getInt(12));
				dispatchLog.setMileageEnd(cResultSet.getInt(13));
				dispatchLog.setServerKeyID(cResultSet.getInt(14));
				dispatchLog.setDelete(cResultSet.getString(15).equals("Y"));
				
				// Load the parts for the current Dispatch Log
				Cursor cPartsResultSet = mobileDB.query("DispatchLogPart", new String[] { "Updater", 
                		"Updated", 
						"_id", 
						"DispatchLogID", 
						"CatalogID", 
						"ConditionID",
						"Quantity",
						"Warranty", 
						"OnOrder", 
						"InventoryStatusID", 
						"QualifiedContractID", 
						"ServerKeyID", 
						"DeleteRow" }, "DispatchLogID = " + dispatchLog.getAndroidKeyID(), null, null, null, null);
				
				try {
					while ( cPartsResultSet.moveToNext() ) {
						DispatchLogPartDB dispatchLogPart = new DispatchLogPartDB();
						
						dispatchLogPart.setUpdater(cPartsResultSet.getString(0));
						dispatchLogPart.setUpdated(DateFunction.getDateTime12Hour(cPartsResultSet.getString(1)));
						dispatchLogPart.setAndroidKeyID(cPartsResultSet.getInt(2));
						// The parent key comes from the outer log cursor's _id column, which
						// equals the log's AndroidKeyID set above.
						dispatchLogPart.setDispatchLogID(cResultSet.getInt(2));
						dispatchLogPart.setCatalogID(cPartsResultSet.getInt(4));
						
						// Fill in the catalog item
						CatalogDB oCatalogItem = CatalogDB.getCatalogItem(dispatchLogPart.getCatalogID());
						
						// Parts whose CatalogID has no catalog item are left out of the loaded
						// log; for found items, the remaining columns are read here.
						if ( oCatalogItem != null ) {
							// Fill the rest of the dispatch log part's properties
							dispatchLogPart.setVendorProductID(oCatalogItem.getVendorProductID());
							dispatchLogPart.setCatalogDescription(oCatalogItem.getDescription());
							dispatchLogPart.setConditionID(cPartsResultSet.getInt(5));
							dispatchLogPart.setQuantity(cPartsResultSet.getInt(6));
							dispatchLogPart.setWarranty(cPartsResultSet.getString(7).equals("Y"));
							dispatchLogPart.setOnOrder(cPartsResultSet.getString(8).equals("Y"));
							dispatchLogPart.setInventoryStatusID(cPartsResultSet.getInt(9));
							// Set to the standard constant rather than from the
							// QualifiedContractID column at index 10.
							dispatchLogPart.setQualifiedContractID(Statics.QUALIFIED_CONTRACT_STANDARD);
							dispatchLogPart.setServerKeyID(cPartsResultSet.getInt(11));
							// Comparing from the constant side gives false for a null DeleteRow
							// instead of throwing.
							dispatchLogPart.setDelete("Y".equals(cPartsResultSet.getString(12)));
							
							dispatchLog.getDispatchLogParts().add(dispatchLogPart);
						}
					}
				} finally {
					cPartsResultSet.close();
				}
				
				
				// Load the solutions associated with this Dispatch Log.
				cPartsResultSet = mobileDB.query("DispatchLogSolution", new String[] { "Updater", 
                		"Updated", 
						"_id", 
						"DispatchLogID", 
						"SolutionID", 
						"ServerKeyID", 
						"DeleteRow" }, "DispatchLogID = " + dispatchLog.getAndroidKeyID(), null, null, null, null);
				
				try {
					while ( cPartsResultSet.moveToNext() ) {
						DispatchLogSolutionDB dispatchLogSolution = new DispatchLogSolutionDB();
						
						dispatchLogSolution.setUpdater(cPartsResultSet.getString(0));
						dispatchLogSolution.setUpdated(DateFunction.getDateTime12Hour(cPartsResultSet.getString(1)));
						dispatchLogSolution.setAndroidKeyID(cPartsResultSet.getInt(2));
						// Like parts, the parent key is taken from the outer log cursor.
						dispatchLogSolution.setDispatchLogID(cResultSet.getInt(2));
						dispatchLogSolution.setSolutionID(cPartsResultSet.getInt(4));
						dispatchLogSolution.setServerKeyID(cPartsResultSet.getInt(5));
						dispatchLogSolution.setDelete("Y".equals(cPartsResultSet.getString(6)));
						
						dispatchLog.getDispatchLogSolutions().add(dispatchLogSolution);
					}
				} finally {
					cPartsResultSet.close();
				}
				
				// Load up any meter reads
				cPartsResultSet = mobileDB.query("DispatchLogMeterRead", new String[] { "Updater", 
                		"Updated", 
						"_id", 
						"ServerKeyID", 
						"DispatchLogID", 
						"ContractEquipmentID",
						"MeterTypeID", 
						"LastMeterReading", 
						"NewMeterReading", 
						"MeterDate",  }, "DispatchLogID = " + dispatchLog.getAndroidKeyID(), null, null, null, null);
				
				try {
					while ( cPartsResultSet.moveToNext() ) {
						DispatchLogMeterReadDB dispatchLogMeterRead = new DispatchLogMeterReadDB();
						
						dispatchLogMeterRead.setUpdater(cPartsResultSet.getString(0));
						dispatchLogMeterRead.setUpdated(DateFunction.getDateTime12Hour(cPartsResultSet.getString(1)));
						dispatchLogMeterRead.setAndroidKeyID(cPartsResultSet.getInt(2));
						// In this projection ServerKeyID is index 3 and DispatchLogID index 4, the
						// reverse of the other child queries; MeterTypeDescription is not loaded.
						dispatchLogMeterRead.setServerKeyID(cPartsResultSet.getInt(3));
						dispatchLogMeterRead.setDispatchLogID(cPartsResultSet.getInt(4));
						dispatchLogMeterRead.setContractEquipmentID(cPartsResultSet.getInt(5));
						dispatchLogMeterRead.setMeterTypeID(cPartsResultSet.getInt(6));
						dispatchLogMeterRead.setLastMeterReading(cPartsResultSet.getInt(7));
						dispatchLogMeterRead.setNewMeterReading(cPartsResultSet.getInt(8));
						dispatchLogMeterRead.setMeterDate(DateFunction.getDateTime12Hour(cPartsResultSet.getString(9)));
												
						dispatchLog.getDispatchLogMeterReads().add(dispatchLogMeterRead);
					}
				} finally {
					cPartsResultSet.close();
				}
				
				// Added even when it has no children; a log is appended only after all three child
				// lists are filled.
				DispatchLogs.add(dispatchLog);
			}
        } finally {
        	cResultSet.close();
        }
				
        mobileDB.close();
        
        mDbHelper.close();
        
        // The export reopens the database and starts an upload; its boolean result is not used
        // here.
        if ( bExportXML ) {
        	exportLocalDatabaseToXML();
        }
	}

	/**
	 * Builds an XML document from the local rows for this dispatch and its last log, then starts
	 * postDispatch with it. Dispatch and DispatchLog elements are opened without being closed, so
	 * the log nests inside the dispatch and the parts, solutions and meter reads, each closed,
	 * nest inside the log. Returns true once the task is started, false if the serializer threw
	 * IOException.
	 */
	public boolean exportLocalDatabaseToXML() {
        // Get the database connection
    	DispatchDBHelper mDbHelper = new DispatchDBHelper(DispatcherApp.getContext());
        mobileDB = mDbHelper.getWritableDatabase();

        // Cleared on each export; nothing in this method adds to it.
        lstDispatchFiles.clear();
		
		boolean bRetval = false;
		
	    try {
            StringWriter writer = new StringWriter();
  
	        XmlSerializer xmlDispatch = Xml.newSerializer();
	        xmlDispatch.setOutput(writer);
	        xmlDispatch.startDocument(null, true);
	        xmlDispatch.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	        
	        // Dump the base Dispatch item first
	        String sWhere = "_id = " + DispatchID;
	        Cursor cResultSet = mobileDB.query("Dispatch", null, sWhere, null, null, null, null);
	        addToDispatchXMLAttribute(xmlDispatch, DispatchDBHelper.DISPATCH_COL_TYPE, cResultSet, "Dispatch", false);
	        cResultSet.close();

	        // Get the current Dispatch Log Id
			cResultSet = mobileDB.query("DispatchLog", null, "DispatchID = " + DispatchID, null, null, null, null);        
	        if ( cResultSet.moveToLast() ) {
	        	// Index 2 of the full DispatchLog row is read as the log key, and the last row
	        	// returned becomes CurrentDispatchLogID. With no logs it keeps its previous value,
	        	// 0 on a fresh object.
	        	CurrentDispatchLogID = cResultSet.getInt(2);
	        }
			cResultSet.close();
			
	        // Now, we have to write the Dispatch Log, parts, and solutions
	        cResultSet = mobileDB.query("DispatchLog", null, "_id = " + CurrentDispatchLogID, null, null, null, null);
	        // Only the current log is exported, even when the dispatch has several.
	        addToDispatchXMLAttribute(xmlDispatch, DispatchDBHelper.DISPATCH_LOG_COL_TYPE, cResultSet, "DispatchLog", false);
	        cResultSet.close();
	        
	        // Then we dump the associated parts
	        cResultSet = mobileDB.query("DispatchLogPart", null, "DispatchLogID = " + CurrentDispatchLogID, null, null, null, null);
	        addToDispatchXMLAttribute(xmlDispatch, DispatchDBHelper.DISPATCH_PART_COL_TYPE, cResultSet, "DispatchLogPart", true);
	        cResultSet.close();
	        
	        // Then we need to dump the associated solutions
	        cResultSet = mobileDB.query("DispatchLogSolution", null, "DispatchLogID = " + CurrentDispatchLogID, null, null, null, null);
	        addToDispatchXMLAttribute(xmlDispatch, DispatchDBHelper.DISPATCH_SOLUTION_COL_TYPE, cResultSet, "DispatchLogSolution", true);
	        cResultSet.close();
	        
	        // Then we need to dump the associated meter reads
	        cResultSet = mobileDB.query("DispatchLogMeterRead", null, "DispatchLogID = " + CurrentDispatchLogID, null, null, null, null);
	        addToDispatchXMLAttribute(xmlDispatch, DispatchDBHelper.DISPATCH_METER_READ_COL_TYPE, cResultSet, "DispatchLogMeterRead", true);
	        cResultSet.close();

	        // The innermost open element, DispatchLog, must end before Dispatch for the document
	        // to nest correctly.
	        xmlDispatch.endTag(null, "DispatchLog");
	        xmlDispatch.endTag(null, "Dispatch");
	        xmlDispatch.endDocument();
	        xmlDispatch.flush();
	        
	        // We have the xml now, we can send it to the ERP system
	        postDispatch oDispatch = new postDispatch(writer.toString(), DispatcherApp.getContext());
			// execute returns at once; the network call and the local cleanup happen in the task.
			oDispatch.execute();
	        
			bRetval = true;
	    } catch (IOException e) {
        	Toast.makeText(DispatcherApp.getContext(), "**** Error Creating Dispatch XML File ****", Toast.LENGTH_LONG).show();
        }
	    
	    // The export leaves mobileDB open and closes only the helper.
	    mDbHelper.close();
		
	    return bRetval;
	}
	
	/**
	 * Deletes the dispatch with the given ID, not this object's DispatchID. For each of its logs
	 * it deletes the parts, solutions and meter reads, then the log, then the Dispatch row. For
	 * example, one log with two parts and one solution gives 2+1+0+1 = 4, plus 1 for the Dispatch
	 * row, 5, so it returns true. Each log restarts the count with =, and the total only decides
	 * whether anything was removed.
	 */
	public Boolean deleteLocalData(int dispatchID) {
		int result = 0;
		
		// Load the Dispatch logs for this Dispatch
    	DispatchDBHelper mDbHelper = new DispatchDBHelper(DispatcherApp.getContext());
        mobileDB = mDbHelper.getWritableDatabase();
        
        Cursor cResultSet = mobileDB.query("DispatchLog", null, "DispatchID = " + dispatchID, null, null, null, null);
        
        while ( cResultSet.moveToNext() ) {
        	// Index 2 of the full DispatchLog row is taken as the log's _id, as in
        	// exportLocalDatabaseToXML.
        	int currentDispatchLog = cResultSet.getInt(2);
        	
        	// First delete all the parts
        	result = mobileDB.delete("DispatchLogPart", "DispatchLogID = " + currentDispatchLog, null);
        	
        	// Now delete all the solutions
        	result += mobileDB.delete("DispatchLogSolution", "DispatchLogID = " + currentDispatchLog, null);
        	
        	// Now delete all the meter reads
        	result += mobileDB.delete("DispatchLogMeterRead", "DispatchLogID = " + currentDispatchLog, null);
        	
        	// Now delete the log
        	result += mobileDB.delete("DispatchLog", "_id = " + currentDispatchLog, null);
        }
        
        cResultSet.close();
	    
	    // Now it's time to delete the main Dispatch
	    result += mobileDB.delete("Dispatch", "_id = " + dispatchID, null);
		
        mDbHelper.close();
	    
	    mobileDB.close();
	    
	    // Reset the status shown in the list
		DispatchListDB oRemovedItem = DispatchListDB.getItemFromStaticList(dispatchID);
		
		if ( oRemovedItem != null ) {
			// The list entry stays, showing the reset status, whereas a successful upload removes
			// it.
			oRemovedItem.setCurrentStatusDescription("Not Visited");
		}
	    
	    return result > 0;
	}

	/**
	 * Writes one element named tag per cursor row, with one attribute per column. columnTypes is
	 * matched to the cursor's columns by position, so its order must match the table's column
	 * order. Boolean: null becomes N, otherwise any null text is removed. Date: null values are
	 * omitted. Integer: read as long. String: null becomes empty and single quotes are doubled.
	 * With bClosetag false, the element stays open for the caller to close.
	 */
	private void addToDispatchXMLAttribute(XmlSerializer xmlSerializer,
			String[] columnTypes, Cursor cWorkingCursor, String tag, Boolean bClosetag) {

    	int iStep;
    	// Rewinds to before the first row so every row is written even if the caller has already
    	// moved the cursor.
    	cWorkingCursor.moveToPosition(-1);
		
        try {
        	while ( cWorkingCursor.moveToNext() ) {
        		iStep = 0;
        		xmlSerializer.startTag(null, tag);
        		
        		for (String columnType : columnTypes) {
        			switch (columnType) {
        			case "Boolean":
        				xmlSerializer.attribute("", cWorkingCursor.getColumnName(iStep),
        						(cWorkingCursor.getString(iStep) == null ? "N" : cWorkingCursor.getString(iStep).replace("null", "")));
        				break;
        			case "Date":
        				if ( cWorkingCursor.getString(iStep) != null ) {
        					xmlSerializer.attribute("", cWorkingCursor.getColumnName(iStep), cWorkingCursor.getString(iStep));
        				}
        				break;
        			case "Integer":
        				xmlSerializer.attribute("", cWorkingCursor.getColumnName(iStep), Long.toString(cWorkingCursor.getLong(iStep)));
        				break;
        			case "String":
        				xmlSerializer.attribute("", cWorkingCursor.getColumnName(iStep), 
        						(cWorkingCursor.getString(iStep) == null ? "" 
        								: cWorkingCursor.getString(iStep).replace("'", "''")));
        				break;
        			}
        			
        			// Advances for every type string, including unrecognised ones, so the columns
        			// stay aligned with the types.
        			iStep++;
				}
        		
        		xmlSerializer.flush();
        		
        		if ( bClosetag ) {
        			xmlSerializer.endTag(null, tag);
        		}
        	}
        } catch (IOException e) {
        	// The IOException ends the loop, so later rows of this cursor are not written; the
        	// caller still continues with the next table.
        	Toast.makeText(DispatcherApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
}
