package com.belvelix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one shared playlist on its single worker thread, one
 * intent at a time. It reports every outcome by broadcast and mirrors its status into
 * SharedPreferences, so other components can poll it through the static helpers.
 */
public class Radio225256_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance. LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                  Static methods                                  //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the last status persisted by setStatus, or UNKNOWN when none has been stored yet. A
     * stored string that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper base) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = base.getSharedPreferences(
                "com.belvelix.Radio225256.PlaylistManager", MODE_PRIVATE);
        // The preferences file name and the "STATUS" key must match those written in setStatus.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper base) {
        return getStatus(base) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = getStatus(base);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = getStatus(base);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                  Constructors                                    //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    public Radio225256_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio225256_PlaylistManager");
    }

    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                  Overridden Service methods                      //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
        // intents for onHandleIntent queue behind the job in progress. Only this path can flag a
        // running load or expansion.
        if (intent != null &&
                "com.belvelix.Radio225256.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // The service is asked to stop, and onDestroy then cancels whatever loader or expander
            // is still active.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While the status is SAVING, the loader is not flagged cancelled, so a running save is
     * allowed to finish. A running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any activity that might still run
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
            expander.cancel();
        }

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                  Overridden IntentService methods                //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        // Get the action requested
        final String action = intent.getAction();
            // LOAD reads a stored playlist and publishes it as the current playlist, unless it is
            // missing, stale, failed or cancelled.
            if ("com.belvelix.Radio225256.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. Zero or a negative value turns the age
                // check in loadPlaylist off.
                final long maxAge = intent.getLongExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    // Invalid filename. Send an Intent with status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // After loading, cancellation is tested first, so a CANCEL wins even when a
                    // playlist came back.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Loading was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a new playlist (which has been loaded)
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // This broadcast carries the status left by loadPlaylist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
                        // without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.belvelix.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } // endif LOAD

            else if ("com.belvelix.Radio225256.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                // The static field is read once into a local, so a setCurrentPlaylist during
                // expansion cannot swap the base midway.
                final Playlist toBeExpanded = currentPlaylist;
                String basePlaylistId = null;
                if (toBeExpanded != null) {
                    basePlaylistId = toBeExpanded.id;
                    // Retrieve the resources identifiers
                    int filesId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Decide whether or not to save the playlist after expanding
                    String filename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when the filename is not empty. A null filename
                    // still reads it, and savePlaylist then answers with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this intent was picked up skips the expansion
                    // entirely.
                    if (cancelled) {
                        // Expanding has already been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.id);
                        return;
                    }
                    else if (toBeExpanded != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A fresh expander is created for each request and kept in the field,
                            // so onStartCommand and onDestroy can cancel it while build() runs.
                            expander = new Playlist.PlaylistExpander(
                                    toBeExpanded.id, toBeExpanded.name);
                            if (cancelled) expander.cancel();
                            if (expander != null) {
                                // All four resource ids must name string arrays. An absent extra
                                // gives 0, which names no resource, so getStringArray throws
                                // Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                // timestamp, title, folder and group are carried over from the
                                // base playlist into the expanded one.
                                expander.timestamp = toBeExpanded.timestamp;
                                expander.title = toBeExpanded.title;
                                expander.folder = toBeExpanded.folder;
                                expander.group = toBeExpanded.group;
                                playlist = expander.expand(
                                        files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // This is tested after build() returns, so a cancel that arrives during the
                    // build discards the result.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding has already been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcast a new playlist which has been expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, as in LOAD.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.belvelix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Broadcast an error message
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // endif EXPAND

            else if ("com.belvelix.Radio225256.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever currentPlaylist holds when this intent is handled. A null
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME"));
            } // endif SAVE

            else if ("com.belvelix.Radio225256.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            } // endif CANCEL
        } // endif intent != null
    }

    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                  Private Methods                                 //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    /**
     * Load a Playlist given the filename where it is stored. If maxAge is positive, a playlist
     * stored longer ago than maxAge (or with a timestamp in the future) is considered stale.
     * @param filename The filename of the playlist to be loaded.
     * @param maxAge The maximum age of the stored playlist, in milliseconds.
     * @return The playlist loaded or null, if it could not be loaded, loading was cancelled or
     * the playlist is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // NOT_FOUND would never be set.
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader reports cancelled or failed without throwing, null is returned
                // and the status is left unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.lastModified;
                    // For example, with maxAge 86400000, lastModified 1000 and currentTime
                    // 90000000, the age is 89999000, which exceeds maxAge, so the playlist is
                    // STALE. A negative age means the file is dated in the future and is treated
                    // as stale too.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        // Playlist too old: Return null
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfx) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                playlist = null;
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end try-catch
        } // endif loader != null
        return playlist;
    } // end loadPlaylist()

    /**
     * Save a playlist to a filename. If the playlist is null, or the filename is unset or empty, or
     * an error occurred while saving the file, then a PlaylistStatus.ERROR_SAVING status is set
     * and an error broadcast is sent. If the playlist has been saved, a PLAYLIST_SAVED broadcast
     * is sent.
     * @param playlist The Playlist to be saved.
     * @param filename The filename where the playlist will be saved. If no filename is given, the
     *                 playlist will not be saved
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save or invalid filename. Store as a status and send an Intent
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is set again because the EXPAND path arrives here with EXPANDED. It also
            // stops onDestroy from cancelling the new loader, which replaces the field and becomes
            // what a CANCEL flags.
            setStatus(PlaylistStatus.SAVING);
            // A new loader is created to save the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the result
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    } // end savePlaylist()

    /**
     * Helper method that sets both the status of this service as well as storing it as SharedPreference.
     * @param newStatus The new status to be set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set the global status var and the SharedPreferences
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.belvelix.Radio225256.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so getStatus in another component sees the new
                // value before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Helper method that generates an error broadcast carrying the current status.
     * @param filename The filename involved in the failed action, or null to leave it out.
     * @param playlistId The ID of the playlist involved in the failed action, or null to leave it out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belvelix.Radio225256.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so receivers can tell from this extra which step failed.
        broadcast.putExtra("com.belvelix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.belvelix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    } // end broadcastError
}
