/*
 * Shows and edits one dispatch visit log (travel, arrival and departure times, mileage, status,
 * comments and the parts list) and drives the signed service-order PDF workflow. The host must
 * call setDispatchDB and setDispatchLogDB before the view is built, because onCreateView reads the
 * log right away. loadDispatchLog copies the log into the widgets, moveDataFromUI copies the
 * widgets back, and saveDispatchLog hands the record to dispatchDB. The popup menu opens inner
 * dialogs that edit the log's parts, solutions and meter-read lists in place. Getting the PDF runs
 * tasks in a chain: web service, FTP download, external viewer, file watch, FTP upload, then a
 * second web service.
 */
package com.zenrotro.mobiledispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.datamodel.CatalogDB;
import com.zenrotro.mobiledispatch.datamodel.CodeValueDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogMeterReadDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogPartDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogSolutionDB;
import com.zenrotro.mobiledispatch.datamodel.InventoryDB;
import com.zenrotro.mobiledispatch.db.CatalogDBHelper;
import com.zenrotro.mobiledispatch.shared.BarcodeReader;
import com.zenrotro.mobiledispatch.shared.DateFunction;
import com.zenrotro.mobiledispatch.shared.Statics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The fragment is retained across configuration changes and publishes itself through Statics once
 * its view exists. Its inner dialogs and tasks all read and change the same dispatchDB and
 * dispatchLogDB through the outer instance, so those two fields must be set before any dialog or
 * task is started.
 */
public class DispatchLogFragment extends Fragment {

    public String sScannedVendorProductID = null;
    private DispatchDB dispatchDB;
    private DispatchLogDB dispatchLogDB;
    /**
     * UserInput marks that a click, not layout, caused a spinner event; only a true value lets the
     * status listener stamp the departure. ValidateDataOnSave makes moveDataFromUI check mileage,
     * arrival and solutions. Complete sets both to true, Arrival sets UserInput and clears
     * ValidateDataOnSave, and onCreateView resets UserInput. Nothing else clears
     * ValidateDataOnSave, so Pause keeps validating after a Complete until Arrival is pressed
     * again.
     */
    private Boolean UserInput = false, ValidateDataOnSave = false;
    private TextView DispatchLogTitle;
    private TextView TravelBegin, Arrival, Departure;
    private EditText MileageBegin, MileageEnd, Comments;
    private Spinner cboStatusID;
    private Button bPause, bComplete, bArrival, bGetCSO;
    private ListView listViewParts;
    /**
     * Written by CSOCreateWebService.onPostExecute and read by CSODownload.doInBackground. The
     * download is only started from that onPostExecute after a non-null result, so the name is
     * always set before the download needs it.
     */
    private String ServerCSOFileName = null;
    /**
     * Holds the status code list behind cboStatusID. The failure paths use moveSpinnerPosition on
     * it to put the spinner back after a rejected save.
     */
    private CodeValueDB codeValueCallStatus = new CodeValueDB();
    private PopupMenu popupMenu;
    /**
     * Set only at the end of onCreateView. Until then loadDispatchLog does nothing, so a log
     * passed to setDispatchLogDB before the view exists is only stored, and onViewCreated shows it
     * later.
     */
    private boolean blnLayoutIsReady = false;
    /**
     * Kept in a field so the observer's own callback can stop it and drop the reference once the
     * processed file appears.
     */
    private FileObserver fileObserver;

    public void setDispatchDB(DispatchDB DispatchDB) {
        this.dispatchDB = DispatchDB;
    }

    /**
     * Replaces the log being edited. The reload shows it at once if the layout is built; otherwise
     * onViewCreated loads it.
     */
    public void setDispatchLogDB(DispatchLogDB DispatchLogDB) {
        this.dispatchLogDB = DispatchLogDB;
        loadDispatchLog();
    }

    /**
     * Writes into the add-part dialog's product field. That field is assigned only in
     * AddPartDialog.onCreate, so this works only after such a dialog has been created; the last
     * one created receives the text.
     */
    public void setVendorProductID(String sVendorProductId) {
        VendorProductID.setText(sVendorProductId);
    }

    //region UI variables:
    private EditText VendorProductID;
    /**
     * These widgets belong to AddPartDialog but live on the fragment so setVendorProductID can
     * reach them. Each new AddPartDialog overwrites them with its own views.
     */
    private TextView VendorProductIDLabel, CatalogDescription;
    private RadioButton WarrantyYes, WarrantyNo;
    private TextView ConditionLabel, QuantityLabel, WarrantyLabel;
    private Spinner ConditionID;
    private TextView Quantity;
    private Button bScanCode, bSavePart;
    //endregion

    //region Fragment Overrides:
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps dispatchDB, dispatchLogDB and the flags across rotation.
        // Only the views are rebuilt by onCreateView, which then reloads them from the kept log.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dispatch_log_fragment_layout, container, false);
        // Cleared on every rebuild so that spinner selections fired while the layout settles are
        // not mistaken for a user choosing a status.
        UserInput = false;

        Button bMenu = (Button) view.findViewById(R.id.bDispatchLogPopMenu);
        bMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupMenu.show();
            }
        });
        // The menu is created after the button's listener is attached. This still works because
        // the listener reads the popupMenu field only when clicked, and by then it is assigned.
        popupMenu = new PopupMenu(getContext(), bMenu);
        popupMenu.getMenuInflater().inflate(R.menu.dispatch_log_pop_menu_items, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                selectMenuItem(item);
                return true;
            }
        });

        //region Programmed Layout:

        DispatchLogTitle = (TextView) view.findViewById(R.id.DispatchLogTitle);
        TravelBegin = (TextView) view.findViewById(R.id.DispatchLogTravelBegin);
        MileageBegin = (EditText) view.findViewById(R.id.DispatchLogMileageBegin);
        Arrival = (TextView) view.findViewById(R.id.DispatchLogArrival);
        MileageEnd = (EditText) view.findViewById(R.id.DispatchLogMileageEnd);
        cboStatusID = (Spinner) view.findViewById(R.id.DispatchLogStatusID);
        // Must come after cboStatusID is looked up, because the status code list is loaded
        // straight into that spinner.
        loadLogStatusSpinner();
        Departure = (TextView) view.findViewById(R.id.DispatchLogDeparture);
        Comments = (EditText) view.findViewById(R.id.DispatchLogComments);

        bArrival = (Button) view.findViewById(R.id.bDispatchLogArrival);
        bArrival.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserInput = true;
                // Arrival saves without the completion checks, so recording the arrival is never
                // blocked by missing mileage or solutions.
                ValidateDataOnSave = false;
                updateArrival();
            }
        });
        bGetCSO = (Button) view.findViewById(R.id.bDispatchLogCSO);
        bGetCSO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getCSO();
            }
        });
        bPause = (Button) view.findViewById(R.id.bDispatchLogPause);
        bPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveDispatchLog(false);
            }
        });
        bComplete = (Button) view.findViewById(R.id.bDispatchLogComplete);
        bComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The status listener is attached only here, so selections made while loading
                // never stamp a departure. performClick opens the spinner's choices; picking one
                // runs onItemSelected, which validates and saves with ValidateDataOnSave set.
                setCBOStatusListener();
                UserInput = true;
                ValidateDataOnSave = true;
                cboStatusID.performClick();
            }
        });

        //Set default button status
        bArrival.setEnabled(true);
        // The document button starts enabled only after a departure is recorded, and the menu is
        // disabled once it is. Both read dispatchLogDB, so it must already be set. setUIStatus in
        // loadDispatchLog later sets bGetCSO again from the completed flag.
        bGetCSO.setEnabled((dispatchLogDB.getDeparture() != null));
        bMenu.setEnabled((dispatchLogDB.getDeparture() == null));

        //endregion

        listViewParts = (ListView) view.findViewById(R.id.lvDispatchLogParts);

        // From here on loadDispatchLog may touch the widgets. Every widget it uses has been looked
        // up above.
        blnLayoutIsReady = true;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set every widget, so the loaded log is shown on a complete
        // layout. Storing the instance in Statics lets code elsewhere reach the fragment that is
        // showing now.
        loadDispatchLog();

        Statics.current_dispatch_log_fragment = this;
    }

    /**
     * Routes each popup entry to its action. An id that is not listed does nothing but is still
     * marked checked below.
     */
    public void selectMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miDispatchLogAddPart:
                addPart();
                break;
            case R.id.miDispatchLogPartBackorder:
                addPartsOrder();
                break;
            case R.id.miDispatchLogPartFromTech:
                openInventoryLocatorUI();
                break;
            case R.id.miDispatchLogMeterRead:
                addMeterReading();
                break;
            case R.id.miDispatchLogSolution:
                addSolution();
                break;
            case R.id.miDispatchLogResetTravelBegin:
                resetTravelBeginTime();
                break;
            case R.id.miDispatchLogCancel:
                cancelDispatchVisit();
                break;
        }
        //noinspection ResourceType
        item.setChecked(true);
    }
    //endregion

    //region Fragment Management:

    private void addPart() {
        // Each menu action builds a fresh dialog. The dialogs read and change dispatchLogDB
        // through the outer fragment, so their edits land directly in the log being shown.
        AddPartDialog addPartDialog = new AddPartDialog(getContext(), getActivity());
        addPartDialog.show();
    }

    private void addPartsOrder() {
        PartsOrderDialog PartsOrderDialog = new PartsOrderDialog(getContext(), getActivity());
        PartsOrderDialog.show();
    }

    private void addMeterReading() {
        AddMeterReadingDialog addMeterReadingDialog = new AddMeterReadingDialog(getActivity());
        addMeterReadingDialog.show();
    }

    private void addSolution() {
        LogSolutionsDialog logSolutionsDialog = new LogSolutionsDialog(getActivity());
        logSolutionsDialog.show();
    }

    private void cancelDispatchVisit() {
        // Local data for the dispatch is deleted before the host closes the dispatch. The cast
        // requires the host activity to be a DispatchUI; any other host throws ClassCastException.
        dispatchDB.deleteLocalData(dispatchDB.DispatchID);
        ((DispatchUI) getActivity()).closeDispatch(null);
    }

    /**
     * The document needs the log's server key. If the key is 0 and the button has no tag, the log
     * is exported for upload and the user is asked to retry. If a tag exists, it is taken as the
     * server key, stored, and used. saveDispatchLog passes bGetCSO to
     * dispatchDB.updateLocalDatabase, which is the only place this file hands the button out.
     */
    private void getCSO() {
        if (dispatchLogDB.getServerKeyID() == 0) {
            if (bGetCSO.getTag() == null) {
                Toast.makeText(getContext(), "Data must be saved to Server before getting CSO. Wait a moment and try again.", Toast.LENGTH_LONG).show();
                dispatchDB.exportLocalDatabaseToXML();
            } else {
                // Integer.valueOf throws NumberFormatException if the tag text is not a whole
                // number.
                dispatchLogDB.setServerKeyID(Integer.valueOf(bGetCSO.getTag().toString()));
                // The local path is the CSO folder plus the server key, for example key 4821 gives
                // "<CSOFolder>/4821.pdf". CSOCreateWebService keeps this path and passes it to the
                // download and then to the viewer.
                String sLocalFileName = String.format(Locale.ENGLISH, "%s/%d.pdf", Statics.CSOFolder, dispatchLogDB.getServerKeyID());
                new CSOCreateWebService(sLocalFileName).execute();
            }
        } else {
            String sLocalFileName = String.format(Locale.ENGLISH, "%s/%d.pdf", Statics.CSOFolder, dispatchLogDB.getServerKeyID());
            new CSOCreateWebService(sLocalFileName).execute();
        }
    }

    /**
     * Points the shared code-value loader at the log-status group and fills cboStatusID with its
     * entries.
     */
    private void loadLogStatusSpinner() {
        codeValueCallStatus.setBaseContext(getContext());
        codeValueCallStatus.CodeGroupID = Statics.DispatchLogStatusCodeGroupID;
        codeValueCallStatus.loadSpinner(cboStatusID);
    }

    private void setCBOStatusListener() {
        cboStatusID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // moveDataFromUI also validates, because Complete set ValidateDataOnSave. On
                // success with UserInput, the departure is stamped now and shown with %tr (12-hour
                // time with seconds), then saved with true so saveDispatchLog does not run
                // moveDataFromUI a second time.
                if (moveDataFromUI()) {
                    if (UserInput) {
                        dispatchLogDB.setDeparture(new Date());
                        Departure.setText(String.format(Locale.ENGLISH, "%tr", dispatchLogDB.getDeparture()));
                        saveDispatchLog(true);
                    }
                } else {
                    // The listener is removed before the spinner is moved back. Otherwise that
                    // restoring selection would call this handler again and repeat the failed
                    // validation.
                    cboStatusID.setOnItemSelectedListener(null);
                    codeValueCallStatus.moveSpinnerPosition(cboStatusID);
                    dispatchDB.setUploadReady(false);
                    Toast.makeText(getActivity(), "Must have Arrival,Mileage and a Solution to save. Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            // Only shows a notice; nothing in the log changes.
            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(getContext(), "Nothing was selected", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A true UserVisible means the caller already ran moveDataFromUI, and the || skips it. Pause
     * passes false, so the widgets are copied here and validated only while ValidateDataOnSave is
     * set. A false result undoes the status choice and keeps the dispatch from uploading.
     */
    private void saveDispatchLog(boolean UserVisible) {
        if (UserVisible || moveDataFromUI()) {
            // Restores the Pause button's normal colour and label after a successful save.
            bPause.setTextColor(Color.BLACK);
            bPause.setText("Pause");

            // The document button goes with the record so that the save can leave the server key
            // on its tag, which getCSO reads.
            dispatchDB.updateLocalDatabase(bGetCSO);
        } else {
            dispatchDB.setUploadReady(false);
            codeValueCallStatus.moveSpinnerPosition(cboStatusID);
            Toast.makeText(getActivity(), "Must have Arrival,Mileage and a Solution to save. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing until the layout is ready. The title uses %tD (month/day/two-digit year).
     * TravelBegin shows the log date first and is then overwritten by the real travel-begin time
     * when one exists.
     */
    public void loadDispatchLog() {
        if (blnLayoutIsReady) {
            DispatchLogTitle.setText(String.format(Locale.ENGLISH, "Visit - %tD", dispatchLogDB.getDate()));
            if (dispatchLogDB.getDate() != null) {
                TravelBegin.setText(DateFunction.getDateTime12HourDisplay(dispatchLogDB.getDate()));
            }
            if (dispatchLogDB.getTravelBegin() != null) {
                TravelBegin.setText(DateFunction.getDateTime12HourDisplay(dispatchLogDB.getTravelBegin()));
            }
            if (dispatchLogDB.getArrival() != null) {
                Arrival.setText(DateFunction.getDateTime12HourDisplay(dispatchLogDB.getArrival()));
                // Once an arrival is stored the Arrival button stays disabled; only
                // resetTravelBeginTime turns it back on.
                bArrival.setEnabled(false);
            }
            CodeValueDB.setSpinnerCodeValue(cboStatusID, dispatchLogDB.getStatusID());
            MileageBegin.setText(String.format(Locale.ENGLISH, "%d", dispatchLogDB.getMileageBegin()));
            MileageEnd.setText(String.format(Locale.ENGLISH, "%d", dispatchLogDB.getMileageEnd()));
            if (dispatchLogDB.getComment() != null) {
                Comments.setText(dispatchLogDB.getComment());
            }
            // Saves the comment into the log whenever the field loses focus, so a comment survives
            // even without Pause. The listener is replaced on each load.
            Comments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus == false) {
                        dispatchLogDB.setComment(Comments.getText().toString());
                    }
                }
            });
            if (dispatchLogDB.getDeparture() != null) {
                Departure.setText(DateFunction.getDateTime12HourDisplay(dispatchLogDB.getDeparture()));
            }

            // A new adapter over the log's live parts list. Dialogs that add parts later call
            // notifyDataSetChanged on it.
            listViewParts.setAdapter(new PartsListViewAdapter());
            // A completed log is shown read-only, and its document button is enabled.
            setUIStatus(!dispatchLogDB.isCompleted());
        }
    }

    /**
     * Restarts travel timing and clears the arrival so it can be recorded again. Nothing is saved
     * here; the next save or Pause stores the change.
     */
    private void resetTravelBeginTime() {
        dispatchLogDB.setTravelBegin(new Date());
        TravelBegin.setText(DateFunction.getDateTime12HourDisplay(dispatchLogDB.getTravelBegin()));

        dispatchLogDB.setArrival(null);
        Arrival.setText("");
        bArrival.setEnabled(true);
    }

    /**
     * Stamps the arrival, marks the log in progress, unlocks editing, saves without the completion
     * checks (Arrival cleared ValidateDataOnSave), and then reports the technician's position in
     * the background.
     */
    private void updateArrival() {
        dispatchLogDB.setArrival(new Date());
        dispatchLogDB.setStatusID(Statics.DispatchLogStatusInProgress);
        Arrival.setText(DateFunction.getDateTime12HourDisplay(dispatchLogDB.getArrival()));
        bArrival.setEnabled(false);
        setUIStatus(true);

        saveDispatchLog(false);
        // The check-in runs without waiting and its response is ignored; a failure only prints a
        // stack trace.
        new TechnicianCheckIn().execute();
    }

    /**
     * Copies every editable field into the log, stamps updater and time, and clears the CSO file
     * name. An empty mileage field becomes 0, and non-numeric text throws NumberFormatException.
     * The completed flag follows the chosen status. The result is true unless ValidateDataOnSave
     * is set and a check fails.
     */
    private boolean moveDataFromUI() {
        dispatchLogDB.setUpdated(new Date());
        dispatchLogDB.setUpdater(Statics.CurrentUser.getLoginID());
        dispatchLogDB.setCSOFile("");
        dispatchLogDB.setStatusID(CodeValueDB.getSpinnerCodeValueID(cboStatusID));
        dispatchLogDB.setMileageBegin(MileageBegin.getText().toString().isEmpty() ? 0 : Integer.parseInt(MileageBegin.getText().toString()));
        dispatchLogDB.setMileageEnd(MileageEnd.getText().toString().isEmpty() ? 0 : Integer.parseInt(MileageEnd.getText().toString()));

        dispatchLogDB.setComment(Comments.getText().toString().isEmpty() ? "" : Comments.getText().toString());
        dispatchLogDB.setEmployeeID(Statics.CurrentUser.getEmployeeID());

        dispatchLogDB.setCompleted(dispatchLogDB.getStatusID() == Statics.DispatchLogStatusCompleted);
        dispatchLogDB.refreshProperties();

        boolean valid = true;
        // With validation on, mileage begin and end must both be non-zero, an arrival must exist,
        // and at least one solution must be listed. For example begin 12500, end 0 makes the
        // result false even with an arrival and solutions.
        if (ValidateDataOnSave) {
            valid = valid && dispatchLogDB.getMileageBegin() != 0;
            valid = valid && dispatchLogDB.getMileageEnd() != 0;
            valid = valid && dispatchLogDB.getArrival() != null;
            valid = valid && dispatchLogDB.getDispatchLogSolutions().size() > 0;
            if(valid){
                // The dispatch is closed only when every check passed and the status chosen is the
                // completed one.
                dispatchDB.setClosed(dispatchLogDB.getStatusID() == Statics.DispatchLogStatusCompleted);
            }
        }
        return (valid);
    }

    /**
     * The time fields and the status spinner are always disabled. The other inputs follow
     * blnActive, the parts list is always enabled, and the document button is enabled exactly when
     * the log is not being edited.
     */
    private void setUIStatus(boolean blnActive) {
        Departure.setEnabled(false);
        Arrival.setEnabled(false);
        cboStatusID.setEnabled(false);
        MileageBegin.setEnabled(blnActive);
        MileageEnd.setEnabled(blnActive);
        Comments.setEnabled(blnActive);
        bComplete.setEnabled(blnActive);
        bPause.setEnabled(blnActive);
        listViewParts.setEnabled(true);
        bGetCSO.setEnabled(!blnActive);
    }

    /**
     * Works only if the downloaded PDF exists locally. The PDF is opened through an ACTION_VIEW
     * intent limited to one signing app's package, and then CSOFolder is watched for newly created
     * files so that the signed result can be uploaded.
     */
    private void getCSOSigned(String sLocalFileName) {

        Intent i = new Intent(Intent.ACTION_VIEW);

        File CSOLocalFile = new File (sLocalFileName);
        if (CSOLocalFile.exists()) {

            i.setDataAndType(Uri.parse("file://" + sLocalFileName), "application/pdf");
            i.setPackage("com.xyzmo.signature.standalone");
            startActivity(i);


            fileObserver = new FileObserver(Statics.CSOFolder, FileObserver.CREATE)
            {
                public void onEvent(int nEventCode, String sFileName)
                {
                    if (nEventCode == FileObserver.CREATE)
                    {
                        String sProcessedFile = String.format(Locale.ENGLISH, "%s/processed_%d.pdf",Statics.CSOFolder,dispatchLogDB.getServerKeyID());
                        // sFileName is relative to the watched folder, so a contains test on the
                        // full expected path matches it. For example key 4821 gives
                        // "<CSOFolder>/processed_4821.pdf", which contains "processed_4821.pdf".
                        // Stopping the watch is what leads to the event handled below.
                        if (sProcessedFile.contains(sFileName)) {
                            fileObserver.stopWatching();
                            fileObserver = null;
                        }
                    }
                    // 32768 is raised once the watch has been removed
                    if (nEventCode == 32768)
                    {
                        // Uploads the processed file named from the same server key used to build
                        // the expected name above.
                        new CSOUpload(String.format(Locale.ENGLISH,"%s/processed_%d.pdf",Statics.CSOFolder, dispatchLogDB.getServerKeyID())).execute();
                    }
                }
            };

            // The observer was assigned just above, so watching always starts when the local file
            // exists.
            if (fileObserver!=null)
            {
                fileObserver.startWatching();
            }
        }
    }

    /**
     * Opens the inventory locator as its own task, started through the fragment's context.
     */
    private void openInventoryLocatorUI() {
        Intent it = new Intent(getContext(), InventoryLocatorUI.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(it);
    }

    // Returns the first car stock entry matching the catalog ID or the inventory status ID (ignored when <= 0), or null when none does
    private AvailableInventoryData CheckCarStock(int nCatalogID, int nInventoryStatusID) {
        AvailableInventoryData availableInventoryData = null;
        for (InventoryDB inventoryDBcar : Statics.CarStock) {
            // A value of -1 turns off a criterion, as AddPartDialog does for the status ID. The
            // break keeps only the first match in Statics.CarStock order.
            if ((nCatalogID > 0 && inventoryDBcar.getCatalogID().equals(nCatalogID))
                    || (nInventoryStatusID > 0 && inventoryDBcar.getInventoryStatusID().equals(nInventoryStatusID))) {
                availableInventoryData = new AvailableInventoryData();
                availableInventoryData.setInventoryStatusID(inventoryDBcar.getInventoryStatusID());
                availableInventoryData.setCatalogID(inventoryDBcar.getCatalogID());
                availableInventoryData.setConditionID(inventoryDBcar.getConditionID());
                availableInventoryData.setQualifiedContractID(inventoryDBcar.getQualifiedContractID());
                // The quantity is copied as it is at lookup time. AddPartDialog caps the requested
                // quantity by this copy, not by the live stock record.
                availableInventoryData.setExactQuantityOnHand(inventoryDBcar.getQuantityOnHand());
                break;
            }
        }
        return availableInventoryData;
    }

    /**
     * Reports the technician's employee ID and the dispatch ID to the setTechLocation service.
     * Nothing in onPostExecute uses the response.
     */
    protected class TechnicianCheckIn extends AsyncTask<String, Object, Object> {
        private String NAMESPACE = "http://dispatch.example/";
        private String sLoginID, METHOD_NAME = "setTechLocation";
        private String sPassword;
        private Object response = null;

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("_nEmployeeID", Statics.CurrentUser.getEmployeeID());
            request.addProperty("_nDispatchID", dispatchDB.DispatchID);
            // dotNet changes how ksoap2 encodes the request so that it matches .NET web services.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport;

            httpTransport = new HttpTransportSE(Statics.WebServiceURL);
            try {
                httpTransport.call(NAMESPACE + METHOD_NAME, envelope);
                // response stays null if the call throws, and that null is what the task returns.
                response = envelope.getResponse();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return response;
        }
    }

    /**
     * Sends the signed PDF to the FTP server's CSO directory. When the upload succeeds, both the
     * signed and unsigned local copies are deleted, and the server is told to move the file.
     */
    protected class CSOUpload extends AsyncTask<String, Object, Object> {
        private String sLocalFileName;
        private FTPClient ftp;

        public CSOUpload(String sLocalFileName) {
            this.sLocalFileName = sLocalFileName;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled(Object result) {
            Toast.makeText(DispatchLogFragment.this.getActivity(), "The signed CSO has NOT been uploaded!", Toast.LENGTH_LONG).show();

            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing cast is always valid.
            if ((boolean) result) {
                File sLocalPDF = new File(sLocalFileName);
                // Dropping the prefix gives the unsigned copy, for example
                // ".../processed_4821.pdf" becomes ".../4821.pdf".
                File sLocalPDF_unsigned = new File(sLocalFileName.replace("processed_", ""));
                sLocalPDF.delete();
                sLocalPDF_unsigned.delete();
                Toast.makeText(DispatchLogFragment.this.getActivity(), "The signed CSO has been successfully uploaded.", Toast.LENGTH_LONG).show();
                new CSOMoveFileWebService().execute();
            } else {
                Toast.makeText(DispatchLogFragment.this.getActivity(), "**** The signed CSO has NOT been uploaded! ****", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {
            boolean blnUploaded = false;
            try {
                if (ftp == null) {
                    ftp = new FTPClient();
                }
                ftp.connect(Statics.FTPHost, Statics.FTPPort);
                // The file is sent only if login succeeds; otherwise blnUploaded stays false and
                // the user is told the upload failed.
                if (ftp.login("ftp_user", "FTP_PASSWORD")) {
                    // Passive mode has the client open the data connections itself, and binary
                    // type keeps the PDF bytes from ASCII line-ending conversion.
                    ftp.enterLocalPassiveMode();

                    ftp.setFileType(FTP.BINARY_FILE_TYPE);

                    ftp.changeWorkingDirectory("CSO");
                    FileInputStream in = new FileInputStream(sLocalFileName);
                    // The remote name is the local path without the folder prefix, for example
                    // "<CSOFolder>/processed_4821.pdf" is stored as "processed_4821.pdf" inside
                    // CSO.
                    blnUploaded = ftp.storeFile(sLocalFileName.replace(Statics.CSOFolder+"/",""), in);
                    in.close();
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
            return blnUploaded;
        }
    }

    /**
     * Fetches the server-built PDF named in ServerCSOFileName into the local path, shows a
     * progress dialog meanwhile, and on success passes the file to getCSOSigned.
     */
    protected class CSODownload extends AsyncTask<String, Object, Object> {
        private String sLocalFileName;
        private File localPDF;
        private FTPClient ftp;
        /**
         * The progress dialog is built when the task object is created, from the fragment's
         * activity at that moment. The task must therefore be constructed while the fragment is
         * attached.
         */
        private final ProgressDialog dialog = new ProgressDialog(DispatchLogFragment.this.getActivity());

        public CSODownload(String sLocalFileName) {
            this.sLocalFileName = sLocalFileName;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Downloading CSO Document ...");
            this.dialog.show();
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Opening the viewer happens only after a successful retrieve; any failure, including
            // a failed login, shows the access message.
            if ((boolean) result) {
                getCSOSigned(sLocalFileName);
            } else {
                Toast.makeText(DispatchLogFragment.this.getActivity(), "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {
            boolean blnDownloaded = false;
            try {
                if (ftp == null) {
                    ftp = new FTPClient();
                }
                ftp.connect(Statics.FTPHost, Statics.FTPPort);
                if (ftp.login("ftp_user", "FTP_PASSWORD")) {
                    ftp.enterLocalPassiveMode();

                    ftp.changeWorkingDirectory("CSO");
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    FileOutputStream out = new FileOutputStream(localPDF = new File(sLocalFileName));
                    // The server returns a full URL. Removing its fixed prefix leaves the file
                    // name inside the CSO directory, and the file is written to the local path
                    // given to the constructor.
                    blnDownloaded = ftp.retrieveFile(ServerCSOFileName.replace("ftp://dispatch.example/CSO/", ""), out);
                    out.flush();
                    out.close();
                }
                ftp.logout();
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();

            }
            return blnDownloaded;
        }

    }

    /**
     * Asks the getCSO service to produce the document for the log's server key. A non-null reply
     * is taken as the server file name, and the FTP download then starts with the local path built
     * in getCSO.
     */
    protected class CSOCreateWebService extends AsyncTask<String, Object, Object> {
        private String NAMESPACE = "http://dispatch.example/";
        private String sLocalFileName, METHOD_NAME = "getCSO";
        private final ProgressDialog dialog = new ProgressDialog(DispatchLogFragment.this.getActivity());

        public CSOCreateWebService(String sLocalFileName) {
            this.sLocalFileName = sLocalFileName;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Retrieving CSO Data ...");
            this.dialog.show();
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Object result) {

            if (result != null) {
                // Stored on the fragment because the download task reads it from there, not from
                // its constructor.
                ServerCSOFileName = result.toString();
                new CSODownload(sLocalFileName).execute();
            } else {
                Toast.makeText(DispatchLogFragment.this.getActivity(), "This system is not accessible. Please try again.", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        @Override
        protected Object doInBackground(String... params) {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            request.addProperty("_nDispatchLogID", dispatchLogDB.getServerKeyID());
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(Statics.WebServiceURL);
            try {
                httpTransport.call(NAMESPACE + METHOD_NAME, envelope);
                // Any failure, including a null response whose toString throws, lands in the catch
                // and returns null, which onPostExecute reports as no access.
                return envelope.getResponse().toString();
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Calls moveCSO for the log's server key after a successful upload. Only whether the reply is
     * null decides which message the user sees.
     */
    protected class CSOMoveFileWebService extends AsyncTask<String, Object, Object> {
        private String NAMESPACE = "http://dispatch.example/";
        private String METHOD_NAME = "moveCSO";
        private final ProgressDialog dialog = new ProgressDialog(DispatchLogFragment.this.getActivity());

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Moving CSO Data ...");
            this.dialog.show();
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Object result) {


            if (result != null) {
                Toast.makeText(DispatchLogFragment.this.getActivity(), "The CSO file is ready for viewing!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(DispatchLogFragment.this.getActivity(), "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        @Override
        protected Object doInBackground(String... params) {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("_nDispatchLogID", dispatchLogDB.getServerKeyID());
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(Statics.WebServiceURL);
            try {
                httpTransport.call(NAMESPACE + METHOD_NAME, envelope);
                // Same pattern as getCSO: the reply text, or null when the call fails.
                return envelope.getResponse().toString();
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
    }

    //region Utility Classes:
    private class AvailableInventoryData {
        public AvailableInventoryData() {
        }

        /**
         * The fields hold one car stock record as copied by CheckCarStock; a new instance with no
         * setter calls keeps every field at 0.
         */
        public int InventoryStatusID;
        public int CatalogID;
        public int ConditionID;
        public int QualifiedContractID;
        public int ExactQuantityOnHand;

        public int getInventoryStatusID() {
            return InventoryStatusID;
        }

        public void setInventoryStatusID(int inventoryStatusID) {
            InventoryStatusID = inventoryStatusID;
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

        public int getQualifiedContractID() {
            return QualifiedContractID;
        }

        public void setQualifiedContractID(int qualifiedContractID) {
            QualifiedContractID = qualifiedContractID;
        }

        public int getExactQuantityOnHand() {
            return ExactQuantityOnHand;
        }

        public void setExactQuantityOnHand(int exactQuantityOnHand) {
            this.ExactQuantityOnHand = exactQuantityOnHand;
        }
    }

    //region Subclasses of Fragment:
    private class PartsListViewAdapter extends BaseAdapter {
        /**
         * Reads the log's parts list on every call rather than keeping a copy, so changes show
         * after notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return dispatchLogDB.getDispatchLogParts().size();
        }

        // Get the data item associated with the specified position in the data set
        @Override
        public Object getItem(int position) {
            return dispatchLogDB.getDispatchLogParts().get(position);
        }

        // Get the row id associated with the specified position in the list.
        @Override
        public long getItemId(int position) {
            // The row id is the part's local key, not its position in the list.
            return dispatchLogDB.getDispatchLogParts().get(position).getAndroidKeyID();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = DispatchLogFragment.this.getActivity().getLayoutInflater();
            MyHolder holder;

            // New rows are inflated once with a holder in their tag, and recycled rows reuse the
            // holder so the lookups run only once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dispatch_part_row, null);
                holder = new MyHolder();
                holder.cbDelete = (CheckBox) convertView.findViewById(R.id.dprDelete);
                holder.tvVendorProductID = (TextView) convertView.findViewById(R.id.dprVendorProductID);
                holder.tvCatalogDescription = (TextView) convertView.findViewById(R.id.dprCatalogDescription);
                holder.tvConditionDescription = (TextView) convertView.findViewById(R.id.dprConditionDescription);
                holder.tvQuantity = (TextView) convertView.findViewById(R.id.dprQuantity);
                holder.cbOnOrder = (CheckBox) convertView.findViewById(R.id.dprOnOrder);
                convertView.setTag(holder);
            } else {
                holder = (MyHolder) convertView.getTag();
            }

            DispatchLogPartDB part = dispatchLogDB.getDispatchLogParts().get(position);

            holder.cbDelete.setChecked(part.isDelete());
            holder.tvVendorProductID.setText(part.getVendorProductID());
            holder.tvCatalogDescription.setText(part.getCatalogDescription());
            // The condition text is looked up from the code tables by the part's condition ID.
            holder.tvConditionDescription.setText(CodeValueDB.getCodeValueDescription(part.getConditionID()));
            holder.tvQuantity.setText(String.valueOf(part.getQuantity()));
            holder.cbOnOrder.setChecked(part.isOnOrder());

            return convertView;
        }

        private class MyHolder {
            private CheckBox cbDelete;
            private CheckBox cbOnOrder;
            private TextView tvVendorProductID;
            private TextView tvCatalogDescription;
            private TextView tvConditionDescription;
            private TextView tvQuantity;
        }

    }

    //region Dialogs
    protected class AddPartDialog extends Dialog {
        /**
         * Searches the catalog for a typed or scanned product, checks that it is in car stock, and
         * adds it to the log as a part taken from that stock, reducing the stock count.
         */
        public Activity activity;
        private View view;
        private DispatchLogPartDB dispatch_log_part_db = null;
        private CatalogDB selected_catalog_db;
        private AvailableInventoryData available_inventory_data;
        /**
         * Parsed during a successful search and possibly lowered at save to the quantity on hand.
         */
        private int nInventoryQtyRequired;

        private AddPartDialog(Context context, Activity activity) {
            super(context);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            view = activity.getLayoutInflater().inflate(R.layout.dispatch_log_add_parts_fragment, null, false);

            VendorProductIDLabel = (TextView) view.findViewById(R.id.DispatchPartVendorProductLabel);
            ConditionLabel = (TextView) view.findViewById(R.id.DispatchPartConditionLabel);
            QuantityLabel = (TextView) view.findViewById(R.id.DispatchPartQtyLabel);
            WarrantyLabel = (TextView) view.findViewById(R.id.DispatchPartWarrantyLabel);
            VendorProductID = (EditText) view.findViewById(R.id.DispatchPartVendorProductID);
            CatalogDescription = (TextView) view.findViewById(R.id.DispatchPartCatalogDescription);
            Quantity = (EditText) view.findViewById(R.id.DispatchPartQty);
            ConditionID = (Spinner) view.findViewById(R.id.DispatchPartConditionID);
            WarrantyYes = (RadioButton) view.findViewById(R.id.DispatchPartWarrantyYes);
            WarrantyNo = (RadioButton) view.findViewById(R.id.DispatchPartWarrantyNo);
            bScanCode = (Button) view.findViewById(R.id.bDispatchPartScan);
            // The quantity starts empty, so the search rejects it until the user enters a number.
            Quantity.setText("");

            Button bSearchPart = (Button) view.findViewById(R.id.bDispatchPartSearch);
            // The fields are checked in order (product, quantity, warranty, condition). Only the
            // first failing label turns red and the search stops there. An empty or "0" quantity
            // is rewritten as "0" so the user sees what was rejected.
            bSearchPart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    VendorProductIDLabel.setTextColor(Color.BLACK);
                    QuantityLabel.setTextColor(Color.BLACK);
                    WarrantyLabel.setTextColor(Color.BLACK);
                    ConditionLabel.setTextColor(Color.BLACK);

                    if (VendorProductID.getText().toString().equals("")) {
                        VendorProductIDLabel.setTextColor(Color.RED);
                    } else if (Quantity.getText().toString().equals("") || Quantity.getText().toString().equals("0")) {
                        QuantityLabel.setTextColor(Color.RED);
                        Quantity.setText("0");
                    } else {
                        // parseInt throws NumberFormatException on text such as "2a"; an empty
                        // value never reaches this line because the branch above catches it.
                        nInventoryQtyRequired = Integer.parseInt(Quantity.getText().toString());
                        if ((!(WarrantyNo.isChecked() || WarrantyYes.isChecked()))) {
                            WarrantyLabel.setTextColor(Color.RED);
                        }
                        else {
                            if (ConditionID.getSelectedItem() == null) {
                                ConditionLabel.setTextColor(Color.RED);
                            } else {
                                VendorProductIDLabel.setTag(String.valueOf(dispatchLogDB.getAndroidKeyID()));
                                String sVendorProductId = VendorProductID.getText().toString();
                                List<CatalogDB> lstSelectedCatalogItem = CatalogDB.getCatalogItem(sVendorProductId);
                                // No match only shows a notice. One match is used directly.
                                // Several matches open a single-choice picker.
                                if (lstSelectedCatalogItem.size() == 0) {
                                    Toast.makeText(getActivity(), "Item not found in Master Catalog. Please try again.", Toast.LENGTH_LONG).show();
                                } else {
                                    if (lstSelectedCatalogItem.size() == 1) {
                                        selected_catalog_db = lstSelectedCatalogItem.get(0);
                                        CatalogDescription.setText(selected_catalog_db.getDescription());
                                        // Passing -1 matches by catalog ID alone. Save stays
                                        // disabled unless the item is found in car stock.
                                        available_inventory_data = CheckCarStock(selected_catalog_db.getNOMADCatalogID(), -1);
                                        bSavePart.setEnabled(!(available_inventory_data == null));
                                    } else if (lstSelectedCatalogItem.size() > 1) {
                                        List sItems = new ArrayList();
                                        AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(getContext());

                                        chooserBuilder.setTitle("Choose One Item");
                                        for (CatalogDB catalogDBitem : lstSelectedCatalogItem) {
                                            sItems.add(String.format(Locale.ENGLISH, "%s -  %s", catalogDBitem.getVendorProductID(), catalogDBitem.getDescription()));
                                        }
                                        // One label per catalog match, in the same order as
                                        // lstSelectedCatalogItem, so the clicked index selects the
                                        // matching CatalogDB.
                                        final CharSequence[] aryItems = (CharSequence[]) sItems.toArray(new CharSequence[sItems.size()]);
                                        // The first item is checked initially
                                        selected_catalog_db = lstSelectedCatalogItem.get(0);
                                        // Picking an entry enables Save right away, but OK
                                        // recomputes the stock lookup and may disable it again if
                                        // the chosen item is not in the car.
                                        chooserBuilder.setSingleChoiceItems(aryItems, 0, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int item) {
                                                CatalogDB objCatalog = lstSelectedCatalogItem.get(item);
                                                selected_catalog_db = objCatalog;
                                                CatalogDescription.setText(objCatalog.getDescription());
                                                bSavePart.setEnabled(true);
                                            }
                                        });


                                        chooserBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                available_inventory_data = CheckCarStock(selected_catalog_db.getNOMADCatalogID(), -1);
                                                bSavePart.setEnabled(!(available_inventory_data == null));
                                            }
                                        });

                                        // Cancel leaves an empty stock record with all fields 0
                                        // and keeps Save disabled.
                                        chooserBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                selected_catalog_db = null;
                                                available_inventory_data = new AvailableInventoryData();
                                                bSavePart.setEnabled(false);
                                            }
                                        });
                                        AlertDialog alertDialog = chooserBuilder.create();
                                        alertDialog.show();
                                    }
                                }
                            }
                        }
                    }

                }


            });

            bSavePart = (Button) view.findViewById(R.id.bDispatchPartSave);
            bSavePart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispatchPartSave(true);
                }
            });
            // Save stays off until a search finds the item in car stock.
            bSavePart.setEnabled(false);

            Button bCancel = (Button) view.findViewById(R.id.bDispatchPartCancel);
            bCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispatchPartSave(false);
                }
            });
            // Opens the barcode reader as a new task; a scanned code can come back through
            // setVendorProductID.
            bScanCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent it = new Intent(getContext(), BarcodeReader.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
            });
            // The spinner already exists in the inflated view, so it can be filled before
            // setContentView.
            loadLogPartSpinner(ConditionID, Statics.EquipmentConditionCodeGroupID);
            setContentView(view);
        }

        /**
         * On save the quantity is capped at the quantity on hand, for example 5 requested with 3
         * on hand gives 3. The part is built from the stock record, added to the log, and the
         * stock is reduced. Cancel only dismisses.
         */
        private void dispatchPartSave(boolean blnSave) {
            if (blnSave) {
                if (nInventoryQtyRequired > available_inventory_data.getExactQuantityOnHand()) {
                    nInventoryQtyRequired = available_inventory_data.getExactQuantityOnHand();
                }
                if (dispatch_log_part_db == null) {
                    dispatch_log_part_db = new DispatchLogPartDB();
                }
                dispatch_log_part_db.setAdd(true);
                dispatch_log_part_db.setDispatchLogID(dispatchLogDB.getDispatchID());
                dispatch_log_part_db.setCatalogID(available_inventory_data.getCatalogID());
                dispatch_log_part_db.setCatalogDescription(CatalogDescription.getText().toString());
                dispatch_log_part_db.setQuantity(nInventoryQtyRequired);
                dispatch_log_part_db.setConditionID(available_inventory_data.getConditionID());
                dispatch_log_part_db.setQualifiedContractID(available_inventory_data.getQualifiedContractID());
                dispatch_log_part_db.setWarranty(WarrantyYes.isChecked());
                dispatch_log_part_db.setVendorProductID(VendorProductID.getText().toString());
                dispatch_log_part_db.setUpdated(new Date());
                dispatch_log_part_db.setUpdater(Statics.CurrentUser.getLoginID());
                dispatch_log_part_db.setInventoryStatusID(available_inventory_data.getInventoryStatusID());

                // The new part joins the live list behind the fragment's parts adapter, so the
                // adapter is told to redraw.
                dispatchLogDB.getDispatchLogParts().add(dispatch_log_part_db);
                ((BaseAdapter) listViewParts.getAdapter()).notifyDataSetChanged();

                // Every car stock record with the same inventory status ID is reduced, for example
                // 10 on hand minus 3 leaves 7.
                for (InventoryDB inventoryDBcar : Statics.CarStock) {
                    if (inventoryDBcar.getInventoryStatusID().equals(dispatch_log_part_db.getInventoryStatusID())) {
                        inventoryDBcar.setQuantityOnHand(inventoryDBcar.getQuantityOnHand() - dispatch_log_part_db.getQuantity());
                    }
                }
            }
            dismiss();
        }

        /**
         * Loads the code list for the group with ID -1, fills the spinner, and preselects the
         * entry described as "New".
         */
        private void loadLogPartSpinner(Spinner mySpinner, Integer CodeGroupID) {
            int nConditionPosition = 0;
            CodeValueDB conditionobj = new CodeValueDB();
            conditionobj.setBaseContext(getContext());
            conditionobj.CodeGroupID = CodeGroupID;
            conditionobj.ID = -1;
            conditionobj.loadCodeList();
            conditionobj.loadSpinner(mySpinner);

            final String sNew = "New";
            final List<CodeValueDB> ConditionArray = conditionobj.getList(); //Get the generated list from above
            nConditionPosition = getDefaultPosition(sNew, ConditionArray);
            mySpinner.setSelection(nConditionPosition);
        }

        /**
         * Returns the index of the first entry whose description equals sText. With no match the
         * loop runs to the end and the list size is returned, for example [Used, New] gives 1 for
         * "New" and 2 for "Old".
         */
        private int getDefaultPosition(String sText, List<CodeValueDB> CodeValueArray) {
            int nDefaultPosition = 0;
            Iterator<CodeValueDB> iterator = CodeValueArray.iterator();

            while (iterator.hasNext()) {
                CodeValueDB codeValueobj = iterator.next();
                if (codeValueobj.Description.equals(sText)) {
                    break;
                }
                nDefaultPosition++;
            }
            return nDefaultPosition;
        }
    }

    /**
     * Lets the user pick catalog items and quantities to order. The choices are kept in the
     * adapter's SelectedParts, and Save merges them into the log's parts as on-order entries,
     * adding new ones, changing quantities or flagging deletes.
     */
    protected class PartsOrderDialog extends Dialog {
        private Button Save, Cancel;
        private ListView lvPartsOrdered;
        private PartDataAdapter partDataAdapter;
        private EditText txtVendorProductId;
        private Activity activity;
        private CatalogDBHelper catalogDBHelper;

        private PartsOrderDialog(Context context, Activity activity) {
            super(context);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = activity.getLayoutInflater().inflate(R.layout.dispatch_log_parts_order_dialog, null, false);
            catalogDBHelper = new CatalogDBHelper(getContext());
            ((ListView) view.findViewById(R.id.list_log_parts_order)).setAdapter(partDataAdapter);
            setContentView(view);

            txtVendorProductId = (EditText) findViewById(R.id.PartsOrderVendorProductId);
            txtVendorProductId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each keystroke filters the list, and the FilterQueryProvider set up in
                    // setCatalogCheckList turns the text into a vendor product ID query.
                    partDataAdapter.getFilter().filter(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            lvPartsOrdered = (ListView) findViewById(R.id.list_log_parts_order);
            // Builds the real adapter and attaches it to the list; it also sets the click handlers
            // that change SelectedParts.
            setCatalogCheckList();
            Save = (Button) findViewById(R.id.bDispatchLogPartOrderSave);
            Save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savePartsOrder(true);
                }
            });
            Cancel = (Button) findViewById(R.id.bDispatchLogPartOrderCancel);
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savePartsOrder(false);
                }
            });
        }

        private void setCatalogCheckList() {
            // The initial cursor comes from the description query with a null filter.
            Cursor cursor = catalogDBHelper.fetchCatalogByDescription(null);
            partDataAdapter = new PartDataAdapter(getContext(), cursor);

            partDataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return catalogDBHelper.fetchCatalogByVendorProductID(constraint.toString());
                }
            });

            // Starts from the log's on-order parts. Their last constructor argument is isOnOrder,
            // which is true here, so they are flagged Existing and savePartsOrder updates them
            // instead of adding duplicates.
            partDataAdapter.SelectedParts = new ArrayList<SelectedPart>();
            for (DispatchLogPartDB dispatchLogPartDB : dispatchLogDB.getDispatchLogParts()) {
                if (dispatchLogPartDB.isOnOrder()) {
                    partDataAdapter.SelectedParts.add(new SelectedPart(dispatchLogPartDB.getCatalogID(), dispatchLogPartDB.getQuantity(), dispatchLogPartDB.isAdd(), dispatchLogPartDB.isDelete(), dispatchLogPartDB.isOnOrder()));
                }
            }

            lvPartsOrdered.setAdapter(partDataAdapter);

            lvPartsOrdered.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Column 2 of the catalog cursor is the catalog ID, the same column bindView
                    // writes into the row's ID field.
                    final int nCatalogID = ((Cursor) partDataAdapter.getItem(i)).getInt(2);
                    SelectedPart selectedPart = null;
                    for (SelectedPart part : partDataAdapter.SelectedParts) {
                        if (part.CatalogID == nCatalogID) {
                            selectedPart = part;
                        }
                    }
                    // The row's first child is the checkbox and the second the quantity text, so
                    // this depends on the child order in the catalog row layout.
                    RelativeLayout relativeLayout = (RelativeLayout) view;
                    // Tapping a checked row adds one, for example 2 becomes 3. Tapping an
                    // unchecked row starts it at 1, either as a new add entry or by reviving the
                    // existing one.
                    if (((CheckBox) relativeLayout.getChildAt(0)).isChecked()) {
                        selectedPart.Quantity = selectedPart.Quantity + 1;
                        ((TextView) relativeLayout.getChildAt(1)).setText(String.valueOf(selectedPart.Quantity));
                    } else {
                        if (selectedPart == null) {
                            partDataAdapter.SelectedParts.add(new SelectedPart(nCatalogID, 1, true, false, false));
                        } else {
                            selectedPart.Add = true;
                            selectedPart.Quantity = 1;
                        }
                        ((CheckBox) relativeLayout.getChildAt(0)).setChecked(true);
                        ((TextView) relativeLayout.getChildAt(1)).setText("1");
                    }
                }
            });
            // A long press clears the row and marks its SelectedParts entry for deletion. Items
            // never selected have no entry and are only cleared on screen.
            lvPartsOrdered.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View item, int i, long l) {
                    RelativeLayout relativeLayout = (RelativeLayout) item;
                    ((CheckBox) relativeLayout.getChildAt(0)).setChecked(false);
                    ((TextView) relativeLayout.getChildAt(1)).setText("0");

                    // The catalog ID is read from the cursor at the pressed position, and only the
                    // first matching entry is changed.
                    for (SelectedPart part : partDataAdapter.SelectedParts) {
                        if (part.CatalogID == ((Cursor) partDataAdapter.getItem(i)).getInt(2)) {
                            part.Quantity = 0;
                            part.Add = false;
                            part.Delete = true;
                            break;
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * For each selection, an Existing entry is matched to an on-order log part with the same
         * catalog ID (the last match wins). Added entries with an existing part get the new
         * quantity. Added entries without one become new on-order parts, and deleted existing
         * entries are flagged. selected carries over between loop passes.
         */
        private void savePartsOrder(boolean blnSave) {
            if (blnSave) {
                DispatchLogPartDB selected = null;
                for (SelectedPart selectedPart : partDataAdapter.SelectedParts) {
                    if (selectedPart.Existing) {
                        for (DispatchLogPartDB dispatchLogPartDB : dispatchLogDB.getDispatchLogParts()) {
                            if (dispatchLogPartDB.isOnOrder() && dispatchLogPartDB.getCatalogID() == selectedPart.CatalogID) {
                                selected = dispatchLogPartDB;
                            }
                        }
                    }

                    if (selectedPart.Add && selectedPart.CatalogID > 0) {
                        if (selectedPart.Existing) {
                            selected.setQuantity(selectedPart.Quantity);
                        } else {
                            selected = new DispatchLogPartDB();
                            // A new order line is built from the catalog record: condition new, no
                            // warranty, on order, marked as an add.
                            CatalogDB catalogDB = CatalogDB.getCatalogItem(selectedPart.CatalogID);

                            selected.setDispatchLogID(dispatchLogDB.getDispatchID());
                            selected.setCatalogID(catalogDB.getNOMADCatalogID());
                            selected.setCatalogDescription(catalogDB.getDescription());
                            selected.setQuantity(selectedPart.Quantity);
                            selected.setConditionID(Statics.CONDITION_NEW);
                            selected.setWarranty(false);
                            selected.setVendorProductID(catalogDB.getVendorProductID());
                            selected.setUpdated(new Date());
                            selected.setUpdater(Statics.CurrentUser.getLoginID());
                            selected.setOnOrder(true);
                            selected.setAdd(true);
                            dispatchLogDB.getDispatchLogParts().add(selected);
                        }
                    } else if (selectedPart.Delete) {
                        if (selectedPart.Existing) {
                            selected.setDelete(true);
                        }
                    }
                }
                ((BaseAdapter) listViewParts.getAdapter()).notifyDataSetChanged();
            }
            dismiss();
        }

        /**
         * One user choice in the order dialog. Existing means it started from an on-order part
         * already in the log.
         */
        private class SelectedPart {
            private int CatalogID;
            private int Quantity;
            private boolean Add;
            private boolean Delete;
            private boolean Existing;

            private SelectedPart(int nCatalog, int nQuantity, boolean blnAdd, boolean blnDelete, boolean blnExisting) {
                CatalogID = nCatalog;
                Quantity = nQuantity;
                Add = blnAdd;
                Delete = blnDelete;
                Existing = blnExisting;
            }
        }

        /**
         * Binds catalog cursor rows and shows each row as checked with its quantity when its
         * catalog ID is in SelectedParts. The flags value 0 turns off automatic requery.
         */
        protected class PartDataAdapter extends CursorAdapter {
            private CheckBox Selected;
            private TextView Quantity, VendorProductID, CatalogDescription, CatalogID;
            private ArrayList<SelectedPart> SelectedParts;

            private PartDataAdapter(Context context, Cursor cursor) {
                super(context, cursor, 0);
            }

            // The newView method is used to inflate a new view and return it,
            // you don't bind any data to the view at this point.
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.catalog_list_item, parent, false);
            }

            // The bindView method is used to bind all data to a given view
            // such as setting the text on a TextView.
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Find fields to populate in inflated template
                final int nCatalogID = cursor.getInt(2);
                Selected = (CheckBox) view.findViewById(R.id.catalog_selected);
                Quantity = (TextView) view.findViewById(R.id.catalog_quantity);
                VendorProductID = (TextView) view.findViewById(R.id.catalog_product_id);
                CatalogDescription = (TextView) view.findViewById(R.id.catalog_description);
                CatalogID = (TextView) view.findViewById(R.id.catalog_id);
                // The first matching entry checks the row and stops the loop. A non-matching entry
                // before it resets the row to unchecked and "0", and the later match then
                // overrides that.
                for (SelectedPart part : SelectedParts) {
                    if (part.CatalogID == nCatalogID) {
                        Selected.setChecked(true);
                        Quantity.setText(String.valueOf(part.Quantity));
                        break;
                    } else {
                        Selected.setChecked(false);
                        Quantity.setText("0");
                    }
                }

                // Column 5 holds the vendor product ID and column 4 the description.
                VendorProductID.setText(cursor.getString(5));
                CatalogDescription.setText(cursor.getString(4));
                CatalogID.setText(String.valueOf(nCatalogID));
            }
        }
    }

    /**
     * Shows every solution code as a checkbox, pre-checked from the log. Save turns the checkbox
     * states into add, undelete or delete flags on the log's solution list.
     */
    protected class LogSolutionsDialog extends Dialog {
        private SolutionCustomAdapter dataAdapter = null;
        private List<CodeValueDB> lstSolutions;
        private Activity activity;
        private Button Cancel, Save;

        private LogSolutionsDialog(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = activity.getLayoutInflater().inflate(R.layout.dispatch_log_solution_dialog, null, false);
            // Must run before the adapter is attached, because it creates dataAdapter and the list
            // it shows.
            loadSolutionCheckList();
            ((ListView) view.findViewById(R.id.list_log_solutions)).setAdapter(dataAdapter);
            setContentView(view);

            Save = (Button) findViewById(R.id.bDispatchLogSolutionSave);
            Save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSolution(true);
                }
            });
            Cancel = (Button) findViewById(R.id.bDispatchLogSolutionCancel);
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSolution(false);
                }
            });
        }

        private void loadSolutionCheckList() {
            CodeValueDB codeValueDB = new CodeValueDB();
            codeValueDB.setBaseContext(getContext());
            codeValueDB.CodeGroupID = 106;
            codeValueDB.loadCodeList();
            lstSolutions = codeValueDB.getList();

            for (CodeValueDB codeValue : lstSolutions) {
                // A code starts checked only if the log holds it and it is not flagged for
                // deletion.
                codeValue.Selected = isSolutionSelected(codeValue.ID);
            }

            dataAdapter = new SolutionCustomAdapter(getContext(), R.layout.code_value);
        }

        private boolean isSolutionSelected(int nSolutionID) {
            for (DispatchLogSolutionDB dispatchLogSolutionDB : dispatchLogDB.getDispatchLogSolutions()) {
                if (dispatchLogSolutionDB.getSolutionID() == nSolutionID && !dispatchLogSolutionDB.isDelete()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A checked code clears the delete flag on matching entries or adds a new entry. An
         * unchecked code flags every matching entry for deletion. For example, unchecking a saved
         * solution keeps it in the list with delete set, and checking it again clears that flag.
         */
        private void saveSolution(boolean blnSave) {
            if (blnSave) {
                for (CodeValueDB solution : lstSolutions) {
                    boolean found = false;
                    if (solution.Selected) {
                        for (DispatchLogSolutionDB item : dispatchLogDB.getDispatchLogSolutions()) {
                            if (item.getSolutionID() == solution.ID) {
                                found = true;
                                item.setDelete(false);
                            }
                        }
                        if (!found) {
                            DispatchLogSolutionDB dispatchLogSolutionDB = new DispatchLogSolutionDB();
                            // New solutions take the log's server key as their log ID.
                            dispatchLogSolutionDB.setDispatchLogID(dispatchLogDB.getServerKeyID());
                            dispatchLogSolutionDB.setSolutionID(solution.ID);
                            dispatchLogSolutionDB.setAdd(true);
                            dispatchLogDB.getDispatchLogSolutions().add(dispatchLogSolutionDB);
                        }
                    } else {
                        for (DispatchLogSolutionDB dispatchLogSolutionDB : dispatchLogDB.getDispatchLogSolutions()) {
                            if (dispatchLogSolutionDB.getSolutionID() == solution.ID) {
                                dispatchLogSolutionDB.setDelete(true);
                            }
                        }
                    }
                }
            }
            dismiss();
        }

        /**
         * Backed by lstSolutions itself, so the checkbox clicks write straight into the objects
         * saveSolution reads.
         */
        private class SolutionCustomAdapter extends ArrayAdapter<CodeValueDB> {

            public SolutionCustomAdapter(Context context, int resource) {

                super(context, resource, lstSolutions);

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.code_value, null, false);
                    holder = new ViewHolder();
                    holder.Code = (TextView) convertView.findViewById(R.id.code);
                    holder.Solution = (CheckBox) convertView.findViewById(R.id.checkBox1);
                    convertView.setTag(holder);

                    // The click handler finds its CodeValueDB through the checkbox tag, which
                    // getView resets on every bind. A recycled row therefore updates the code it
                    // shows now.
                    holder.Solution.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v;
                            CodeValueDB code = (CodeValueDB) cb.getTag();
                            code.Selected = cb.isChecked();
                        }
                    });
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                CodeValueDB code = lstSolutions.get(position);
                holder.Code.setText(String.valueOf(code.ID));
                holder.Solution.setText(code.Description);
                holder.Solution.setChecked(code.Selected);
                holder.Solution.setTag(code);

                return convertView;

            }

            private class ViewHolder {
                TextView Code;
                CheckBox Solution;
            }
        }
    }

    /**
     * Lists the machine's meters, fetched from the server when the log has none, and lets the user
     * enter new readings. A reading is checked when its row's add button is pressed, and Save
     * attaches the log's server key to each reading with a positive new value.
     */
    protected class AddMeterReadingDialog extends Dialog {
        private DispatchLogMeterReadDB dispatchLogMeterReadDB;
        private Button btnSaveDispatchMeter, btnCancelDispatchMeter;
        private Activity callingActivity;

        public AddMeterReadingDialog(Activity activity) {
            super(activity);
            callingActivity = activity;
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getLayoutInflater().inflate(R.layout.dispatch_meter_list, null);

            setContentView(view);

            btnSaveDispatchMeter = (Button) view.findViewById(R.id.bDispatchMeterSave);
            btnSaveDispatchMeter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Readings still at 0 are left without the log ID.
                    for (DispatchLogMeterReadDB meterRead : dispatchLogDB.getDispatchLogMeterReads()) {
                        if (meterRead.getNewMeterReading() > 0) {
                            meterRead.setDispatchLogID(dispatchLogDB.getServerKeyID());
                        }
                    }
                    dismiss();


                }
            });

            btnCancelDispatchMeter = (Button) view.findViewById(R.id.bDispatchMeterCancel);
            btnCancelDispatchMeter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Passing false means a list already in the log is shown with its meter dates in the
            // new-date column.
            loadDispatchMeterView(false);

        }


        /**
         * An empty list starts the web service, whose onPostExecute calls back here with true
         * after filling it. Otherwise the list is shown and Save stays off until a row's reading
         * is accepted.
         */
        private void loadDispatchMeterView(Boolean blnStored) {
            if (dispatchLogDB.getDispatchLogMeterReads().size() == 0) {
                new DispatchMeterWebService().execute();
            } else {
                ListView lvMeterList = (ListView) findViewById(R.id.dispatch_meter_listview);
                ListViewAdapter listViewAdapter = new ListViewAdapter(callingActivity, dispatchLogDB.getDispatchLogMeterReads(), blnStored);
                lvMeterList.setAdapter(listViewAdapter);
                btnSaveDispatchMeter.setEnabled(false);
            }
        }

        private class ListViewAdapter extends BaseAdapter {
            public List<DispatchLogMeterReadDB> list;
            private Activity activity;
            DispatchLogMeterReadDB dispatchLogMeterReadDB;
            private Boolean blnStored;

            private ListViewAdapter(Activity activity, List<DispatchLogMeterReadDB> _list, Boolean _blnStored) {
                this.activity = activity;
                this.list = _list;
                blnStored = _blnStored;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows are identified by position only.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = activity.getLayoutInflater();
                ViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dispatch_meter_list_items, null);
                    holder = new ViewHolder();
                    holder.tvMeterTypeDescription = (TextView) convertView.findViewById(R.id.dmiMeterTypeDescription);
                    holder.tvLastMeterDate = (TextView) convertView.findViewById(R.id.dmiLastMeterDate);
                    holder.tvLastMeterReading = (TextView) convertView.findViewById(R.id.dmiLastMeterReading);
                    holder.tvNewMeterDate = (TextView) convertView.findViewById(R.id.dmiNewMeterDate);
                    holder.txtNewMeterReading = (EditText) convertView.findViewById(R.id.dmiNewMeterReading);
                    holder.txtNewMeterReading.setSelectAllOnFocus(true);

                    holder.btnAddMeterReading = (Button) convertView.findViewById(R.id.dmiAddMeterButton);
                    holder.btnAddMeterReading.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The row's position now: a recycled row keeps the listener made for its first one.
                            int position = (Integer) v.getTag();
                            // The new value is read from the EditText beside the button in the
                            // same LinearLayout.
                            String sNewMeterReading = ((EditText) ((LinearLayout) v.getParent()).findViewById(R.id.dmiNewMeterReading)).getText().toString();
                            // Empty text counts as 0. Integer.valueOf throws NumberFormatException
                            // on non-numeric text.
                            dispatchLogDB.getDispatchLogMeterReads().get(position).setNewMeterReading(sNewMeterReading.isEmpty() ? 0 : Integer.valueOf(sNewMeterReading));
                            if (dispatchLogDB.getDispatchLogMeterReads().get(position).getNewMeterReading() == 0) {
                                Toast.makeText(getActivity(), "No new meter reading was entered.  Please try again.", Toast.LENGTH_SHORT).show();
                            } else if ((dispatchLogDB.getDispatchLogMeterReads().get(position).getNewMeterReading() < dispatchLogDB.getDispatchLogMeterReads().get(position).getLastMeterReading()) && (dispatchLogDB.getDispatchLogMeterReads().get(position).getLastMeterReading() > 0)) {
                                Toast.makeText(getActivity(), "New Meter reading is lower than Previous Meter reading.  Please try again.", Toast.LENGTH_SHORT).show();
                            } else {
                                // An accepted reading enables Save, is dated today, and is marked
                                // as an add.
                                btnSaveDispatchMeter.setEnabled(true);
                                dispatchLogDB.getDispatchLogMeterReads().get(position).setMeterDate(DateFunction.getToday());
                                dispatchLogDB.getDispatchLogMeterReads().get(position).setAdd(true);
                                ((TextView) ((LinearLayout) v.getParent()).findViewById(R.id.dmiNewMeterDate)).setText(DateFunction.getDateDisplay(dispatchLogDB.getDispatchLogMeterReads().get(position).getMeterDate()));
                            }
                        }
                    });
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.btnAddMeterReading.setTag(position);

                dispatchLogMeterReadDB = list.get(position);
                // blnStored chooses which date column shows the reading's date: the last-date
                // column for lists just fetched, the new-date column for lists already in the log.
                if (dispatchLogMeterReadDB.getMeterDate() != null) {
                    if (blnStored) {
                        holder.tvLastMeterDate.setText(DateFunction.getDateDisplay(dispatchLogMeterReadDB.getMeterDate()));
                    } else {
                        holder.tvNewMeterDate.setText(DateFunction.getDateDisplay(dispatchLogMeterReadDB.getMeterDate()));
                    }
                }
                holder.tvLastMeterReading.setText(String.format(Locale.ENGLISH, "%d", dispatchLogMeterReadDB.getLastMeterReading()));
                holder.tvMeterTypeDescription.setText(dispatchLogMeterReadDB.getMeterTypeDescription());
                // The stored new reading is shown again each time the row is bound, so a recycled
                // row does not keep text from another meter.
                holder.txtNewMeterReading.setText(String.format(Locale.ENGLISH, "%d", dispatchLogMeterReadDB.getNewMeterReading()));

                return convertView;
            }

            private class ViewHolder {
                private TextView tvMeterTypeDescription, tvLastMeterDate, tvLastMeterReading, tvNewMeterDate;
                private EditText txtNewMeterReading;
                private Button btnAddMeterReading;

            }
        }

        /**
         * Fetches the dispatch's meters from getDispatchMeters, turns each returned property into
         * a meter-read record tied to the log's server key, and shows them.
         */
        protected class DispatchMeterWebService extends AsyncTask<String, Object, Object> {
            private String NAMESPACE = "http://dispatch.example/";
            private String METHOD_NAME = "getDispatchMeters";
            private Object response = null;

            @Override
            protected void onCancelled(Object result) {
                super.onCancelled(result);
            }

            @Override
            protected void onPostExecute(Object result) {
                // The log's list is replaced with an empty one before parsing, so after a failure
                // the log holds no meter reads.
                dispatchLogDB.setDispatchLogMeterReads(new ArrayList<DispatchLogMeterReadDB>());
                // A reply that prints as "anyType{}", ksoap2's text for an empty element, is
                // treated as having no meters.
                if (result != null && !result.toString().equals("anyType{}")) {
                    SoapObject response = (SoapObject) result;
                    int count = response.getPropertyCount();
                    for (int inx = 0; inx < count; inx++) {
                        Object property = response.getProperty(inx);
                        DispatchLogMeterReadDB tmp = new DispatchLogMeterReadDB();
                        // Each property's text form is parsed by the record's own loadClass.
                        tmp.loadClass(property.toString());
                        tmp.setDispatchLogID(dispatchLogDB.getServerKeyID());
                        dispatchLogDB.getDispatchLogMeterReads().add(tmp);
                    }
                    // The list now has entries, so this call shows it instead of fetching again.
                    loadDispatchMeterView(true);
                } else {
                    if (result != null) {
                        Toast.makeText(getActivity(), "There are no Meters associated with this machine.  Please try again.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "This system is not accessible.  Please try again.", Toast.LENGTH_LONG).show();
                    }
                }


                super.onPostExecute(result);
            }

            @Override
            protected Object doInBackground(String... params) {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                request.addProperty("_nDispatchID", dispatchDB.DispatchID);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport;

                httpTransport = new HttpTransportSE(Statics.WebServiceURL);
                try {
                    httpTransport.call(NAMESPACE + METHOD_NAME, envelope);

                    response = envelope.getResponse();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Returns null when the call throws, and onPostExecute reports that as no access.
                return response;
            }
        }
    }
    //endregion
}
