package lanlabex.psalms.app;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings. */
public class PodcastPreferences {

    /** The player type stored under "PLAYER_TYPE" in the default preferences; STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
