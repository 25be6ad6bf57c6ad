/*
 * Keeps a TV display in step with a server from a foreground service that survives being killed.
 * Each sync cycle runs on a single background thread and authenticates the device with stored
 * credentials. It then fetches the current design info, the playlist summary and the schedule, and
 * caches the schedule's rules, designs, playlists and media files in the local database and app
 * storage. From the results and from the screen currently on top, it launches the pairing, "not
 * configured" or startup screen. A separate main-thread timer uploads a screenshot of the current
 * screen with the latest token. A shared preferences file records whether the server was last
 * reachable and whether the user has suppressed automatic screen changes.
 */
package uz.smartscreen.tv;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.smartscreen.tv.Model.AppDatabaseHelper;
import uz.smartscreen.tv.Model.AuthCredentials;
import uz.smartscreen.tv.Model.FileCacheRecord;

public class DisplayOrchestratorService extends Service {

    private static final String TAG = "DisplayOrchestratorSvc";
    /**
     * Preferences file shared by setUiSuppressedByUser, isUiSuppressedByUser and
     * updateServerAvailability. It and the server-availability key are package-visible, so code in
     * this package can read the same values.
     */
    static final String PREFS_NAME = "display_orchestrator";
    /**
     * When true, routeTo launches nothing. This blocks pairing, startup and "not configured"
     * screens alike until the flag is set back to false.
     */
    private static final String PREF_UI_SUPPRESSED = "ui_suppressed_by_user";
    static final String PREF_SERVER_AVAILABLE = "server_available";
    private static final String CHANNEL_ID = "display_orchestrator_channel";
    private static final int NOTIFICATION_ID = 101;
    /**
     * Measured from the end of a cycle, because the next run is posted only from the cycle's
     * finally block. A cycle that takes 4 s therefore starts the next one about 14 s after it
     * began.
     */
    private static final long DESIGN_SYNC_INTERVAL_MS = 10_000L;

    /**
     * Also counted from the end of the previous attempt: every path through
     * scheduleScreenshotUpload and its callback posts the next run with this delay.
     */
    private static final long SCREENSHOT_INTERVAL_MS = 60_000L;

    private static final String UPLOAD_SCREENSHOT_URL = BuildConfig.API_BASE_URL + "/upload-screenshot";
    private static final String DEVICE_AUTH_URL = BuildConfig.API_BASE_URL + "/api/device/auth";
    private static final String DESIGN_INFO_URL = BuildConfig.API_BASE_URL + "/design-info";
    private static final String GET_PLAYLIST_URL = BuildConfig.API_BASE_URL + "/get-playlist";
    private static final String FILE_URL = BuildConfig.API_BASE_URL + "/file";
    private static final String GET_SCHED_URL  = BuildConfig.API_BASE_URL + "/get-sched";
    /**
     * Schedule times that carry no zone or offset are read as UTC, not the device's local zone.
     */
    private static final ZoneId DEVICE_TIME_ZONE = ZoneOffset.UTC;

    /**
     * Rule action codes. fetchAndCacheSchedule compares them with each rule's actionType to decide
     * which referenced designs, playlists or media to preload.
     */
    private static final int SCHEDULE_ACTION_PLAY_FILE = 1;
    private static final int SCHEDULE_ACTION_PLAY_PLAYLIST = 2;
    private static final int SCHEDULE_ACTION_CHANGE_PLAYLIST = 3;
    private static final int SCHEDULE_ACTION_CHANGE_DESIGN = 4;

    /**
     * Day-run modes of a rule. Only the interval mode is checked, when deriving a start or end
     * time from window fields.
     */
    private static final int SCHEDULE_DAY_RUN_ONCE = 1;
    private static final int SCHEDULE_DAY_RUN_INTERVAL = 2;
    /**
     * Interval units for convertIntervalToMinutes; a missing unit is treated as minutes.
     */
    private static final int SCHEDULE_INTERVAL_UNIT_MINUTES = 1;
    private static final int SCHEDULE_INTERVAL_UNIT_HOURS = 2;
    private static final String GET_DESIGN_URL = BuildConfig.API_BASE_URL + "/get-design";

    /**
     * All timer posts go through the main looper, so scheduleSync, scheduleScreenshotUpload and
     * the screenshot timer always start on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the sync cycles one at a time. Network calls, database writes and routeTo
     * inside a cycle run here, never on the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ScreenshotUploader screenshotUploader;
    private AppDatabaseHelper dbHelper;

    /**
     * Set on the main thread just before a cycle is submitted, and cleared in that cycle's finally
     * block on the executor thread.
     */
    private boolean syncInFlight;
    private boolean screenshotInFlight;
    /**
     * Replaced by a fresh token on each successful authentication and set to null on pairing or
     * any 401. The screenshot upload reads it and skips uploading while it is null or blank.
     */
    private String authToken;

    /**
     * Both start as null, so the first cycle that finds a design or a non-empty playlist counts as
     * a change and goes to the startup screen.
     */
    private String lastDesignSignature;
    private String lastPlaylistSignature;

    /**
     * Held as fixed instances so removeCallbacks and removeCallbacksAndMessages can find and
     * cancel the exact posts made earlier.
     */
    private final Runnable syncRunnable = this::scheduleSync;
    private final Runnable screenshotRunnable = this::scheduleScreenshotUpload;

    /**
     * startForegroundService obliges the service to call startForeground soon after it starts;
     * onCreate and onStartCommand both do so through ensureForeground.
     */
    public static void ensureStarted(Context context) {
        Intent intent = new Intent(context, DisplayOrchestratorService.class);
        Log.d(TAG, "ensureStarted context=" + context.getClass().getSimpleName());
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Uses the application context so the write does not hold on to a short-lived caller, and
     * apply() writes the value in the background.
     */
    public static void setUiSuppressedByUser(Context context, boolean suppressed) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_UI_SUPPRESSED, suppressed).apply();
        Log.d(TAG, "setUiSuppressedByUser suppressed=" + suppressed);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service onCreate");
        // Entering the foreground comes first, before the database and uploader are built, so the
        // start-foreground obligation is met even if later setup is slow.
        ensureForeground();
        dbHelper = new AppDatabaseHelper(this);
        screenshotUploader = new ScreenshotUploader(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "service onStartCommand startId=" + startId + ", flags=" + flags);
        ensureForeground();
        // Removing before posting means repeated start commands leave at most one pending run of
        // each timer; a cycle already running is handled by the in-flight guard.
        mainHandler.removeCallbacks(syncRunnable);
        mainHandler.post(syncRunnable);
        mainHandler.removeCallbacks(screenshotRunnable);
        mainHandler.post(screenshotRunnable);
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // both timers through this method.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "service onDestroy");
        // A null token removes every pending post on this handler, both timers included.
        // shutdownNow then interrupts a running cycle and drops queued ones.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (screenshotUploader != null) {
            screenshotUploader.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void scheduleSync() {
        // onStartCommand can post a new run while a cycle is still on the executor. This guard
        // keeps a single cycle running, and the running cycle's finally block schedules the next
        // one. After onDestroy the executor is shut down, and a run that a late cycle posted ends
        // here.
        if (executor.isShutdown()) {
            return;
        }
        if (syncInFlight) {
            Log.d(TAG, "scheduleSync skipped inFlight");
            return;
        }
        syncInFlight = true;
        Log.d(TAG, "scheduleSync start");
        executor.execute(() -> {
            try {
                // Missing or blank credentials end the cycle at the pairing screen. The finally
                // block still schedules the next cycle, so pairing is checked again every 10 s.
                AuthCredentials credentials = dbHelper.getAuthCredentials();
                if (!hasCredentials(credentials)) {
                    Log.d(TAG, "scheduleSync no credentials -> PairingActivity");
                    authToken = null;
                    routeTo(PairingActivity.class);
                    return;
                }

                AuthSession session;
                try {
                    // The device authenticates at the start of every cycle, and the token is never
                    // reused from an earlier cycle.
                    session = authenticateDevice(credentials);
                } catch (Exception authException) {
                    Log.e(TAG, "scheduleSync auth failed", authException);
                    // A 401 from authentication means the stored credentials were rejected, so
                    // they are deleted and the device goes back to pairing. Other auth failures
                    // are rethrown to the outer catch, which marks the server as unavailable.
                    if (isUnauthorized(authException)) {
                        dbHelper.clearAuthCredentials();
                        authToken = null;
                        routeTo(PairingActivity.class);
                        return;
                    }
                    throw authException;
                }
                authToken = session.token;

                // Order matters: a failure in design info or playlist aborts the rest of the
                // cycle. Schedule errors other than 401 are only logged, so the cycle continues to
                // the routing step.
                DesignInfo info = fetchDesignInfo(authToken);
                PlaylistSummary playlistSummary = fetchPlaylistSummary(authToken);
                try {
                    fetchAndCacheSchedule(authToken);
                } catch (Exception scheduleError) {
                    if (isUnauthorized(scheduleError)) {
                        throw scheduleError;
                    }
                    Log.e(TAG, "schedule sync failed", scheduleError);
                }

                // Reached only after design info and playlist both answered, and after the
                // schedule succeeded or failed with something other than 401.
                updateServerAvailability(true);

                boolean hasDesign = info != null;
                boolean hasPlaylist = playlistSummary != null && !playlistSummary.items.isEmpty();
                // For example, design id g1 at version 3 gives "g1:3", and playlist p7 at version
                // 2 with 5 items gives "p7:2:5". Adding an item without a version bump still
                // changes the playlist signature.
                String designSignature = hasDesign ? info.guidId + ":" + info.version : null;
                String playlistSignature = hasPlaylist
                        ? playlistSummary.playlistId + ":" + playlistSummary.version + ":" + playlistSummary.items.size()
                        : null;

                boolean designChanged = !safeEquals(lastDesignSignature, designSignature);
                boolean playlistChanged = !safeEquals(lastPlaylistSignature, playlistSignature);
                // The signatures are stored before any routing decision, so a change is reported
                // in one cycle only, even if routeTo launches nothing.
                lastDesignSignature = designSignature;
                lastPlaylistSignature = playlistSignature;
                Log.d(TAG, "scheduleSync resolved hasDesign=" + hasDesign
                        + ", hasPlaylist=" + hasPlaylist
                        + ", designChanged=" + designChanged
                        + ", playlistChanged=" + playlistChanged
                        + ", designSignature=" + designSignature
                        + ", playlistSignature=" + playlistSignature);

                // Neither a design nor a non-empty playlist: routeTo shows the "not configured"
                // screen unless MainActivity already displays content.
                if (!hasDesign && !hasPlaylist) {
                    Log.d(TAG, "scheduleSync -> ContentNotConfiguredActivity");
                    routeTo(ContentNotConfiguredActivity.class);
                    return;
                }

                boolean hasDisplay = hasDesign || hasPlaylist;
                if (!hasDisplay) {
                    return;
                }

                boolean startupVisible = ActiveUiRegistry.isActivity(StartupActivity.class);
                boolean designVisible = ActiveUiRegistry.isActivity(DesignDisplayActivity.class);
                boolean playlistVisible = ActiveUiRegistry.isActivity(PlaylistOnlyActivity.class);
                // Startup is wanted when content changed, or when the screen that should show it
                // is not on top. For example, with a design and an unchanged signature while
                // PlaylistOnlyActivity is on top: designVisible and startupVisible are false, so
                // the second clause is true.
                boolean shouldShowStartup = (designChanged || playlistChanged)
                        || (hasDesign && !designVisible && !startupVisible)
                        || (!hasDesign && hasPlaylist && !playlistVisible && !startupVisible);
                Log.d(TAG, "scheduleSync visibility startup=" + startupVisible
                        + ", design=" + designVisible
                        + ", playlist=" + playlistVisible
                        + ", shouldShowStartup=" + shouldShowStartup);

                if (shouldShowStartup) {
                    // Even when startup is wanted, a design change while DesignDisplayActivity is
                    // on top launches nothing, so that screen stays up. With no design, a changed
                    // playlist always routes to startup.
                    if (!hasDesign || !designVisible) {
                        Log.d(TAG, "scheduleSync -> StartupActivity");
                        routeTo(StartupActivity.class);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "sync failed", e);
                // A 401 from a request other than authentication leaves the availability flag
                // unchanged, because the server did answer. Clearing the token stops screenshot
                // uploads until the next cycle authenticates again.
                if (!isUnauthorized(e)) {
                    updateServerAvailability(false);
                }

                if (isUnauthorized(e)) {
                    authToken = null;
                    Log.d(TAG, "scheduleSync unauthorized in non-auth request -> reauth next cycle");
                }
            } finally {
                // The flag is cleared before the next run is posted, so that run is not skipped as
                // in flight.
                syncInFlight = false;
                Log.d(TAG, "scheduleSync finish next=" + DESIGN_SYNC_INTERVAL_MS);
                mainHandler.postDelayed(syncRunnable, DESIGN_SYNC_INTERVAL_MS);
            }
        });
    }

    private void scheduleScreenshotUpload() {
        // A callback that arrives after onDestroy schedules no further upload.
        if (executor.isShutdown()) {
            return;
        }
        if (screenshotInFlight) {
            Log.d(TAG, "scheduleScreenshotUpload skipped inFlight");
            return;
        }

        // The uploader needs the root view of the current screen and a non-blank token; without
        // either, the attempt is skipped and retried after the normal interval.
        View root = ActiveUiRegistry.getRootView();
        boolean hasToken = authToken != null && !authToken.trim().isEmpty();
        if (root == null || !hasToken) {
            Log.d(TAG, "scheduleScreenshotUpload skipped root=" + (root != null) + ", hasToken=" + hasToken);
            mainHandler.postDelayed(screenshotRunnable, SCREENSHOT_INTERVAL_MS);
            return;
        }

        // Set before the upload starts and cleared in both callbacks. A later timer run that finds
        // it still set returns without posting, so only the callback schedules the next attempt.
        screenshotInFlight = true;
        Log.d(TAG, "scheduleScreenshotUpload start view=" + root.getClass().getSimpleName());
        screenshotUploader.uploadScreenshot(root, UPLOAD_SCREENSHOT_URL, authToken, new ScreenshotUploader.UploadCallback() {
            @Override
            public void onSuccess() {
                screenshotInFlight = false;
                updateServerAvailability(true);
                Log.d(TAG, "scheduleScreenshotUpload success next=" + SCREENSHOT_INTERVAL_MS);
                mainHandler.postDelayed(screenshotRunnable, SCREENSHOT_INTERVAL_MS);
            }

            @Override
            public void onError(Exception exception) {
                screenshotInFlight = false;
                Log.e(TAG, "screenshot upload failed", exception);
                // As in the sync cycle, a 401 clears the token without marking the server
                // unavailable; other errors mark it unavailable. Both paths retry after the same
                // interval.
                if (!isUnauthorized(exception)) {
                    updateServerAvailability(false);
                }

                if (isUnauthorized(exception)) {
                    authToken = null;
                }
                Log.d(TAG, "scheduleScreenshotUpload retry next=" + SCREENSHOT_INTERVAL_MS);
                mainHandler.postDelayed(screenshotRunnable, SCREENSHOT_INTERVAL_MS);
            }
        });
    }

    /**
     * Written from both the executor thread and the screenshot callback; apply() writes
     * asynchronously, so the most recent call wins.
     */
    private void updateServerAvailability(boolean available) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_SERVER_AVAILABLE, available).apply();
    }

    /**
     * Failures are logged instead of thrown, so onCreate and onStartCommand go on setting up and
     * scheduling work.
     */
    private void ensureForeground() {
        try {
            createNotificationChannelIfNeeded();
            startForeground(NOTIFICATION_ID, buildForegroundNotification());
        } catch (Exception e) {
            Log.e(TAG, "ensureForeground failed", e);
        }
    }

    /**
     * Channels exist only from API 26. The channel is created once and left as is after that.
     * IMPORTANCE_MIN keeps the ongoing notification out of the way on the screen.
     */
    private void createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Smart Screen Service",
                NotificationManager.IMPORTANCE_MIN
        );
        channel.setDescription("Background synchronization and screenshot upload");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    /**
     * API 26 and later need the channel id in the builder; older versions use the deprecated
     * constructor. The notification is ongoing, alerts once and shows no time.
     */
    private Notification buildForegroundNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        return builder
                .setContentTitle("Smart Screen TV")
                .setContentText("Сервис синхронизации запущен")
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    static final String EXTRA_ORCHESTRATOR_ROUTE = "uz.smartscreen.tv.EXTRA_ORCHESTRATOR_ROUTE";

    /**
     * Checks run in this order: MainActivity already showing content, user suppression, then
     * target already on top. Only if all three pass is a new activity started.
     */
    private void routeTo(Class<?> target) {
        Activity currentActivity = ActiveUiRegistry.getActivity();
        // Startup and "not configured" screens must not replace content already shown by MainActivity.
        if ((target == StartupActivity.class || target == ContentNotConfiguredActivity.class)
                && currentActivity instanceof MainActivity
                && ((MainActivity) currentActivity).hasDisplayedContent()) {
            return;
        }

        if (isUiSuppressedByUser()) {
            Log.d(TAG, "routeTo skipped user suppressed target=" + target.getSimpleName());
            return;
        }
        // Avoids relaunching the same screen on every 10 s cycle when it is already on top.
        if (ActiveUiRegistry.isActivity(target)) {
            Log.d(TAG, "routeTo skipped already at " + target.getSimpleName());
            return;
        }
        Log.d(TAG, "routeTo launch " + target.getSimpleName());
        // The extra marks the launch as coming from this service. NEW_TASK is required when
        // starting an activity from a service context; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance of the target instead of stacking copies.
        Intent intent = new Intent(this, target);
        intent.putExtra(EXTRA_ORCHESTRATOR_ROUTE, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private boolean isUiSuppressedByUser() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getBoolean(PREF_UI_SUPPRESSED, false);
    }

    /**
     * Posts the stored device id and secret as JSON and returns the session from the reply. A 401
     * becomes HttpRetryException, other non-2xx codes become IOException, and the log shows only
     * masked values.
     */
    private AuthSession authenticateDevice(AuthCredentials credentials) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(DEVICE_AUTH_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject body = new JSONObject();
            body.put("deviceId", credentials.getDeviceId());
            body.put("deviceSecret", credentials.getDeviceSecret());

            Log.d(TAG, "HTTP POST " + DEVICE_AUTH_URL
                    + " body=<redacted>, deviceId=" + mask(credentials.getDeviceId())
                    + ", hasSecret=" + (credentials.getDeviceSecret() != null && !credentials.getDeviceSecret().trim().isEmpty()));

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Non-2xx bodies come from the error stream, which may be null; readStream turns that
            // into an empty string.
            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String rawResponse = readStream(responseStream);

            Log.d(TAG, "HTTP device/auth responseCode=" + responseCode
                    + ", body=" + redactAuthResponse(rawResponse));

            // Raised as HttpRetryException with code 401 so isUnauthorized recognises it through
            // any wrapping cause chain.
            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }

            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + rawResponse);
            }

            JSONObject payload = new JSONObject(rawResponse);
            return new AuthSession(
                    payload.optString("deviceId", "").trim(),
                    payload.optString("userId", "").trim(),
                    payload.optString("token", "").trim()
            );
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the server reports no design: a 404 or 204 response, or a body that is
     * empty, "null" or "{}". Any other failure throws, which aborts the sync cycle.
     */
    private DesignInfo fetchDesignInfo(String token) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(DESIGN_INFO_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + DESIGN_INFO_URL + " with bearer token");

            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String rawResponse = readStream(responseStream);

            Log.d(TAG, "HTTP design-info responseCode=" + responseCode + ", body=" + rawResponse);

            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode == 404 || responseCode == 204) {
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + rawResponse);
            }

            String normalized = rawResponse == null ? "" : rawResponse.trim();
            if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized) || "{}".equals(normalized)) {
                return null;
            }

            JSONObject payload = new JSONObject(normalized);
            // Both camel-case and Pascal-case keys are accepted, and "id"/"Id" serve as a fallback
            // for the guid.
            String guidId = firstNonEmpty(payload.optString("guidId", null),
                    payload.optString("GuidId", null),
                    payload.optString("id", null),
                    payload.optString("Id", null));
            // The lowercase key wins if present; otherwise the Pascal-case key is used, and -1
            // marks a missing or non-numeric version.
            int version = payload.has("version")
                    ? payload.optInt("version", -1)
                    : payload.optInt("Version", -1);
            String name = firstNonEmpty(payload.optString("name", null),
                    payload.optString("Name", null));
            // A design without an id or with a negative version is treated as a malformed reply,
            // not as no design, so the whole cycle fails and the server is marked unavailable.
            if (guidId == null || guidId.trim().isEmpty() || version < 0) {
                throw new JSONException("Design info has no valid ID or version");
            }
            return new DesignInfo(guidId, (name == null || name.trim().isEmpty()) ? guidId : name, version);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same response handling as fetchDesignInfo, except that a missing playlist id returns null
     * instead of throwing, and the version is not validated.
     */
    private PlaylistSummary fetchPlaylistSummary(String token) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(GET_PLAYLIST_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + GET_PLAYLIST_URL + " with bearer token");

            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String rawResponse = readStream(responseStream);

            Log.d(TAG, "HTTP playlist responseCode=" + responseCode + ", body=" + rawResponse);

            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode == 404 || responseCode == 204) {
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + rawResponse);
            }

            String normalized = rawResponse == null ? "" : rawResponse.trim();
            if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized) || "{}".equals(normalized)) {
                return null;
            }

            JSONObject payload = new JSONObject(normalized);
            String playlistId = firstNonEmpty(payload.optString("id", null),
                    payload.optString("Id", null));
            if (playlistId == null || playlistId.trim().isEmpty()) {
                return null;
            }
            int version = payload.has("version")
                    ? payload.optInt("version", -1)
                    : payload.optInt("Version", -1);

            // Items without a mediaId are skipped, and item order is kept. The list size feeds the
            // playlist signature, and an empty list counts as no playlist.
            JSONArray items = payload.optJSONArray("items");
            List<String> mediaIds = new ArrayList<>();
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String mediaId = firstNonEmpty(item.optString("mediaId", null),
                            item.optString("MediaId", null));
                    if (mediaId != null) {
                        mediaIds.add(mediaId);
                    }
                }
            }
            return new PlaylistSummary(playlistId, version, mediaIds);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are dropped. This is harmless
     * for JSON, which is all this service reads through it.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * All three of device id, user id and secret must be non-blank. A record with any blank field
     * sends the device to pairing without a network call.
     */
    private boolean hasCredentials(AuthCredentials credentials) {
        return credentials != null
                && credentials.getDeviceId() != null
                && !credentials.getDeviceId().trim().isEmpty()
                && credentials.getUserId() != null
                && !credentials.getUserId().trim().isEmpty()
                && credentials.getDeviceSecret() != null
                && !credentials.getDeviceSecret().trim().isEmpty();
    }

    /**
     * Walks the cause chain. The first HttpRetryException decides, by its code alone; otherwise a
     * message starting "HTTP 401", as built by the IOException paths here, also counts. For
     * example, an IOException wrapping HttpRetryException(401) returns true.
     */
    private boolean isUnauthorized(Exception exception) {
        Throwable current = exception;
        while (current != null) {
            if (current instanceof HttpRetryException) {
                HttpRetryException retryException = (HttpRetryException) current;
                return retryException.responseCode() == 401;
            }
            String message = current.getMessage();
            if (message != null && message.startsWith("HTTP 401")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Returns the first value that is not blank, trimmed. For example, (null, "  ", " a1 ") gives
     * "a1"; all null or blank gives null.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Null-aware equality, so a null signature equals only another null.
     */
    private boolean safeEquals(String left, String right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    /**
     * Only the masked ids and whether a token is present reach the log. A body that is not JSON
     * object text is replaced wholly by a fixed placeholder.
     */
    private String redactAuthResponse(String responseBody) {
        try {
            JSONObject payload = new JSONObject(responseBody == null ? "{}" : responseBody);
            String deviceId = payload.optString("deviceId", null);
            String userId = payload.optString("userId", null);
            String token = payload.optString("token", "");
            return "deviceId=" + mask(deviceId)
                    + ", userId=" + mask(userId)
                    + ", tokenPresent=" + (!token.trim().isEmpty());
        } catch (Exception ignored) {
            return "<redacted>";
        }
    }

    /**
     * Keeps the first four and the last two characters. For example, "abcdefgh" becomes
     * "abcd***gh", while anything of six characters or fewer becomes "***".
     */
    private String mask(String value) {
        if (value == null) {
            return "null";
        }
        String trimmed = value.trim();
        if (trimmed.length() <= 6) {
            return "***";
        }
        return trimmed.substring(0, 4) + "***" + trimmed.substring(trimmed.length() - 2);
    }

    /**
     * Parsed reply from device authentication. Only the token is read in this class.
     */
    private static final class AuthSession {
        final String deviceId;
        final String userId;
        final String token;

        AuthSession(String deviceId, String userId, String token) {
            this.deviceId = deviceId;
            this.userId = userId;
            this.token = token;
        }
    }

    /**
     * Design identity used for change detection. The signature uses guidId and version only; name
     * falls back to the guid when blank.
     */
    private static final class DesignInfo {
        final String guidId;
        final String name;
        final int version;

        DesignInfo(String guidId, String name, int version) {
            this.guidId = guidId;
            this.name = name;
            this.version = version;
        }
    }

    /**
     * Playlist identity plus its media ids in server order. An empty items list makes the cycle
     * treat the playlist as absent.
     */
    private static final class PlaylistSummary {
        final String playlistId;
        final int version;
        final List<String> items;

        PlaylistSummary(String playlistId, int version, List<String> items) {
            this.playlistId = playlistId;
            this.version = version;
            this.items = items;
        }
    }

    /**
     * Fetches the assigned schedule and, when its id or version differs from the cached header,
     * replaces all cached rules. It then preloads the designs, playlists and media the rules point
     * to. An absent or empty schedule clears the cached header.
     */
    private void fetchAndCacheSchedule(String token) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(GET_SCHED_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + GET_SCHED_URL + " with bearer token");

            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream() : connection.getErrorStream();
            String raw = readStream(responseStream);

            Log.d(TAG, "HTTP schedule responseCode=" + responseCode + ", body=" + raw);

            if (responseCode == 401) throw new HttpRetryException("Unauthorized", 401);
            // No schedule assigned: the cached header is cleared, but the rules table is not
            // touched here.
            if (responseCode == 404 || responseCode == 204) {
                dbHelper.clearScheduleRecord();
                return;
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + raw);
            }

            String body = raw == null ? "" : raw.trim();
            if (body.isEmpty() || "null".equalsIgnoreCase(body) || "{}".equals(body)) {
                dbHelper.clearScheduleRecord();
                return;
            }

            JSONObject payload = new JSONObject(body);

            String scheduleId = firstNonEmpty(payload.optString("id", null), payload.optString("Id", null));
            if (scheduleId == null || scheduleId.trim().isEmpty()) {
                dbHelper.clearScheduleRecord();
                return;
            }

            String scheduleName = firstNonEmpty(payload.optString("name", null), payload.optString("Name", null));
            if (scheduleName == null || scheduleName.trim().isEmpty()) {
                scheduleName = scheduleId;
            }
            String description = firstNonEmpty(payload.optString("description", null), payload.optString("Description", null));
            int version = payload.has("version")
                    ? payload.optInt("version", -1)
                    : payload.optInt("Version", -1);

            // Id and version both equal to the cached header means nothing is parsed or downloaded
            // again. A version missing on both sides, -1 and -1, also counts as equal.
            AppDatabaseHelper.ScheduleCacheRecord existing = dbHelper.getScheduleRecord();
            if (existing != null && safeEquals(existing.scheduleId, scheduleId) && existing.version == version) {
                Log.d(TAG, "schedule unchanged id=" + scheduleId + ", version=" + version);
                return;
            }

            // The lowercase key is tried first; a missing array yields an empty rule list, which
            // still replaces the cached rules.
            JSONArray rulesArray = payload.optJSONArray("scheduleRules");
            if (rulesArray == null) {
                rulesArray = payload.optJSONArray("ScheduleRules");
            }
            List<AppDatabaseHelper.ScheduleRuleRecord> rules = new ArrayList<>();
            Set<String> directDesignerIds = new HashSet<>();
            Set<String> playlistIds = new HashSet<>();
            Set<String> directMediaIds = new HashSet<>();

            if (rulesArray != null) {
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleObj = rulesArray.optJSONObject(i);
                    if (ruleObj == null) {
                        continue;
                    }

                    // Rules whose start date cannot be parsed, or that have no id, are dropped
                    // without an error.
                    String startDateRaw = firstNonEmpty(ruleObj.optString("startDate", null), ruleObj.optString("StartDate", null));
                    Long startDateMs = parseDateTimeToEpochMillis(startDateRaw);
                    if (startDateMs == null) {
                        continue;
                    }

                    AppDatabaseHelper.ScheduleRuleRecord record = new AppDatabaseHelper.ScheduleRuleRecord();
                    record.ruleId = firstNonEmpty(ruleObj.optString("id", null), ruleObj.optString("Id", null));
                    if (record.ruleId == null || record.ruleId.trim().isEmpty()) {
                        continue;
                    }

                    record.scheduleId = scheduleId;
                    record.name = firstNonEmpty(ruleObj.optString("name", null), ruleObj.optString("Name", null));
                    record.description = firstNonEmpty(ruleObj.optString("description", null), ruleObj.optString("Description", null));
                    // normalizeIdentifier also maps the literal text "null" to null, so such ids
                    // cause no preload.
                    record.playlistId = normalizeIdentifier(firstNonEmpty(ruleObj.optString("playlistId", null), ruleObj.optString("PlaylistId", null)));
                    record.designerId = normalizeIdentifier(firstNonEmpty(ruleObj.optString("designerId", null), ruleObj.optString("DesignerId", null)));
                    record.mediaId = normalizeIdentifier(firstNonEmpty(ruleObj.optString("mediaId", null), ruleObj.optString("MediaId", null)));
                    record.repeatType = readIntOpt(ruleObj, "repeatType", "RepeatType");
                    record.dayRunMode = readIntOpt(ruleObj, "dayRunMode", "DayRunMode");
                    record.runTimeMinutes = parseTimeSpanMinutes(firstNonEmpty(ruleObj.optString("runTime", null), ruleObj.optString("RunTime", null)));
                    record.windowStartTimeMinutes = parseTimeSpanMinutes(firstNonEmpty(ruleObj.optString("windowStartTime", null), ruleObj.optString("WindowStartTime", null)));
                    record.windowEndTimeMinutes = parseTimeSpanMinutes(firstNonEmpty(ruleObj.optString("windowEndTime", null), ruleObj.optString("WindowEndTime", null)));
                    record.intervalValue = readIntOpt(ruleObj, "intervalValue", "IntervalValue");
                    record.intervalUnit = readIntOpt(ruleObj, "intervalUnit", "IntervalUnit");
                    // A missing or unreadable include-end flag and a missing active flag both
                    // default to true.
                    record.includeWindowEndTime = readBooleanOpt(ruleObj, true, "includeWindowEndTime", "IncludeWindowEndTime");
                    record.endMode = readIntOpt(ruleObj, "endMode", "EndMode");
                    record.isActive = readBooleanOpt(ruleObj, true, "isActive", "IsActive");
                    record.actionType = readIntOpt(ruleObj, "actionType", "ActionType");
                    record.overrideDurationSeconds = readLongOpt(ruleObj, "overrideDurationSeconds", "OverrideDurationSeconds");
                    record.volumePerc = readIntOpt(ruleObj, "volumePerc", "VolumePerc");
                    record.contentFit = readIntOpt(ruleObj, "contentFit", "ContentFit");
                    record.startDateMs = startDateMs;
                    record.endDateMs = parseDateTimeToEpochMillis(firstNonEmpty(ruleObj.optString("endDate", null), ruleObj.optString("EndDate", null)));
                    // A weekDays array is stored as a comma list; only when it yields no valid day
                    // is a daysOfWeek string copied as given.
                    record.daysOfWeek = parseWeekDaysCsv(ruleObj);
                    if (record.daysOfWeek == null) {
                        record.daysOfWeek = firstNonEmpty(ruleObj.optString("daysOfWeek", null), ruleObj.optString("DaysOfWeek", null));
                    }
                    // An explicit interval field is taken as minutes as it stands; otherwise
                    // intervalValue and intervalUnit are converted. A result of zero or less is
                    // stored as null.
                    if (ruleObj.has("interval")) {
                        record.intervalMinutes = ruleObj.optInt("interval", 0);
                    } else if (ruleObj.has("Interval")) {
                        record.intervalMinutes = ruleObj.optInt("Interval", 0);
                    } else {
                        record.intervalMinutes = convertIntervalToMinutes(record.intervalValue, record.intervalUnit);
                    }
                    if (record.intervalMinutes != null && record.intervalMinutes <= 0) {
                        record.intervalMinutes = null;
                    }

                    Integer startTimeMinutes = parseTimeSpanMinutes(firstNonEmpty(ruleObj.optString("startTime", null), ruleObj.optString("StartTime", null)));
                    // Without an explicit start time, the start is derived from the window start
                    // (interval mode) or the run time, and falls back to 0, which is midnight.
                    record.startTimeMinutes = startTimeMinutes == null ? deriveLegacyStartTimeMinutes(record) : startTimeMinutes;
                    record.endTimeMinutes = parseTimeSpanMinutes(firstNonEmpty(ruleObj.optString("endTime", null), ruleObj.optString("EndTime", null)));
                    if (record.endTimeMinutes == null) {
                        record.endTimeMinutes = deriveLegacyEndTimeMinutes(record);
                    }

                    if (ruleObj.has("priority")) {
                        record.priority = ruleObj.optInt("priority", 0);
                    } else {
                        record.priority = ruleObj.optInt("Priority", 0);
                    }
                    // Rules are stored as new, so a changed schedule forgets when any rule last
                    // fired.
                    record.lastTriggeredMs = 0L;
                    record.rawJson = ruleObj.toString();
                    rules.add(record);

                    // A missing or non-positive action type preloads every referenced content kind.
                    int actionType = record.actionType == null ? 0 : record.actionType;
                    // For example, a rule with actionType 4 and both a designerId and a playlistId
                    // preloads only the design, while actionType 0 or a missing type would preload
                    // both.
                    if ((actionType <= 0 || actionType == SCHEDULE_ACTION_CHANGE_DESIGN) && record.designerId != null) {
                        directDesignerIds.add(record.designerId);
                    }
                    if ((actionType <= 0 || actionType == SCHEDULE_ACTION_PLAY_PLAYLIST
                            || actionType == SCHEDULE_ACTION_CHANGE_PLAYLIST) && record.playlistId != null) {
                        playlistIds.add(record.playlistId);
                    }
                    if ((actionType <= 0 || actionType == SCHEDULE_ACTION_PLAY_FILE) && record.mediaId != null) {
                        directMediaIds.add(record.mediaId);
                    }
                }
            }

            // Rules are replaced before any preload, so the new rules are in the database even if
            // downloads fail later.
            dbHelper.replaceScheduleRules(rules);
            Log.d(TAG, "schedule rules cached count=" + rules.size());
            preloadScheduledDesigns(token, directDesignerIds);
            preloadScheduledPlaylistsAndMedia(token, playlistIds, directMediaIds);
            // The schedule header is stored only after the rules are replaced and the content
            // preloaded, so a cycle that fails before this point fetches the schedule again.
            dbHelper.saveScheduleRecord(scheduleId, scheduleName, description, version, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Formats are tried from most to least specific: instant with Z, offset, zoned, local
     * date-time, then date only. Local values are placed in UTC, so a date alone means midnight
     * UTC. Unparseable text gives null.
     */
    private Long parseDateTimeToEpochMillis(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return ZonedDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        String normalized = value;
        // Accepts a date and time separated by a space, as long as no T is present, by turning the
        // space into T for LocalDateTime.
        if (normalized.contains(" ") && !normalized.contains("T")) {
            normalized = normalized.replace(' ', 'T');
        }
        try {
            return LocalDateTime.parse(normalized).atZone(DEVICE_TIME_ZONE).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        // Uses the untouched value, since a date-only string has no space to replace.
        try {
            return LocalDate.parse(value).atStartOfDay(DEVICE_TIME_ZONE).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads "hours:minutes" and ignores any seconds part. For example, "08:30:00" gives 510 and
     * "1:05" gives 65. A day prefix such as "1.02:00" fails integer parsing and gives null;
     * negative totals become 0.
     */
    private Integer parseTimeSpanMinutes(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String[] parts = raw.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            return Math.max(0, hours * 60 + minutes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries each key in turn: a present, non-null value is read as an int, then as trimmed text
     * parsed as an int. A value that fails both falls through to the next key, and nothing usable
     * gives null.
     */
    private Integer readIntOpt(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (key == null || !object.has(key) || object.isNull(key)) {
                continue;
            }
            try {
                return object.getInt(key);
            } catch (Exception ignored) {
            }
            try {
                String raw = object.optString(key, null);
                if (raw != null && !raw.trim().isEmpty()) {
                    return Integer.parseInt(raw.trim());
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Same key-by-key fallback as readIntOpt, for long values.
     */
    private Long readLongOpt(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (key == null || !object.has(key) || object.isNull(key)) {
                continue;
            }
            try {
                return object.getLong(key);
            } catch (Exception ignored) {
            }
            try {
                String raw = object.optString(key, null);
                if (raw != null && !raw.trim().isEmpty()) {
                    return Long.parseLong(raw.trim());
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Accepts JSON booleans and the texts true, false, 1 and 0 in any case. Any other value moves
     * on to the next key, and in the end the default.
     */
    private boolean readBooleanOpt(JSONObject object, boolean defaultValue, String... keys) {
        if (object == null || keys == null) {
            return defaultValue;
        }
        for (String key : keys) {
            if (key == null || !object.has(key) || object.isNull(key)) {
                continue;
            }
            try {
                return object.getBoolean(key);
            } catch (Exception ignored) {
            }
            String raw = object.optString(key, null);
            if (raw != null) {
                String normalized = raw.trim().toLowerCase(Locale.ROOT);
                if ("true".equals(normalized) || "1".equals(normalized)) {
                    return true;
                }
                if ("false".equals(normalized) || "0".equals(normalized)) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Keeps only integer entries from 0 to 6, in order. For example, [1, 3, 7, "x"] gives "1,3".
     * An empty or missing array, or one with no valid day, gives null.
     */
    private String parseWeekDaysCsv(JSONObject ruleObj) {
        if (ruleObj == null) {
            return null;
        }
        JSONArray weekDays = ruleObj.optJSONArray("weekDays");
        if (weekDays == null) {
            weekDays = ruleObj.optJSONArray("WeekDays");
        }
        if (weekDays == null || weekDays.length() <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < weekDays.length(); i++) {
            int day;
            try {
                day = weekDays.getInt(i);
            } catch (Exception ignored) {
                continue;
            }
            if (day < 0 || day > 6) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(day);
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * For example, value 3 with unit 2 (hours) gives 180, and value 3 with no unit gives 3. A
     * missing or non-positive value gives null, and any other unit is left as minutes.
     */
    private Integer convertIntervalToMinutes(Integer value, Integer unit) {
        if (value == null || value <= 0) {
            return null;
        }
        int normalizedUnit = unit == null ? SCHEDULE_INTERVAL_UNIT_MINUTES : unit;
        if (normalizedUnit == SCHEDULE_INTERVAL_UNIT_HOURS) {
            return value * 60;
        }
        return value;
    }

    /**
     * For example, dayRunMode 2 with a window start of 480 gives 480; any other mode with a run
     * time of 600 gives 600; neither field gives 0.
     */
    private int deriveLegacyStartTimeMinutes(AppDatabaseHelper.ScheduleRuleRecord record) {
        if (record == null) {
            return 0;
        }
        int mode = record.dayRunMode == null ? 0 : record.dayRunMode;
        if (mode == SCHEDULE_DAY_RUN_INTERVAL && record.windowStartTimeMinutes != null) {
            return Math.max(0, record.windowStartTimeMinutes);
        }
        if (record.runTimeMinutes != null) {
            return Math.max(0, record.runTimeMinutes);
        }
        return 0;
    }

    /**
     * Only interval-mode rules get an end time from the window end; every other rule keeps a null
     * end.
     */
    private Integer deriveLegacyEndTimeMinutes(AppDatabaseHelper.ScheduleRuleRecord record) {
        if (record == null) {
            return null;
        }
        int mode = record.dayRunMode == null ? 0 : record.dayRunMode;
        if (mode == SCHEDULE_DAY_RUN_INTERVAL && record.windowEndTimeMinutes != null) {
            return Math.max(0, record.windowEndTimeMinutes);
        }
        return null;
    }

    /**
     * Each design is fetched and saved on its own. A failure for one id, 401 included, is only
     * logged, so one missing design does not block the rest. The id fills both leading arguments,
     * and the numeric argument is 0.
     */
    private void preloadScheduledDesigns(String token, Set<String> designerIds) {
        if (designerIds == null || designerIds.isEmpty()) {
            return;
        }
        for (String designerId : designerIds) {
            try {
                String designContent = fetchDesignContentById(token, designerId);
                dbHelper.saveScheduledDesign(designerId, designerId, 0, designContent);
                Log.d(TAG, "scheduled design cached id=" + designerId
                        + ", length=" + (designContent == null ? 0 : designContent.length()));
            } catch (Exception e) {
                Log.e(TAG, "scheduled design preload failed id=" + designerId, e);
            }
        }
    }

    /**
     * Media named directly by rules and media listed in the fetched playlists are merged into one
     * set, so a file referenced by both is downloaded once. Playlist failures are logged per id.
     */
    private void preloadScheduledPlaylistsAndMedia(String token, Set<String> playlistIds, Set<String> directMediaIds) {
        Set<String> mediaIdsToDownload = new HashSet<>();
        if (directMediaIds != null) {
            mediaIdsToDownload.addAll(directMediaIds);
        }

        if (playlistIds != null) {
            for (String playlistId : playlistIds) {
                try {
                    ScheduledPlaylistPayload payload = fetchPlaylistById(token, playlistId);
                    if (payload == null) {
                        continue;
                    }
                    dbHelper.saveScheduledPlaylist(payload.playlistId, payload.name, payload.version, payload.rawJson);
                    mediaIdsToDownload.addAll(payload.mediaIds);
                    Log.d(TAG, "scheduled playlist cached id=" + payload.playlistId + ", mediaCount=" + payload.mediaIds.size());
                } catch (Exception e) {
                    Log.e(TAG, "scheduled playlist preload failed id=" + playlistId, e);
                }
            }
        }

        preloadMediaFiles(token, mediaIdsToDownload);
    }

    /**
     * Fetches one playlist by id. Null is returned for a blank id, a 404 or 204 reply, an empty
     * body, or a body without an id. The trimmed body is kept as rawJson for storage.
     */
    private ScheduledPlaylistPayload fetchPlaylistById(String token, String playlistId) throws IOException, JSONException {
        String normalizedPlaylistId = normalizeIdentifier(playlistId);
        if (normalizedPlaylistId == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            String encodedId = URLEncoder.encode(normalizedPlaylistId, StandardCharsets.UTF_8.name());
            String url = GET_PLAYLIST_URL + "/" + encodedId;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + url + " with bearer token");

            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String rawResponse = readStream(responseStream);

            Log.d(TAG, "HTTP playlistById responseCode=" + responseCode + ", bodyLength=" + (rawResponse == null ? 0 : rawResponse.length()));

            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode == 404 || responseCode == 204) {
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + rawResponse);
            }

            String normalizedResponse = rawResponse == null ? "" : rawResponse.trim();
            if (normalizedResponse.isEmpty() || "null".equalsIgnoreCase(normalizedResponse) || "{}".equals(normalizedResponse)) {
                return null;
            }

            JSONObject payload = new JSONObject(normalizedResponse);
            String id = firstNonEmpty(payload.optString("id", null), payload.optString("Id", null));
            if (id == null || id.trim().isEmpty()) {
                return null;
            }
            String name = firstNonEmpty(payload.optString("name", null), payload.optString("Name", null));
            if (name == null || name.trim().isEmpty()) {
                name = id;
            }
            int version = payload.has("version")
                    ? payload.optInt("version", -1)
                    : payload.optInt("Version", -1);

            List<String> mediaIds = new ArrayList<>();
            JSONArray items = payload.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String mediaId = firstNonEmpty(item.optString("mediaId", null), item.optString("MediaId", null));
                    if (mediaId != null && !mediaId.trim().isEmpty()) {
                        mediaIds.add(mediaId.trim());
                    }
                }
            }

            return new ScheduledPlaylistPayload(id, name, version, normalizedResponse, mediaIds);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each media id goes through metadata, download and a database upsert. A failure for one file
     * is logged, and the rest still proceed.
     */
    private void preloadMediaFiles(String token, Set<String> mediaIds) {
        if (mediaIds == null || mediaIds.isEmpty()) {
            return;
        }
        for (String mediaId : mediaIds) {
            String normalizedMediaId = normalizeIdentifier(mediaId);
            if (normalizedMediaId == null) {
                continue;
            }
            try {
                FileMetadata metadata = fetchFileMetadata(token, normalizedMediaId);
                if (metadata == null) {
                    continue;
                }
                File localFile = ensureMediaDownloaded(token, metadata);
                FileCacheRecord record = new FileCacheRecord(
                        metadata.id,
                        metadata.contentType,
                        metadata.sizeBytes,
                        metadata.hash,
                        localFile.getAbsolutePath(),
                        metadata.fileName,
                        "schedule",
                        System.currentTimeMillis(),
                        true,
                        System.currentTimeMillis(),
                        System.currentTimeMillis()
                );
                dbHelper.upsertFileRecord(record);
            } catch (Exception e) {
                Log.e(TAG, "scheduled media preload failed id=" + normalizedMediaId, e);
            }
        }
    }

    /**
     * Missing fields get defaults: the requested id, application/octet-stream, size 0, an empty
     * hash, and the id as the file name. The original name is preferred over fileName.
     */
    private FileMetadata fetchFileMetadata(String token, String mediaId) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            String encodedId = URLEncoder.encode(mediaId, StandardCharsets.UTF_8.name());
            String url = FILE_URL + "/" + encodedId + "/metadata";
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + url + " with bearer token");

            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String rawResponse = readStream(responseStream);

            Log.d(TAG, "HTTP file metadata responseCode=" + responseCode + ", body=" + rawResponse);

            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode == 404 || responseCode == 204) {
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + rawResponse);
            }

            String normalized = rawResponse == null ? "{}" : rawResponse;
            JSONObject payload = new JSONObject(normalized);

            String id = firstNonEmpty(payload.optString("id", null), payload.optString("Id", null));
            String contentType = firstNonEmpty(payload.optString("contentType", null), payload.optString("ContentType", null));
            long sizeBytes = payload.has("sizeBytes")
                    ? payload.optLong("sizeBytes", -1L)
                    : payload.optLong("SizeBytes", -1L);
            String hash = firstNonEmpty(payload.optString("hash", null), payload.optString("Hash", null));
            String fileName = firstNonEmpty(
                    payload.optString("originalName", null),
                    payload.optString("fileName", null),
                    payload.optString("OriginalName", null),
                    payload.optString("FileName", null)
            );

            if (id == null || id.trim().isEmpty()) {
                id = mediaId;
            }
            if (contentType == null || contentType.trim().isEmpty()) {
                contentType = "application/octet-stream";
            }
            if (sizeBytes < 0L) {
                sizeBytes = 0L;
            }
            if (hash == null) {
                hash = "";
            }
            if (fileName == null || fileName.trim().isEmpty()) {
                fileName = id;
            }

            return new FileMetadata(id, contentType, sizeBytes, hash, fileName);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The cache file name joins the id and the cleaned file name with a double underscore. For
     * example, id m1 and "clip.mp4" give m1__clip.mp4. An existing non-empty file is returned
     * without a new download.
     */
    private File ensureMediaDownloaded(String token, FileMetadata metadata) throws IOException {
        File mediaDir = new File(getFilesDir(), "schedule-media");
        // A directory that is missing and cannot be created fails this file with an IOException,
        // which preloadMediaFiles logs.
        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            throw new IOException("Unable to create media cache directory: " + mediaDir.getAbsolutePath());
        }

        String safeName = sanitizeFileName(metadata.fileName);
        if (safeName == null || safeName.trim().isEmpty()) {
            safeName = metadata.id;
        }
        File target = new File(mediaDir, metadata.id + "__" + safeName);
        if (target.exists() && target.length() > 0L) {
            return target;
        }

        downloadFile(token, metadata.id, target);
        return target;
    }

    /**
     * The body is streamed into a sibling .tmp file and moved into place only after it is complete
     * and non-empty, so the target path never holds a partial download. The read timeout is 20 s
     * here, against 10 s for JSON calls.
     */
    private void downloadFile(String token, String fileId, File target) throws IOException {
        HttpURLConnection connection = null;
        File temporaryFile = new File(target.getAbsolutePath() + ".tmp");
        try {
            String url = FILE_URL + "/" + URLEncoder.encode(fileId, StandardCharsets.UTF_8.name());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + url + " with bearer token");

            int responseCode = connection.getResponseCode();
            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode < 200 || responseCode >= 300) {
                String errorBody = readStream(connection.getErrorStream());
                throw new IOException("HTTP " + responseCode + ": " + errorBody);
            }

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(temporaryFile, false)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // Flushes the bytes to storage before the rename, so the renamed file is complete
                // on disk.
                outputStream.getFD().sync();
            }

            if (temporaryFile.length() <= 0L) {
                throw new IOException("Downloaded file is empty for id=" + fileId);
            }
            // renameTo may fail onto an existing file, so any old target is deleted first.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace cached file: " + target.getAbsolutePath());
            }
            if (!temporaryFile.renameTo(target)) {
                throw new IOException("Unable to move temp file to target path: " + target.getAbsolutePath());
            }
        } finally {
            // Removes a leftover temp file after any failure. After a successful rename the temp
            // path no longer exists, so nothing is deleted.
            if (temporaryFile.exists() && !temporaryFile.getAbsolutePath().equals(target.getAbsolutePath())) {
                temporaryFile.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe with underscores. For example, "a/b:c.mp4" becomes "a_b_c.mp4".
     */
    private String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Trims the value; empty text and the word null in any case both become null.
     */
    private String normalizeIdentifier(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Returns the Design field of the reply as a string. Unlike the other fetches, a 404 throws
     * instead of returning null, and an empty body or a missing Design field throws JSONException.
     */
    private String fetchDesignContentById(String token, String designId) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            String encodedId = URLEncoder.encode(designId, StandardCharsets.UTF_8.name());
            String url = GET_DESIGN_URL + "/" + encodedId;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            Log.d(TAG, "HTTP GET " + url + " with bearer token");

            int responseCode = connection.getResponseCode();
            InputStream responseStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String rawResponse = readStream(responseStream);

            Log.d(TAG, "HTTP get-design responseCode=" + responseCode
                    + ", bodyLength=" + (rawResponse == null ? 0 : rawResponse.length()));

            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + rawResponse);
            }

            String body = rawResponse == null ? "" : rawResponse.trim();
            if (body.isEmpty()) {
                throw new JSONException("Empty design response");
            }

            JSONObject payload = new JSONObject(body);
            // The Pascal-case key is tried first here, unlike the other lookups in this class.
            String design = firstNonEmpty(payload.optString("Design", null), payload.optString("design", null));
            if (design == null) {
                throw new JSONException("Response does not contain Design");
            }
            return design;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * One fetched playlist as preloaded: id, name falling back to id, version, trimmed raw body
     * and trimmed media ids in server order.
     */
    private static final class ScheduledPlaylistPayload {
        final String playlistId;
        final String name;
        final int version;
        final String rawJson;
        final List<String> mediaIds;

        private ScheduledPlaylistPayload(String playlistId, String name, int version, String rawJson, List<String> mediaIds) {
            this.playlistId = playlistId;
            this.name = name;
            this.version = version;
            this.rawJson = rawJson;
            this.mediaIds = mediaIds;
        }
    }

    /**
     * File metadata with the defaults from fetchFileMetadata already applied, so id, content type,
     * hash and file name are never null.
     */
    private static final class FileMetadata {
        final String id;
        final String contentType;
        final long sizeBytes;
        final String hash;
        final String fileName;

        private FileMetadata(String id, String contentType, long sizeBytes, String hash, String fileName) {
            this.id = id;
            this.contentType = contentType;
            this.sizeBytes = sizeBytes;
            this.hash = hash;
            this.fileName = fileName;
        }
    }
}
