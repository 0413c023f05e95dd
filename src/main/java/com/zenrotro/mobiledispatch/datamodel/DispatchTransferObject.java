package com.zenrotro.mobiledispatch.datamodel;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

/**
 * A dispatch on its way from one technician to another. TransferDispatchUI fills it in two steps
 * through Statics.DispatchTransfers, then uploads it.
 */
public class DispatchTransferObject {
    private int FromEmployeeID;
    private int ToEmployeeID;
    private int DispatchID;

    public int getFromEmployeeID() {
        return FromEmployeeID;
    }

    public void setFromEmployeeID(int fromEmployeeID) {
        FromEmployeeID = fromEmployeeID;
    }

    public void setToEmployeeID(int toEmployeeID) {
        ToEmployeeID = toEmployeeID;
    }

    public void setDispatchID(int dispatchID) {
        DispatchID = dispatchID;
    }

    /**
     * Sends the transfer in the background and takes it out of the pending list, so the next
     * transfer is the one at index 0.
     */
    public void UploadToServer() {
        Statics.DispatchTransfers.remove(this);
        new TransferWebService().execute();
    }

    protected class TransferWebService extends AsyncTask<String, Object, Object> {
        @Override
        protected Object doInBackground(String... params) {
            try {
                return Statics.callWebService("transferDispatch", "_nFromEmployeeID", FromEmployeeID,
                        "_nToEmployeeID", ToEmployeeID, "_nDispatchID", DispatchID);
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Toast.makeText(DispatcherApp.getContext(), result != null ? "Dispatch transferred."
                    : "**** Dispatch transfer NOT successful ****", Toast.LENGTH_LONG).show();
        }
    }
}
