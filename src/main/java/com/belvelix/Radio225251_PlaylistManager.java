/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. LOAD reads a playlist file and, if it is fresh enough, makes
 * it the shared static current playlist. EXPAND builds a new playlist from the current one plus
 * string-array resources, replaces the current playlist with it and can then save it. SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus in a field and in private
 * shared preferences, which the static helpers read; CANCEL is caught on the main thread in
 * onStartCommand.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager for the Radio225251 application that loads, expands and saves
 * playlists asynchronously using an IntentService.
 *
 */
public class Radio225251_PlaylistManager
extends IntentService
{
    /**
     * Shared by all instances and callers through the static accessors. LOAD and EXPAND write it,
     * and EXPAND and SAVE read it, so an EXPAND or SAVE before any load or setCurrentPlaylist
     * finds null.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread assigns them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so after a CANCEL, every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio225251_PlaylistManager ()
    {
        super("Radio225251_PlaylistManager");
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * Load a playlist from the specified file.
     * @param   filename            The name of the file to load the playlist from.
     * @param   maxAgeMillis        The maximum age of the loaded playlist; 0 or less for no limit.
     * @return  A reference to a Playlist object containing the loaded playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled or failed load sets no status here and returns null.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    long millisSinceLastUpdate = now - playlistFile.lastModified;
                    // A negative age means the file was modified later than now. Both that and an
                    // age over the limit count as stale, and the file is then not read. With the
                    // one-day default, a file modified 25 hours ago (90000000 ms) is stale.
                    if (maxAgeMillis > 0 && (millisSinceLastUpdate < 0 || millisSinceLastUpdate > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of the general IOException, of which it is a subclass, so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets components outside the service read the persisted status. Returns UNKNOWN when nothing
     * is stored, and throws IllegalArgumentException if the stored string names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus (ContextWrapper ctx)
    {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.belvelix.Radio225251.PlaylistManager",
                                                           ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            String statusValue = PlaylistStatus.UNKNOWN.name();
            if (prefs.contains("STATUS")) {
                statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(statusValue);
            }
        }
        return returnValue;
    }

    /**
     * Set the current playlist to the playlist passed as an argument.
     * @param   playlist    A reference to the playlist to be made the current playlist.
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified file.
     * @param   playlist            The playlist to save to the specified file.
     * @param   filename            The name of the file to save the playlist to.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        // A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
        // path at the end; success returns early, so no error is broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved.
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (filename != null) bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(bcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus (PlaylistStatus status)
    {
        // The field is set first because broadcastError reports it; commit blocks the calling
        // thread until the value is written.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.belvelix.Radio225251.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    private void broadcastError (String filename, String playlistId)
    {
        // Broadcast the error together with the current status.
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.belvelix.Radio225251.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so each caller sets the error status before calling this.
        bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(bcastIntent);
    }

    static boolean isExpanding (ContextWrapper ctx)
    {
        // These helpers read the persisted value, so they answer even when no service instance
        // exists, with whatever status was last written.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A playlist being saved is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belvelix.Radio225251.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist = null;

                // A null or empty filename is an error, reported without touching any file.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any source takes priority over the load result, even when
                    // a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // Broadcast that the playlist was successfully loaded.
                            if (loadedPlaylist != null) {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces the shared one before the
                                // broadcast, so receivers can fetch it with getCurrentPlaylist.
                                if (loadedPlaylist != null) currentPlaylist = loadedPlaylist;
                                if (filename != null)
                                    bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(bcastIntent);
                            }
                        } else {
                            // The status tells why no playlist came back: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader failed without an
                            // exception.
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.STATUS", status.name());
                            if (filename != null)
                                bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(bcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.belvelix.Radio225251.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last LOAD, EXPAND or setCurrentPlaylist left
                // as the current playlist.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    // A missing extra gives 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedPlaylistFilename = intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still takes the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistFlag = (("".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources appResources = getResources();
                        if (appResources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            // A CANCEL that arrived before this expander existed could not reach
                            // it, so it is applied here.
                            if (cancelled) playlistExpander.cancel();
                            if (playlistExpander != null) {
                                String[] tracks = appResources.getStringArray(filesResourceId);
                                String[] titles = appResources.getStringArray(titlesResourceId);
                                String[] descriptions = appResources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = appResources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.artwork = unexpandedPlaylist.artwork;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.copyright = unexpandedPlaylist.copyright;
                                // The four arrays come from the resource ids in the intent; the
                                // expander's copied metadata goes into the built playlist.
                                expandedPlaylist = playlistExpander.expand(tracks, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled even when build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that the playlist was successfully expanded.
                        if (expandedPlaylist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make the expanded playlist the current playlist for the application.
                            currentPlaylist = expandedPlaylist;
                            bcastIntent.putExtra("com.belvelix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(bcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (savePlaylistFlag) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries no playlist id.
                    broadcastError(null, null);
                }
            } else if ("com.belvelix.Radio225251.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.belvelix.PlaylistManager.extra.FILENAME"));
            } else if ("com.belvelix.Radio225251.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles a cancel request at once, stopping any playlist load or
     * expansion and stopping the service.
     * @param   intent          Intent sent to the service.
     * @param   flags           Start modifier flags.
     * @param   startId         Opaque integer token specifying this request.
     * @return  Mode of operation of the Service thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier request is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belvelix.Radio225251.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Flag the loading of the playlist for cancellation.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Flag the expanding of the playlist for cancellation.
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which makes its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
