package com.weltera.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltera.stub.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, against the media service stub on this machine.
 */
final class TestApp {

    private TestApp() {
    }

    static GlobalAppClass app() {
        return (GlobalAppClass) RuntimeEnvironment.getApplication();
    }

    static MediaService startStub(Path config) throws IOException {
        return new MediaService(0, config, Files.createTempDirectory("shoutouts"));
    }

    static MediaService startStub() throws IOException {
        return startStub(Paths.get("stubs", "config.json"));
    }

    /** Launches MainActivity with the configUrl extra; does not wait for the config. */
    static MainActivity launch(String configUrl) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("configUrl", configUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Launches MainActivity on the stub's config and waits until its menu is built. */
    static MainActivity launch(MediaService stub) {
        // Robolectric's player plays only sources that it is told of, as a phone plays the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub.baseUrl() + "/live.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = launch(stub.baseUrl() + "/config");
        waitFor(() -> app().menuList != null);
        return activity;
    }

    /** Picks a menu entry and returns the screen it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity activity, int menuId) {
        assertTrue(shadowOf(activity).clickMenuItem(menuId));
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The message of the alert shown last. */
    static String alertMessage() {
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
