package com.belvelix;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as both the track-click and the
 * context-menu listener for TrackListAdapter; refreshList passes this activity for both adapter
 * listener roles.
 */
public class Radio225258 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener
{
    /**
     * -1 means not resolved yet; onCreate fills it from ColorResolver.resolve(this), and both
     * share paths pass it back to ColorResolver.resolve to build fallback share text.
     */
    int accentColorIndex = -1;
    /**
     * Holds the last real toolbar color from onToolbarSwatchReady, where -1 is ignored, and is
     * painted as the background of the controls layout.
     */
    private int toolbarColor;

    /**
     * -1 means no save is in progress; otherwise 1, 2 or 3 for ringtone, notification or alarm.
     * The same number is used as the permission request code, so onRequestPermissionsResult can
     * map the answer back to a ringtone type.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track being saved, kept because the permission and settings callbacks
     * only receive a request code and must still know which item to use.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayMode on every onStart.
     */
    private PlaybackType playerMode = PlaybackType.STREAM;

    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing;
     * it is saved under "StatusText", restored in onCreate, and compared with the no_track string
     * when playback stops.
     */
    private String statusText;

    /**
     * One reused Toast, created lazily by showToast, so quick repeated mode changes replace the
     * shown text instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Fallback tint used until applyToolbarColors resolves a theme color: an opaque-white RGB with
     * alpha 0xDF (223 of 255), so slightly translucent.
     */
    private static @ColorInt final int DEFAULT_COLOR = 0xDFFFFFFF;

    /**
     * Tint for the play, pause and stop icons and for the title and time texts; only
     * applyToolbarColors changes it.
     */
    private int themeColor = DEFAULT_COLOR;
    private int themeAccentColor = DEFAULT_COLOR;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the player, before the connection exists, so
     * onStart does not bind twice and onStop knows an unbind is owed.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null, because actions before the connection arrives must do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the result of bindService from onStart, so it is true as soon as the bind is accepted,
     * not only after onServiceConnected runs.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives; context menu download, delete and priority actions
     * fall back to service intents or skip when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The three save flags start false and share starts true; onTrackContextMenu adds an entry
     * only when its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the action bar; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Blink phase read and then flipped by each blinkTimer tick.
     */
    private boolean timeVisible = false;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created while the activity is constructed, on the main thread, so it binds to the main
     * looper; task callbacks post dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Value 3 is written to audioService.playerType and sent as the PLAYER_TYPE extra whenever
     * this activity hands its playlist to the service or starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * showDialog id of the result dialog; onPrepareDialog fills it from the trackInfo fields every
     * time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * showDialog id of the progress dialog; onPrepareDialog for this id is what starts the
     * background fetch, and removeDialog discards it once results or an error arrive.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog; onSaveInstanceState reads its
     * scroll view to remember the reading position.
     */
    View trackInfoView;

    /**
     * Vertical scroll offset of the description, saved on rotation and reapplied after layout;
     * fresh results reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * Title shown in the info dialog; for streams it may also hold the current song on a second
     * paragraph.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status block built by showTrackInfo; empty for files and assets, which
     * hides that section.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable so the request survives recreation, and onCreate treats it like an open dialog
     * when choosing the playlist load age.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Running fetch task; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the string MetadataTask's listener passes to onError for NOT_A_STATUS_PAGE or
     * UNREACHABLE; hasNewHtml compares a stream uri against it to skip a repeat query for the same
     * source.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the resource arrays need expanding; then the
     * playlist goes through the manager service, and onRestart and onStop load, expand or save it.
     */
    private  boolean playlistExpandable;

    /**
     * When true, the first of onServiceConnected or refreshList that finds both a playlist and a
     * service starts track 0 and clears the flag, so auto-play runs only once.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private Radio225258.CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheIndex;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null when the menu is not built yet or the item was
     * removed, in which case spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and the value is saved in the Bundle across rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the options menu keeps its refresh item; it is true for expandable playlists
     * and saved in the Bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the result dialog should be on screen; the OK button and cancel clear it, and
     * onCreate uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both are the same list, after which both sides share one object.
     */
    private Playlist playlist;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeHelper
            = new AndromoActivity.ParentChecker();

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Player connection: on connect it refreshes the UI, then either adopts the service's copy of
     * the same playlist or, when the service holds nothing, hands this playlist over.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service, and get() may return null, so every
            // later step here checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Syncs the buttons, title and time right after binding, before any playlist swap, so
            // a service already playing this list shows its state at once.
            updatePlaybackUi();

            // A service paused on this list makes the elapsed time blink, the same signal the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Only a non-empty service playlist is compared. A different non-empty list in the
                // service is left alone, so another activity's playback is not taken over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance, not copying it, keeps the current index
                        // and state the service updates visible through the playlist field and the
                        // adapter.
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE_RADIO;

                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = PLAYER_TYPE_RADIO;

                    audioService.setAutoPlay(false);
                }

                // Auto-play waits until both the service and the playlist exist; clearing the flag
                // afterwards stops refreshList from starting track 0 a second time.
                if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so null
            // checks elsewhere do not detect a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the player connection: the service comes from the binder's
            // reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // Asks the cache service to load its saved index for this activity once the connection
            // exists.
            audioCacheService.queueLoad("Radio225258_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // Cache index data from the old connection is dropped with it.
            cacheIndex = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable()
    {
        // Each run shows or hides the time by the current phase and then flips it, so successive
        // runs alternate visible and invisible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    // Refreshes the seek bar and the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the bar is still given -1 and the text
                    // falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormat.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }

                    // Reschedules itself one second later only while playing; once paused or
                    // stopped the loop ends, and updatePlaybackUi restarts it on the next play.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Radio225258.this.progressUpdater, 1000L);
                    }
                }

                else
                {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }

                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(Radio225258.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Builds share text: the title, then album, artist and year in parentheses, then the uri when
     * hasShareableUri allows, all wrapped by the listening_to string. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)" before the uri. A null item or
     * an item with neither title nor uri yields listening_to formatted with an empty string, not
     * an empty result.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String trackMessage;

        String title = audioItem != null ? audioItem.title : null;

        if (title == null || title.length() <= 0)
        {
            String path = audioItem != null ? audioItem.uri : null;

            if (path != null && path.length() > 0)
            {
                trackMessage = audioItem.uri;
            }

            else
            {
                trackMessage = "";
            }
        }

        else
        {
            String album = audioItem.album;

            String artist = audioItem.artist;

            String year = audioItem.year;

            boolean foundAlbum = album != null && album.length() > 0;

            boolean foundArtist = artist != null && artist.length() > 0;

            boolean foundYear = year != null && year.length() > 0;

            trackMessage = title;

            // The parentheses appear only when at least one of album, artist or year is non-empty,
            // and the present parts are joined by ", " in that order.
            if (foundAlbum || foundArtist || foundYear)
            {
                trackMessage += " (";

                if (foundAlbum)
                {
                    trackMessage += album;

                    if (foundArtist)
                    {
                        trackMessage += ", " + artist;
                    }

                    if (foundYear)
                    {
                        trackMessage += ", " + year;
                    }
                }

                else if (foundArtist)
                {
                    trackMessage += artist;

                    if (foundYear)
                    {
                        trackMessage += ", " + year;
                    }
                }

                else if (foundYear)
                {
                    trackMessage += year;
                }

                trackMessage += ")";
            }

            // With a title, the uri is added only when hasShareableUri() agrees. Without a title, any
            // non-empty uri is used directly.
            if (audioItem.hasShareableUri())
            {
                if (trackMessage.length() > 0)
                {
                    trackMessage += " ";
                }

                trackMessage += audioItem.uri;
            }
        }

        // Every branch ends here, so the returned text always comes from the listening_to format.
        trackMessage = getString(R.string.listening_to, trackMessage);

        return trackMessage;
    }

    /**
     * Runs a ringtone, notification or alarm save once storage permission exists. With permission
     * granted it calls setRingtoneFromItem at once and clears the pending pair. If a rationale is
     * due, a confirm dialog asks first and OK starts the system request; otherwise the request is
     * made directly. Either request finishes in onRequestPermissionsResult.
     */
    private void saveWithPermission(int type, int index)
    {
        // From here on pendingRequestCode holds the save type (1 ringtone, 2 notification, 3
        // alarm) and pendingTrackIndex holds the list position. Both are reset to -1 when the
        // flow ends or is declined.
        pendingRequestCode = type;

        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform reports a rationale is due after an earlier denial, so the user gets an
            // explanation before the system prompt returns.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the save type, so
                                // onRequestPermissionsResult's cases 1 to 3 pick the matching
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio225258.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel clears the pending pair so a later result cannot act on a
                                // stale track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }

            else
            {
                // No rationale needed, so the system prompt appears at once, again with the save
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

        else
        {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types; any other value saves
            // nothing but still clears the pending pair below.
            switch (type)
            {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;

            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum accepted age
     * in milliseconds: one day normally, 0 from onCreate while track info is shown or pending. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.belvelix.Radio225258.PlaylistManager.action.LOAD", null, this,
                Radio225258_PlaylistManager.class);

        loadIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225258_playlist.json");

        loadIntent.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Takes a stream status from MetadataTask's listener, clears the task bookkeeping and posts
     * the dialog work to the main-thread handler. The title gains the status's song title after a
     * blank line when there is one. The status block has five lines: online state, current and
     * unique listeners, peak, maximum and bitrate. A status that is the same object as
     * ShoutcastStatus.empty() is handled like null.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;

        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress dialog is removed before the result dialog is shown, so the
                        // two never stack.
                        removeDialog(Radio225258.DIALOG_GETTING_TRACK_INFO);


                        if (status != null && status != ShoutcastStatus.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");

                            if (status.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
                            }

                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            String statusText = status.online != 0 ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline);

                            trackInfoShoutcast = statusText + lineSeparator
                                + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, status.bitrate);
                        }

                        else
                        {
                            trackInfoTitle = item.title;

                            trackInfoShoutcast = "";
                        }


                        // Stream info has no artist, album or year, so these are blanked, which
                        // hides those sections in onPrepareDialog.
                        trackInfoArtist = "";

                        trackInfoAlbum = "";

                        trackInfoYear = "";

                        trackInfoDescription = item.description;

                        // Fresh info starts at the top of the description instead of a scroll
                        // offset left from an earlier dialog.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(Radio225258.DIALOG_TRACK_INFO);

                    }
                }
            );
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or touching outside reaches only the cancel listener, so both listeners must reset any
     * state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playing flag counts only when the service holds this activity's list, so a service
     * playing another list leaves the play button showing. Exactly one of play and pause is
     * visible, and both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null, so no fetch starts, and otherwise true unless the string equals
     * lastBadHtml. Example: after a failure stored "abc", a later query for "abc" returns false
     * and the dialog shows an empty status without a network call.
     */
    private boolean hasNewHtml(String html)
    {
        boolean hasNewHtml;

        if (html != null)
        {
            hasNewHtml = !html.equals(lastBadHtml);
        }

        else
        {
            hasNewHtml = false;
        }

        return hasNewHtml;
    }

    /**
     * True only with the cache service bound, a non-empty uri, and an existing file at the path
     * the cache service assigns to that uri.
     */
    private boolean isFileCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getTargetPath(uri)).exists();
    }

    /**
     * Used when canWriteSettings is false: records the pending pair, and on OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then checks
     * the setting again and, if allowed, continues in saveWithPermission with the stored pair.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRequestCode = type;

        pendingTrackIndex = index;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            manageIntent.setData(Uri.parse("package:com.belvelix"));

                            startActivityForResult(manageIntent, 50);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;

                            pendingTrackIndex = -1;

                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;

                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Reconciles a new playlist with the service before handing it over. Both callers have already
     * stored newPlaylist in the playlist field, so the matches check compares the service's list
     * against it. When they differ but are the same list, the current index is carried over: kept
     * when the service's index still points at the playing item, otherwise looked up in the new
     * list by item and then by uri. Example: the service's index is 4 but it plays an item now at
     * 6 in the new list, so the index becomes 6.
     */
    private void updatePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.prepare() is called before any comparison between the two lists.
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // A different list in the service is left untouched and not replaced, so
                        // another list's playback keeps running.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }

                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied even when the lists already match, so
                // saveListPosition later stores the real state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service exists, also when it had no playlist, which hands this
            // list over without any reconciliation.
            audioService.setPlaylist(newPlaylist);

            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlist, stores its name for
     * getPlaylistMode, and shows the message as a toast unless it is null or empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Shuffle and repeat are persisted in the "com.belvelix.AudioActivity" preferences file, not
        // in this activity's own getPreferences file. commit() writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, while the activity list's field is set
     * directly; the name is stored under "REPEAT_MODE" beside the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);

                toast.show();
            }
        }
    }

    /**
     * Resolves the tint and applies it to the controls. -1 means no color was given, so the color
     * comes from the toolbar_theme attribute and stays at its previous value when that attribute
     * is 0. As an int, -1 is 0xFFFFFFFF, opaque white, so a passed opaque white is also treated as
     * not given. The accent color falls back to themeColor.
     */
    private void applyToolbarColors(@ColorInt int displayedColor)
    {
        if (displayedColor == -1)
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                themeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }

        else
        {
            themeColor = displayedColor;
        }

        themeAccentColor = themeColor;

        // The attribute is resolved again for the accent even when a color was passed in.
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            themeAccentColor = ThemeUtils.getColorOrDefault(ThemeUtils.resolveTheme(this, themeId), themeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
        {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
        {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(themeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);

        if (stopImage != null)
        {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a stream, and, for the ringtone type only, that the device has
     * telephony. It then starts SetRingtoneService with the item, the playlist folder and the
     * type. Each failed check shows a long toast naming the reason.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem selectedItem = null;

            if (playlist != null)
            {
                selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null)
                {
                    // Live streams have no file to install as a sound, so they are rejected for
                    // every ringtone type.
                    if (selectedItem.type.isStream())
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }

                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", selectedItem);

                        ringtoneIntent.putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        ringtoneIntent.putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily because onStop does not clear it but the controls may not be
     * inflated; with no view the text is dropped.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of one list position through the service. It sets the playlist's current
     * index, reads the item from the adapter, gives the service this playlist with autoplay off,
     * and sends a play intent carrying the index. It does nothing without a service or an adapter
     * item, so recyclerView must already have an adapter.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = PLAYER_TYPE_RADIO;

                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.belvelix.extra.TRACK_INDEX", index);

                startService(playIntent);

                // updatePlaybackUi sets the title only while trackTitleView is null, so clearing
                // it here makes the next update show the new track's text.
                trackTitleView = null;

                // A play started while unbound also binds with the same intent, so the UI hears
                // back once the connection arrives.
                if (!serviceBound)
                {
                    serviceBinding = true;

                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }

                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String trackName)
    {
        statusText = trackName;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackName);
        }
    }

    /**
     * Gives the readable name used in toasts; any type other than the three RingtoneManager types
     * throws, so callers must pass only those.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The expander
     * description is stored as the manager's static current playlist before the service is
     * started, then the four resource array ids and the file name are sent with saving after
     * expansion turned on. The spinner shows until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.belvelix.Radio225258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio225258_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio225258/radio_playlist_775754_700909_225258";

        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;

        // Shuffle comes from the stored preference, while repeat is forced off, the same as the
        // receiver applies after loading.
        expander.shuffleMode = getPlaylistMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.activityClassName = getClass().getName();

        Radio225258_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio225258_track_files);

        expandIntent.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio225258_track_titles);

        expandIntent.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio225258_track_descriptions);

        expandIntent.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio225258_track_types);

        expandIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225258_playlist.json");

        expandIntent.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, and later only swaps
     * its playlist. It then scrolls to the "listIndex" stored by saveListPosition, or 0 if none. A
     * pending auto-play starts track 0 when the service is stopped, or paused on another list; by
     * operator precedence the check reads isStopped() || (isPaused() && !isCurrentPlaylist).
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio225258));
            }

            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(0);
                }

                // The flag is cleared even when nothing was started, so auto-play is tried at most
                // once.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored shuffle mode name. Enum valueOf throws IllegalArgumentException for a name
     * no longer in ShuffleMode. Without a stored value it falls back to the activity's list, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // Only reached if no mode is stored.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }

            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first completely visible row for refreshList to restore; -1, meaning no row is
     * fully visible, becomes 0. With a playlist it also stores the player state name and current
     * track index, all written synchronously by commit().
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same list as this activity's, whatever the player
     * state, so paused and stopped count too.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from API 23; below that this returns true and
     * save requests skip the settings screen.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the time view visible after stopping the timer, so blinking cannot end in the hidden
     * phase.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
     * device that has it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request, so a later menu
     * build does not start one.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Resets the bar to 0 and the text to 0:00; the seek bar is found lazily because onStop clears
     * the cached reference.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Refreshes the controls only when the service holds this activity's list. With a current
     * track it shows the time, sets the title when trackTitleView was cleared, and restarts
     * progressUpdater one second later while playing; without one the time shows 0:00. The buttons
     * are updated in both cases.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }

                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }

            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores this playlist as the manager's static current playlist, then asks the service to save
     * it under the shared file name; the PLAYLIST_SAVED answer is received but ignored.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.belvelix.Radio225258.PlaylistManager.action.SAVE", null, this,
                Radio225258_PlaylistManager.class);

        saveIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "Radio225258_playlist.json");

        Radio225258_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Negative positions are ignored, so a tap without a valid row does not reach playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

        }
    }

    /**
     * Encodes each action as the menu group and the list position as the item id, which
     * onContextItemSelected reads back. Groups: 6 info, 1 ringtone (also needs telephony), 2
     * notification, 3 alarm, 4 share. An invalid position adds nothing, not even a header.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int positionInList)
    {
        if (playlist != null && playlist.isValidIndex(positionInList))
        {
            AudioItem item = playlist.getItem(positionInList);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, positionInList, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                // Without an item only the generic header is set and the info entry is left out,
                // but the other entries can still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, positionInList, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, positionInList, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, positionInList, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, positionInList, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio225258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a save is pending, it continues through saveWithPermission, which
     * may still ask for storage permission; if not, the pending pair is dropped. Every result also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }

            else
            {
                pendingRequestCode = -1;

                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play hands the playlist to the service and sends its current
     * index with the player type, or index 0 without a playlist. Previous and next go through the
     * service when it holds this list; otherwise they only move the local index and redraw the
     * list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();


            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.belvelix.extra.TRACK_INDEX", index);

                    playIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                    startService(playIntent);

                }
            }

            else if (viewId == R.id.pause)
            {
                // Pause and stop are sent only while a service reference exists; without one the
                // tap does nothing.
                if (audioService != null)
                {
                    String pauseAction = audioService.getPauseAction();

                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    String stopAction = audioService.getStopAction();

                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }

            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    String previousAction = audioService.getPreviousAction();

                    Intent previousIntent = new Intent(previousAction, null, this, audioService.getClass());

                    startService(previousIntent);
                }

                else if (playlist != null)
                {
                    // Moving locally changes which row is current without starting playback, so
                    // the next play starts from there.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    String nextAction = audioService.getNextAction();

                    Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());

                    startService(nextIntent);
                }

                else if (playlist != null)
                {
                    playlist.next(Playlist.MoveReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                // Reads the stored mode rather than a playlist field, so the toggle matches what
                // getPlaylistMode reported last.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat)
            {
                // Without a playlist the current mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group is the action. An id of -1 and any unknown
     * group go to the superclass, the latter returning its result directly. Groups 1 to 3 go to
     * saveWithPermission when settings may be written, else to requestWriteSettings first. Group 4
     * shares text, 6 opens the info fetch, and 11 to 19 control downloads, playback and cached
     * files.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean isHandled;

        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(1, itemId);
                    }

                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }

                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(2, itemId);
                    }

                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }

                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(3, itemId);
                    }

                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }

                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String listeningText = buildListeningText(audioItem);

                            // buildListeningText wraps even an empty description in the
                            // listening_to format, so the resolved accent fallback applies only
                            // when that format produces an empty string.
                            String shareText = listeningText.length() == 0
                                    ? getString(R.string.listening_to, ColorResolver.resolve(this, accentColorIndex))
                                    : listeningText;

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            shareIntent = null;
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        shareIntent = null;
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {

                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        gettingTrackInfoItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the uri and an
                        // autoplay flag, true for group 11 and false for group 12.
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        }

                        else
                        {
                            Intent downloadIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);

                            downloadIntent.putExtra("com.belvelix.extra.AUTOPLAY", true);

                            startService(downloadIntent);
                        }

                    }
                }

                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri, false, false);

                            // The break leaves the switch at once, skipping the fallback intent
                            // below.
                            break;
                        }

                        Intent downloadIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);

                        downloadIntent.putExtra("com.belvelix.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                }

                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
                playTrack(itemId);

                break;

            case 15:
                playTrack(itemId);

                break;

            case 16:
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current item, so a menu on another row cannot pause the playing track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;

                    // For the current item of this list, playback is reset and the cache priority
                    // set to 0; for other items only the priority changes, which needs the cache
                    // service. The list redraws only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;

                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setPriority(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPriority(playlist.getUri(itemId), 0);

                        changed = true;
                    }

                    else
                    {
                        changed = false;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);

                            break;
                        }

                        Intent deleteIntent = new Intent("com.belvelix.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);

                        startService(deleteIntent);
                    }
                }

                break;

            // Unknown groups return the superclass's answer here, so isHandled is set to true only
            // for the groups handled above.
            default:
                return super.onContextItemSelected(item);
            }

            isHandled = true;
        }

        else
        {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Prepares the screen, then picks the playlist source. Steps: inflate the radio controls into
     * the stub, wire the buttons, set up the list, resolve the accent color, restore saved state,
     * then load or build the playlist, set the volume stream, load ads, read rotation and apply
     * theme colors. The saved state is read first because the load age depends on showingTrackInfo
     * and gettingTrackInfoItem.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio225258_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);

            // NO_ID keeps the id defined inside the inflated layout instead of replacing it with
            // an inflated id.
            controlsStub.setInflatedId(View.NO_ID);

            // If inflation produces no view, the stub is hidden so no empty space is left.
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells RecyclerView that content changes do not resize it, so data updates
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1)
        {
            accentColorIndex = ColorResolver.resolve(this);
        }

        boolean hasTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            hasTrackInfo = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title text is shown right away, before the service reports anything.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation never resumes auto-play, whatever value was held before.
        autoPlayPending = false;

        // A running load or expansion, for example from before a rotation, must not be started
        // again; its broadcast will still arrive.
        if (!Radio225258_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio225258_track_types, R.array.Radio225258_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86,400,000 ms (one day) normally; 0 when an info dialog is showing or a fetch is
                // pending.
                long maxAge = !showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;

                loadPlaylist(maxAge);
            }

            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, and
                // refreshList shows it without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio225258/radio_playlist_775754_700909_225258";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio225258_track_files,
                        R.array.Radio225258_track_titles,
                        R.array.Radio225258_track_descriptions,
                        R.array.Radio225258_track_types);

                resourceExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;

                resourceExpander.shuffleMode = getPlaylistMode();

                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }

        else
        {
            // With saved state these flags were already restored; only a fresh start computes them
            // here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio225258_track_types, R.array.Radio225258_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner again, or defers it until the menu
            // exists.
            if (Radio225258_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors resolve the tint from the theme; onToolbarSwatchReady may
        // apply a different color later.
        applyToolbarColors(-1);
    }

    /**
     * Builds each dialog once per id, until removeDialog discards it. The info dialog uses the
     * inflated trackInfoView, and both of its close paths clear showingTrackInfo so a rotation
     * does not reopen it. The progress dialog's cancel stops the running fetch.
     */
    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton
                    (android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener
                    (
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();

            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));

            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener
            (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel only cleans up when a task exists; if results have already
                            // cleared the task, the regular result path owns the dialog.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);

                                trackInfoTask = null;

                                gettingTrackInfoItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
            );

            dialog = progressDialog;

            break;

        default:
            dialog = super.onCreateDialog(id);

            break;

        }

        return dialog;
    }

    /**
     * Inflates the radio menu, then puts share in the action bar or removes it, and keeps the
     * refresh item only when needRefreshAction is set. Keeping refreshMenuItem lets the spinner
     * attach to it later, and a spinner requested before the menu existed is started here. It
     * finishes with the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, aMenu);

        if (shareActionVisible)
        {
            final MenuItem shareItem = aMenu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            aMenu.removeItem(R.id.share);
        }

        if (!needRefreshAction)
        {
            refreshMenuItem = null;

            aMenu.removeItem(R.id.refresh);
        }

        else
        {
            refreshMenuItem = aMenu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, aMenu, false);
    }

    /**
     * Cancels any fetch, forgets the pending item, stops the blink timer and drops the service
     * reference, so later callbacks find audioService null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();


        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        blinkTimer.stop();
        audioService = null;
    }

    /**
     * Handles the options menu. Share uses the service's now-playing text when it has a current
     * track, skipping the no_track placeholder and adding a shareable uri; otherwise it uses the
     * playlist's current item. If both give nothing, it falls back to the ColorResolver-derived
     * text. Refresh saves the scroll position before expanding. The shuffle items leave isHandled
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This item only reports that there is no current track; it never scrolls the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            isHandled = true;

            break;

        case R.id.stop:
            if (audioService != null)
            {
                String stopAction = audioService.getStopAction();

                Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());

                startService(stopIntent);
            }

            isHandled = true;

            break;

        case R.id.share:
            String fullText = "";

            String plainText = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                plainText = audioService.getNowPlayingText();

                if (plainText != null && plainText.length() > 0
                    && !plainText.equals(getString(R.string.no_track)))
                {
                    fullText = getString(R.string.listening_to, plainText);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.hasShareableUri())
                {
                    if (fullText.length() > 0)
                    {
                        fullText += " ";
                    }

                    fullText += audioItem.uri;
                }
            }

            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();

                fullText = buildListeningText(audioItem);
            }

            if (fullText.length() == 0)
            {
                plainText = ColorResolver.resolve(this, accentColorIndex);

                fullText = getString(R.string.listening_to, plainText);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);

            startActivity(shareIntent);

            isHandled = true;

            break;

        case R.id.refresh:
            // The scroll position is saved first so refreshList can restore it after the expanded
            // list replaces the adapter data.
            saveListPosition();

            expandPlaylist();

            isHandled = true;

            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                isHandled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                isHandled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                isHandled = true;
            }

            break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog it shows each section's heading, rule and text only when its string is
     * non-empty, and uses the no-title text when the title is empty. For the progress dialog it
     * starts the fetch that fits the item: MetadataTask for streams, FileInfoTask for assets, and
     * RemoteTrackInfoTask otherwise. Without an item it closes the dialog and shows an error
     * toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackTitleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        trackTitleText.setText(trackInfoTitle);
                    }

                    else
                    {
                        trackTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View trackArtistHeader = trackInfoView.findViewById(R.id.artist_heading);

                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView trackArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);


                boolean showArtistInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (showArtistInfo)
                {
                    if (trackArtistHeader != null)
                    {
                        trackArtistHeader.setVisibility(View.VISIBLE);
                    }

                    if (trackArtistLine != null)
                    {
                        trackArtistLine.setVisibility(View.VISIBLE);
                    }

                    if (trackArtistText != null)
                    {
                        trackArtistText.setText(trackInfoArtist);

                        trackArtistText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (trackArtistHeader != null)
                    {
                        trackArtistHeader.setVisibility(View.GONE);
                    }

                    if (trackArtistLine != null)
                    {
                        trackArtistLine.setVisibility(View.GONE);
                    }

                    if (trackArtistText != null)
                    {
                        trackArtistText.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeader = trackInfoView.findViewById(R.id.album_heading);

                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);

                TextView trackAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                boolean isShowAlbumInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                if (isShowAlbumInfo)
                {
                    if (trackAlbumHeader != null)
                    {
                        trackAlbumHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null)
                    {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumText != null)
                    {
                        trackAlbumText.setText(trackInfoAlbum);

                        trackAlbumText.setVisibility(View.VISIBLE);

                    }
                }

                else
                {
                    if (trackAlbumHeader != null)
                    {
                        trackAlbumHeader.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null)
                    {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackAlbumText != null)
                    {
                        trackAlbumText.setVisibility(View.GONE);
                    }

                }

                View trackYearHeader = trackInfoView.findViewById(R.id.year_heading);

                View trackYearLine = trackInfoView.findViewById(R.id.year_line);

                TextView trackYearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                boolean isShowYearInfo = trackInfoYear != null && trackInfoYear.length() > 0;

                if (isShowYearInfo)
                {
                    if (trackYearHeader != null)
                    {
                        trackYearHeader.setVisibility(View.VISIBLE);
                    }

                    if (trackYearLine != null)
                    {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }

                    if (trackYearText != null)
                    {
                        trackYearText.setText(trackInfoYear);

                        trackYearText.setVisibility(View.VISIBLE);

                    }
                }

                else
                {
                    if (trackYearHeader != null)
                    {
                        trackYearHeader.setVisibility(View.GONE);
                    }

                    if (trackYearLine != null)
                    {
                        trackYearLine.setVisibility(View.GONE);
                    }

                    if (trackYearText != null)
                    {
                        trackYearText.setVisibility(View.GONE);
                    }
                }

                View trackShoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);

                View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                boolean isShowShoutcastInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                if (isShowShoutcastInfo)
                {
                    if (trackShoutcastHeader != null)
                    {
                        trackShoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (trackShoutcastLine != null)
                    {
                        trackShoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (trackShoutcastText != null)
                    {
                        trackShoutcastText.setText(trackInfoShoutcast);

                        trackShoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (trackShoutcastHeader != null)
                    {
                        trackShoutcastHeader.setVisibility(View.GONE);
                    }

                    if (trackShoutcastLine != null)
                    {
                        trackShoutcastLine.setVisibility(View.GONE);
                    }

                    if (trackShoutcastText != null)
                    {
                        trackShoutcastText.setVisibility(View.GONE);
                    }
                }

                View trackDescriptionHeader = trackInfoView.findViewById(R.id.description_heading);

                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView trackDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                boolean isShowDescriptionInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;

                if (isShowDescriptionInfo)
                {
                    if (trackDescriptionHeader != null)
                    {
                        trackDescriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (trackDescriptionLine != null)
                    {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (trackDescriptionText != null)
                    {
                        trackDescriptionText.setText(trackInfoDescription);

                        trackDescriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out; the
                            // scroll view cannot move past content it has not measured.
                            scrollView.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (trackDescriptionHeader != null)
                    {
                        trackDescriptionHeader.setVisibility(View.GONE);
                    }

                    if (trackDescriptionLine != null)
                    {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }

                    if (trackDescriptionText != null)
                    {
                        trackDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = gettingTrackInfoItem;

            final Radio225258 activity = this;

            if (item != null)
            {
                if (item.type.isStream())
                {
                    String uri = item.uri;

                    // A source that already failed as unreachable or not a status page skips the
                    // query and shows an empty status at once.
                    if (hasNewHtml(uri))
                    {
                        gettingTrackInfoItem = item;

                        MetadataTask.Listener listener
                                = new MetadataTask.Listener()
                        {
                            @Override
                            public void onError(String html, int status)
                            {
                                // Only these two failures are remembered; other errors leave
                                // lastBadHtml unchanged, so the next request tries again.
                                switch (status)
                                {
                                    case MetadataTask.NOT_A_STATUS_PAGE:
                                    case MetadataTask.UNREACHABLE:
                                        lastBadHtml = html;

                                        break;

                                    default:
                                        break;
                                }
                                // Every error still opens the result dialog, with an empty status
                                // instead of nothing.
                                showTrackInfo(item, ShoutcastStatus.empty());
                            }

                            @Override
                            public void onStatus(ShoutcastStatus status)
                            {
                                showTrackInfo(item, status);
                            }
                        }
                        ;

                        MetadataTask task = new MetadataTask(listener);

                        // Stored before execute so the progress dialog's cancel can stop the task.
                        trackInfoTask = task;

                        String [] uriArray = {uri};

                        task.execute(uriArray);
                    }

                    else
                    {
                        ShoutcastStatus status = ShoutcastStatus.empty();

                        showTrackInfo(item, status);
                    }
                }

                else
                {
                    gettingTrackInfoItem = item;

                    // Shared by the asset and remote tasks. It closes the progress dialog and
                    // fills artist, album and year from the details, or blanks them when details
                    // are null; stream status is never shown for files.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackDetails details)
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            gettingTrackInfoItem = null;

                            trackInfoTitle = item.title;

                            if (details != null)
                            {
                                trackInfoArtist = details.artist;

                                trackInfoAlbum = details.album;

                                trackInfoYear = details.year;
                            }

                            else
                            {
                                trackInfoArtist = "";

                                trackInfoAlbum = "";

                                trackInfoYear = "";
                            }


                            trackInfoShoutcast = "";

                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            trackInfoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    }
                    ;

                    if (item.isAsset())
                    {
                        FileInfoTask task = new FileInfoTask(callback);

                        trackInfoTask = task;

                        try
                        {
                            String filename = item.uri;

                            String folder = playlist.folder;

                            // An asset inside the playlist folder is opened by its joined path,
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package; the catch below then shows the dialog
                            // with title and description only.
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{assetFd});
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;

                            gettingTrackInfoItem = null;


                            // The fallback dialog is posted to the handler instead of shown here,
                            // because it would otherwise open while this dialog is still being
                            // prepared.
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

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

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                );
                            }
                        }
                    }

                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);

                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            }

            else if (handler != null)
            {
                // Without an item the progress dialog closes after preparation and a toast reports
                // that no info is available.
                handler.post
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    }
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu)
    {
        return super.onPrepareOptionsMenu(aMenu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission. On a grant the stored track is saved with
     * the matching ringtone type; a denial does nothing. The pending pair is cleared afterwards
     * for every request code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // An empty result array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            break;
        }

        pendingRequestCode = -1;

        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED starts a new expansion,
     * SAVED reloads the file with a one-day limit. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();


        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio225258_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one day as DateUtils.DAY_IN_MILLIS
                // in onCreate.
                long maxAge = 24 * 60 * 60 * 1000;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state for onCreate to restore. The scroll offset is read live
     * from the dialog and written only while the info dialog is showing, so otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // The key string must stay the same as the one onCreate reads, or the remembered failure
        // is lost on rotation.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent carrying the player type, binds the cache service, and
     * registers the three receivers when they are not already registered. Each bind and
     * registration is released in onStop. Finally it refreshes the UI from any service reference
     * still held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        // serviceBinding guards against a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.belvelix.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.belvelix.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The return value becomes cacheBound, so a refused bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.STATE_CHANGED);

            filter.addAction(AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);

            filter.addAction(AudioServiceReceiver.POSITION_CHANGED);

            filter.addAction(AudioServiceReceiver.TRACK_CHANGED);

            filter.addAction(AudioServiceReceiver.ERROR);

            // CATEGORY_DEFAULT is added to each filter, so only broadcasts carrying that category
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);

            filter.addAction(SetRingtoneReceiver.ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.belvelix.Radio225258.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds both services, unregisters the three receivers, and
        // drops cached view references so they are looked up again after restart. Nulling each
        // receiver lets onStart register a new one.
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio225258_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinding depends on serviceBinding, which records that bindService was called, not on
        // whether the connection arrived; resetting it lets onStart bind again.
        if (serviceBinding)
        {
            unbindService(playerConnection);

            serviceBound = false;

            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Clearing these makes updatePlaybackUi reset the title and resetProgress look up the seek
        // bar on the next start.
        trackTitleView = null;

        seekBar = null;

        // Hides the spinner and drops any deferred request; an expansion still running shows it
        // again through the check in onCreate.
        hideRefreshSpinner();
    }

    /**
     * A displayed color of -1 means none is available, so the controls background keeps its color;
     * the text color always goes to applyToolbarColors, where -1 again means resolve from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int displayedColor, @ColorInt int textColor)
    {
        if (displayedColor != -1)
        {
            toolbarColor = displayedColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Empty override, so nothing happens when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; both
     * branches are empty, so these broadcasts change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public static final String RINGTONE_SET
            = "com.belvelix.SetRingtoneService.RINGTONE_SET";

        public static final String ERROR
            = "com.belvelix.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action))
            {
            }

            else if (ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace the playlist field, with
     * repeat forced off and shuffle read from the stored mode, then are reconciled through
     * updatePlaylist and shown by refreshList. A list that could not be loaded is expanded
     * instead. Errors parse a PlaylistStatus name, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so the comparison is between the
                // service's list and the old activity list; a service with no list also allows the
                // hand-over.
                boolean swapPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio225258_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;

                    playlist.shuffleMode = shuffle;

                    updatePlaylist(playlist);

                    refreshList();

                    // A freshly loaded list is saved again right away; the expanded branch skips
                    // this because expansion was started with saving after expanding turned on.
                    savePlaylist();

                    if (swapPlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // A service paused on this list makes the time blink, the same signal
                    // onServiceConnected gives.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            else if ("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean swapPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio225258_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;

                    playlist.shuffleMode = shuffle;

                    updatePlaylist(playlist);

                    refreshList();

                    if (swapPlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }

            else if ("com.belvelix.Radio225258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.belvelix.Radio225258.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusId = intent.getStringExtra("com.belvelix.PlaylistManager.extra.STATUS");

                if (statusId != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a status name
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();

                        break;

                    default:

                        break;

                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * activity's list, so events from another list's playback are ignored. Each state change also
     * redraws the list so row states follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public static final String STATE_CHANGED
            = "com.belvelix.broadcast.STATE_CHANGED";

        public static final String NOW_PLAYING_TEXT_CHANGED
                = "com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED";

        public static final String POSITION_CHANGED
            = "com.belvelix.broadcast.POSITION_CHANGED";

        public static final String TRACK_CHANGED
            = "com.belvelix.broadcast.TRACK_CHANGED";

        public static final String ERROR
            = "com.belvelix.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if (STATE_CHANGED.equals(action))
                {
                    String stateName = intent.getStringExtra("com.belvelix.extra.STATE");

                    intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);

                    AudioService.State state = AudioService.State.valueOf(stateName);

                    switch (state)
                    {
                    // Preparing shows the new track's text, switches to the pause button at once,
                    // stops blinking, and resets the progress to zero before the first position
                    // arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            String playingTrack = audioService.getNowPlayingText();

                            setTrackTitle(playingTrack);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    // Stopped resets the progress, shows the play button, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Despite its name this is true when the title holds text other than the
                        // no_track placeholder, which is the case where the title is blanked.
                        boolean notStopped = statusText != null
                            && !statusText.equals(getString(R.string.no_track));

                        if (notStopped)
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if (POSITION_CHANGED.equals(action))
                {
                    // The time text is updated whether or not a seek bar exists; the bar only when
                    // present. A missing extra counts as position 0.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        String timeText = TimeFormat.format(seekPosition);

                        setTimeText(timeText);
                    }

                    else
                    {
                        int seekPosition = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);

                        String timeText = TimeFormat.format(seekPosition);

                        setTimeText(timeText);
                    }
                }

                else if (NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    // Empty text becomes the no_track placeholder. Text arriving while the service
                    // is stopped is replaced by an empty title unless the title already shows
                    // no_track.
                    String playingTrack = intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");

                    if (playingTrack == null || playingTrack.length() == 0)
                    {
                        playingTrack = getString(R.string.no_track);
                    }

                    else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            playingTrack = "";
                        }
                    }

                    setTrackTitle(playingTrack);
                }

                else if (TRACK_CHANGED.equals(action))
                {}

                else if (ERROR.equals(action))
                {
                    // A service error message replaces the title; a null message leaves the title
                    // unchanged.
                    String error = intent.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");

                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether any entry
     * changed. With a service it clears stale downloaded flags, requests queued downloads when
     * auto-download is on, sets playing or streaming entries that are not the current track to
     * STOPPED, and marks the current track's entry from the player state. Without a service it
     * only clears stale downloaded flags.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio225258 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean keepDownloaded = CachePreferences.isCacheEnabled();

                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, the current item is AudioItem.empty();
                    // every check that uses isCurrentTrack is combined with isCurrentPlaylist, so
                    // its value does not matter then.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so onStop's cancel(true) stops
                        // the loop between items.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem thisItem = activity.playlist.getItem(i);

                        if (thisItem != null)
                        {
                            String uri = thisItem.uri;

                            boolean isCurrentTrack = thisItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag survives only when keeping downloads is
                                // enabled and the file is still on disk. Example: keeping enabled
                                // but file deleted clears the flag; keeping disabled clears it
                                // even when the file exists.
                                if (cacheItem.downloaded && !(keepDownloaded && activity.isFileCached(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);

                                    changed = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.status;

                                // A queued item is requested only if downloadable and not a
                                // stream, and the request has autoplay off.
                                if (autoDownload && itemStatus == CacheItem.Status.QUEUED)
                                {
                                    if (thisItem.isDownloadable() && !thisItem.type.isStream())
                                    {
                                        activity.audioCacheService.requestDownload(thisItem.uri, false, false);
                                    }
                                }

                                else if ((itemStatus == CacheItem.Status.PLAYING
                                        || itemStatus == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);

                                    changed = true;
                                }
                            }

                            // Only the current track of this list is marked: STREAMING or PLAYING
                            // by how the service plays it, PAUSED when paused; a stopped service
                            // marks nothing here.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);

                                        changed = true;
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);

                                        changed = true;
                                    }
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without a service no play status can be known, so only the downloaded flags
                    // are checked.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem thisItem = activity.playlist.getItem(i);

                        if (thisItem != null)
                        {
                            String uri = thisItem.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepDownloaded && activity.isFileCached(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);

                                changed = true;
                            }
                        }
                    }
                }
            }

            else
            {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boolean, which is boxed, so the cast to Boolean holds on
            // every path.
            Boolean dataChanged = (Boolean) result;

            // A cancelled run or a pass with no change leaves the list alone; otherwise the whole
            // list redraws to show the new cache states.
            if (!isCancelled() && dataChanged
                && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
