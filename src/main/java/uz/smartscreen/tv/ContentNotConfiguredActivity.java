/*
 * Shows the content-not-configured state and stays there until a sync delivers something to
 * display. On creation it takes the pending launch payload only for its auth token, and it does
 * not start the pipeline itself. handleSynchronizedContent is the callback that decides whether to
 * route away to a display screen or keep this state.
 */
package uz.smartscreen.tv;

import android.util.Log;

public class ContentNotConfiguredActivity extends StartupActivity {

    private static final String TAG = "ContentNotConfigured";

    @Override
    protected boolean shouldStartPipelineOnCreate() {
        return false;
    }

    @Override
    protected void onDisplayActivityCreated() {
        Log.d(TAG, "onDisplayActivityCreated");
        // consume empties the store, so no later activity gets the same payload; a missing payload
        // still shows this state, while the design and playlist screens relaunch startup instead.
        PreparedLaunchStore.Payload payload = PreparedLaunchStore.consume();
        if (payload != null) {
            setLaunchAuthToken(payload.authToken);
            Log.d(TAG, "payload consumed hasToken=" + (payload.authToken != null && !payload.authToken.trim().isEmpty()));
        } else {
            Log.d(TAG, "payload missing");
        }
        showContentNotConfiguredState();
    }

    @Override
    protected void handleSynchronizedContent(
            MainActivity.PreparedDesign preparedDesign,
            MainActivity.PreparedPlaylist preparedPlaylist
    ) {
        Log.d(TAG, "handleSynchronizedContent hasDesign=" + (preparedDesign != null && preparedDesign.shouldDisplay && preparedDesign.designJson != null && !preparedDesign.designJson.trim().isEmpty())
                + ", hasPlaylist=" + (preparedPlaylist != null && preparedPlaylist.items != null && !preparedPlaylist.items.isEmpty()));
        // A design counts only when it is flagged for display and its JSON is non-blank, and a
        // playlist counts only with at least one item. For example, shouldDisplay true with
        // designJson "  " and an empty item list keeps this screen.
        boolean hasDesign = preparedDesign != null
                && preparedDesign.shouldDisplay
                && preparedDesign.designJson != null
                && !preparedDesign.designJson.trim().isEmpty();
        boolean hasPlaylist = preparedPlaylist != null
                && preparedPlaylist.items != null
                && !preparedPlaylist.items.isEmpty();
        if (hasDesign || hasPlaylist) {
            Log.d(TAG, "handleSynchronizedContent -> routePreparedContent");
            // No server time is available on this path, so null is passed.
            routePreparedContent(null, preparedDesign, preparedPlaylist);
        } else {
            Log.d(TAG, "handleSynchronizedContent stay on ContentNotConfigured");
            // runOnUiThread runs the view update on the main thread whether or not this callback
            // is already on it.
            runOnUiThread(this::showContentNotConfiguredState);
        }
    }
}
