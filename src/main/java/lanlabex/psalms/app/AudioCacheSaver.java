package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra to the app's private file named by FILENAME,
 * then answers SAVED, or ERROR when there is no map or name or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("lanlabex.psalms.app.extra.AUDIO_CACHE");
        String result = "lanlabex.psalms.app.AudioCacheSaver.broadcast.ERROR";
        if (cache != null && filename != null && filename.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.writeTo(out);
                result = "lanlabex.psalms.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("lanlabex.psalms.app.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
