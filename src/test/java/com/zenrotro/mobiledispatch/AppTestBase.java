package com.zenrotro.mobiledispatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenrotro.mobiledispatch.datamodel.DispatchListDB;
import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** Runs each test against fresh ERP and FTP stand-ins, with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        Statics.CurrentUser = null;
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

    /** Lets the main looper and the background tasks run until done holds. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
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

    /** Signs the login ID in on the start screen, as a technician does, and waits for the list. */
    protected MenuUI signIn(String sLoginID) {
        MenuUI menu = Robolectric.buildActivity(MenuUI.class).setup().get();
        ((EditText) menu.findViewById(R.id.txtLoginID)).setText(sLoginID);
        menu.findViewById(R.id.bSignIn).performClick();
        waitFor("sign-in", () -> Statics.CurrentUser != null);
        return menu;
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
