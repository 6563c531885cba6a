/*
 * Tests the alarm clock screen under Robolectric against a local media service stub. Each test
 * starts the stub, launches MainActivity and opens the alarm screen. It then drives the time
 * picker, checkboxes and buttons. It reads back the shadow AlarmManager's scheduled alarms, the
 * "prefs" preferences and the heading text. One test fires the scheduled PendingIntent and a bare
 * broadcast to check which sound AlarmBroadcastReceiver plays.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.weltera.stub.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FragmentAlarmClockTest {

    /**
     * One week in milliseconds: 86,400,000 × 7 = 604,800,000, the interval expected of repeating
     * alarms.
     */
    private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;

    private MediaService stub;
    private MainActivity activity;
    private View screen;
    private SharedPreferences prefs;

    @Before
    public void openAlarmClock() throws Exception {
        // Exact alarms start out allowed; one test turns this off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        stub = TestApp.startStub();
        activity = TestApp.launch(stub);
        screen = TestApp.open(activity, GlobalAppClass.MENU_ID_ALARM_CLOCK).requireView();
        // The same preferences file the screen writes its alarm state into.
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /**
     * Sets the picked time and taps the set button, which schedules from that time.
     */
    private void setAlarm(int hour, int minute) {
        TimePicker picker = screen.findViewById(R.id.createalarm_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        screen.findViewById(R.id.createalarm_btn_set_alarm).performClick();
    }

    /**
     * The alarms currently scheduled with the shadow AlarmManager, read fresh on each call.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private String heading() {
        return ((TextView) screen.findViewById(R.id.createalarm_set_alarm_heading)).getText().toString();
    }

    private CheckBox box(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void oneShotAlarmGoesOffAtTheNextOccurrenceOfThePickedTime() {
        Calendar now = Calendar.getInstance();
        Calendar expected = (Calendar) now.clone();
        // Two minutes ago with seconds and milliseconds zeroed is always earlier than now, so the
        // next occurrence is tomorrow: at 10:15:30, picking 10:13 should fire tomorrow at
        // 10:13:00.
        expected.add(Calendar.MINUTE, -2);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (expected.before(now)) {
            expected.add(Calendar.DAY_OF_YEAR, 1);
        }

        setAlarm(expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE));

        // The picked time is stored in prefs, and a one-shot alarm stores alarmRepeat as false.
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), prefs.getInt("alarmHour", -1));
        assertEquals(expected.get(Calendar.MINUTE), prefs.getInt("alarmMinute", -1));
        assertFalse(prefs.getBoolean("alarmRepeat", true));
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
        // An interval of 0 marks a one-shot alarm rather than a repeating one.
        assertEquals(0, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        // The stub's config enables the custom sound, so its URL travels in the intent.
        assertEquals(stub.baseUrl() + "/alarm.mp3", intent.getStringExtra("alarmCustomSoundUrl"));

        screen.findViewById(R.id.createalarm_btn_cancel_alarm).performClick();
        // With the custom sound disabled, the next alarm's intent must carry no sound extra.
        TestApp.app().enableCustomAlarmSound = false;
        setAlarm(7, 5);
        // The heading uses a 12-hour clock with zero-padded minutes; hour 0 shows as 12 AM and
        // hour 12 as 12 PM.
        assertEquals("Alarm set for: 7:05 AM", heading());
        assertFalse(shadowOf(alarms().get(0).operation).getSavedIntent().hasExtra("alarmCustomSoundUrl"));
        setAlarm(0, 30);
        assertEquals("Alarm set for: 12:30 AM", heading());
        setAlarm(12, 15);
        assertEquals("Alarm set for: 12:15 PM", heading());
    }

    @Test
    public void weeklyAlarmsRepeatEveryWeekOnTheCheckedDays() {
        View weekdays = screen.findViewById(R.id.createalarm_recurring_options);
        // The weekday checkboxes stay hidden until the recurring box is checked.
        assertEquals(View.GONE, weekdays.getVisibility());
        box(R.id.createalarm_recurring).setChecked(true);
        assertEquals(View.VISIBLE, weekdays.getVisibility());
        box(R.id.createalarm_check_mon).setChecked(true);
        box(R.id.createalarm_check_wed).setChecked(true);

        setAlarm(7, 5);

        long now = System.currentTimeMillis();
        Set<Integer> days = new HashSet<>();
        for (ScheduledAlarm alarm : alarms()) {
            // Each checked day's alarm repeats weekly and first fires within the coming week.
            assertEquals(WEEK, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + WEEK);
            Calendar trigger = Calendar.getInstance();
            trigger.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, trigger.get(Calendar.MINUTE));
            days.add(trigger.get(Calendar.DAY_OF_WEEK));
        }
        // The trigger days are exactly Monday and Wednesday.
        assertEquals(Set.of(Calendar.MONDAY, Calendar.WEDNESDAY), days);
        assertTrue(prefs.getBoolean("alarmRepeat", false));
        assertTrue(prefs.getBoolean("alarmRepeatMon", false));
        assertTrue(prefs.getBoolean("alarmRepeatWed", false));
        // Unchecked days leave no key at all, rather than a false value.
        assertFalse(prefs.contains("alarmRepeatTue"));
        // alarmIdSet holds one id per scheduled alarm, here two.
        assertEquals(2, prefs.getStringSet("alarmIdSet", null).size());

        box(R.id.createalarm_check_wed).setChecked(false);
        // Setting again replaces the previous alarms, so only Monday's remains and Wednesday's key
        // is removed.
        setAlarm(8, 0);
        assertEquals(1, alarms().size());
        assertEquals(1, prefs.getStringSet("alarmIdSet", null).size());
        assertFalse(prefs.contains("alarmRepeatWed"));

        box(R.id.createalarm_recurring).setChecked(false);
        assertEquals(View.GONE, weekdays.getVisibility());
    }

    @Test
    public void reopeningRestoresAndCancelClearsEverything() {
        // Schedules a Friday-only weekly alarm, then reopens the screen, so a new view must
        // restore its state from prefs.
        box(R.id.createalarm_recurring).setChecked(true);
        box(R.id.createalarm_check_fri).setChecked(true);
        setAlarm(18, 45);

        screen = TestApp.open(activity, GlobalAppClass.MENU_ID_ALARM_CLOCK).requireView();
        TimePicker picker = screen.findViewById(R.id.createalarm_time_picker);
        assertEquals(18, picker.getHour());
        assertEquals(45, picker.getMinute());
        // 18:45 reads back as 6:45 PM in the heading.
        assertEquals("Alarm set for: 6:45 PM", heading());
        assertTrue(box(R.id.createalarm_recurring).isChecked());
        assertTrue(box(R.id.createalarm_check_fri).isChecked());
        assertFalse(box(R.id.createalarm_check_mon).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.createalarm_recurring_options).getVisibility());

        screen.findViewById(R.id.createalarm_btn_cancel_alarm).performClick();

        assertTrue(alarms().isEmpty());
        // Cancel removes every preference whose key starts with alarm, not just the time.
        assertTrue(prefs.getAll().keySet().stream().noneMatch(key -> key.startsWith("alarm")));
        // The heading and checkboxes return to their unset look.
        assertEquals("Set alarm", heading());
        assertFalse(box(R.id.createalarm_recurring).isChecked());
        assertFalse(box(R.id.createalarm_check_fri).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.createalarm_recurring_options).getVisibility());
    }

    @Test
    public void exactAlarmsNotAllowedSendTheUserToTheSystemSettings() {
        // When exact alarms are refused, setting opens the system screen that asks for the
        // permission and schedules nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        setAlarm(7, 5);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(alarms().isEmpty());

        // Once allowed again, the same tap schedules normally.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        setAlarm(7, 5);
        assertEquals(1, alarms().size());
    }

    @Test
    public void alarmGoingOffPlaysTheCustomSoundElseTheDefaultAlarmSound() throws Exception {
        Uri custom = Uri.parse(stub.baseUrl() + "/alarm.mp3");
        Uri standard = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        for (Uri sound : List.of(custom, standard)) {
            // Registering each sound with a 5000 ms length and no preparation delay lets the
            // shadow player prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        setAlarm(7, 5);
        // Fires the scheduled PendingIntent, whose intent carries the custom sound URL.
        alarms().get(0).operation.send();
        // A bare intent has no alarmCustomSoundUrl extra, so the receiver falls back to the
        // default alarm sound.
        activity.sendBroadcast(new Intent(activity, AlarmBroadcastReceiver.class));
        // Runs the queued broadcasts and the players' prepared callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, players.size());
        // The order follows the two sends above.
        assertEquals(DataSource.toDataSource(activity, custom), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(activity, standard), players.get(1).getDataSource());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }
}
