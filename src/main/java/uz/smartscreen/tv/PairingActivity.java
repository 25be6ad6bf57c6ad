/*
 * Pairing screen: on creation, and whenever credentials are reported missing, it shows the pairing
 * state and requests a device code. The missing-credentials path does nothing while a pairing
 * session is already active, so a second code is not requested.
 */
package uz.smartscreen.tv;

import android.util.Log;

public class PairingActivity extends StartupActivity {

    private static final String TAG = "PairingActivity";

    @Override
    protected boolean shouldStartPipelineOnCreate() {
        return false;
    }

    @Override
    protected void onDisplayActivityCreated() {
        Log.d(TAG, "onDisplayActivityCreated");
        showPairingState();
        requestDeviceCode();
    }

    @Override
    protected void onCredentialsMissing() {
        Log.d(TAG, "onCredentialsMissing refresh pairing state");
        if (hasActivePairingSession()) {
            Log.d(TAG, "onCredentialsMissing skipped: pairing session already active");
            return;
        }
        showPairingState();
        requestDeviceCode();
    }
}
