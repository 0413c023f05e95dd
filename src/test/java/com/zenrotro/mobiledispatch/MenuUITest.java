/*
 * Tests the sign-in screen. A known login fills the shared user, master catalog, car stock and
 * dispatch list. A blank login, an unknown login or a server that refuses connections each shows a
 * message and leaves no current user. A last test returns to the menu after a visit and checks the
 * shown status, also after a new menu reloads the list.
 */
package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

public class MenuUITest extends AppTestBase {
    @Test
    public void signInLoadsUserCatalogCarStockAndDispatchList() {
        MenuUI menu = signIn("atech");

        assertEquals("Ann Tech", Statics.CurrentUser.getEmployeeName());
        assertEquals("atech", Statics.USER_LOGIN_ID);
        assertEquals(5, Statics.MasterCatalog.size());
        assertEquals(3, Statics.CarStock.size());
        ListView list = (ListView) menu.findViewById(R.id.lvDispatchList);
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Toasts are reset first so the wait below sees only this attempt's message and not one left
     * by an earlier call in the same test.
     */
    private static String signInRefused(String sLoginID) {
        ShadowToast.reset();
        MenuUI menu = Robolectric.buildActivity(MenuUI.class).setup().get();
        ((EditText) menu.findViewById(R.id.txtLoginID)).setText(sLoginID);
        click(menu.findViewById(R.id.bSignIn));
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(Statics.CurrentUser);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anEmptyOrUnknownLoginOrAnUnreachableServerSignsNobodyIn() throws Exception {
        // A single space is refused as an empty login, not sent to the server as an ID.
        assertEquals("Please enter your Login ID.", signInRefused(" "));
        assertEquals("Login ID nobody is not known.", signInRefused("nobody"));

        // Port 0 takes a free loopback port. Closing the socket before signing in leaves a web
        // service URL that refuses connections, which must give the not-accessible message.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Statics.WebServiceURL = "http://127.0.0.1:" + closed.getLocalPort() + "/ERPWebService.asmx";
        closed.close();
        assertEquals("This system is not accessible.  Please try again.", signInRefused("atech"));
    }

    @Test
    public void backOnTheMenuTheListShowsTheCurrentStatus() {
        MenuUI menu = signIn("atech");
        // The menu is paused and stopped as it would be beneath the visit screen, then restarted
        // so its resume path runs again with the visit's new status.
        menuController.pause().stop();
        DispatchUI dispatchUI = openDispatch(menu, 0);
        click(dispatchUI.findViewById(R.id.bDispatchLogArrival));
        dispatchUI.finish();
        menuController.restart().start().resume();
        // Runs what the resume queued on the main thread so the list is redrawn before its first
        // row is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) menu.findViewById(R.id.lvDispatchList);
        assertEquals("1001 - Acme Dental, 12 Main St (In Progress)", ((TextView) list.getChildAt(0)).getText().toString());

        // A new start screen, as after a transfer, reads the list again and keeps the local status.
        MenuUI again = Robolectric.buildActivity(MenuUI.class).setup().get();
        waitFor("the list read again", () -> "Ann Tech".equals(again.getTitle().toString()));
        assertEquals("In Progress", DispatchListDB.getItemFromStaticList(1001).getCurrentStatusDescription());
    }
}
