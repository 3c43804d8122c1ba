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

public class Radio225254 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextListener {

    /**
     * Track list; its adapter is the TrackListAdapter created once by updateList, which several
     * handlers cast back to swap the playlist or redraw rows after state changes.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by savePreferences to record the first fully visible row under "listIndex" and by
     * updateList to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /** Tracks are queued in this playlist */
    private Playlist playlist;

    /** The audio cache holder */
    private AudioCacheStore cacheHolder;

    /**
     * Looked up only when the service reports Stopped and cleared in onStop, so it may be null at
     * any time; progressRunnable and the position broadcast take a separate path that updates only
     * the time text when it is.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; it is also the view that blinkRunner hides and shows while
     * playback is paused.
     */
    private TextView timeCurrentView;
    /**
     * A null value means the title must be refreshed: updateNowPlaying writes the service's
     * now-playing text only while this is null, and playTrack and onStop clear it to force that
     * refresh, after which setTitleText looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept for onPrepareDialog, showTrackInfoSection
     * and onSaveInstanceState, which reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them. All three
     * buttons get this activity as click listener in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Resolved in onCreate through ColorResolver when still -1; the share handlers also pass it to
     * ColorResolver for their fallback text.
     */
    private int themeColor = -1; /* no theme, use stock theme */
    /**
     * Set from the swatch color in onToolbarSwatchReady and painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /** Remember request codes and items between permission checks and callbacks */
    private int pendingRequestCode = -1, pendingItemIndex = -1;

    /**
     * Last title text written by setTitleText, even when the title view is missing; it is saved
     * under "StatusText", restored in onCreate and compared with the no_track string to decide
     * whether a stop blanks the title.
     */
    private String statusText;

    /** Initialized by applyToolbarColors(), called from onToolbarSwatchReady() */
    private int toolbarColorOverride = 0xDFFFFFFF, toolbarColorResolved = 0xDFFFFFFF;


    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackMode = PlaybackType.STREAM;

    /** Toast shown by this activity. */
    private Toast toast = null;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Used to post dialog changes to the UI thread */
    private final Handler handler = new Handler();

    /**
     * Null until serviceConnection connects, cleared in onDestroy; every use checks it first
     * because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;

    /** A broadcast receiver to receive messages from AudioService. */
    private AudioServiceReceiver audioReceiver;
    /**
     * Both receivers are registered in onStart only while null and are unregistered and nulled in
     * onStop, so each start/stop cycle registers them exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when cacheConnection connects; while it is null the caching menu actions start
     * AudioCacheService with explicit DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /* Kept so the task can be cancelled if activity is stopped */
    private CacheSyncTask cacheSyncTask;

    // ---- Track info retrieval and persistence
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail lookup (MetadataTask, FileInfoTask or RemoteTrackInfoTask); the progress
     * dialog's cancel listener and onDestroy cancel it, and the completion paths clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the response text recorded when a stream status lookup fails as NOT_A_STATUS_PAGE or
     * UNREACHABLE; isNewBadHtml skips a new lookup only when an item's uri equals this value.
     * Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen; its OK button and cancel listener clear it, and it
     * is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by dialog 2; onPrepareDialog hides each section whose string is null or empty, so
     * the lookups write "" for fields they could not fill.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog; it is reset to 0 for every new lookup.
     */
    int trackInfoScrollY;
    // ---- PlaylistManager service buddy
    private boolean playlistExpandable;
    /** If rotation occurs while autoplay is pending onServiceConnected() starts autoplay */
    private boolean pendingAutoplay;
    private boolean activityRetained;

    /**
     * Display rotation captured in onCreate; stays -1 if the window manager returns no display.
     */
    private int rotation = -1;

    /** Connect activity to service to recall its status. */
    private boolean serviceBound = false, bindRequested = false;

    /**
     * Adopts whichever playlist should win once the service is bound: the service's own instance
     * when it already holds an equivalent, non-empty list, or this activity's list when the
     * service has none.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Needs audioService set, so it runs only after the assignment above; it returns early
            // unless the service holds this playlist.
            updateNowPlaying();
            // A paused track on this playlist resumes the blinking elapsed time that
            // AudioServiceReceiver would have started had the activity been attached.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
                if (blinkRunner != null) blinkRunner.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list that is not the same as this playlist is left alone on
                // both sides, so the activity keeps showing its own list without taking over
                // playback.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList; // keep the service playlist, it knows the current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        // The adapter must see the adopted instance too, otherwise rows would read
                        // the current index from the discarded list.
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Plays the first track once the service is available, then clears the flag so a
                // later reconnect does not replay.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; onStop also clears it together with bindRequested when it
            // unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is asked to queue loading of this screen's
     * "Radio225254_cache.dat" file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // onStart already stored bindService's return value here; this repeats it once the
            // binding actually completes.
            cacheBound = true;
            cacheService.queueLoad("Radio225254_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the cache flag and cacheHolder are reset here.
            cacheHolder = null;
        }
    };

    /**
     * Each run toggles the elapsed time between visible and invisible, giving a blink while
     * paused; it is started on Paused and stopped on Preparing, Stopped, Playing and in onDestroy.
     */
    private BlinkRunnable blinkRunner = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView == null) return;
            // The view is made visible when blinkState is true and hidden otherwise, and the state
            // then flips for the next run.
            if (blinkState) timeCurrentView.setVisibility(View.VISIBLE);
            else timeCurrentView.setVisibility(View.INVISIBLE);
            blinkState = !blinkState;
        }});

    private boolean blinkState = false;
    /**
     * True while cacheConnection is bound or its bind request succeeded; onStart skips binding and
     * onStop unbinds only according to it.
     */
    private boolean cacheBound;

    /** Calls itself every second while playing to update the display. */
    private Runnable progressRunnable = new Runnable () {
        @Override
        public final void run() {
            // Nothing reschedules this while the service is unbound; updateNowPlaying posts it
            // again on the next refresh.
            if (audioService == null) return;
            if (seekBar != null) {
                int i = audioService.getPosition();
                // A position of -1 means the service has none, shown as "0:00"; the seek bar still
                // receives the -1.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setTimeText(TimeFormat.format(i));
                } else {
                    seekBar.setProgress(i);
                    setTimeText("0:00");
                }
                // The runnable reposts itself every 1000 ms only while the service is playing, so
                // pausing or stopping ends the loop without an explicit removal.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Without a seek bar the same work is done on the time text, and the repost goes
                // through timeCurrentView, which setTimeText has just looked up.
                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormat.format(i));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The group ids tell onContextItemSelected which action was chosen; ringtone, notification and
     * alarm (1, 2, 3) double as permission request codes for onRequestPermissionsResult. Caching
     * uses 11 plus the derived 12 and 13, so these values must not collide with the cache ids 14
     * to 19.
     */
    private static final int
        CONTEXT_MENU_GROUP_RINGTONE = 1, CONTEXT_MENU_GROUP_NOTIFICATION = 2,
        CONTEXT_MENU_GROUP_ALARM = 3, CONTEXT_MENU_GROUP_SHARE = 4,
        CONTEXT_MENU_GROUP_INFO = 6, CONTEXT_MENU_GROUP_CACHING = 11;

    /**
     * Further group ids handled by onContextItemSelected; like the others, the menu item id
     * carries the playlist index of the track.
     */
    private static final int
        CACHE_PLAY_AUDIO = 14, CACHE_QUEUE_AUDIO = 15,
        CACHE_PAUSE_AUDIO = 16, CACHE_STOP_AUDIO = 17,
        CACHE_RESET_AUDIO = 18, CACHE_DELETE_AUDIO = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These flags decide which entries onTrackContextMenu adds and whether the matching selections
     * act; with the values set here only track info and share are offered.
     */
    private boolean ringtoneMenuEnabled = false, notificationMenuEnabled = false, alarmMenuEnabled = false, shareMenuEnabled = true;

    /** If true, share is an action item, else it's in Action Overflow */
    private boolean shareAsAction = true;

    /**
     * Starts playback of the playlist entry at element: the service receives this playlist and a
     * play-action intent with the index in TRACK_INDEX, then the activity binds if it has not yet,
     * or refreshes its display if it has.
     */
    private void playTrack(int element) {

        // The current index moves even if the method then returns early because the adapter has no
        // item there or the service is not yet bound.
        if (playlist != null) playlist.setCurrentIndex(element);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(element) : null;
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // The action string and class both come from the running service instance, so the intent
        // reaches that service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belvelix.extra.TRACK_INDEX", element);

        startService(intent);

        // Clearing the view reference makes updateNowPlaying write the new track's title instead
        // of keeping the old one.
        trackTitleView = null;

        // Binding must happen after start
        if (!serviceBound) {
            // Marking the request first keeps onStart from binding a second time and lets onStop
            // unbind it.
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /** Update track and/or position display. */
    private void updateNowPlaying() {
        // Does nothing while the service plays another playlist, so a foreign track never appears
        // in this screen's controls.
        if (audioService == null || !isPlayingCurrent()) return;
        if (audioService.hasCurrentTrack()) {
            // The title is written only when the view reference was cleared; otherwise the
            // broadcasts from the service keep it current.
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int i = audioService.getPosition();
            if (i != -1) {
                setTimeText(TimeFormat.format(i));
            } else {
                setTimeText("0:00");
            }
            // Starts the one-second progress loop; each call to this method posts one more copy of
            // progressRunnable.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            // With no current track only the time is reset; the title keeps whatever text it had.
            setTimeText("0:00");
        }
        // The buttons show pause only if the service is playing and holds this playlist, which
        // updatePlayPauseButtons checks again.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTitleText(String s) {
        // Stored before the view lookup so the text survives in the saved state even when the
        // layout has no title view.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    private void setTimeText(String s) {

        // The lookup runs on every call until the view is found, and a layout without it makes the
        // call a no-op.
        if (timeCurrentView == null) timeCurrentView = this.findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(s);
    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null uri gives false, so the caller skips the network lookup and shows the item
        // without stream status.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Completion path of the stream status lookup; the task fields are cleared at once, while the
     * dialog swap is posted to the handler because removeDialog and showDialog must run on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
            removeDialog(3); // getting track info
            // A null status or the one returned by empty() means no status data, so the status
            // section is given an empty string and stays hidden.
            if (status == null || status == ShoutcastStatus.empty()) {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            } else {
                String newLine = System.getProperty("line.separator");
                // With a song title the heading becomes item title, a blank line, then the song;
                // for example "Radio One" and "Blue" give "Radio One", two line separators,
                // "Blue".
                if (status.getSongTitle().length() > 0) {
                    trackInfoTitle = item.title + newLine + newLine + status.getSongTitle();
                } else {
                    trackInfoTitle = item.title;
                }
                // Five lines joined by the system line separator: online or offline, current and
                // unique listeners, peak, maximum, and bitrate, each formatted from a string
                // resource.
                trackInfoShoutcast = getString(status.online != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                        + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newLine
                        + getString(R.string.metadata_peak_listeners, status.peakListeners) + newLine
                        + getString(R.string.metadata_max_listeners, status.maxListeners) + newLine
                        + getString(R.string.metadata_bitrate, status.bitrate);
            }
            // Stream lookups never fill artist, album or year, so those sections are hidden.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            // A new lookup always opens at the top, unlike a restore, which keeps the saved
            // scroll.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2); // track info
        }});
    }

    /** Builds the "listening to" text for an item, or for an empty title if item is null. */
    private String buildNowPlayingText(AudioItem item) {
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
                // Details go in parentheses after the title, comma-separated, skipping empty
                // parts; for example title "Song", artist "A", no album and year "1999" give "Song
                // (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A shareable uri is appended after a space, giving "Song (A, 1999) uri".
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + item.uri;
                }
            } else {
                // Without a title the details are ignored and the uri alone is used, or an empty
                // string when there is none.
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
        // The result is always passed through the listening_to format string, even for empty text.
        return getString(R.string.listening_to, text);
    }

    /** Returns true on devices that have telephony, or if it can't be determined. */
    private boolean isPhoneDevice() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes
        // unconditionally there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isCachedFileExists(String uri) {
        // False while the cache service is unbound or for a null or empty uri; otherwise it tests
        // the file at the path the service computes for that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getTargetPath(uri)).exists();
    }

    /**
     * Fills the menu for one long-pressed row: the menu item id carries the playlist index and the
     * group id the action, so onContextItemSelected can recover both.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int contextMenuIndex) {

        // An invalid index or missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(contextMenuIndex)) return;
        AudioItem item = playlist.getItem(contextMenuIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_INFO, contextMenuIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, as reported by isPhoneDevice.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, contextMenuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index; every group handled
     * here reports the selection consumed, even when its feature flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        // An item id of -1 carries no track, so the superclass handles it.
        if (itemIndex == -1) return super.onContextItemSelected(menuItem);

        boolean handled = false;

        switch(menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Writing settings is checked before storage: with it allowed the flow goes
                    // straight to the storage permission, otherwise the settings dialog runs first
                    // and onActivityResult resumes with the pending code and index.
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    } else {
                        handleSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemIndex);
                    } else {
                        handleSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemIndex);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_MENU_GROUP_ALARM, itemIndex);
                    } else {
                        handleSettingsPermission(CONTEXT_MENU_GROUP_ALARM, itemIndex);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The share text comes from buildNowPlayingText, so it includes any
                            // artist, album, year and shareable uri.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_INFO:
                // Only records the item and shows the progress dialog; onPrepareDialog(3) starts
                // the actual lookup from pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3); // getting track info
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHING:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isStream())) {
                        if (cacheService != null) {
                            // The third argument matches the AUTOPLAY extra of the intent path
                            // below, so this entry downloads and then plays.
                            cacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.belvelix.extra.AUTOPLAY", true);
                            // With no binding the service is started with the DOWNLOAD action,
                            // carrying the uri and the autoplay choice as extras.
                            this.startService(serviceIntent);
                        }
                    }
                }
                handled = true;
                break;

            // Same as the caching entry above but with autoplay off, for both the direct call and
            // the intent.
            case CONTEXT_MENU_GROUP_CACHING + 1:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isStream())) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.belvelix.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHING + 2:
                // Cancelling needs a bound cache service; without one the selection is consumed
                // silently.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;

            case CACHE_PLAY_AUDIO:
                playTrack(itemIndex);
                handled = true;
                break;

            case CACHE_QUEUE_AUDIO:
                playTrack(itemIndex);
                handled = true;
                break;

            case CACHE_PAUSE_AUDIO:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            case CACHE_STOP_AUDIO:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;

            case CACHE_RESET_AUDIO:
                if (audioService != null && playlist != null) {
                    // Records whether the cache priority changed, which decides whether the rows
                    // are redrawn.
                    boolean setPriority = false;
                    // For the current track playback is reset as well; for any other row only its
                    // cache priority drops to 0, and only while the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) cacheService.setPriority(playlist.getUri(itemIndex), 0);
                        setPriority = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemIndex), 0);
                        setPriority = true;
                    }
                    if (setPriority) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;

            case CACHE_DELETE_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deleting works bound or unbound; unbound it starts the service with the
                        // DELETE action and the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.belvelix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225254_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the recycler and the music_controls stub that onCreate inflates.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved dialog and menu state, and obtains the playlist: directly
     * from resources, through a background load, or by waiting for a load or expansion the
     * playlist manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio225254_activity_title);

        // The stub is replaced by the radio_controls layout; NO_ID keeps the id the inflated root
        // has in that layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) musicControls.setVisibility(View.GONE);
        }
        // The buttons are looked up after inflation because they belong to the inflated controls.
        if (this.playButton == null) this.playButton = this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null) this.stopButton = this.findViewById(R.id.stop);
        if (this.stopButton != null) this.stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = ColorResolver.resolve(this);

        boolean trackInfoRequested = false;
        // Without saved state all of these keep their defaults: dialogs hidden, no pending lookup,
        // no saved status text.
        if (savedInstanceState != null) {
            trackInfoRequested = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending also counts as a details request, which below forces the
            // playlist load age to 0.
            if (pendingTrackInfoItem != null) trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written to the title view right away, ahead of the
            // service broadcasts.
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoplay = false;

        // Only starts playlist work when the manager is not already loading or expanding;
        // otherwise its broadcast will deliver the result.
        if (!Radio225254_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio225254_track_types, R.array.Radio225254_track_files);

            if (playlistExpandable) {
                // load the saved playlist in the background, refreshing it if older than the given age
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; startPlaylistLoad passes it to the manager
                // as MAX_AGE_MILLISECS.
                long age = 24L * 60L * 60L * 1000L; // 24 hours = 1 day
                if (showingTrackInfo || trackInfoRequested) {
                    // While the details dialog is shown or pending the maximum age passed is 0
                    // instead.
                    age = 0L;
                }
                startPlaylistLoad(age);
            } else {
                // playlist built directly from resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Without expansion the list is built in place from the track file, title,
                // description and type arrays, with automatic advance, the stored shuffle order
                // and repeat off.
                playlistExpander.path = "Radio225254/radio_playlist_775754_700909_225254";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio225254_track_files, R.array.Radio225254_track_titles,
                        R.array.Radio225254_track_descriptions, R.array.Radio225254_track_types);
                playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.activityClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                // Attaches the new playlist to the adapter and restores the saved scroll position.
                updateList();
            }
        } else {
            // On a fresh start the flags are recomputed because no saved state supplied them;
            // after recreation the saved values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio225254_track_types, R.array.Radio225254_track_files);
            }
            // An expansion already in progress shows the refresh spinner, or defers it until the
            // options menu exists.
            if (Radio225254_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) rotation = display.getRotation();

        // -1 selects the color from the toolbar theme attribute; onToolbarSwatchReady repeats the
        // call with the swatch color once it is known.
        applyToolbarColors(-1);
    }

    /**
     * Attaches to the audio and cache services and registers the three broadcast receivers; onStop
     * undoes each of these, so they hold only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);

        // bindRequested keeps a bind already started by playTrack from being repeated.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // The intent names the service class and carries player type 3, the same player type
            // the other handlers assign.
            Intent serviceIntent = new Intent("com.belvelix.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheBound) {
            // bindService's result is stored at once, so a failed bind leaves the flag false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; a new action must be
            // added here as well to be delivered.
            IntentFilter audioIntentFilter = new IntentFilter("com.belvelix.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.belvelix.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.belvelix.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.belvelix.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerAppReceiver(audioReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.belvelix.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.belvelix.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.belvelix.Radio225254.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerAppReceiver(playlistReceiver, playlistIntentFilter);
        }

        // Refreshes from whatever service reference is held now; onServiceConnected repeats the
        // refresh once the binding completes.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, player state and current track every time the screen loses
        // focus.
        savePreferences();

        activityRetained = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding it.
        if (playlistExpandable && !Radio225254_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Cancelling stops its loop at the next item and suppresses the list refresh in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding depends on bindRequested, so it covers binds whose connection has not
        // completed yet.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so they are looked up again after restart, which also
        // makes the next updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Removes the refresh spinner from the menu, and also clears any deferred spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists handled by the manager are checked: a finished expansion triggers
        // expandPlaylist, and a saved playlist is reloaded with the one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio225254_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long age = 24L * 60L * 60L * 1000L; // 24 hours = 1 day
                startPlaylistLoad(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any pending detail lookup so its callback cannot show a dialog for this
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Stops the pause blink before the service reference is dropped.
        blinkRunner.stop();
        audioService = null;
    }

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * handled by the manager.
     */
    private boolean needRefreshAction;

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and save it; the
     * result comes back as PLAYLIST_EXPANDED, or ERROR, to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.belvelix.Radio225254.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio225254_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio225254/radio_playlist_775754_700909_225254";
        playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = this.getClass().getName();
        // The empty template playlist, carrying path and play modes, is handed over statically and
        // must be in place before the service is started.
        Radio225254_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225254_track_files);
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225254_track_titles);
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225254_track_descriptions);
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225254_track_types);
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225254_playlist" + ".json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Shows the spinner now, or defers it until the options menu is created.
        showRefreshAction();
    }

    /**
     * Set only while the options menu keeps the refresh item; null means the spinner cannot be
     * shown yet.
     */
    private MenuItem refreshMenuItem;

    private void showRefreshAction() {
        // With the item present the spinner layout replaces the icon at once; otherwise the
        // request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The manager writes the statically handed-over playlist to the same JSON file that LOAD
        // and EXPAND use.
        Intent playlistIntent = new Intent("com.belvelix.Radio225254.PlaylistManager.action.SAVE", null, this, Radio225254_PlaylistManager.class);
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225254_playlist" + ".json");
        Radio225254_PlaylistManager.setCurrentPlaylist(playlist); // the playlist is handed over statically, not through the intent
        startService(playlistIntent);
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // stored as 0 so the restore scroll stays valid.
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == -1) firstVisibleTrack = 0;
            // getPreferences is private to this activity, so these keys do not mix with the shared
            // play-mode preferences.
            SharedPreferences commonPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (commonPreferences != null) {
                SharedPreferences.Editor edit = commonPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleTrack);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into the background.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time and swapping
     * its playlist afterwards, then restores the saved scroll position and runs any pending
     * autoplay.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225254);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences commonPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (commonPreferences != null) {
                int firstVisibleTrack = commonPreferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleTrack);
            }
            // Autoplay needs both a playlist and a bound service; the flag is cleared only when
            // these checks run.
            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, track 0 plays when the service is stopped, or
                // when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
                pendingAutoplay = false;
            }
        }
    }

    /** Passes a freshly loaded playlist to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers set playlist to loadedPlaylist before calling, so the matches check below
        // compares the service's list with the new one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list does not match the new one, a different list returns
                // without handing over anything, so the service keeps playing its own.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played; otherwise the item is searched in the loaded list, first by
                    // equality, then by uri. For example, a service at index 4 whose current item
                    // is entry 2 of the loaded list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the loaded list leaves its current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's player state, so the rows show playing or
                // paused correctly.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached both after the matching above and when the service had no playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.RepeatMode getRepeat() {
        // Reads the shared play-mode preferences that setRepeatMode writes; a missing entry means
        // OFF, and an unknown name makes valueOf throw IllegalArgumentException.
        String storedMode = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // Fallback order when nothing is stored: this playlist's shuffle mode, then the service's,
        // then SEQUENTIAL.
        Playlist.ShuffleMode playOrder = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (playOrder == null) {
            if (playlist != null) playOrder = playlist.shuffleMode;
            else if (audioService != null) playOrder = audioService.getShuffleMode();
            else playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playOrder;
    }

    private boolean isPlayingCurrent() {
        // True only when the service holds a playlist that isSameAs this one; most display updates
        // and broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean visible) {
        // The argument means show pause; it is forced to false when the service plays another
        // playlist, so play shows instead.
        if (visible) visible = isPlayingCurrent();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either pinned as an action with its icon or removed from the menu
        // altogether.
        if (shareAsAction) {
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
        // The refresh item is kept only for playlists handled by the manager, and a deferred
        // spinner request is applied once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass's three-argument overload with the inflater already used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                Intent shareIntent;
                String linkText = "";
                // The service's now-playing text is used unless it is empty or the no_track text;
                // a shareable uri of the current item is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        linkText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (linkText.length() > 0) linkText += " ";
                        linkText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    linkText = buildNowPlayingText(item);
                }
                // With no text at all, the share falls back to listening_to with the label from
                // ColorResolver.resolve.
                if (linkText.length() == 0) linkText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list, so updateList can
                // restore it.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The mode goes to both the service and the shown playlist, and is stored under "REPEAT_MODE"
     * in the shared "com.belvelix.AudioActivity" preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        // write preference so it can be used when starting initially without calling audio service
        SharedPreferences commonPreferences = this.getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
        if (commonPreferences != null) {
            SharedPreferences.Editor edit = commonPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        // Only non-empty messages are shown; the menu handlers pass null and change the mode
        // silently.
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Sets the shuffle order on this playlist and on the service's playlist, which can be the same
     * object after adoption, and stores it for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        // write preference so it can be used when starting initially without calling audio service
        SharedPreferences commonPreferences = this.getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
        if (commonPreferences != null) {
            SharedPreferences.Editor edit = commonPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, its text replaced on each call.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; controls without a bound service do nothing except
        // prev and next, which can still move the local selection.
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.belvelix.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.MoveReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // getPlaylistMode reads the stored preference first, so the toggle follows what was
            // last saved rather than the playlist field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
            // a toast for the new mode.
            Playlist.RepeatMode mode = getRepeat();
            switch (mode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
            }
        }
    }

    /**
     * Builds the two managed dialogs: 2 shows details of a track and 3 is the indeterminate
     * progress shown while they are fetched. Their content is filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the details from being shown
                        // again after the activity is recreated.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a lookup runs stops it and removes the dialog, so the
                        // next showDialog(3) creates it afresh and calls onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows a heading, divider and text together when text is non-empty, otherwise hides all
     * three; views missing from the layout are skipped.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section is handled here rather than through showTrackInfoSection
                // because it also restores the saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position after layout
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Streams ask their status through MetadataTask unless the uri equals lastBadHtml,
                // in which case the item is shown at once with no status.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask statusTask = new MetadataTask(new MetadataTask.Listener() {
                            @Override
                            public final void onStatus(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public final void onError(String response, int errorCode) {
                                // Only failures of the types NOT_A_STATUS_PAGE and UNREACHABLE are
                                // remembered; any error still shows the dialog, with an empty
                                // status.
                                switch (errorCode) {
                                    case MetadataTask.NOT_A_STATUS_PAGE:
                                    case MetadataTask.UNREACHABLE:
                                        lastBadHtml = response;
                                        break;
                                    default:
                                        break;
                                }
                                showTrackInfo(item, ShoutcastStatus.empty());
                            }
                        });
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    // Files use a shared listener that fills artist, album and year from the
                    // details, or blanks them when the details are null, then shows dialog 2.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackDetails details) {
                            removeDialog(3);
                            pendingTrackInfoItem = null;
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
                    if (item.isAsset()) {
                        FileInfoTask assetTask = new FileInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus the file name; for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3", and a
                            // null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTrackInfoItem = null;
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
                        // Items that are not assets are looked up by uri in the background.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio225254.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved so onCreate can see that a lookup was underway and treat it as
        // a details request.
        if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: the flow continues to the storage permission
        // if writing is now allowed, otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone, notification and alarm group ids, and the index
        // comes from pendingItemIndex stored before the request; other codes go to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /** Loads the saved playlist, refreshing it if it is older than age milliseconds. */
    private void startPlaylistLoad(long age) {
        // The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion, through PlaylistManagerReceiver.
        Intent playlistIntent = new Intent("com.belvelix.Radio225254.PlaylistManager.action.LOAD", null, this, Radio225254_PlaylistManager.class);
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225254_playlist" + ".json");
        playlistIntent.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(playlistIntent);
    }

    /**
     * Brings cache entries in line with the files on disk and with playback in the background,
     * returning whether any entry changed so onPostExecute can redraw the rows. owner must be set
     * before the task runs.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio225254 owner;

        @Override
        protected final Object doInBackground(Object[] objarr) {
            boolean update;
            if (owner.playlist != null && owner.cacheService != null) {
                // The two preferences are read once per run and apply to every item in the loop.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playlistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another playlist, items are compared with AudioItem.empty() when
                    // deciding which one is now playing.
                    AudioItem currentItem = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    update = false;

                    // The loop checks cancellation before each item, so onStop can stop a long
                    // scan part way.
                    for (int position = 0; position < size && !this.isCancelled(); position++) {
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {

                            String url = item.uri;
                            boolean isNowPlayingItem = item.matches(currentItem);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // downloaded flag is cleared if the cached file is gone
                                if (cacheItem.downloaded && !(cachingEnabled && owner.isCachedFileExists(url))) {
                                    owner.cacheService.setDownloaded(url, false);
                                    update = true;
                                }
                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, queued downloadable non-stream items are
                                // requested without autoplay.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !(item.type.isStream())) {
                                        owner.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistPlaying || !isNowPlayingItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    update = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves its status as it was.
                            if (playlistPlaying && isNowPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        update = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        update = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked.
                    int size = owner.playlist.size();
                    update = false;
                    for (int position = 0; position < size && !this.isCancelled(); position++) {
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url) && owner.cacheService.getItem(url).downloaded
                                    && !(cachingEnabled && owner.isCachedFileExists(url))) {
                                owner.cacheService.setDownloaded(url, false);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                update = false;
            }
            return update;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The result is the Boolean from doInBackground; cancellation or no change skips the
            // redraw.
            if (!this.isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors service broadcasts into the controls; everything is ignored while the service plays
     * another playlist, so another list's state never reaches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrent()) return;

            if ("com.belvelix.broadcast.STATE_CHANGED".equals(action)) {

                String enumValue = intent.getStringExtra("com.belvelix.extra.STATE");
                intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.State newState = AudioService.State.valueOf(enumValue);

                switch(newState) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, ends any blink with
                        // the time visible, and rewinds progress to 0.
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) if (timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here if not yet found, then reset with the
                        // time and buttons.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) if (timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing refreshes title and time and restarts the progress loop through
                    // updateNowPlaying.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) if (timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused switches to the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) blinkRunner.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play-state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.belvelix.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int i = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormat.format(i));
                } else {
                    int i = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(i));
                }

            } else if ("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String infoText = intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; when the service is stopped and a title is still
                // shown the text is blanked instead, matching the Stopped handling.
                if (infoText == null || infoText.length() == 0) {
                    infoText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    infoText = "";
                }
                setTitleText(infoText);

            } else if ("com.belvelix.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do

            } else if ("com.belvelix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
                // Error messages replace the title; a null message leaves it as it was.
                if (message != null) setTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belvelix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvelix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results of the playlist manager: a loaded or expanded playlist becomes this
     * activity's list, takes the stored repeat and shuffle modes, and is synced with the service;
     * a missing saved playlist triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlaySet = false;
                // Decided before the playlist is replaced, so it compares the service's list with
                // the old one; only then is the new list pushed to the service.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) autoPlaySet = true;
                Playlist.RepeatMode repeat = getRepeat();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio225254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // A loaded list is saved back at once, while an expanded one was already saved
                    // by the manager.
                    savePlaylist();
                    if (autoPlaySet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A track paused on this playlist restarts the blink that the activity missed
                    // while the list was loading.
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }

            } else if ("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlaySet = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) autoPlaySet = true;
                Playlist.RepeatMode repeat = getRepeat();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio225254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (autoPlaySet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist was returned.
                hideRefreshAction();

            } else if ("com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do

            } else if ("com.belvelix.Radio225254.PlaylistManager.broadcast.ERROR".equals(action)) {
                String enumValue = intent.getStringExtra("com.belvelix.PlaylistManager.extra.STATUS");
                if (enumValue != null) {
                    // Only ERROR_EXPANDING ends the spinner; other statuses are ignored. An
                    // unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(enumValue);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Resolves the tint for the controls, from the toolbar theme attribute when passed -1 and from
     * the given color otherwise, then applies it to the play, pause and stop icons and to the
     * title and time text.
     */
    private void applyToolbarColors(int toolbarColor_) {
        if (toolbarColor_ == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the theme attribute is missing, the field keeps its previous value, initially
            // 0xDFFFFFFF.
            if (resId != 0) toolbarColorOverride = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, resId));
        } else toolbarColorOverride = toolbarColor_;
        toolbarColorResolved = toolbarColorOverride;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarColorResolved = ThemeUtils.getColorOrDefault(ThemeUtils.resolveTheme(this, resId), toolbarColorOverride);
        }
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }
        imageView = this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor_, int closestSwatchColor) {
        // A swatch color of -1 means none was found, and the controls background stays unchanged;
        // the closest color is applied as tint either way.
        if (swatchColor_ != -1) {
            toolbarColor = swatchColor_;
            View view = this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(closestSwatchColor);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument; a
        // back-press goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request and index, then sets the ringtone at once when storage writing is
     * granted, or asks for it first with the group id as request code so
     * onRequestPermissionsResult can finish.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due the explanation dialog comes first; only its positive button
            // asks for the permission, and any other outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int dialogResult) {
                        switch (dialogResult) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio225254.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The direct path clears the pending request itself, since no callback follows.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this app's package;
     * onActivityResult picks the flow up again through REQUEST_WRITE_SETTINGS.
     */
    private void handleSettingsPermission(int requestCode, int itemIndex) {
        String title = getString(R.string.write_settings_permission_request);
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int dialogResult) {
                switch (dialogResult) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvelix"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    /** Hands the selected item to SetRingtoneService; type is 1 (ringtone), 2 (notification) or 4 (alarm). */
    private void setRingtone(int itemIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder needed to locate
                        // asset files, and the ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", item);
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
     * Maps the RingtoneManager type to its display name for toasts; any other type throws, and
     * setRingtone's callers pass only these three.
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
}
