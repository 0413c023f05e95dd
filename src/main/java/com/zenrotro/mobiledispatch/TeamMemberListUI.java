/*
 * Lists the technicians of the signed-in user's branch and opens TransferDispatchUI for the one
 * tapped. onCreate sets the heading from the "TransferDirection" extra and starts a background
 * call to getTeamMembers. onPostExecute parses each returned row into a UserDB and keeps those
 * objects in lstTeamMembers, with their names in the list view in the same order. A tap at
 * position i therefore sends the employee at index i, with the "InitiateTransfer" flag passed on
 * as received.
 */
package com.zenrotro.mobiledispatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.datamodel.UserDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The technicians of the signed-in user's branch, to choose whom a dispatch is transferred from
 * ("InitiateTransfer" true) or to; the "TransferDirection" extra heads the list.
 */
public class TeamMemberListUI extends Activity {
    /**
     * Holds the team members in list view order; index i matches row i of the names adapter.
     */
    private final List<UserDB> lstTeamMembers = new ArrayList<UserDB>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispatch_list);
        TextView tvDirection = (TextView) findViewById(R.id.dispatch_list_tech_name);
        tvDirection.setText(getIntent().getStringExtra("TransferDirection"));
        tvDirection.setVisibility(View.VISIBLE);

        ListView listView = (ListView) findViewById(R.id.dispatch_list_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                Intent intent = new Intent(TeamMemberListUI.this, TransferDispatchUI.class);
                // A missing extra is passed on as false.
                intent.putExtra("InitiateTransfer", getIntent().getBooleanExtra("InitiateTransfer", false));
                intent.putExtra("EmployeeID", lstTeamMembers.get(position).getEmployeeID());
                intent.putExtra("EmployeeName", lstTeamMembers.get(position).getEmployeeName());
                startActivity(intent);
            }
        });
        new TeamMemberWebService().execute();
    }

    protected class TeamMemberWebService extends AsyncTask<String, Object, Object> {
        private final ProgressDialog dialog = new ProgressDialog(TeamMemberListUI.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Retrieving Team Members ...");
            dialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Needs Statics.CurrentUser to be set, and MenuUI opens this screen only after
                // sign-in. Any exception here gives null.
                return Statics.callWebService("getTeamMembers", "_nBranchID", Statics.CurrentUser.getBranchID());
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result covers both a failed call and an empty answer, and both show the same
            // message.
            if (result != null) {
                SoapObject soapTeamMembers = (SoapObject) result;
                List<String> lstNames = new ArrayList<String>();
                for (int i = 0; i < soapTeamMembers.getPropertyCount(); i++) {
                    UserDB teamMember = new UserDB();
                    teamMember.loadClass(soapTeamMembers.getProperty(i).toString());
                    lstTeamMembers.add(teamMember);
                    // Names are added alongside the users so that row positions match
                    // lstTeamMembers.
                    lstNames.add(teamMember.getEmployeeName());
                }
                ((ListView) findViewById(R.id.dispatch_list_listview)).setAdapter(
                        new ArrayAdapter<String>(TeamMemberListUI.this, android.R.layout.simple_list_item_1, lstNames));
            } else {
                Toast.makeText(TeamMemberListUI.this, "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
            }
            // The dialog is closed on both outcomes.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
