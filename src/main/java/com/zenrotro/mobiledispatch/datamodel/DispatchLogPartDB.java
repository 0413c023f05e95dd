/*
 * Holds one part row of a visit as the dispatch service sends it, and as the device edits it
 * through the setters. setProperty writes one field per call, picked by its position in the
 * service's property list, and turns the text into a date, an int or a boolean. Positions past 15
 * fall to the default branch, so InventoryStatusID and QualifiedContractID are set only through
 * their setters.
 */
package com.zenrotro.mobiledispatch.datamodel;

import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.util.Date;

/**
 * A part used or ordered on a visit. setProperty positions follow the list in
 * DispatchDB.loadDispatchLogParts.
 */
public class DispatchLogPartDB {
	private String Updater;
	private Date Updated;
	private int ServerKeyID;
	private int DispatchLogID;
	private int CatalogID;
	private int ConditionID;
	private int Quantity;
	private boolean Warranty;
	private String VendorProductID;
	private String CatalogDescription;
	private String ConditionDescription;
	private boolean OnOrder;
	private boolean Add;
	private boolean Modify;
	private boolean Delete;
	private int AndroidKeyID;
	private int InventoryStatusID;
	private int QualifiedContractID;

	/** Takes the service's text; "anyType{}", an empty element, is stored as "". */
	public void setProperty(int index, Object value) {
		// Any value is reduced to its toString text, and only the exact text "anyType{}" becomes
		// "". The parsers below then meet that empty text.
		String sValue = value.equals("anyType{}") ? "" : value.toString();
		switch (index) {
		case 0:
			Updater = sValue;
			break;
		case 1:
			// Text the service format can't read, including the "" from an empty element, leaves
			// Updated null rather than throwing.
			Updated = DateFunction.getDateFromService(sValue);
			break;
		case 2:
			// The int positions need digits. An empty element gives "" here, and Integer.parseInt
			// then throws NumberFormatException out of setProperty.
			ServerKeyID = Integer.parseInt(sValue);
			break;
		case 3:
			DispatchLogID = Integer.parseInt(sValue);
			break;
		case 4:
			CatalogID = Integer.parseInt(sValue);
			break;
		case 5:
			ConditionID = Integer.parseInt(sValue);
			break;
		case 6:
			Quantity = Integer.parseInt(sValue);
			break;
		case 7:
			// Only the exact lower-case text "true" gives true. "True", "1" or an empty element
			// all give false.
			Warranty = sValue.equals("true");
			break;
		case 8:
			VendorProductID = sValue;
			break;
		case 9:
			CatalogDescription = sValue;
			break;
		case 10:
			ConditionDescription = sValue;
			break;
		case 11:
			OnOrder = sValue.equals("true");
			break;
		case 12:
			Add = sValue.equals("true");
			break;
		case 13:
			Modify = sValue.equals("true");
			break;
		case 14:
			Delete = sValue.equals("true");
			break;
		case 15:
			AndroidKeyID = Integer.parseInt(sValue);
			break;
		// Unknown positions are ignored, so a service list longer than sixteen entries fills only
		// positions 0 to 15.
		default:
			break;
		}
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

	public int getServerKeyID() {
		return ServerKeyID;
	}

	public void setServerKeyID(int serverKeyID) {
		ServerKeyID = serverKeyID;
	}

	public void setDispatchLogID(int dispatchLogID) {
		DispatchLogID = dispatchLogID;
	}

	public int getCatalogID() {
		return CatalogID;
	}

	public void setCatalogID(int catalogID) {
		CatalogID = catalogID;
	}

	public int getConditionID() {
		return ConditionID;
	}

	public void setConditionID(int conditionID) {
		ConditionID = conditionID;
	}

	public int getQuantity() {
		return Quantity;
	}

	public void setQuantity(int quantity) {
		Quantity = quantity;
	}

	public boolean isWarranty() {
		return Warranty;
	}

	public void setWarranty(boolean warranty) {
		Warranty = warranty;
	}

	public String getVendorProductID() {
		return VendorProductID;
	}

	public void setVendorProductID(String vendorProductID) {
		VendorProductID = vendorProductID;
	}

	public String getCatalogDescription() {
		return CatalogDescription;
	}

	public void setCatalogDescription(String catalogDescription) {
		CatalogDescription = catalogDescription;
	}

	public boolean isOnOrder() {
		return OnOrder;
	}

	public void setOnOrder(boolean onOrder) {
		OnOrder = onOrder;
	}

	public boolean isAdd() {
		return Add;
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

	public int getInventoryStatusID() {
		return InventoryStatusID;
	}

	public void setInventoryStatusID(int inventoryStatusID) {
		InventoryStatusID = inventoryStatusID;
	}

	public void setQualifiedContractID(int qualifiedContractID) {
		QualifiedContractID = qualifiedContractID;
	}
}
