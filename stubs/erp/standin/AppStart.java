// The start: runs the app the way its host does, here under Robolectric. It starts the ERP and FTP
// stand-ins, points the app's settings at them and launches MenuUI, then works as a technician
// would: signs in (-Dlogin, default atech), opens the first dispatch, arrives, logs a solution,
// fills the mileage and completes the visit. It prints what each screen shows and, last, the visit
// as the ERP stand-in stored it. Run by the README's start command; the test command skips it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.mobiledispatch.DispatchLogFragment;
import com.zenrotro.mobiledispatch.DispatchUI;
import com.zenrotro.mobiledispatch.MenuUI;
import com.zenrotro.mobiledispatch.R;
import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIns standIns = new StandIns();
        try {
            MenuUI menu = Robolectric.buildActivity(MenuUI.class).setup().get();
            show("Start", menu.getWindow().getDecorView());
            ((EditText) menu.findViewById(R.id.txtLoginID)).setText(System.getProperty("login", "atech"));
            menu.findViewById(R.id.bSignIn).performClick();
            waitFor("sign-in", () -> Statics.CurrentUser != null || ShadowToast.getTextOfLatestToast() != null);
            show("Signed in", menu.getWindow().getDecorView());
            ListView dispatches = (ListView) menu.findViewById(R.id.lvDispatchList);
            if (dispatches.getCount() == 0) {
                return;
            }

            int nDispatchID = ((DispatchListDB) dispatches.getAdapter().getItem(0)).getDispatchID();
            shadowOf(dispatches).performItemClick(0);
            DispatchUI dispatchUI = Robolectric.buildActivity(DispatchUI.class, shadowOf(menu).getNextStartedActivity()).setup().get();
            waitFor("the dispatch", () -> Statics.current_dispatch_log_fragment != null);
            DispatchLogFragment visit = Statics.current_dispatch_log_fragment;
            dispatchUI.findViewById(R.id.bDispatchLogArrival).performClick();
            chooseMenuItem(visit, R.id.miDispatchLogSolution);
            shadowOf(Looper.getMainLooper()).idle();
            ListView solutions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_log_solutions);
            solutions.getChildAt(0).findViewById(R.id.checkBox1).performClick();
            show("Solutions", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            ShadowDialog.getLatestDialog().findViewById(R.id.bDispatchLogSolutionSave).performClick();
            ((EditText) dispatchUI.findViewById(R.id.DispatchLogMileageBegin)).setText("1200");
            ((EditText) dispatchUI.findViewById(R.id.DispatchLogMileageEnd)).setText("1226");
            show("Visit", dispatchUI.getWindow().getDecorView());

            dispatchUI.findViewById(R.id.bDispatchLogComplete).performClick();
            ((Spinner) dispatchUI.findViewById(R.id.DispatchLogStatusID)).setSelection(1);
            waitFor("the upload", () -> dispatchUI.findViewById(R.id.bDispatchLogCSO).getTag() != null);
            show("Completed: " + ShadowToast.getTextOfLatestToast(), dispatchUI.getWindow().getDecorView());

            System.out.println("== The visit as the ERP stand-in stored it");
            ErpServer.Record dispatch = standIns.erp.find("tblDispatch", "ServerKeyID", nDispatchID);
            print(dispatch.child("DispatchLogs").children.get(dispatch.child("DispatchLogs").children.size() - 1), "  ");
        } finally {
            standIns.stop();
        }
    }

    /** Lets the main looper and the background tasks run until done holds. */
    public static void waitFor(String what, BooleanSupplier done) {
        // Polls on wall-clock time, at most 20 seconds with 5 ms sleeps, idling the main looper
        // each round so results posted by background tasks are delivered; the last idle also runs
        // whatever the step that made done true posted.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the visit's pop-up menu, as a tap on it does. */
    public static void chooseMenuItem(DispatchLogFragment fragment, int nItemID) throws Exception {
        // Reaches the fragment's private popupMenu field by reflection and runs the item through
        // its menu without showing the pop-up, so renaming that field in DispatchLogFragment
        // breaks every caller of this method.
        Field popupMenu = DispatchLogFragment.class.getDeclaredField("popupMenu");
        popupMenu.setAccessible(true);
        ((PopupMenu) popupMenu.get(fragment)).getMenu().performIdentifierAction(nItemID, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String sTitle, View root) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + sTitle);
        print(root, "  ");
    }

    /** Prints the visible texts, fields and buttons of a screen, one a line. */
    private static void print(View view, String sIndent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            CompoundButton check = (CompoundButton) view;
            System.out.println(sIndent + (check.isChecked() ? "[x] " : "[ ] ") + check.getText());
        } else if (view instanceof Button) {
            System.out.println(sIndent + "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof EditText) {
            System.out.println(sIndent + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "_");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(sIndent + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println(sIndent + "<" + ((Spinner) view).getSelectedItem() + ">");
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? sIndent + "- " : sIndent);
            }
        }
    }

    private static void print(ErpServer.Record record, String sIndent) {
        System.out.println(sIndent + record.name);
        for (ErpServer.Record child : record.children) {
            if (child.children.isEmpty()) {
                System.out.println(sIndent + "  " + child.name + " = " + record.get(child.name));
            } else {
                print(child, sIndent + "  ");
            }
        }
    }
}
