/*
 * Tests the shoutout screen under Robolectric: recording and playback, deleting, the microphone
 * permission, and uploading to a local media service stub. Recording and playback are read through
 * the record button's icon states. Each test starts the stub and launches MainActivity. The
 * recording file is written directly where the screen keeps it, so uploads can be checked byte for
 * byte against what the stub received. Teardown removes the shown screen before stopping the stub.
 */
package com.weltera.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltera.stub.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FragmentShoutoutTest {

    private MediaService stub;
    private MainActivity activity;
    private View screen;
    private File recording;

    /** A microphone that fails to prepare; start() and stop() then throw, as on a phone. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder {
        @Implementation
        protected void prepare() throws IOException {
            throw new IOException("no microphone");
        }

        @Implementation
        protected void start() {
            throw new IllegalStateException("start() without prepare()");
        }

        @Implementation
        protected void stop() {
            throw new IllegalStateException("stop() without start()");
        }
    }

    @Before
    public void startStub() throws Exception {
        stub = TestApp.startStub();
        activity = TestApp.launch(stub);
        // The file the screen records into, deletes and uploads; tests write bytes to it directly.
        recording = new File(activity.getExternalCacheDir(), "shoutout.m4a");
    }

    @After
    public void stopStub() {
        // Leaving the screen ends what a test left recording or playing, so that its timer can't
        // tick into the next test, which shares the main looper.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // commitNow runs the removal at once, before the stub stops.
        activity.getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        stub.stop();
    }

    private void open(boolean microphoneAllowed) {
        // Granted before opening, since the screen checks for it when it opens.
        if (microphoneAllowed) {
            shadowOf(TestApp.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        screen = TestApp.open(activity, GlobalAppClass.MENU_ID_SHOUTOUT).requireView();
    }

    private void tap(int button) {
        screen.findViewById(button).performClick();
        // Idling runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int recordIcon() {
        // The resource id the button's current image was made from, which tells the record
        // button's state.
        return shadowOf(((ImageButton) screen.findViewById(R.id.btn_record_shoutout)).getDrawable()).getCreatedFromResId();
    }

    /** Taps upload and waits for the alert that tells how it went. */
    private void upload(String name) {
        // Reset first, so waitFor sees the alert from this upload rather than an earlier one.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.input_namelocation_shoutout)).setText(name);
        tap(R.id.btn_upload_shoutout);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void uploadSendsTheShoutoutToTheStation() throws Exception {
        open(true);
        // The bytes include 0xff, CR, LF and two '-' characters, the pieces of multipart
        // delimiters, so the comparison shows the body passes through unaltered.
        byte[] audio = {0, 1, 2, (byte) 0xff, 13, 10, 45, 45};
        Files.write(recording.toPath(), audio);

        ((EditText) screen.findViewById(R.id.input_namelocation_shoutout)).setText("Ana, Lisbon");
        screen.findViewById(R.id.btn_upload_shoutout).performClick();
        // The tap returns while the upload runs; the alert follows on the UI thread.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The stub stores each received form field by name, and the file under "file" as the path
        // of its saved copy.
        assertEquals("WLTR", stub.lastShoutout.get("stationCallsign"));
        assertEquals(TestApp.app().playSessionId, stub.lastShoutout.get("playSessionId"));
        assertEquals("Ana, Lisbon", stub.lastShoutout.get("senderName"));
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(stub.lastShoutout.get("file"))));
        assertEquals("Thanks!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void noNameOrAFailedUploadShowsAnAlert() throws Exception {
        open(true);
        // An empty name stops the upload before anything is sent.
        upload("");
        assertEquals("Please enter your name and location.", TestApp.alertMessage());
        assertNull(stub.lastShoutout);

        // An empty recording is still sent, yet the alert is titled Sorry.
        Files.write(recording.toPath(), new byte[0]);
        upload("Ana, Lisbon");
        assertEquals("Ana, Lisbon", stub.lastShoutout.get("senderName"));
        assertEquals("Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With the stub stopped, the request fails and the generic error message shows.
        stub.stop();
        upload("Ana, Lisbon");
        assertEquals("Something went wrong. Please try again later.", TestApp.alertMessage());
    }

    @Test
    public void microphoneIsAskedForAndARefusalRecordsNothing() {
        open(false);
        // Answers the screen's own request by reusing its request code, then refuses.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recording a shoutout needs access to the microphone.", TestApp.alertMessage());

        // Tapping record without the permission leaves the mic icon.
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.mic, recordIcon());
    }

    @Test
    public void recordThenStopSwitchesToPlay() {
        // mic means idle, pause_circle means recording or playing, and play_circle means a
        // recording is ready to play.
        open(true);
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.play_circle, recordIcon());
    }

    @Test
    public void recordingAndPlaybackEndedByTheTimerStartAgainOnTheNextTap() {
        // The recording path gets a 1000 ms length so its playback can end, and the 1000 ms limit
        // ends recording by timer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestApp.app().shoutoutMaxDuration = 1000;
        open(true);

        tap(R.id.btn_record_shoutout);
        // The timer, not a tap, ends the recording.
        TestApp.waitFor(() -> recordIcon() == R.drawable.play_circle);
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());
        TestApp.waitFor(() -> recordIcon() == R.drawable.play_circle);
        // After the timer ended playback, a tap plays again.
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());

        // After delete, the same button records anew.
        tap(R.id.btn_delete_shoutout);
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.pause_circle, recordIcon());
    }

    @Test
    public void deleteRemovesTheRecordingAndResetsTheProgress() throws Exception {
        open(true);
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        ((ProgressBar) screen.findViewById(R.id.progress_shoutout)).setProgress(40);

        tap(R.id.btn_delete_shoutout);

        assertFalse(recording.exists());
        assertEquals(0, ((ProgressBar) screen.findViewById(R.id.progress_shoutout)).getProgress());
        assertEquals("0s", ((TextView) screen.findViewById(R.id.progress_value_shoutout)).getText().toString());
        assertEquals(R.drawable.mic, recordIcon());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aMicrophoneThatFailsToPrepareLeavesTheAppRunning() {
        open(true);
        tap(R.id.btn_record_shoutout);
        // A prepare failure leaves the icon at mic and throws nothing out of the click, on either
        // tap.
        assertEquals(R.drawable.mic, recordIcon());
        tap(R.id.btn_record_shoutout);
        assertEquals(R.drawable.mic, recordIcon());
    }

    @Test
    public void leavingTheScreenWhileRecordingStopsItsTimer() throws Exception {
        // Exceptions from any thread, including a timer's, land in crashes instead of ending the
        // run.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            open(true);
            tap(R.id.btn_record_shoutout);
            // Opening another screen replaces the shoutout screen while it records.
            TestApp.open(activity, GlobalAppClass.MENU_ID_ALARM_CLOCK);
            // Gives a timer that outlived the screen time to fire.
            Thread.sleep(1500);
        } finally {
            // Restored even when the test fails, since the handler is global to the JVM.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }
}
