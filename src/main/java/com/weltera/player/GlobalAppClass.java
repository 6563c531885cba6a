/*
 * Process-wide holder of configuration and state: other code reads and writes its public fields,
 * as the shoutout screen does through the application context. On start it creates the Urls set,
 * loads or creates a device UUID kept in private shared preferences, and starts OneSignal. Ten
 * seconds later it removes the OneSignal external user id and sets it to that UUID. The integer
 * constants give menu entries fixed ids and id ranges, and MenuItem holds one entry's group, id,
 * label and icon.
 */
package com.weltera.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class GlobalAppClass extends Application {

    //used for debugging and printing debug logs to the console
    public final String DEBUG_TAG = "CIRRUSDEBUG";

    //ONESIGNAL IDS
    private final static String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    //constants
    public static final int MENU_ID_HOME = 900;
    /**
     * The fixed menu ids run in steps of one from MENU_ID_HOME at 900 up to 920, one per built-in
     * entry.
     */
    public static final int MENU_ID_SONG_HISTORY = 901;
    public static final int MENU_ID_SONG_ALERTS = 902;
    public static final int MENU_ID_SHOUTOUT = 903;
    public static final int MENU_ID_SONG_REQUEST = 904;
    public static final int MENU_ID_PODCAST = 905;
    public static final int MENU_ID_INFO_CONTACT = 906;
    public static final int MENU_ID_OTHER_STATIONS = 907;
    public static final int MENU_ID_FACEBOOK = 908;
    public static final int MENU_ID_INSTAGRAM = 909;
    public static final int MENU_ID_THREADS = 910;
    public static final int MENU_ID_TWITTER = 911;
    public static final int MENU_ID_YOUTUBE = 912;
    public static final int MENU_ID_NEWS = 913;
    public static final int MENU_ID_SPORTS = 914;
    public static final int MENU_ID_ENTERTAINMENT = 915;
    public static final int MENU_ID_ALARM_CLOCK = 916;
    public static final int MENU_ID_SLEEP_TIMER = 917;
    public static final int MENU_ID_SHARE = 918;
    public static final int MENU_ID_PRIVACY = 919;
    public static final int MENU_ID_EXIT = 920;

    /**
     * Bounds of a separate id range, 1000 to 1020, kept clear of the fixed ids in the 900s.
     */
    public static final int MENU_ID_POLLING_BLOCK_START = 1000;
    public static final int MENU_ID_POLLING_BLOCK_END = 1020;

    /**
     * Bounds of a further range, 2000 to 2999, kept clear of both ranges above.
     */
    public static final int MENU_ID_CUSTOM_BLOCK_START = 2000;
    public static final int MENU_ID_CUSTOM_BLOCK_END = 2999;


    //ui-config
    public Colors colors;
    public List<MenuItem> menuList;
    public ArrayList<ListenerPoll> listenerPolls;
    public int currentPoll;
    public List<Map<String, String>> customMenuItems;
    public String streamStartMode;
    public Double curLat;
    public Double curLon;
    /**
     * Boolean wrappers; those without an initializer, such as the enable flags below, are null
     * until set, and unboxing a null into a boolean throws NullPointerException.
     */
    public Boolean isInCarMode = false;
    public Boolean isInBackup = false;
    public String deviceType = "p";
    public String deviceOrientation = "p";
    public String stationSlogan = "";
    public Double splashDisplayTime = 0.0;

    //media
    public String callSign;
    public String initialCallSign;
    public String brandText;
    public String playSessionId;
    public String authToken;
    public String deviceUuid;
    public Boolean userIsLoggedIn = false;
    public String currentStreamMode = "";
    public Boolean enableStream = true;

    //drawables
    public Drawable albumArtDefaultDrawable;

    //alerts
    public ArrayList<SongAlertItem> currentSongAlerts;
    public String songAlertsPrefix_en;
    public String songAlertsPrefix_es;

    //feature activation bools
    public Boolean enableAlbumArt;
    public Boolean enableAlbumArtUnderAd = true;
    public Boolean enableSongAlerts;
    public Boolean enableSongRequest;
    public Boolean enableShoutout;
    public Boolean enableAppStoreLinkShare;
    public Boolean enableMediaRating;
    public Boolean enableAlarmClock;
    public Boolean enableSleepTimer;
    public Boolean enableAccessControl;
    public Boolean enableDemographics;
    public Boolean enableCustomAlarmSound;

    //misc
    public String stationInfo;
    public String currentFilePlaying;
    /**
     * In milliseconds, as FragmentShoutout divides it by 1000; left at 0, the recording timer
     * stops the recording at its first tick.
     */
    public int shoutoutMaxDuration;
    public String liveStreamMenuTitle;
    public Boolean didSendMediaRating = false;
    public String podcastViewTitle;
    public ArrayList<PodcastChannel> podcasts;
    public ArrayList<Station> stations;
    public String otherStationsTitle;
    public Boolean showStationMenuFirst;
    public Boolean persistSongInfo = false;
    /**
     * A Long holding 0, written with a lower-case l suffix.
     */
    public Long metadataUpdateOffset = 0l;

    public Boolean isSleepTimerRunning = false;
    public Boolean podcastAutoStart = false;
    public Boolean hasHostedPodcasts = false;
    public int podcastLimitAuto = 50;

    //ad configuration
    public Advertising ads;

    /**
     * These request codes differ from each other and from the shoutout screen's 200, so permission
     * results can be told apart.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 789;
    public static final int LOCATION_REQUEST_CODE = 456;

    //urls
    public Urls urls;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(DEBUG_TAG, "GlobalAppClass onCreate");

        // Created first so urls is non-null for any later code.
        urls = new Urls();

        //get devices UUID
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        // The private "prefs" file, readable only by this app.
        SharedPreferences.Editor edit = prefs.edit();

        // The UUID is made once and stored; later starts read it back, so it stays the same until
        // the app's data is cleared. commit() writes synchronously before continuing.
        if (prefs.getString("device_uuid", null) == null) {
            deviceUuid = UUID.randomUUID().toString();
            edit.putString("device_uuid", deviceUuid);
            edit.commit();
        } else {
            deviceUuid = prefs.getString("device_uuid", null);
        }
        Log.d(DEBUG_TAG, "Getting device UUID = " + deviceUuid);


        // Verbose OneSignal logging
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        // OneSignal logs verbosely to logcat with no on-screen alerts, and is given the context
        // first and then the app id from ONESIGNAL_APP_ID.
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        Log.d(DEBUG_TAG, "Waiting 10s for OneSignal initialization to complete");

        // The no-argument Handler uses the current thread's Looper, which in Application.onCreate
        // is the main thread.
        final Handler handler = new Handler();
        // Runs 10000 ms later on the main thread.
        handler.postDelayed(() -> {
            Log.d(DEBUG_TAG, "Trying to remove OneSignal External User ID");

            // Both callbacks set deviceUuid as the external user id, so the id is set whether or
            // not the removal succeeded.
            OneSignal.removeExternalUserId(new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                @Override
                public void onSuccess(JSONObject results) {
                    Log.d(DEBUG_TAG, "Onesignal External User ID removed");

                    if (deviceUuid != null) {
                        Log.d(DEBUG_TAG, "Setting new Onesignal External User ID: " + deviceUuid);
                        OneSignal.setExternalUserId(deviceUuid);
                    }
                }

                @Override
                public void onFailure(OneSignal.ExternalIdError error) {
                    Log.d(DEBUG_TAG, "Error removing Onesignal External User ID: " + error.getMessage());

                    if (deviceUuid != null) {
                        Log.d(DEBUG_TAG, "Setting new Onesignal External User ID = " + deviceUuid);
                        OneSignal.setExternalUserId(deviceUuid);
                    }
                }
            });
        }, 10000);
    }

    /**
     * Plain holder for one menu entry; its fields are package-private and set only by the
     * constructor.
     */
    public static class MenuItem {
        int groupId;
        int id;
        String label;
        int iconRes;

        public MenuItem(int groupId, int id, String label, int iconRes) {
            this.groupId = groupId;
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }
    }
}
