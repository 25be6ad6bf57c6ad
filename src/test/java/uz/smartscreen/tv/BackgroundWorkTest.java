/*
 * Drives DisplayOrchestratorService, BackgroundMusicService and BootReceiver under Robolectric
 * against TestServer, and checks where each one routes and what it stores. Every test begins from
 * reset data with the server started, so a test only adds credentials or edits a data file before
 * acting. runOrchestratorCycle builds and starts the orchestrator, keeps its controller in a
 * field, and polls until an activity launch appears. tearDown destroys that controller so its work
 * does not carry into the next test. Background work is observed through Robolectric shadows and
 * through private fields read by reflection.
 */
package uz.smartscreen.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import uz.smartscreen.tv.Model.AppDatabaseHelper;

/** The orchestrator's cycle, background music and the boot start. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    private Application app;
    private AppDatabaseHelper db;
    /**
     * Set only by runOrchestratorCycle, so tearDown destroys just that service; tests that build a
     * service themselves handle its end on their own.
     */
    private ServiceController<?> controller;

    @Before
    public void setUp() {
        // Reset runs before start so that data files edited or deleted by an earlier test, such as
        // music.json, are back in place before anything is served.
        TestServer.resetData();
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        db = new AppDatabaseHelper(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private Intent runOrchestratorCycle() {
        // startCommand(0, 1) delivers a start with no flags and start id 1; the cycle's outcome
        // appears later, so the route is awaited by polling rather than asserted at once.
        controller = Robolectric.buildService(DisplayOrchestratorService.class).create().startCommand(0, 1);
        TestServer.waitFor("a route", () -> shadowOf(app).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued, so this call returns the same intent
        // the poll saw.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void orchestratorRoutesToPairingWithoutCredentials() {
        assertEquals(PairingActivity.class.getName(), runOrchestratorCycle().getComponent().getClassName());
    }

    @Test
    public void orchestratorClearsCredentialsOnUnauthorized() {
        // The secret here is one the server rejects; the later null device id shows the stored
        // credentials were cleared, not just skipped.
        db.saveAuthCredentials("screen-demo", "user-1", "revoked");
        assertEquals(PairingActivity.class.getName(), runOrchestratorCycle().getComponent().getClassName());
        assertNull(db.getAuthCredentials().getDeviceId());
    }

    @Test
    public void orchestratorRoutesContentChangeToStartupAndCachesSchedule() {
        TestServer.saveDemoCredentials(db);
        // With valid credentials the cycle routes back through StartupActivity, and the same cycle
        // caches the single schedule rule and its design-evening design and records the server as
        // reachable in shared preferences.
        assertEquals(StartupActivity.class.getName(), runOrchestratorCycle().getComponent().getClassName());
        assertEquals(1, db.listScheduleRules().size());
        assertNotNull(db.getScheduledDesign("design-evening"));
        assertTrue(app.getSharedPreferences(DisplayOrchestratorService.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(DisplayOrchestratorService.PREF_SERVER_AVAILABLE, false));
    }

    @Test
    public void orchestratorDestroyedMidCycleSchedulesNoFurtherCycle() throws Exception {
        TestServer.saveDemoCredentials(db);
        ServiceController<DisplayOrchestratorService> service =
                Robolectric.buildService(DisplayOrchestratorService.class).create().startCommand(0, 1);
        // Destroying right after startCommand lands in the middle of the cycle.
        service.destroy();
        // The private executor is read by reflection so the test can wait up to 15 seconds for its
        // tasks to end after destroy.
        Field executor = DisplayOrchestratorService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(service.get())).awaitTermination(15, TimeUnit.SECONDS));
        // Advancing 10 000 ms gives any cycle still scheduled a chance to run; the test has no
        // assertion after this, so it fails only if that run throws.
        TestServer.advance(10_000L);
    }

    /**
     * Reads BackgroundMusicService's private mediaPlayer; null means the service holds no player.
     */
    private static MediaPlayer player(Object service) throws Exception {
        Field field = BackgroundMusicService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    @Test
    public void musicPlaysDownloadedTrackAndStopsWhenDisabled() throws Exception {
        TestServer.saveDemoCredentials(db);
        // Every data source is reported as 60 000 ms long with zero preparation delay, so the
        // shadow player accepts the downloaded track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ServiceController<BackgroundMusicService> music = Robolectric.buildService(BackgroundMusicService.class).create();
        BackgroundMusicService service = music.get();
        // Waits until a player exists and has left IDLE and INITIALIZED; reflection failures are
        // rethrown as AssertionError because the lambda cannot throw checked exceptions.
        TestServer.waitFor("the track", () -> {
            try {
                return player(service) != null && shadowOf(player(service)).getState() != ShadowMediaPlayer.State.IDLE
                        && shadowOf(player(service)).getState() != ShadowMediaPlayer.State.INITIALIZED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        MediaPlayer player = player(service);
        // A player prepared asynchronously sits in PREPARING, so the prepared listener is fired by
        // hand to let the service start it.
        if (shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARING) {
            shadowOf(player).invokePreparedListener();
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Left volume must be 0.4 within 0.001, and the track's local file must exist with some
        // content.
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(new java.io.File(db.listBackgroundMusicTracks().get(0).localPath).length() > 0L);

        // Flips isEnabled to false and bumps version from 1 to 2; the replacements match the
        // file's exact spacing, so a reformatted music.json would go through unchanged.
        String config = new String(Files.readAllBytes(TestServer.data().resolve("music.json")), "UTF-8");
        TestServer.write("music.json", config.replace("\"isEnabled\": true", "\"isEnabled\": false")
                .replace("\"version\": 1", "\"version\": 2"));
        // After 10 000 ms the service's next check runs, and stopped playback shows as the
        // mediaPlayer field going back to null.
        TestServer.advance(10_000L);
        TestServer.waitFor("playback to stop", () -> {
            try {
                return player(service) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        music.destroy();
    }

    @Test
    public void bootStartsServiceAndSchedulesStartup() throws Exception {
        // The receiver is called directly with a boot intent rather than through a broadcast.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(DisplayOrchestratorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger time is measured against SystemClock.elapsedRealtime and must be exactly 5
        // 000 ms ahead.
        assertEquals(5_000L, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
        // Sending the alarm's PendingIntent by hand and advancing 10 ms lets the launch of
        // StartupActivity it carries take place.
        alarm.operation.send();
        TestServer.advance(10L);
        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
