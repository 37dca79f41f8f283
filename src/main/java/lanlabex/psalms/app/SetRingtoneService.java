package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track (an asset under the
 * playlist folder, a downloaded copy, a local file or a remote file) is copied through the
 * MediaStore into the shared Ringtones, Notifications or Alarms folder and made the default for
 * that type.
 * The outcome is broadcast as RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            set = item != null && !item.type.isLive() && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // Missing files, failed downloads and refused settings all end as ERROR.
        }
        Intent result = new Intent(set ? "lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET" : "lanlabex.psalms.app.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
        values.put(flag, true);
        Uri uri;
        // The track is opened first, so a missing one leaves nothing behind in the MediaStore.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the shared folder and gives a stream to it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException | RuntimeException e) {
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The manager refuses a uri it cannot type as audio without throwing, so the setting is
        // read back.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (item.isAsset()) {
            // Asset items are stored relative to the playlist folder: "audio" and "a.mp3" give
            // "audio/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (cachedPath != null && new File(cachedPath).exists()) {
            // A downloaded copy is used instead of fetching the track again.
            return new FileInputStream(cachedPath);
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
