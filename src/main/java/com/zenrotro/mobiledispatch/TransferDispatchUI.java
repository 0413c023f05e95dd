/*
 * Runs a two-step transfer of a dispatch from one employee to another. When the screen is started
 * with InitiateTransfer true, it builds a DispatchTransferObject for the from-employee and stores
 * it in Statics.DispatchTransfers. It then fetches that employee's dispatches over SOAP on a
 * background task and lists them. Tapping a row records the dispatch ID on the shared object and
 * opens TeamMemberListUI with InitiateTransfer false. When the screen is started with
 * InitiateTransfer false, it takes the stored object, sets the to-employee, calls UploadToServer
 * and returns to MenuUI.
 */
package com.zenrotro.mobiledispatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.datamodel.DispatchDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchTransferObject;
import com.zenrotro.mobiledispatch.shared.DateFunction;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TransferDispatchUI extends Activity {
    private String sEmployeeName;
    /**
     * This is the same instance held in Statics.DispatchTransfers, so setting fields on it here
     * also changes the shared entry that the second step reads.
     */
    private DispatchTransferObject dispatchTransferObject;
    /**
     * The adapter keeps this exact list object. onPostExecute assigns a new list before
     * loadListView builds the adapter, so the two stay the same object.
     */
    private ArrayList<DispatchListDB> listDispatch = new ArrayList<DispatchListDB>();

    public String getEmployeeName() {
        return sEmployeeName;
    }

    public void setEmployeeName(String employeeName) {
        sEmployeeName = employeeName;
    }

    public DispatchTransferObject getDispatchTransferObject() {
        return dispatchTransferObject;
    }

    public void setDispatchTransferObject(DispatchTransferObject dispatchTransferObject) {
        this.dispatchTransferObject = dispatchTransferObject;
    }

    private ListViewAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispatch_list);

        // getExtras() must not be null here. A missing InitiateTransfer key reads as false and
        // sends the screen down the completing branch.
        if (getIntent().getExtras().getBoolean("InitiateTransfer")){
            setDispatchTransferObject(new DispatchTransferObject());
            getDispatchTransferObject().setFromEmployeeID(getIntent().getExtras().getInt("EmployeeID"));
            setEmployeeName(getIntent().getExtras().getString("EmployeeName"));
            // The transfer is put in the shared list so the later instance of this screen, started
            // with InitiateTransfer false, can pick it up; one left unfinished is dropped first.
            Statics.DispatchTransfers.clear();
            Statics.DispatchTransfers.add(getDispatchTransferObject());

            new DispatchListWebService().execute();
        }else{
            // Precondition: the first branch must already have run in this process. Because that
            // branch clears the list before adding, index 0 is the one pending transfer. An empty
            // list throws IndexOutOfBoundsException.
            setDispatchTransferObject(Statics.DispatchTransfers.get(0));
            getDispatchTransferObject().setToEmployeeID(getIntent().getExtras().getInt("EmployeeID"));
            setEmployeeName(getIntent().getExtras().getString("EmployeeName"));
            // By now the object carries the from-employee, the dispatch ID chosen from the list
            // and the to-employee just set.
            getDispatchTransferObject().UploadToServer();

            Intent intent = new Intent(this, MenuUI.class);
            // CLEAR_TASK together with NEW_TASK removes every screen of the current task,
            // including the first instance of this screen, so Back cannot return into the
            // transfer.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * The adapter wraps the same list object, so notifyDataSetChanged redraws rows from whatever
     * the list holds now.
     */
    protected void onRestart() {
        super.onRestart();
        // adapter is null until loadListView runs, and it never runs when the fetch failed or
        // returned no dispatches.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called only from onPostExecute, on the UI thread, and only after listDispatch has at least
     * one item.
     */
    public void loadListView(){
        TextView tvTechName = (TextView)findViewById(R.id.dispatch_list_tech_name);
        tvTechName.setText(getEmployeeName());
        tvTechName.setVisibility(View.VISIBLE);

        ListView listView = (ListView)findViewById(R.id.dispatch_list_listview);
        adapter = new ListViewAdapter(this, listDispatch);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                // The click position indexes listDispatch directly because the adapter shows that
                // list in order.
                dispatchTransferObject.setDispatchID(listDispatch.get(position).getDispatchID());

                Intent intent = new Intent(TransferDispatchUI.this, TeamMemberListUI.class);
                // The activity is started through getBaseContext(), which is not an Activity
                // context, and Android requires NEW_TASK for that.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("InitiateTransfer", false);
                intent.putExtra("TransferDirection", "Transfer To: ");
                getBaseContext().startActivity(intent);
            }
        });
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground makes the SOAP call
     * off it, and onPostExecute parses the result and fills the list back on the UI thread.
     */
    protected class DispatchListWebService extends AsyncTask<String, Object, Object> {
        private final ProgressDialog dialog = new ProgressDialog(TransferDispatchUI.this);
        private String NAMESPACE = "http://dispatch.example/";
        private String METHOD_NAME = "getDispatchList";
        /**
         * This stays null when the call throws, and onPostExecute then shows the "not accessible"
         * toast.
         */
        private Object response;

        protected void onPreExecute() {
            dialog.setMessage("Retrieving Dispatch Data ...");
            dialog.show();
        }

        protected void onCancelled(Object o){
            super.onCancelled(o);
        }

        protected void onPostExecute(Object result) {
            if (result != null){
                listDispatch = new ArrayList<DispatchListDB>();

                SoapObject soapDispatchList = (SoapObject) result;
                Object objSoap = null;
                int iPropCount = soapDispatchList.getPropertyCount();
                for(int i = 0; i < iPropCount; i++) {
                    objSoap = soapDispatchList.getProperty(i);

                    DispatchListDB dispatchListItem = new DispatchListDB();
                    // Each SOAP property is parsed from its toString() text by
                    // DispatchListDB.loadClass.
                    dispatchListItem.loadClass(objSoap.toString());
                    listDispatch.add(dispatchListItem);
                }
                // With zero dispatches a toast is shown instead, and no adapter is created.
                if (listDispatch.size() > 0){
                    for (DispatchListDB item : listDispatch){
                        DispatchDB dispatch = new DispatchDB();
                        dispatch.DispatchID = item.getDispatchID();
                        dispatch.loadFromLocalDatabase(false);
                    }

                    loadListView();
                }else{
                    Toast.makeText(TransferDispatchUI.this, "There are no Dispatch Calls.", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(TransferDispatchUI.this, "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed on every path: success, empty list or failure.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        protected Object doInBackground(final String... args) {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // The from-employee ID was set in onCreate before execute(), so the request never runs
            // without it.
            request.addProperty("_nEmployeeID", dispatchTransferObject.getFromEmployeeID());
            // dotNet makes ksoap2 encode the request in the style .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(Statics.WebServiceURL);

            try {
                // The SOAP action is the namespace followed by the method name.
                httpTransport.call(NAMESPACE + METHOD_NAME, envelope);
                response = envelope.getResponse();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return response;
        }
    }

    private class ListViewAdapter extends BaseAdapter {
        private Activity activity;
        public ArrayList<DispatchListDB> list;

        public ListViewAdapter(Activity a, ArrayList<DispatchListDB> l) {
            activity = a;
            list = l;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Returning the dispatch ID makes it the id argument that onItemClick receives.
         */
        public long getItemId(int position) {
            DispatchListDB dispatchListDB = list.get(position);
            return dispatchListDB.getDispatchID();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater inflater = activity.getLayoutInflater();
            // Rows are inflated once and their views cached in a ViewHolder tag, so recycled rows
            // skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dispatch_list_items, null);
                holder = new ViewHolder();
                holder.llDispatchLine = (RelativeLayout)convertView.findViewById(R.id.CallListLayout);
                holder.llLine1Data = (LinearLayout)convertView.findViewById(R.id.cliLine1);
                holder.txtDateTime = (TextView)convertView.findViewById(R.id.ListDateTime);
                holder.txtDispatchId = (TextView)convertView.findViewById(R.id.ListDispatchId);
                holder.txtAccount = (TextView)convertView.findViewById(R.id.ListShipToAccountName);
                holder.txtAddress = (TextView)convertView.findViewById(R.id.ListAddress);
                holder.txtPhone = (TextView)convertView.findViewById(R.id.ListPhone);
                holder.txtSymptom = (TextView)convertView.findViewById(R.id.ListSymptom);
                holder.txtCallType = (TextView)convertView.findViewById(R.id.ListCallType);
                holder.txtCurrentStatusDescription = (TextView)convertView.findViewById(R.id.ListCurrentCallStatus);
                holder.txtEquipmentId = (TextView)convertView.findViewById(R.id.ListEquipmentId);
                holder.txtModelNumber = (TextView)convertView.findViewById(R.id.ListModelNumber);
                holder.txtPriorityDescription = (TextView)convertView.findViewById(R.id.ListPriorityDescription);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DispatchListDB dispatchListDB = list.get(position);

            holder.txtDateTime.setText(DateFunction.getDateTimeDisplay(dispatchListDB.getDate()));
            holder.txtDispatchId.setText(String.format(Locale.ENGLISH, "ID: %d",dispatchListDB.getDispatchID()));
            holder.txtAccount.setText(dispatchListDB.getShipToAccountName());
            holder.txtAddress.setText(dispatchListDB.getAddress());
            holder.txtPhone.setText(dispatchListDB.getPhone());
            holder.txtSymptom.setText(dispatchListDB.getSymptom());
            holder.txtCallType.setText(dispatchListDB.getCallType());

            // The default colours are set on every call so a recycled row does not keep the yellow
            // highlight or the black status cell of an earlier row.
            holder.llDispatchLine.setBackgroundResource(R.drawable.gradient_blue);
            holder.txtCurrentStatusDescription.setBackgroundColor(Color.TRANSPARENT);
            setLinearLayoutTextColor(holder.llLine1Data, Color.WHITE);

            // A status starting with capital "I" turns the whole row yellow with blue line-1 text.
            // Any other non-empty status only blackens the status cell, and an empty status keeps
            // the defaults. The match is case-sensitive, so "i" counts as other.
            if (dispatchListDB.getCurrentStatusDescription().length() > 0){
                if (dispatchListDB.getCurrentStatusDescription().substring(0, 1).equals("I")) {
                    holder.llDispatchLine.setBackgroundResource(R.drawable.gradient_yellow);
                    setLinearLayoutTextColor(holder.llLine1Data, Color.BLUE);
                }else{
                    holder.txtCurrentStatusDescription.setBackgroundColor(Color.BLACK);
                }
            }
            // Only the first letter of the status is shown
            holder.txtCurrentStatusDescription.setText(dispatchListDB.getCurrentStatusDescription().length() > 0
                    ? dispatchListDB.getCurrentStatusDescription().substring(0, 1) : "");
            holder.txtEquipmentId.setText(dispatchListDB.getEquipmentId());
            holder.txtModelNumber.setText(dispatchListDB.getModelNumber());
            holder.txtPriorityDescription.setText(String.format(Locale.ENGLISH, "Priority: %s",dispatchListDB.getPriorityDescription()));

            return  convertView;
        }

        private class ViewHolder {
            private RelativeLayout llDispatchLine;
            private LinearLayout llLine1Data;
            private TextView txtDateTime;
            private TextView txtDispatchId;
            private TextView txtAccount;
            private TextView txtAddress;
            private TextView txtPhone;
            private TextView txtSymptom;
            private TextView txtCallType;
            private TextView txtCurrentStatusDescription;
            private TextView txtEquipmentId;
            private TextView txtModelNumber;
            private TextView txtPriorityDescription;
        }
    }

    /**
     * Only direct TextView children are recoloured; TextViews inside nested layouts are left
     * unchanged.
     */
    private void setLinearLayoutTextColor(LinearLayout ll, int color){
        for (int i=0; i < ll.getChildCount(); i++){
            View v = ll.getChildAt(i);
            if (v instanceof TextView){
                ((TextView) v).setTextColor(color);
            }
        }
    }
}
