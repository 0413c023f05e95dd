/*
 * Searches inventory for a vendor product ID through a SOAP web service and lists the matching
 * locations in a table whose rows open the phone dialer. locateItemInventory starts a
 * locateInventory task: the service call runs in doInBackground, and onPostExecute turns each
 * returned property into an InventoryLocatorDB, stores the results in lstInventory and calls
 * loadTable. loadTable reads that shared list and replaces the whole content view with the result
 * table. When nothing is returned or the call fails, the search layout stays and a toast explains
 * why.
 */
package com.zenrotro.mobiledispatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.datamodel.InventoryLocatorDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class InventoryLocatorUI extends Activity {

    private EditText txtVendorProductId;

    private Button bSearch;
    private Button bClose;

    private ListView listView;

    private View view;

    /**
     * Results of the most recent successful response; null before the first one and replaced,
     * never appended to, on each later one.
     */
    private ArrayList<InventoryLocatorDB> lstInventory;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.inventory_locator_ui, null);

        listView = (ListView) view.findViewById(R.id.InventoryLocatorListViewer);

        txtVendorProductId = (EditText) view.findViewById(R.id.txtILVendorProductId);

        bSearch = (Button) view.findViewById(R.id.bInventoryLocatorSearch);
        bClose = (Button) view.findViewById(R.id.bInventoryLocatorClose);

        setContentView(view);

    }

    /**
     * Reads the field at click time and sends it unchecked, so an empty field is searched as an
     * empty ID; a new task is built per click because an AsyncTask instance can execute only once.
     */
    public void locateItemInventory(View v){
        locateInventory locInventory = new locateInventory(txtVendorProductId.getText().toString());
        locInventory.execute();
    }

    public void closeInventoryLocatorUI(View v){
        finish();
    }

    public void dialInventoryLocation(View v) {

        TableRow tableRow = (TableRow) v;

        tableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Builds one row per inventory item and swaps the search layout for the table, so the search
     * field and buttons are no longer shown afterwards; an empty list leaves the screen unchanged.
     */
    private void loadTable(){

        if (lstInventory.size() > 0) {

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.inventory_locator_table, null);

            TableLayout table = (TableLayout) view.findViewById(R.id.inventory_locator_table);
            int count = 0;

            for (InventoryLocatorDB _inventory : lstInventory) {

                TableRow row = new TableRow(this);
                row.layout(1,1,1,1);

                // Rows alternate colours by index, starting with the even colour on the first row
                // (count 0).
                if (count % 2 == 0) {
                    row.setBackgroundColor(ContextCompat.getColor(this, R.color.table_even_rows_background));
                } else {
                    row.setBackgroundColor(ContextCompat.getColor(this, R.color.table_odd_rows_background));
                }

                // Column order is location name, type, city, state, phone, condition, status and
                // quantity.
                TextView textCompanyName = new TextView(this);
                textCompanyName.setText(_inventory.LocationName);
                textCompanyName.setPadding(2, 0, 2, 0);
                textCompanyName.layout(1,1,1,1);

                row.addView(textCompanyName);

                TextView textLocationType = new TextView(this);
                textLocationType.setText(_inventory.LocationType);
                textLocationType.setPadding(2, 0, 2, 0);
                textLocationType.layout(1,1,1,1);

                row.addView(textLocationType);

                TextView textCity = new TextView(this);
                textCity.setText(_inventory.City);
                textCity.setPadding(2, 0, 2, 0);
                textCity.layout(1,1,1,1);

                row.addView(textCity);

                TextView textState = new TextView(this);
                textState.setText(_inventory.State);
                textState.setPadding(2, 0, 2, 0);
                textState.layout(1,1,1,1);

                row.addView(textState);

                TextView textPhone = new TextView(this);
                textPhone.setText(_inventory.Phone);
                textPhone.setPadding(2, 0, 2, 0);
                textPhone.layout(1,1,1,1);

                row.addView(textPhone);

                TextView textConditionDescription = new TextView(this);
                textConditionDescription.setText(_inventory.ConditionDescription);
                textConditionDescription.layout(1,1,1,1);
                textConditionDescription.setPadding(2, 0, 2, 0);

                row.addView(textConditionDescription);

                TextView textStatusDescription = new TextView(this);
                textStatusDescription.setText(_inventory.StatusDescription);
                textStatusDescription.layout(1,1,1,1);
                textStatusDescription.setPadding(2, 0, 2, 0);

                row.addView(textStatusDescription);

                TextView textQuantity = new TextView(this);
                textQuantity.setText(String.valueOf(_inventory.Quantity));
                textQuantity.layout(1,1,1,1);
                textQuantity.setPadding(2, 0, 2, 0);
                // Quantity is the only right-aligned column, so numbers line up.
                textQuantity.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                row.addView(textQuantity);

                // The phone number travels in the row's tag so the click listener reads the number
                // of whichever row was tapped.
                row.setTag(_inventory.Phone);

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty phone string shows a message instead of opening the dialer.
                        if (v.getTag().equals("")) {
                            Toast.makeText(InventoryLocatorUI.this, "No phone number is available.", Toast.LENGTH_SHORT).show();
                        } else {

                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // places no call; NEW_TASK is set because the activity is started from
                            // the base context rather than from this Activity.
                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.getTag().toString()));
                            dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getBaseContext().startActivity(dial);

                        }
                    }
                });

                table.addView(row);

                count++;

            }

            // Replaces the search layout; the earlier view field still refers to it.
            setContentView(view);

        }
    }

    protected class locateInventory extends AsyncTask<String, Object, Object> {

        /**
         * Tied to this activity; shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(InventoryLocatorUI.this);

        /**
         * Together with METHOD_NAME this forms the SOAP action and the request element.
         */
        private String NAMESPACE = "http://dispatch.example/";
        private String METHOD_NAME = "locateInventory";

        /**
         * Stays null when the call throws, which onPostExecute reports as the system being
         * inaccessible.
         */
        private Object response;

        private String sVendorProductId;

        public locateInventory(String s) {
            sVendorProductId = s;
        }


        @Override
        protected void onPreExecute() {
            dialog.setMessage("Searching All Inventory ...");
            dialog.show();
        }

        @Override
        protected void onCancelled(Object mResp) {
            super.onCancelled(mResp);
        }

        @Override
        protected Object doInBackground(String... arg0) {

            SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The property name is sent as-is and must match the parameter name the service
            // expects.
            request.addProperty("_sVendorProductId", sVendorProductId);

            // Makes ksoap2 encode the request in the style .NET web services expect.
            env.dotNet = true;
            env.setOutputSoapObject(request);

            try{
                HttpTransportSE httpTransport = new HttpTransportSE(Statics.WebServiceURL);
                httpTransport.call(NAMESPACE + METHOD_NAME, env);
                response = env.getResponse();
            } catch(Exception e){
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object result) {

            if (result != null) {

                lstInventory = new ArrayList<>();

                // Each property of the response is one inventory record; its string form is parsed
                // by InventoryLocatorDB.loadClass.
                SoapObject lst = (SoapObject) result;
                int count = lst.getPropertyCount();

                for (int i = 0; i < count; i++) {

                    Object l = lst.getProperty(i);

                    InventoryLocatorDB _inventory = new InventoryLocatorDB();
                    _inventory.loadClass(l.toString());

                    lstInventory.add(_inventory);

                }

                // A response with zero properties leaves an empty list and reports that the part
                // was not found.
                if (count > 0) {
                    loadTable();
                } else {
                    Toast.makeText(InventoryLocatorUI.this, "The part could not be located.", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(InventoryLocatorUI.this, "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
            }

            // The keyboard is hidden after every response, whether found, not found or failed.
            if (listView != null){
                // Any view attached to the window provides a usable token for hiding the keyboard;
                // the decor view stays attached when the result table replaces the search layout.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }

            // Dismissed last so the spinner covers the table build.
            if (dialog.isShowing())
                dialog.dismiss();

            super.onPostExecute(result);
        }

    }

}
