/*
 * Playlist-only screen: it consumes the launch payload, paints the main view black, hides the
 * background and empty-state views, and then shows the playlist once the main view has a non-zero
 * size. showPreparedPlaylistWhenReady shows it at once if the size is known; otherwise it waits on
 * both a layout listener and a posted check. The playlistDisplayed flag lets only the first path
 * to succeed show the content. With no payload it relaunches startup.
 */
package uz.smartscreen.tv;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class PlaylistOnlyActivity extends MainActivity {

    private static final String TAG = "PlaylistOnlyActivity";

    /**
     * Set before each showPreparedContent call so that the immediate, layout and posted paths show
     * the playlist at most once.
     */
    private boolean playlistDisplayed;

    @Override
    protected boolean shouldStartPipelineOnCreate() {
        return false;
    }

    @Override
    protected void onDisplayActivityCreated() {
        Log.d(TAG, "onDisplayActivityCreated");
        PreparedLaunchStore.Payload payload = PreparedLaunchStore.consume();
        if (payload == null) {
            Log.d(TAG, "payload missing -> relaunchStartupActivity");
            relaunchStartupActivity();
            return;
        }

        Log.d(TAG, "payload consumed hasPlaylist=" + (payload.preparedPlaylist != null && payload.preparedPlaylist.items != null && !payload.preparedPlaylist.items.isEmpty()));
        setLaunchAuthToken(payload.authToken);
        View mainView = findViewById(R.id.main);
        if (mainView != null) {
            mainView.setBackgroundColor(Color.BLACK);
        }
        ImageView backgroundView = findViewById(R.id.background_image);
        if (backgroundView != null) {
            backgroundView.setVisibility(View.GONE);
        }
        View emptyStateView = findViewById(R.id.empty_state);
        if (emptyStateView != null) {
            emptyStateView.setVisibility(View.GONE);
        }

        // Without a main view there is no size to wait for, so the playlist is shown straight
        // away.
        if (mainView == null) {
            showPreparedContent(payload.serverTime, null, payload.preparedPlaylist, true);
            return;
        }

        showPreparedPlaylistWhenReady(mainView, payload);
    }

    private void showPreparedPlaylistWhenReady(View root, PreparedLaunchStore.Payload payload) {
        if (playlistDisplayed) {
            return;
        }

        // The view is already measured, for example 1920x1080, so no listener is needed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Log.d(TAG, "showPreparedPlaylistWhenReady immediate size=" + root.getWidth() + "x" + root.getHeight());
            playlistDisplayed = true;
            showPreparedContent(payload.serverTime, null, payload.preparedPlaylist, true);
            return;
        }

        Log.d(TAG, "showPreparedPlaylistWhenReady wait for layout");

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom
            ) {
                // Layout passes with zero width or height are ignored, and the listener stays
                // attached until a real size arrives.
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    // Removed at the first sized layout, so later resizes never run it again.
                    v.removeOnLayoutChangeListener(this);
                    if (!playlistDisplayed) {
                        playlistDisplayed = true;
                        Log.d(TAG, "showPreparedPlaylistWhenReady layout size=" + v.getWidth() + "x" + v.getHeight());
                        showPreparedContent(payload.serverTime, null, payload.preparedPlaylist, true);
                    }
                }
            }
        });

        // This covers a view that already has a size by the time the queue runs; it passes false
        // as the last argument, unlike the other two paths. If this path wins, the layout listener
        // stays registered until the next sized layout, where it removes itself without showing
        // anything.
        root.post(() -> {
            if (!playlistDisplayed && root.getWidth() > 0 && root.getHeight() > 0) {
                playlistDisplayed = true;
                Log.d(TAG, "showPreparedPlaylistWhenReady post size=" + root.getWidth() + "x" + root.getHeight());
                showPreparedContent(payload.serverTime, null, payload.preparedPlaylist, false);
            }
        });
    }
}
