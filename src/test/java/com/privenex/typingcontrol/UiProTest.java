/*
 * Tests upgrading to pro from the alert that a free app shows when global activation is switched
 * on. The unpaid case checks that nothing changes, and the paid case checks the pro title and the
 * lifted app limit. Whether the upgrade succeeds depends only on whether StorePurchases has a
 * recorded purchase before the alert's button is pressed.
 */
package com.privenex.typingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.privenex.billing.StorePurchases;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.pro.ProConfig;
import com.privenex.typingcontrol.pro.Upgrader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UiProTest extends UiBaseTest {

    /** Switches global activation on and presses Upgrade in the pro alert that answers it. */
    private MainActivity upgradeFromAlert() {
        // A new free screen; the positive button of the latest dialog is taken to be the upgrade
        // button of the pro alert.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.global_activation).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return a;
    }

    private static String title(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * With no purchase recorded, both the pro flag and the saved upgrade setting stay false, and a
     * new screen keeps the free title. The global switch still refuses to turn on and shows the
     * alert again.
     */
    @Test
    public void unpaidUpgradeKeepsTheAppFree() {
        MainActivity a = upgradeFromAlert();
        assertFalse(App.isPro());
        assertFalse(App.settings().getIsAppUpgraded());
        assertEquals("Typing Control", title(Robolectric.buildActivity(MainActivity.class).setup().get()));
        a.findViewById(R.id.global_activation).performClick();
        idle();
        assertFalse(((SwitchCompat) a.findViewById(R.id.global_activation)).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * N apps are stored, which is the free limit, and N+1 are installed, so the picker's position
     * 1 is the only unstored app. Adding it takes the count to N+1 with no pro alert left showing.
     */
    @Test
    public void paidUpgradeMakesProTitleAndLiftsTheLimit() throws Exception {
        for (int i = 0; i <= ProConfig.RESTRICTION_MAX_APPS; i++) install("com.p" + i, "P" + i, false);
        for (int i = 0; i < ProConfig.RESTRICTION_MAX_APPS; i++) {
            TargetAppDB.add(new TargetAppEntity("com.p" + i, TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        }
        StorePurchases.recordPaid(Upgrader.ITEM_PRO);
        upgradeFromAlert();
        assertTrue(App.isPro());
        assertTrue(App.settings().getIsAppUpgraded());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Typing Control Pro", title(a));
        pick(openPicker(a), 1);
        assertEquals(ProConfig.RESTRICTION_MAX_APPS + 1, TargetAppDB.getAll().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
