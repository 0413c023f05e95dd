package com.zenrotro.mobiledispatch;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.datamodel.DispatchDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * One dispatch: its current visit in a DispatchLogFragment and the equipment's past dispatches in
 * a HistorySummaryFragment. The "DispatchID" extra names the dispatch.
 */
public class DispatchUI extends FragmentActivity {
    private DispatchDB dispatchDB;
    private HistorySummaryFragment historySummaryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispatch_ui);

        historySummaryFragment = new HistorySummaryFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.history_container, historySummaryFragment).commit();

        // A visit already under way is in the local store; otherwise the dispatch comes from the ERP.
        dispatchDB = new DispatchDB();
        dispatchDB.DispatchID = getIntent().getIntExtra("DispatchID", 0);
        dispatchDB.loadFromLocalDatabase(false);
        new DispatchWebService(dispatchDB.loaded).execute();
    }

    public void closeDispatch(View v) {
        finish();
    }

    /** Takes the last visit while it has no departure, else starts a new one, and shows it. */
    private void showDispatchLog() {
        DispatchLogDB dispatchLogDB = dispatchDB.DispatchLogs.isEmpty() ? null
                : dispatchDB.DispatchLogs.get(dispatchDB.DispatchLogs.size() - 1);
        if (dispatchLogDB == null || dispatchLogDB.getDeparture() != null) {
            dispatchLogDB = new DispatchLogDB();
            dispatchLogDB.setDispatchID(dispatchDB.DispatchID);
            dispatchLogDB.setDate(new Date());
            dispatchLogDB.setTravelBegin(new Date());
            dispatchLogDB.setEmployeeID(Statics.CurrentUser.getEmployeeID());
            dispatchDB.DispatchLogs.add(dispatchLogDB);
        }
        DispatchLogFragment dispatchLogFragment = new DispatchLogFragment();
        dispatchLogFragment.setDispatchDB(dispatchDB);
        dispatchLogFragment.setDispatchLogDB(dispatchLogDB);
        getSupportFragmentManager().beginTransaction().add(R.id.dispatch_log_container, dispatchLogFragment).commit();
    }

    /**
     * Reads the dispatch (unless it was loaded locally) and the equipment's history. Returns the
     * history, or null when the service could not be reached or has no such dispatch.
     */
    protected class DispatchWebService extends AsyncTask<String, Object, ArrayList<DispatchDB>> {
        private final boolean blnLoaded;

        public DispatchWebService(boolean blnLoaded) {
            this.blnLoaded = blnLoaded;
        }

        @Override
        protected ArrayList<DispatchDB> doInBackground(String... params) {
            try {
                if (!blnLoaded) {
                    Object oDispatch = Statics.callWebService("getDispatch", "_nDispatchID", dispatchDB.DispatchID);
                    if (oDispatch == null) {
                        return null;
                    }
                    dispatchDB.loadClass(oDispatch.toString());
                }
                ArrayList<DispatchDB> lstHistory = new ArrayList<DispatchDB>();
                SoapObject history = (SoapObject) Statics.callWebService("getDispatchHistory",
                        "_nContractEquipmentID", dispatchDB.ContractEquipmentID);
                for (int i = 0; history != null && i < history.getPropertyCount(); i++) {
                    DispatchDB pastDispatch = new DispatchDB();
                    pastDispatch.loadClass(history.getProperty(i).toString());
                    lstHistory.add(pastDispatch);
                }
                return lstHistory;
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<DispatchDB> lstHistory) {
            if (dispatchDB.loaded) {
                showDispatchLog();
            }
            if (lstHistory != null) {
                historySummaryFragment.loadAllDispatchData(lstHistory);
            } else {
                Toast.makeText(DispatchUI.this, "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
