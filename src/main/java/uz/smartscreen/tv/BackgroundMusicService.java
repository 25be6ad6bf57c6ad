/*
 * Keeps a device's background music in step with a server and plays it. Every ten seconds it signs
 * the device in with stored credentials, fetches the music configuration, saves it to the local
 * database, downloads the listed audio files into a private cache folder and plays them in a loop
 * with MediaPlayer. Network, database and file work runs on one shared single-thread executor.
 * Playback state (queue, index, player, applied config) is changed on the main thread through
 * runnables posted with postWhileActive. Each sync posts the next one when it ends, so one service
 * instance runs a single chain of syncs, and the volatile destroyed flag makes both threads stop
 * after onDestroy.
 */
package uz.smartscreen.tv;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.smartscreen.tv.Model.AppDatabaseHelper;
import uz.smartscreen.tv.Model.AuthCredentials;

/**
 * Work starts from onCreate. onBind hands out a plain Binder with no methods of its own, so a
 * bound client keeps the service alive but has nothing to call on it.
 */
public class BackgroundMusicService extends Service {
    private static final String TAG = "BackgroundMusicSvc";
    /**
     * All endpoint URLs are built once, when the class loads, from the API base URL in the build
     * configuration.
     */
    private static final String API_BASE_URL = BuildConfig.API_BASE_URL;
    private static final String DEVICE_AUTH_URL = API_BASE_URL + "/api/device/auth";
    private static final String GET_BACKGROUND_MUSIC_URL = API_BASE_URL + "/get-background-music";
    private static final String FILE_URL = API_BASE_URL + "/file";
    /**
     * This delay is counted from the end of one sync to the start of the next, not at a fixed
     * rate. A sync that takes 3 s starts the next one about 13 s after it began.
     */
    private static final long SYNC_INTERVAL_MS = 10_000L;

    /**
     * The executor has a single thread, so syncs, downloads and the database close queued in
     * onDestroy run strictly one after another. It is static, so it is shared by every instance of
     * the service.
     */
    private static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is used for every post, so the first post and each rescheduling feed
     * the same chain, and onDestroy can clear it from the handler.
     */
    private final Runnable syncRunnable = this::scheduleSync;
    private final IBinder binder = new Binder();
    /**
     * Shared random source for the initial shuffle and for the reshuffle at the end of each cycle.
     */
    private final Random random = new Random();

    private AppDatabaseHelper dbHelper;
    private Future<?> syncTask;
    /**
     * Written on the main thread in onDestroy and read on the executor thread between network
     * steps and inside the download copy loop, so it must be volatile for the change to be seen
     * there.
     */
    private volatile boolean destroyed = false;

    private MediaPlayer mediaPlayer;
    /**
     * Current play order. Restarts and stops replace it with a new list; it is changed in place
     * only when advanceToNextTrack reshuffles it at the end of a cycle.
     */
    private List<PlaybackTrack> playbackQueue = new ArrayList<>();
    /**
     * -1 means nothing is queued; playCurrentTrack stops playback for any index outside the queue.
     */
    private int playbackIndex = -1;
    /**
     * Counts failed tracks in a row; advanceToNextTrack compares it with the queue size to decide
     * when to give up.
     */
    private int consecutivePlaybackFailures = 0;

    /**
     * Last configuration handed to the main thread, possibly null or disabled.
     * applyCachedConfiguration compares each new configuration against it, and the prepared
     * listener reads its volume.
     */
    private AppDatabaseHelper.BackgroundMusicConfigRecord activeConfig;
    /**
     * Written by the sync thread after each sign-in or refresh and cleared when a sync fails with
     * 401.
     */
    private String authToken;

    @Override
    public void onCreate() {
        super.onCreate();
        logD("service:onCreate");
        dbHelper = new AppDatabaseHelper(this);
        // The first sync is posted rather than run here; the runnable itself moves the work onto
        // the executor.
        mainHandler.post(syncRunnable);
    }

    @Override
    public void onDestroy() {
        logD("service:onDestroy");
        // Set first so in-flight background work and any runnable posted later through
        // postWhileActive see it and back out.
        destroyed = true;
        // Drops the pending delayed sync and every queued playback action in one call.
        mainHandler.removeCallbacksAndMessages(null);
        stopPlayback("service_destroy");
        if (syncTask != null) {
            // cancel(true) interrupts the executor thread if the sync task is still running.
            syncTask.cancel(true);
        }
        // Close is queued on the same single-thread executor, so it runs after the current sync
        // task has finished rather than while it still uses the database.
        SYNC_EXECUTOR.execute(dbHelper::close);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs on the main thread and only hands the work to the executor. The stored Future lets
     * onDestroy cancel it.
     */
    private void scheduleSync() {
        if (destroyed) {
            return;
        }
        logD("sync:start");
        syncTask = SYNC_EXECUTOR.submit(() -> {
            try {
                syncOnce();
            } catch (Exception error) {
                // Once the service is destroyed, errors are not logged and the token is left as it
                // is.
                if (!destroyed) {
                    logE("sync:error", error);
                    // isUnauthorized walks the whole cause chain, so a 401 from any request in
                    // this sync clears the cached token.
                    if (isUnauthorized(error)) {
                        authToken = null;
                        logD("sync:auth token cleared reason=unauthorized");
                    }
                }
            } finally {
                // Runs after success and after failure alike, so one failed sync does not end the
                // chain. The delayed post goes through the main thread and is dropped once the
                // service is destroyed.
                postWhileActive(() -> mainHandler.postDelayed(syncRunnable, SYNC_INTERVAL_MS));
            }
        });
    }

    /**
     * destroyed is checked when the action runs on the main thread, not when it is posted. An
     * action posted by the sync thread just before onDestroy therefore becomes a no-op.
     */
    private void postWhileActive(Runnable action) {
        mainHandler.post(() -> {
            if (!destroyed) {
                action.run();
            }
        });
    }

    /**
     * Order of steps: check credentials, sign in, fetch the configuration, compare it with the
     * stored one and save it, download missing files, prune the cache, then load and apply the
     * result. Each sync signs in again, so authToken is refreshed every cycle.
     */
    private void syncOnce() throws IOException, JSONException {
        AuthCredentials credentials = dbHelper.getAuthCredentials();
        if (!hasCredentials(credentials)) {
            logD("sync:skip reason=no_credentials");
            // Without credentials the stored configuration is wiped and playback stops, but files
            // already in the cache folder are kept.
            dbHelper.clearBackgroundMusicState();
            postWhileActive(() -> stopPlayback("no_credentials"));
            return;
        }

        logD("sync:credentials ok deviceId=" + mask(credentials.getDeviceId()) + ", userId=" + mask(credentials.getUserId()));
        AuthSession authSession = authenticateDevice(credentials);
        authToken = authSession.token;
        logD("sync:auth success tokenPresent=" + (authToken != null && !authToken.trim().isEmpty()));

        FetchResult fetchResult = fetchBackgroundMusic(authToken);
        // Checked after the network calls so nothing is written or played once the service has
        // been destroyed during them.
        if (destroyed) {
            return;
        }

        // fetchBackgroundMusic also returns no content for 404, for an empty, "null" or "{}" body,
        // and for a payload missing its id or version. In each of these cases the database state
        // and every cached file are removed.
        if (fetchResult.noContent || fetchResult.payload == null) {
            logD("sync:server no_content -> clear_state_and_stop");
            dbHelper.clearBackgroundMusicState();
            clearAllCachedFiles();
            postWhileActive(() -> stopPlayback("no_content"));
            return;
        }

        BackgroundMusicPayload payload = fetchResult.payload;
        AppDatabaseHelper.BackgroundMusicConfigRecord existingConfig = dbHelper.getBackgroundMusicConfig();
        // Only id and version decide whether the payload counts as new. A payload with the same id
        // and version as the stored one is not written again, so the stored values of its other
        // fields stay in effect.
        boolean configChanged = existingConfig == null
                || !safeEquals(existingConfig.configId, payload.id)
                || existingConfig.version != payload.version;

        logD("sync:payload id=" + payload.id
                + ", version=" + payload.version
                + ", enabled=" + payload.enabled
                + ", random=" + payload.randomOrder
                + ", volume=" + payload.volumePercent
                + ", trackCount=" + payload.tracks.size()
                + ", changed=" + configChanged);

        if (configChanged) {
            logD("sync:config changed id=" + payload.id + ", version=" + payload.version);
            // The update timestamp is the local time at which the sync saved the configuration.
            AppDatabaseHelper.BackgroundMusicConfigRecord configRecord = new AppDatabaseHelper.BackgroundMusicConfigRecord(
                    payload.id,
                    payload.version,
                    payload.enabled,
                    payload.volumePercent,
                    payload.randomOrder,
                    System.currentTimeMillis());

            List<AppDatabaseHelper.BackgroundMusicTrackRecord> trackRecords = new ArrayList<>();
            for (BackgroundMusicTrack track : payload.tracks) {
                // New track records start with no local path; downloadMissingTracks fills it in. A
                // file already in the cache under the same name is reused by downloadTrackFile
                // without a download, though the metadata request still runs.
                trackRecords.add(new AppDatabaseHelper.BackgroundMusicTrackRecord(
                        track.mediaId,
                        track.trackOrder,
                        track.originalName,
                        track.fileUrl,
                        null,
                        System.currentTimeMillis()));
            }
            dbHelper.saveBackgroundMusicConfigAndTracks(configRecord, trackRecords);
            // A disabled configuration neither downloads nor prunes, so earlier files stay in the
            // cache.
            if (payload.enabled) {
                downloadMissingTracks(authToken);
                if (!destroyed) {
                    // Pruning runs after the downloads and against the newly saved track list.
                    // Only files whose mediaId prefix is no longer listed are deleted.
                    pruneUnusedCachedFiles();
                }
            }
        } else {
            logD("sync:config unchanged id=" + payload.id + ", version=" + payload.version);
            // With an unchanged configuration, downloads are still attempted, so a track whose
            // download failed is tried again on every sync.
            if (payload.enabled) {
                downloadMissingTracks(authToken);
            }
        }

        if (!destroyed) {
            // A new configuration forces playback to restart even if the same files would be
            // queued.
            loadCachedConfiguration(configChanged);
        }
    }

    /**
     * Runs on the sync thread: it reads the database and checks the files, then passes only the
     * result to the main thread.
     */
    private void loadCachedConfiguration(boolean forceRestart) {
        AppDatabaseHelper.BackgroundMusicConfigRecord config = dbHelper.getBackgroundMusicConfig();
        // A missing or disabled configuration stops playback. It is still remembered as active, so
        // the next enabled one is compared against it.
        if (config == null || !config.enabled) {
            postWhileActive(() -> {
                stopPlayback("config_disabled_or_missing");
                activeConfig = config;
            });
            return;
        }

        List<AppDatabaseHelper.BackgroundMusicTrackRecord> cachedTracks = dbHelper.listBackgroundMusicTracks();
        List<PlaybackTrack> playableTracks = new ArrayList<>();
        int rawTrackCount = cachedTracks.size();
        // A record is playable only with a non-blank mediaId, a non-blank local path and an
        // existing non-empty file. Example: 5 records of which 2 are not yet downloaded give 3
        // playable tracks, and rawTracks=5 is what gets logged if none qualify.
        for (AppDatabaseHelper.BackgroundMusicTrackRecord trackRecord : cachedTracks) {
            if (trackRecord == null || trackRecord.mediaId == null || trackRecord.mediaId.trim().isEmpty()) {
                continue;
            }
            if (trackRecord.localPath == null || trackRecord.localPath.trim().isEmpty()) {
                continue;
            }
            File cachedFile = new File(trackRecord.localPath);
            if (!cachedFile.exists() || cachedFile.length() <= 0L) {
                continue;
            }
            // Queue order follows the order listBackgroundMusicTracks returns. trackOrder is
            // carried along but not used for sorting here.
            playableTracks.add(new PlaybackTrack(
                    trackRecord.mediaId.trim(),
                    trackRecord.trackOrder,
                    trackRecord.originalName,
                    trackRecord.localPath));
        }

        if (playableTracks.isEmpty()) {
            postWhileActive(() -> {
                logD("apply:stop reason=no_playable_tracks rawTracks=" + rawTrackCount);
                stopPlayback("no_playable_tracks");
                activeConfig = config;
            });
            return;
        }

        // The list is built here and not touched again on this thread after it is handed over.
        postWhileActive(() -> applyCachedConfiguration(config, playableTracks, forceRestart));
    }

    /**
     * Runs on the main thread.
     */
    private void applyCachedConfiguration(AppDatabaseHelper.BackgroundMusicConfigRecord config,
                                          List<PlaybackTrack> playableTracks,
                                          boolean forceRestart) {
        // Playback restarts on a forced restart, a different config id, version or random flag, a
        // different set of playable tracks, or no player. A volume change alone does not restart.
        // Example: same config with one more track downloaded changes the queue size, so playback
        // restarts from the start.
        boolean shouldRestart = forceRestart
                || activeConfig == null
                || !safeEquals(activeConfig.configId, config.configId)
                || activeConfig.version != config.version
                || activeConfig.randomOrder != config.randomOrder
                || !matchesCurrentQueue(playableTracks)
                || mediaPlayer == null;

        logD("apply:evaluate forceRestart=" + forceRestart
                + ", shouldRestart=" + shouldRestart
                + ", playableTracks=" + playableTracks.size()
                + ", currentQueue=" + (playbackQueue == null ? 0 : playbackQueue.size())
                + ", random=" + config.randomOrder
                + ", volume=" + config.volumePercent);

        // Stored before the early return so the next comparison and the prepared listener use the
        // newest configuration.
        activeConfig = config;
        // Applies the volume to the current player even when playback continues. With no player
        // this does nothing, and the prepared listener applies it later.
        applyVolumeToPlayer(config.volumePercent);

        if (!shouldRestart) {
            logD("apply:keep current playback");
            return;
        }

        // Copied into a list of its own because shuffling and later reshuffles change it in place.
        playbackQueue = new ArrayList<>(playableTracks);
        if (config.randomOrder && playbackQueue.size() > 1) {
            Collections.shuffle(playbackQueue, random);
            logD("queue:shuffled size=" + playbackQueue.size());
        } else {
            logD("queue:ordered size=" + playbackQueue.size());
        }
        playbackIndex = 0;
        logD("playback:restart from index=0");
        playCurrentTrack();
    }

    /**
     * Runs on the sync thread and fills in local paths for tracks whose files are missing. A
     * failure on one track is logged and the loop goes on with the next.
     */
    private void downloadMissingTracks(String token) {
        List<AppDatabaseHelper.BackgroundMusicTrackRecord> cachedTracks = dbHelper.listBackgroundMusicTracks();
        logD("download:start trackCount=" + cachedTracks.size());
        // A mediaId that appears twice in the list is handled once. Set.add returns false on the
        // second sighting.
        Set<String> processedMediaIds = new HashSet<>();
        for (AppDatabaseHelper.BackgroundMusicTrackRecord trackRecord : cachedTracks) {
            if (destroyed) {
                return;
            }
            if (trackRecord == null || trackRecord.mediaId == null || trackRecord.mediaId.trim().isEmpty()) {
                continue;
            }
            String normalizedMediaId = trackRecord.mediaId.trim();
            if (!processedMediaIds.add(normalizedMediaId)) {
                logD("download:skip mediaId=" + normalizedMediaId + " reason=duplicate_in_list");
                continue;
            }

            // A record whose file already exists and is non-empty is skipped without any network
            // request.
            if (trackRecord.localPath != null && !trackRecord.localPath.trim().isEmpty()) {
                File existing = new File(trackRecord.localPath.trim());
                if (existing.exists() && existing.length() > 0L) {
                    logD("download:skip mediaId=" + normalizedMediaId + " reason=already_cached");
                    continue;
                }
            }

            try {
                // The metadata call may supply a better file name. On any failure it returns the
                // stored name.
                String resolvedOriginalName = resolveTrackFileName(token, trackRecord);
                // This copy only carries the resolved name into downloadTrackFile; the database
                // receives just the new path.
                AppDatabaseHelper.BackgroundMusicTrackRecord downloadRecord =
                        new AppDatabaseHelper.BackgroundMusicTrackRecord(
                                trackRecord.mediaId,
                                trackRecord.trackOrder,
                                resolvedOriginalName == null ? trackRecord.originalName : resolvedOriginalName,
                                trackRecord.fileUrl,
                                trackRecord.localPath,
                                trackRecord.updatedAt);
                logD("download:start mediaId=" + normalizedMediaId + ", order=" + trackRecord.trackOrder);
                File downloadedFile = downloadTrackFile(token, downloadRecord);
                // The path is stored under the trimmed mediaId.
                dbHelper.updateBackgroundMusicTrackLocalPath(normalizedMediaId, downloadedFile.getAbsolutePath());
                logD("download:success mediaId=" + normalizedMediaId + ", path=" + downloadedFile.getAbsolutePath());
            } catch (Exception error) {
                logE("download:error mediaId=" + normalizedMediaId, error);
            }
        }
    }

    /**
     * Returns a cached file named "<mediaId>__<sanitized name>", downloading it only when that
     * file is missing or empty.
     */
    private File downloadTrackFile(String token, AppDatabaseHelper.BackgroundMusicTrackRecord trackRecord) throws IOException {
        File directory = getBackgroundMusicDirectory();
        // Characters not allowed in file names become underscores. Example: "a/b:c.mp3" becomes
        // "a_b_c.mp3". With no usable name, the mediaId is used in its place.
        String originalName = sanitizeFileName(trackRecord.originalName);
        if (originalName == null || originalName.trim().isEmpty()) {
            originalName = trackRecord.mediaId;
        }

        File targetFile = new File(directory, trackRecord.mediaId + "__" + originalName);
        // The mediaId is not sanitized, so a resolved path outside the cache folder is rejected.
        // Example: mediaId "../x" gives "../x__name", whose parent is the app files folder rather
        // than the cache folder, so an IOException is thrown.
        if (!isDirectChild(directory, targetFile)) {
            throw new IOException("Invalid cache file name for mediaId=" + trackRecord.mediaId);
        }
        if (targetFile.exists() && targetFile.length() > 0L) {
            logD("download:file reuse mediaId=" + trackRecord.mediaId + ", path=" + targetFile.getAbsolutePath());
            return targetFile;
        }

        IOException lastError = null;
        String activeToken = token;
        boolean authRetried = false;
        // buildDownloadCandidateUrls yields at most the single "/file/<mediaId>" URL, so this loop
        // runs once or not at all.
        for (String candidateUrl : buildDownloadCandidateUrls(trackRecord.mediaId)) {
            try {
                logD("download:file request mediaId=" + trackRecord.mediaId + ", url=" + candidateUrl);
                downloadFileFromUrl(activeToken, candidateUrl, trackRecord.mediaId, targetFile);
                return targetFile;
            } catch (HttpRetryException unauthorizedError) {
                lastError = unauthorizedError;
                logD("download:file unauthorized mediaId=" + trackRecord.mediaId + ", url=" + candidateUrl + ", code=" + unauthorizedError.responseCode());
                // At most one sign-in refresh is tried per file.
                if (unauthorizedError.responseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !authRetried) {
                    // The refresh also replaces the shared authToken.
                    String refreshedToken = tryRefreshAuthToken();
                    if (refreshedToken != null && !refreshedToken.trim().isEmpty()) {
                        try {
                            logD("download:file retry-after-reauth mediaId=" + trackRecord.mediaId + ", url=" + candidateUrl);
                            downloadFileFromUrl(refreshedToken, candidateUrl, trackRecord.mediaId, targetFile);
                            return targetFile;
                        } catch (IOException retryError) {
                            lastError = retryError;
                            logE("download:file retry failed mediaId=" + trackRecord.mediaId + ", url=" + candidateUrl, retryError);
                            // After a failed retry, any later candidate uses the refreshed token
                            // and no further refresh is tried.
                            authRetried = true;
                            activeToken = refreshedToken;
                        }
                    }
                }
            } catch (IOException exception) {
                lastError = exception;
                logE("download:file failed mediaId=" + trackRecord.mediaId + ", url=" + candidateUrl, exception);
            }
        }

        // Rethrows the last failure so downloadMissingTracks logs it for this track.
        if (lastError != null) {
            throw lastError;
        }
        // Reached only when no candidate URL could be built, for example for a blank mediaId.
        throw new IOException("Unable to download mediaId=" + trackRecord.mediaId + ", no candidates");
    }

    private List<String> buildDownloadCandidateUrls(String mediaId) {
        List<String> urls = new ArrayList<>();
        String fallbackUrl = buildFallbackFileUrl(mediaId);
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
            urls.add(fallbackUrl);
        }
        return urls;
    }

    private String buildFallbackFileUrl(String mediaId) {
        if (mediaId == null || mediaId.trim().isEmpty()) {
            return null;
        }
        try {
            // URLEncoder uses form encoding, so a space becomes "+". Example: mediaId "a b" gives
            // ".../file/a+b".
            String encodedMediaId = URLEncoder.encode(mediaId.trim(), StandardCharsets.UTF_8.name());
            return FILE_URL + "/" + encodedMediaId;
        } catch (Exception error) {
            logE("download:fallback url build failed mediaId=" + mediaId, error);
            return null;
        }
    }

    /**
     * Any failure returns the stored name. The 401 HttpRetryException thrown below is caught by
     * this method's own catch, so an unauthorized metadata call also ends in the stored name
     * rather than propagating.
     */
    private String resolveTrackFileName(String token, AppDatabaseHelper.BackgroundMusicTrackRecord trackRecord) {
        if (trackRecord == null || trackRecord.mediaId == null || trackRecord.mediaId.trim().isEmpty()) {
            return trackRecord == null ? null : trackRecord.originalName;
        }

        HttpURLConnection connection = null;
        try {
            String metadataUrl = FILE_URL + "/" + URLEncoder.encode(trackRecord.mediaId.trim(), StandardCharsets.UTF_8.name()) + "/metadata";
            connection = openConnection(metadataUrl);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            logD("http:file-metadata request mediaId=" + trackRecord.mediaId + ", url=" + metadataUrl);
            int responseCode = connection.getResponseCode();
            // A non-2xx response is read from the error stream, whose content only reaches the
            // log.
            String body = readStream(responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream());
            logD("http:file-metadata responseCode=" + responseCode + ", mediaId=" + trackRecord.mediaId + ", body=" + body);
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpRetryException("Unauthorized", HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            if (responseCode < 200 || responseCode >= 300) {
                return trackRecord.originalName;
            }

            JSONObject json = new JSONObject(body == null ? "{}" : body);
            // camelCase keys are tried before PascalCase ones, and the first non-blank value wins.
            // optString with a null fallback returns null for a missing key.
            String apiFileName = firstNonEmpty(
                    json.optString("originalName", null),
                    json.optString("fileName", null),
                    json.optString("OriginalName", null),
                    json.optString("FileName", null));
            return apiFileName == null ? trackRecord.originalName : apiFileName;
        } catch (Exception error) {
            logE("http:file-metadata failed mediaId=" + trackRecord.mediaId, error);
            return trackRecord.originalName;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes into a ".tmp" sibling and renames it when finished. A partial download therefore
     * never appears under the target name, which other code counts as cached whenever it is
     * non-empty.
     */
    private void downloadFileFromUrl(String token, String downloadUrl, String mediaId, File targetFile) throws IOException {
        HttpURLConnection connection = null;
        File tempFile = new File(targetFile.getAbsolutePath() + ".tmp");
        try {
            connection = openConnection(downloadUrl);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept", "*/*");
            if (token != null && !token.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            int responseCode = connection.getResponseCode();
            // A 401 is reported as HttpRetryException so downloadTrackFile can sign in again and
            // retry.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpRetryException("Unauthorized", HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            if (responseCode < 200 || responseCode >= 300) {
                String responseText = readStream(connection.getErrorStream());
                throw new IOException("HTTP " + responseCode + ": " + responseText);
            }

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile, false)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Checked after each read of up to 8 KB, so a long download stops soon after
                    // onDestroy. The partial temp file is removed in the finally block.
                    if (destroyed) {
                        throw new InterruptedIOException("Background music service stopped");
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
                // The data is synced to storage before the rename.
                outputStream.getFD().sync();
            }

            // Zero-length files would count as missing everywhere else, so they are rejected here.
            if (tempFile.length() <= 0L) {
                throw new IOException("Downloaded file is empty for mediaId=" + mediaId);
            }

            // Any existing target is removed first so the rename moves the file onto a free name.
            if (targetFile.exists() && !targetFile.delete()) {
                throw new IOException("Unable to replace file " + targetFile.getAbsolutePath());
            }
            if (!tempFile.renameTo(targetFile)) {
                throw new IOException("Unable to move temp file for mediaId=" + mediaId);
            }
            logD("download:file stored mediaId=" + mediaId + ", bytes=" + targetFile.length());
        } finally {
            // Cleans up the temp file after any failure. After a successful rename the temp file
            // no longer exists.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Called from the download loop on a 401. It returns null instead of throwing, so a failed
     * refresh only ends that file's retry.
     */
    private String tryRefreshAuthToken() {
        try {
            AuthCredentials credentials = dbHelper.getAuthCredentials();
            if (!hasCredentials(credentials)) {
                logD("auth:refresh skipped reason=no_credentials");
                return null;
            }
            AuthSession authSession = authenticateDevice(credentials);
            authToken = authSession.token;
            logD("auth:refresh success tokenPresent=" + (authToken != null && !authToken.trim().isEmpty()));
            return authToken;
        } catch (Exception error) {
            logE("auth:refresh failed", error);
            return null;
        }
    }

    /**
     * Deletes cached files whose mediaId prefix, the text before the first "__", is not in the
     * current track list. Example: "abc__song.mp3" is kept while "abc" is listed. Names without
     * "__" or starting with it are left alone.
     */
    private void pruneUnusedCachedFiles() {
        Set<String> activeMediaIds = new HashSet<>();
        for (AppDatabaseHelper.BackgroundMusicTrackRecord trackRecord : dbHelper.listBackgroundMusicTracks()) {
            if (trackRecord == null || trackRecord.mediaId == null || trackRecord.mediaId.trim().isEmpty()) {
                continue;
            }
            activeMediaIds.add(trackRecord.mediaId.trim());
        }

        File directory = getBackgroundMusicDirectory();
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        int deletedCount = 0;
        for (File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }
            // Cached files are named "<mediaId>__<name>"
            String fileName = file.getName();
            int separatorIndex = fileName.indexOf("__");
            if (separatorIndex <= 0) {
                continue;
            }
            String mediaId = fileName.substring(0, separatorIndex);
            if (!activeMediaIds.contains(mediaId)) {
                if (file.delete()) {
                    deletedCount++;
                    logD("cache:prune deleted=" + file.getName());
                } else {
                    Log.w(TAG, "bgm:cache:prune failed file=" + file.getAbsolutePath());
                }
            }
        }
        logD("cache:prune complete deleted=" + deletedCount + ", activeMedia=" + activeMediaIds.size());
    }

    /**
     * Deletes every regular file in the cache folder. Folders inside it are skipped.
     */
    private void clearAllCachedFiles() {
        File directory = getBackgroundMusicDirectory();
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        int deletedCount = 0;
        for (File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }
            if (file.delete()) {
                deletedCount++;
            } else {
                Log.w(TAG, "bgm:cache:clear failed file=" + file.getAbsolutePath());
            }
        }
        logD("cache:clear complete deleted=" + deletedCount);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the parent folder is
     * compared.
     */
    private boolean isDirectChild(File directory, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(directory.getCanonicalFile());
    }

    /**
     * The folder is created on demand. If creation fails it is only logged, and later writes into
     * it fail on their own.
     */
    private File getBackgroundMusicDirectory() {
        File directory = new File(getFilesDir(), "background-music");
        if (!directory.exists() && !directory.mkdirs()) {
            logE("cache:mkdir failed path=" + directory.getAbsolutePath(), null);
        }
        return directory;
    }

    /**
     * Runs on the main thread. The old player is released before a new one is created, so at most
     * one MediaPlayer is held at a time.
     */
    private void playCurrentTrack() {
        if (playbackQueue.isEmpty() || playbackIndex < 0 || playbackIndex >= playbackQueue.size()) {
            stopPlayback("invalid_queue_state");
            return;
        }

        PlaybackTrack track = playbackQueue.get(playbackIndex);
        logD("playback:prepare mediaId=" + track.mediaId + ", index=" + playbackIndex + ", order=" + track.trackOrder + ", file=" + track.localPath);
        stopAndReleasePlayer("track_switch");

        try {
            final MediaPlayer preparingPlayer = new MediaPlayer();
            // Assigned before preparing so each listener can check player == mediaPlayer and
            // ignore callbacks from a player that has already been replaced or released.
            mediaPlayer = preparingPlayer;
            preparingPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            preparingPlayer.setOnPreparedListener(player -> {
                if (destroyed || player != mediaPlayer) {
                    return;
                }
                // A track that prepares successfully clears the run of failures.
                consecutivePlaybackFailures = 0;
                // Falls back to full volume when no configuration has been applied.
                applyVolumeToPlayer(activeConfig == null ? 100 : activeConfig.volumePercent);
                player.start();
                logD("playback:start mediaId=" + track.mediaId + ", index=" + playbackIndex);
            });
            preparingPlayer.setOnCompletionListener(player -> {
                if (destroyed || player != mediaPlayer) {
                    return;
                }
                consecutivePlaybackFailures = 0;
                logD("playback:complete mediaId=" + track.mediaId + ", index=" + playbackIndex);
                advanceToNextTrack("complete", false);
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. Advancing is posted, so the failing player is released after
            // its callback has returned.
            preparingPlayer.setOnErrorListener((player, what, extra) -> {
                logE("playback:error mediaId=" + track.mediaId + ", what=" + what + ", extra=" + extra, null);
                postWhileActive(() -> {
                    if (player == mediaPlayer) {
                        advanceToNextTrack("error", true);
                    }
                });
                return true;
            });
            preparingPlayer.setDataSource(track.localPath);
            // Returns at once; playback starts in the prepared listener.
            preparingPlayer.prepareAsync();
        } catch (Exception error) {
            logE("playback:prepare failed mediaId=" + track.mediaId, error);
            // The player current at failure time is captured, so if another track has started by
            // the time the post runs, the stale advance is skipped.
            final MediaPlayer failedPlayer = mediaPlayer;
            postWhileActive(() -> {
                if (failedPlayer == mediaPlayer) {
                    advanceToNextTrack("prepare_failed", true);
                }
            });
        }
    }

    /**
     * Moves to the next track after a completion or a failure. Completions reset the failure
     * count, and failures add to it.
     */
    private void advanceToNextTrack(String reason, boolean markFailure) {
        logD("playback:advance reason=" + reason + ", failure=" + markFailure + ", currentIndex=" + playbackIndex + ", queueSize=" + playbackQueue.size());
        if (playbackQueue.isEmpty()) {
            stopPlayback("empty_queue_after_" + reason);
            return;
        }

        if (markFailure) {
            consecutivePlaybackFailures += 1;
            logD("playback:failure-count=" + consecutivePlaybackFailures);
            // Stops once the failures in a row reach the queue size. Example: with 3 tracks, the
            // third failure in a row stops playback instead of cycling through broken files
            // without end.
            if (consecutivePlaybackFailures >= Math.max(1, playbackQueue.size())) {
                stopPlayback("all_tracks_failed");
                return;
            }
        } else {
            consecutivePlaybackFailures = 0;
        }

        playbackIndex += 1;
        // Wraps to the start. In random mode a queue of two or more tracks is shuffled again for
        // each new cycle.
        if (playbackIndex >= playbackQueue.size()) {
            playbackIndex = 0;
            if (activeConfig != null && activeConfig.randomOrder && playbackQueue.size() > 1) {
                Collections.shuffle(playbackQueue, random);
                logD("queue:reshuffled next_cycle");
            }
        }

        playCurrentTrack();
    }

    /**
     * Leaves an empty queue and no player, so the next applyCachedConfiguration always restarts.
     */
    private void stopPlayback(String reason) {
        logD("playback:stop reason=" + reason);
        playbackQueue = new ArrayList<>();
        playbackIndex = -1;
        consecutivePlaybackFailures = 0;
        stopAndReleasePlayer(reason);
    }

    /**
     * The field is cleared before release so callbacks from the released player fail the identity
     * check in the listeners.
     */
    private void stopAndReleasePlayer(String reason) {
        MediaPlayer playerToRelease = mediaPlayer;
        mediaPlayer = null;
        if (playerToRelease == null) {
            return;
        }
        try {
            playerToRelease.release();
            logD("player:released reason=" + reason);
        } catch (Exception error) {
            Log.w(TAG, "bgm:player:release failed reason=" + reason, error);
        }
    }

    private void applyVolumeToPlayer(int volumePercent) {
        if (mediaPlayer == null) {
            return;
        }
        // The percent is scaled and clamped to 0..1. Example: 40 gives 0.4, 150 gives 1.0 and -5
        // gives 0.0.
        float normalized = Math.max(0f, Math.min(1f, volumePercent / 100f));
        try {
            mediaPlayer.setVolume(normalized, normalized);
            logD("playback:volume applied percent=" + volumePercent + ", scalar=" + normalized);
        } catch (Exception error) {
            Log.w(TAG, "bgm:playback:volume failed", error);
        }
    }

    /**
     * Compares the sizes and then the sets of mediaIds, ignoring order. Example: the ordered list
     * [a,b,c] matches the shuffled current queue [c,a,b], so a reshuffle does not trigger a
     * restart.
     */
    private boolean matchesCurrentQueue(List<PlaybackTrack> nextQueue) {
        if (nextQueue == null || playbackQueue == null || nextQueue.size() != playbackQueue.size()) {
            return false;
        }
        Set<String> nextMediaIds = new HashSet<>();
        for (PlaybackTrack track : nextQueue) {
            nextMediaIds.add(track.mediaId);
        }
        Set<String> currentMediaIds = new HashSet<>();
        for (PlaybackTrack track : playbackQueue) {
            currentMediaIds.add(track.mediaId);
        }
        return nextMediaIds.equals(currentMediaIds);
    }

    private FetchResult fetchBackgroundMusic(String token) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(GET_BACKGROUND_MUSIC_URL);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            logD("http:get background-music");
            int responseCode = connection.getResponseCode();
            String responseBody = readStream(responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream());
            logD("http:background-music responseCode=" + responseCode + ", body=" + responseBody);

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpRetryException("Unauthorized", HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            // Both 204 and 404 mean there is no configuration, which leads syncOnce to clear its
            // state.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                logD("http:background-music no-content responseCode=" + responseCode);
                return FetchResult.noContent();
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + responseBody);
            }

            String normalizedBody = responseBody == null ? "" : responseBody.trim();
            if (normalizedBody.isEmpty() || "null".equalsIgnoreCase(normalizedBody) || "{}".equals(normalizedBody)) {
                return FetchResult.noContent();
            }

            JSONObject json = new JSONObject(normalizedBody);
            String configId = firstNonEmpty(json.optString("id", null), json.optString("Id", null));
            // The camelCase key is used when present, otherwise the PascalCase one. Missing
            // version gives -1, which makes the payload invalid. Missing flags default to disabled
            // and not random, and missing volume to 100.
            int version = json.has("version") ? json.optInt("version", -1) : json.optInt("Version", -1);
            boolean enabled = json.has("isEnabled") ? json.optBoolean("isEnabled", false) : json.optBoolean("IsEnabled", false);
            int volumePercent = json.has("volumePercent") ? json.optInt("volumePercent", 100) : json.optInt("VolumePercent", 100);
            boolean randomOrder = json.has("isRandomOrder") ? json.optBoolean("isRandomOrder", false) : json.optBoolean("IsRandomOrder", false);

            List<BackgroundMusicTrack> tracks = new ArrayList<>();
            JSONArray audioFiles = json.optJSONArray("audioFiles");
            if (audioFiles != null) {
                for (int index = 0; index < audioFiles.length(); index++) {
                    JSONObject trackJson = audioFiles.optJSONObject(index);
                    if (trackJson == null) {
                        continue;
                    }
                    String mediaId = firstNonEmpty(trackJson.optString("mediaId", null), trackJson.optString("MediaId", null));
                    String fileUrl = firstNonEmpty(trackJson.optString("fileUrl", null), trackJson.optString("FileUrl", null));
                    // Entries without both a mediaId and a fileUrl are dropped. Downloads use
                    // "/file/<mediaId>", while fileUrl is only stored.
                    if (mediaId == null || mediaId.trim().isEmpty() || fileUrl == null || fileUrl.trim().isEmpty()) {
                        continue;
                    }
                    String originalName = firstNonEmpty(trackJson.optString("originalName", null), trackJson.optString("OriginalName", null));
                    int order = trackJson.has("order") ? trackJson.optInt("order", 0) : trackJson.optInt("Order", 0);
                    tracks.add(new BackgroundMusicTrack(mediaId.trim(), order, originalName, fileUrl.trim()));
                }
            }

            // Checked after the tracks are parsed. A missing id or negative version turns the
            // whole response into no content, which clears stored state and the cache.
            if (configId == null || configId.trim().isEmpty() || version < 0) {
                logD("http:background-music invalid payload id=" + configId + ", version=" + version);
                return FetchResult.noContent();
            }

            logD("http:background-music parsed id=" + configId
                    + ", version=" + version
                    + ", enabled=" + enabled
                    + ", random=" + randomOrder
                    + ", volume=" + volumePercent
                    + ", tracks=" + tracks.size());
            return FetchResult.withPayload(new BackgroundMusicPayload(
                    configId.trim(),
                    version,
                    enabled,
                    Math.max(0, Math.min(100, volumePercent)),
                    randomOrder,
                    tracks));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts deviceId and deviceSecret as JSON and returns the token from the response. userId must
     * be present for hasCredentials but is not sent.
     */
    private AuthSession authenticateDevice(AuthCredentials credentials) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(DEVICE_AUTH_URL);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject payload = new JSONObject();
            payload.put("deviceId", credentials.getDeviceId());
            payload.put("deviceSecret", credentials.getDeviceSecret());
            logD("http:auth request deviceId=" + mask(credentials.getDeviceId()));

            // The body is written and the stream closed before getResponseCode sends the request.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = connection.getResponseCode();
            String responseBody = readStream(responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream());
            // The raw body carries the token, so only the redacted summary is logged.
            logD("http:auth responseCode=" + responseCode + ", body=" + redactAuthResponse(responseBody));
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpRetryException("Unauthorized", HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + responseBody);
            }

            JSONObject json = new JSONObject(responseBody);
            // A missing token becomes an empty string rather than null.
            return new AuthSession(json.optString("token", "").trim());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every HTTP step goes through here, so all of them fail fast with InterruptedIOException once
     * the service is destroyed.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        if (destroyed) {
            throw new InterruptedIOException("Background music service stopped");
        }
        URL target = new URL(url);
        return (HttpURLConnection) target.openConnection();
    }

    /**
     * Returns "" for a null stream. readLine strips line breaks, so lines are joined without
     * newlines.
     */
    private String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * The device id, user id and device secret must all be non-null and not blank.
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
     * Walks the cause chain. The first HttpRetryException decides the answer by its code;
     * otherwise a message starting with "HTTP 401" counts as unauthorized.
     */
    private boolean isUnauthorized(Exception error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof HttpRetryException) {
                HttpRetryException retry = (HttpRetryException) current;
                return retry.responseCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
            }
            String message = current.getMessage();
            if (message != null && message.startsWith("HTTP 401")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private String sanitizeFileName(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Returns the first value that is not null, blank or the literal text "null", trimmed, or null
     * if none qualifies. org.json can yield that text for a JSON null value.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null is not equal to any string.
     */
    private boolean safeEquals(String left, String right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    /**
     * Logs only masked ids and whether a token is present. If the body is not valid JSON,
     * "<redacted>" is logged.
     */
    private String redactAuthResponse(String responseBody) {
        try {
            JSONObject payload = new JSONObject(responseBody == null ? "{}" : responseBody);
            return "deviceId=" + mask(payload.optString("deviceId", null))
                    + ", userId=" + mask(payload.optString("userId", null))
                    + ", tokenPresent=" + !payload.optString("token", "").trim().isEmpty();
        } catch (Exception ignored) {
            return "<redacted>";
        }
    }

    /**
     * Keeps the first 4 and last 2 characters. Example: "ABCDEFGH12" becomes "ABCD***12". Values
     * of 6 characters or fewer become "***".
     */
    private String mask(String value) {
        if (value == null) {
            return "null";
        }
        String normalized = value.trim();
        if (normalized.length() <= 6) {
            return "***";
        }
        return normalized.substring(0, 4) + "***" + normalized.substring(normalized.length() - 2);
    }

    private void logD(String message) {
        Log.d(TAG, "bgm:" + message);
    }

    private void logE(String message, Throwable error) {
        if (error == null) {
            Log.e(TAG, "bgm:" + message);
        } else {
            Log.e(TAG, "bgm:" + message, error);
        }
    }

    /**
     * Either noContent with a null payload, or a payload with noContent false; only the two
     * factory methods create it.
     */
    private static final class FetchResult {
        private final boolean noContent;
        private final BackgroundMusicPayload payload;

        private FetchResult(boolean noContent, BackgroundMusicPayload payload) {
            this.noContent = noContent;
            this.payload = payload;
        }

        private static FetchResult noContent() {
            return new FetchResult(true, null);
        }

        private static FetchResult withPayload(BackgroundMusicPayload payload) {
            return new FetchResult(false, payload);
        }
    }

    private static final class AuthSession {
        private final String token;

        private AuthSession(String token) {
            this.token = token;
        }
    }

    /**
     * Parsed configuration with its volume already clamped. The track list is never null.
     */
    private static final class BackgroundMusicPayload {
        private final String id;
        private final int version;
        private final boolean enabled;
        private final int volumePercent;
        private final boolean randomOrder;
        private final List<BackgroundMusicTrack> tracks;

        private BackgroundMusicPayload(String id,
                                       int version,
                                       boolean enabled,
                                       int volumePercent,
                                       boolean randomOrder,
                                       List<BackgroundMusicTrack> tracks) {
            this.id = id;
            this.version = version;
            this.enabled = enabled;
            this.volumePercent = volumePercent;
            this.randomOrder = randomOrder;
            this.tracks = tracks == null ? new ArrayList<>() : tracks;
        }
    }

    /**
     * One track entry as received from the server, before any file exists.
     */
    private static final class BackgroundMusicTrack {
        private final String mediaId;
        private final int trackOrder;
        private final String originalName;
        private final String fileUrl;

        private BackgroundMusicTrack(String mediaId, int trackOrder, String originalName, String fileUrl) {
            this.mediaId = mediaId;
            this.trackOrder = trackOrder;
            this.originalName = originalName;
            this.fileUrl = fileUrl;
        }
    }

    /**
     * A track whose local file was found to exist and be non-empty when the queue was built.
     */
    private static final class PlaybackTrack {
        private final String mediaId;
        private final int trackOrder;
        private final String originalName;
        private final String localPath;

        private PlaybackTrack(String mediaId, int trackOrder, String originalName, String localPath) {
            this.mediaId = mediaId;
            this.trackOrder = trackOrder;
            this.originalName = originalName;
            this.localPath = localPath;
        }
    }
}
