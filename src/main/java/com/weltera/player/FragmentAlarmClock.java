/*
 * Lets the user pick an alarm time, optionally limited to chosen weekdays, and schedules
 * broadcasts to AlarmBroadcastReceiver through AlarmManager. Scheduling first cancels every alarm
 * whose request code is stored under "alarmIdSet" in the "prefs" file. It then creates one alarm
 * per chosen weekday, or a single one-shot alarm, each with a fresh random request code added to
 * that set. The same file keeps the chosen hour, minute and day flags, which onViewCreated reads
 * back to refill the picker, checkboxes and heading. Cancelling rebuilds a matching PendingIntent
 * for each stored code, cancels it and clears all of these keys.
 */
package com.weltera.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Fields are filled in onCreate and onViewCreated. The click handlers, doScheduleAlarm and
 * scheduleAlarm all read them, so they rely on the view having been created first.
 */
public class FragmentAlarmClock extends Fragment {

    /**
     * Application object, cast from the activity's application context. It supplies the theme
     * colour strings, the debug log tag and the custom alarm sound settings read when scheduling.
     */
    private GlobalAppClass appConfig;
    private Util util;
    /**
     * Private preferences file "prefs", shared by the click handlers, doScheduleAlarm and
     * scheduleAlarm. It holds alarm IDs as decimal strings plus the last chosen time and weekday
     * flags.
     */
    SharedPreferences sharedPrefs;

    private TextView setAlarmHeading;
    private Button btnScheduleAlarm;
    private Button btnCancelAlarm;
    private TimePicker timePicker;
    private CheckBox recurring;
    private CheckBox recurringMon;
    private CheckBox recurringTue;
    private CheckBox recurringWed;
    private CheckBox recurringThu;
    private CheckBox recurringFri;
    private CheckBox recurringSat;
    private CheckBox recurringSun;
    /**
     * Container for the seven weekday boxes; it is shown only while the repeat box is checked.
     */
    private LinearLayout recurringOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_clock, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be GlobalAppClass; otherwise a
        // ClassCastException is thrown here.
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(this.getContext());
        // Opened here, before onViewCreated, because the restore code at the end of onViewCreated
        // reads it.
        sharedPrefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setAlarmHeading = view.findViewById(R.id.createalarm_set_alarm_heading);
        recurring = view.findViewById(R.id.createalarm_recurring);
        recurringMon = view.findViewById(R.id.createalarm_check_mon);
        recurringTue = view.findViewById(R.id.createalarm_check_tue);
        recurringWed = view.findViewById(R.id.createalarm_check_wed);
        recurringThu = view.findViewById(R.id.createalarm_check_thu);
        recurringFri = view.findViewById(R.id.createalarm_check_fri);
        recurringSat = view.findViewById(R.id.createalarm_check_sat);
        recurringSun = view.findViewById(R.id.createalarm_check_sun);
        recurringOptions =  view.findViewById(R.id.createalarm_recurring_options);
        btnScheduleAlarm = view.findViewById(R.id.createalarm_btn_set_alarm);
        btnCancelAlarm = view.findViewById(R.id.createalarm_btn_cancel_alarm);
        timePicker = view.findViewById(R.id.createalarm_time_picker);

        // Colour values are stored without the leading '#', so it is prepended. Color.parseColor
        // throws IllegalArgumentException if the result is not a valid #RRGGBB or #AARRGGBB
        // string.
        setAlarmHeading.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurring.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurring.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringMon.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringMon.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringTue.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringTue.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringWed.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringWed.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringThu.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringThu.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringFri.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringFri.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringSat.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringSat.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        recurringSun.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringSun.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.main)));
        btnScheduleAlarm.setBackgroundColor(Color.parseColor("#" + appConfig.colors.transport));
        btnScheduleAlarm.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnCancelAlarm.setBackgroundColor(Color.parseColor("#" + appConfig.colors.transport));
        btnCancelAlarm.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        timePicker.setBackgroundColor(Color.parseColor("#" + appConfig.colors.transport));

        // Registered before the saved state is restored below. Restoring a checked repeat box
        // therefore also fires this listener and reveals the weekday panel.
        recurring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    recurringOptions.setVisibility(View.VISIBLE);
                } else {
                    recurringOptions.setVisibility(View.GONE);
                }
            }
        });

        btnScheduleAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check applies only on API 31 and above; older versions schedule directly.
                // Exact alarms are allowed by USE_EXACT_ALARM from API 33 and by
                // SCHEDULE_EXACT_ALARM on 31 and 32. Neither is asked for at runtime: the user
                // allows the latter in the system settings, then taps again.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The check runs on every tap. Once the user has granted access in settings,
                    // the next tap schedules without opening settings again.
                    if (!((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                        Log.d("test", "foo request perms");
                        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName())));
                    } else {
                        // Can schedule exact alarms.
                        doScheduleAlarm();
                    }
                } else {
                    doScheduleAlarm();
                }
            }
        });

        btnCancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

                Set<String> alarmPIDs;
                // getStringSet is given null as its default, so this contains check keeps the
                // iterator from running on null when nothing was ever scheduled.
                if (sharedPrefs.contains("alarmIdSet")) {
                    alarmPIDs = sharedPrefs.getStringSet("alarmIdSet", null);

                    // Cancel the alarms
                    Iterator<String> iter = alarmPIDs.iterator();
                    while (iter.hasNext()) {
                        String pid = iter.next();
                        // A PendingIntent matches a scheduled one when its request code and the
                        // Intent's filter fields (component, package, action, data, categories)
                        // agree. Extras are ignored, so this bare intent also cancels alarms
                        // created with the custom sound extra.
                        Intent alarmIntent = new Intent(getContext(), AlarmBroadcastReceiver.class);
                        alarmIntent.setPackage(getContext().getPackageName());
                        // IDs were written with String.valueOf on a non-negative int, so parseInt
                        // reads back the exact request code used when scheduling.
                        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getContext(), Integer.parseInt(pid), alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                        alarmMgr.cancel(alarmPendingIntent);
                        Log.d(appConfig.DEBUG_TAG, "Removed alarm ID: " + pid);
                    }
                }

                // Runs even when no IDs were stored, so the saved time and weekday flags are
                // cleared in every case.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove("alarmIdSet");
                editor.remove("alarmHour");
                editor.remove("alarmMinute");
                editor.remove("alarmRepeat");
                editor.remove("alarmRepeatMon");
                editor.remove("alarmRepeatTue");
                editor.remove("alarmRepeatWed");
                editor.remove("alarmRepeatThu");
                editor.remove("alarmRepeatFri");
                editor.remove("alarmRepeatSat");
                editor.remove("alarmRepeatSun");
                editor.apply();

                setAlarmHeading.setText(getString(R.string.set_alarm));
                // Unchecking the repeat box also fires its listener, which hides the panel. The
                // time picker keeps its current value.
                recurring.setChecked(false);
                recurringMon.setChecked(false);
                recurringTue.setChecked(false);
                recurringWed.setChecked(false);
                recurringThu.setChecked(false);
                recurringFri.setChecked(false);
                recurringSat.setChecked(false);
                recurringSun.setChecked(false);
                recurringOptions.setVisibility(View.GONE);
            }
        });

        // doScheduleAlarm writes both keys together and the cancel handler removes both together,
        // so either both exist or neither does.
        if (sharedPrefs.contains("alarmHour") && sharedPrefs.contains("alarmMinute")) {
            int alarmHour = sharedPrefs.getInt("alarmHour", 0);
            int alarmMinute = sharedPrefs.getInt("alarmMinute", 0);
            timePicker.setHour(alarmHour);
            timePicker.setMinute(alarmMinute);
            // 12-hour format: hour 0 gives "12:.. AM", hour 12 gives "12:.. PM", and hour 13 with
            // minute 5 gives "1:05 PM". Minutes below 10 get a leading zero.
            String alarmTitle =  "Alarm set for: " + ((alarmHour % 12 == 0 ? "12": alarmHour % 12)) + ":" + (alarmMinute > 9 ? alarmMinute : "0" + alarmMinute) + " " + ((alarmHour >= 12) ? "PM" : "AM");
            setAlarmHeading.setText(alarmTitle);
        }

        // A missing key leaves the box in its layout default.
        if (sharedPrefs.contains("alarmRepeat")) {
            recurring.setChecked(sharedPrefs.getBoolean("alarmRepeat", false));
        }

        // doScheduleAlarm stores only checked weekdays and removes the others, so a key present
        // here normally holds true.
        if (sharedPrefs.contains("alarmRepeatMon")) {
            recurringMon.setChecked(sharedPrefs.getBoolean("alarmRepeatMon", false));
        }

        if (sharedPrefs.contains("alarmRepeatTue")) {
            recurringTue.setChecked(sharedPrefs.getBoolean("alarmRepeatTue", false));
        }

        if (sharedPrefs.contains("alarmRepeatWed")) {
            recurringWed.setChecked(sharedPrefs.getBoolean("alarmRepeatWed", false));
        }

        if (sharedPrefs.contains("alarmRepeatThu")) {
            recurringThu.setChecked(sharedPrefs.getBoolean("alarmRepeatThu", false));
        }

        if (sharedPrefs.contains("alarmRepeatFri")) {
            recurringFri.setChecked(sharedPrefs.getBoolean("alarmRepeatFri", false));
        }

        if (sharedPrefs.contains("alarmRepeatSat")) {
            recurringSat.setChecked(sharedPrefs.getBoolean("alarmRepeatSat", false));
        }

        if (sharedPrefs.contains("alarmRepeatSun")) {
            recurringSun.setChecked(sharedPrefs.getBoolean("alarmRepeatSun", false));
        }
    }

    /**
     * Called from the schedule button once the exact-alarm check has passed, or directly below API
     * 31. It reads the picker and checkboxes, updates the heading, replaces the stored alarms and
     * saves the choice.
     */
    private void doScheduleAlarm() {
        int alarmHour = timePicker.getHour();
        int alarmMinute = timePicker.getMinute();
        String alarmTitle =  "Alarm set for: " + ((alarmHour % 12 == 0 ? "12": alarmHour % 12)) + ":" + (alarmMinute > 9 ? alarmMinute : "0" + alarmMinute) + " " + ((alarmHour >= 12) ? "PM" : "AM");
        setAlarmHeading.setText(alarmTitle);

        // The new choice replaces the alarms set before, so those are cancelled and their IDs
        // dropped first.
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Iterates the stored set without changing it. The empty default makes the loop a no-op
        // when nothing was scheduled.
        for (String pid : sharedPrefs.getStringSet("alarmIdSet", new HashSet<>())) {
            Intent alarmIntent = new Intent(getContext(), AlarmBroadcastReceiver.class);
            alarmIntent.setPackage(getContext().getPackageName());
            alarmMgr.cancel(PendingIntent.getBroadcast(getContext(), Integer.parseInt(pid), alarmIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        // apply updates the in-memory preferences at once, so the scheduleAlarm calls below
        // already see no "alarmIdSet" and start a fresh set. Removing it after them would drop the
        // new IDs.
        sharedPrefs.edit().remove("alarmIdSet").apply();

        // This editor never touches "alarmIdSet". Applying it at the end therefore does not
        // overwrite the IDs each scheduleAlarm call has stored through its own editor.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("alarmHour", timePicker.getHour());
        editor.putInt("alarmMinute", timePicker.getMinute());
        editor.putBoolean("alarmRepeat", recurring.isChecked());
        // Weekdays left unchecked lose their saved flag; a checked one is put back below.
        editor.remove("alarmRepeatMon");
        editor.remove("alarmRepeatTue");
        editor.remove("alarmRepeatWed");
        editor.remove("alarmRepeatThu");
        editor.remove("alarmRepeatFri");
        editor.remove("alarmRepeatSat");
        editor.remove("alarmRepeatSun");

        // With repeat on but no weekday ticked, no scheduleAlarm call is made, though the time and
        // heading are still saved and shown.
        if (recurring.isChecked()) {
            if (recurringMon.isChecked()) {
                editor.putBoolean("alarmRepeatMon", true);
                // Calendar day constants run from SUNDAY = 1 to SATURDAY = 7, so none is 0, which
                // scheduleAlarm reserves for a one-shot alarm.
                scheduleAlarm(Calendar.MONDAY);
            }
            if (recurringTue.isChecked()) {
                editor.putBoolean("alarmRepeatTue", true);
                scheduleAlarm(Calendar.TUESDAY);
            }
            if (recurringWed.isChecked()) {
                editor.putBoolean("alarmRepeatWed", true);
                scheduleAlarm(Calendar.WEDNESDAY);
            }
            if (recurringThu.isChecked()) {
                editor.putBoolean("alarmRepeatThu", true);
                scheduleAlarm(Calendar.THURSDAY);
            }
            if (recurringFri.isChecked()) {
                editor.putBoolean("alarmRepeatFri", true);
                scheduleAlarm(Calendar.FRIDAY);
            }
            if (recurringSat.isChecked()) {
                editor.putBoolean("alarmRepeatSat", true);
                scheduleAlarm(Calendar.SATURDAY);
            }
            if (recurringSun.isChecked()) {
                editor.putBoolean("alarmRepeatSun", true);
                scheduleAlarm(Calendar.SUNDAY);
            }
        } else {
            // Day 0 asks scheduleAlarm for a single exact alarm at the next occurrence of the
            // chosen time.
            scheduleAlarm(0);
        }
        editor.apply();
    }

    /**
     * day is a Calendar DAY_OF_WEEK value for a weekly alarm, or 0 for a one-shot. Each call
     * schedules one alarm under a new random request code and adds that code to the stored set.
     */
    private void scheduleAlarm(int day) {
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the ID is non-negative and fits
        // the int request code of PendingIntent.getBroadcast.
        int alarmID = new Random().nextInt(Integer.MAX_VALUE);
        Set<String> alarmPIDs = new HashSet<>();
        // IDs already stored in this scheduling pass are kept, so scheduling Mon and Wed leaves two
        // IDs in the set.
        if (sharedPrefs.contains("alarmIdSet")) {
            // Copy, since the set returned by SharedPreferences must not be modified
            alarmPIDs = new HashSet<>(sharedPrefs.getStringSet("alarmIdSet", new HashSet<>()));
        }
        // Stored as a decimal string because SharedPreferences sets hold only strings.
        alarmPIDs.add(String.valueOf(alarmID));
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putStringSet("alarmIdSet", alarmPIDs);
        editor.apply();

        // Set the alarm time
        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();
        // Starts from the current date and time in the default time zone. The fields set below
        // replace the weekday and time of day.
        Calendar alarmTime = Calendar.getInstance();
        if (day != 0) {
            // Moves the date to the given weekday within the current calendar week, which may lie
            // in the past. For example, on a Wednesday, MONDAY gives the Monday two days ago, so
            // the check below adds a week.
            alarmTime.set(Calendar.DAY_OF_WEEK, day);
        }
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        // A moment that has already passed moves on to its next occurrence: tomorrow for a one-shot
        // alarm, next week for a weekday alarm.
        if (alarmTime.before(Calendar.getInstance())) {
            // Example: at 22:00, a one-shot for 07:00 first lands on 07:00 today, which has
            // passed, so it becomes 07:00 tomorrow.
            alarmTime.add(day != 0 ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_YEAR, 1);
        }

        // Schedule the alarm intent
        Intent alarmIntent = new Intent(getContext(), AlarmBroadcastReceiver.class);
        alarmIntent.setPackage(getContext().getPackageName());
        if (appConfig.enableCustomAlarmSound) {
            alarmIntent.putExtra("alarmCustomSoundUrl", appConfig.urls.customAlarmSound);
        }
        // The random ID as request code keeps each day's PendingIntent distinct. With one shared
        // code, the weekday intents would match and each later alarm would replace the earlier
        // one. FLAG_IMMUTABLE sets the mutability flag that API 31 and above require.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getContext(), alarmID, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Weekday alarms repeat every week from the first trigger. One-shot alarms are exact and
        // may fire while the device is idle.
        if (day != 0) {
            // INTERVAL_DAY * 7 is 604,800,000 ms, one week. RTC_WAKEUP uses wall-clock time and
            // wakes the device. Repeating alarms may be delivered inexactly on current Android
            // versions.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, alarmPendingIntent);
        } else {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmPendingIntent);
        }
        Log.d(appConfig.DEBUG_TAG, "Set alarm ID: " + alarmID);
    }
}
