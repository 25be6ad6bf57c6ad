/*
 * Startup variant of MainActivity that decides which screen follows loading. With no credentials
 * it hands off to pairing. When prepared content arrives, it either refreshes a screen already
 * showing content in place, or stores the content in PreparedLaunchStore and starts the matching
 * display activity in a fresh task.
 */
package uz.smartscreen.tv;

import android.content.Intent;
import android.util.Log;

public class StartupActivity extends MainActivity {

    private static final String TAG = "StartupActivity";

    @Override
    protected void onCredentialsMissing() {
        Log.d(TAG, "onCredentialsMissing -> PairingActivity");
        // Avoids a second launch when PairingActivity is already the active UI; this activity then
        // stays open.
        if (ActiveUiRegistry.isActivity(PairingActivity.class)) {
            Log.d(TAG, "onCredentialsMissing skipped: PairingActivity already active");
            return;
        }
        Intent intent = new Intent(this, PairingActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a PairingActivity already in the stack instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPreparedContentReady(String serverTime, PreparedDesign design, PreparedPlaylist playlist, boolean loadConfig) {
        Log.d(TAG, "onPreparedContentReady hasDesign=" + (design != null && design.designJson != null && !design.designJson.trim().isEmpty())
                + ", hasPlaylist=" + (playlist != null && playlist.items != null && !playlist.items.isEmpty()));
        runOnUiThread(() -> {
            // With content already on screen, the new design and playlist are applied here and
            // design sync and screenshot uploads are started, with no navigation.
            if (hasDisplayedContent()) {
                handleSynchronizedContent(design, playlist);
                startDesignSync();
                startScreenshotUploads();
                return;
            }
            routePreparedContent(serverTime, design, playlist);
        });
    }

    protected void routePreparedContent(String serverTime, PreparedDesign design, PreparedPlaylist playlist) {
        Log.d(TAG, "routePreparedContent serverTime=" + (serverTime != null)
                + ", hasDesign=" + (design != null && design.designJson != null && !design.designJson.trim().isEmpty())
                + ", hasPlaylist=" + (playlist != null && playlist.items != null && !playlist.items.isEmpty()));
        // Stored before startActivity, so the token, server time and content are in place before
        // the target activity is created.
        PreparedLaunchStore.put(new PreparedLaunchStore.Payload(
                inMemoryAuthTokenForRouting(),
                serverTime,
                design,
                playlist
        ));

        Intent intent;
        // A non-blank design JSON wins even when a playlist exists; a non-empty playlist comes
        // next; otherwise the not-configured screen is shown.
        if (design != null && design.designJson != null && !design.designJson.trim().isEmpty()) {
            Log.d(TAG, "routePreparedContent -> DesignDisplayActivity");
            intent = new Intent(this, DesignDisplayActivity.class);
        } else if (playlist != null && playlist.items != null && !playlist.items.isEmpty()) {
            Log.d(TAG, "routePreparedContent -> PlaylistOnlyActivity");
            intent = new Intent(this, PlaylistOnlyActivity.class);
        } else {
            Log.d(TAG, "routePreparedContent -> ContentNotConfiguredActivity");
            intent = new Intent(this, ContentNotConfiguredActivity.class);
        }

        // CLEAR_TASK together with NEW_TASK empties the task, so the chosen screen becomes its
        // root and Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
