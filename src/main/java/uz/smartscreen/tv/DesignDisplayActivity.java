/*
 * Display screen for a prepared design. It takes the payload handed over through
 * PreparedLaunchStore, hides the background image, and shows the design and playlist with the
 * stored server time. Without a payload it sends control back to the startup activity instead of
 * running its own pipeline.
 */
package uz.smartscreen.tv;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class DesignDisplayActivity extends MainActivity {

    private static final String TAG = "DesignDisplayActivity";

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
            // The return is required, because the code below reads fields of the payload.
            relaunchStartupActivity();
            return;
        }

        Log.d(TAG, "payload consumed hasDesign=" + (payload.preparedDesign != null && payload.preparedDesign.designJson != null && !payload.preparedDesign.designJson.trim().isEmpty())
                + ", hasPlaylist=" + (payload.preparedPlaylist != null && payload.preparedPlaylist.items != null && !payload.preparedPlaylist.items.isEmpty()));
        setLaunchAuthToken(payload.authToken);
        ImageView backgroundImage = findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.GONE);
        }

        showPreparedContent(payload.serverTime, payload.preparedDesign, payload.preparedPlaylist, true);
    }
}
