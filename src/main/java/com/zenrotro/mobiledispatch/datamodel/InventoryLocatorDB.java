/*
 * Holds one location row for ksoap2's KvmSerializable interface: where stock sits, its condition
 * and status, and a quantity. The constructor builds parallel lists that give each column a name,
 * a type code and its value at construction; getProperty, setProperty and getPropertyInfo use the
 * same index order. loadClass reads "Name=value;" text, skips "null", and passes each value to
 * setProperty, which turns "anyType{}" into an empty string before storing it.
 */
package com.zenrotro.mobiledispatch.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class InventoryLocatorDB implements KvmSerializable {

	public String LocationName;
	public String LocationType;
	public String City;
	public String State;
	public String Phone;
	public String ConditionDescription;
	public String StatusDescription;
	/**
	 * A primitive int, so it reads 0 until it is set, and getProperty returns it boxed.
	 */
	public int Quantity;
	
	final static int C_STRING = 0, C_INTEGER = 1, C_DATE = 2, C_DOUBLE = 3;
	
	private List<String> lstColumns = new ArrayList<String>();
	private List<Integer> lstColumnType;
	private List<Object> lstColumnObject;
	
	public InventoryLocatorDB() {
		lstColumns.add("LocationName");
		lstColumns.add("LocationType");
		lstColumns.add("City");
		lstColumns.add("State");
		lstColumns.add("Phone");
		lstColumns.add("ConditionDescription");
		lstColumns.add("StatusDescription");
		lstColumns.add("Quantity");
		// This list gets nine entries, one more than the eight column names; loadClass only reads
		// the first eight.
		lstColumnType = new ArrayList<Integer>();
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_INTEGER);
		lstColumnObject = new ArrayList<Object>();
		lstColumnObject.add(LocationName);
		lstColumnObject.add(LocationType);
		lstColumnObject.add(City);
		lstColumnObject.add(State);
		lstColumnObject.add(Phone);
		lstColumnObject.add(ConditionDescription);
		lstColumnObject.add(StatusDescription);
		lstColumnObject.add(Quantity);
	}
	
	/**
	 * Unlike the other two classes, this loop covers every column, including the last. Keys are
	 * found by plain indexOf, so the first occurrence is used, and a missing ";" after a key makes
	 * substring throw.
	 */
	public void loadClass(String value) {
		for ( int i=0 ; i < lstColumns.size() ; i++ ) {
			int intIndex = value.indexOf(lstColumns.get(i)+"=");
			if ( intIndex >= 0 ) {
				int intSemicolonIndex = value.indexOf(";",intIndex+1+lstColumns.get(i).length());
				String output = value.substring(intIndex+1+lstColumns.get(i).length(),intSemicolonIndex).trim();
				if ( !output.equals("null") ) {
					loadClassProperty(i,output);
				}
			}
		}
	}
	
	/**
	 * Only C_STRING and C_INTEGER occur among the eight columns read; Quantity text that is not a
	 * number throws NumberFormatException here.
	 */
	private void loadClassProperty(int i, String output) {
		switch ( getPropertyType(i) ) {
		case C_DATE:
			setProperty(i,output.replace("T"," "));
			break;
		case C_DOUBLE: 
			setProperty(i,Double.parseDouble(output));
			break;
		case C_INTEGER:
			setProperty(i,Integer.parseInt(output));
			break;
		case C_STRING:
			setProperty(i,output);
			break;
		}
	}

	/**
	 * Returns 8, the column count, for an unknown title.
	 */
	public int getColumnIndex(String columnTitle) {
		int index = 0;
		while ((index < lstColumns.size()) && !lstColumns.get(index).equals(columnTitle)) {
			index++;
		}
		return index;
	}

	public String getColumnTitle(int columnIndex) {
		return lstColumns.get(columnIndex);
	}

	public int getPropertyType(int columnIndex) {
		return lstColumnType.get(columnIndex);
	}

	@Override
	public Object getProperty(int index) {
		// The fields as they are now; lstColumnObject holds their values at construction.
		return Arrays.asList(LocationName, LocationType, City, State, Phone, ConditionDescription, StatusDescription,
				Quantity).get(index);
	}

	@Override
	public int getPropertyCount() {
		// Returns 8, the number of values captured in the constructor.
		return lstColumnObject.size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		// These names match lstColumns; Quantity is the only INTEGER_CLASS column.
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LocationName";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LocationType";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "City";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "State";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Phone";
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ConditionDescription";
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "StatusDescription";
			break;
		case 7:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Quantity";
			break;
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		// The replacement happens before the switch, so a Quantity of "anyType{}" becomes "" and
		// Integer.parseInt then throws NumberFormatException.
		if ( value.equals("anyType{}") ) {
			value = "";
		}
		switch (index) {
		case 0:
			LocationName = value.toString();
			break;
		case 1:
			LocationType = value.toString();
			break;
		case 2:
			City = value.toString();
			break;
		case 3:
			State = value.toString();
			break;
		case 4:
			Phone = value.toString();
			break;
		case 5:
			ConditionDescription = value.toString();
			break;
		case 6:
			StatusDescription = value.toString();
			break;
		case 7:
			Quantity = Integer.parseInt(value.toString());
			break;
		}
	}

}
