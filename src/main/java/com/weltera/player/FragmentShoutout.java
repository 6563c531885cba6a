/*
 * Records a short voice message from the microphone into one m4a file in the external cache, plays
 * it back, deletes it, or uploads it with a typed sender name. One record button has two modes
 * kept in btnRecordMode: in "record" taps start and stop a MediaRecorder, and stopping switches to
 * "play", where taps start and stop a MediaPlayer. Delete or a finished upload goes back to
 * "record". A single one-second Timer drives the progress bar and seconds label for whichever is
 * running and ends it at its length. Recording waits for the microphone permission asked for when
 * the view is created, and the upload runs off the UI thread.
 */
package com.weltera.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentShoutout extends Fragment {

    /**
     * The application object, cast in onCreate; it supplies the colors, the upload address, the
     * callsign, the session id and the maximum recording length used below.
     */
    GlobalAppClass appConfig;
    Util util;

    //------- permissions START --------------------//
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * False until onRequestPermissionsResult sees a grant for request code 200; record-mode taps
     * do nothing while it is false.
     */
    private boolean permissionToRecordAccepted = false;
    private String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};
    //------- permissions END --------------------//

    //ui items start
    private TextView label;
    private EditText inputNamelocation;
    private ProgressBar progress;
    private TextView progressValue;
    private ImageButton btnDelete;
    private ImageButton btnRecord;
    private ImageButton btnUpload;
    //ui items end

    //record and play
    private String btnRecordMode = "record";
    /**
     * Only set when permission is granted, so a tap while permission is denied leaves the next
     * tap still starting a recording.
     */
    private boolean shouldStartRecording = true;
    /**
     * Toggled by each play-mode tap; the timer's end and a return to record mode set it back to
     * true so the next tap starts playback.
     */
    private boolean shouldStartPlaying = true;
    /**
     * After startRecording returns, this is non-null only if prepare() succeeded; stopRecording
     * releases and clears it.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null from startPlaying until stopPlaying releases it; setRecordButtonMode and onDestroy
     * test it before stopping.
     */
    private MediaPlayer player = null;
    /**
     * Static, so every instance shares one path, and each recording overwrites the file that
     * playback, delete and upload all read.
     */
    private static String shoutoutFileName;

    //timer
    private Timer timer;
    /**
     * Only one timer runs at a time: startTimer cancels the previous one, and both stop methods
     * cancel it.
     */
    private TimerTask timerTask;

    //uploading
    private Thread requestThread;


    public FragmentShoutout() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless the application class is GlobalAppClass.
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();

        util = new Util(getContext());

        // The path is rebuilt on each creation and always gets the same fixed name in the external
        // cache directory.
        shoutoutFileName = getContext().getExternalCacheDir().getAbsolutePath();
        shoutoutFileName += "/shoutout.m4a";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shoutout, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Before the views are bound, the host activity, which must be a MainActivity for the
        // cast, is told to stop its playback, and the microphone permission is requested; the
        // answer arrives later in onRequestPermissionsResult, so recording is unavailable until
        // then.
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity) getActivity()).stopPlayback();

        //permissions
        requestPermissions(recordPermissions, REQUEST_RECORD_AUDIO_PERMISSION);

        //populate UI items start
        label = view.findViewById(R.id.label_shoutout);
        inputNamelocation = view.findViewById(R.id.input_namelocation_shoutout);

        progress = view.findViewById(R.id.progress_shoutout);
        progressValue = view.findViewById(R.id.progress_value_shoutout);

        btnDelete = view.findViewById(R.id.btn_delete_shoutout);
        btnRecord = view.findViewById(R.id.btn_record_shoutout);
        btnUpload = view.findViewById(R.id.btn_upload_shoutout);
        //populate UI items end

        //set colors
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // Config colors hold hex digits without the leading '#', so "#" is prepended; for example
        // "1A2B3C" becomes "#1A2B3C". Color.parseColor throws IllegalArgumentException for text it
        // cannot parse.
        inputNamelocation.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));

        btnDelete.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        btnRecord.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        btnUpload.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));

        // The progress bar tint uses the same transport color as the buttons and the seconds
        // label.
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
        progressValue.setTextColor(Color.parseColor("#" + appConfig.colors.transport));

        //set listeners

        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A missing file is skipped and a failed delete is only logged; the progress
                // display and button mode reset either way.
                File file = new File(shoutoutFileName);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(appConfig.DEBUG_TAG, "Shoutout file deleted");
                    } else {
                        Log.d(appConfig.DEBUG_TAG, "Shoutout file NOT deleted");
                    }
                }

                progress.setProgress(0);
                progressValue.setText("0s");

                setRecordButtonMode("record");
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any btnRecordMode value other than "record" or "play" makes a tap do nothing.
                if (btnRecordMode.equals("record")) {
                    if (permissionToRecordAccepted) {
                        // A recorder exists only while recording, so taps go start, stop, start,
                        // and a start that failed leaves the next tap starting again.
                        // stopRecording also switches the button to play mode.
                        onRecord(shouldStartRecording);
                        shouldStartRecording = recorder == null;
                    }
                } else if (btnRecordMode.equals("play")) {
                    onPlay(shouldStartPlaying);
                    // Taps alternate start and stop, e.g. start, stop, start for three taps,
                    // unless the timer ended playback in between and reset the flag to true.
                    shouldStartPlaying = !shouldStartPlaying;
                }
            }
        });

        btnUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty name field shows the name-required alert instead of uploading.
                if (inputNamelocation.getText().length() > 0) {
                    String senderName = inputNamelocation.getText().toString();
                    // uploadAudio joins its worker thread, so it runs on a thread of its own, and
                    // the result is shown on the UI thread through the button. A button whose
                    // screen has closed never runs it.
                    new Thread(() -> {
                        String response = uploadAudio(senderName);
                        v.post(() -> {
                            // uploadAudio returns null when the request threw an IOException,
                            // which shows the same error alert as a failed upload.
                            if (response != null) {
                                // Success is judged only by the substring "success" anywhere in
                                // the response text.
                                if (response.contains("success")) {
                                    util.showAlert(getContext(), getString(R.string.thanks), getString(R.string.shoutout_success));
                                } else {
                                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                                }
                            } else {
                                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                            }
                            // Back to record mode; a playback still running is stopped there.
                            setRecordButtonMode("record");
                        });
                    }).start();
                } else {
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_namelocation_required));
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends a recording or playback still running, and its timer.
        stopRecording();
        // stopRecording checks for a recorder itself, but stopPlaying does not, so playback is
        // stopped only when a player exists.
        if (player != null) {
            stopPlaying();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An interrupted request gives an empty grantResults array, which counts as denied.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }

        if (!permissionToRecordAccepted) {
            util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_permission_denied_message));
        }

    }

    /**
     * Called with shouldStartRecording, which the click handler recomputes from recorder after
     * each call.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // A new player is made for each start, and prepare() runs synchronously on the calling UI
        // thread.
        player = new MediaPlayer();
        try {
            player.setDataSource(shoutoutFileName);
            player.prepare();
            player.start();
            // getDuration() is in milliseconds and integer division drops the fraction: 7800 ms
            // gives 7, so the timer ends playback at its 7s tick; a clip under one second gives 0
            // and ends at the first tick.
            startTimer(player.getDuration() / 1000);

            //update UI
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle, null));


        } catch (IOException e) {
            // On failure no timer starts and the button icon is left as it was.
            e.printStackTrace();
            Log.e(appConfig.DEBUG_TAG, "Player prepare() failed");
        }
    }

    private void stopPlaying() {
        // This assumes a player exists. The timer and the button call it only after startPlaying,
        // the other callers only while a player exists.
        player.release();
        // Clearing it lets setRecordButtonMode and onDestroy see that nothing is playing.
        player = null;

        //update UI
        btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle, null));

        //turn off timer
        if (timer != null) {
            // cancel() stops future ticks; purge() drops the cancelled task from the timer's
            // queue.
            timer.cancel();
            timer.purge();
        }
    }

    private void startRecording() {
        // MediaRecorder needs the audio source before the output format, and the encoder and
        // output file after it, all before prepare().
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // AAC at 32000 bit/s and 44100 Hz in an MPEG-4 container, matching the .m4a name.
        recorder.setAudioEncodingBitRate(32000);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(shoutoutFileName);

        try {
            // After a successful prepare the icon changes, recording starts and the timer runs for
            // shoutoutMaxDuration / 1000 seconds; with 30000 ms that is 30, so the tick showing
            // 30s stops the recording.
            recorder.prepare();

            //update UI
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle, null));

            // Recording starts only after a successful prepare().
            recorder.start();

            //fire a timer to show progress
            startTimer(appConfig.shoutoutMaxDuration / 1000);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(appConfig.DEBUG_TAG, "Recorder prepare() failed");
            // Releasing and clearing on failure makes the click handler's recorder == null test
            // true, so the next tap tries again.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        // Also called from onDestroy, so a missing recorder is allowed; then only the timer and
        // button mode change.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        //turn off timer
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Runs even when no recorder existed, so onDestroy also leaves the button in play mode.
        setRecordButtonMode("play");

    }

    public String uploadAudio(String senderName) {
        // A one-element array lets the worker lambda hand back its result, since captured locals
        // must be effectively final.
        final String[] response = new String[1];

        // A request thread left from an earlier call is interrupted and dropped before the new one
        // starts.
        if (requestThread != null) {
            requestThread.interrupt();
            requestThread = null;
        }

        requestThread = new Thread(() -> {

            //the recorded shoutout
            File file = new File(shoutoutFileName);

            MultipartUtility multipart = null;
            try {

                // The form goes to appConfig.urls.shoutout with UTF-8 text fields for callsign,
                // session id and sender name, plus the recorded file as part "file".
                multipart = new MultipartUtility(appConfig.urls.shoutout, "UTF-8");

                multipart.addFormField("stationCallsign", appConfig.callSign);
                multipart.addFormField("playSessionId", appConfig.playSessionId);
                multipart.addFormField("senderName", senderName);

                //add a file part
                multipart.addFilePart("file", file);

                // finish() returns the server's response text; on IOException response[0] stays
                // null.
                response[0] = multipart.finish();
                Log.d(appConfig.DEBUG_TAG, "Shoutout upload response = " + response[0]);

            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        requestThread.start();

        try {
            // The caller blocks until the upload ends; if the calling thread is interrupted, join
            // throws, the exception is printed, and the current, possibly null, response is
            // returned.
            requestThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response[0];
    }

    private void setRecordButtonMode(String mode) {
        // Leaving play mode ends a playback still running, so its timer can't stop a recording.
        if (mode.equals("record") && player != null) {
            stopPlaying();
            // Reset so that the first tap the next time play mode is entered starts playback.
            shouldStartPlaying = true;
        }
        btnRecordMode = mode;

        if (mode.equals("play")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle, null));
        } else if (mode.equals("record")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.mic, null));
        }
    }

    /**
     * Ticks once per second from zero, updating the bar and label on the UI thread, and at the
     * tick equal to seconds stops whatever btnRecordMode says is running.
     */
    private void startTimer(int seconds) {

        //cancel an existing timer
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Elapsed whole seconds, kept in an array so the inner Runnable can increment it; it is
        // read and changed only on the UI thread.
        final int[] timerProgress = {0};

        //setup timer
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // Timer runs its task on its own background thread, so each tick moves to the UI
                // thread before touching views.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String prog = timerProgress[0] + "s";

                        // Percentage of seconds elapsed, animated; with seconds = 30, tick 15
                        // gives 50.
                        progress.setProgress((int) (timerProgress[0] * 100.0f / seconds), true);
                        progressValue.setText(prog);
                        // Stuff that updates the UI
                        if (timerProgress[0] >= seconds) {
                            // Stopping by itself, so the next tap starts again, as after a stop tap.
                            if (btnRecordMode.equals("record")) {
                                stopRecording();
                                shouldStartRecording = true;
                            } else if (btnRecordMode.equals("play")) {
                                stopPlaying();
                                shouldStartPlaying = true;
                            }
                        }

                        // Incremented after the end check, so the label shows 0s up to seconds;
                        // the timer is scheduled below to run at once and then every 1000 ms.
                        timerProgress[0]++;
                    }
                });

            }
        };

        //execute the timer immediately; hit every 1000 ms
        timer.scheduleAtFixedRate(timerTask, 0, 1000);

    }

}
