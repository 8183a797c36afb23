/*
 * Runs an Android service that, during a configured tracking window, repeatedly reads the fused
 * provider's last known device location and saves each newer fix to the app database. The static
 * entry points setSettings and poke read the settings persisted in shared preferences. They then
 * either start the service with ACTION_CHANGE_SETTINGS or ACTION_POKE, or set an alarm that pokes
 * it when the next window starts; onStartCommand routes those actions to handleSettingChange and
 * handlePoke. startLocationTracking and stopLocationTracking pair a foreground notification, a
 * partial wake lock, a GoogleApiClient connection and the self-rescheduling _trackLocation
 * runnable on a private handler thread, with _isTracking recording which state is active. The
 * static Instance, set in onCreate and cleared in onDestroy, lets the static status and permission
 * helpers reach the running service.
 */
package com.bradetia.ServiceBridge.devicelocation;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateUtils;

import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.ServiceBridgeApplication;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboard;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboardJobs;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;

import org.joda.time.LocalDateTime;

/**
 * Location tracking service. It uses FusedLocationApi and collects device locations within the tracking window
 */
public class DeviceLocationService extends Service
{
    /**
     * Instance of {@code DeviceLocationService} instantiated
     * in {@code onCreate()} and cleaned in {@code onDestroy()}
     */
    private static DeviceLocationService Instance;
    /**
     * Channel id shared by the notification builder and getNotificationChannel, so the foreground
     * notification is posted into the channel that method creates.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "servicebridge://DeviceLocationService";
    /**
     * Set back to true by each startLocationTracking call and cleared only through
     * setPermissionAsked; shouldAskForPermission reports it and returns false while no instance
     * exists.
     */
    public boolean _shouldAskForPermission = true;

    /**
     * Builds an explicit ACTION_POKE intent for this service. The id, taken from elapsedRealtime
     * by both callers, is read back only to label the onStartCommand log line. Because
     * PendingIntent matching ignores extras, a new id never creates a separate alarm.
     */
    private static Intent getPokeIntent(long intentId)
    {
        CoreApplication application = ServiceBridgeApplication.get();

        Intent intent = new Intent(application, DeviceLocationService.class);
        intent.setAction(ACTION_POKE);

        intent.putExtra(EXTRA_INTENT_ID, intentId);

        return intent;
    }

    /**
     * Name of action used to pass service updated settings
     */
    private static final String ACTION_CHANGE_SETTINGS =
            "com.bradetia.ServiceBridge.devicelocation.DeviceLocationService.ACTION_CHANGE_SETTINGS";
    /**
     * Action routed to handlePoke. It is sent directly by poke() and through the alarm armed by
     * scheduleNextIntervalStart.
     */
    private static final String ACTION_POKE =
            "com.bradetia.ServiceBridge.devicelocation.DeviceLocationService.ACTION_POKE";

    // Intent extra
    private static final String EXTRA_INTENT_ID =
            "com.bradetia.ServiceBridge.devicelocation.DeviceLocationService.EXTRA_INTENT_ID";

    /**
     * Filename of application storage. Currently used for tracking settings
     */
    private static final String STORAGE_KEY =
            "DeviceLocationServiceSettings";

    /**
     * CPU wake lock.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Component thread handler.
     * Used for scheduling {@code _trackLocation}.
     *
     * Keeping same thread for location
     * polling instances
     */
    private Handler _handler;

    /**
     * Component active shared preferences.
     * Used to store component settings
     */
    private SharedPreferences _storage;

    /**
     * Current tracking settings
     */
    private DeviceLocationTrackingSettings _currentSettings;

    /**
     * Indicates if this service is in tracking state
     */
    private boolean _isTracking;

    /**
     * {@code GoogleApiClient} service is using
     */
    private GoogleApiClient _googleApi;

    /**
     * Callback which is invoked by handler instance.
     * If current time is within tracking window
     * then schedules itself for running in {@code getIntervalMinutes()} minutes.
     *
     * When executed, uses {@code getLastLocation()} to capture last known
     * device location and saves it if it is newer than the last captured one.
     * Stops tracking when current time is outside the tracking window.
     */
    private Runnable _trackLocation = new Runnable()
    {
        @Override
        public void run()
        {
            // Uptime stamp that tags every log line of this single run, so interleaved runs can be
            // told apart.
            final long id = SystemClock.elapsedRealtime();
            log("trackLocation|" + id);

            // Evaluated once per run. The same value decides both the reschedule below and the
            // stop at the end, so a run that falls outside the window still captures one last
            // location before tracking stops.
            final boolean isWithinTrackerWindow =
                    _currentSettings.isWithinTrackingWindow(LocalDateTime.now());

            if (isWithinTrackerWindow)
            {
                // Example: an interval of 15 minutes gives 15 * 60000 = 900000 ms until the next
                // run.
                final long nextExecution =
                        _currentSettings.getIntervalMinutes() * DateUtils.MINUTE_IN_MILLIS;

                log("trackLocation|" + id + "::within tracking window. next in " + nextExecution);

                // Removing pending copies before posting keeps at most one scheduled run, even
                // when updateTrackingInterval or startLocationTracking has already posted this
                // runnable.
                _handler.removeCallbacks(DeviceLocationService.this._trackLocation);
                _handler.postDelayed(
                    DeviceLocationService.this._trackLocation,
                    nextExecution
                );
            }

            // connect() in startLocationTracking is asynchronous, so the first run, posted right
            // after it, can find the client not yet connected; that run only logs and relies on
            // the reschedule above.
            if (_googleApi.isConnected()) // perform actual tracking
            {
                log("trackLocation|" + id + "::api is connected");

                // Without the fine location permission nothing is read or saved, but the loop
                // keeps running, so capture resumes on a later run once permission is granted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    LocationAvailability locationAvailability =
                        LocationServices.FusedLocationApi.getLocationAvailability(_googleApi);

                    // getLocationAvailability may return null; the value is only logged and does
                    // not gate the read below.
                    boolean isLocationAvailable = locationAvailability != null && locationAvailability.isLocationAvailable();
                    log("trackLocation|" + id + "::" + "isLocationAvailable|" + isLocationAvailable);

                    // Returns the fused provider's most recent fix, which may be null when none
                    // exists yet. In that case nothing is saved on this run.
                    Location location =
                        LocationServices.FusedLocationApi.getLastLocation(_googleApi);

                    if (location != null)
                    {
                        log("trackLocation|" + id + "::" +
                            "getLastLocation" + "::" +
                            location.getLatitude() + "::" +
                            location.getLongitude() + "::" +
                            location.getAccuracy() + "::" +
                            new LocalDateTime(location.getTime()));

                        // Calendar in the default time zone, set to the fix's own UTC timestamp
                        // rather than the time of this run.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(location.getTime());

                        // Latitude, longitude and accuracy are stored as their String.valueOf text
                        // forms.
                        final LocationInfo locationInfo = new LocationInfo(
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getAccuracy()),
                                cal
                        );

                        log("trackLocation|" + id + "::" +
                            "getLastLocation::_lastCapturedLocationTime|" + _lastCapturedLocationTime+"::" +
                            "getTime()|" + location.getTime()
                        );

                        // prevent duplication
                        if (_lastCapturedLocationTime < location.getTime())
                        {
                            // Example: if the last saved fix had time 1000 and getLastLocation
                            // returns the same fix again (time 1000), nothing is saved; a fix with
                            // time 1500 is saved and becomes the new mark. Because the mark lives
                            // only in memory, it starts at 0 again after the service is recreated.
                            _lastCapturedLocationTime = location.getTime();
                            AppGlobal.getInstance().GC.getDBHelper().saveLocationInfo(locationInfo);
                        }
                    }
                }
            }
            else
            {
                log("trackLocation|" + id + "::api is not connected");
            }

            if (!isWithinTrackerWindow)
            {
                log("trackLocation|" + id + "::not within tracking window. stopping.");
                // Stopping also removes pending runs, drops foreground state and re-arms the alarm
                // for the next window start.
                stopLocationTracking();
            }
        }
    };

    /**
     * Timestamp in milliseconds of the last fix written to the database. It is volatile because it
     * is written on the handler thread and the service object is reached from other threads as
     * well.
     */
    private volatile long _lastCapturedLocationTime = 0;

    /**
     * onLocationResult and onLocationAvailability callback
     */
    LocationCallback _locationRequestCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            // The fused updates requested in onConnected and updateTrackingInterval are only
            // logged here. Stored locations come solely from _trackLocation reading
            // getLastLocation.
            Location location = locationResult.getLastLocation();
            log("locationRequest::onLocationResult::" +
                    location.getLatitude() + "::" +
                    location.getLongitude() + "::" +
                    location.getAccuracy() + "::" +
                    new LocalDateTime(location.getTime())
            );
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability)
        {
            boolean isLocationAvailable =
                    locationAvailability != null && locationAvailability.isLocationAvailable();
            log("locationRequest::onLocationAvailability|" + isLocationAvailable);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes the service start-only; every interaction goes through start
        // intents and the static helpers.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Published first so that the static helpers (isTracking, setSettings, onPermissionGrant)
        // see this object as soon as it exists.
        Instance = this;
        log("onCreate");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Partial lock that keeps the CPU running while the screen is off. It is held from
        // startLocationTracking to stopLocationTracking; the early return in stop keeps the
        // default reference-counted acquire and release balanced.
        this.wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                redactPackage(this.toString()) + "|WakeLock"
        );

        // Dedicated looper thread, so _trackLocation, including its database write, runs off the
        // main thread. It is quit in onDestroy.
        HandlerThread handlerThread =
                new HandlerThread(redactPackage(this.toString()) + "|Thread");

        handlerThread.start();
        this._handler = new Handler(handlerThread.getLooper());

        // Storage and _currentSettings must be ready before the closing poke call, because that
        // call reads the same preferences and may re-enter this service through onStartCommand.
        this._storage =
                getSharedPreferences(STORAGE_KEY, MODE_PRIVATE);

        // Restore or create (if needed) settings
        if (DeviceLocationTrackingSettings.hasSettings(this._storage) == false)
        {
            this._currentSettings =
                    DeviceLocationTrackingSettings.createDefault();

            // Writes the defaults, so that later hasSettings checks and extractFromPreferences
            // reads from setSettings, poke and handlePoke find the same values.
            this._currentSettings.putToSettings(this._storage);
        }
        else
        {
            this._currentSettings =
                    DeviceLocationTrackingSettings.extractFromPreferences(this._storage);
        }

        // Let the service check whether it should be tracking
        poke("DeviceLocationService.onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log("onStartCommand");

        // This block only logs. With START_STICKY the system may restart the service with a null
        // intent; in that case nothing is dispatched here, and the poke issued by onCreate handles
        // the restart.
        if (intent != null)
        {
            String action = "unknown";
            if (intent.getAction() != null)
            {
                action = intent.getAction();
            }

            String intentId = "unknown";
            if (intent.hasExtra(EXTRA_INTENT_ID))
            {
                intentId = String.valueOf(intent.getLongExtra(EXTRA_INTENT_ID, 0));
            }

            log("onStartCommand::action|" + action + "::id|" + intentId);
        }

        if (intent != null)
        {
            // Two separate checks instead of else-if; an intent carries a single action, so at
            // most one handler runs.
            if (ACTION_CHANGE_SETTINGS.equals(intent.getAction()))
            {
                handleSettingChange(intent);
            }
            if (ACTION_POKE.equals(intent.getAction()))
            {
                handlePoke();
            }
        }

        // Asks the system to recreate the service after it is killed, which runs onCreate and its
        // poke again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stopLocationTracking();
        this._handler.getLooper().quit();
        super.onDestroy();
        Instance = null;
    }

    /**
     * Called when service is invoked with {@code ACTION_CHANGE_SETTINGS} action.
     */
    private void handleSettingChange(Intent intent)
    {
        log("handleSettingChange");

        // Settings arrive in the intent built by setSettings; this method becomes the one that
        // persists them.
        DeviceLocationTrackingSettings newSettings =
                DeviceLocationTrackingSettings.extractFromIntent(intent);

        // The comparison is against the in-memory settings, not storage, so a change already
        // written by setSettings while the service was alive is still detected as a change here.
        boolean settingsAreSame =
                this._currentSettings.sameAs(newSettings);

        boolean isWithingWindow =
                newSettings.isWithinTrackingWindow(LocalDateTime.now());

        if (settingsAreSame == false)
        {
            log("handleSettingChange::changed|" + true);

            // Captured before _currentSettings is replaced; otherwise the interval comparison
            // below would always see equal values.
            long currentIntervalMinutes =
                    this._currentSettings.getIntervalMinutes();

            // Persisted before any notification refresh, because startAndShowNotification reads
            // its window times from storage, not from _currentSettings.
            newSettings.putToSettings(this._storage);
            this._currentSettings = newSettings;

            if (isWithingWindow)
            {
                // Start new window tracking
                if (this._isTracking == false)
                {
                    // Example: tracking was off and the new window covers the current time, so
                    // tracking starts at once rather than waiting for an alarm.
                    startLocationTracking();
                }
                else
                {
                    boolean intervalChanged =
                            currentIntervalMinutes != this._currentSettings.getIntervalMinutes();

                    if (intervalChanged)
                    {
                        // Only runs when the interval differs. It runs the loop at once and
                        // re-requests fused updates with the new interval.
                        updateTrackingInterval();
                    }

                    // Refreshes the foreground notification so it shows the new window start and
                    // end times.
                    startAndShowNotification();
                }
            }
            else if (this._isTracking)
            {
                // In case if new settings do not cover
                // current date time stop the tracking task
                // and schedule next one.
                stopLocationTracking();
            }

            // Runs for every real change, including when tracking stays on, so the alarm always
            // targets the next window start of the new settings.
            scheduleNextIntervalStart();
        }
        else
        {
            log("handleSettingChange::changed|" + false);

            // Unchanged settings only restart tracking that should be running but is not; the
            // alarm is not re-armed on this path.
            if (isWithingWindow == true)
            {
                if (this._isTracking == false)
                {
                    // Start tracking the location
                    startLocationTracking();
                }
            }
        }
    }

    /**
     * Called when service is invoked with {@code ACTION_POKE} action
     */
    private void handlePoke()
    {
        log("handlePoke");

        if (this._isTracking == false)
        {
            // Re-read from storage because setSettings writes there directly when it does not
            // start the service, which can leave the in-memory copy stale.
            this._currentSettings =
                    DeviceLocationTrackingSettings.extractFromPreferences(this._storage);

            LocalDateTime now =
                    LocalDateTime.now();

            if (this._currentSettings.isWithinTrackingWindow(now))
            {
                startLocationTracking();
            }
        }

        // Runs whether or not tracking started, so each poke re-arms the alarm for the following
        // window start and keeps the chain going.
        this.scheduleNextIntervalStart();
    }

    // -------------------------------------------------
    // Logic
    // -------------------------------------------------

    /**
     * Schedules an alarm that pokes the service
     * at the next tracking window start of current settings
     */
    private void scheduleNextIntervalStart()
    {
        // The tag combines class name and instance hash, matching the instance log format.
        scheduleNextIntervalStart(this._currentSettings, getClass().getSimpleName() + "@" +  hashCode());
    }

    /**
     * Static version of {@code scheduleNextIntervalStart()}.
     * Does nothing when tracking is disabled
     */
    private static void scheduleNextIntervalStart(DeviceLocationTrackingSettings settings, String tag)
    {
        log(tag, "scheduleNextIntervalStart");

        // With tracking disabled no new alarm is set, so no further poke comes from here.
        if (settings.isTrackingEnabled())
        {
            LocalDateTime now =
                    LocalDateTime.now();

            // Wall-clock milliseconds of the next window start, which RTC_WAKEUP below expects.
            long alarmDateTime =
                    settings.getNextWindowStartMillisFrom(now);

            log(tag, "scheduleNextIntervalStart" + "|" + "schedulingAt" + "|" + new LocalDateTime(alarmDateTime));

            PendingIntent alarmService;
            Intent intent = getPokeIntent(SystemClock.elapsedRealtime());

            // From Android O, services started from the background must be foreground services, so
            // the alarm uses a foreground-service PendingIntent there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The fixed request code plus FLAG_UPDATE_CURRENT makes every call reuse one
                // PendingIntent, and AlarmManager replaces an alarm set with the same
                // PendingIntent, so at most one such alarm is pending.
                alarmService = PendingIntent.getForegroundService(
                        CoreApplication.get(),
                        333 /* request code */,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            else
            {
                alarmService = PendingIntent.getService(
                        CoreApplication.get(),
                        333,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

            // Finally schedule the alarm
            AlarmManager alarmManager =
                    (AlarmManager) CoreApplication.get().getSystemService(ALARM_SERVICE);

            //noinspection ConstantConditions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // From M the exact-while-idle variant also fires during Doze.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmDateTime,
                    alarmService
                );
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // From KitKat plain set() may be deferred and batched, so setExact is used to hit
                // the window start.
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    alarmDateTime,
                    alarmService
                );
            }
            else
            {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    alarmDateTime,
                    alarmService
                );
            }
        }
    }

    /**
     * Shows a notification in status bar that service is in foreground state
     * Shows permission prompt in case that user denied location permission
     */
    private void startAndShowNotification()
    {
        startAndShowNotification(false);
    }

    private void startAndShowNotification(boolean forceShowPrompt)
    {
        // Each call rebuilds the whole notification; passing the same id to startForeground
        // replaces the one already shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        String notificationText;
        String notificationTitle = "ServiceBridge GeoTracking";
        builder.setContentTitle(notificationTitle);

        String companyName = AppGlobal.getInstance().GC.getCompanyName();

        // Window times come from persisted settings, so callers must store new settings before
        // calling this.
        DeviceLocationTrackingSettings trackingSettings =
                DeviceLocationTrackingSettings.extractFromPreferences(this._storage);

        String startTime =
                DateTimeHelper.formatTime(this, trackingSettings.getTrackingIntervalStart());

        String endTime =
                DateTimeHelper.formatTime(this, trackingSettings.getTrackingIntervalEnd());

        if (StringHelper.isEmptyOrWhiteSpace(companyName))
        {
            companyName = "your company";
        }

        boolean isPermissionGranted = ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        // Permission missing shows the permission text. Permission granted but forceShowPrompt
        // true switches to the text about the device location setting. Both cases attach a tap
        // action that opens a dashboard screen.
        if (!isPermissionGranted || forceShowPrompt)
        {
            notificationText = "Location permission needed for GeoTracking feature to work. Tap to grant permission.";

            if (isPermissionGranted)
            {
                notificationText = "Device location setting has to be enabled for GeoTracking feature to work. Tap to enable.";
            }

            CoreApplication app = CoreApplication.get();
            Intent newIntent;

            // The target screen depends on the GC.TM() flag; either way the extra marks that the
            // screen was opened from this notification.
            if (AppGlobal.getInstance().GC.TM())
            {
                newIntent = new Intent(app, ScreenDashboardJobs.class);
            }
            else
            {
                newIntent = new Intent(app, ScreenDashboard.class);
            }
            newIntent.putExtra("com.bradetia.ServiceBridge.client.screens.ImageProcessorListeningAndGeoTrackingSettingsScreen.EXTRA_ENTERED_FROM_GEO_TRACKING_NOTIFICATION", true);
            // Opens in a fresh task, clearing any existing one, because the notification is
            // launched from outside an activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
            // intent, so the latest intent is used.
            PendingIntent openPermissionIntent = PendingIntent.getActivity(
                    app,
                    1435674,
                    newIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(openPermissionIntent);
        }
        else
        {
            notificationText = "On behalf of " + companyName + ", ServiceBridge is tracking your location from " +
                    startTime + " to " + endTime;
        }

        builder.setContentText(notificationText);
        builder.setColor(ResourcesCompat.getColor(
            CoreApplication.get().getResources(),
            R.color.sb_accent,
            null
        ));

        // Picks the small icon drawable by API level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.drawable.vector_notification);
        } else {
            builder.setSmallIcon(R.drawable.icon_notification);
        }

        builder.setColor(CoreApplication.get().getResources().getColor(R.color.sb_accent));
        builder.setShowWhen(false);
        // Later rebuilds, such as from updateNotification or settings changes, update the text
        // without alerting the user again.
        builder.setOnlyAlertOnce(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationText);
        builder.setStyle(bigTextStyle);

        // Moves the service to the foreground with this notification. This is also what satisfies
        // a start made through startForegroundService.
        startForeground(332, builder.build());
    }

    /**
     * Initiates:
     * - Google API Client component
     * - CPU wake lock
     * - Starts notification
     * - Initiates repeating task loop
     */
    private synchronized void startLocationTracking()
    {
        log("startLocationTracking");

        // Set first, inside this synchronized method, so that a stop from the handler thread or
        // the connection-failure callback sees a consistent state.
        this._isTracking = true;
        this._shouldAskForPermission = true;
        // Enters foreground state before any other work, since the service may have been started
        // with startForegroundService.
        startAndShowNotification();

        // Released only in stopLocationTracking.
        this.wakeLock.acquire();

        // Initialize Google API
        this._googleApi = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(
                new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(@Nullable Bundle bundle)
                    {
                        log("startLocationTracking::onConnected");
                        // Fused updates are registered only if permission exists at connect time;
                        // when it does not, onPermissionGrant registers them once permission is
                        // granted.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            // A null looper delivers the callbacks on the calling thread's looper;
                            // here that is the thread that runs onConnected.
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                _googleApi,
                                getLocationRequest(_currentSettings.getIntervalMinutes()),
                                _locationRequestCallback,
                                null /* Looper */
                            );
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i)
                    {
                        log("startLocationTracking::onConnectionSuspended");
                    }
                }
            )
            .addOnConnectionFailedListener(
                new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
                    {
                        log("startLocationTracking::onConnectionFailed|" + connectionResult.getErrorCode());
                        // A failed connection ends tracking; the stop also re-arms the alarm, so a
                        // later window start retries with a new client.
                        stopLocationTracking();
                    }
                }
            ).build();

        // A new client is built on every start. connect() returns at once, and the immediate post
        // below lets the first run happen before the connection completes.
        this._googleApi.connect();

        // Start repeating task
        this._handler.post(this._trackLocation);
    }

    private void updateTrackingInterval()
    {
        log("updateTrackingInterval");

        // Removing the pending run and posting it at once makes the next run happen now; that run
        // then reschedules itself with the new interval.
        this._handler.removeCallbacks(_trackLocation);
        this._handler.post(_trackLocation);

        // Re-registering the same callback with a new request replaces the earlier fused request
        // parameters. This is skipped while not connected, in which case onConnected registers
        // with the current interval later.
        if ((_googleApi != null) && _googleApi.isConnected())
        {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        _googleApi,
                        getLocationRequest(_currentSettings.getIntervalMinutes()),
                        _locationRequestCallback,
                        null /* Looper */
                );
            }
        }
    }

    /**
     * Removes cpu wake lock.
     * Removes notification
     * Stops repeating task
     */
    private synchronized void stopLocationTracking()
    {
        log("stopLocationTracking");

        // Makes repeated stops harmless; onDestroy, a failed connection and _trackLocation may all
        // call this.
        if (this._isTracking == false)
        {
            return;
        }
        // Cleared before teardown so that isTracking() reports false while the remaining steps
        // run.
        this._isTracking = false;

        // Stop repeating task
        this._handler.removeCallbacks(this._trackLocation);

        // Remove notification and everything belonging to foreground state
        stopForeground(true);

        // Re-arms the alarm so the service is poked at the next window start after this stop.
        scheduleNextIntervalStart();

        // Disconnects while the client is connected or still connecting, so a pending connect
        // never completes after tracking has stopped.
        if ((this._googleApi != null) && (this._googleApi.isConnected() || this._googleApi.isConnecting()))
        {
            // Disconnect google api client
            this._googleApi.disconnect();
        }

        // Release PARTIAL WAKE LOCK
        this.wakeLock.release();
    }

    // -------------------------------------------------
    // Static service control logic
    // -------------------------------------------------
    /*
     * Compares new settings with the stored ones. If they are different,
     * controls how service is started/updated/stopped.
     *
     * Creates and starts intent with {@code ACTION_CHANGE_SETTINGS} action
     * when the service has to act on the new settings.
     *
     * @param startHour     Start tracking window, hours portion
     * @param startMinute   Start tracking window, minutes portion
     * @param endHour       End tracking window, hours portion
     * @param endMinute     End tracking window, minutes portion
     * @param intervalMinutes Tracking repeat time measured in minutes
     * @param daysOfWeek    Tracking days of week
     */
    public static void setSettings(
        int startHour,
        int startMinute,
        int endHour,
        int endMinute,
        int intervalMinutes,
        boolean[] daysOfWeek)
    {
        // Decides from the caller's thread whether the service must start. Only when it does not
        // start are the settings written here; otherwise handleSettingChange writes them.
        SysLog.print("DeviceLocationService::setSettings");

        final long id = SystemClock.elapsedRealtime();

        Context context = CoreApplication.get();
        DeviceLocationTrackingSettings trackingSettings =
                DeviceLocationTrackingSettings.createWith(
                        startHour, startMinute, endHour, endMinute, intervalMinutes, daysOfWeek);

        DeviceLocationTrackingSettings storageSettings;
        SharedPreferences storage =
                context.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE);

        // Seeds defaults first so the comparison below always has stored settings to compare
        // against.
        if (DeviceLocationTrackingSettings.hasSettings(storage) == false)
        {
            storageSettings = DeviceLocationTrackingSettings.createDefault();
            storageSettings.putToSettings(storage);
        }
        else
        {
            storageSettings = DeviceLocationTrackingSettings.extractFromPreferences(storage);
        }

        // Identical settings cause no action at all; the existing alarm and tracking state are
        // left unchanged.
        if (storageSettings.sameAs(trackingSettings) == false)
        {
            boolean isWithingWindow = trackingSettings.isWithinTrackingWindow(LocalDateTime.now());
            // True when the new window does not cover the current time but a running instance is
            // tracking, so the service must be told to stop.
            boolean isExitingStart2 = (
                trackingSettings.isWithinTrackingWindow(LocalDateTime.now()) == false) &&
                (Instance != null) && Instance._isTracking;

            // Example: the window is 09:00–17:00 and it is now 12:00; the service is started to
            // act on the change. If it is 20:00 and nothing is tracking, the settings are stored
            // and only the alarm is armed.
            if (isWithingWindow || isExitingStart2)
            {
                Intent intent = new Intent(context, DeviceLocationService.class);
                intent.setAction(ACTION_CHANGE_SETTINGS);
                trackingSettings.putToIntent(intent);

                intent.putExtra(EXTRA_INTENT_ID, id);

                // From O this requires the service to call startForeground soon;
                // startLocationTracking or startAndShowNotification does so on the tracking paths.
                ContextCompat.startForegroundService(context, intent);
            }
            else
            {
                // No need to start service at this time
                trackingSettings.putToSettings(storage);

                // None tracking state
                scheduleNextIntervalStart(trackingSettings, "DeviceLocationService::setSettings");
            }
        }
    }

    /**
     * Starts the service with {@code ACTION_POKE} action when current time
     * is within the tracking window, otherwise schedules the next window start.
     */
    public static void poke(String from)
    {
        SysLog.print("DeviceLocationService::poke::" + from);

        Context context = CoreApplication.get();
        SharedPreferences storage =
                context.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE);

        // Seeds default settings on first use, so the window check below always has settings to
        // read.
        DeviceLocationTrackingSettings trackingSettings = null;
        if (DeviceLocationTrackingSettings.hasSettings(storage) == false)
        {
            trackingSettings =
                DeviceLocationTrackingSettings.createDefault();

            trackingSettings.putToSettings(storage);
        }
        else
        {
            trackingSettings =
                DeviceLocationTrackingSettings.extractFromPreferences(storage);
        }

        // Only when inside interval time - start service
        // in case if we are not in right interval - just schedule tracking
        // interval start
        boolean isWithingWindow =
                trackingSettings.isWithinTrackingWindow(LocalDateTime.now());

        if (isWithingWindow)
        {
            // Inside the window the service is started; handlePoke then decides whether tracking
            // actually starts.
            ContextCompat.startForegroundService(context, getPokeIntent(SystemClock.elapsedRealtime()));
        }
        else
        {
            // Outside the window no service is started; only the alarm for the next window start
            // is armed.
            scheduleNextIntervalStart(trackingSettings, "DeviceLocationService.poke");
        }
    }

    // -------------------------------------------------
    // Reusable tools
    // -------------------------------------------------

    /**
     * Removes first part of package from {@code clazz.toString()} result.
     */
    private static String redactPackage(String clazzToString)
    {
        // Removes every occurrence of this fixed prefix from the given text; text without it is
        // returned unchanged. The result names the wake lock and the handler thread.
        return clazzToString.replace("com.bradetia.ServiceBridgeSCEO", "");
    }

    /**
     * Creates a {@code LocationRequest} object using provided tracking interval value
     * @param trackingInterval Tracking interval used for location requests
     * @return new instance {@code LocationRequest}
     */
    private static LocationRequest getLocationRequest(long trackingInterval)
    {
        // The interval is half and the fastest interval a quarter of the tracking interval.
        // Example: 10 minutes gives 60000 / 2 * 10 = 300000 ms and 60000 / 4 * 10 = 150000 ms.
        return new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(DateUtils.MINUTE_IN_MILLIS/2 * trackingInterval)
            .setFastestInterval(DateUtils.MINUTE_IN_MILLIS/4 * trackingInterval);
    }

    /**
     * Small wrapper around SysLog class which also provides class implementation name and instance hash code to
     * make it easier to find in logs
     */
    private void log(String message)
    {
        // The prefix matches the tag built in the instance scheduleNextIntervalStart, so log lines
        // from one instance share a label.
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::" + message);
    }

    private static void log(String tag, String message)
    {
        // Used by the static paths, where no instance hash exists.
        SysLog.print(tag + "::" + message);
    }

    public static NotificationChannel getNotificationChannel()
    {
        CharSequence importance = "GeoTracking";
        int importanceValue = NotificationManager.IMPORTANCE_DEFAULT;

        // NotificationChannel exists only from API 26, so this must be called only on such
        // devices; registering the channel is left to the caller.
        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, importance, importanceValue);

        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        // Lights, vibration, sound and badge are all switched off, so the ongoing tracking
        // notification stays silent.
        notificationChannel.setSound(null, null);
        notificationChannel.setShowBadge(false);

        return notificationChannel;
    }

    // -------------------------------------------------
    // Status providing tools
    // -------------------------------------------------

    /**
     * Indicates if service is running and repeating task
     * for user location polling is scheduled
     *
     * @return  {@code true} when tracking
     *          {@code false} otherwise
     */
    public static boolean isTracking()
    {
        // False whenever no service instance exists, even if settings would put the current time
        // inside a window.
        return (Instance != null) && (Instance._isTracking);
    }

    public static boolean shouldAskForPermission()
    {
        return (Instance != null) && (Instance._shouldAskForPermission);
    }

    public static void setPermissionAsked()
    {
        if (Instance != null)
        {
            // Ignored while no instance exists, so the flag cannot be cleared before the service
            // has been created.
            Instance._shouldAskForPermission = false;
        }
    }

    private void onPermissionGrantPrivate()
    {
        // Acts only while tracking with a connected client and the permission now granted;
        // otherwise onConnected or the next start handles registration.
        if (
            (this._isTracking) &&
            (this._googleApi.isConnected()) &&
            ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
        {
            // Replaces the permission-prompt notification with the normal tracking text.
            startAndShowNotification();

            // Registers the fused updates that onConnected skipped because permission was missing
            // at connect time.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                _googleApi,
                getLocationRequest(_currentSettings.getIntervalMinutes()),
                _locationRequestCallback,
                null /* Looper */
            );
        }
    }

    public static void onPermissionGrant()
    {
        // Does nothing when the service is not running; the next startLocationTracking checks
        // permission again on its own.
        if (Instance != null)
        {
            Instance.onPermissionGrantPrivate();
        }
    }

    public static void updateNotification()
    {
        // Rebuilds without forcing the prompt, so a permission prompt appears only when permission
        // is actually missing.
        updateNotification(false);
    }

    public static void updateNotification(boolean showPermissionPromptIfGranted)
    {
        if (Instance != null)
        {
            // Passing true shows the location-setting prompt even though permission is granted; a
            // running service is required.
            Instance.startAndShowNotification(showPermissionPromptIfGranted);
        }
    }
}
