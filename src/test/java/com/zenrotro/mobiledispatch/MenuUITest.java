package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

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

    @Test
    public void unknownLoginSignsNobodyIn() {
        MenuUI menu = Robolectric.buildActivity(MenuUI.class).setup().get();
        ((EditText) menu.findViewById(R.id.txtLoginID)).setText("nobody");
        click(menu.findViewById(R.id.bSignIn));
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Login ID nobody is not known.", ShadowToast.getTextOfLatestToast());
        assertNull(Statics.CurrentUser);
    }
}
