/*
 * Runs on the IntentService worker thread. It reads the named file whole into a byte array,
 * unmarshalls those bytes into a Parcel and rebuilds the AudioCacheMap with its CREATOR, then
 * broadcasts the map under FILENAME and AUDIO_CACHE. A read or parse failure switches the action
 * to ERROR but still sends the empty map, so listeners get a cache back either way.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME in the app's files folder and
 * hands it back in a LOADED broadcast. A file that does not exist yet gives an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvelix.extra.FILENAME");
        Intent result = new Intent("com.belvelix.AudioCacheLoader.broadcast.LOADED");
        File file = getFileStreamPath(filename);
        AudioCacheMap cache = new AudioCacheMap();
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                try {
                    // One read may return fewer bytes than asked, so the loop goes on until the
                    // array is full; -1 before that means the file holds less than length() said.
                    for (int read = 0; read < bytes.length; ) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) throw new IOException(filename + " is cut short");
                        read += n;
                    }
                } finally {
                    in.close();
                }
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data, so it must be rewound
                // before createFromParcel reads it.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                // A corrupt file, such as a status name that valueOf does not know, lands here as
                // a RuntimeException; cache keeps the empty map it started as.
                e.printStackTrace();
                result.setAction("com.belvelix.AudioCacheLoader.broadcast.ERROR");
            } finally {
                // Parcels come from a pool, so the one obtained above is returned on every path.
                parcel.recycle();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.belvelix.extra.FILENAME", filename);
        result.putExtra("com.belvelix.extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
