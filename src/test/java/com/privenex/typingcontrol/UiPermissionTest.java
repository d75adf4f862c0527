/*
 * Tests PermissionUtil: the grant and rationale checks against Robolectric's permission shadows,
 * and the buttons of the rationale and error dialog fragments. A MainActivity is built in each
 * test to host those fragments. Every dialog is checked for its message before a button is
 * pressed.
 */
package com.privenex.typingcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.privenex.typingcontrol.permission.PermissionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UiPermissionTest extends UiBaseTest {

    /**
     * Idles so the shown dialog fragment is created, checks its message, then presses the button
     * and idles again so the click's handlers run before the caller asserts.
     */
    private static AlertDialog pressed(int button, String message) {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        idle();
        return d;
    }

    /**
     * All storage permissions must be granted: with only the first one granted the check stays
     * false. The rationale check turns true when just the second permission is flagged, so one
     * flagged permission is enough.
     */
    @Test
    public void permissionChecksFollowGrantsAndRationaleFlags() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = a.getSupportFragmentManager().getFragments().get(0);
        String[] perms = PermissionUtil.STORAGE_PERMISSIONS;
        assertFalse(PermissionUtil.hasStoragePermissionsGranted());
        assertFalse(PermissionUtil.shouldShowRequestPermissionRationale(f, perms));
        shadowOf(app).grantPermissions(perms[0]);
        assertFalse(PermissionUtil.hasPermissionsGranted(app, perms));
        shadowOf(app).grantPermissions(perms[1]);
        assertTrue(PermissionUtil.hasStoragePermissionsGranted());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[1], true);
        assertTrue(PermissionUtil.shouldShowRequestPermissionRationale(f, perms));
    }

    /**
     * With the same request code and arguments, OK requests the listed permissions and leaves the
     * activity open, while Cancel finishes it.
     */
    @Test
    public void rationaleOkRequestsCancelFinishesAndErrorOkFinishes() {
        String[] perms = {Manifest.permission.CAMERA};
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionUtil.PermissionRationaleDialog.newInstance(perms, 7, "why", true).show(a.getSupportFragmentManager(), "r");
        pressed(DialogInterface.BUTTON_POSITIVE, "why");
        assertArrayEquals(perms, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(a.isFinishing());
        PermissionUtil.PermissionRationaleDialog.newInstance(perms, 7, "why", true).show(a.getSupportFragmentManager(), "r2");
        pressed(DialogInterface.BUTTON_NEGATIVE, "why");
        assertTrue(a.isFinishing());

        // A new activity is built because the first one is already finishing; the error dialog's
        // OK finishes its host.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionUtil.ErrorDialog.newInstance("broken").show(b.getSupportFragmentManager(), "e");
        pressed(DialogInterface.BUTTON_POSITIVE, "broken");
        assertTrue(b.isFinishing());
    }
}
