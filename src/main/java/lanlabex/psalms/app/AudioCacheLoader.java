package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the private file named by FILENAME and
 * answers LOADED with it in AUDIO_CACHE, or ERROR when there is no name or the file is unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                cache = new AudioCacheMap();
                cache.readFrom(in);
            } catch (FileNotFoundException e) {
                // A cache never saved is an empty one. An ERROR here would leave AudioCacheService
                // without a loaded file name, so it would never save its cache.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                cache = null;
            }
        }

        Intent broadcastIntent = new Intent(cache != null
                ? "lanlabex.psalms.app.AudioCacheLoader.broadcast.LOADED"
                : "lanlabex.psalms.app.AudioCacheLoader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("lanlabex.psalms.app.extra.FILENAME", filename);
        if (cache != null) {
            broadcastIntent.putExtra("lanlabex.psalms.app.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcastIntent);
    }
}
