/*
 * Signs a technician in on a background task and fills the shared dispatch list that this screen's
 * list view shows. A full sign-in asks the service for the user, then the master catalog, which
 * CatalogDB stores locally, then the car stock, then the dispatch list. A repeat with no login ID
 * reads only the list again for Statics.CurrentUser. The task returns either a UserDB or a
 * message, and only a UserDB makes onPostExecute store the user and swap the list contents on the
 * main thread. Tapping a row opens DispatchUI for that dispatch, and the transfer button opens
 * TeamMemberListUI.
 */
package com.zenrotro.mobiledispatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.datamodel.CatalogDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.datamodel.InventoryDB;
import com.zenrotro.mobiledispatch.datamodel.UserDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/**
 * The start screen: signs a technician in by login ID, loads the master catalog, their car stock
 * and their dispatch list, and opens a dispatch or a transfer.
 */
public class MenuUI extends Activity {
    private EditText txtLoginID;
    private ArrayAdapter<DispatchListDB> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_ui);
        txtLoginID = (EditText) findViewById(R.id.txtLoginID);

        ListView listView = (ListView) findViewById(R.id.lvDispatchList);
        // The adapter is built on the static list object itself, so every later change must be
        // made to that same list and followed by notifyDataSetChanged.
        adapter = new ArrayAdapter<DispatchListDB>(this, android.R.layout.simple_list_item_1, DispatchListDB.getStaticList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                DispatchListDB item = getItem(position);
                // Locale.ENGLISH keeps the digits in ASCII whatever the device language. Dispatch
                // 7 with the default status shows as "7 - name, address (Not Visited)".
                textView.setText(String.format(Locale.ENGLISH, "%d - %s, %s (%s)", item.getDispatchID(),
                        item.getShipToAccountName(), item.getAddress(), item.getCurrentStatusDescription()));
                return textView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                Intent intent = new Intent(MenuUI.this, DispatchUI.class);
                // DispatchUI reads this extra with a default of 0 when it is absent.
                intent.putExtra("DispatchID", adapter.getItem(position).getDispatchID());
                startActivity(intent);
            }
        });

        // Back from a transfer: the technician stays signed in and their list is read again.
        if (Statics.CurrentUser != null) {
            txtLoginID.setText(Statics.USER_LOGIN_ID);
            // A null login ID makes SignIn skip the user, catalog and car stock calls and reuse
            // Statics.CurrentUser.
            new SignIn(null).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens can change the shared static list while this one is paused, for example a
        // status description; redrawing here shows those changes.
        adapter.notifyDataSetChanged();
    }

    public void signIn(View v) {
        // Spaces around the ID are trimmed, so an ID made only of spaces counts as empty.
        String sLoginID = txtLoginID.getText().toString().trim();
        if (sLoginID.isEmpty()) {
            Toast.makeText(this, "Please enter your Login ID.", Toast.LENGTH_LONG).show();
        } else {
            new SignIn(sLoginID).execute();
        }
    }

    public void transferDispatch(View v) {
        // TeamMemberListUI reads the branch of Statics.CurrentUser, so a transfer needs a
        // signed-in user.
        if (Statics.CurrentUser == null) {
            Toast.makeText(this, "Please sign in first.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, TeamMemberListUI.class);
        intent.putExtra("InitiateTransfer", true);
        intent.putExtra("TransferDirection", "Transfer From: ");
        startActivity(intent);
    }

    /**
     * Signs the login ID in and loads what the technician needs; with a null login ID it only
     * reads the signed-in technician's dispatch list again. Returns the user, or a message.
     */
    protected class SignIn extends AsyncTask<String, Object, Object> {
        private final ProgressDialog dialog = new ProgressDialog(MenuUI.this);
        private final String sLoginID;
        /**
         * Filled on the background thread and copied into the shared list only in onPostExecute,
         * so the list the adapter shows changes only on the main thread.
         */
        private final List<DispatchListDB> lstDispatches = new ArrayList<DispatchListDB>();

        public SignIn(String sLoginID) {
            this.sLoginID = sLoginID;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Signing In ...");
            dialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // With a null login ID the current user is reused, so Statics.CurrentUser must
                // already be set.
                UserDB user = Statics.CurrentUser;
                if (sLoginID != null) {
                    Object oUser = Statics.callWebService("getUser", "_sLoginID", sLoginID);
                    if (oUser == null) {
                        // A String result is a message, which onPostExecute shows instead of
                        // signing in.
                        return "Login ID " + sLoginID + " is not known.";
                    }
                    user = new UserDB();
                    user.loadClass(oUser.toString());

                    // The catalog goes into SQLite first: car stock items look their catalog entry up there.
                    List<CatalogDB> lstCatalog = new ArrayList<CatalogDB>();
                    for (SoapObject row : rows(Statics.callWebService("getMasterCatalog"))) {
                        CatalogDB catalog = new CatalogDB();
                        // Row property i is written to catalog column i, so the service row must
                        // give its values in the catalog's column order.
                        for (int i = 0; i < catalog.lstColumns.size(); i++) {
                            catalog.setProperty(i, row.getProperty(i).toString());
                        }
                        lstCatalog.add(catalog);
                    }
                    CatalogDB.synchronizeLocalDatabase(MenuUI.this, lstCatalog);

                    List<InventoryDB> lstCarStock = new ArrayList<InventoryDB>();
                    for (SoapObject row : rows(Statics.callWebService("getCarStock", "_nInventoryLocationID", user.getInventoryLocationID()))) {
                        InventoryDB inventory = new InventoryDB();
                        inventory.loadClass(row.toString());
                        lstCarStock.add(inventory);
                    }
                    // Assigned only after every car stock row is read, so a failure part way
                    // through keeps the previous stock.
                    Statics.CarStock = lstCarStock;
                }
                for (SoapObject row : rows(Statics.callWebService("getDispatchList", "_nEmployeeID", user.getEmployeeID()))) {
                    DispatchListDB item = new DispatchListDB();
                    item.loadClass(row.toString());
                    // A visit under way is only in the local store: its status comes from there.
                    DispatchDB local = new DispatchDB();
                    local.DispatchID = item.getDispatchID();
                    local.loadFromLocalDatabase(false);
                    if (local.loaded) {
                        item.setCurrentStatusDescription(local.getCurrentStatusDescription());
                    }
                    lstDispatches.add(item);
                }
                // The user is only returned here and stored in onPostExecute, so a failed sign-in
                // leaves the previous Statics.CurrentUser and list as they were.
                return user;
            } catch (Exception exception) {
                exception.printStackTrace();
                // Any failure, from the network or from parsing, becomes this one message.
                return "This system is not accessible.  Please try again.";
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof UserDB) {
                Statics.CurrentUser = (UserDB) result;
                Statics.USER_LOGIN_ID = Statics.CurrentUser.getLoginID();
                setTitle(Statics.CurrentUser.getEmployeeName());
                // Clearing and refilling in place keeps the same list object that the adapter
                // holds.
                DispatchListDB.getStaticList().clear();
                DispatchListDB.getStaticList().addAll(lstDispatches);
                adapter.notifyDataSetChanged();
                if (lstDispatches.isEmpty()) {
                    Toast.makeText(MenuUI.this, "There are no Dispatch Calls.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MenuUI.this, result.toString(), Toast.LENGTH_LONG).show();
            }
            // The dialog is closed on both outcomes, a user or a message.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /** The rows of a list result; none when the service gave no result. */
        private List<SoapObject> rows(Object result) {
            List<SoapObject> lstRows = new ArrayList<SoapObject>();
            // A null result gives no rows; otherwise each property of the result is cast to a row
            // object.
            for (int i = 0; result != null && i < ((SoapObject) result).getPropertyCount(); i++) {
                lstRows.add((SoapObject) ((SoapObject) result).getProperty(i));
            }
            return lstRows;
        }
    }
}
