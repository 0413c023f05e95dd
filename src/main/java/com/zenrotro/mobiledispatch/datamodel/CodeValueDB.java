package com.zenrotro.mobiledispatch.datamodel;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.mobiledispatch.R;
import com.zenrotro.mobiledispatch.shared.DispatcherApp;

import java.util.ArrayList;
import java.util.List;

/**
 * One code value (a status, a condition, a solution) and the list of its code group. The values
 * ship with the app in the code_values array, one "group;id;description" entry each; ids are
 * unique across groups.
 */
public class CodeValueDB {
    public int ID;
    public int CodeGroupID;
    public String Description;
    public boolean Selected;

    private Context baseContext;
    private List<CodeValueDB> lstCodeValues = new ArrayList<CodeValueDB>();

    public void setBaseContext(Context context) {
        baseContext = context;
    }

    public List<CodeValueDB> getList() {
        return lstCodeValues;
    }

    /** Replaces the list with the entries of this object's code group. */
    public void loadCodeList() {
        lstCodeValues = new ArrayList<CodeValueDB>();
        for (CodeValueDB codeValue : readAll(baseContext)) {
            if (codeValue.CodeGroupID == CodeGroupID) {
                lstCodeValues.add(codeValue);
            }
        }
    }

    /** Shows the group's descriptions in the spinner, loading the list first if it is empty. */
    public void loadSpinner(Spinner spinner) {
        if (lstCodeValues.isEmpty()) {
            loadCodeList();
        }
        ArrayAdapter<CodeValueDB> adapter = new ArrayAdapter<CodeValueDB>(baseContext,
                android.R.layout.simple_spinner_item, lstCodeValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /** Moves the spinner back to the entry whose ID is this object's ID, else to the first. */
    public void moveSpinnerPosition(Spinner spinner) {
        int nPosition = 0;
        for (int i = 0; i < lstCodeValues.size(); i++) {
            if (lstCodeValues.get(i).ID == ID) {
                nPosition = i;
            }
        }
        spinner.setSelection(nPosition);
    }

    @Override
    public String toString() {
        return Description;
    }

    /** The description of a code value, or "" for an unknown id. */
    public static String getCodeValueDescription(int nID) {
        for (CodeValueDB codeValue : readAll(DispatcherApp.getContext())) {
            if (codeValue.ID == nID) {
                return codeValue.Description;
            }
        }
        return "";
    }

    /** The ID of the spinner's selected entry, or 0 when none is selected. */
    public static int getSpinnerCodeValueID(Spinner spinner) {
        CodeValueDB selected = (CodeValueDB) spinner.getSelectedItem();
        return selected == null ? 0 : selected.ID;
    }

    /** Selects the entry with this ID; the spinner stays where it is when no entry has it. */
    public static void setSpinnerCodeValue(Spinner spinner, int nID) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((CodeValueDB) spinner.getItemAtPosition(i)).ID == nID) {
                spinner.setSelection(i);
            }
        }
    }

    private static List<CodeValueDB> readAll(Context context) {
        List<CodeValueDB> lstAll = new ArrayList<CodeValueDB>();
        for (String sEntry : context.getResources().getStringArray(R.array.code_values)) {
            String[] aFields = sEntry.split(";");
            CodeValueDB codeValue = new CodeValueDB();
            codeValue.CodeGroupID = Integer.parseInt(aFields[0]);
            codeValue.ID = Integer.parseInt(aFields[1]);
            codeValue.Description = aFields[2];
            lstAll.add(codeValue);
        }
        return lstAll;
    }
}
