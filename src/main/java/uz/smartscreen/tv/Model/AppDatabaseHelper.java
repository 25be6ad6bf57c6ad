/*
 * Keeps the device's local state in one SQLite database and offers a typed read method and write
 * method for each kind of data. onCreate builds every table and inserts a default row at id
 * DEFAULT_RECORD_ID into most single-row tables. onUpgrade and onDowngrade both go through
 * migrateWithoutDataLoss, which only adds missing tables, columns and default rows. Single-row
 * tables such as server info, credentials, the current and fallback playlists, the schedule
 * summary and the music config are updated in place. The design, offline-runtime, schedule-rule
 * and music-track tables are instead emptied and refilled. Writes with several steps run in one
 * transaction, so a failed step rolls back the whole write, and closeDatabase leaves the helper's
 * shared connection open between calls.
 */
package uz.smartscreen.tv.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLite helper for all data the app keeps locally: the server address, the
 * device credentials, the stored design and playlists, cached asset metadata,
 * offline runtime counters, schedule data, variable texts, external links and
 * background music.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    // Database identity.
    private static final String DATABASE_NAME = "app_database.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade or
     * onDowngrade when they differ. Both of those only add what is missing. A new column must
     * therefore be added in three places: the onCreate statement, the matching
     * createTablesIfMissing statement and addMissingColumns. Otherwise upgraded installs and fresh
     * installs end up with different schemas.
     */
    private static final int DATABASE_VERSION = 15;

    // Table names.
    public static final String TABLE_SERVER_INFO = "ServerInfo";
    /**
     * Holds one row at id 1. clearAuthCredentials sets its columns to null instead of deleting the
     * row, so the later update in saveAuthCredentials still finds a row to change.
     */
    public static final String TABLE_AUTH = "AuthCredentials";
    /**
     * Keyed by GuidId, not by a fixed row id. The methods that write a new design first delete
     * every row, so the table holds at most one design, and getDesignRecord reads it with LIMIT 1
     * and no WHERE clause.
     */
    public static final String TABLE_DESIGN = "Design";
    /**
     * One row per cached asset, keyed by asset id. Unlike the single-row tables it is never seeded
     * and can hold any number of rows.
     */
    public static final String TABLE_FILE_CACHE = "FileCache";
    /**
     * Holds one row at id 1. A null PlaylistId together with Version -1 is the empty state, which
     * getPlaylistRecord returns as null.
     */
    public static final String TABLE_PLAYLIST = "PlaylistCache";
    /**
     * Has the same layout as PlaylistCache. The create and query statements name its columns
     * through the PLAYLIST_* constants, which hold the same strings as the FALLBACK_PLAYLIST_*
     * constants.
     */
    public static final String TABLE_FALLBACK_PLAYLIST = "FallbackPlaylistCache";
    /**
     * Keyed by an id that every method trims and lower-cases first, so ids that differ only in
     * case or surrounding spaces share one row.
     */
    public static final String TABLE_VARIABLE_TEXT_CACHE = "VariableTextCache";
    /**
     * Has no primary key. It is kept to one row because saveOfflineRuntimeHours deletes before it
     * inserts and ensureOfflineRuntimeRow inserts only into an empty table.
     */
    public static final String TABLE_OFFLINE_RUNTIME = "OfflineRuntime";
    /**
     * Holds the single current-schedule summary row at id 1. Its rules live in ScheduleRulesCache,
     * and clearScheduleRecord clears both tables.
     */
    public static final String TABLE_SCHEDULE_CACHE = "ScheduleCache";
    /**
     * One row per rule, keyed by RuleId. replaceScheduleRules always rewrites the whole table. The
     * only in-place write is the last-triggered time.
     */
    public static final String TABLE_SCHEDULE_RULES = "ScheduleRulesCache";
    /**
     * Keyed by playlist id, so it can cache several playlists at once. This is separate from the
     * single current row in PlaylistCache.
     */
    public static final String TABLE_SCHEDULE_PLAYLIST_CACHE = "SchedulePlaylistCache";
    /**
     * Keyed by DesignerId and can hold several designs. This is separate from the single current
     * design in the Design table.
     */
    public static final String TABLE_SCHEDULE_DESIGN_CACHE = "ScheduleDesignCache";
    /**
     * Holds one row at id 1. It is rewritten together with the track list in
     * saveBackgroundMusicConfigAndTracks.
     */
    public static final String TABLE_BACKGROUND_MUSIC_CONFIG = "BackgroundMusicConfig";
    /**
     * Keyed by the trimmed media id. The table is emptied and refilled each time the config is
     * saved.
     */
    public static final String TABLE_BACKGROUND_MUSIC_TRACKS = "BackgroundMusicTracks";
    /**
     * Keyed by a trimmed, lower-cased link id, in the same way as VariableTextCache.
     */
    public static final String TABLE_EXTERNAL_LINKS_CACHE = "ExternalLinksCache";

    // Common row id used by single-row tables.
    private static final int DEFAULT_RECORD_ID = 1;

    // Column names: ServerInfo.
    public static final String SERVER_ID = "Id";
    /**
     * Stored as TEXT NOT NULL, so updateServerInfo with a null ip makes the update fail.
     */
    public static final String SERVER_IP = "Ip";
    public static final String SERVER_PORT = "Port";

    // Column names: AuthCredentials.
    public static final String AUTH_ID = "Id";
    /**
     * DeviceId, UserId and DeviceSecret are nullable TEXT columns. A fresh install holds nulls in
     * all three until saveAuthCredentials runs.
     */
    public static final String DEVICE_ID = "DeviceId";
    public static final String USER_ID = "UserId";
    public static final String DEVICE_SECRET = "DeviceSecret";

    // Column names: Design.
    public static final String DESIGN_GUID_ID = "GuidId";
    public static final String DESIGN_NAME = "Name";
    public static final String DESIGN_VERSION = "Version";
    /**
     * The column has the same name, Design, as its table. SQL written by hand must qualify it
     * carefully.
     */
    public static final String DESIGN_CONTENT = "Design";

    // Column names: FileCache.
    public static final String FILE_ID = "Id";
    public static final String FILE_CONTENT_TYPE = "ContentType";
    /**
     * NOT NULL with no default in the create statement, so every insert must supply a size.
     * upsertFileRecord always does.
     */
    public static final String FILE_SIZE_BYTES = "SizeBytes";
    public static final String FILE_HASH = "Hash";
    public static final String FILE_LOCAL_PATH = "LocalPath";
    public static final String FILE_NAME = "FileName";
    /**
     * Compared against a design id in deleteFileRecordsNotInDesign. A row whose value is NULL
     * counts as not belonging to any design and is deleted there.
     */
    public static final String FILE_LAST_SEEN_DESIGN_ID = "LastSeenDesignId";
    /**
     * NOT NULL with no default in the create statement. addMissingColumns adds it with DEFAULT 0
     * for older tables, because SQLite needs a default when it adds a NOT NULL column.
     */
    public static final String FILE_LAST_VERIFIED_AT = "LastVerifiedAt";
    /**
     * Stored as 1 or 0. Readers turn it back into a boolean by testing for exactly 1, so any other
     * stored number reads as false.
     */
    public static final String FILE_IS_REFERENCED = "IsReferenced";
    /**
     * markFileRecordReferenced and markFileRecordUnused both overwrite this column. The referenced
     * case writes the verifiedAt argument here, not into LastVerifiedAt.
     */
    public static final String FILE_LAST_USED_AT = "LastUsedAt";
    /**
     * Defaults to 0. Rows migrated from tables that lacked the column therefore report a creation
     * time of 0.
     */
    public static final String FILE_CREATED_AT = "CreatedAt";

    // Column names: PlaylistCache.
    public static final String PLAYLIST_ROW_ID = "RowId";
    public static final String PLAYLIST_ID = "PlaylistId";
    public static final String PLAYLIST_NAME = "Name";
    /**
     * -1 marks the empty state. The seed row, clearPlaylistRecord and savePreparedContent with a
     * null playlist all write -1.
     */
    public static final String PLAYLIST_VERSION = "Version";
    public static final String PLAYLIST_CONTENT_JSON = "ContentJson";

    // Column names: FallbackPlaylistCache.
    public static final String FALLBACK_PLAYLIST_ROW_ID = "RowId";
    /**
     * The FALLBACK_PLAYLIST_* strings match the PLAYLIST_* ones, which is why the fallback methods
     * can use the PLAYLIST_* constants against the fallback table.
     */
    public static final String FALLBACK_PLAYLIST_ID = "PlaylistId";
    public static final String FALLBACK_PLAYLIST_NAME = "Name";
    public static final String FALLBACK_PLAYLIST_VERSION = "Version";
    public static final String FALLBACK_PLAYLIST_CONTENT_JSON = "ContentJson";

    // Column names: VariableTextCache.
    public static final String VARIABLE_TEXT_ID = "Id";
    public static final String VARIABLE_TEXT_VALUE = "Value";
    public static final String VARIABLE_TEXT_UPDATED_AT = "UpdatedAt";

    // Column names: OfflineRuntime.
    public static final String OFFLINE_MAX_HOURS = "MaxOfflineHours";
    public static final String OFFLINE_CURRENT_HOURS = "CurrentOfflineHours";

    // Column names: ScheduleCache.
    public static final String SCHEDULE_ROW_ID = "RowId";
    public static final String SCHEDULE_ID = "ScheduleId";
    public static final String SCHEDULE_NAME = "Name";
    public static final String SCHEDULE_DESCRIPTION = "Description";
    /**
     * Defaults to -1, the same empty marker the playlist tables use. clearScheduleRecord writes -1
     * explicitly.
     */
    public static final String SCHEDULE_VERSION = "Version";
    /**
     * Holds the same string, ContentJson, as PLAYLIST_CONTENT_JSON. The schedule-cache statements
     * use that playlist constant, and it names the same column.
     */
    public static final String SCHEDULE_CONTENT_JSON = "ContentJson";
    public static final String SCHEDULE_UPDATED_AT = "UpdatedAt";

    // Column names: ScheduleRulesCache.
    public static final String SCHEDULE_RULE_ID = "RuleId";
    public static final String SCHEDULE_RULE_SCHEDULE_ID = "ScheduleId";
    public static final String SCHEDULE_RULE_NAME = "Name";
    public static final String SCHEDULE_RULE_DESCRIPTION = "Description";
    public static final String SCHEDULE_RULE_PLAYLIST_ID = "PlaylistId";
    public static final String SCHEDULE_RULE_DESIGNER_ID = "DesignerId";
    public static final String SCHEDULE_RULE_MEDIA_ID = "MediaId";
    /**
     * NOT NULL in the create statement. replaceScheduleRules writes the primitive long field, so a
     * rule whose start date was never set is stored as 0.
     */
    public static final String SCHEDULE_RULE_START_DATE_MS = "StartDateMs";
    public static final String SCHEDULE_RULE_END_DATE_MS = "EndDateMs";
    /**
     * TEXT column stored exactly as the rule supplies it. Nothing in this class parses or checks
     * its format.
     */
    public static final String SCHEDULE_RULE_DAYS_OF_WEEK = "DaysOfWeek";
    public static final String SCHEDULE_RULE_INTERVAL_MIN = "IntervalMinutes";
    /**
     * NOT NULL and written from a primitive int, so an unset start time is stored as 0.
     */
    public static final String SCHEDULE_RULE_START_TIME_MIN = "StartTimeMinutes";
    public static final String SCHEDULE_RULE_END_TIME_MIN = "EndTimeMinutes";
    public static final String SCHEDULE_RULE_PRIORITY = "Priority";
    /**
     * Defaults to 0. updateScheduleRuleLastTriggered clamps negative values to 0 before it writes.
     */
    public static final String SCHEDULE_RULE_LAST_TRIGGERED_MS = "LastTriggeredMs";
    public static final String SCHEDULE_RULE_RAW_JSON = "RawJson";
    public static final String SCHEDULE_RULE_REPEAT_TYPE = "RepeatType";
    public static final String SCHEDULE_RULE_DAY_RUN_MODE = "DayRunMode";
    public static final String SCHEDULE_RULE_RUN_TIME_MIN = "RunTimeMinutes";
    public static final String SCHEDULE_RULE_WINDOW_START_TIME_MIN = "WindowStartTimeMinutes";
    public static final String SCHEDULE_RULE_WINDOW_END_TIME_MIN = "WindowEndTimeMinutes";
    public static final String SCHEDULE_RULE_INTERVAL_VALUE = "IntervalValue";
    public static final String SCHEDULE_RULE_INTERVAL_UNIT = "IntervalUnit";
    /**
     * Defaults to 1 in the schema, and the matching Java field defaults to true. listScheduleRules
     * also reads a NULL here as true, so all three paths agree.
     */
    public static final String SCHEDULE_RULE_INCLUDE_WINDOW_END = "IncludeWindowEndTime";
    public static final String SCHEDULE_RULE_END_MODE = "EndMode";
    /**
     * Defaults to 1, like the include-window-end flag. Missing or NULL values are read back as
     * active.
     */
    public static final String SCHEDULE_RULE_IS_ACTIVE = "IsActive";
    public static final String SCHEDULE_RULE_ACTION_TYPE = "ActionType";
    public static final String SCHEDULE_RULE_OVERRIDE_DURATION_SEC = "OverrideDurationSeconds";
    /**
     * Stored as given, without the 0..100 clamp that clampVolume applies to the background-music
     * volume.
     */
    public static final String SCHEDULE_RULE_VOLUME_PERC = "VolumePerc";
    public static final String SCHEDULE_RULE_CONTENT_FIT = "ContentFit";

    // Column names: SchedulePlaylistCache.
    public static final String SCHEDULE_PLAYLIST_ID = "PlaylistId";
    public static final String SCHEDULE_PLAYLIST_NAME = "Name";
    public static final String SCHEDULE_PLAYLIST_VERSION = "Version";
    public static final String SCHEDULE_PLAYLIST_CONTENT_JSON = "ContentJson";
    public static final String SCHEDULE_PLAYLIST_UPDATED_AT = "UpdatedAt";

    // Column names: ScheduleDesignCache.
    public static final String SCHEDULE_DESIGN_ID = "DesignerId";
    public static final String SCHEDULE_DESIGN_NAME = "Name";
    public static final String SCHEDULE_DESIGN_VERSION = "Version";
    public static final String SCHEDULE_DESIGN_CONTENT = "Design";
    public static final String SCHEDULE_DESIGN_UPDATED_AT = "UpdatedAt";

    // Column names: BackgroundMusicConfig.
    public static final String BG_MUSIC_CONFIG_ROW_ID = "RowId";
    public static final String BG_MUSIC_CONFIG_ID = "ConfigId";
    public static final String BG_MUSIC_CONFIG_VERSION = "Version";
    /**
     * Both boolean config columns are stored as 1 or 0 and read back as true only when the value
     * is exactly 1.
     */
    public static final String BG_MUSIC_CONFIG_ENABLED = "IsEnabled";
    /**
     * Defaults to 100. saveBackgroundMusicConfigAndTracks passes the value through clampVolume, so
     * stored values stay within 0..100.
     */
    public static final String BG_MUSIC_CONFIG_VOLUME_PERCENT = "VolumePercent";
    public static final String BG_MUSIC_CONFIG_RANDOM_ORDER = "IsRandomOrder";
    public static final String BG_MUSIC_CONFIG_UPDATED_AT = "UpdatedAt";

    // Column names: BackgroundMusicTracks.
    public static final String BG_MUSIC_TRACK_MEDIA_ID = "MediaId";
    /**
     * The main sort key in listBackgroundMusicTracks. Ties are broken by media id.
     */
    public static final String BG_MUSIC_TRACK_ORDER = "TrackOrder";
    public static final String BG_MUSIC_TRACK_ORIGINAL_NAME = "OriginalName";
    public static final String BG_MUSIC_TRACK_FILE_URL = "FileUrl";
    public static final String BG_MUSIC_TRACK_LOCAL_PATH = "LocalPath";
    public static final String BG_MUSIC_TRACK_UPDATED_AT = "UpdatedAt";

    // Column names: ExternalLinksCache.
    public static final String EXTERNAL_LINK_ID = "Id";
    public static final String EXTERNAL_LINK_NAME = "Name";
    public static final String EXTERNAL_LINK_URL = "Url";
    /**
     * A nullable INTEGER. ExternalLinkRecord carries it as an Integer, so a missing type stays
     * null and does not become 0.
     */
    public static final String EXTERNAL_LINK_TYPE = "Type";
    public static final String EXTERNAL_LINK_UPDATED_AT = "UpdatedAt";

    /**
     * Passes a null cursor factory, so the default cursors are used. SQLiteOpenHelper creates or
     * migrates the file only when getReadableDatabase or getWritableDatabase is first called.
     */
    public AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create every table the first time the database is opened, then insert
    // the default rows of the single-row tables (ServerInfo, AuthCredentials, ...).
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ServerInfo uses an INTEGER PRIMARY KEY, so its id column is SQLite's rowid. The seed
        // insert below fixes that id at DEFAULT_RECORD_ID.
        db.execSQL("CREATE TABLE " + TABLE_SERVER_INFO + " (" + SERVER_ID + " INTEGER PRIMARY KEY, " + SERVER_IP + " TEXT NOT NULL, " + SERVER_PORT + " INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (" + AUTH_ID + " INTEGER PRIMARY KEY, " + DEVICE_ID + " TEXT, " + USER_ID + " TEXT, " + DEVICE_SECRET + " TEXT);");
        // The design key is a TEXT primary key, not a fixed integer. This is why the design
        // writers delete before they insert instead of updating row 1.
        db.execSQL("CREATE TABLE " + TABLE_DESIGN + " (" + DESIGN_GUID_ID + " TEXT PRIMARY KEY, " + DESIGN_NAME + " TEXT, " + DESIGN_VERSION + " INTEGER NOT NULL, " + DESIGN_CONTENT + " TEXT);");
        // The three trailing columns have defaults so that inserts that leave them out still
        // succeed. upsertFileRecord nevertheless always writes all eleven columns.
        db.execSQL("CREATE TABLE " + TABLE_FILE_CACHE + " (" + FILE_ID + " TEXT PRIMARY KEY, " + FILE_CONTENT_TYPE + " TEXT, " + FILE_SIZE_BYTES + " INTEGER NOT NULL, " + FILE_HASH + " TEXT, " + FILE_LOCAL_PATH + " TEXT, " + FILE_NAME + " TEXT, " + FILE_LAST_SEEN_DESIGN_ID + " TEXT, " + FILE_LAST_VERIFIED_AT + " INTEGER NOT NULL, " + FILE_IS_REFERENCED + " INTEGER NOT NULL DEFAULT 1, " + FILE_LAST_USED_AT + " INTEGER NOT NULL DEFAULT 0, " + FILE_CREATED_AT + " INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST + " (" + PLAYLIST_ROW_ID + " INTEGER PRIMARY KEY, " + PLAYLIST_ID + " TEXT, " + PLAYLIST_NAME + " TEXT, " + PLAYLIST_VERSION + " INTEGER NOT NULL, " + PLAYLIST_CONTENT_JSON + " TEXT);");
        // The fallback table is built with the PLAYLIST_* column constants. It ends up with
        // exactly the same columns as PlaylistCache.
        db.execSQL("CREATE TABLE " + TABLE_FALLBACK_PLAYLIST + " (" + PLAYLIST_ROW_ID + " INTEGER PRIMARY KEY, " + PLAYLIST_ID + " TEXT, " + PLAYLIST_NAME + " TEXT, " + PLAYLIST_VERSION + " INTEGER NOT NULL, " + PLAYLIST_CONTENT_JSON + " TEXT);");
        db.execSQL("CREATE TABLE " + TABLE_VARIABLE_TEXT_CACHE + " (" + VARIABLE_TEXT_ID + " TEXT PRIMARY KEY, " + VARIABLE_TEXT_VALUE + " TEXT, " + VARIABLE_TEXT_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0);");
        // No primary key and no row id column. The offline-runtime methods therefore address the
        // row by reading with LIMIT 1 or by updating every row.
        db.execSQL("CREATE TABLE " + TABLE_OFFLINE_RUNTIME + " (" + OFFLINE_MAX_HOURS + " INTEGER NOT NULL DEFAULT 0, " + OFFLINE_CURRENT_HOURS + " INTEGER NOT NULL DEFAULT 0);");
        // The content column is named through PLAYLIST_CONTENT_JSON, which holds the same string
        // as SCHEDULE_CONTENT_JSON. Both constants name the same column.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE_CACHE + " (" +
                SCHEDULE_ROW_ID + " INTEGER PRIMARY KEY, " +
                SCHEDULE_ID + " TEXT, " +
                SCHEDULE_NAME + " TEXT, " +
                SCHEDULE_DESCRIPTION + " TEXT, " +
                SCHEDULE_VERSION + " INTEGER NOT NULL DEFAULT -1, " +
                PLAYLIST_CONTENT_JSON + " TEXT, " +
                SCHEDULE_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        // Nullable INTEGER columns here map to boxed Integer or Long fields in ScheduleRuleRecord.
        // The NOT NULL columns map to primitive fields.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE_RULES + " (" +
                SCHEDULE_RULE_ID + " TEXT PRIMARY KEY, " +
                SCHEDULE_RULE_SCHEDULE_ID + " TEXT, " +
                SCHEDULE_RULE_NAME + " TEXT, " +
                SCHEDULE_RULE_DESCRIPTION + " TEXT, " +
                SCHEDULE_RULE_PLAYLIST_ID + " TEXT, " +
                SCHEDULE_RULE_DESIGNER_ID + " TEXT, " +
                SCHEDULE_RULE_MEDIA_ID + " TEXT, " +
                SCHEDULE_RULE_START_DATE_MS + " INTEGER NOT NULL, " +
                SCHEDULE_RULE_END_DATE_MS + " INTEGER, " +
                SCHEDULE_RULE_DAYS_OF_WEEK + " TEXT, " +
                SCHEDULE_RULE_INTERVAL_MIN + " INTEGER, " +
                SCHEDULE_RULE_START_TIME_MIN + " INTEGER NOT NULL, " +
                SCHEDULE_RULE_END_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_PRIORITY + " INTEGER NOT NULL DEFAULT 0, " +
                SCHEDULE_RULE_LAST_TRIGGERED_MS + " INTEGER NOT NULL DEFAULT 0, " +
                SCHEDULE_RULE_RAW_JSON + " TEXT, " +
                SCHEDULE_RULE_REPEAT_TYPE + " INTEGER, " +
                SCHEDULE_RULE_DAY_RUN_MODE + " INTEGER, " +
                SCHEDULE_RULE_RUN_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_WINDOW_START_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_WINDOW_END_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_INTERVAL_VALUE + " INTEGER, " +
                SCHEDULE_RULE_INTERVAL_UNIT + " INTEGER, " +
                SCHEDULE_RULE_INCLUDE_WINDOW_END + " INTEGER NOT NULL DEFAULT 1, " +
                SCHEDULE_RULE_END_MODE + " INTEGER, " +
                SCHEDULE_RULE_IS_ACTIVE + " INTEGER NOT NULL DEFAULT 1, " +
                SCHEDULE_RULE_ACTION_TYPE + " INTEGER, " +
                SCHEDULE_RULE_OVERRIDE_DURATION_SEC + " INTEGER, " +
                SCHEDULE_RULE_VOLUME_PERC + " INTEGER, " +
                SCHEDULE_RULE_CONTENT_FIT + " INTEGER" +
                ");");
        // Keyed by playlist id, so saving the same id again replaces the earlier cached version.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE_PLAYLIST_CACHE + " (" +
                SCHEDULE_PLAYLIST_ID + " TEXT PRIMARY KEY, " +
                SCHEDULE_PLAYLIST_NAME + " TEXT, " +
                SCHEDULE_PLAYLIST_VERSION + " INTEGER NOT NULL, " +
                SCHEDULE_PLAYLIST_CONTENT_JSON + " TEXT, " +
                SCHEDULE_PLAYLIST_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE_DESIGN_CACHE + " (" +
                SCHEDULE_DESIGN_ID + " TEXT PRIMARY KEY, " +
                SCHEDULE_DESIGN_NAME + " TEXT, " +
                SCHEDULE_DESIGN_VERSION + " INTEGER NOT NULL, " +
                SCHEDULE_DESIGN_CONTENT + " TEXT, " +
                SCHEDULE_DESIGN_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        // The column defaults match the values the seed row and clearBackgroundMusicState write:
        // version -1, disabled, volume 100, no random order.
        db.execSQL("CREATE TABLE " + TABLE_BACKGROUND_MUSIC_CONFIG + " (" +
                BG_MUSIC_CONFIG_ROW_ID + " INTEGER PRIMARY KEY, " +
                BG_MUSIC_CONFIG_ID + " TEXT, " +
                BG_MUSIC_CONFIG_VERSION + " INTEGER NOT NULL DEFAULT -1, " +
                BG_MUSIC_CONFIG_ENABLED + " INTEGER NOT NULL DEFAULT 0, " +
                BG_MUSIC_CONFIG_VOLUME_PERCENT + " INTEGER NOT NULL DEFAULT 100, " +
                BG_MUSIC_CONFIG_RANDOM_ORDER + " INTEGER NOT NULL DEFAULT 0, " +
                BG_MUSIC_CONFIG_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        // MediaId is the primary key. Two tracks with the same trimmed id cannot both be stored,
        // and the later insert replaces the earlier one.
        db.execSQL("CREATE TABLE " + TABLE_BACKGROUND_MUSIC_TRACKS + " (" +
                BG_MUSIC_TRACK_MEDIA_ID + " TEXT PRIMARY KEY, " +
                BG_MUSIC_TRACK_ORDER + " INTEGER NOT NULL DEFAULT 0, " +
                BG_MUSIC_TRACK_ORIGINAL_NAME + " TEXT, " +
                BG_MUSIC_TRACK_FILE_URL + " TEXT, " +
                BG_MUSIC_TRACK_LOCAL_PATH + " TEXT, " +
                BG_MUSIC_TRACK_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        // External links share the normalized-id scheme of VariableTextCache. They carry a name, a
        // URL and an optional integer type.
        db.execSQL("CREATE TABLE " + TABLE_EXTERNAL_LINKS_CACHE + " (" +
                EXTERNAL_LINK_ID + " TEXT PRIMARY KEY, " +
                EXTERNAL_LINK_NAME + " TEXT, " +
                EXTERNAL_LINK_URL + " TEXT, " +
                EXTERNAL_LINK_TYPE + " INTEGER, " +
                EXTERNAL_LINK_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");

        // Seeds the server address and port that getServerInfo returns until updateServerInfo
        // replaces them. ensureServerInfoRow inserts the same pair, so the two must be kept equal.
        ContentValues serverInfo = new ContentValues();
        serverInfo.put(SERVER_ID, DEFAULT_RECORD_ID);
        serverInfo.put(SERVER_IP, "192.168.0.120");
        serverInfo.put(SERVER_PORT, 5000);
        db.insert(TABLE_SERVER_INFO, null, serverInfo);

        // Seeds an all-null credentials row. saveAuthCredentials and clearAuthCredentials only
        // update row 1 and never insert, so they depend on this row.
        ContentValues auth = new ContentValues();
        auth.put(AUTH_ID, DEFAULT_RECORD_ID);
        auth.putNull(DEVICE_ID);
        auth.putNull(USER_ID);
        auth.putNull(DEVICE_SECRET);
        db.insert(TABLE_AUTH, null, auth);

        // Seeds the empty playlist state: null id and version -1. getPlaylistRecord treats this as
        // no playlist and returns null.
        ContentValues playlist = new ContentValues();
        playlist.put(PLAYLIST_ROW_ID, DEFAULT_RECORD_ID);
        playlist.putNull(PLAYLIST_ID);
        playlist.putNull(PLAYLIST_NAME);
        playlist.put(PLAYLIST_VERSION, -1);
        playlist.putNull(PLAYLIST_CONTENT_JSON);
        db.insert(TABLE_PLAYLIST, null, playlist);

        // Seeds the fallback table with the same empty state as the current playlist, so
        // saveFallbackPlaylistRecord has a row to update.
        ContentValues fallback = new ContentValues();
        fallback.put(PLAYLIST_ROW_ID, DEFAULT_RECORD_ID);
        fallback.putNull(PLAYLIST_ID);
        fallback.putNull(PLAYLIST_NAME);
        fallback.put(PLAYLIST_VERSION, -1);
        fallback.putNull(PLAYLIST_CONTENT_JSON);
        db.insert(TABLE_FALLBACK_PLAYLIST, null, fallback);

        // Seeds zeros for both counters. The table has no id, so this is simply its only row.
        ContentValues offlineRuntime = new ContentValues();
        offlineRuntime.put(OFFLINE_MAX_HOURS, 0);
        offlineRuntime.put(OFFLINE_CURRENT_HOURS, 0);
        db.insert(TABLE_OFFLINE_RUNTIME, null, offlineRuntime);

        // Seeds an empty schedule summary. getScheduleRecord returns this row as a record with a
        // null id and version -1, not as null.
        ContentValues schedule = new ContentValues();
        schedule.put(SCHEDULE_ROW_ID, DEFAULT_RECORD_ID);
        schedule.putNull(SCHEDULE_ID);
        schedule.putNull(SCHEDULE_NAME);
        schedule.putNull(SCHEDULE_DESCRIPTION);
        schedule.put(SCHEDULE_VERSION, -1);
        schedule.putNull(PLAYLIST_CONTENT_JSON);
        schedule.put(SCHEDULE_UPDATED_AT, 0);
        db.insert(TABLE_SCHEDULE_CACHE, null, schedule);

        // Seeds the background-music config in its disabled default state. This is the same state
        // clearBackgroundMusicState restores.
        ContentValues bgMusicConfig = new ContentValues();
        bgMusicConfig.put(BG_MUSIC_CONFIG_ROW_ID, DEFAULT_RECORD_ID);
        bgMusicConfig.putNull(BG_MUSIC_CONFIG_ID);
        bgMusicConfig.put(BG_MUSIC_CONFIG_VERSION, -1);
        bgMusicConfig.put(BG_MUSIC_CONFIG_ENABLED, 0);
        bgMusicConfig.put(BG_MUSIC_CONFIG_VOLUME_PERCENT, 100);
        bgMusicConfig.put(BG_MUSIC_CONFIG_RANDOM_ORDER, 0);
        bgMusicConfig.put(BG_MUSIC_CONFIG_UPDATED_AT, 0);
        db.insert(TABLE_BACKGROUND_MUSIC_CONFIG, null, bgMusicConfig);
    }

    // Upgrades and downgrades both only add missing tables, columns and
    // default rows; no existing data is dropped or rebuilt.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrateWithoutDataLoss(db);
    }

    /**
     * SQLiteOpenHelper's own onDowngrade throws. Overriding it lets code with a lower
     * DATABASE_VERSION open a newer file, and any columns and tables it does not know about stay
     * in place.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrateWithoutDataLoss(db);
    }

    // Read the saved server info, or null when the row is missing.
    public ServerInfo getServerInfo() {
        // The WHERE clause uses the literal 1, which equals DEFAULT_RECORD_ID. The cursor columns
        // come in SELECT order: ip at index 0, port at index 1.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + SERVER_IP + "," + SERVER_PORT + " FROM " + TABLE_SERVER_INFO + " WHERE " + SERVER_ID + "=1", null);
        ServerInfo result = null;
        if (cursor.moveToFirst()) {
            result = new ServerInfo(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Overwrite the saved server ip/port.
    public void updateServerInfo(String ip, int port) {
        // Only updates row 1. If that row were missing the update would change nothing and no row
        // would be inserted, so this relies on the seed row or ensureServerInfoRow.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SERVER_IP, ip);
        values.put(SERVER_PORT, port);
        db.update(TABLE_SERVER_INFO, values, SERVER_ID + "=1", null);
        closeDatabase(db);
    }

    // Read the saved credentials, or null when the row is missing.
    public AuthCredentials getAuthCredentials() {
        SQLiteDatabase db = getReadableDatabase();
        // Reads the three credential columns of row 1. Any of them can come back null when nothing
        // has been saved yet or after clearAuthCredentials.
        Cursor cursor = db.rawQuery("SELECT " + DEVICE_ID + "," + USER_ID + "," + DEVICE_SECRET + " FROM " + TABLE_AUTH + " WHERE " + AUTH_ID + "=1", null);
        AuthCredentials result = null;
        if (cursor.moveToFirst()) {
            result = new AuthCredentials(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Store a fresh set of credentials, overwriting any earlier ones.
    public void saveAuthCredentials(String deviceId, String userId, String deviceSecret) {
        // Updates row 1 in place, so a null argument stores NULL in that column. Like
        // updateServerInfo, it never inserts a row.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DEVICE_ID, deviceId);
        values.put(USER_ID, userId);
        values.put(DEVICE_SECRET, deviceSecret);
        db.update(TABLE_AUTH, values, AUTH_ID + "=1", null);
    }

    // Reset all credentials to null.
    public void clearAuthCredentials() {
        // Writes nulls instead of deleting the row, so the next saveAuthCredentials update still
        // has row 1 to change.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull(DEVICE_ID);
        values.putNull(USER_ID);
        values.putNull(DEVICE_SECRET);
        db.update(TABLE_AUTH, values, AUTH_ID + "=1", null);
        closeDatabase(db);
    }

    // Read the single stored design, or null if none exists yet.
    public DesignRecord getDesignRecord() {
        SQLiteDatabase db = getReadableDatabase();
        // No WHERE clause and no ORDER BY. Because every writer empties the table before
        // inserting, LIMIT 1 returns the only design when there is one.
        Cursor cursor = db.rawQuery("SELECT " + DESIGN_GUID_ID + "," + DESIGN_NAME + "," + DESIGN_VERSION + "," + DESIGN_CONTENT + " FROM " + TABLE_DESIGN + " LIMIT 1", null);
        DesignRecord result = null;
        if (cursor.moveToFirst()) {
            result = new DesignRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Replace the stored design and current playlist and upsert the given file
    // records, all inside one transaction.
    public void savePreparedContent(DesignRecord design, PlaylistRecord playlist, List<FileCacheRecord> fileRecords) {
        // The design delete, the playlist replace and every file upsert share one transaction.
        // Readers see either all of the new content or none of it.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes the design before checking for null. A null design therefore leaves the
            // Design table empty instead of keeping the old design.
            db.delete(TABLE_DESIGN, null, null);
            if (design != null) {
                ContentValues designValues = new ContentValues();
                designValues.put(DESIGN_GUID_ID, design.getGuidId());
                designValues.put(DESIGN_NAME, design.getName());
                designValues.put(DESIGN_VERSION, design.getVersion());
                designValues.put(DESIGN_CONTENT, design.getDesign());
                // insertOrThrow raises an SQLException on failure. The exception skips
                // setTransactionSuccessful, so the finally block rolls back the delete as well.
                db.insertOrThrow(TABLE_DESIGN, null, designValues);
            }

            // A null playlist writes the empty state, with null id, name and content and version
            // -1. getPlaylistRecord then reports no playlist.
            ContentValues playlistValues = new ContentValues();
            playlistValues.put(PLAYLIST_ROW_ID, DEFAULT_RECORD_ID);
            playlistValues.put(PLAYLIST_ID, playlist == null ? null : playlist.getPlaylistId());
            playlistValues.put(PLAYLIST_NAME, playlist == null ? null : playlist.getName());
            playlistValues.put(PLAYLIST_VERSION, playlist == null ? -1 : playlist.getVersion());
            playlistValues.put(PLAYLIST_CONTENT_JSON, playlist == null ? null : playlist.getContentJson());
            // Deletes and inserts row 1 instead of updating it. The current playlist is stored
            // even if the seed row was ever lost.
            db.delete(TABLE_PLAYLIST, PLAYLIST_ROW_ID + "=" + DEFAULT_RECORD_ID, null);
            db.insertOrThrow(TABLE_PLAYLIST, null, playlistValues);

            // fileRecords must be non-null; an empty list writes no file rows. upsertFileRecord
            // opens a nested transaction on the same connection, and a failing record throws. That
            // stops the loop and rolls back every earlier step.
            for (FileCacheRecord fileRecord : fileRecords) {
                upsertFileRecord(fileRecord);
            }
            // Reached only when every delete, insert and upsert above succeeded. Without this call
            // endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            // Commits or rolls back the whole batch, including the nested transactions that
            // upsertFileRecord opened.
            db.endTransaction();
            closeDatabase(db);
        }
    }

    // Wipe-and-insert (rather than update-in-place) of the single design
    // record so there can never be more than one row.
    public void replaceDesignRecord(String guidId, String name, int version, String design) {
        // The delete and the insert share a transaction. Readers never see an empty Design table
        // between the two steps.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DESIGN, null, null);
            ContentValues values = new ContentValues();
            values.put(DESIGN_GUID_ID, guidId);
            values.put(DESIGN_NAME, name);
            values.put(DESIGN_VERSION, version);
            values.put(DESIGN_CONTENT, design);
            db.insert(TABLE_DESIGN, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDatabase(db);
        }
    }

    // Update version + content of the existing design row (matched by guid),
    // without touching name.
    public void updateDesignContent(String guidId, int version, String design) {
        // Matches by guid. If the stored design has a different guid, for example stored 'g1' and
        // argument 'g2', no row changes and nothing is inserted.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DESIGN_VERSION, version);
        values.put(DESIGN_CONTENT, design);
        db.update(TABLE_DESIGN, values, DESIGN_GUID_ID + "=?", new String[]{guidId});
        closeDatabase(db);
    }

    // Remove the stored design entirely.
    public void clearDesignRecord() {
        SQLiteDatabase db = getWritableDatabase();
        // Empties the Design table, so getDesignRecord returns null until a new design is saved.
        db.delete(TABLE_DESIGN, null, null);
        closeDatabase(db);
    }

    // Fetch one cached asset's metadata by id, or null if not cached.
    public FileCacheRecord getFileRecordById(String id) {
        SQLiteDatabase db = getReadableDatabase();
        // The column order here must match the FileCacheRecord constructor arguments below. The id
        // is bound as a parameter.
        Cursor cursor = db.rawQuery("SELECT " + FILE_ID + "," + FILE_CONTENT_TYPE + "," + FILE_SIZE_BYTES + "," + FILE_HASH + "," + FILE_LOCAL_PATH + "," + FILE_NAME + "," + FILE_LAST_SEEN_DESIGN_ID + "," + FILE_LAST_VERIFIED_AT + "," + FILE_IS_REFERENCED + "," + FILE_LAST_USED_AT + "," + FILE_CREATED_AT + " FROM " + TABLE_FILE_CACHE + " WHERE " + FILE_ID + "=? LIMIT 1", new String[]{id});
        FileCacheRecord result = null;
        if (cursor.moveToFirst()) {
            // Index 8 becomes a boolean by testing for 1. Indexes 2, 7, 9 and 10 are read as longs
            // because they hold sizes and times.
            result = new FileCacheRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getInt(8) == 1, cursor.getLong(9), cursor.getLong(10));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Insert-or-replace a cached asset's metadata row; throws SQLiteException
    // if the row could not be written.
    public void upsertFileRecord(FileCacheRecord record) {
        // Runs in its own transaction. When savePreparedContent calls it, the transaction nests
        // inside that outer one on the same connection.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(FILE_ID, record.getId());
            values.put(FILE_CONTENT_TYPE, record.getContentType());
            values.put(FILE_SIZE_BYTES, record.getSizeBytes());
            values.put(FILE_HASH, record.getHash());
            values.put(FILE_LOCAL_PATH, record.getLocalPath());
            values.put(FILE_NAME, record.getFileName());
            values.put(FILE_LAST_SEEN_DESIGN_ID, record.getLastSeenDesignId());
            values.put(FILE_LAST_VERIFIED_AT, record.getLastVerifiedAt());
            values.put(FILE_IS_REFERENCED, record.isReferenced() ? 1 : 0);
            values.put(FILE_LAST_USED_AT, record.getLastUsedAt());
            values.put(FILE_CREATED_AT, record.getCreatedAt());
            // CONFLICT_REPLACE deletes any existing row with the same Id and inserts this one, so
            // the write is a full upsert. The call returns -1 when the row cannot be written.
            long rowId = db.insertWithOnConflict(TABLE_FILE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Throwing before setTransactionSuccessful rolls this write back. Inside
            // savePreparedContent the exception also ends and rolls back the outer transaction.
            if (rowId < 0) {
                throw new SQLiteException("Unable to save asset cache record");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDatabase(db);
        }
    }

    // Every row in the asset cache.
    public List<FileCacheRecord> listAllFileRecords() {
        // Same column list and mapping as getFileRecordById. There is no ORDER BY, so callers must
        // not rely on the order of the rows.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + FILE_ID + "," + FILE_CONTENT_TYPE + "," + FILE_SIZE_BYTES + "," + FILE_HASH + "," + FILE_LOCAL_PATH + "," + FILE_NAME + "," + FILE_LAST_SEEN_DESIGN_ID + "," + FILE_LAST_VERIFIED_AT + "," + FILE_IS_REFERENCED + "," + FILE_LAST_USED_AT + "," + FILE_CREATED_AT + " FROM " + TABLE_FILE_CACHE, null);
        List<FileCacheRecord> result = new ArrayList<FileCacheRecord>();
        while (cursor.moveToNext()) {
            result.add(new FileCacheRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getInt(8) == 1, cursor.getLong(9), cursor.getLong(10)));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    public void deleteFileRecord(String id) {
        // Removes only the metadata row. Nothing here touches the file named by LocalPath.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_FILE_CACHE, FILE_ID + "=?", new String[]{id});
        closeDatabase(db);
    }

    // Mark a cache record as referenced by the given owner and record when it
    // was last used.
    public void markFileRecordReferenced(String id, String designId, long verifiedAt) {
        // Sets IsReferenced to 1 and stores the given design id. The verifiedAt argument goes into
        // LastUsedAt, and LastVerifiedAt keeps its old value. An unknown id changes no row.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FILE_LAST_SEEN_DESIGN_ID, designId);
        values.put(FILE_IS_REFERENCED, 1);
        values.put(FILE_LAST_USED_AT, verifiedAt);
        db.update(TABLE_FILE_CACHE, values, FILE_ID + "=?", new String[]{id});
        closeDatabase(db);
    }

    // Mark a cache record as no longer referenced.
    public void markFileRecordUnused(String id, long lastUsedAt) {
        // Clears the referenced flag and records lastUsedAt. An id with no row is a silent no-op.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FILE_IS_REFERENCED, 0);
        values.put(FILE_LAST_USED_AT, lastUsedAt);
        db.update(TABLE_FILE_CACHE, values, FILE_ID + "=?", new String[]{id});
        closeDatabase(db);
    }

    // Drop every cache row whose last-seen design id is missing or differs
    // from the given design id.
    public void deleteFileRecordsNotInDesign(String designId) {
        SQLiteDatabase db = getWritableDatabase();
        // The IS NULL branch is needed because NULL != 'A' is not true in SQL. Example: with rows
        // seen in 'A', in 'B' and in NULL, calling with 'A' deletes the 'B' and NULL rows and
        // keeps the 'A' row.
        db.delete(TABLE_FILE_CACHE, FILE_LAST_SEEN_DESIGN_ID + " IS NULL OR " + FILE_LAST_SEEN_DESIGN_ID + "!=?", new String[]{designId});
        closeDatabase(db);
    }

    // Read the current playlist, or null if none is stored (or the stored row
    // has no valid playlist id, which is treated the same as "none stored").
    public PlaylistRecord getPlaylistRecord() {
        SQLiteDatabase db = getReadableDatabase();
        // Reads row 1 only. The table holds one row, but the WHERE clause keeps the result tied to
        // the id that the writers use.
        Cursor cursor = db.rawQuery("SELECT " + PLAYLIST_ID + "," + PLAYLIST_NAME + "," + PLAYLIST_VERSION + "," + PLAYLIST_CONTENT_JSON + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_ROW_ID + "=" + DEFAULT_RECORD_ID + " LIMIT 1", null);
        PlaylistRecord result = null;
        if (cursor.moveToFirst()) {
            String playlistId = cursor.getString(0);
            String name = cursor.getString(1);
            int version = cursor.getInt(2);
            String contentJson = cursor.getString(3);
            // A null or blank id means the empty state. A row whose id is '  ' returns null even
            // when name, version and content are set.
            if (playlistId != null && !playlistId.trim().isEmpty()) {
                result = new PlaylistRecord(playlistId, name, version, contentJson);
            }
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Overwrite the single current-playlist row.
    public void savePlaylistRecord(String playlistId, String name, int version, String contentJson) {
        // Updates row 1 and never inserts, unlike savePreparedContent, which deletes and
        // re-inserts that row. It relies on the seed row existing.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PLAYLIST_ID, playlistId);
        values.put(PLAYLIST_NAME, name);
        values.put(PLAYLIST_VERSION, version);
        values.put(PLAYLIST_CONTENT_JSON, contentJson);
        db.update(TABLE_PLAYLIST, values, PLAYLIST_ROW_ID + "=" + DEFAULT_RECORD_ID, null);
        closeDatabase(db);
    }

    // Reset the current-playlist row to its empty state.
    public void clearPlaylistRecord() {
        // Writes the same empty state that the seed row holds, keeping row 1 so that later saves
        // can update it.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull(PLAYLIST_ID);
        values.putNull(PLAYLIST_NAME);
        values.put(PLAYLIST_VERSION, -1);
        values.putNull(PLAYLIST_CONTENT_JSON);
        db.update(TABLE_PLAYLIST, values, PLAYLIST_ROW_ID + "=" + DEFAULT_RECORD_ID, null);
        closeDatabase(db);
    }

    // Read the fallback playlist, or null if none is stored.
    public PlaylistRecord getFallbackPlaylistRecord() {
        SQLiteDatabase db = getReadableDatabase();
        // Same query shape as getPlaylistRecord, but against the fallback table. The PLAYLIST_*
        // names resolve to the fallback table's columns.
        Cursor cursor = db.rawQuery("SELECT " + PLAYLIST_ID + "," + PLAYLIST_NAME + "," + PLAYLIST_VERSION + "," + PLAYLIST_CONTENT_JSON + " FROM " + TABLE_FALLBACK_PLAYLIST + " WHERE " + PLAYLIST_ROW_ID + "=" + DEFAULT_RECORD_ID + " LIMIT 1", null);
        PlaylistRecord result = null;
        if (cursor.moveToFirst()) {
            String playlistId = cursor.getString(0);
            String name = cursor.getString(1);
            int version = cursor.getInt(2);
            String contentJson = cursor.getString(3);
            // Applies the same blank-id rule as the current playlist, so an empty fallback row
            // returns null.
            if (playlistId != null && !playlistId.trim().isEmpty()) {
                result = new PlaylistRecord(playlistId, name, version, contentJson);
            }
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Overwrite the single fallback-playlist row.
    public void saveFallbackPlaylistRecord(String playlistId, String name, int version, String contentJson) {
        // Updates the fallback table's row 1 only and never inserts, so it depends on the seeded
        // fallback row.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PLAYLIST_ID, playlistId);
        values.put(PLAYLIST_NAME, name);
        values.put(PLAYLIST_VERSION, version);
        values.put(PLAYLIST_CONTENT_JSON, contentJson);
        db.update(TABLE_FALLBACK_PLAYLIST, values, PLAYLIST_ROW_ID + "=" + DEFAULT_RECORD_ID, null);
        closeDatabase(db);
    }

    /**
     * Immutable snapshot of one external-link row. The id is the normalized form, and type is null
     * when the column is NULL.
     */
    public static final class ExternalLinkRecord {
        public final String id;
        public final String name;
        public final String url;
        public final Integer type;
        public final long updatedAt;

        public ExternalLinkRecord(String id, String name, String url, Integer type, long updatedAt) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.type = type;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Writes every column on each call, so CONFLICT_REPLACE leaves no stale name, URL or type
     * behind. A null or blank id returns without writing.
     */
    public void upsertExternalLink(String id, String name, String url, Integer type) {
        if (id == null || id.trim().isEmpty()) return;
        // Normalizes with Locale.ROOT so the result does not depend on the device language.
        // Example: ' Promo ' becomes 'promo'.
        final String normalized = id.trim().toLowerCase(java.util.Locale.ROOT);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EXTERNAL_LINK_ID, normalized);
        values.put(EXTERNAL_LINK_NAME, name);
        values.put(EXTERNAL_LINK_URL, url);
        if (type == null) values.putNull(EXTERNAL_LINK_TYPE);
        else values.put(EXTERNAL_LINK_TYPE, type);
        // UpdatedAt comes from the device clock at write time, not from the caller.
        values.put(EXTERNAL_LINK_UPDATED_AT, System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_EXTERNAL_LINKS_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        closeDatabase(db);
    }

    /**
     * Applies the same trim and lower-case as upsertExternalLink, so 'PROMO' finds a link stored
     * as ' promo '. A blank id returns null without a query.
     */
    public ExternalLinkRecord getExternalLink(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        final String normalized = id.trim().toLowerCase(java.util.Locale.ROOT);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT " + EXTERNAL_LINK_ID + "," + EXTERNAL_LINK_NAME + "," + EXTERNAL_LINK_URL + "," + EXTERNAL_LINK_TYPE + "," + EXTERNAL_LINK_UPDATED_AT
                        + " FROM " + TABLE_EXTERNAL_LINKS_CACHE + " WHERE " + EXTERNAL_LINK_ID + "=? LIMIT 1",
                new String[]{normalized}
        );
        ExternalLinkRecord result = null;
        if (cursor.moveToFirst()) {
            // getInt cannot signal NULL, so isNull is checked first to keep a missing type as null
            // and not 0.
            Integer type = cursor.isNull(3) ? null : cursor.getInt(3);
            result = new ExternalLinkRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2), type, cursor.getLong(4));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    /**
     * Lookup is case-insensitive through the same normalization the upsert uses. It returns null
     * both for a blank id and for an id that has no row.
     */
    public String getVariableTextValue(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        final String normalized = id.trim().toLowerCase(java.util.Locale.ROOT);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + VARIABLE_TEXT_VALUE + " FROM " + TABLE_VARIABLE_TEXT_CACHE + " WHERE " + VARIABLE_TEXT_ID + "=? LIMIT 1", new String[]{normalized});
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    /**
     * Replaces the whole row for the normalized id and stamps UpdatedAt with the current time. A
     * blank id is ignored.
     */
    public void upsertVariableTextValue(String id, String value) {
        if (id == null || id.trim().isEmpty()) return;
        final String normalized = id.trim().toLowerCase(java.util.Locale.ROOT);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(VARIABLE_TEXT_ID, normalized);
        values.put(VARIABLE_TEXT_VALUE, value);
        values.put(VARIABLE_TEXT_UPDATED_AT, System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_VARIABLE_TEXT_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        closeDatabase(db);
    }

    // Returns the offline runtime knobs as int[]{maxOfflineHours, currentOfflineHours}.
    public int[] getOfflineRuntimeHours() {
        // Returns {0, 0} when the table is empty, so callers always get a two-element array. Index
        // 0 is the maximum and index 1 is the current count.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + OFFLINE_MAX_HOURS + "," + OFFLINE_CURRENT_HOURS + " FROM " + TABLE_OFFLINE_RUNTIME + " LIMIT 1", null);
        int maxHours = 0;
        int currentHours = 0;
        if (cursor.moveToFirst()) {
            maxHours = cursor.getInt(0);
            currentHours = cursor.getInt(1);
        }
        cursor.close();
        closeDatabase(db);
        return new int[]{maxHours, currentHours};
    }

    // Replace the single offline-runtime row (wipe-then-insert), clamping
    // both values to >= 0.
    public void saveOfflineRuntimeHours(int maxOfflineHours, int currentOfflineHours) {
        // The delete and the insert share a transaction, so the table never holds zero or two rows
        // as seen from outside.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_OFFLINE_RUNTIME, null, null);
            ContentValues values = new ContentValues();
            // Negative inputs are stored as zero. Example: saveOfflineRuntimeHours(-3, 5) stores
            // max 0 and current 5.
            values.put(OFFLINE_MAX_HOURS, Math.max(0, maxOfflineHours));
            values.put(OFFLINE_CURRENT_HOURS, Math.max(0, currentOfflineHours));
            db.insert(TABLE_OFFLINE_RUNTIME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Update only the "current offline hours" counter, inserting a fresh row
    // if none exists yet.
    public void updateOfflineCurrentHours(int currentOfflineHours) {
        // Updates the current count without touching the stored maximum. If no row exists yet, it
        // inserts one whose maximum is 0.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(OFFLINE_CURRENT_HOURS, Math.max(0, currentOfflineHours));
        // A null WHERE clause updates every row. This is how the row without a key is addressed,
        // and the return value counts the rows changed.
        int updated = db.update(TABLE_OFFLINE_RUNTIME, values, null, null);
        if (updated <= 0) {
            ContentValues insertValues = new ContentValues();
            insertValues.put(OFFLINE_MAX_HOURS, 0);
            insertValues.put(OFFLINE_CURRENT_HOURS, Math.max(0, currentOfflineHours));
            db.insert(TABLE_OFFLINE_RUNTIME, null, insertValues);
        }
    }

    // Replace the "current schedule" summary row (and its updated-at time) in
    // place; inserts the row if it doesn't exist yet.
    public void saveScheduleRecord(String scheduleId, String name, String description, int version, String contentJson) {
        // Stamps UpdatedAt with the current time. Unlike the playlist save methods, it falls back
        // to an insert when row 1 is missing.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SCHEDULE_ID, scheduleId);
        values.put(SCHEDULE_NAME, name);
        values.put(SCHEDULE_DESCRIPTION, description);
        values.put(SCHEDULE_VERSION, version);
        // PLAYLIST_CONTENT_JSON names the ContentJson column that the schedule table also has, so
        // the content goes into that table.
        values.put(PLAYLIST_CONTENT_JSON, contentJson);
        values.put(SCHEDULE_UPDATED_AT, System.currentTimeMillis());
        // The update touches zero rows only if row 1 is absent. Only then does the insert below
        // run.
        int updated = db.update(TABLE_SCHEDULE_CACHE, values, SCHEDULE_ROW_ID + "=" + DEFAULT_RECORD_ID, null);
        if (updated <= 0) {
            // Adds the fixed row id before inserting, so the new row is the one that later updates
            // and reads at id 1 address.
            values.put(SCHEDULE_ROW_ID, DEFAULT_RECORD_ID);
            db.insert(TABLE_SCHEDULE_CACHE, null, values);
        }
    }

    // Wipe the current schedule summary and every stored schedule rule.
    public void clearScheduleRecord() {
        // Resets the summary to its empty state, but stamps UpdatedAt with the current time and
        // not 0 as the seed row does.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull(SCHEDULE_ID);
        values.putNull(SCHEDULE_NAME);
        values.putNull(SCHEDULE_DESCRIPTION);
        values.put(SCHEDULE_VERSION, -1);
        values.putNull(PLAYLIST_CONTENT_JSON);
        values.put(SCHEDULE_UPDATED_AT, System.currentTimeMillis());
        int updated = db.update(TABLE_SCHEDULE_CACHE, values, SCHEDULE_ROW_ID + "=" + DEFAULT_RECORD_ID, null);
        if (updated <= 0) {
            values.put(SCHEDULE_ROW_ID, DEFAULT_RECORD_ID);
            db.insert(TABLE_SCHEDULE_CACHE, null, values);
        }
        // Runs as a separate statement after the summary reset, not in a shared transaction. Every
        // rule is removed whatever its ScheduleId.
        db.delete(TABLE_SCHEDULE_RULES, null, null);
    }

    // Passive holder for the "current schedule" summary row.
    public static final class ScheduleCacheRecord {
        /**
         * The holder has no content JSON field; getScheduleRecord does not read that column.
         */
        public final String scheduleId;
        public final String name;
        public final String description;
        public final int version;
        public final long updatedAt;

        public ScheduleCacheRecord(String scheduleId, String name, String description, int version, long updatedAt) {
            this.scheduleId = scheduleId;
            this.name = name;
            this.description = description;
            this.version = version;
            this.updatedAt = updatedAt;
        }
    }

    // Read the "current schedule" summary row, or null if none is stored.
    public ScheduleCacheRecord getScheduleRecord() {
        // Unlike getPlaylistRecord, this does not filter blank ids. Once the seed row exists it
        // returns a record, possibly with a null id and version -1, not null.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + SCHEDULE_ID + "," + SCHEDULE_NAME + "," + SCHEDULE_DESCRIPTION + "," + SCHEDULE_VERSION + "," + SCHEDULE_UPDATED_AT + " FROM " + TABLE_SCHEDULE_CACHE + " WHERE " + SCHEDULE_ROW_ID + "=" + DEFAULT_RECORD_ID + " LIMIT 1", null);
        ScheduleCacheRecord result = null;
        if (cursor.moveToFirst()) {
            String scheduleId = cursor.getString(0);
            String name = cursor.getString(1);
            String description = cursor.getString(2);
            int version = cursor.getInt(3);
            long updatedAt = cursor.getLong(4);
            result = new ScheduleCacheRecord(scheduleId, name, description, version, updatedAt);
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // One schedule rule row; nullable fields are optional.
    public static final class ScheduleRuleRecord {
        public String ruleId;
        public String scheduleId;
        public String name;
        public String description;
        public String playlistId;
        public String designerId;
        public String mediaId;
        /**
         * Primitive fields mirror NOT NULL columns. Boxed Long and Integer fields mirror nullable
         * columns, where null means the value is absent.
         */
        public long startDateMs;
        public Long endDateMs;
        public String daysOfWeek;
        public Integer intervalMinutes;
        public int startTimeMinutes;
        public Integer endTimeMinutes;
        public int priority;
        public long lastTriggeredMs;
        public String rawJson;
        public Integer repeatType;
        public Integer dayRunMode;
        public Integer runTimeMinutes;
        public Integer windowStartTimeMinutes;
        public Integer windowEndTimeMinutes;
        public Integer intervalValue;
        public Integer intervalUnit;
        /**
         * Defaults to true, which matches the column default and the NULL-to-true rule in
         * listScheduleRules.
         */
        public boolean includeWindowEndTime = true;
        public Integer endMode;
        /**
         * Defaults to true, which matches the IsActive column default, so a rule built without
         * setting it is stored as active.
         */
        public boolean isActive = true;
        public Integer actionType;
        public Long overrideDurationSeconds;
        public Integer volumePerc;
        public Integer contentFit;
    }

    // Replace the whole schedule-rules table with the given rules; rules
    // without an id are skipped.
    public void replaceScheduleRules(List<ScheduleRuleRecord> rules) {
        // Deletes all rules, then inserts the given ones in one transaction. A null list or an
        // empty list leaves the table empty.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_SCHEDULE_RULES, null, null);
            if (rules != null) {
                for (ScheduleRuleRecord rule : rules) {
                    // Null rules and rules with a null or blank id are skipped, not rejected. The
                    // other rules are still stored.
                    if (rule == null || rule.ruleId == null || rule.ruleId.trim().isEmpty()) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    // The id is stored untrimmed even though the check above trims it. ' r1 ' is
                    // stored with its spaces and must be looked up with them.
                    values.put(SCHEDULE_RULE_ID, rule.ruleId);
                    values.put(SCHEDULE_RULE_SCHEDULE_ID, rule.scheduleId);
                    values.put(SCHEDULE_RULE_NAME, rule.name);
                    values.put(SCHEDULE_RULE_DESCRIPTION, rule.description);
                    values.put(SCHEDULE_RULE_PLAYLIST_ID, rule.playlistId);
                    values.put(SCHEDULE_RULE_DESIGNER_ID, rule.designerId);
                    values.put(SCHEDULE_RULE_MEDIA_ID, rule.mediaId);
                    // Start date and start time are primitives and always written, which satisfies
                    // their NOT NULL columns even when they were never set (they are stored as 0).
                    values.put(SCHEDULE_RULE_START_DATE_MS, rule.startDateMs);
                    // Each boxed field maps null to SQL NULL and any other value to that value.
                    // listScheduleRules turns NULL back into null.
                    if (rule.endDateMs == null) {
                        values.putNull(SCHEDULE_RULE_END_DATE_MS);
                    } else {
                        values.put(SCHEDULE_RULE_END_DATE_MS, rule.endDateMs);
                    }
                    values.put(SCHEDULE_RULE_DAYS_OF_WEEK, rule.daysOfWeek);
                    if (rule.intervalMinutes == null) {
                        values.putNull(SCHEDULE_RULE_INTERVAL_MIN);
                    } else {
                        values.put(SCHEDULE_RULE_INTERVAL_MIN, rule.intervalMinutes);
                    }
                    values.put(SCHEDULE_RULE_START_TIME_MIN, rule.startTimeMinutes);
                    if (rule.endTimeMinutes == null) {
                        values.putNull(SCHEDULE_RULE_END_TIME_MIN);
                    } else {
                        values.put(SCHEDULE_RULE_END_TIME_MIN, rule.endTimeMinutes);
                    }
                    values.put(SCHEDULE_RULE_PRIORITY, rule.priority);
                    values.put(SCHEDULE_RULE_LAST_TRIGGERED_MS, rule.lastTriggeredMs);
                    values.put(SCHEDULE_RULE_RAW_JSON, rule.rawJson);
                    if (rule.repeatType == null) {
                        values.putNull(SCHEDULE_RULE_REPEAT_TYPE);
                    } else {
                        values.put(SCHEDULE_RULE_REPEAT_TYPE, rule.repeatType);
                    }
                    if (rule.dayRunMode == null) {
                        values.putNull(SCHEDULE_RULE_DAY_RUN_MODE);
                    } else {
                        values.put(SCHEDULE_RULE_DAY_RUN_MODE, rule.dayRunMode);
                    }
                    if (rule.runTimeMinutes == null) {
                        values.putNull(SCHEDULE_RULE_RUN_TIME_MIN);
                    } else {
                        values.put(SCHEDULE_RULE_RUN_TIME_MIN, rule.runTimeMinutes);
                    }
                    if (rule.windowStartTimeMinutes == null) {
                        values.putNull(SCHEDULE_RULE_WINDOW_START_TIME_MIN);
                    } else {
                        values.put(SCHEDULE_RULE_WINDOW_START_TIME_MIN, rule.windowStartTimeMinutes);
                    }
                    if (rule.windowEndTimeMinutes == null) {
                        values.putNull(SCHEDULE_RULE_WINDOW_END_TIME_MIN);
                    } else {
                        values.put(SCHEDULE_RULE_WINDOW_END_TIME_MIN, rule.windowEndTimeMinutes);
                    }
                    if (rule.intervalValue == null) {
                        values.putNull(SCHEDULE_RULE_INTERVAL_VALUE);
                    } else {
                        values.put(SCHEDULE_RULE_INTERVAL_VALUE, rule.intervalValue);
                    }
                    if (rule.intervalUnit == null) {
                        values.putNull(SCHEDULE_RULE_INTERVAL_UNIT);
                    } else {
                        values.put(SCHEDULE_RULE_INTERVAL_UNIT, rule.intervalUnit);
                    }
                    // Booleans are stored as 1 or 0 to fit the INTEGER column.
                    values.put(SCHEDULE_RULE_INCLUDE_WINDOW_END, rule.includeWindowEndTime ? 1 : 0);
                    if (rule.endMode == null) {
                        values.putNull(SCHEDULE_RULE_END_MODE);
                    } else {
                        values.put(SCHEDULE_RULE_END_MODE, rule.endMode);
                    }
                    values.put(SCHEDULE_RULE_IS_ACTIVE, rule.isActive ? 1 : 0);
                    if (rule.actionType == null) {
                        values.putNull(SCHEDULE_RULE_ACTION_TYPE);
                    } else {
                        values.put(SCHEDULE_RULE_ACTION_TYPE, rule.actionType);
                    }
                    if (rule.overrideDurationSeconds == null) {
                        values.putNull(SCHEDULE_RULE_OVERRIDE_DURATION_SEC);
                    } else {
                        values.put(SCHEDULE_RULE_OVERRIDE_DURATION_SEC, rule.overrideDurationSeconds);
                    }
                    if (rule.volumePerc == null) {
                        values.putNull(SCHEDULE_RULE_VOLUME_PERC);
                    } else {
                        values.put(SCHEDULE_RULE_VOLUME_PERC, rule.volumePerc);
                    }
                    if (rule.contentFit == null) {
                        values.putNull(SCHEDULE_RULE_CONTENT_FIT);
                    } else {
                        values.put(SCHEDULE_RULE_CONTENT_FIT, rule.contentFit);
                    }
                    // CONFLICT_REPLACE means duplicate ids in the list do not fail. Example: two
                    // rules with id 'r1' leave only the later one.
                    db.insertWithOnConflict(TABLE_SCHEDULE_RULES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Reached only when the delete and every insert succeeded. Otherwise endTransaction
            // restores the previous rules.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Every schedule-rule row.
    public List<ScheduleRuleRecord> listScheduleRules() {
        // The SELECT column order defines the cursor indexes read below (0 is the rule id, 29 is
        // the content fit). There is no ORDER BY, so the list order is unspecified.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " +
                SCHEDULE_RULE_ID + "," +
                SCHEDULE_RULE_SCHEDULE_ID + "," +
                SCHEDULE_RULE_NAME + "," +
                SCHEDULE_RULE_DESCRIPTION + "," +
                SCHEDULE_RULE_PLAYLIST_ID + "," +
                SCHEDULE_RULE_DESIGNER_ID + "," +
                SCHEDULE_RULE_MEDIA_ID + "," +
                SCHEDULE_RULE_START_DATE_MS + "," +
                SCHEDULE_RULE_END_DATE_MS + "," +
                SCHEDULE_RULE_DAYS_OF_WEEK + "," +
                SCHEDULE_RULE_INTERVAL_MIN + "," +
                SCHEDULE_RULE_START_TIME_MIN + "," +
                SCHEDULE_RULE_END_TIME_MIN + "," +
                SCHEDULE_RULE_PRIORITY + "," +
                SCHEDULE_RULE_LAST_TRIGGERED_MS + "," +
                SCHEDULE_RULE_RAW_JSON + "," +
                SCHEDULE_RULE_REPEAT_TYPE + "," +
                SCHEDULE_RULE_DAY_RUN_MODE + "," +
                SCHEDULE_RULE_RUN_TIME_MIN + "," +
                SCHEDULE_RULE_WINDOW_START_TIME_MIN + "," +
                SCHEDULE_RULE_WINDOW_END_TIME_MIN + "," +
                SCHEDULE_RULE_INTERVAL_VALUE + "," +
                SCHEDULE_RULE_INTERVAL_UNIT + "," +
                SCHEDULE_RULE_INCLUDE_WINDOW_END + "," +
                SCHEDULE_RULE_END_MODE + "," +
                SCHEDULE_RULE_IS_ACTIVE + "," +
                SCHEDULE_RULE_ACTION_TYPE + "," +
                SCHEDULE_RULE_OVERRIDE_DURATION_SEC + "," +
                SCHEDULE_RULE_VOLUME_PERC + "," +
                SCHEDULE_RULE_CONTENT_FIT +
                " FROM " + TABLE_SCHEDULE_RULES, null);
        List<ScheduleRuleRecord> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            ScheduleRuleRecord rule = new ScheduleRuleRecord();
            rule.ruleId = cursor.getString(0);
            rule.scheduleId = cursor.getString(1);
            rule.name = cursor.getString(2);
            rule.description = cursor.getString(3);
            rule.playlistId = cursor.getString(4);
            rule.designerId = cursor.getString(5);
            rule.mediaId = cursor.getString(6);
            rule.startDateMs = cursor.getLong(7);
            // Every nullable column is read through isNull first, because getInt and getLong
            // cannot represent NULL.
            if (cursor.isNull(8)) {
                rule.endDateMs = null;
            } else {
                rule.endDateMs = cursor.getLong(8);
            }
            rule.daysOfWeek = cursor.getString(9);
            if (cursor.isNull(10)) {
                rule.intervalMinutes = null;
            } else {
                rule.intervalMinutes = cursor.getInt(10);
            }
            rule.startTimeMinutes = cursor.getInt(11);
            if (cursor.isNull(12)) {
                rule.endTimeMinutes = null;
            } else {
                rule.endTimeMinutes = cursor.getInt(12);
            }
            rule.priority = cursor.getInt(13);
            rule.lastTriggeredMs = cursor.getLong(14);
            rule.rawJson = cursor.getString(15);
            if (cursor.isNull(16)) {
                rule.repeatType = null;
            } else {
                rule.repeatType = cursor.getInt(16);
            }
            if (cursor.isNull(17)) {
                rule.dayRunMode = null;
            } else {
                rule.dayRunMode = cursor.getInt(17);
            }
            if (cursor.isNull(18)) {
                rule.runTimeMinutes = null;
            } else {
                rule.runTimeMinutes = cursor.getInt(18);
            }
            if (cursor.isNull(19)) {
                rule.windowStartTimeMinutes = null;
            } else {
                rule.windowStartTimeMinutes = cursor.getInt(19);
            }
            if (cursor.isNull(20)) {
                rule.windowEndTimeMinutes = null;
            } else {
                rule.windowEndTimeMinutes = cursor.getInt(20);
            }
            if (cursor.isNull(21)) {
                rule.intervalValue = null;
            } else {
                rule.intervalValue = cursor.getInt(21);
            }
            if (cursor.isNull(22)) {
                rule.intervalUnit = null;
            } else {
                rule.intervalUnit = cursor.getInt(22);
            }
            // A NULL flag is read as true, which matches the column default and the field default.
            rule.includeWindowEndTime = cursor.isNull(23) ? true : cursor.getInt(23) == 1;
            if (cursor.isNull(24)) {
                rule.endMode = null;
            } else {
                rule.endMode = cursor.getInt(24);
            }
            // Same rule as above: NULL or 1 means active, and any other value means inactive.
            rule.isActive = cursor.isNull(25) || cursor.getInt(25) == 1;
            if (cursor.isNull(26)) {
                rule.actionType = null;
            } else {
                rule.actionType = cursor.getInt(26);
            }
            if (cursor.isNull(27)) {
                rule.overrideDurationSeconds = null;
            } else {
                // The override duration is read with getLong to match the Long field, while the
                // other optional numbers are ints.
                rule.overrideDurationSeconds = cursor.getLong(27);
            }
            if (cursor.isNull(28)) {
                rule.volumePerc = null;
            } else {
                rule.volumePerc = cursor.getInt(28);
            }
            if (cursor.isNull(29)) {
                rule.contentFit = null;
            } else {
                rule.contentFit = cursor.getInt(29);
            }
            result.add(rule);
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Store when the rule last fired (clamped to >= 0).
    public void updateScheduleRuleLastTriggered(String ruleId, long lastTriggeredMs) {
        // A null or blank id returns at once. A non-blank id is matched exactly, without trimming.
        if (ruleId == null || ruleId.trim().isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Negative times are stored as 0. Example: -5 stores 0, and 1700 stays 1700.
        values.put(SCHEDULE_RULE_LAST_TRIGGERED_MS, Math.max(0, lastTriggeredMs));
        // Changes only LastTriggeredMs. An id with no stored rule changes no row.
        db.update(TABLE_SCHEDULE_RULES, values, SCHEDULE_RULE_ID + "=?", new String[]{ruleId});
    }

    // Cache a scheduled playlist, replacing any earlier version of the same
    // playlist id.
    public void saveScheduledPlaylist(String playlistId, String name, int version, String contentJson) {
        // Blank ids are ignored. A non-blank id is stored untrimmed, so lookups must pass the same
        // string.
        if (playlistId == null || playlistId.trim().isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SCHEDULE_PLAYLIST_ID, playlistId);
        values.put(SCHEDULE_PLAYLIST_NAME, name);
        values.put(SCHEDULE_PLAYLIST_VERSION, version);
        values.put(SCHEDULE_PLAYLIST_CONTENT_JSON, contentJson);
        values.put(SCHEDULE_PLAYLIST_UPDATED_AT, System.currentTimeMillis());
        // Replaces the whole row for this playlist id, including the UpdatedAt time taken when the
        // row is written.
        db.insertWithOnConflict(TABLE_SCHEDULE_PLAYLIST_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Passive holder for one cached scheduled-playlist row.
    public static final class ScheduledPlaylistRecord {
        public final String playlistId;
        public final String name;
        public final int version;
        public final String contentJson;
        public final long updatedAt;

        public ScheduledPlaylistRecord(String playlistId, String name, int version, String contentJson, long updatedAt) {
            this.playlistId = playlistId;
            this.name = name;
            this.version = version;
            this.contentJson = contentJson;
            this.updatedAt = updatedAt;
        }
    }

    // Read one cached scheduled playlist by id, or null if not cached.
    public ScheduledPlaylistRecord getScheduledPlaylist(String playlistId) {
        // Returns null for a blank id without a query, and null when no row matches.
        if (playlistId == null || playlistId.trim().isEmpty()) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + SCHEDULE_PLAYLIST_ID + "," + SCHEDULE_PLAYLIST_NAME + "," + SCHEDULE_PLAYLIST_VERSION + "," + SCHEDULE_PLAYLIST_CONTENT_JSON + "," + SCHEDULE_PLAYLIST_UPDATED_AT + " FROM " + TABLE_SCHEDULE_PLAYLIST_CACHE + " WHERE " + SCHEDULE_PLAYLIST_ID + "=? LIMIT 1", new String[]{playlistId});
        ScheduledPlaylistRecord result = null;
        if (cursor.moveToFirst()) {
            result = new ScheduledPlaylistRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getLong(4));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Cache a scheduled design, replacing any earlier version of the same
    // design id.
    public void saveScheduledDesign(String designId, String name, int version, String designJson) {
        // Blank ids are ignored. Like playlists, the designId is stored exactly as given.
        if (designId == null || designId.trim().isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SCHEDULE_DESIGN_ID, designId);
        values.put(SCHEDULE_DESIGN_NAME, name);
        values.put(SCHEDULE_DESIGN_VERSION, version);
        values.put(SCHEDULE_DESIGN_CONTENT, designJson);
        values.put(SCHEDULE_DESIGN_UPDATED_AT, System.currentTimeMillis());
        // Replaces the whole cached row for this design id.
        db.insertWithOnConflict(TABLE_SCHEDULE_DESIGN_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Passive holder for one cached scheduled-design row.
    public static final class ScheduledDesignRecord {
        public final String designId;
        public final String name;
        public final int version;
        public final String designJson;
        public final long updatedAt;

        public ScheduledDesignRecord(String designId, String name, int version, String designJson, long updatedAt) {
            this.designId = designId;
            this.name = name;
            this.version = version;
            this.designJson = designJson;
            this.updatedAt = updatedAt;
        }
    }

    // Read one cached scheduled design by id, or null if not cached.
    public ScheduledDesignRecord getScheduledDesign(String designId) {
        // Returns null for a blank id or when no design with that id is cached.
        if (designId == null || designId.trim().isEmpty()) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + SCHEDULE_DESIGN_ID + "," + SCHEDULE_DESIGN_NAME + "," + SCHEDULE_DESIGN_VERSION + "," + SCHEDULE_DESIGN_CONTENT + "," + SCHEDULE_DESIGN_UPDATED_AT + " FROM " + TABLE_SCHEDULE_DESIGN_CACHE + " WHERE " + SCHEDULE_DESIGN_ID + "=? LIMIT 1", new String[]{designId});
        ScheduledDesignRecord result = null;
        if (cursor.moveToFirst()) {
            result = new ScheduledDesignRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getLong(4));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Passive holder for the background-music config row.
    public static final class BackgroundMusicConfigRecord {
        /**
         * Immutable config snapshot. As input to saveBackgroundMusicConfigAndTracks, its updatedAt
         * is ignored and replaced by the current time.
         */
        public final String configId;
        public final int version;
        public final boolean enabled;
        public final int volumePercent;
        public final boolean randomOrder;
        public final long updatedAt;

        public BackgroundMusicConfigRecord(String configId, int version, boolean enabled, int volumePercent, boolean randomOrder, long updatedAt) {
            this.configId = configId;
            this.version = version;
            this.enabled = enabled;
            this.volumePercent = volumePercent;
            this.randomOrder = randomOrder;
            this.updatedAt = updatedAt;
        }
    }

    // Passive holder for one background-music track row.
    public static final class BackgroundMusicTrackRecord {
        /**
         * Immutable track snapshot. localPath may be null until
         * updateBackgroundMusicTrackLocalPath records where the track is on disk.
         */
        public final String mediaId;
        public final int trackOrder;
        public final String originalName;
        public final String fileUrl;
        public final String localPath;
        public final long updatedAt;

        public BackgroundMusicTrackRecord(String mediaId, int trackOrder, String originalName, String fileUrl, String localPath, long updatedAt) {
            this.mediaId = mediaId;
            this.trackOrder = trackOrder;
            this.originalName = originalName;
            this.fileUrl = fileUrl;
            this.localPath = localPath;
            this.updatedAt = updatedAt;
        }
    }

    // Read the background-music config row, or null if none is stored.
    public BackgroundMusicConfigRecord getBackgroundMusicConfig() {
        // Reads row 1. The two flags become true only for a stored 1, so 0 or any other value
        // reads as false.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + BG_MUSIC_CONFIG_ID + "," + BG_MUSIC_CONFIG_VERSION + "," + BG_MUSIC_CONFIG_ENABLED + "," + BG_MUSIC_CONFIG_VOLUME_PERCENT + "," + BG_MUSIC_CONFIG_RANDOM_ORDER + "," + BG_MUSIC_CONFIG_UPDATED_AT + " FROM " + TABLE_BACKGROUND_MUSIC_CONFIG + " WHERE " + BG_MUSIC_CONFIG_ROW_ID + "=" + DEFAULT_RECORD_ID + " LIMIT 1", null);
        BackgroundMusicConfigRecord result = null;
        if (cursor.moveToFirst()) {
            result = new BackgroundMusicConfigRecord(cursor.getString(0), cursor.getInt(1), cursor.getInt(2) == 1, cursor.getInt(3), cursor.getInt(4) == 1, cursor.getLong(5));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // List every background-music track, ordered by trackOrder, then mediaId.
    public List<BackgroundMusicTrackRecord> listBackgroundMusicTracks() {
        SQLiteDatabase db = getReadableDatabase();
        // Sorts by track order, then media id. Example: orders 2, 1, 1 with ids 'b', 'z', 'a' come
        // back as 'a', 'z', 'b'.
        Cursor cursor = db.rawQuery("SELECT " + BG_MUSIC_TRACK_MEDIA_ID + "," + BG_MUSIC_TRACK_ORDER + "," + BG_MUSIC_TRACK_ORIGINAL_NAME + "," + BG_MUSIC_TRACK_FILE_URL + "," + BG_MUSIC_TRACK_LOCAL_PATH + "," + BG_MUSIC_TRACK_UPDATED_AT + " FROM " + TABLE_BACKGROUND_MUSIC_TRACKS + " ORDER BY " + BG_MUSIC_TRACK_ORDER + " ASC, " + BG_MUSIC_TRACK_MEDIA_ID + " ASC", null);
        List<BackgroundMusicTrackRecord> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(new BackgroundMusicTrackRecord(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5)));
        }
        cursor.close();
        closeDatabase(db);
        return result;
    }

    // Atomically replace the background-music config row AND the entire track
    // list (wipe-then-insert) in one transaction.
    public void saveBackgroundMusicConfigAndTracks(BackgroundMusicConfigRecord config, List<BackgroundMusicTrackRecord> tracks) {
        // A null config returns without any write, so the existing tracks also stay unchanged.
        if (config == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues configValues = new ContentValues();
            configValues.put(BG_MUSIC_CONFIG_ROW_ID, DEFAULT_RECORD_ID);
            configValues.put(BG_MUSIC_CONFIG_ID, config.configId);
            configValues.put(BG_MUSIC_CONFIG_VERSION, config.version);
            configValues.put(BG_MUSIC_CONFIG_ENABLED, config.enabled ? 1 : 0);
            // Volume is clamped before it is written. Example: 150 is stored as 100, and -5 as 0.
            configValues.put(BG_MUSIC_CONFIG_VOLUME_PERCENT, clampVolume(config.volumePercent));
            configValues.put(BG_MUSIC_CONFIG_RANDOM_ORDER, config.randomOrder ? 1 : 0);
            // Uses the current time and ignores config.updatedAt.
            configValues.put(BG_MUSIC_CONFIG_UPDATED_AT, System.currentTimeMillis());
            // CONFLICT_REPLACE on row 1 overwrites the config row or creates it if it is missing.
            db.insertWithOnConflict(TABLE_BACKGROUND_MUSIC_CONFIG, null, configValues, SQLiteDatabase.CONFLICT_REPLACE);

            // Deletes every track before inserting, so tracks left out of the new list disappear.
            // A null track list leaves no tracks at all.
            db.delete(TABLE_BACKGROUND_MUSIC_TRACKS, null, null);
            if (tracks != null) {
                for (BackgroundMusicTrackRecord track : tracks) {
                    // Null tracks and tracks with a null or blank media id are skipped.
                    if (track == null || track.mediaId == null || track.mediaId.trim().isEmpty()) {
                        continue;
                    }
                    ContentValues trackValues = new ContentValues();
                    // Media ids are stored trimmed. ' m1 ' and 'm1' collapse into one row, and the
                    // later track replaces the earlier one.
                    trackValues.put(BG_MUSIC_TRACK_MEDIA_ID, track.mediaId.trim());
                    trackValues.put(BG_MUSIC_TRACK_ORDER, track.trackOrder);
                    trackValues.put(BG_MUSIC_TRACK_ORIGINAL_NAME, track.originalName);
                    trackValues.put(BG_MUSIC_TRACK_FILE_URL, track.fileUrl);
                    trackValues.put(BG_MUSIC_TRACK_LOCAL_PATH, track.localPath);
                    trackValues.put(BG_MUSIC_TRACK_UPDATED_AT, System.currentTimeMillis());
                    db.insertWithOnConflict(TABLE_BACKGROUND_MUSIC_TRACKS, null, trackValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Record (or clear) where a track lives on disk.
    public void updateBackgroundMusicTrackLocalPath(String mediaId, String localPath) {
        // Trims the media id to match the trimmed ids that saveBackgroundMusicConfigAndTracks
        // stores. A null localPath stores NULL, which clears the path.
        if (mediaId == null || mediaId.trim().isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BG_MUSIC_TRACK_LOCAL_PATH, localPath);
        values.put(BG_MUSIC_TRACK_UPDATED_AT, System.currentTimeMillis());
        // Updates only an existing track. An unknown media id changes nothing.
        db.update(TABLE_BACKGROUND_MUSIC_TRACKS, values, BG_MUSIC_TRACK_MEDIA_ID + "=?", new String[]{mediaId.trim()});
    }

    // Return the background-music config row to its default state and remove
    // all tracks, atomically.
    public void clearBackgroundMusicState() {
        // The track delete and the config reset commit together, so the config never shows as
        // cleared while old tracks remain, or the reverse.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_BACKGROUND_MUSIC_TRACKS, null, null);
            ContentValues configValues = new ContentValues();
            configValues.put(BG_MUSIC_CONFIG_ROW_ID, DEFAULT_RECORD_ID);
            configValues.putNull(BG_MUSIC_CONFIG_ID);
            configValues.put(BG_MUSIC_CONFIG_VERSION, -1);
            configValues.put(BG_MUSIC_CONFIG_ENABLED, 0);
            configValues.put(BG_MUSIC_CONFIG_VOLUME_PERCENT, 100);
            configValues.put(BG_MUSIC_CONFIG_RANDOM_ORDER, 0);
            configValues.put(BG_MUSIC_CONFIG_UPDATED_AT, System.currentTimeMillis());
            // Writes the same defaults as the seed row, but with the current time as UpdatedAt.
            db.insertWithOnConflict(TABLE_BACKGROUND_MUSIC_CONFIG, null, configValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Clamp volume to a valid 0..100 range before writing to the database.
    private int clampVolume(int value) {
        // Limits the value to 0..100. Example: 130 gives 100, -10 gives 0, and 55 stays 55.
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Runs the three steps in one transaction, so a failed step leaves the schema as it was
     * before.
     */
    private void migrateWithoutDataLoss(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Tables come first because addColumnIfMissing and the row inserts need them. Columns
            // come before rows because the default rows write columns that older tables may lack.
            createTablesIfMissing(db);
            addMissingColumns(db);
            ensureSingletonRows(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Same statements onCreate() uses, but idempotent (IF NOT EXISTS), so
    // existing tables are left untouched.
    private void createTablesIfMissing(SQLiteDatabase db) {
        // These statements must stay identical to the ones in onCreate. A table added only to
        // onCreate would never appear on upgraded installs.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SERVER_INFO + " (" + SERVER_ID + " INTEGER PRIMARY KEY, " + SERVER_IP + " TEXT NOT NULL, " + SERVER_PORT + " INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AUTH + " (" + AUTH_ID + " INTEGER PRIMARY KEY, " + DEVICE_ID + " TEXT, " + USER_ID + " TEXT, " + DEVICE_SECRET + " TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DESIGN + " (" + DESIGN_GUID_ID + " TEXT PRIMARY KEY, " + DESIGN_NAME + " TEXT, " + DESIGN_VERSION + " INTEGER NOT NULL, " + DESIGN_CONTENT + " TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FILE_CACHE + " (" + FILE_ID + " TEXT PRIMARY KEY, " + FILE_CONTENT_TYPE + " TEXT, " + FILE_SIZE_BYTES + " INTEGER NOT NULL, " + FILE_HASH + " TEXT, " + FILE_LOCAL_PATH + " TEXT, " + FILE_NAME + " TEXT, " + FILE_LAST_SEEN_DESIGN_ID + " TEXT, " + FILE_LAST_VERIFIED_AT + " INTEGER NOT NULL, " + FILE_IS_REFERENCED + " INTEGER NOT NULL DEFAULT 1, " + FILE_LAST_USED_AT + " INTEGER NOT NULL DEFAULT 0, " + FILE_CREATED_AT + " INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST + " (" + PLAYLIST_ROW_ID + " INTEGER PRIMARY KEY, " + PLAYLIST_ID + " TEXT, " + PLAYLIST_NAME + " TEXT, " + PLAYLIST_VERSION + " INTEGER NOT NULL, " + PLAYLIST_CONTENT_JSON + " TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FALLBACK_PLAYLIST + " (" + PLAYLIST_ROW_ID + " INTEGER PRIMARY KEY, " + PLAYLIST_ID + " TEXT, " + PLAYLIST_NAME + " TEXT, " + PLAYLIST_VERSION + " INTEGER NOT NULL, " + PLAYLIST_CONTENT_JSON + " TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VARIABLE_TEXT_CACHE + " (" + VARIABLE_TEXT_ID + " TEXT PRIMARY KEY, " + VARIABLE_TEXT_VALUE + " TEXT, " + VARIABLE_TEXT_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE_RUNTIME + " (" + OFFLINE_MAX_HOURS + " INTEGER NOT NULL DEFAULT 0, " + OFFLINE_CURRENT_HOURS + " INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE_CACHE + " (" +
                SCHEDULE_ROW_ID + " INTEGER PRIMARY KEY, " +
                SCHEDULE_ID + " TEXT, " +
                SCHEDULE_NAME + " TEXT, " +
                SCHEDULE_DESCRIPTION + " TEXT, " +
                SCHEDULE_VERSION + " INTEGER NOT NULL DEFAULT -1, " +
                PLAYLIST_CONTENT_JSON + " TEXT, " +
                SCHEDULE_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE_RULES + " (" +
                SCHEDULE_RULE_ID + " TEXT PRIMARY KEY, " +
                SCHEDULE_RULE_SCHEDULE_ID + " TEXT, " +
                SCHEDULE_RULE_NAME + " TEXT, " +
                SCHEDULE_RULE_DESCRIPTION + " TEXT, " +
                SCHEDULE_RULE_PLAYLIST_ID + " TEXT, " +
                SCHEDULE_RULE_DESIGNER_ID + " TEXT, " +
                SCHEDULE_RULE_MEDIA_ID + " TEXT, " +
                SCHEDULE_RULE_START_DATE_MS + " INTEGER NOT NULL, " +
                SCHEDULE_RULE_END_DATE_MS + " INTEGER, " +
                SCHEDULE_RULE_DAYS_OF_WEEK + " TEXT, " +
                SCHEDULE_RULE_INTERVAL_MIN + " INTEGER, " +
                SCHEDULE_RULE_START_TIME_MIN + " INTEGER NOT NULL, " +
                SCHEDULE_RULE_END_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_PRIORITY + " INTEGER NOT NULL DEFAULT 0, " +
                SCHEDULE_RULE_LAST_TRIGGERED_MS + " INTEGER NOT NULL DEFAULT 0, " +
                SCHEDULE_RULE_RAW_JSON + " TEXT, " +
                SCHEDULE_RULE_REPEAT_TYPE + " INTEGER, " +
                SCHEDULE_RULE_DAY_RUN_MODE + " INTEGER, " +
                SCHEDULE_RULE_RUN_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_WINDOW_START_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_WINDOW_END_TIME_MIN + " INTEGER, " +
                SCHEDULE_RULE_INTERVAL_VALUE + " INTEGER, " +
                SCHEDULE_RULE_INTERVAL_UNIT + " INTEGER, " +
                SCHEDULE_RULE_INCLUDE_WINDOW_END + " INTEGER NOT NULL DEFAULT 1, " +
                SCHEDULE_RULE_END_MODE + " INTEGER, " +
                SCHEDULE_RULE_IS_ACTIVE + " INTEGER NOT NULL DEFAULT 1, " +
                SCHEDULE_RULE_ACTION_TYPE + " INTEGER, " +
                SCHEDULE_RULE_OVERRIDE_DURATION_SEC + " INTEGER, " +
                SCHEDULE_RULE_VOLUME_PERC + " INTEGER, " +
                SCHEDULE_RULE_CONTENT_FIT + " INTEGER" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE_PLAYLIST_CACHE + " (" +
                SCHEDULE_PLAYLIST_ID + " TEXT PRIMARY KEY, " +
                SCHEDULE_PLAYLIST_NAME + " TEXT, " +
                SCHEDULE_PLAYLIST_VERSION + " INTEGER NOT NULL, " +
                SCHEDULE_PLAYLIST_CONTENT_JSON + " TEXT, " +
                SCHEDULE_PLAYLIST_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE_DESIGN_CACHE + " (" +
                SCHEDULE_DESIGN_ID + " TEXT PRIMARY KEY, " +
                SCHEDULE_DESIGN_NAME + " TEXT, " +
                SCHEDULE_DESIGN_VERSION + " INTEGER NOT NULL, " +
                SCHEDULE_DESIGN_CONTENT + " TEXT, " +
                SCHEDULE_DESIGN_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BACKGROUND_MUSIC_CONFIG + " (" +
                BG_MUSIC_CONFIG_ROW_ID + " INTEGER PRIMARY KEY, " +
                BG_MUSIC_CONFIG_ID + " TEXT, " +
                BG_MUSIC_CONFIG_VERSION + " INTEGER NOT NULL DEFAULT -1, " +
                BG_MUSIC_CONFIG_ENABLED + " INTEGER NOT NULL DEFAULT 0, " +
                BG_MUSIC_CONFIG_VOLUME_PERCENT + " INTEGER NOT NULL DEFAULT 100, " +
                BG_MUSIC_CONFIG_RANDOM_ORDER + " INTEGER NOT NULL DEFAULT 0, " +
                BG_MUSIC_CONFIG_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BACKGROUND_MUSIC_TRACKS + " (" +
                BG_MUSIC_TRACK_MEDIA_ID + " TEXT PRIMARY KEY, " +
                BG_MUSIC_TRACK_ORDER + " INTEGER NOT NULL DEFAULT 0, " +
                BG_MUSIC_TRACK_ORIGINAL_NAME + " TEXT, " +
                BG_MUSIC_TRACK_FILE_URL + " TEXT, " +
                BG_MUSIC_TRACK_LOCAL_PATH + " TEXT, " +
                BG_MUSIC_TRACK_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EXTERNAL_LINKS_CACHE + " (" +
                EXTERNAL_LINK_ID + " TEXT PRIMARY KEY, " +
                EXTERNAL_LINK_NAME + " TEXT, " +
                EXTERNAL_LINK_URL + " TEXT, " +
                EXTERNAL_LINK_TYPE + " INTEGER, " +
                EXTERNAL_LINK_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0" +
                ");");
    }

    // Add any column the current schema has but an older install's table
    // lacks.
    private void addMissingColumns(SQLiteDatabase db) {
        // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so every NOT
        // NULL entry here carries a DEFAULT. NOT NULL columns that have no default in the create
        // statements do not appear in this list.
        addColumnIfMissing(db, TABLE_FILE_CACHE, FILE_LAST_SEEN_DESIGN_ID, "TEXT");
        addColumnIfMissing(db, TABLE_FILE_CACHE, FILE_LAST_VERIFIED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_FILE_CACHE, FILE_IS_REFERENCED, "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(db, TABLE_FILE_CACHE, FILE_LAST_USED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_FILE_CACHE, FILE_CREATED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_PLAYLIST, PLAYLIST_CONTENT_JSON, "TEXT");
        // Existing playlist rows that gain this column get -1, the empty marker.
        addColumnIfMissing(db, TABLE_PLAYLIST, PLAYLIST_VERSION, "INTEGER NOT NULL DEFAULT -1");
        addColumnIfMissing(db, TABLE_VARIABLE_TEXT_CACHE, VARIABLE_TEXT_UPDATED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_OFFLINE_RUNTIME, OFFLINE_MAX_HOURS, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_OFFLINE_RUNTIME, OFFLINE_CURRENT_HOURS, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_SCHEDULE_CACHE, SCHEDULE_VERSION, "INTEGER NOT NULL DEFAULT -1");
        addColumnIfMissing(db, TABLE_SCHEDULE_CACHE, PLAYLIST_CONTENT_JSON, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_CACHE, SCHEDULE_UPDATED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_SCHEDULE_ID, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_NAME, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_DESCRIPTION, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_PLAYLIST_ID, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_DESIGNER_ID, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_MEDIA_ID, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_END_DATE_MS, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_DAYS_OF_WEEK, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_INTERVAL_MIN, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_END_TIME_MIN, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_PRIORITY, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_LAST_TRIGGERED_MS, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_RAW_JSON, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_REPEAT_TYPE, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_DAY_RUN_MODE, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_RUN_TIME_MIN, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_WINDOW_START_TIME_MIN, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_WINDOW_END_TIME_MIN, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_INTERVAL_VALUE, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_INTERVAL_UNIT, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_INCLUDE_WINDOW_END, "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_END_MODE, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_IS_ACTIVE, "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_ACTION_TYPE, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_OVERRIDE_DURATION_SEC, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_VOLUME_PERC, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_RULES, SCHEDULE_RULE_CONTENT_FIT, "INTEGER");
        addColumnIfMissing(db, TABLE_SCHEDULE_PLAYLIST_CACHE, SCHEDULE_PLAYLIST_CONTENT_JSON, "TEXT");
        addColumnIfMissing(db, TABLE_SCHEDULE_PLAYLIST_CACHE, SCHEDULE_PLAYLIST_UPDATED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_SCHEDULE_DESIGN_CACHE, SCHEDULE_DESIGN_UPDATED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_ID, "TEXT");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_VERSION, "INTEGER NOT NULL DEFAULT -1");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_ENABLED, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_VOLUME_PERCENT, "INTEGER NOT NULL DEFAULT 100");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_RANDOM_ORDER, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_UPDATED_AT, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_TRACKS, BG_MUSIC_TRACK_ORDER, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_TRACKS, BG_MUSIC_TRACK_ORIGINAL_NAME, "TEXT");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_TRACKS, BG_MUSIC_TRACK_FILE_URL, "TEXT");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_TRACKS, BG_MUSIC_TRACK_LOCAL_PATH, "TEXT");
        addColumnIfMissing(db, TABLE_BACKGROUND_MUSIC_TRACKS, BG_MUSIC_TRACK_UPDATED_AT, "INTEGER NOT NULL DEFAULT 0");
    }

    // Insert the default row of each single-row table if it is missing.
    private void ensureSingletonRows(SQLiteDatabase db) {
        // Each helper checks before it inserts, so running this on a database that is already
        // complete changes nothing.
        ensureServerInfoRow(db);
        ensureAuthRow(db);
        ensurePlaylistRow(db);
        ensureFallbackPlaylistRow(db);
        ensureOfflineRuntimeRow(db);
        ensureScheduleCacheRow(db);
        ensureBackgroundMusicConfigRow(db);
    }

    // Insert the default ServerInfo row (pointing at the default server
    // address/port) only if none was saved yet.
    private void ensureServerInfoRow(SQLiteDatabase db) {
        // Checks for row 1 first so that a saved server address is never overwritten by the
        // default pair.
        if (hasRowById(db, TABLE_SERVER_INFO, SERVER_ID, DEFAULT_RECORD_ID)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(SERVER_ID, DEFAULT_RECORD_ID);
        values.put(SERVER_IP, "192.168.0.120");
        values.put(SERVER_PORT, 5000);
        // CONFLICT_IGNORE makes the insert a no-op if row 1 appears anyway, instead of failing the
        // migration transaction.
        db.insertWithOnConflict(TABLE_SERVER_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Insert the empty default AuthCredentials row only if none was saved yet.
    private void ensureAuthRow(SQLiteDatabase db) {
        if (hasRowById(db, TABLE_AUTH, AUTH_ID, DEFAULT_RECORD_ID)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(AUTH_ID, DEFAULT_RECORD_ID);
        values.putNull(DEVICE_ID);
        values.putNull(USER_ID);
        values.putNull(DEVICE_SECRET);
        db.insertWithOnConflict(TABLE_AUTH, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Insert the empty default current-PlaylistCache row only if none exists.
    private void ensurePlaylistRow(SQLiteDatabase db) {
        if (hasRowById(db, TABLE_PLAYLIST, PLAYLIST_ROW_ID, DEFAULT_RECORD_ID)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(PLAYLIST_ROW_ID, DEFAULT_RECORD_ID);
        values.putNull(PLAYLIST_ID);
        values.putNull(PLAYLIST_NAME);
        values.put(PLAYLIST_VERSION, -1);
        values.putNull(PLAYLIST_CONTENT_JSON);
        db.insertWithOnConflict(TABLE_PLAYLIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Insert the empty default fallback-PlaylistCache row only if none exists.
    private void ensureFallbackPlaylistRow(SQLiteDatabase db) {
        if (hasRowById(db, TABLE_FALLBACK_PLAYLIST, PLAYLIST_ROW_ID, DEFAULT_RECORD_ID)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(PLAYLIST_ROW_ID, DEFAULT_RECORD_ID);
        values.putNull(PLAYLIST_ID);
        values.putNull(PLAYLIST_NAME);
        values.put(PLAYLIST_VERSION, -1);
        values.putNull(PLAYLIST_CONTENT_JSON);
        db.insertWithOnConflict(TABLE_FALLBACK_PLAYLIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Insert a zeroed OfflineRuntime row only if none exists (it has no
    // fixed row id, unlike most single-row tables in this file).
    private void ensureOfflineRuntimeRow(SQLiteDatabase db) {
        // Checks for any row, not a row id, because this table has no key column.
        if (hasAnyRows(db, TABLE_OFFLINE_RUNTIME)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(OFFLINE_MAX_HOURS, 0);
        values.put(OFFLINE_CURRENT_HOURS, 0);
        // A plain insert is enough here because the table has no key that could conflict.
        db.insert(TABLE_OFFLINE_RUNTIME, null, values);
    }

    // Insert the empty default ScheduleCache row only if none exists.
    private void ensureScheduleCacheRow(SQLiteDatabase db) {
        if (hasRowById(db, TABLE_SCHEDULE_CACHE, SCHEDULE_ROW_ID, DEFAULT_RECORD_ID)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(SCHEDULE_ROW_ID, DEFAULT_RECORD_ID);
        values.putNull(SCHEDULE_ID);
        values.putNull(SCHEDULE_NAME);
        values.putNull(SCHEDULE_DESCRIPTION);
        values.put(SCHEDULE_VERSION, -1);
        values.putNull(PLAYLIST_CONTENT_JSON);
        values.put(SCHEDULE_UPDATED_AT, 0);
        db.insertWithOnConflict(TABLE_SCHEDULE_CACHE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Insert the empty default background-music config row only if none exists.
    private void ensureBackgroundMusicConfigRow(SQLiteDatabase db) {
        if (hasRowById(db, TABLE_BACKGROUND_MUSIC_CONFIG, BG_MUSIC_CONFIG_ROW_ID, DEFAULT_RECORD_ID)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(BG_MUSIC_CONFIG_ROW_ID, DEFAULT_RECORD_ID);
        values.putNull(BG_MUSIC_CONFIG_ID);
        values.put(BG_MUSIC_CONFIG_VERSION, -1);
        values.put(BG_MUSIC_CONFIG_ENABLED, 0);
        values.put(BG_MUSIC_CONFIG_VOLUME_PERCENT, 100);
        values.put(BG_MUSIC_CONFIG_RANDOM_ORDER, 0);
        values.put(BG_MUSIC_CONFIG_UPDATED_AT, 0);
        db.insertWithOnConflict(TABLE_BACKGROUND_MUSIC_CONFIG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Add a single column to an existing table only if it is not there yet
    // (checked via PRAGMA table_info). Never drops or rebuilds the table.
    private void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnDefinition) {
        // Returns quietly when the table is absent, because ALTER TABLE on a missing table would
        // fail.
        if (!tableExists(db, tableName)) {
            return;
        }
        if (!columnExists(db, tableName, columnName)) {
            // SQLite appends the column at the end of the table and gives existing rows the
            // column's default value.
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
        }
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // sqlite_master lists every schema object. Filtering on type='table' ignores indexes or
        // views that have the same name.
        Cursor cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                new String[]{tableName}
        );
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            while (cursor.moveToNext()) {
                String existingColumn = cursor.getString(1);
                // SQLite column names are case-insensitive, so 'version' counts as matching an
                // existing 'Version'.
                if (columnName.equalsIgnoreCase(existingColumn)) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private boolean hasRowById(SQLiteDatabase db, String tableName, String idColumn, int idValue) {
        // The id is bound as text. Because the column has INTEGER affinity, SQLite converts '1' to
        // 1 before comparing, so row 1 is found.
        Cursor cursor = db.rawQuery(
                "SELECT 1 FROM " + tableName + " WHERE " + idColumn + "=? LIMIT 1",
                new String[]{String.valueOf(idValue)}
        );
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private boolean hasAnyRows(SQLiteDatabase db, String tableName) {
        // SELECT 1 with LIMIT 1 only checks for existence; no column values are read.
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + tableName + " LIMIT 1", null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Every public method calls this after it is done with the connection. The connection is
     * shared, and upsertFileRecord calls this inside the transaction of savePreparedContent, so a
     * real close here would end that transaction's connection.
     */
    private void closeDatabase(SQLiteDatabase db) {
        // Intentionally a no-op: the helper-managed connection stays open.
    }
}
