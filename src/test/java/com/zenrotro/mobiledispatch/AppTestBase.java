package com.zenrotro.mobiledispatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.db.DispatchDBHelper;
import com.zenrotro.mobiledispatch.shared.DispatcherApp;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.AppStart;
import standin.StandIns;

/** Runs each test against fresh ERP and FTP stand-ins, with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandIns standIns;
    protected ActivityController<MenuUI> menuController;

    @Before
    public void startStandIns() throws Exception {
        Statics.CurrentUser = null;
        Statics.USER_LOGIN_ID = null;
        Statics.MasterCatalog = new HashMap<>();
        Statics.CarStock = new ArrayList<>();
        Statics.DispatchTransfers.clear();
        Statics.current_dispatch_log_fragment = null;
        DispatchListDB.getStaticList().clear();
        standIns = new StandIns();
    }

    @After
    public void stopStandIns() {
        standIns.stop();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        AppStart.waitFor(what, done);
    }

    /** Signs the login ID in on the start screen, as a technician does, and waits for the list. */
    protected MenuUI signIn(String sLoginID) {
        menuController = Robolectric.buildActivity(MenuUI.class).setup();
        MenuUI menu = menuController.get();
        ((EditText) menu.findViewById(R.id.txtLoginID)).setText(sLoginID);
        menu.findViewById(R.id.bSignIn).performClick();
        waitFor("sign-in", () -> Statics.CurrentUser != null);
        return menu;
    }

    /** Taps the dispatch at that position of the start screen's list and opens its screen. */
    protected DispatchUI openDispatch(MenuUI menu, int nPosition) {
        shadowOf((ListView) menu.findViewById(R.id.lvDispatchList)).performItemClick(nPosition);
        DispatchUI dispatchUI = Robolectric.buildActivity(DispatchUI.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        waitFor("the visit", () -> Statics.current_dispatch_log_fragment != null);
        return dispatchUI;
    }

    /** Signs Ann Tech in and opens her first dispatch, 1001. */
    protected DispatchLogFragment openFirstVisit() {
        openDispatch(signIn("atech"), 0);
        return Statics.current_dispatch_log_fragment;
    }

    protected static void chooseMenuItem(DispatchLogFragment fragment, int nItemID) throws Exception {
        AppStart.chooseMenuItem(fragment, nItemID);
    }

    /** Checks or unchecks the solutions at these positions of the solutions dialog and saves. */
    protected static void toggleSolutions(DispatchLogFragment fragment, int... positions) throws Exception {
        chooseMenuItem(fragment, R.id.miDispatchLogSolution);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_log_solutions);
        shadowOf(Looper.getMainLooper()).idle();
        for (int nPosition : positions) {
            click(list.getChildAt(nPosition).findViewById(R.id.checkBox1));
        }
        click(dialog.findViewById(R.id.bDispatchLogSolutionSave));
    }

    protected static void setMileage(DispatchLogFragment fragment, String sBegin, String sEnd) {
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogMileageBegin)).setText(sBegin);
        ((EditText) fragment.getView().findViewById(R.id.DispatchLogMileageEnd)).setText(sEnd);
    }

    /** Presses Complete and picks the status at that position of the spinner's list. */
    protected static void complete(DispatchLogFragment fragment, int nStatusPosition) {
        click(fragment.getView().findViewById(R.id.bDispatchLogComplete));
        ((Spinner) fragment.getView().findViewById(R.id.DispatchLogStatusID)).setSelection(nStatusPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the visit's upload and gives its server key, which the CSO button then holds. */
    protected static String waitForUpload(DispatchLogFragment fragment) {
        View bGetCSO = fragment.getView().findViewById(R.id.bDispatchLogCSO);
        waitFor("the upload", () -> bGetCSO.getTag() != null);
        return bGetCSO.getTag().toString();
    }

    /** Rows of a table of the local dispatch store that match the selection with its arguments. */
    protected static int countRows(String sTable, String sWhere, String... selectionArgs) {
        DispatchDBHelper helper = new DispatchDBHelper(DispatcherApp.getContext());
        try {
            return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), sTable, sWhere, selectionArgs);
        } finally {
            helper.close();
        }
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
