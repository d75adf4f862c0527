/*
 * Checks two start-up paths. On a first start, App.onCreate records installed keyboard apps in
 * TargetAppDB as disabled, excluded exception entries. TargetAppsLoader delivers the stored
 * entries in a fixed order and keeps entries whose package is not installed.
 */
package com.privenex.typingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.main.TargetAppsLoader;
import com.privenex.typingcontrol.model.TargetAppEntry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UiStartAndLoaderTest extends UiBaseTest {

    @Test
    public void firstStartStoresInstalledKeyboardAppsAsExcludedOnce() {
        install("com.google.android.inputmethod.latin", "Gboard", false);
        install("com.touchtype.swiftkey", "SwiftKey", false);
        install("com.example.notes", "Notes", false);
        // The first-start flag is set before onCreate is called directly, so the seeding runs.
        // Only the two keyboard packages are expected to be stored, and Notes is not.
        App.settings().setIsFirstStart(true);
        ((App) app).onCreate();

        assertEquals(2, TargetAppDB.getAll().size());
        TargetAppEntity gboard = TargetAppDB.getOneByPackage("com.google.android.inputmethod.latin");
        assertEquals(TargetAppEntity.LIST_TYPE_EXCEPTION, gboard.getListType());
        assertTrue(gboard.getExcluded());
        assertFalse(gboard.getEnabled());
        assertNotNull(TargetAppDB.getOneByPackage("com.touchtype.swiftkey"));

        // After the entry is deleted, a second onCreate must not add it back, so seeding does not
        // repeat after a first start.
        TargetAppDB.delete(gboard);
        ((App) app).onCreate();
        assertNull(TargetAppDB.getOneByPackage("com.google.android.inputmethod.latin"));
    }

    @Test
    public void loaderDeliversStoredAppsByGroupAndLabelKeepingUninstalledOnes() throws Exception {
        install("com.z", "Zulu", false);
        install("com.b", "Beta", false);
        install("com.a", "Alpha", false);
        // com.gone is stored without being installed, and com.a is the only entry stored as
        // disabled.
        for (String pkg : new String[]{"com.z", "com.gone", "com.b"}) {
            TargetAppDB.add(new TargetAppEntity(pkg, TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        }
        TargetAppDB.add(new TargetAppEntity("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, false));

        TargetAppsLoader loader = new TargetAppsLoader(app);
        List<String> packages = new ArrayList<>();
        // The listener collects packages in delivery order. Delivery is asynchronous, so waitFor
        // polls until the list is filled.
        loader.registerListener(0, (l, data) -> {
            for (TargetAppEntry e : data) packages.add(e.getEntity().getPackage());
        });
        loader.startLoading();
        waitFor("load", () -> !packages.isEmpty());
        // Expected order: com.gone first, then Beta before Zulu by label, and the disabled Alpha
        // last even though its label sorts first.
        assertEquals(Arrays.asList("com.gone", "com.b", "com.z", "com.a"), packages);
        assertNotNull(TargetAppDB.getOneByPackage("com.gone"));
    }
}
