/*
 * Tests MainActivity under Robolectric against a local media service stub: the loaded config
 * values, the menu built from enabled features, the live stream's player, and the alert when no
 * service answers. Tests that start the stub stop it in teardown.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.weltera.stub.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MediaService stub;

    @After
    public void stopStub() {
        // Null in the test that launches without a stub.
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void configReachesTheAppAndTheMenuOpensEachScreen() throws Exception {
        stub = TestApp.startStub();
        MainActivity activity = TestApp.launch(stub);

        GlobalAppClass app = TestApp.app();
        // These values come from the stub's config file.
        assertEquals("1E3A8A", app.colors.main);
        assertEquals("C2410C", app.colors.transport);
        assertEquals("111827", app.colors.uiText);
        assertEquals("WLTR", app.callSign);
        assertFalse(app.playSessionId.isEmpty());
        assertEquals(30000, app.shoutoutMaxDuration);
        assertTrue(app.enableCustomAlarmSound);
        assertEquals(stub.baseUrl() + "/shoutout", app.urls.shoutout);
        assertEquals(stub.baseUrl() + "/alarm.mp3", app.urls.customAlarmSound);

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Both features are enabled in the stub's config, so both entries appear.
        assertEquals(2, menu.size());
        assertEquals("Alarm clock", menu.findItem(GlobalAppClass.MENU_ID_ALARM_CLOCK).getTitle());
        assertEquals("Shoutout", menu.findItem(GlobalAppClass.MENU_ID_SHOUTOUT).getTitle());

        // TestApp.open returns the screen that each menu entry puts in the container.
        assertTrue(TestApp.open(activity, GlobalAppClass.MENU_ID_ALARM_CLOCK) instanceof FragmentAlarmClock);
        assertTrue(TestApp.open(activity, GlobalAppClass.MENU_ID_SHOUTOUT) instanceof FragmentShoutout);
    }

    @Test
    public void aDisabledScreenHasNoMenuEntry() throws Exception {
        Path config = Files.createTempFile("config", ".json");
        // Copies the stub config with shoutouts switched off; the replace must match the file's
        // exact text, or the key stays enabled.
        Files.writeString(config, Files.readString(Paths.get("stubs", "config.json"))
                .replace("\"enableShoutout\": true", "\"enableShoutout\": false"));
        stub = TestApp.startStub(config);
        MainActivity activity = TestApp.launch(stub);

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(1, menu.size());
        assertNotNull(menu.findItem(GlobalAppClass.MENU_ID_ALARM_CLOCK));
        assertNull(menu.findItem(GlobalAppClass.MENU_ID_SHOUTOUT));
    }

    @Test
    public void theLiveStreamPlaysUntilTheShoutoutScreenStopsIt() throws Exception {
        stub = TestApp.startStub();
        // A one-element array lets the lambda store the player's shadow.
        ShadowMediaPlayer[] stream = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> stream[0] = shadow);

        MainActivity activity = TestApp.launch(stub);
        // Preparation runs asynchronously, so wait until the stream has started.
        TestApp.waitFor(() -> stream[0] != null && stream[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(stub.baseUrl() + "/live.mp3"), stream[0].getDataSource());

        TestApp.open(activity, GlobalAppClass.MENU_ID_SHOUTOUT);
        // END is the released state, so opening the shoutout screen released the stream.
        assertEquals(ShadowMediaPlayer.State.END, stream[0].getState());
        // stopPlayback does nothing when no player is held.
        activity.stopPlayback();
    }

    @Test
    public void noServiceShowsTheSorryAlert() {
        // A config URL that no server answers, so the load fails with an IOException.
        TestApp.launch("http://127.0.0.1:9/config");
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Something went wrong. Please try again later.", TestApp.alertMessage());
        // onConfigLoaded never ran, so no menu list was made.
        assertNull(TestApp.app().menuList);
    }
}
