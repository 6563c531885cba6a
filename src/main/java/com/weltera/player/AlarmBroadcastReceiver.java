/*
 * Plays an alarm sound for each broadcast it receives: the URL in the "alarmCustomSoundUrl" extra
 * when present, else the device's default alarm sound. Each broadcast gets its own MediaPlayer.
 * The player is prepared asynchronously, so onReceive returns at once. It starts itself when ready
 * and releases itself when the sound ends.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Receives the alarms that FragmentAlarmClock schedules and plays the alarm sound: the station's
 * custom sound when the intent carries its URL, else the phone's default alarm sound.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String customSoundUrl = intent.getStringExtra("alarmCustomSoundUrl");
        Uri sound = customSoundUrl != null
                ? Uri.parse(customSoundUrl)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(MediaPlayer::release);
        try {
            player.setDataSource(context, sound);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("CIRRUSDEBUG", "Alarm sound could not be played: " + sound, e);
            // Released here, since a player whose data source failed never reaches completion and
            // so never releases itself.
            player.release();
        }
    }
}
