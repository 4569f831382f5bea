/*
 * Checks the promo-code dialog against a local control-plane server where account a1 is signed in.
 * An empty code is refused on the device. An unknown code is refused by the server and leaves paid
 * time unchanged. The known code, typed in lower case with spaces around it, is redeemed for seven
 * days.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ixrolio.user.server.ControlPlaneServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromoDialogTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    @Test
    public void codesAreCheckedAndRedeemedInTheDialog() {
        server.addPromo("SPRING7", 7, 1, 0);
        long paidBefore = server.account("a1").paidUntilMs;
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        a.showAccount();
        UiWait.click(a.stage, "Ввести промокод");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        EditText input = UiWait.find(root, EditText.class);

        UiWait.click(root, "Применить");
        assertNotNull(UiWait.text(root, "Введите промокод"));

        input.setText("nope1");
        UiWait.click(root, "Применить");
        UiWait.until(() -> UiWait.text(root, "Такого промокода нет"));
        // The refused code must not touch the paid-until time.
        assertEquals(paidBefore, server.account("a1").paidUntilMs);

        // Surrounding spaces and lower case are expected to still match SPRING7.
        input.setText(" spring7 ");
        UiWait.click(root, "Применить");
        UiWait.until(() -> UiWait.text(root, "+7 дней"));
        // Seven days is 7 × 86,400,000 ms added to the paid-until time read before the dialog
        // opened.
        assertEquals(paidBefore + 7 * 86_400_000L, server.account("a1").paidUntilMs);
    }
}
