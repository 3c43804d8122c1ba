/*
 * Runs on the worker thread. It flattens the given map with writeToParcel, marshalls the parcel to
 * bytes and writes them to the private file FILENAME, replacing what was there; AudioCacheLoader
 * reverses these steps. An IOException turns the reply into ERROR, and both replies carry FILENAME
 * so the sender can match them.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE it is given to FILENAME in the app's files folder, as the map's own
 * parcel, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvelix.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.belvelix.extra.AUDIO_CACHE");
        Intent result = new Intent("com.belvelix.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                // The raw parcel bytes are only readable by unmarshalling them back into a Parcel,
                // as the loader does.
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.belvelix.AudioCacheSaver.broadcast.ERROR");
        } finally {
            // The pooled parcel goes back whether or not the write worked.
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.belvelix.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
