/*
 * Checks that the app makes a device UUID at startup, stores it as "device_uuid" in the "prefs"
 * preferences, and sets a config URL.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppClassTest {

    @Test
    public void deviceUuidIsMadeOnceAndKeptAcrossStarts() {
        GlobalAppClass app = TestApp.app();
        String first = app.deviceUuid;
        assertNotNull(first);
        assertEquals(first, app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("device_uuid", null));
        assertNotNull(app.urls.config);

        // Clearing the field and rerunning onCreate shows that the stored id is read back, not
        // made anew.
        app.deviceUuid = null;
        app.onCreate();
        assertEquals(first, app.deviceUuid);
    }
}
