// Stand-in for Google Play services' Games: the API and scope tokens, sign-out and the current
// player's id, all on the GoogleApiClient stand-in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {

    public static final Object API = "Games.API";
    public static final Object SCOPE_GAMES = "Games.SCOPE_GAMES";

    /** Signs the player out, which ends the client's connection. */
    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static class Players {
        /** Null while the client is not connected. */
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }
}
