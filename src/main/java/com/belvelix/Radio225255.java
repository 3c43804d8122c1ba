/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * cached downloads handled by a bound AudioCacheService. The playlist is either built directly
 * from resource arrays or, when it is expandable, loaded and expanded by
 * Radio225255_PlaylistManager, whose broadcasts replace `playlist`, hand it to the service and
 * refresh the adapter. Service bindings and the three broadcast receivers are set up in onStart
 * and released in onStop, with serviceBound and serviceBinding tracking the audio binding in
 * between. Ringtone-style context actions go through a write-settings and storage-permission round
 * trip whose request code and track position wait in pendingRequestCode and pendingTrackIndex.
 * Track details use managed dialog 3 (progress, whose onPrepareDialog starts a background fetch)
 * and dialog 2 (results), and their text survives recreation through onSaveInstanceState and
 * onCreate.
 */
package com.belvelix;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, which is why refreshTrackList passes `this` into the
 * TrackListAdapter constructor several times.
 */
public class Radio225255 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
    //region Variables
    private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it once from ColorResolver.resolve(this), and both
     * share paths pass it back to ColorResolver.resolve(this, id) to build fallback share text.
     */
    int defaultTitleId = -1;
    /**
     * 1, 2 or 3 (ringtone, notification, alarm) while a permission round trip is in progress, else
     * -1. It is kept in step with pendingTrackIndex, and both are cleared together.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position of a pending ringtone-style request. It is set from the contextId argument
     * and read back in onRequestPermissionsResult and onActivityResult. -1 means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Taken from the binder's serviceRef in onServiceConnected, so it can be null even while
     * bound; disconnection clears only serviceBound, and the reference is set to null only in
     * onDestroy, which is why every use checks it.
     */
    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle; it is saved under "StatusText", written back to the
     * title view in onCreate, and compared with R.string.no_track by the audio receiver before it
     * blanks the title.
     */
    private String statusText;
    /**
     * The list this activity shows. It is replaced by the service's own instance when
     * onServiceConnected finds the same list already there, and by the manager's list on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getPlayMode every time onStart runs.
     */
    private PlaybackType playerMode = PlaybackType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new message goes through setText
     * on the same Toast instance.
     */
    private Toast toast = null;

    /**
     * Non-null exactly while registered: onStart registers only when the field is null and onStop
     * unregisters and nulls it, so a start/stop cycle never registers it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the list goes
     * through the playlist manager (load, expand, save), otherwise onCreate builds it directly.
     * Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, onServiceConnected and refreshTrackList start track 0 and
     * then clear it, so the automatic start happens at most once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    private AudioCacheStore cacheManager;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * onStart stores the return value of bindService here, so true can mean a bind was accepted
     * but not yet connected; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private int toolbarColor;
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the audio connection (onStart or playTrackAt); onStop
     * unbinds only when it is set and then resets both flags, so unbindService is never called
     * without a preceding bind.
     */
    private boolean serviceBinding = false;

    /**
     * These four flags gate both which entries onTrackContextMenu adds and whether
     * onContextItemSelected acts on them; with the values set here only share, plus track info, is
     * offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareOptionVisible = true;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, which happens only while
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshIndicator runs before the menu exists; onCreateOptionsMenu then replays
     * the indicator, and hideRefreshIndicator clears it.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; without it onCreateOptionsMenu removes the refresh
     * item altogether. Saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached lookup of the title view. Setting it to null (in playTrackAt and onStop) forces a
     * fresh lookup and also makes updatePlaybackUi rewrite the title, because that method sets the
     * title only while this is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only in the Stopped branch of the audio receiver and nulled in onStop;
     * progressUpdater and the POSITION_CHANGED branch fall back to updating just the time text
     * when it is null.
     */
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Flipped on every blink tick, so successive ticks alternate the time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // Track info dialog state.
    private View trackDetailsView;
    /**
     * Restored into the description's ScrollView by a posted scrollTo in onPrepareDialog; reset to
     * 0 for every newly fetched result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 displays; they are filled by applyStreamInfo or a
     * TrackInfoCallback, saved in onSaveInstanceState and read back in onCreate, and an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is set before showDialog(3) because
     * onPrepareDialog reads it to choose the fetch, and it is saved as "GettingTrackInfo" so a
     * fetch in progress counts as pending after recreation.
     */
    AudioItem trackDetailsItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackDetailsTask;
    /**
     * The URL that a metadata fetch last reported as NOT_A_STATUS_PAGE or UNREACHABLE; isNewHtml
     * compares against it so the same stream is not fetched again. Volatile because the task
     * listener writes it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; task callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;
    //endregion

    //region ServiceConnections

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service comes out of its serviceRef,
            // which may yield null, so everything below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Service is created or resumed, make sure progress and duration is up to date.
            updatePlaybackUi();

            // A paused service playing this list shows a blinking time display, matching the
            // Paused branch of the audio receiver.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Init the service with our list.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's list without
                // auto-play, so connecting never starts sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's instance so its current index and state match what is playing, and
                    // the adapter is pointed at it; a different non-empty list in the service is
                    // left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // We're playing the same list.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Start playing the first track if auto-play is pending.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding and asks it to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cacheClassName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The file name is fixed per screen, so each playlist screen keeps its own cache data.
            String fileName = "Radio225255_cache.dat";
            audioCacheService.queueLoad(fileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropped so no later code works with a manager tied to a disconnected service.
            cacheManager = null;
        }
    };

    //endregion

    //region Runnables

    private BlinkRunnable progressBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // Shows when the flag is true and hides when false, then flips it, so two ticks
                // make one full on/off cycle.
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service and schedules itself again after 1000
     * ms for as long as the service reports it is playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is available; the time text then shows
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // setTimeText runs before postDelayed and looks the time view up if needed, so
                    // timeView is resolved before it is used for rescheduling.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //endregion

    //region TrackListAdapter.OnTrackClickListener

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, which filters out RecyclerView.NO_POSITION (-1) from a
        // row that is no longer bound.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    //endregion

    //region TrackListAdapter.OnTrackContextListener

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the track position;
        // onContextItemSelected reads both back. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries are offered only when hasTelephony() holds, because setAsRingtone
            // refuses a ringtone on a device without telephony.
            if (ringtoneMenuEnabled && hasTelephony()) { // Needs to use telephony for ringtones.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    //region Internal Methods

    private String describeNowPlaying(AudioItem item) {
        // Builds share text for an item as title followed by any of artist, album and year in
        // parentheses, then a shareable URI. For title "Song", artist "A", no album and year
        // "1999" the text is "Song (A, 1999)", followed by a space and the URI when
        // hasShareableUri() is true. With no title the URI alone is used, or "" when it is empty
        // too; a null item also gives "". The result is always wrapped in R.string.listening_to.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which fields exist, so ", " appears only between
                // present values and never right after "(".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A themeTitleColor of -1 means no colour was supplied, so the colour comes from the
     * toolbar_theme attribute when it resolves, otherwise textColor keeps its current value. The
     * accent colour starts from that text colour and is replaced by the theme's colour when one
     * resolves. Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and
     * replaces its colour.
     */
    private void applyThemeColor(int themeTitleColor) {
        if (themeTitleColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            this.textColor = themeTitleColor;
        }

        accentColor = this.textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getColorOrDefault(ThemeUtils.resolveTheme(this, theme), this.textColor);
        }
        ImageView mainButton = (ImageView) findViewById(R.id.play);
        if (mainButton != null) {
            mainButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        mainButton = (ImageView) findViewById(R.id.pause);
        if (mainButton != null) {
            mainButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.textColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.textColor);
        }

        mainButton = (ImageView) findViewById(R.id.stop);
        if (mainButton != null) {
            mainButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-stream
     * item and telephony for the ringtone type, showing a toast and stopping at the first failure.
     * On success it starts SetRingtoneService with the item, the playlist folder and the ringtone
     * type; that service reports back through the RINGTONE_SET and ERROR broadcasts registered in
     * onStart.
     */
    private void setAsRingtone(int contextId, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(contextId)) {
                    item = playlist.getItem(contextId);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", item);
                            String audioFolder = playlist.folder;
                            intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            intent.putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text is ignored, so callers may pass null to change a mode silently.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAgeMillis as the maximum
     * age; onCreate passes 0 when track info is pending or showing. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvelix.Radio225255.PlaylistManager.action.LOAD", null, this, Radio225255_PlaylistManager.class);
        String fileName = "Radio225255_playlist.json";
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a list skeleton with path, automatic advance, stored shuffle mode, repeat off and
     * this activity's class name, and stores it in the manager before the service starts, because
     * the intent carries only resource ids and the file name. SAVE_AFTER_EXPANDING makes the
     * manager write the result; the refresh indicator stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvelix.Radio225255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio225255_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio225255/radio_playlist_775754_700909_225255";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String componentName = getClass().getName();
        expander.activityClassName = componentName;
        Radio225255_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225255_track_files);
        intent.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225255_track_titles);
        intent.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225255_track_descriptions);
        intent.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225255_track_types);
        String fileName = "Radio225255_playlist.json";
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * The request code and track are stored first so the later callbacks can finish the job. If
     * storage permission is missing and a rationale is due, a confirm dialog asks first; if
     * missing with no rationale, permission is requested directly; both routes end in
     * onRequestPermissionsResult. If permission is already granted, the ringtone type is set at
     * once and the pending pair is cleared.
     */
    private void requestRingtoneWrite(int requestCode, int contextId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because the listener
                                // runs later; until a callback clears it, the field holds the same
                                // code.
                                ActivityCompat.requestPermissions(Radio225255.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel and any other button clear the pending pair so a stale
                            // position is never used by a later result.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(contextId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(contextId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(contextId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending pair, then offers to open the system write-settings screen for this
     * package with request code 50; onActivityResult resumes with requestRingtoneWrite once
     * canWriteSettings() holds. Declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvelix"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so it must tell them apart through `which`; dismissing the
     * dialog with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Clears the fetch state, then posts the dialog switch through the handler so removeDialog and
     * showDialog run on the handler's looper whatever thread the listener used. The progress
     * dialog 3 is removed and dialog 2 shown from the top.
     */
    private void showStreamInfo(final AudioItem item, final ShoutcastStatus streamInfo) {
        trackDetailsTask = null;
        trackDetailsItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyStreamInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void applyStreamInfo(AudioItem item, ShoutcastStatus streamInfo) {
        // The comparison is by identity, so only the object returned by ShoutcastStatus.empty()
        // counts as "no info". Any other instance is formatted, even if its values are zero.
        if (streamInfo != null && streamInfo != ShoutcastStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // When the stream reports a song, the title becomes the item title, two line
                // separators, then the song title.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream metadata carries no artist, album or year, so those sections are emptied and
        // dialog 2 hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL counts as not new, so a stream with no URI skips the metadata fetch and shows
     * only its title and description.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String uri) {
        // Requires the cache service to be bound, because the on-disk path comes from its
        // getTargetPath.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getTargetPath(uri)).exists();
    }

    // Keeps the service's playlist position in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass `playlist` itself, so the matches check compares the service's list with
        // the new one. If the old list does not match but isSameAs the new one, the current track
        // is carried over: the old index is kept when its item is still the service's current
        // item, otherwise the item is looked up in the new list by identity and then by URI. For
        // example, if the old index was 4 but the playing item sits at 6 in the new list, indexOf
        // yields 6. An unrelated old list makes the method return without handing the new list
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newPosition = oldPlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition = newPlaylist.indexOf(currentItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The new list takes over the service's player state before the hand-over, so the
                // service sees no state change.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks the view up lazily because onStop does not clear timeView while other paths may run
     * before onCreate's views are ready.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * The index is set even when no service is bound, but without a service nothing plays and the
     * method returns. With one, the list is handed over without auto-play and a play intent
     * carrying TRACK_INDEX is started; binding happens only if not yet bound, otherwise the UI is
     * refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // Assumes onCreate has already set recyclerView; the item comes from the adapter, so a
        // position the adapter does not know yields no item and nothing plays.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                return;
            }

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.belvelix.extra.TRACK_INDEX", position);
            startService(playTrackIntent);

            // Clearing the cached view makes the next updatePlaybackUi rewrite the title for the
            // new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update seek bar, duration etc.
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be different
     * objects, and persists its name under "PLAYLIST_MODE" with a synchronous commit so
     * getPlaylistMode sees it right away. The message, when given, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Pushes the mode to the service and the activity's list and persists its name under
     * "REPEAT_MODE" in the shared mode preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Stores the first fully visible row so refreshTrackList can scroll back to it; NO_POSITION,
     * as with an empty or not yet laid out list, is stored as 0. The list's player state and
     * current index are stored alongside when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is private to this activity. Mode settings go to the shared
            // "com.belvelix.AudioActivity" file instead.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * The stored "PLAYLIST_MODE" name wins; without one the mode comes from the activity's list,
     * then from the service, and finally defaults to SEQUENTIAL. A stored string that names no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getSharedPreferences("com.belvelix.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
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

    /**
     * True only when the service is bound and its list isSameAs this activity's list; most UI
     * updates and both receivers are gated on it so another screen's playback is not shown here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Replaces the refresh action with the refresh_progress layout; if the menu is not built yet,
     * progressWhenReady defers this to onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings the normal refresh icon back; the deferred flag is cleared
     * even without a menu so a later menu build does not show progress.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Forces the time view visible after stopping, since the blinker may have left it hidden
     * mid-cycle; nothing happens while timeView is unresolved.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeView != null) {
            progressBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the service plays this list. With a current track it shows the service's
     * now-playing text (only when the title view is unresolved), the position or "0:00", and
     * starts progressUpdater when playing; without one the time reads "0:00". Play and pause
     * visibility is always updated at the end of this branch.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing and
     * the list it plays is this activity's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean running = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (running) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (running) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available and whenever the phone type is anything
     * other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The list travels through the manager's static current playlist because the intent carries
     * only the file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvelix.Radio225255.PlaylistManager.action.SAVE", null, this, Radio225255_PlaylistManager.class);
        String fileName = "Radio225255_playlist.json";
        intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", fileName);
        Radio225255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistState. With pendingAutoPlay set and a bound service, track 0 starts
     * when the service is stopped or paused on a different list, and the flag is cleared either
     * way.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225255);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    //endregion

    //region Overrides
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A titleColor of -1 leaves the controls background as it is; bodyTextColor goes to
     * applyThemeColor, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout mainControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mainControls != null) {
                mainControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" key.
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the fetch item, the URL under "LastBad7Html", the dialog flag and every dialog string,
     * plus the menu progress flags, expandability and the status text; onCreate reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackDetailsItem != null) {
            outState.putParcelable("GettingTrackInfo", trackDetailsItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise it is not written and onCreate restores 0.
        if (showingTrackInfo && trackDetailsView != null) {
            View scrollView = trackDetailsView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, then obtains the
     * playlist: from the manager (load or wait) when it is expandable, or built in place from
     * resource arrays. Playback itself is left to onStart, which binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio225255_activity_title);

        // setInflatedId(NO_ID) keeps the inflated layout's own root id instead of giving it the
        // stub's id; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub is inflated so views from the controls layout are
        // present when the click listeners are wired.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is assumed to exist in the layout; setHasFixedSize tells RecyclerView that
        // content changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = ColorResolver.resolve(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackDetailsItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as pending when a fetch was running at save time or when dialog 2 was
            // showing.
            trackInfoPending = trackDetailsItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingAutoPlay = false;
        // When the manager is idle and the list is expandable, it loads the saved list: with
        // pending track info maxAge is 0, otherwise 86400000 ms (24 hours). A list that is not
        // expandable is built here from the four resource arrays and shown at once.
        if (!Radio225255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio225255_track_types, R.array.Radio225255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean loadRecent = !showingTrackInfo && !trackInfoPending;
                long maxAgeMilliSecs = 0;
                if (loadRecent) {
                    maxAgeMilliSecs = 86400000L;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio225255/radio_playlist_775754_700909_225255";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio225255_track_files, R.array.Radio225255_track_titles, R.array.Radio225255_track_descriptions, R.array.Radio225255_track_types);
                tracks.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                String componentName = getClass().getName();
                tracks.activityClassName = componentName;
                playlist = tracks.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio225255_track_types, R.array.Radio225255_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio225255_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply ads.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        WindowManager winMan = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winMan.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the audio service with the START action and PLAYER_TYPE 3 unless a bind is already in
     * place or pending, binds the cache service, and registers the three receivers each start.
     * updatePlaybackUi here has an effect only if the service is already connected, otherwise
     * onServiceConnected refreshes the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Startup Audio Service.
        playerMode = PodcastPreferences.getPlayMode(this);
        // Setting serviceBinding before the call keeps a second bind from being issued before the
        // connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.belvelix.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvelix.broadcast.STATE_CHANGED"); // Events from audio service.
            intentFilter.addAction("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvelix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvelix.SetRingtoneService.RINGTONE_SET"); // Events from set ringtone service.
            intentFilter.addAction("com.belvelix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_LOADED"); // Events from playlist manager.
            intentFilter.addAction("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvelix.Radio225255.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, picks up work the manager finished while stopped: EXPANDED triggers a
     * new expansion and SAVED reloads the saved file with a maximum age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio225255_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause so the next refreshTrackList can scroll back to
        // it.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding already, cancels the
     * cleanup task, releases both bindings and all three receivers, and forgets cached views that
     * the next start looks up again. The refresh indicator is hidden because the receiver that
     * would hide it is gone.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio225255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinds whenever a bind was issued, even if the connection has not arrived yet, and
        // resets both flags so onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * Flags that a configuration change is retaining state; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track info fetch so its callback does not try to show dialogs after destruction,
     * and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackDetailsTask != null) {
            trackDetailsTask.cancel(true);
            trackDetailsTask = null;
        }
        trackDetailsItem = null;
        progressBlinker.stop();
        audioService = null;
    }

    //endregion

    //region Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem shareIcon = menu.findItem(R.id.share);
            if (shareIcon != null) {
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIcon != null) {
                    shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIcon.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices count as handled only when a playlist exists; anything not marked handled
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopTrackIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion so refreshTrackList can return to
                // the same row when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();


                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a current track, the text is the service's now-playing text, skipped when
                // it equals R.string.no_track, followed by the item's shareable URI. Otherwise the
                // activity's current item is described, and an empty result falls back to text
                // built from defaultTitleId.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids choose the action and item ids hold the track position, as set by
     * onTrackContextMenu. Groups 1 to 3 set ringtone, notification or alarm sounds; 4 shares; 6
     * shows info; 11 to 19 drive downloads, playback and cache entries. Every listed group returns
     * true even when its flag blocks the action; other groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is secured first; requestRingtoneWrite then checks
                        // storage permission and finally calls setAsRingtone.
                        if (canWriteSettings()) {
                            requestRingtoneWrite(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWrite(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWrite(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = describeNowPlaying(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Stored before showDialog(3) because onPrepareDialog reads it to
                            // choose between stream metadata, asset file and remote lookups.
                            trackDetailsItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-stream items are fetched; a bound cache service
                        // is called directly, otherwise a DOWNLOAD intent starts it. This group
                        // sets AUTOPLAY true and group 12 sets it false.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvelix.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.belvelix.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvelix.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.belvelix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(position);
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    break;
                }
                case 16: {
                    // Pause and stop apply only when the chosen row is the current track of the
                    // list the service is playing; otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isSamePlaylist) {
                            isPlaying = playlist.isCurrentIndex(position);
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseTrackIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isSamePlaylist) {
                            isPlaying = playlist.isCurrentIndex(position);
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopTrackIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Resets playback when the row is the service's current track, and sets the
                    // cache priority to 0 when the cache service is bound; rows are redrawn only
                    // if something changed.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isSamePlaylist) {
                            isPlaying = playlist.isCurrentIndex(position);
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts the service to do it.
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.belvelix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belvelix.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play hands this activity's list to the service and starts the current index, or 0 with no
     * list. Previous and next are sent to the service only when it plays this list; otherwise just
     * the activity's index moves and the rows redraw. Shuffle toggles on the stored mode, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A list with no current track returns -1 here, and that value is passed to
                    // the service as the track index.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.belvelix.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent skipBackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(skipBackIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent skipForwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipForwardIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackDetailsView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackDetailsView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackDetailsTask != null) {
                            trackDetailsTask.cancel(true);
                            trackDetailsTask = null;
                            trackDetailsItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Always call super.onPrepareDialog() first.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
               // Contents are filled only while showingTrackInfo is set; each section with an
               // empty value has its heading, line and text hidden together.
               if (showingTrackInfo) {
                   if (trackDetailsView != null) {
                       TextView titleTextView = (TextView) trackDetailsView.findViewById(R.id.title_text);
                       if (titleTextView != null) {
                           if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                               titleTextView.setText(trackInfoTitle);
                           } else {
                               titleTextView.setText(getString(R.string.track_has_no_title));
                           }
                       }
                       View artistHeadingView = trackDetailsView.findViewById(R.id.artist_heading);
                       View artistLineView = trackDetailsView.findViewById(R.id.artist_line);
                       TextView artistTextView = (TextView) trackDetailsView.findViewById(R.id.artist_text);
                       if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                           if (artistHeadingView != null) {
                               artistHeadingView.setVisibility(View.VISIBLE);
                           }
                           if (artistLineView != null) {
                               artistLineView.setVisibility(View.VISIBLE);
                           }
                           if (artistTextView != null) {
                               artistTextView.setText(trackInfoArtist);
                               artistTextView.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (artistHeadingView != null) {
                               artistHeadingView.setVisibility(View.GONE);
                           }
                           if (artistLineView != null) {
                               artistLineView.setVisibility(View.GONE);
                           }
                           if (artistTextView != null) {
                               artistTextView.setVisibility(View.GONE);
                           }
                       }
                       View albumHeadingView = trackDetailsView.findViewById(R.id.album_heading);
                       View albumLineView = trackDetailsView.findViewById(R.id.album_line);
                       TextView albumTextView = (TextView) trackDetailsView.findViewById(R.id.album_text);
                       if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                           if (albumHeadingView != null) {
                               albumHeadingView.setVisibility(View.VISIBLE);
                           }
                           if (albumLineView != null) {
                               albumLineView.setVisibility(View.VISIBLE);
                           }
                           if (albumTextView != null) {
                               albumTextView.setText(trackInfoAlbum);
                               albumTextView.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (albumHeadingView != null) {
                               albumHeadingView.setVisibility(View.GONE);
                           }
                           if (albumLineView != null) {
                               albumLineView.setVisibility(View.GONE);
                           }
                           if (albumTextView != null) {
                               albumTextView.setVisibility(View.GONE);
                           }
                       }
                       View yearHeadingView = trackDetailsView.findViewById(R.id.year_heading);
                       View yearLineView = trackDetailsView.findViewById(R.id.year_line);
                       TextView yearTextView = (TextView) trackDetailsView.findViewById(R.id.year_text);
                       if (trackInfoYear != null && trackInfoYear.length() > 0) {
                           if (yearHeadingView != null) {
                               yearHeadingView.setVisibility(View.VISIBLE);
                           }
                           if (yearLineView != null) {
                               yearLineView.setVisibility(View.VISIBLE);
                           }
                           if (yearTextView != null) {
                               yearTextView.setText(trackInfoYear);
                               yearTextView.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (yearHeadingView != null) {
                               yearHeadingView.setVisibility(View.GONE);
                           }
                           if (yearLineView != null) {
                               yearLineView.setVisibility(View.GONE);
                           }
                           if (yearTextView != null) {
                               yearTextView.setVisibility(View.GONE);
                           }
                       }
                       View shoutcastHeadingView = trackDetailsView.findViewById(R.id.shoutcast_heading);
                       View shoutcastLineView = trackDetailsView.findViewById(R.id.shoutcast_line);
                       TextView shoutcastTextView = (TextView) trackDetailsView.findViewById(R.id.shoutcast_text);
                       if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                           if (shoutcastHeadingView != null) {
                               shoutcastHeadingView.setVisibility(View.VISIBLE);
                           }
                           if (shoutcastLineView != null) {
                               shoutcastLineView.setVisibility(View.VISIBLE);
                           }
                           if (shoutcastTextView != null) {
                               shoutcastTextView.setText(trackInfoShoutcast);
                               shoutcastTextView.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (shoutcastHeadingView != null) {
                               shoutcastHeadingView.setVisibility(View.GONE);
                           }
                           if (shoutcastLineView != null) {
                               shoutcastLineView.setVisibility(View.GONE);
                           }
                           if (shoutcastTextView != null) {
                               shoutcastTextView.setVisibility(View.GONE);
                           }
                       }
                       View descriptionHeadingView = trackDetailsView.findViewById(R.id.description_heading);
                       View descriptionLineView = trackDetailsView.findViewById(R.id.description_line);
                       TextView descriptionTextView = (TextView) trackDetailsView.findViewById(R.id.description_text);
                       if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                           if (descriptionHeadingView != null) {
                               descriptionHeadingView.setVisibility(View.VISIBLE);
                           }
                           if (descriptionLineView != null) {
                               descriptionLineView.setVisibility(View.VISIBLE);
                           }
                           if (descriptionTextView != null) {
                               descriptionTextView.setText(trackInfoDescription);
                               descriptionTextView.setVisibility(View.VISIBLE);
                               // The saved scroll offset is applied through post so it runs after
                               // layout, when the ScrollView knows its content height; it is
                               // restored only when a description is shown.
                               final ScrollView scrollView = (ScrollView) trackDetailsView.findViewById(R.id.scrollview);
                               if (scrollView != null) {
                                   scrollView.post(new Runnable() {
                                       @Override
                                       public final void run() {
                                           scrollView.scrollTo(0, trackInfoScrollY);
                                       }
                                   });
                               }
                           }
                       } else {
                           if (descriptionHeadingView != null) {
                               descriptionHeadingView.setVisibility(View.GONE);
                           }
                           if (descriptionLineView != null) {
                               descriptionLineView.setVisibility(View.GONE);
                           }
                           if (descriptionTextView != null) {
                               descriptionTextView.setVisibility(View.GONE);
                           }
                       }
                   }
               }
                break;
            }
            case 3: {
                // Picks the fetch for the item: streams get a MetadataTask unless their URL
                // already failed, assets a FileInfoTask, other items a RemoteTrackInfoTask. A null
                // item, as when nothing was being fetched, removes the dialog and shows a toast.
                final AudioItem item = trackDetailsItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewHtml(item.uri)) {
                            trackDetailsItem = item;
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public final void onStatus(ShoutcastStatus streamInfo) {
                                    showStreamInfo(item, streamInfo);
                                }

                                @Override
                                public final void onError(String url, int errorCode) {
                                    switch (errorCode) {
                                        case MetadataTask.NOT_A_STATUS_PAGE:
                                        case MetadataTask.UNREACHABLE: {
                                            // Only these two errors record the URL, so a later
                                            // request for the same stream goes straight to the
                                            // basic info; other errors retry next time.
                                            lastBadHtml = url;
                                            break;
                                        }
                                    }
                                    showStreamInfo(item, ShoutcastStatus.empty());
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackDetailsTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // ShoutcastStatus.empty() makes applyStreamInfo fill only the title and
                            // description.
                            showStreamInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        trackDetailsItem = item;
                        // On completion the progress dialog goes away and dialog 2 shows the item
                        // title and description plus any artist, album and year found; a null
                        // result leaves those three empty.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackDetails details) {
                                removeDialog(3);
                                trackDetailsItem = null;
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
                                trackDetailsTask = null;
                                showDialog(2);
                            }
                        };

                        // Asset paths are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3", while an empty or missing folder opens the
                        // uri as it is.
                        if (item.isAsset()) {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackDetailsTask = task;
                            try {
                                String relativePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + relativePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(relativePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackDetailsTask = null;
                                trackDetailsItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackDetailsItem = null;
                                            trackDetailsTask = null;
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
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackDetailsTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Radio225255.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    //endregion

    //region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtoneWrite(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Cache Cleanup Task
    final class CacheCleanupTask extends AsyncTask {
        Radio225255 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist playingList = activity.audioService.getPlaylist();
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(playingList);
                    // When the service plays another list, an empty item stands in for the current
                    // one so no row here counts as playing.
                    AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);

                            // Check download flags.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only while caching is enabled and
                                    // the file still exists on disk; otherwise it is cleared.
                                    boolean keep = keepDownloaded && activity.isCachedFileOnDisk(uri);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                // Check download/streaming status.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                    if (!isPlaylistPlaying || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The playing row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when stopped.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keep = keepDownloaded && activity.isCachedFileOnDisk(uri);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed to Boolean as the raw AsyncTask result; onPostExecute unboxes
            // it.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // A cancelled task skips the redraw, and rows are redrawn only when some flag changed.
            if (!isCancelled()) {
                if (cacheChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //endregion

    //region BROADCAST RECEIVERS
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvelix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvelix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //endregion

    //region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.belvelix.broadcast.STATE_CHANGED".equals(action)) {
                    String stringState = intent.getStringExtra("com.belvelix.extra.STATE");
                    intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum constant's name, so valueOf turns it back into
                    // AudioService.State.
                    AudioService.State state = AudioService.State.valueOf(stringState);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the
                            // R.string.no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                    }

                    // Rows are redrawn after every state change so the list reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvelix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPosition));
                    }

                } else if ("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the R.string.no_track text; with a stopped service the
                    // title is blanked instead, unless it already shows R.string.no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.belvelix.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.belvelix.broadcast.ERROR".equals(action)) {
                    String description = intent.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
                    if (description != null) {
                        setTrackTitle(description);
                    }
                }
            }
        }
    }

    //endregion

    //region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service with no list counts as playing this one, so the new list is handed
                // over in that case too.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist playlistFromJson = Radio225255_PlaylistManager.getCurrentPlaylist();
                if (playlistFromJson != null) {
                    playlist = playlistFromJson;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Init service with new playlist.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    // Kick off the service in case the list changed
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the playlist.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist playlistFromJson = Radio225255_PlaylistManager.getCurrentPlaylist();
                if (playlistFromJson != null) {
                    playlist = playlistFromJson;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Init service with new playlist.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Kick off the service in case the list changed
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when the manager returned no list, so a failed
                // expansion does not leave it spinning.
                hideRefreshIndicator();

            } else if ("com.belvelix.Radio225255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.belvelix.Radio225255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belvelix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING needs
                    // handling, by hiding the refresh indicator that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //endregion
}
