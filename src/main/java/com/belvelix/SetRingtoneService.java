/*
 * Handles one intent at a time: reads an AudioItem, an asset folder and a RingtoneManager type
 * from extras, then copies the track's bytes into the shared folder for that type. The copy is
 * registered in the media store, flagged as that kind of sound, and set as the default. On API 29
 * and later the media store creates the file and supplies the output stream; on earlier versions
 * the file is written under the public folder and its path is given to the store. Each run ends
 * with a broadcast of PREFIX plus RINGTONE_SET on success or PREFIX plus ERROR otherwise.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.belvelix.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Asset tracks are read from the app's assets under the given folder; any other uri is
            // opened as a URL.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            // Falls back to audio/mpeg when the extension has no known type, for example a uri
            // without an extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // One flag is true for each of the three known types; any other type leaves all three
            // false, while directoryOf still picks Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves out null, so nothing is copied and no default is set.
                out = uri == null ? null : resolver.openOutputStream(uri);
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directoryOf(type)), name);
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies 8 KB blocks until the input ends.
                for (int n = in.read(buffer); n > 0 && out != null; n = in.read(buffer)) out.write(buffer, 0, n);
            } finally {
                in.close();
                if (out != null) out.close();
            }
            // The result becomes RINGTONE_SET only after the copy and a non-null insert.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent in every case, including after an IOException, so listeners always learn the
        // outcome.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private static String directoryOf(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM) return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }
}
