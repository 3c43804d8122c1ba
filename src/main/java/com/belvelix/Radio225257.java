/*
 * Drives a radio screen: a RecyclerView of playlist tracks with play, pause and stop controls that
 * send intents to a bound AudioService, plus track-info dialogs, sharing and setting a track as a
 * system sound. The playlist is either built in onCreate from resource arrays or, when expandable,
 * obtained from the Radio225257_PlaylistManager service, which passes lists through a static slot
 * and reports results by broadcasts that PlaylistManagerReceiver handles. onStart binds the audio
 * and cache services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so the two must stay paired. The playlist, audioService and pending* fields are shared by
 * the callbacks, receivers and menu handlers.
 */
package com.belvelix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks and the track adapter's row-click and context-menu callbacks,
 * which arrive as onTrackSelected and onTrackContextMenu carrying a playlist index.
 */
public class Radio225257 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {

    /**
     * One static checker shared by every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Toolbar colour from onToolbarSwatchReady, also painted behind the music controls; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved across recreation, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder; null until the first connection and again after
     * onDestroy, so handlers check it before building service intents.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and nulled in onStop; a non-null field means
     * the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService, so it is true from the bind request onward rather than only
     * after onServiceConnected; onStop uses it to decide whether an unbind is owed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels and clears any running cache pass.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; restored from the bundle, reapplied after the
     * description text is set, and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. Every fetch path fills all six of these before calling
     * showDialog(2), and a null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. A non-null value restored in
     * onCreate counts as a fetch in flight and forces a max age of 0 for the playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task; cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value from the last MetadataTask failure of type NOT_A_STATUS_PAGE or UNREACHABLE.
     * differsFromLastHtml compares a stream uri against it, and a match skips the network fetch
     * and shows an empty status. Declared volatile so a write from another thread is visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the manager service to expand them. It decides whether
     * onCreate loads through the manager, whether onStop saves and whether onRestart reloads; it
     * is saved because after recreation onCreate only recomputes it when the manager is idle.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView consume it and reset it, and onCreate sets it to
     * false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the framework retains a non-configuration instance for a configuration change,
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the inflated menu; null before the menu is created or when
     * needRefreshAction removed it, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu starts
     * the spinner once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable so the
     * list can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; cleared by its OK button or by cancelling. Saved, and a recreated
     * activity that restores it loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * List this screen shows. After onServiceConnected adopts the service's instance or
     * syncServicePlaylist hands it over, it is the very object the service holds, so index changes
     * made here are then seen by the service.
     */
    private Playlist playlist;
    /**
     * Nulled when the cache service disconnects.
     */
    private AudioCacheStore cacheIndex;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ColorResolver, and the share
     * paths pass it back to ColorResolver when no track text is available.
     */
    int defaultAccentColor = -1;
    // Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Play mode re-read from PodcastPreferences on every onStart.
     */
    private PlaybackType playerMode = PlaybackType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Colour applied to the control icons and texts by applyTint; the toolbar theme or the toolbar
     * swatch overrides this default.
     */
    private int iconTint = 0xDFFFFFFF;
    private int highlightTint = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop knows an unbind is owed even if the connection never completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * Switches checked both when the track context menu is built and again when an entry is
     * chosen; with these values, of the sound and share entries only share is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareInOptionsMenu = true;
    /**
     * Phase of the paused-time blink; each blinker run shows or hides the time view and then flips
     * this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to run dialog
     * work after the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate; stays -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Reacts to binding: refreshes the controls, reconciles the screen's playlist with the
     * service's, and carries out a pending autoplay once the service is reachable.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so title, time and play or pause state match the
            // service before the playlist is reconciled.
            updatePlaybackUi();
            // A paused session of this playlist starts the time blink, the same cue the Paused
            // broadcast gives.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's list without autoplay. If the service
                // already holds an equivalent list, the screen adopts the service's instance so
                // both share one object and its current index, and the adapter is pointed at it. A
                // different list in the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Autoplay waits for the connection because playTrackAt needs audioService; it
                // plays from the first track and is consumed once.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The index is dropped together with the connection.
            cacheIndex = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to load the state stored under this screen's cache file name
            // as soon as the connection exists.
            audioCacheService.queueLoad("Radio225257_cache.dat");
        }
    };

    /**
     * Flashes the elapsed time while paused: each run alternates the time view between visible and
     * invisible. The Preparing, Playing and Stopped handlers stop it and force the view visible,
     * since stopping mid-cycle could otherwise leave it hidden.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position and reschedules itself every 1000 ms only while isPlaying
     * is true, so the loop ends by itself when playback pauses or stops. A position of -1 means
     * none and shows 0:00. The seek bar branch runs only after seekBar was looked up, which the
     * Stopped handler does.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225257_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores dialog and refresh state from the bundle, then obtains the
     * playlist in one of three ways: ask the manager service to load an expandable list, build a
     * fixed list from resource arrays right away, or, when the manager is already busy, wait for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio225257_activity_title);
        // The controls are swapped in through a ViewStub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        {
            // Each button is looked up once and its clicks come back to onClick; a button missing
            // from the layout is simply skipped.
            if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null) playButton.setOnClickListener(this);
        }
        {
            if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setOnClickListener(this);
        }
        {
            if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
            if (stopButton != null) stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter content changes do not alter its own size, so
        // it can skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The -1 guard keeps a colour that was already resolved.
        if (defaultAccentColor == -1) defaultAccentColor = ColorResolver.resolve(this);
        boolean showingInfo = false;
        // The keys mirror onSaveInstanceState, including the spelling "LastBad7Html", so a key
        // changed on one side must be changed on the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line before the service reconnects and supplies a fresh
            // one.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // A fresh decision is made only while the manager is idle; otherwise
        // PlaylistManagerReceiver takes the list from the manager's pending broadcast.
        if (! Radio225257_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio225257_track_types, R.array.Radio225257_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true; // Enable refresh action to enable re-expanding the list
                long maxAgeMillis = (showingTrackInfo || showingInfo) ? 0 : 86400000; // 24 hours
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is assembled here from the four resource arrays with
                // automatic advance, the stored shuffle mode and repeat off, and shown at once
                // without involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio225257/radio_playlist_775754_700909_225257";
                builder = builder.withResources(this, R.array.Radio225257_track_files, R.array.Radio225257_track_titles, R.array.Radio225257_track_descriptions, R.array.Radio225257_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio225257_track_types, R.array.Radio225257_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Resumes the spinner for an expansion already under way; before the menu exists this
            // only sets startProgressWhenReady.
            if (Radio225257_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) displayRotation = display.getRotation();
        }
        // -1 makes applyTint take the colour from the toolbar theme until a swatch arrives.
        applyTint(-1);
    }

    /**
     * Binds the audio service with the START action and player type 3, binds the cache service and
     * registers the three receivers. Each step is guarded by its own flag or null field, so a
     * repeated onStart does not bind or register twice; onStop resets those guards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.belvelix.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // State, position, now-playing text, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service holds this screen's
            // list.
            IntentFilter intentFilter = new IntentFilter("com.belvelix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerAppReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvelix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvelix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerAppReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvelix.Radio225257.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerAppReceiver(playlistManagerReceiver, intentFilter);
        }
        // Reflects playback that was already under way before this start.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll position, player state and current track so refreshPlaylistView can scroll
     * back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Hands an expandable playlist to the manager for saving unless it is already saving or
     * expanding, then cancels the cache pass, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && ! Radio225257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again; a null trackTitleView also lets
        // updatePlaybackUi write the title after a restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a later menu build does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any pending info fetch, stops the blink loop and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        blinker.stop();
        audioService = null;
    }

    /**
     * The scroll offset is written only while dialog 2 is showing; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the background an expandable list follows the manager's status: EXPANDED
     * triggers a new expansion, SAVED a load with a 24-hour limit, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Radio225257_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (state == PlaylistStatus.SAVED) loadPlaylist(86400000);
        }
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsThenSet. If writing is now allowed and a request is pending, the flow
     * continues with the storage permission step; otherwise the pending request is dropped. Every
     * code still reaches the superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSaveWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the pendingRequestType values used as permission request codes, mapping
     * to ringtone, notification and alarm. A grant sets that sound for pendingTrackIndex and a
     * denial does nothing. The pending pair is cleared in every case, including codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A colour of -1 means no swatch colour, so the controls keep their background, but the body
     * text colour is still applied to the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyTint(bodyTextColor);
    }

    /**
     * A tint of -1 takes the icon colour from the toolbar theme; any other value is used as given.
     * Play, pause and stop icons get an SRC_IN filter, which recolours their opaque pixels, and
     * the title and time texts take the same colour.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) iconTint = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeId));
        } else {
            iconTint = tint;
        }
        // highlightTint starts as iconTint and is replaced only when the toolbar theme resolves,
        // with iconTint as its fallback.
        highlightTint = iconTint;
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                highlightTint = ThemeUtils.getColorOrDefault(ThemeUtils.resolveTheme(this, themeId), iconTint);
            }
        }
        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null) playImg.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null) pauseImg.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(iconTint);
        TextView currTime = (TextView)findViewById(R.id.time_current);
        if (currTime != null) currTime.setTextColor(iconTint);
        ImageView stopImg = (ImageView)findViewById(R.id.stop);
        if (stopImg != null) stopImg.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Inflates the radio menu, then adjusts the share and refresh items before passing the menu to
     * the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInOptionsMenu set, share is forced onto the toolbar with its own icon;
        // otherwise it is removed.
        if (shareInOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when the list can be re-expanded; capturing the item here lets a
        // spinner requested earlier start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that leave handled false, both shuffle items after applying the mode and the repeat
     * items when there is no playlist, let the superclass see the item too; handled items never
     * reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int which = item.getItemId();
        boolean handled = true;
        switch (which) {
            // This screen always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
            } break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;
            case R.id.share: {
                // Share text comes from the service's now-playing text and shareable URI first,
                // then from the list's current item, and finally a generic line built from
                // ColorResolver.resolve.
                String description = "";
                // For example, with now-playing text "Song B" and a shareable uri, the text is the
                // listening_to string for "Song B", a space, then the uri; with no shareable uri
                // the uri part is left out.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0  && ! title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem metadata = audioService.getCurrentItem();
                    if (metadata != null && metadata.hasShareableUri()) {
                        if (description.length() > 0) description += " ";
                        description += metadata.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = formatTrackLabel(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ColorResolver.resolve(this, defaultAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
            } break;
            // Stop goes to the service as an intent with its stop action; without a service
            // nothing happens.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } break;
            // Saves the scroll position first so refreshPlaylistView can scroll the expanded list
            // back to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
            } break;
            default: {
                handled = false;
            } break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the list's current
                // index, or 0 when there is no list, with player type 3 in the extra as in
                // onStart.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int positionStart = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.belvelix.extra.TRACK_INDEX", positionStart);
                    serviceIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this list. Otherwise
                // the local index moves and the rows are redrawn to reflect it; with no list a
                // toast reports the error.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current state from the
                // stored preference, and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new
                // state. Without a playlist the mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds entries whose group id names the action and whose item id is the track index i, which
     * onContextItemSelected decodes. An invalid index yields an empty menu, the track-info entry
     * needs a non-null track, and the ringtone entry also needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        boolean handled = true;
        // The item id carries the track index and the group id carries the action, both as set by
        // onTrackContextMenu. An id of -1 goes straight to the superclass.
        if (which != -1) {
            int requestType = 0;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Group ids come from onTrackContextMenu: 1 ringtone, 2 notification, 3 alarm.
                // Group 1 sets requestType to 1 and then falls through into cases 2 and 3. Because
                // requestType is already non-zero, the later assignments keep it at 1. Group 2
                // likewise keeps 2, and only group 3 reaches the inner branch with requestType
                // still 0 and gets 3.
                case 1: requestType = 1; // Ringtone
                case 2: if (requestType == 0) requestType = 2; // Notification
                case 3: { // Alarm
                    if (requestType == 0) {
                        if (groupId == 3) requestType = 3; else requestType = 1;
                    }
                    // The chosen type must still be enabled. From Android 6.0 writing system
                    // settings needs a separate grant, so without it the user is first sent to the
                    // settings screen; the storage permission step follows in either case.
                    if (((requestType == 1) && ringtoneMenuEnabled) || ((requestType == 2) && notificationMenuEnabled) || ((requestType == 3) && alarmMenuEnabled)) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(requestType, which);
                        } else {
                            requestWriteSettingsThenSet(requestType, which);
                        }
                    }
                } break;
                case 4: { // Share
                    // Share text comes from formatTrackLabel, falling back to the generic
                    // accent-colour line when the label is empty; an unknown track or a missing
                    // playlist shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String description = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(which);
                            if (track != null) {
                                description = formatTrackLabel(track);
                                if (description.length() == 0) description = getString(R.string.listening_to, ColorResolver.resolve(this, defaultAccentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                } break;
                // Remembers the track and opens progress dialog 3; onPrepareDialog then starts the
                // fetch.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                } break;
                // Downloads apply only to downloadable, non-stream tracks. A bound cache service
                // is called directly; otherwise the same request goes out as a DOWNLOAD intent
                // that starts the service. Group 11 asks for playback after download and group 12
                // does not.
                case 11: { // Download to cache with autoplay
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null && track.isDownloadable() && ! track.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belvelix.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.belvelix.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                } break;
                case 12: { // Download to cache without autoplay
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null && track.isDownloadable() && ! track.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belvelix.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.belvelix.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                } break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                } break;
                // Groups 14 and 15 both start the track at the chosen index.
                case 14: { // Play item
                    playTrackAt(which);
                } break;
                case 15: { // Play item
                    playTrackAt(which);
                } break;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track, so an action on another row leaves playback alone.
                case 16: { // Pause item
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } break;
                case 17: { // Stop item
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } break;
                // For the current track the service's playback is reset and, if the cache service
                // is bound, the entry's priority set to 0; for any other track only the priority
                // is set, which needs the cache service. Rows are redrawn only when one of these
                // ran.
                case 18: { // Set priority
                    boolean handledItem = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                String itemId = playlist.getUri(which);
                                audioCacheService.setPriority(itemId, 0);
                            }
                            handledItem = true;
                        } else if (audioCacheService != null) {
                            String itemId = playlist.getUri(which);
                            audioCacheService.setPriority(itemId, 0);
                            handledItem = true;
                        }
                        if (handledItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // the service is not bound.
                case 19: { // Delete item
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.belvelix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belvelix.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                } break;
                // Unknown groups go to the superclass.
                default: handled = super.onContextItemSelected(item); break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
     * asynchronous fetch whose callback later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only when showingTrackInfo is set and the view from onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                {
                    // Artist, album, year, status and description each show their heading, divider
                    // and text together, or hide all three when the value is null or empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description
                            // has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Streams query their status page through MetadataTask unless this uri is the one
                // that last failed, in which case an empty status is shown at once.
                if (item.type.isStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onStatus(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }
                            @Override
                            public void onError(final String failedHtml, int reason) {
                                // Only NOT_A_STATUS_PAGE and UNREACHABLE are remembered in
                                // lastBadHtml, so the next request for that uri skips the fetch;
                                // every failure still shows the basic info with an empty status.
                                switch (reason) {
                                    case MetadataTask.NOT_A_STATUS_PAGE:
                                    case MetadataTask.UNREACHABLE: {
                                        lastBadHtml = failedHtml;
                                    } break;
                                    default: {
                                    } break;
                                }
                                showTrackInfo(item, ShoutcastStatus.empty());
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // Shared by the file and remote paths: missing details leave artist, album and
                    // year empty, the status section is blank and the description comes from the
                    // item.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackDetails details) {
                            removeDialog(3);
                            gettingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            if (details != null) {
                                trackInfoArtist = details.artist;
                                trackInfoAlbum = details.album;
                                trackInfoYear = details.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    // Assets are opened inside the playlist folder when one is set: folder "radio"
                    // and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses the uri as
                    // it is.
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            AssetFileDescriptor afd = null;
                            if (folder != null && "".equals(folder) == false) {
                                String folderPath = folder;
                                if (folderPath != null && ! "".equals(folderPath)) folderPath += "/";
                                path = folderPath + path;
                            }
                            afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        gettingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream tracks are read from their uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, dialog 3 is removed on a later handler turn and a toast
                // reports the failure.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio225257.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler, where dialog 3 is
     * removed, the info fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // empty() is compared by reference, so only that shared instance counts as having
                // no status.
                if (status != null && status != ShoutcastStatus.empty()) {
                    final String newLine = System.getProperty("line.separator");
                    // A non-empty song title goes below the track title after a blank line, e.g.
                    // "Radio A", an empty line, then "Song B".
                    if (status.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + status.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Builds five lines: online or offline from status.online, then current with
                    // unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = ((status.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + newLine
                            + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, status.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, status.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, status.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Streams carry no artist, album or year; the description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Dialog 2 is never removed here, so it is created once and reused, which is why
     * onPrepareDialog refills it; dialog 3 is removed after each fetch and is therefore created
     * anew each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // Both the OK button and cancelling clear showingTrackInfo, which onPrepareDialog
                // and the next saved state read.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            } break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog;
                // with no task running it does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then appends a shareable uri.
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title
     * the uri alone, or an empty string, is used; the result is always wrapped in the listening_to
     * string.
     */
    private String formatTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = label + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) s = s + ", " + album;
                        if (hasYear) s = s + ", " + year;
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) s = s + ", " + year;
                    } else if (hasYear) {
                        s = s + year;
                    }
                    label = s + ")";
                }
                if (item.hasShareableUri()) {
                    if (label.length() > 0) label = label + " ";
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a sound. When storage permission is missing it either explains first
     * through a dialog whose OK asks for it, or asks directly, using the request type as the
     * request code so onRequestPermissionsResult can finish. When permission is held it sets the
     * sound now and clears the pending pair.
     */
    private void requestSaveWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio225257.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50 for onActivityResult; the cancel button
     * or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belvelix"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * telephony for ringtones, each failure showing its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; its
     * RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given age limit; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvelix.Radio225257.PlaylistManager.action.LOAD", null, this,
                Radio225257_PlaylistManager.class);
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225257_playlist.json");
        intent.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places a template playlist in the manager's static slot, passes the resource array ids and
     * file name, and asks for a save after expanding. Starts the spinner, which PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvelix.Radio225257.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio225257_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio225257/radio_playlist_775754_700909_225257";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio225257_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225257_track_files);
        intent.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225257_track_titles);
        intent.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225257_track_descriptions);
        intent.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225257_track_types);
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225257_playlist.json");
        intent.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static slot rather than the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvelix.Radio225257.PlaylistManager.action.SAVE", null, this,
                Radio225257_PlaylistManager.class);
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225257_playlist.json");
        Radio225257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new list, then scrolls to the
     * index stored by saveListPosition, 0 by default.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225257));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            // Autoplay fires when the service is stopped, or paused on a different list; && binds
            // tighter than ||, so a stopped service plays even when it holds this list. The
            // request is consumed either way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A stored value wins and must be a ShuffleMode constant name, since valueOf throws on
     * anything else. Without one the mode comes from this list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // The mode is applied to this list and to the service's list, then stored in the
        // "com.belvelix.AudioActivity" preferences. commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and this list, stores its name under REPEAT_MODE with a
     * synchronous commit, and toasts a non-empty message; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, e.g. an empty list.
     * The player state and current track are saved as well when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this list; every audio service broadcast and the play or pause
     * controls are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type except NONE
     * does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item available the progress view is shown now; otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh icon; the deferred request is dropped
     * in both cases.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this list. The title is written only while
     * trackTitleView is null, as after onStop or playTrackAt; the position loop is started only
     * while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause replaces play only when playing and the service holds this list; otherwise play is
     * shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri counts as unchanged, so no fetch starts and an empty status is shown.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service computes for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getTargetPath(uri)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Sets the index first, even if nothing plays. Playback starts only when the adapter has an
     * item at the index and the service exists; clearing trackTitleView lets updatePlaybackUi
     * write the new title. If the connection is down, the same intent is used to bind again and
     * the connection callback refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.belvelix.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Keeps the service's playlist and current track in step with a reloaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list does not match, the new list must be the same list as the
        // service's or nothing changes. The service's index is kept if it still points at the
        // service's current item; otherwise that item is looked up in the new list by item, then
        // by uri, e.g. found at 4 makes 4 the new index. An index of -1 leaves the new list
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int posIndex = servicePlaylist.getCurrentIndex();
                    if (posIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(posIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            posIndex = newPlaylist.indexOf(current);
                            if (posIndex == -1) posIndex = newPlaylist.indexOfUri(current.uri);
                        } else {
                            posIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(posIndex)) {
                        newPlaylist.setCurrentIndex(posIndex);
                    }
                }
                // The new list takes the service's player state and then replaces the service's
                // list; with no service list it is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.belvelix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvelix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the title, time, seek bar, play or pause buttons and blink from service broadcasts,
     * ignoring all of them unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.belvelix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.belvelix.extra.STATE");
                    intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a State constant; valueOf throws on an unknown
                    // name or a missing one.
                    switch (AudioService.State.valueOf(stateName)) {
                        case Preparing: {
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        } break;
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        } break;
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                        } break;
                        // Resets seek bar and time, shows play and stops the blink. The title is
                        // blanked unless it is null or already the no_track text.
                        case Stopped: {
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                        } break;
                        default: { // Ignore
                        } break;
                    }
                    {
                        // Rows are redrawn after every state change so they reflect the new state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvelix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. While stopped, a new text blanks
                    // the title unless the current one is null or no_track, matching the Stopped
                    // handling.
                    String value = intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            value = "";
                        }
                    }
                    setTrackTitle(value);
                } else if ("com.belvelix.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belvelix.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results; the new list is read from the manager's static slot, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, while it still refers to the old list; a
                // service with no list also counts.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded list always restarts with repeat off and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio225257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    // A service that was idle or playing the old list is given the new one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio225257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when no list came back.
                stopRefreshAnimation();
            } else if ("com.belvelix.Radio225257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvelix.Radio225257.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belvelix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the spinner; other error statuses are
                        // ignored.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;
                        default: { // Ignore
                        } break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry in the background and returns whether anything changed.
     * The activity field must be set before execute, since doInBackground dereferences it straight
     * away.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio225257 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags come from CachePreferences.
                boolean verifyFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry recorded as downloaded is reset unless file checking is
                                // enabled and the cached file exists.
                                if (cacheItem.downloaded && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued entries get their download requested when auto-download
                                // is on and the track is downloadable and not a stream; entries
                                // marked playing or streaming that are not the service's current
                                // item are set to STOPPED.
                                if (downloadQueued && state == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.audioCacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service state; any other state leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
