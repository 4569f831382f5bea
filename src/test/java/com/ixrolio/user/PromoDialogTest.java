package com.ixrolio.user;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromoDialogTest {
    @Test
    public void emptyCodeIsRefusedInTheDialog() {
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        a.showPromoDialog(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        UiWait.click(root, "Применить");
        assertNotNull(UiWait.text(root, "Введите промокод"));
    }
}
