package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the default shared preferences. */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
