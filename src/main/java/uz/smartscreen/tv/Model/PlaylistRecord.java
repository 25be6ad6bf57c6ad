/*
 * Immutable holder for a playlist id, name, integer version and JSON content string. All four
 * fields are final and set once in the constructor, which does no parsing or validation of
 * contentJson.
 */
package uz.smartscreen.tv.Model;

public class PlaylistRecord {

    private final String playlistId;
    private final String name;
    private final int version;
    private final String contentJson;

    public PlaylistRecord(String playlistId, String name, int version, String contentJson) {
        this.playlistId = playlistId;
        this.name = name;
        this.version = version;
        this.contentJson = contentJson;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getContentJson() {
        return contentJson;
    }
}
