/*
 * Holds one kit component of an inventory record for ksoap2's KvmSerializable interface, in public
 * fields that setProperty fills by index. The constructor builds three parallel lists that give
 * each column a name, a local type code and its value at construction, in the same index order as
 * getProperty and setProperty. Both loadClass and InventoryDB's kit parser pass text values
 * through setProperty, which parses the integer columns; the Blank column is never set.
 */
package com.zenrotro.mobiledispatch.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class InventoryKitDB implements KvmSerializable {

	public Integer ID;
	public Integer ParentCatalogID;
	public Integer CatalogKitID;
	public Integer CatalogID;
	public String CatalogDescription;
	public String VendorProductID;
	public Integer Quantity;
	/**
	 * Blank has a column and a property slot, but setProperty has no case for it.
	 */
	public String Blank;
	
	/**
	 * Type codes for lstColumnType, matched in loadClassProperty; this class has no list code.
	 */
	final static int C_STRING = 0, C_INTEGER = 1, C_DATE = 2, C_DOUBLE = 3;
	
	private List<String> lstColumns = new ArrayList<String>();
	private List<Integer> lstColumnType;
	/**
	 * Captured while every field is still null; only its size, 8, is used, as the property count.
	 */
	private List<Object> lstColumnObject;
	
	public InventoryKitDB() {
		lstColumns.add("ID");
		lstColumns.add("ParentCatalogID");
		lstColumns.add("CatalogKitID");
		lstColumns.add("CatalogID");
		lstColumns.add("CatalogDescription");
		lstColumns.add("VendorProductID");
		lstColumns.add("Quantity");
		lstColumns.add("Blank");
		lstColumnType = new ArrayList<Integer>();
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_INTEGER); 
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnObject = new ArrayList<Object>();
		lstColumnObject.add(ID);
		lstColumnObject.add(ParentCatalogID);
		lstColumnObject.add(CatalogKitID);
		lstColumnObject.add(CatalogID);
		lstColumnObject.add(CatalogDescription);
		lstColumnObject.add(VendorProductID);
		lstColumnObject.add(Quantity);
		lstColumnObject.add(Blank);
	}
	
	/**
	 * Same "Name=value;" parsing as InventoryDB. The loop stops before the last column, Blank.
	 * A key matches only at the start of a name, so "ID=" is not found in the tail of
	 * "ParentCatalogID=", "CatalogKitID=" or "CatalogID=".
	 */
	public void loadClass(String value) {
		for ( int i=0 ; i < lstColumns.size()-1 ; i++ ) {
			Matcher key = Pattern.compile("\\b" + lstColumns.get(i) + "=").matcher(value);
			int intIndex = key.find() ? key.start() : -1;
			if ( intIndex >= 0 ) {
				// The value runs from after "Name=" to the next ";"; for "ID=7;" at index 0 it
				// starts at 0+1+2=3 and gives "7".
				int intSemicolonIndex = value.indexOf(";",intIndex+1+lstColumns.get(i).length());
				String output = value.substring(intIndex+1+lstColumns.get(i).length(),intSemicolonIndex).trim();
				if ( !output.equals("null") ) {
					loadClassProperty(i,output);
				}
			}
		}
	}
	
	/**
	 * Dispatches on the type code, though no column here is C_DATE or C_DOUBLE. Integer text is
	 * parsed here and again in setProperty, and non-numeric text throws NumberFormatException.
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
		return Arrays.asList(ID, ParentCatalogID, CatalogKitID, CatalogID, CatalogDescription, VendorProductID,
				Quantity, Blank).get(index);
	}

	@Override
	public int getPropertyCount() {
		return lstColumnObject.size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		// These names use spaced forms that differ from the titles in lstColumns.
		switch (index) {
		case 0:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ID";
			break;
		case 1:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Parent Catalog ID";
			break;
		case 2:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Catalog Kit ID";
			break;
		case 3:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Catalog ID";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Catalog Description";
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Vendor Product ID";
			break;
		case 6:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Quantity";
			break;
		case 7:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Blank";
			break;
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			ID = Integer.parseInt(value.toString());
			break;
		case 1:
			ParentCatalogID = Integer.parseInt(value.toString());
			break;
		case 2:
			CatalogKitID = Integer.parseInt(value.toString());
			break;
		case 3:
			CatalogID = Integer.parseInt(value.toString());
			break;
		case 4:
			CatalogDescription = value.toString();
			break;
		case 5:
			VendorProductID = value.toString();
			break;
		case 6:
			Quantity = Integer.parseInt(value.toString());
			break;
		}
	}

}
