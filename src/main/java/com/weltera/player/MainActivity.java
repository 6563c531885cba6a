/*
 * A background thread fetches a JSON config and copies its values into the shared application
 * object. It then hands over to the UI thread. There the menu list is built from the enabled
 * features and the options menu is redrawn from it. The live stream starts if the config names
 * one. Choosing a menu entry swaps the matching screen into the container. A failed load shows a
 * sorry alert, and the menu list stays unset.
 */
package com.weltera.player;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The launcher screen: loads the station config, offers the enabled screens as menu entries, shows
 * the one picked and plays the live stream.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The shared application object: loadConfig fills it on the background thread before
     * onConfigLoaded reads it on the UI thread.
     */
    private GlobalAppClass appConfig;
    private Util util;
    /**
     * The live stream's player; null until startPlayback runs, and again after stopPlayback.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(this);

        // A launch extra "configUrl" points the app at another media service than the one in Urls.
        String configUrl = getIntent().getStringExtra("configUrl");

        // Network access must stay off the UI thread, so the load runs here and both outcomes are
        // posted back with runOnUiThread.
        new Thread(() -> {
            try {
                // A malformed configUrl throws MalformedURLException, which is an IOException, so
                // it also ends in the alert.
                loadConfig(configUrl != null ? new URL(configUrl) : appConfig.urls.config);
                runOnUiThread(this::onConfigLoaded);
            } catch (IOException | JSONException e) {
                Log.e(appConfig.DEBUG_TAG, "Config could not be loaded", e);
                runOnUiThread(() -> util.showAlert(this, getString(R.string.sorry), getString(R.string.sorry_error)));
            }
        }).start();
    }

    /**
     * Reads the config, a JSON object whose keys are named after the GlobalAppClass fields.
     */
    private void loadConfig(URL url) throws IOException, JSONException {
        JSONObject config;
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            config = new JSONObject(scanner.useDelimiter("\\A").next());
        }

        JSONObject colorsConfig = config.getJSONObject("colors");
        Colors colors = new Colors();
        colors.main = colorsConfig.getString("main");
        colors.transport = colorsConfig.getString("transport");
        colors.uiText = colorsConfig.getString("uiText");
        appConfig.colors = colors;

        // getString, getInt and getBoolean throw JSONException for a missing key, which onCreate
        // turns into the alert.
        appConfig.callSign = config.getString("callSign");
        appConfig.playSessionId = config.getString("playSessionId");
        appConfig.shoutoutMaxDuration = config.getInt("shoutoutMaxDuration");
        appConfig.enableAlarmClock = config.getBoolean("enableAlarmClock");
        appConfig.enableShoutout = config.getBoolean("enableShoutout");
        appConfig.enableCustomAlarmSound = config.getBoolean("enableCustomAlarmSound");

        JSONObject urlsConfig = config.getJSONObject("urls");
        // optString gives an empty string when the key is absent, which onConfigLoaded takes as no
        // live stream.
        appConfig.urls.liveStream = urlsConfig.optString("liveStream");
        appConfig.urls.shoutout = urlsConfig.getString("shoutout");
        // Unlike liveStream, an absent customAlarmSound becomes null rather than an empty string.
        appConfig.urls.customAlarmSound = urlsConfig.optString("customAlarmSound", null);
    }

    private void onConfigLoaded() {
        // A new list each time, so a repeated load does not add duplicate entries.
        appConfig.menuList = new ArrayList<>();
        if (appConfig.enableAlarmClock) {
            appConfig.menuList.add(new GlobalAppClass.MenuItem(Menu.NONE, GlobalAppClass.MENU_ID_ALARM_CLOCK, getString(R.string.alarm_clock), 0));
        }
        if (appConfig.enableShoutout) {
            appConfig.menuList.add(new GlobalAppClass.MenuItem(Menu.NONE, GlobalAppClass.MENU_ID_SHOUTOUT, getString(R.string.shoutout), 0));
        }
        // Makes the framework call onCreateOptionsMenu again, now with the filled list.
        invalidateOptionsMenu();

        if (!appConfig.urls.liveStream.isEmpty()) {
            startPlayback(appConfig.urls.liveStream);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu can be built before the config arrives; it then stays empty until
        // invalidateOptionsMenu.
        if (appConfig.menuList != null) {
            for (GlobalAppClass.MenuItem item : appConfig.menuList) {
                menu.add(item.groupId, item.id, Menu.NONE, item.label);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == GlobalAppClass.MENU_ID_ALARM_CLOCK) {
            showScreen(new FragmentAlarmClock());
        } else if (item.getItemId() == GlobalAppClass.MENU_ID_SHOUTOUT) {
            showScreen(new FragmentShoutout());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showScreen(Fragment screen) {
        // replace removes whatever screen the container holds, so only one is shown at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
    }

    private void startPlayback(String url) {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(appConfig.DEBUG_TAG, "Live stream could not be played: " + url, e);
            // Releases the half-set-up player and clears the field.
            stopPlayback();
        }
    }

    /**
     * Stops and releases the live stream's player; does nothing when nothing plays.
     */
    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
