/*
 * Checks PairingActivity's code cycle: it shows a six-digit code with a countdown from 05:00,
 * replaces an expired code, retries a failed request, and on confirmation stores credentials and
 * moves to content. setUp only resets data and does not start the server; tearDown starts it so a
 * test that stopped it leaves it running for the next one. Confirmation is made through
 * TestServer.admin with the code read from the screen.
 */
package uz.smartscreen.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class PairingActivityTest {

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

    private static String text(PairingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String awaitCode(PairingActivity activity, String previous) {
        // Polls until the code field holds exactly six digits that differ from previous; a null
        // previous accepts any code.
        TestServer.waitFor("a new code", () -> text(activity, R.id.confirmation_code).matches("\\d{6}")
                && !text(activity, R.id.confirmation_code).equals(previous));
        return text(activity, R.id.confirmation_code);
    }

    @Test
    public void confirmedCodeStoresCredentialsAndLeadsToContent() throws Exception {
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        String code = awaitCode(activity, null);
        assertEquals("05:00", text(activity, R.id.timer_text));
        TestServer.advance(2_000L);
        // After 2 000 ms the timer may read 04:58 or 04:59, leaving one tick of slack.
        assertTrue(text(activity, R.id.timer_text).matches("04:5[89]"));
        assertEquals(activity.getString(R.string.pair_status_pending), text(activity, R.id.empty_state_status));

        assertEquals(200, TestServer.admin("/admin/pair/confirm?code=" + code));
        TestServer.advance(1_000L);
        TestServer.waitFor("the content screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DesignDisplayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored device id must start with "device-", and the pairing screen finishes after
        // handing over.
        assertTrue(db.getAuthCredentials().getDeviceId().startsWith("device-"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiredCodeIsReplaced() {
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        String first = awaitCode(activity, null);
        assertTrue(activity.hasActivePairingSession());

        // 301 000 ms is one second past the five minutes the timer starts from.
        TestServer.advance(301_000L);
        assertNotEquals(first, awaitCode(activity, first));
    }

    @Test
    public void failedCodeRequestIsRetried() {
        // Stopped before the activity is built so its first code request fails.
        TestServer.stop();
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        TestServer.waitFor("the error", () -> text(activity, R.id.empty_state_status)
                .startsWith(activity.getString(R.string.request_code_error)));
        // While the error shows, the code field keeps its placeholder text.
        assertEquals(activity.getString(R.string.code_placeholder), text(activity, R.id.confirmation_code));

        TestServer.start();
        // After restarting, 5 000 ms of time lets the retry run and bring a code.
        TestServer.advance(5_000L);
        awaitCode(activity, null);
    }
}
