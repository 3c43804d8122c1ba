/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the shared current playlist from four string-array resources, and SAVE writes it to a
 * file, each outcome going out as a broadcast. onStartCommand receives every intent on the main
 * thread before it is queued, so a CANCEL intent can flag the running job through the volatile
 * fields cancelled, loader and expander. EXPAND and SAVE use the static current playlist left by
 * an earlier LOAD or EXPAND. Progress is kept in the status field and in private
 * SharedPreferences, so other components can query it through the static helpers.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio225253_PlaylistManager extends IntentService {

    /**
     * This preference file name belongs to this class only, so getStatus sees just the status this
     * service stored.
     */
    private static final String PREFS_NAME = "com.belvelix.Radio225253.PlaylistManager";
    
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Broadcast actions include the class-specific prefix, so receivers of this manager's actions
     * do not get the other manager's broadcasts.
     */
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.belvelix.Radio225253.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the class-specific part, so filename, id and status are read under the same
     * keys from either manager.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.belvelix.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.belvelix.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.belvelix.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.belvelix.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.belvelix.PlaylistManager.extra.STATUS";

    /**
     * Every action name is built on this prefix; CANCEL alone is public.
     */
    private static final String ACTION_PREFIX = "com.belvelix.Radio225253.PlaylistManager.action";
    
    static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    
    /**
     * Set in onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never reset, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the latest job stay in fields so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist survives this service instance and is seen by later jobs and by
     * getCurrentPlaylist callers in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the status setStatus last persisted; broadcasts put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio225253_PlaylistManager() {
        super("Radio225253_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by IntentService on its worker thread, one intent at a time in arrival order;
     * outcomes are reported only through broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String file = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                // A null or empty filename is not loaded at all and ends in ERROR_LOADING with an
                // error broadcast.
                if ((file != null) && !("".equals(file))) {
                    playlist = loadPlaylist(file, maxAge);
                
                    // The cancel test comes after loadPlaylist, so a cancel during loading
                    // overrides a successful read and the shared playlist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The playlist is stored before broadcasting, so a receiver that
                            // replies with EXPAND or SAVE already finds it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, file);

                            sendBroadcast(broadcastIntent);
                        }
                    } else /* Intent was not cancelled, but we could not load playlist */ {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Passes on the status from loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if the loader reported cancel or failure
                        // without an exception.
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, file);

                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources  resources = null;
                
                String[]   files = null;
                String[]   titles = null;
                String[]   descriptions = null;
                String[]   trackTypes = null;
                
                boolean saveAfterExpanding = false;
                
                String file = null;
                
                int   filesResId = 0;
                int   titlesResId = 0;
                int   descriptionsResId = 0;
                int   trackTypesResId = 0;

                // EXPAND depends on a playlist set by an earlier LOAD or EXPAND; with none it ends
                // in ERROR_EXPANDING and no id is broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                // The local shadows the static field, so this branch keeps using the playlist read
                // here.
                Playlist currentPlaylist = Radio225253_PlaylistManager.getCurrentPlaylist();
                
                String id = null;

                if (currentPlaylist != null) {
                    id = currentPlaylist.id;

                    // Every id must name a string-array resource; an absent extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException, which is not caught
                    // here.
                    filesResId =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                    file = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null filename passes this emptiness test too, and savePlaylist then
                    // reports ERROR_SAVING.
                    saveAfterExpanding =
                            !("".equals(file))
                                    && intent.getBooleanExtra(
                                            PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here ends the job before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL handled during the
                            // work can reach it; the next test covers a cancel that arrived just
                            // before this assignment.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (cancelled) expander.cancel();
                            
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Set on the expander before expand and build, so these values are
                                // present when the new playlist is built.
                                expander.description = currentPlaylist.description;
                                expander.info = currentPlaylist.info;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel observed by the expander takes precedence even when build returned
                    // a playlist, and the shared playlist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(broadcastIntent);
                        }
                        
                        // The save follows the EXPANDED broadcast, so receivers get that first and
                        // then a SAVED or error broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, file);            
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist as it stands; a null playlist or a null or empty
                // filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio225253_PlaylistManager.getCurrentPlaylist(), intent
                        .getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // set by onStartCommand, called before onHandleIntent
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader held in the loader field and broadcasts SAVED or an
     * error; only IOException is handled.
     */
    private void savePlaylist(Playlist playlist, String file) {
        boolean playlistSaved = true;
        
        if ((null != playlist) && (null != file) && !("".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    // During this call status is SAVING, which keeps onDestroy from cancelling the
                    // loader mid-write.
                    loader.save(this, file);
                } catch (IOException e) {
                    playlistSaved = false;
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(file, null);
                }
            } else
                playlistSaved = false;
            
            // playlistSaved is false only after an IOException, and that path already sent an
            // error broadcast.
            if (playlistSaved) {
                setStatus(PlaylistStatus.SAVED);
                if (null != loader) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, file);

                    sendBroadcast(broadcastIntent);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when not SAVING, letting a save finish; a pending or
        // running expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the base class queues the intent, so the flags reach a
        // job in progress; the queued CANCEL intent does nothing in onHandleIntent.
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (null != loader)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (null != expander)
                expander.cancel();
            // stopSelf requests that the system stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the persisted status, so it needs no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    
    /**
     * Sets the field and persists the name; commit writes before it returns, so an immediate
     * getStatus reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                
                editor.commit();
            }
        }
    }
    
    /**
     * Gives UNKNOWN until a status has been stored; setStatus stores enum names, which valueOf
     * turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus   status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (null != settings && settings.contains(PREF_STATUS))
            status =
                    PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                            .name()));
        
        return status;
    }

    /**
     * Yields a playlist only if loading succeeds without cancel or failure and the file is fresh;
     * any other outcome gives null, with the reason in status.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {               
            try {
                // Time is taken before load, so loading time does not add to the file's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, file);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    
                    // A maxAge of 0 or less disables the test. With the default of 86400000 ms, a
                    // file modified 90000000 ms ago exceeds the limit and is STALE; a lastModified
                    // after now yields a negative age, also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // FRESH follows a completed read, so an IOException from read leaves
                        // ERROR_LOADING.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is handled first, since as a subclass of IOException it
                // would otherwise count as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The status always goes in; filename and id only when non-null, so load and save errors name
     * the file and expand errors name the playlist.
     */
    private void broadcastError(String file, String id) {
        Intent intentError = new Intent();
        intentError.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (null != file)
            intentError.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, file);
        if (null != id)
            intentError.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, id);
        
        sendBroadcast(intentError);
    }


    /**
     * Accessors for the static playlist, which onHandleIntent also sets after each successful LOAD
     * or EXPAND.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
