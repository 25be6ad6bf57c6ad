package uz.smartscreen.tv.Model;

/**
 * Immutable holder for the device's stored credentials. Any field may be null when the device is
 * not paired.
 */
public class AuthCredentials {

    private final String deviceId;
    private final String userId;
    private final String deviceSecret;

    public AuthCredentials(String deviceId, String userId, String deviceSecret) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.deviceSecret = deviceSecret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }
}
