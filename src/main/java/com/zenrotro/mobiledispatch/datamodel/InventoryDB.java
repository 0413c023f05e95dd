/*
 * Holds one inventory record that is sent to and read from a SOAP service through ksoap2's
 * KvmSerializable interface, and can also fill itself from text made of "Name=value;" pairs. The
 * constructor builds four parallel lists: column names, local type codes, values and ksoap2
 * property types. They share one index per column, and getProperty and setProperty use the same
 * order. loadClass finds each column's value in the text, skips "null", converts the value by its
 * type code and passes it to setProperty. The InventoryKits column is instead split into
 * InventoryKitDB objects that are appended to the kit list, and setting CatalogID also pulls
 * AllVPNs and MSRP from CatalogDB.
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class InventoryDB implements KvmSerializable {

	private Date StatusDate;
	private Integer CatalogID;
	private String CatalogDescription;
	private String SerialNumber;
	private String VendorProductID;
	private Integer LocationID;
	private String LocationDescription;
	private Integer StatusID;
	private String StatusDescription;
	private Integer ConditionID;
	private String ConditionDescription;
	private Integer QualifiedContractID;
	private String QualifiedContractDescription;
	private Integer VendorID;
	private String VendorDescription;
	private String LocationPhone;
	private Integer InventoryStatusID;
	private Integer QuantityOnHand;
	private String Availability; 
	/**
	 * Filled by loadInventoryKits; the constructor sets it to an empty list, so kits parsed by
	 * loadClass are appended to that list.
	 */
	private List<InventoryKitDB> InventoryKits;
	private String AllVPNs;
	/**
	 * MSRP has no column, so it is neither sent as a property nor read by loadClass; it and
	 * AllVPNs are normally set through setCatalogID.
	 */
	private BigDecimal MSRP;
	
	/**
	 * Local type codes stored in lstColumnType that choose the conversion in loadClassProperty;
	 * they are separate from ksoap2's PropertyInfo types, and no column here uses C_DOUBLE.
	 */
	final static int C_STRING = 0, C_INTEGER = 1, C_DATE = 2, C_DOUBLE = 3, C_LIST = 4;
	
	/**
	 * A column's position in this list is its property index in getProperty, setProperty,
	 * getPropertyInfo and the other three lists, so all four lists must grow together.
	 */
	private List<String> lstColumns = new ArrayList<String>();
	private List<Integer> lstColumnType;
	/**
	 * Filled in the constructor while every field is still null, so its only use is as the
	 * property count.
	 */
	private List<Object> lstColumnObject;
	/**
	 * ksoap2 type for each column, read by getPropertyInfo; StatusDate and InventoryKits are sent
	 * as OBJECT_CLASS.
	 */
	private List<Object> lstColumnProperty;

	public Integer getInventoryStatusID() {
		return InventoryStatusID;
	}

	public void setInventoryStatusID(Integer inventoryStatusID) {
		InventoryStatusID = inventoryStatusID;
	}

	public Date getStatusDate() {
		return StatusDate;
	}

	public void setStatusDate(Date statusDate) {
		StatusDate = statusDate;
	}

	public Integer getCatalogID() {
		return CatalogID;
	}

	/**
	 * Setting the catalog ID also overwrites AllVPNs and MSRP with the catalog entry's values, or
	 * with an empty string and zero when CatalogDB has no entry. loadClass reaches CatalogID
	 * (index 1) before AllVPNs (index 19), so a parsed AllVPNs replaces the catalog value.
	 */
	public void setCatalogID(Integer catalogID) {
		CatalogID = catalogID;
		CatalogDB catalogItem = CatalogDB.getCatalogItem(getCatalogID());
		if (catalogItem == null) {
			setAllVPNs("");
			setMSRP(BigDecimal.ZERO);
		} else {
			setAllVPNs(catalogItem.getAllVPNs());
			setMSRP(catalogItem.getMSRP());
		}
	}

	public String getCatalogDescription() {
		return CatalogDescription;
	}

	public void setCatalogDescription(String catalogDescription) {
		CatalogDescription = catalogDescription;
	}

	public String getSerialNumber() {
		return SerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public String getVendorProductID() {
		return VendorProductID;
	}

	public void setVendorProductID(String vendorProductID) {
		VendorProductID = vendorProductID;
	}

	public Integer getLocationID() {
		return LocationID;
	}

	public void setLocationID(Integer locationID) {
		LocationID = locationID;
	}

	public String getLocationDescription() {
		return LocationDescription;
	}

	public void setLocationDescription(String locationDescription) {
		LocationDescription = locationDescription;
	}

	public Integer getStatusID() {
		return StatusID;
	}

	public void setStatusID(Integer statusID) {
		StatusID = statusID;
	}

	public String getStatusDescription() {
		return StatusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		StatusDescription = statusDescription;
	}

	public Integer getConditionID() {
		return ConditionID;
	}

	public void setConditionID(Integer conditionID) {
		ConditionID = conditionID;
	}

	public String getConditionDescription() {
		return ConditionDescription;
	}

	public void setConditionDescription(String conditionDescription) {
		ConditionDescription = conditionDescription;
	}

	public Integer getQualifiedContractID() {
		return QualifiedContractID;
	}

	public void setQualifiedContractID(Integer qualifiedContractID) {
		QualifiedContractID = qualifiedContractID;
	}

	public String getQualifiedContractDescription() {
		return QualifiedContractDescription;
	}

	public void setQualifiedContractDescription(
			String qualifiedContractDescription) {
		QualifiedContractDescription = qualifiedContractDescription;
	}

	public Integer getVendorID() {
		return VendorID;
	}

	public void setVendorID(Integer vendorID) {
		VendorID = vendorID;
	}

	public String getVendorDescription() {
		return VendorDescription;
	}

	public void setVendorDescription(String vendorDescription) {
		VendorDescription = vendorDescription;
	}

	public String getLocationPhone() {
		return LocationPhone;
	}

	public void setLocationPhone(String locationPhone) {
		LocationPhone = locationPhone;
	}

	public Integer getQuantityOnHand() {
		return QuantityOnHand;
	}

	public void setQuantityOnHand(Integer quantityOnHand) {
		QuantityOnHand = quantityOnHand;
	}

	public String getAvailability() {
		return Availability;
	}

	public void setAvailability(String availability) {
		Availability = availability;
	}
	
	public String getAllVPNs() {
		return AllVPNs;
	}

	public void setAllVPNs(String allVPNs) {
		AllVPNs = allVPNs;
	}

	public List<InventoryKitDB> getInventoryKits() {
		return InventoryKits;
	}

	public void setInventoryKits(List<InventoryKitDB> inventoryKits) {
		InventoryKits = inventoryKits;
	}

	public BigDecimal getMSRP() {
		return MSRP;
	}

	public void setMSRP(BigDecimal mSRP) {
		MSRP = mSRP;
	}

	/**
	 * Each list below gets exactly 21 entries in the same column order; a new column must go at
	 * the same position in every list and in getProperty and setProperty.
	 */
	public InventoryDB() {
		lstColumns.add("StatusDate");
		lstColumns.add("CatalogID");
		lstColumns.add("CatalogDescription");
		lstColumns.add("SerialNumber");
		lstColumns.add("VendorProductID");
		lstColumns.add("LocationID");
		lstColumns.add("LocationDescription");
		lstColumns.add("StatusID");
		lstColumns.add("StatusDescription");
		lstColumns.add("ConditionID");
		lstColumns.add("ConditionDescription");
		lstColumns.add("QualifiedContractID");
		lstColumns.add("QualifiedContractDescription");
		lstColumns.add("VendorID");
		lstColumns.add("VendorDescription");
		lstColumns.add("LocationPhone");
		lstColumns.add("InventoryStatusID");
		lstColumns.add("QuantityOnHand");
		lstColumns.add("InventoryKits");
		lstColumns.add("AllVPNs");
		lstColumns.add("Availability");
		lstColumnType = new ArrayList<Integer>();
		lstColumnType.add(C_DATE);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_INTEGER);
		lstColumnType.add(C_LIST);
		lstColumnType.add(C_STRING);
		lstColumnType.add(C_STRING);
		lstColumnObject = new ArrayList<Object>();
		lstColumnObject.add(getStatusDate());
		lstColumnObject.add(getCatalogID());
		lstColumnObject.add(getCatalogDescription());
		lstColumnObject.add(getSerialNumber());
		lstColumnObject.add(getVendorProductID());
		lstColumnObject.add(getLocationID());
		lstColumnObject.add(getLocationDescription());
		lstColumnObject.add(getStatusID());
		lstColumnObject.add(getStatusDescription());
		lstColumnObject.add(getConditionID());
		lstColumnObject.add(getConditionDescription());
		lstColumnObject.add(getQualifiedContractID());
		lstColumnObject.add(getQualifiedContractDescription());
		lstColumnObject.add(getVendorID());
		lstColumnObject.add(getVendorDescription());
		lstColumnObject.add(getLocationPhone());
		lstColumnObject.add(getInventoryStatusID());
		lstColumnObject.add(getQuantityOnHand());
		lstColumnObject.add(InventoryKits);
		lstColumnObject.add(getAllVPNs());
		lstColumnObject.add(getAvailability());
		lstColumnProperty = new ArrayList<Object>();
		lstColumnProperty.add(PropertyInfo.OBJECT_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.INTEGER_CLASS);
		lstColumnProperty.add(PropertyInfo.OBJECT_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		lstColumnProperty.add(PropertyInfo.STRING_CLASS);
		// This runs last, so the kit slot in lstColumnObject was captured as null; the kit list
		// starts empty and loadInventoryKits appends to it.
		setInventoryKits(new ArrayList<InventoryKitDB>());
	}

	/**
	 * Reads each column from text shaped like "Name=value; Name=value;", stopping before the last
	 * column, Availability. The key is found by plain indexOf, so its first occurrence anywhere in
	 * the text is used. Example: for "SerialNumber=AB12; ..." at index 0, the value starts at
	 * 0+1+12=13 and ends at the next ";", giving "AB12".
	 */
	public void loadClass(String value) {
		for ( int i=0 ; i < lstColumns.size()-1 ; i++ ) {
			int intIndex = value.indexOf(lstColumns.get(i)+"=");
			if ( intIndex >= 0 ) {
				// If no semicolon follows, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException.
				int intSemicolonIndex = value.indexOf(";",intIndex+1+lstColumns.get(i).length());
				String output = value.substring(intIndex+1+lstColumns.get(i).length(),intSemicolonIndex).trim();
				// A literal "null" leaves the field as it was.
				if ( !output.equals("null") ) {
					// Kits are parsed from the text after "InventoryKits=" rather than from
					// output, because kit entries contain their own semicolons and output stops at
					// the first one.
					if ( lstColumns.get(i).equals("InventoryKits") ) {
						loadInventoryKits(value,intIndex+1+lstColumns.get(i).length());
					} else {
						loadClassProperty(i,output);
					}
				}
			}
		}
	}
	
	/**
	 * Splits the text after "InventoryKits=" on the marker InventoryKit_VM. Chunk 0 is what
	 * precedes the first marker and is skipped; each later chunk becomes one InventoryKitDB. The
	 * key list is positional: InventoryStatusID fills kit index 0 (ID), QuantityOnHand fills index
	 * 6 (Quantity), and the kit's setProperty ignores Blank at index 7. Every call appends, so
	 * loading twice doubles the kits, and the last chunk runs to the end of the whole text.
	 */
	private void loadInventoryKits(String value, int startIndex) {
		List<String> lstKitColumns = new ArrayList<String>();
		lstKitColumns.add("InventoryStatusID");
		lstKitColumns.add("ParentCatalogID");
		lstKitColumns.add("CatalogKitID");
		lstKitColumns.add("CatalogID");
		lstKitColumns.add("CatalogDescription");
		lstKitColumns.add("VendorProductID");
		lstKitColumns.add("QuantityOnHand");
		lstKitColumns.add("Blank");
		String[] kits = value.substring(startIndex).split("InventoryKit_VM");
		for ( int k=1 ; k < kits.length ; k++ ) {
			InventoryKitDB inventoryKit = new InventoryKitDB();
			for ( int i=0 ; i < lstKitColumns.size() ; i++ ) {
				// A key matches only at the start of a name, so "CatalogID=" is not found inside
				// "ParentCatalogID=".
				Matcher key = Pattern.compile("\\b" + lstKitColumns.get(i) + "=").matcher(kits[k]);
				int intIndex = key.find() ? key.start() : -1;
				int intSemicolonIndex = kits[k].indexOf(";",intIndex+1+lstKitColumns.get(i).length());
				String output = kits[k].substring(intIndex+1+lstKitColumns.get(i).length(),intSemicolonIndex).trim();
				if ( !output.equals("null") ) {
					// The kit's setProperty parses its integer columns itself, so the raw string
					// is passed.
					inventoryKit.setProperty(i,output);
				}
			}
			getInventoryKits().add(inventoryKit);
		}
	}

	/**
	 * Converts the text by the column's type code before calling setProperty. For dates, every "T"
	 * is replaced by a space before DateFunction parses the text. Integers are parsed here and
	 * parsed again from toString in setProperty, and non-numeric text throws
	 * NumberFormatException. C_LIST does nothing here because loadClass sends that column to
	 * loadInventoryKits.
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
		case C_LIST: 
			break;
		case C_STRING:
			setProperty(i,output);
			break;
		}
	}

	/**
	 * Linear search by exact name; an unknown title returns the column count, 21, which is not a
	 * valid index for the other lookups.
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

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to 20.
	 */
	public int getPropertyType(int columnIndex) {
		return lstColumnType.get(columnIndex);
	}

	@Override
	public Object getProperty(int index) {
		// The fields as they are now, in lstColumns' order; lstColumnObject holds their values at
		// construction.
		return Arrays.asList(getStatusDate(), getCatalogID(), getCatalogDescription(), getSerialNumber(),
				getVendorProductID(), getLocationID(), getLocationDescription(), getStatusID(), getStatusDescription(),
				getConditionID(), getConditionDescription(), getQualifiedContractID(), getQualifiedContractDescription(),
				getVendorID(), getVendorDescription(), getLocationPhone(), getInventoryStatusID(), getQuantityOnHand(),
				InventoryKits, getAllVPNs(), getAvailability()).get(index);
	}

	/**
	 * Returns 21, the number of columns fixed in the constructor, which matches the size of
	 * getProperty's list.
	 */
	@Override
	public int getPropertyCount() {
		return lstColumnObject.size();
	}

	/**
	 * Name and ksoap2 type come from the parallel lists at the same index; the Hashtable argument
	 * is not used.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		info.type = lstColumnProperty.get(index);
		info.name = lstColumns.get(index);
	}

	/**
	 * Indices follow lstColumns. String columns turn a value equal to "anyType{}" into an empty
	 * string. Integer columns go through toString and Integer.parseInt, so both an Integer and
	 * numeric text are accepted. Index 1 runs setCatalogID and its catalog lookup, and indices 18
	 * to 20 (InventoryKits, AllVPNs, Availability) match no case and change nothing.
	 */
	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			// loadClass has already replaced "T" with a space in this text before DateFunction
			// receives it.
			setStatusDate(DateFunction.getDateFromService(value.toString()));
			break;
		case 1:
			setCatalogID(Integer.parseInt(value.toString()));
			break;
		case 2:
			setCatalogDescription(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 3:
			setSerialNumber(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 4:
			setVendorProductID(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 5:
			setLocationID(Integer.parseInt(value.toString()));
			break;
		case 6:
			setLocationDescription(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 7:
			setStatusID(Integer.parseInt(value.toString()));
			break;
		case 8:
			setStatusDescription(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 9:
			setConditionID(Integer.parseInt(value.toString()));
			break;
		case 10:
			setConditionDescription(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 11:
			setQualifiedContractID(Integer.parseInt(value.toString()));
			break;
		case 12:
			setQualifiedContractDescription(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 13:
			setVendorID(Integer.parseInt(value.toString()));
			break;
		case 14:
			setVendorDescription(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 15:
			setLocationPhone(!value.equals("anyType{}") ? value.toString() : "");
			break;
		case 16:
			setInventoryStatusID(Integer.parseInt(value.toString()));
			break;
		case 17:
			setQuantityOnHand(Integer.parseInt(value.toString()));
			break;
		}
	}

}
