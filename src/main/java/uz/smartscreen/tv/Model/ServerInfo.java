package uz.smartscreen.tv.Model;

/**
 * Immutable holder for the stored server address row.
 */
public class ServerInfo {

    private final String ip;
    private final int port;

    public ServerInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
