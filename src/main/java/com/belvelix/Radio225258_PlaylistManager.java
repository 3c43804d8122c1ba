/*
 * Background IntentService that loads, expands and saves a playlist kept in a static field shared
 * across the app. LOAD reads a saved file through Playlist.PlaylistLoader and makes it current
 * only if it is fresh enough. EXPAND rebuilds the current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can then save it. SAVE writes the current
 * playlist. Each step records a PlaylistStatus in shared preferences, so static checks can read it
 * from any context, and reports its outcome by broadcast. Work intents run one at a time on the
 * worker thread, while CANCEL is caught in onStartCommand on the main thread and flags whatever is
 * running.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service responsible for loading, expanding and saving the current playlist.
 * Expanding fills the playlist with tracks read from string array resources */
public class Radio225258_PlaylistManager extends IntentService {
    /** Playlist store used for loading and saving. null until first used. */
    volatile private Playlist.PlaylistLoader playlistStore;

    /** Playlist expander instance. null until first used. */
    volatile private Playlist.PlaylistExpander playlistExpander;

    /** Current status of the manager. just loaded, loading, saving, etc... */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** true if this manager has been cancelled. should stop working in any way */
    volatile private boolean cancelled;

    /** Playlist shared throughout the application */
    private static Playlist currentPlaylist;


    public Radio225258_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio225258_PlaylistManager");
    }

    /** Returns the current static instance of playlist. */
    static Playlist getCurrentPlaylist() {
        // The field is read without locking, and a LOAD or EXPAND on the worker thread can replace
        // it at any moment.
        return currentPlaylist;
    }

    /** Sets the current static playlist */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio225258_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Save playlist to be used again */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING before any
        // loader is made. Only the filename extra is attached, and only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // save it
        boolean ok = true;
        // A new loader is made for every save and kept in playlistStore, so onDestroy and CANCEL
        // can reach it while it runs.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(playlistStore == null) return;
        try {
            // Only IOException is caught here. Any other exception leaves onHandleIntent with
            // status still SAVING.
            playlistStore.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }

        if(ok) {
            setStatus(PlaylistStatus.SAVED);

            // playlist saved
            Intent broadcastIntent = new Intent();
            // The success broadcast carries the filename, so receivers can tell which save
            // finished.
            broadcastIntent.setAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Load a playlist from local disk. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null for every outcome except FRESH. The caller tells the cases apart through
        // status: STALE, NOT_FOUND or ERROR_LOADING when set here, or LOADING left unchanged after
        // a cancelled or failed load.
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;
        try {
            // The time is taken before load, so the age is measured from the start of the load and
            // its duration is not counted.
            long nowMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled or failed load sets no status and leaves playlist null.
            if(playlistStore.isCancelled()) {
                // cancelled
            } else if(playlistStore.hasFailed()) {
                // error loading

            } else {
                // Example with the default max age of 86,400,000 ms: a file last modified
                // 90,000,000 ms ago gives an age above the limit, so it is STALE and never read. A
                // negative age, meaning a modification time ahead of the clock, is also stale. A
                // max age of 0 or less turns the check off.
                long ageMillis = nowMillis - playlistStore.lastModified;
                if(maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                    // playlistStore is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The contents are read only after the age check passes, so a stale file is
                    // never parsed.
                    playlist = playlistStore.read(this);

                    // we got a fresh, recently loaded playlistStore
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // no saved file
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Sets current status and saves it to prefs */
    private void setStatus(PlaylistStatus status) {
        // The status is persisted so the static isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding checks can read it through any context. commit() writes
        // synchronously, so a readStatus right after sees the new value.
        this.status = status;
        // readStatus must use this same preference file name and key, or the static checks see
        // UNKNOWN.
        SharedPreferences pref = getSharedPreferences("com.belvelix.Radio225258.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if(edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /** Loads PlaylistStatus from prefs into {@link PlaylistStatus} */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.belvelix.Radio225258.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null) {
            if(pref.contains("STATUS")) {
                String name = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException for text that is not a constant
                // name, so STATUS must only hold names written by setStatus.
                status =  PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /** Sends a broadcast notification to application that PlaylistManager has errors */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belvelix.Radio225258.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the in-memory field, so every caller sets its error status
        // before calling this.
        broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.STATUS", status.name());

        // contextual
        if(filename != null) {
            // Extras are added only when non-null, so receivers can test for their presence.
            broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /** Returns true if the current status is {@link PlaylistStatus#EXPANDING} */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the current status is either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        PlaylistStatus status = readStatus(context);
        // The status is read back from preferences, not from a live instance, so it also works
        // from activities and from other service instances.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the current status is either {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }



    /** Overridden methods */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader that is pending or running is
        // marked CANCELLED by setting its state field directly.
        if (status != PlaylistStatus.SAVING) {
            // make sure it's stopped
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // expander
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is cancelled whenever it is pending or running, whatever the status.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sets no status.
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.belvelix.Radio225258.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
            // The default max age is 3600 × 24 × 1000 = 86,400,000 ms, one day.
            final long maxAgeInMillis = intent.getLongExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600L * 24L * 1000L);
            // LOADING is already set at this point, so a missing filename moves the status from
            // LOADING to ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // local snapshot
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);

            // broadcast
            boolean ok = !cancelled && (playlistStore == null || !playlistStore.isCancelled())
                    && (playlistExpander == null || !playlistExpander.isCancelled());
            // ok needs the service not cancelled and neither worker cancelled. playlistExpander
            // may still hold the expander of an earlier EXPAND in this instance, and its cancel
            // state counts too.
            if (ok) {
                // if loadedPlaylist is null, it means we failed to load it
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // currentPlaylist is replaced before sendBroadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist. Status stays FRESH.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store it
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    // The STATUS extra explains why no playlist came back: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a failed load.
                    broadcastIntent.setAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                // A cancelled load replaces any status that loadPlaylist set with
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            return;
        }

        // expand
        if ("com.belvelix.Radio225258.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // take an atomic copy
            final Playlist playlistToBeExpanded = currentPlaylist;
            // With no current playlist there is nothing to expand, and the error broadcast carries
            // no filename or id.
            if (playlistToBeExpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept here for the error broadcasts sent after expansion.
            final String playlistId = playlistToBeExpanded.id;

            // resource ids of the string arrays
            final int filesResId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", 0);
            // All four ids are needed. The default 0 names no resource, and getStringArray throws
            // Resources.NotFoundException for it.
            final int titlesResId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // filename for saving
            final String saveFilename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
            // A missing FILENAME extra gives null, which passes the empty-string test. With
            // SAVE_AFTER_EXPANDING set, savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFilename)
                    && intent.getBooleanExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // expand
            Playlist expandedPlaylist = null;
            // A CANCEL that arrived before expansion starts stops the work here with
            // CANCELLED_EXPANDING.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToBeExpanded.id);
                return;
            } else if (playlistToBeExpanded != null) {
                Resources r = getResources();
                if (r != null) {
                    // The expander is stored in the field so CANCEL and onDestroy can reach it.
                    // The next line applies a cancel that arrived between the earlier check and
                    // this assignment.
                    playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                    if (cancelled) playlistExpander.cancel();
                    if (playlistExpander != null) {
                        String[] filenames = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // retain previous playlist's metadata
                        playlistExpander.timestamp = playlistToBeExpanded.timestamp;
                        playlistExpander.description = playlistToBeExpanded.description;
                        playlistExpander.title = playlistToBeExpanded.title;
                        playlistExpander.source = playlistToBeExpanded.source;
                        expandedPlaylist = playlistExpander.expand(filenames, titles,
                                        descriptions, trackTypes).build();
                    }
                }

            }

            // broadcast
            final boolean expanderCancelled = playlistExpander != null && playlistExpander.isCancelled();
            // Only the expander's own cancel state is checked here.
            if (expanderCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is set before the broadcast. The optional save that follows then moves
                // the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // store it
                    currentPlaylist = expandedPlaylist;
                    // The broadcast carries the id of the new playlist. currentPlaylist is
                    // replaced just before it is sent.
                    broadcastIntent.putExtra("com.belvelix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);

                }
                // The save runs after the expand broadcast, so receivers hear of the expansion
                // first.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                // This branch is reached when expansion produced nothing without being cancelled,
                // for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        // save
        if ("com.belvelix.Radio225258.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist. A null currentPlaylist or filename
            // ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }

        // cancel
        if ("com.belvelix.Radio225258.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }

    }

    /** Cancellation intent */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to super.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // work already running on the worker thread. The cancelled flag is never reset, so later
        // LOAD and EXPAND intents in this instance report cancellation.
        if ("com.belvelix.Radio225258.PlaylistManager.action.CANCEL".equals(action)) {
            // cancel everything
            cancelled = true;
            if (playlistStore != null) {
                // The loader is marked through its state field, with no method call.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // no longer running
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
