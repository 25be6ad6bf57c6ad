/*
 * Runs StartupActivity under different credential and server states and checks the screen it
 * routes to, the preparation checklist it shows and what it stores. nextStarted polls because
 * routing happens after preparation completes, then takes the intent off the queue. The prepared
 * payload is read through PreparedLaunchStore.consume, and the offline test puts it back with put
 * before opening the design screen with the routed intent. tearDown starts TestServer again
 * because two tests stop it.
 */
package uz.smartscreen.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uz.smartscreen.tv.Model.AppDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private AppDatabaseHelper db;

    @Before
    public void setUp() {
        TestServer.resetData();
        db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestServer.start();
    }

    private static Intent nextStarted(Activity activity) {
        TestServer.waitFor("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String checklist(Activity activity) {
        // Joins every checklist row's text with a newline so tests can look for one row with
        // contains.
        LinearLayout list = activity.findViewById(R.id.preparation_checklist_container);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void launchWithCredentialsReachesDesignScreenAndStoresDesign() {
        TestServer.saveDemoCredentials(db);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        Intent next = nextStarted(activity);
        assertEquals(DesignDisplayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A finished checklist item is shown as a check mark, a space, then its label.
        assertTrue(checklist(activity).contains("✓ " + activity.getString(R.string.prep_design_json)));
        assertEquals("design-main", db.getDesignRecord().getGuidId());
        // The demo data yields five stored file records.
        assertEquals(5, db.listAllFileRecords().size());
        PreparedLaunchStore.Payload payload = PreparedLaunchStore.consume();
        assertTrue(payload.preparedDesign.designJson.contains("widget.clock"));
        // The payload carries the prepared design JSON, a three-item playlist, an auth token and
        // the server time.
        assertEquals(3, payload.preparedPlaylist.items.size());
        assertNotNull(payload.authToken);
        assertNotNull(payload.serverTime);
    }

    @Test
    public void launchWithoutCredentialsOpensPairing() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(PairingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void unauthorizedAuthClearsCredentialsAndOpensPairing() {
        // The secret here is rejected by the server, so preparation ends in pairing with the
        // device id cleared.
        db.saveAuthCredentials("screen-demo", "user-1", "wrong-secret");
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        assertEquals(PairingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertNull(db.getAuthCredentials().getDeviceId());
    }

    @Test
    public void unreachableServerShowsStoredContent() {
        TestServer.saveDemoCredentials(db);
        // A first online launch stores design and files; its payload is consumed so the offline
        // launch's payload is the one read next.
        nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
        PreparedLaunchStore.consume();
        TestServer.stop();

        // The second launch runs with the server stopped and must still route to the design screen
        // from stored data.
        StartupActivity offline = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = nextStarted(offline);
        assertEquals(DesignDisplayActivity.class.getName(), next.getComponent().getClassName());
        PreparedLaunchStore.Payload payload = PreparedLaunchStore.consume();
        assertEquals("design-main", payload.preparedDesign.guidId);
        assertEquals(3, payload.preparedPlaylist.items.size());

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(DisplayOrchestratorService.PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the design screen sees the server as unavailable when it
        // is created and shows the offline hint.
        prefs.edit().putBoolean(DisplayOrchestratorService.PREF_SERVER_AVAILABLE, false).commit();
        // The payload goes back into the store for the design screen opened next.
        PreparedLaunchStore.put(payload);
        Activity screen = Robolectric.buildActivity(DesignDisplayActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.offline_connection_hint).getVisibility());
        prefs.edit().putBoolean(DisplayOrchestratorService.PREF_SERVER_AVAILABLE, true).commit();
        // After the flag turns true, 10 ms of time lets the screen notice and hide the hint.
        TestServer.advance(10L);
        assertEquals(View.GONE, screen.findViewById(R.id.offline_connection_hint).getVisibility());
    }

    @Test
    public void unreachableServerWithNothingStoredShowsErrorAndRetries() {
        TestServer.saveDemoCredentials(db);
        TestServer.stop();
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The expected row is prep_error formatted with the prep_network_error text.
        String error = activity.getString(R.string.prep_error, activity.getString(R.string.prep_network_error));
        TestServer.waitFor("the error", () -> checklist(activity).contains(error));
        // While the error is shown nothing has been started.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        TestServer.start();
        // Once the server is back, 5 000 ms reaches the retry, which now routes to the design
        // screen.
        TestServer.advance(5_000L);
        assertEquals(DesignDisplayActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
