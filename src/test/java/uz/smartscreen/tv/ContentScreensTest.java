/*
 * Runs the launch preparation in StartupActivity, opens the screen it routes to, and checks what
 * each content screen shows for a given set of data files. prepare is the shared entry: it builds
 * StartupActivity, polls for the routed intent and returns it, with the payload left stored for
 * the next activity. Tests edit or delete design.json and playlist.json before calling prepare, so
 * the route follows what TestServer serves. play gives a TextureVideoView the surface and shadow
 * media info a device would supply and completes preparation. prepare, find and mediaImage are
 * static and are reused by SyncAndScheduleTest.
 */
package uz.smartscreen.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import uz.smartscreen.tv.Model.AppDatabaseHelper;
import uz.smartscreen.tv.design.DesignElementFactory;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private AppDatabaseHelper db;

    @Before
    public void setUp() {
        TestServer.resetData();
        TestServer.start();
        db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        // Every test starts paired, so only the served content varies between them.
        TestServer.saveDemoCredentials(db);
    }

    /** Runs the launch's preparation and returns the screen it routes to, with its payload stored. */
    static Intent prepare() {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // A one-element array lets the polling lambda hand back the intent, since captured locals
        // must be effectively final.
        Intent[] routed = new Intent[1];
        TestServer.waitFor("routing", () -> {
            Intent next = shadowOf(startup).getNextStartedActivity();
            // An orchestrator running beside the launch may route to StartupActivity itself.
            if (next != null && !StartupActivity.class.getName().equals(next.getComponent().getClassName())) {
                routed[0] = next;
            }
            // Intents naming StartupActivity are taken off the queue and dropped, so polling goes
            // on until a content screen is started.
            return routed[0] != null;
        });
        return routed[0];
    }

    /** The image view that plays playlist and scheduled images, above the background. */
    static View mediaImage(Activity activity) {
        ViewGroup root = activity.findViewById(R.id.main);
        for (int i = 0; i < root.getChildCount(); i++) {
            // The media image is the first direct child of R.id.main that is an ImageView with no
            // id; any ImageView carrying an id is passed over, and null means none was found.
            if (root.getChildAt(i) instanceof ImageView && root.getChildAt(i).getId() == View.NO_ID) {
                return root.getChildAt(i);
            }
        }
        return null;
    }

    public static View find(View view, java.util.function.Predicate<View> test) {
        // Depth-first, pre-order search starting with view itself; children are tried in order and
        // the first match wins, or null when nothing matches.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Gives the video view the surface a device would, with the file known to the shadow player. */
    private static MediaPlayer play(DesignElementFactory.TextureVideoView view, String fileName, int durationMs) throws Exception {
        // Media files live under filesDir/media; registering MediaInfo for exactly that file URI
        // lets the shadow player accept the source with the given duration.
        File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "media"), fileName);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // A 320 by 180 surface becoming available is what sets up the view's player.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        Field field = DesignElementFactory.TextureVideoView.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(view);
        // Firing the prepared listener completes preparation so the view's own listener can start
        // playback.
        shadowOf(player).invokePreparedListener();
        return player;
    }

    @Test
    public void designScreenRendersStandInDesignWithFilesAndPlayingVideo() throws Exception {
        String design = new String(Files.readAllBytes(TestServer.data().resolve("design.json")), "UTF-8");
        // Prepends an image node whose fileId the server does not have; it must render as the
        // prep_file_placeholder text while the rest of the design still shows.
        TestServer.write("design.json", design.replace("\"nodes\": [", "\"nodes\": [{\"id\": \"lost\", \"type\": \"image\","
                + " \"frame\": {\"x\": 0, \"y\": 0, \"w\": 10, \"h\": 10}, \"media\": {\"fileId\": \"not-on-server\"}},"));
        Intent intent = prepare();
        assertEquals(DesignDisplayActivity.class.getName(), intent.getComponent().getClassName());

        DesignDisplayActivity activity = Robolectric.buildActivity(DesignDisplayActivity.class, intent).setup().get();
        TestServer.waitFor("the design", activity::hasDisplayedContent);
        View canvas = activity.findViewById(R.id.design_canvas);
        assertNotNull(find(canvas, v -> v instanceof TextView && "Smart Screen sample".contentEquals(((TextView) v).getText())));
        assertNotNull(find(canvas, v -> v instanceof TextView
                && activity.getString(R.string.prep_file_placeholder).contentEquals(((TextView) v).getText())));
        // The status container is hidden once the design has displayed.
        assertEquals(View.GONE, activity.findViewById(R.id.design_status_container).getVisibility());
        // Exactly one service binding must be open on the application while the design screen
        // runs.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        DesignElementFactory.TextureVideoView video = (DesignElementFactory.TextureVideoView)
                find(canvas, v -> v instanceof DesignElementFactory.TextureVideoView);
        assertNotNull("video node has no player", video);
        // A 2 000 ms clip; a video node in a design is expected to start and loop.
        MediaPlayer player = play(video, "vid-sample__vid-sample.mp4", 2_000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
    }

    @Test
    public void playlistScreenMovesFromItemToItemAndLoops() throws Exception {
        // Without design.json the route falls to the playlist screen.
        TestServer.delete("design.json");
        Intent intent = prepare();
        assertEquals(PlaylistOnlyActivity.class.getName(), intent.getComponent().getClassName());

        PlaylistOnlyActivity activity = Robolectric.buildActivity(PlaylistOnlyActivity.class, intent).setup().get();
        TestServer.waitFor("the playlist", activity::hasDisplayedContent);
        ImageView image = (ImageView) mediaImage(activity);
        Drawable first = image.getDrawable();
        assertNotNull(first);

        // The first 5 000 ms move to a different image; the next 5 000 ms reach the video item,
        // which hides the image and shows the overlay.
        TestServer.advance(5_000L);
        assertNotSame(first, image.getDrawable());
        TestServer.advance(5_000L);
        ViewGroup overlay = activity.findViewById(R.id.playlist_video_overlay);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        MediaPlayer player = play((DesignElementFactory.TextureVideoView) overlay.getChildAt(0), "vid-sample__vid-sample.mp4", 1_000);
        assertTrue(player.isPlaying());
        // A 1 000 ms clip plus 1 500 ms of time takes playback past its end, after which the
        // playlist wraps from its last item back to an image.
        TestServer.advance(1_500L);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void noContentShowsNotConfiguredScreen() throws Exception {
        // With neither file served the route is the not-configured screen.
        TestServer.delete("design.json");
        TestServer.delete("playlist.json");
        Intent intent = prepare();
        assertEquals(ContentNotConfiguredActivity.class.getName(), intent.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ContentNotConfiguredActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_not_configured_title).getVisibility());
    }
}
