/*
 * Walks a dispatch transfer through its screens: source technician, dispatch, then target
 * technician. Each screen is built from the intent that the previous tap started. The tests check
 * the reloaded menu, the owner recorded on the server and that the shared transfer list is
 * emptied. A second run backs out after choosing a source and checks that the next full transfer
 * moves only its own dispatch.
 */
package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TransferTest extends AppTestBase {
    /** Starts the screen the last tap asked for. */
    private static <T extends Activity> T next(Class<T> screen) {
        // Checking the component first fails the test plainly when a tap opened some other screen,
        // instead of building the wrong activity from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a row once the screen's list has loaded. */
    private static void tapRow(Activity screen, int nRows, int nPosition) {
        ListView list = (ListView) screen.findViewById(R.id.dispatch_list_listview);
        // Both the adapter and the expected row count are awaited, because the lists load after
        // the screen is set up.
        waitFor("the list", () -> list.getAdapter() != null && list.getCount() == nRows);
        shadowOf(list).performItemClick(nPosition);
    }

    /** Moves a dispatch from one technician to another through the four transfer screens. */
    private void transfer(MenuUI menu, int nFrom, int nDispatchRows, int nTo) {
        click(menu.findViewById(R.id.bTransferDispatch));
        TeamMemberListUI from = next(TeamMemberListUI.class);
        assertEquals("Transfer From: ", ((TextView) from.findViewById(R.id.dispatch_list_tech_name)).getText().toString());
        tapRow(from, 2, nFrom);
        TransferDispatchUI dispatches = next(TransferDispatchUI.class);
        tapRow(dispatches, nDispatchRows, 0);
        TeamMemberListUI to = next(TeamMemberListUI.class);
        assertEquals("Transfer To: ", ((TextView) to.findViewById(R.id.dispatch_list_tech_name)).getText().toString());
        tapRow(to, 2, nTo);
        next(TransferDispatchUI.class);
    }

    @Test
    public void aDispatchIsTransferredAndTheMenuShowsTheNewList() {
        MenuUI menu = signIn("atech");
        // The second technician's only dispatch goes to the first technician, whose list then
        // grows from two rows to three.
        transfer(menu, 1, 1, 0);

        MenuUI back = next(MenuUI.class);
        ListView list = (ListView) back.findViewById(R.id.lvDispatchList);
        waitFor("the new list", () -> list.getCount() == 3);
        assertEquals("101", standIns.erp.find("tblDispatch", "ServerKeyID", 1003).get("EmployeeID"));
        assertTrue(Statics.DispatchTransfers.isEmpty());

        // A transfer left with Back once its 'from' technician is chosen: the next one still moves its own dispatch.
        click(back.findViewById(R.id.bTransferDispatch));
        // Choosing the first technician and reaching the dispatch list, then starting again from
        // the same menu, is the abandoned transfer.
        tapRow(next(TeamMemberListUI.class), 2, 0);
        next(TransferDispatchUI.class);
        transfer(back, 0, 3, 1);
        // The first technician now has three dispatches. Moving the first of them, 1001, to the
        // second technician sets its owner to 102, while 1003 keeps 101 from the earlier transfer.
        waitFor("the second transfer", () -> "102".equals(standIns.erp.find("tblDispatch", "ServerKeyID", 1001).get("EmployeeID")));
        assertEquals("101", standIns.erp.find("tblDispatch", "ServerKeyID", 1003).get("EmployeeID"));
    }
}
