/*
 * Opens content screens through ContentScreensTest.prepare, then edits TestServer's files and
 * advances time to check that shown content follows the server while the activity stays open.
 * shows searches the design canvas for a visible TextView with exactly the given text, so hidden
 * views of earlier content do not count. cacheSchedule writes a one-rule schedule and runs an
 * orchestrator cycle until the rule and schedule version 7 are stored, which the scheduled-content
 * tests build on.
 */
package uz.smartscreen.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import uz.smartscreen.tv.Model.AppDatabaseHelper;

/** Keeping shown content current: in-place sync, leaving the not-configured screen, schedule rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndScheduleTest {

    private AppDatabaseHelper db;

    @Before
    public void setUp() {
        TestServer.resetData();
        TestServer.start();
        db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        TestServer.saveDemoCredentials(db);
    }

    private static boolean shows(Activity activity, String text) {
        return ContentScreensTest.find(activity.findViewById(R.id.design_canvas), v -> v.isShown()
                && v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    private static DesignDisplayActivity openDesignScreen() {
        // Waits for the visible demo title rather than any content, so later checks begin from the
        // shown demo design.
        DesignDisplayActivity activity = Robolectric.buildActivity(DesignDisplayActivity.class, ContentScreensTest.prepare())
                .setup().get();
        TestServer.waitFor("the design", () -> shows(activity, "Smart Screen sample"));
        return activity;
    }

    private static String sample(String name) throws Exception {
        return new String(Files.readAllBytes(TestServer.data().resolve(name)), "UTF-8");
    }

    @Test
    public void newDesignVersionUpdatesShownDesignInPlace() throws Exception {
        DesignDisplayActivity activity = openDesignScreen();
        // Version goes from 1 to 2 together with the new title.
        TestServer.write("design.json", sample("design.json").replace("\"version\": 1", "\"version\": 2")
                .replace("Smart Screen sample", "Updated title"));

        // After a 10 000 ms sync the same activity shows the new title, starts no other screen and
        // stays open, and the stored design record holds version 2.
        TestServer.advance(10_000L);
        TestServer.waitFor("the new version", () -> shows(activity, "Updated title"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(2, db.getDesignRecord().getVersion());
    }

    @Test
    public void notConfiguredScreenLeavesWhenContentAppears() throws Exception {
        TestServer.delete("design.json");
        TestServer.delete("playlist.json");
        Intent intent = ContentScreensTest.prepare();
        Activity activity = Robolectric.buildActivity(ContentNotConfiguredActivity.class, intent).setup().get();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Resetting data brings design.json back, so the next sync routes out of the
        // not-configured screen to the design screen.
        TestServer.resetData();
        TestServer.advance(10_000L);
        TestServer.waitFor("routing", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DesignDisplayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lets the orchestrator cache the stand-in's schedule, as it does on a device. */
    private void cacheSchedule(String rule) throws Exception {
        // A single rule with a past start date and a 00:00 run time, to which the caller's action
        // fields are appended.
        TestServer.write("schedule.json", "{\"id\": \"s1\", \"name\": \"Test\", \"version\": 7, \"scheduleRules\": [{\"id\": \"r1\","
                + " \"startDate\": \"2020-01-01\", \"repeatType\": 1, \"dayRunMode\": 1, \"runTime\": \"00:00\", " + rule + "}]}");
        // This orchestrator is built and started but not kept, so no test destroys it.
        Robolectric.buildService(DisplayOrchestratorService.class).create().startCommand(0, 1);
        // Version 7 matches the schedule written above, which tells this cache apart from any
        // schedule stored earlier.
        TestServer.waitFor("the schedule", () -> db.listScheduleRules().size() == 1
                && db.getScheduleRecord() != null && db.getScheduleRecord().version == 7);

    }

    @Test
    public void dueChangeDesignRuleShowsItsDesignAndIsMarkedTriggered() throws Exception {
        cacheSchedule("\"actionType\": 4, \"designerId\": \"design-evening\"");
        // The rule's design must be cached before the design screen opens.
        TestServer.waitFor("the scheduled design", () -> db.getScheduledDesign("design-evening") != null);
        DesignDisplayActivity activity = openDesignScreen();

        // The first 10 000 ms show the scheduled design and record a trigger time; after another
        // 10 000 ms the demo title is still absent and the scheduled design still shows.
        TestServer.advance(10_000L);
        TestServer.waitFor("the scheduled design", () -> shows(activity, "Scheduled evening design"));
        assertTrue(db.listScheduleRules().get(0).lastTriggeredMs > 0L);
        TestServer.advance(10_000L);
        TestServer.waitFor("the next sync", () -> !shows(activity, "Smart Screen sample"));
        assertTrue(shows(activity, "Scheduled evening design"));
    }

    @Test
    public void playOnceFileRuleGivesWayToRegularContent() throws Exception {
        // The 5-second override lines up with the 5 000 ms advance below, after which the regular
        // design returns.
        cacheSchedule("\"actionType\": 1, \"mediaId\": \"img-red\", \"overrideDurationSeconds\": 5");
        // Waits until the rule's file is stored with "schedule" as its last-seen design id.
        TestServer.waitFor("the scheduled file", () -> db.getFileRecordById("img-red") != null
                && "schedule".equals(db.getFileRecordById("img-red").getLastSeenDesignId()));
        DesignDisplayActivity activity = openDesignScreen();

        TestServer.advance(10_000L);
        // The scheduled file is shown in the media image view while the demo title is hidden.
        TestServer.waitFor("the scheduled file", () -> ContentScreensTest.mediaImage(activity) != null
                && ContentScreensTest.mediaImage(activity).isShown());
        assertFalse(shows(activity, "Smart Screen sample"));

        TestServer.advance(5_000L);
        TestServer.waitFor("the regular design", () -> shows(activity, "Smart Screen sample"));
        // The rule is marked triggered once it has played.
        assertTrue(db.listScheduleRules().get(0).lastTriggeredMs > 0L);
    }
}
