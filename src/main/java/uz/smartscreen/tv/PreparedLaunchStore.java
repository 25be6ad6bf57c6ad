/*
 * Single-slot hand-off of a prepared launch payload between activities. put overwrites any payload
 * still waiting, and consume returns it and empties the slot; both are synchronized on the class.
 */
package uz.smartscreen.tv;

final class PreparedLaunchStore {

    static final class Payload {
        final String authToken;
        final String serverTime;
        final MainActivity.PreparedDesign preparedDesign;
        final MainActivity.PreparedPlaylist preparedPlaylist;

        Payload(
                String authToken,
                String serverTime,
                MainActivity.PreparedDesign preparedDesign,
                MainActivity.PreparedPlaylist preparedPlaylist
        ) {
            this.authToken = authToken;
            this.serverTime = serverTime;
            this.preparedDesign = preparedDesign;
            this.preparedPlaylist = preparedPlaylist;
        }
    }

    private static Payload pendingPayload;

    private PreparedLaunchStore() {
    }

    static synchronized void put(Payload payload) {
        pendingPayload = payload;
    }

    /**
     * Take-once: a second consume returns null, which the design and playlist screens treat as a
     * reason to relaunch startup.
     */
    static synchronized Payload consume() {
        Payload result = pendingPayload;
        pendingPayload = null;
        return result;
    }
}
