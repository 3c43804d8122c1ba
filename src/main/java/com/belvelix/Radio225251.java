/*
 * Shows a fixed radio playlist and drives a bound AudioService to play, pause, stop and step
 * through its tracks. It also offers per-track actions: set a track as a ringtone, notification or
 * alarm sound, share it, show track info, and download or delete a cached copy. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Radio225251_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so those fields are live only between
 * the two calls. Playback state reaches the controls through AudioServiceReceiver and the
 * progressUpdater runnable, and both act only while the service holds this activity's playlist.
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

public class Radio225251 extends AndromoActivity
    implements View.OnClickListener,
               TrackListAdapter.OnTrackClickListener,
               TrackListAdapter.OnTrackContextListener
{
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns playback broadcasts from the audio service into control updates. Every action is ignored
   * unless isServicePlayingPlaylist() finds the service holding this activity's playlist, so
   * broadcasts about a playlist started from another screen leave these controls as they are.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String broadcastAction = intent.getAction();
      if (isServicePlayingPlaylist()) {

        if ("com.belvelix.broadcast.STATE_CHANGED".equals(broadcastAction)) {
          String stateStr = intent.getStringExtra("com.belvelix.extra.STATE");
          int playerType = intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);
          // valueOf throws for a name that is not a State constant, so STATE_CHANGED
          // broadcasts must carry the STATE extra with a constant name.
          AudioService.State playerState = AudioService.State.valueOf(stateStr);
          // Each state sets the play/pause toggle, the elapsed-time text and the blink timer. The
          // Paused state makes the elapsed time flash, and every other state stops that flashing
          // and forces the view visible so it is never left hidden halfway through a blink.
          switch (playerState) {
            // updatePlaybackUi refreshes the time and, because the service is playing, schedules
            // progressUpdater again, which had stopped rescheduling itself while playback was
            // paused or stopped.
            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            // A track being prepared has no position yet, so the seek bar and clock are reset to
            // zero while the service's now-playing text is shown at once.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;

            case Stopped:
              // seekBar is cleared in onStop, so it is looked up again here before being reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");

              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // The title is blanked only when it is not already the no-track text. The
              // NOW_PLAYING_TEXT_CHANGED branch uses the same test, so a stopped player keeps
              // showing either that text or an empty line.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            // Only the Paused state starts blinkTimer, whose runnable flips the elapsed-time view
            // between visible and invisible on each tick.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
          }

          // Every row is redrawn after any state change, so the list reflects the new state.
          // recyclerView is assigned in onCreate and is not null-checked here.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if ("com.belvelix.broadcast.POSITION_CHANGED".equals(broadcastAction)) {

          // Both branches format the same SEEK_POSITION extra, which defaults to 0. The seek bar
          // is moved only when it is currently bound, and the time text is always written.
          String strTime;
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);

            strTime = TimeFormat.format(seekPosition);
            setCurrentTimeText(strTime);

          } else {
            int seekPosition = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
            strTime = TimeFormat.format(seekPosition);
            setCurrentTimeText(strTime);
          }

        } else if ("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {

          String nowPlayingText = intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");
          // A missing or empty text falls back to the no-track string. Otherwise, a stopped
          // service whose title is not already that string gets an empty title, which matches the
          // Stopped case above.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);

          } else if (audioService != null &&
                     audioService.getState() == AudioService.State.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);

        } else if ("com.belvelix.broadcast.TRACK_CHANGED".equals(broadcastAction)) {

        } else if ("com.belvelix.broadcast.ERROR".equals(broadcastAction)) {

          String errorMessage = intent.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
          // The error text replaces the title line. A broadcast without the message extra changes
          // nothing.
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Handles replies from Radio225251_PlaylistManager after a load, expand or save request. A
   * playlist that was loaded or expanded is taken from the manager's static current playlist, not
   * from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist, before the field is replaced. The service gets the new
        // list only if it has none or already holds one equal to ours, so a list from another
        // screen keeps playing.
        boolean serviceNeedsPlaylist = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            serviceNeedsPlaylist = true;
          }
        }

        // Repeat is always reset to OFF for a freshly loaded list. Shuffle comes from
        // getPlaylistMode, so the user's stored choice survives a reload.
        Playlist.RepeatMode servicePlaylistRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode servicePlaylistMode = getPlaylistMode();
        Playlist currentPlaylist = Radio225251_PlaylistManager.getCurrentPlaylist();
        // A null current playlist means nothing arrived, and the old playlist, list and service
        // stay untouched.
        if (currentPlaylist != null) {

          playlist = currentPlaylist;
          playlist.repeatMode = servicePlaylistRepeatMode;
          playlist.shuffleMode = servicePlaylistMode;

          // Syncing first lets the service keep its current track index before the adapter is
          // pointed at the new list by updateList.
          syncServicePlaylist(playlist);

          updateList();

          // A loaded list is written back through the manager. This also makes it the manager's
          // current playlist again.
          savePlaylist();
          // serviceNeedsPlaylist can only be true when audioService was non-null above, so the
          // dereference here relies on that earlier check.
          if (serviceNeedsPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // If playback of this list is paused, the elapsed-time flashing restarts, because a
          // fresh list does not carry the blink state over.
          if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.getState() == AudioService.State.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }

      } else if ("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A load that produced nothing falls back to expanding the playlist from its resources.
        // That request in turn answers with PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();

      } else if ("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as PLAYLIST_LOADED, except that saving was already requested with the
        // expand intent and the playback controls are not refreshed. The refresh animation stops
        // whether or not a playlist arrived.
        boolean serviceNeedsPlaylist = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            serviceNeedsPlaylist = true;
          }
        }

        Playlist.RepeatMode servicePlaylistRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode servicePlaylistMode = getPlaylistMode();
        Playlist currentPlaylist = Radio225251_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {

          playlist = currentPlaylist;
          playlist.repeatMode = servicePlaylistRepeatMode;
          playlist.shuffleMode = servicePlaylistMode;

          syncServicePlaylist(playlist);

          updateList();

          if (serviceNeedsPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();

      } else if ("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.belvelix.Radio225251.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.belvelix.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf requires the STATUS extra to be a constant name. Only ERROR_EXPANDING changes
          // anything here: it ends the spinner started by expandPlaylist.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String broadcastAction = intent.getAction();
      if ("com.belvelix.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {

      } else if ("com.belvelix.SetRingtoneService.ERROR".equals(broadcastAction)) {

      }
    }
  }

  /**
   * Reconciles the cache service's entries for every playlist item with the files on disk and with
   * current playback, off the main thread. It returns whether any entry changed so the list can be
   * redrawn. Everything is reached through the radio field, which must be set before execute.
   */
  final class CacheStateTask extends AsyncTask
  {
    Radio225251 radio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean refreshNeeded = false;

      // With no playlist or no bound cache service, nothing is checked and false is returned.
      if (radio.playlist != null && radio.cacheService != null) {
        // Both preferences are read once per run, so changing them mid-run takes effect on the
        // next run.
        boolean keepCacheFiles = CachePreferences.isCacheEnabled();
        boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();
        if (radio.audioService != null) {
          // When another playlist is playing, an empty item stands in for the current track, so no
          // row here is treated as the track being played.
          boolean currentPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          AudioItem currentTrack;
          if (currentPlaylistPlaying) {
            currentTrack = radio.audioService.getCurrentItem();
          } else {
            currentTrack = AudioItem.empty();
          }
          int playlistCount = radio.playlist.size();
          for (int i = 0; i < playlistCount; i++) {
            // Checked per item so that cancel(true) from onStop ends the loop early. The partial
            // result is discarded, because onPostExecute is not called for a cancelled task.
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean sameTrack = audioItem.matches(currentTrack);
              if (radio.cacheService.hasItem(fromUri)) {
                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                if (cacheItem.downloaded) {
                  boolean cachedFileExists = true;
                  // A downloaded entry is demoted when caching is off, when its URI is null or
                  // empty, or when no file exists at the target path. For example, with caching
                  // disabled, every downloaded entry is marked not downloaded.
                  if (!keepCacheFiles || fromUri == null ||
                      fromUri.length() <= 0 ||
                      !(new File(radio.cacheService.getTargetPath(fromUri))).exists())
                  {
                    cachedFileExists = false;
                  }
                  if (!cachedFileExists) {
                    radio.cacheService.setDownloaded(fromUri, false);
                    refreshNeeded = true;
                  }
                }
                CacheItem.Status cacheStatus = cacheItem.status;
                // Queued entries start downloading only when auto-download is on, and only for
                // downloadable items that are not live streams. The two false flags are passed as
                // in the context-menu download action without autoplay.
                if (autoDownloadQueued && cacheStatus == CacheItem.Status.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    radio.cacheService.requestDownload(audioItem.uri, false, false);
                  }
                } else if (cacheStatus == CacheItem.Status.PLAYING ||
                           cacheStatus == CacheItem.Status.STREAMING)
                {
                  // An entry still marked playing or streaming that is no longer the current track
                  // of this playlist is set back to STOPPED.
                  if (!currentPlaylistPlaying || !sameTrack) {
                    radio.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                    refreshNeeded = true;
                  }
                }
              }
              // The current track's status is then set from the service: STREAMING or PLAYING
              // while it plays, PAUSED while paused. This happens even if the cache service had no
              // entry for it before.
              if (currentPlaylistPlaying && sameTrack) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                    refreshNeeded = true;
                  } else {
                    radio.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                    refreshNeeded = true;
                  }
                } else if (radio.audioService.isPaused()) {
                  radio.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                  refreshNeeded = true;
                }
              }
            }
          }

        } else {
          // Without an audio service, only the downloaded-file check runs. Playback statuses are
          // left as they are because there is no player state to compare against.
          int playlistCount = radio.playlist.size();
          for (int i = 0; i < playlistCount; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              if (radio.cacheService.hasItem(fromUri)) {
                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                if (cacheItem.downloaded) {
                  boolean cachedFileExists = true;
                  if (!keepCacheFiles || fromUri == null ||
                      fromUri.length() <= 0 ||
                      !(new File(radio.cacheService.getTargetPath(fromUri))).exists())
                  {
                    cachedFileExists = false;
                  }
                  if (!cachedFileExists) {
                    radio.cacheService.setDownloaded(fromUri, false);
                    refreshNeeded = true;
                  }
                }
              }
            }
          }
        }
      }

      // The boolean is boxed into the Object result that onPostExecute unboxes.
      return refreshNeeded;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      boolean refreshNeeded = (Boolean) result;
      // The adapter is redrawn only for a run that changed something and was not cancelled, and
      // only while the list view exists.
      if (!isCancelled() && refreshNeeded && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * These request codes also serve as the pendingPermissionRequest values and as the case labels
   * in applySoundFromPermission and onRequestPermissionsResult, so the three must stay distinct.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult matches it before retrying
   * the pending sound change.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Dialog ids passed to showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills
   * it in or, for DIALOG_DOWNLOADING_METADATA, starts the background lookup.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_DOWNLOADING_METADATA = 3;

  /**
   * Used as menu group ids, while each menu item's id carries the track index.
   * onContextItemSelected switches on the group and passes the item id on as the index.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_CACHE_DOWNLOAD_PLAY = 11;
  private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_RESUME = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_SET_FOR_STREAMING = 18;
  private static final int CONTEXT_MENU_DELETE_CACHED_COPY = 19;

  /**
   * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
   */
  private static final String LAST_BAD7_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Index file name that the cache service is asked to load every time it binds.
   */
  private static final String CACHE_INDEX_FILENAME = "Radio225251_cache.dat";

  private AudioCacheStore cacheIndex;
  private Playlist playlist;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private View trackInfoView;

  /**
   * Mirrors whatever setTrackTitle last showed. It is saved in the bundle and compared with the
   * no-track string to decide whether a stopped player clears the title.
   */
  private String statusText;
  /**
   * Text for the track-info dialog. It is filled by showTrackInfo or a track-info callback, read
   * by onPrepareDialog and kept across recreation through the bundle.
   */
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
   * knows a lookup was under way, and it is cleared once a result or failure is shown.
   */
  AudioItem pendingTrackItem;
  /**
   * Set from a MetadataTask error callback. isNewErrorHtml compares it with a stream's URI, and
   * when they are equal the Shoutcast lookup is skipped and a plain info dialog is shown.
   */
  volatile String lastErrorHtml;
  /**
   * The running info lookup. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask trackInfoTask;

  protected RecyclerView recyclerView;
  private SeekBar seekBar;

  protected LinearLayoutManager layoutManager;
  /**
   * Display rotation recorded in onCreate. It stays -1 if no display was available.
   */
  private int screenRotation;

  /**
   * The refresh menu item, set only when the menu keeps it. startProgressWhenReady defers the
   * spinner when a refresh starts before the menu exists. needRefreshAction decides whether the
   * refresh item is shown at all.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * -1 means not yet resolved. onCreate replaces it with ColorResolver's value on the first
   * creation only.
   */
  int defaultThemeColor = -1;

  /**
   * The sound change waiting on a permission. -1 in both fields means nothing is pending, and
   * every path that finishes or abandons the request resets them.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private int themeColor;
  private int themeAccentColor;
  private AudioService audioService;

  /**
   * Receives the audio service once bound. It then syncs the playlist in one direction or the
   * other and performs a deferred autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      // The binder holds a reference to the service, and get() may yield null, which is why
      // audioService is null-checked below.
      audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();
      if (audioService != null) {
        if (isServicePlayingPlaylist()) {
          if (audioService.getState() == AudioService.State.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      // If the service already holds an equal, non-empty list, this activity and the adapter adopt
      // the service's instance so both see the same current index and state. Otherwise the service
      // is given this activity's list. Autoplay on the service is switched off in both cases.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A play request that arrived before the service was bound is carried out now, starting at
        // the first track.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared. audioService keeps its last value until onDestroy nulls
      // it.
      serviceBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Receives the cache service and asks it to load its index. The service is used directly by the
   * context menu and by CacheStateTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
      cacheBound = true;

      cacheService.queueLoad(CACHE_INDEX_FILENAME);
    }

    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // cacheService itself is kept, so callers still see a non-null service after a disconnect.
      cacheIndex = null;
    }
  };

  private boolean serviceBound;

  /**
   * True from a bindService call until onStop unbinds. It prevents a second bind while the first
   * is in flight and tells onStop whether unbindService is needed.
   */
  private boolean bindRequested;
  /**
   * The constructor sets which context actions are offered. With these values, only track info and
   * share are added to a row's menu.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareShown;
  /**
   * Set when playback should start once both a playlist and the service exist. updateList and the
   * service connection each consume it.
   */
  private boolean pendingAutoPlay;
  private boolean blinkVisible;
  private BlinkRunnable blinkTimer;

  /**
   * Handler used to post dialog work from task callbacks back to the thread that created the
   * activity.
   */
  private final Handler handler = new Handler();
  private Runnable progressUpdater;
  private CacheStateTask cacheStateTask;
  boolean showingTrackInfo;

  private Toast toast;
  private int toolbarColor;
  private PlaybackType playbackType = PlaybackType.STREAM;
  private boolean playlistExpandable;
  private boolean retainingConfig;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Sets field defaults and creates the blink and progress runnables here, because both capture
   * fields of this instance.
   */
  public Radio225251()
  {
    toast = null;

    themeColor = 0xDFFFFFFF;
    themeAccentColor = 0xDFFFFFFF;

    serviceBound = false;
    bindRequested = false;

    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareShown = true;

    blinkVisible = false;

    // Toggles the elapsed time display while playback is paused.
    blinkTimer = new BlinkRunnable(new Runnable()
    {
      public final void run()
      {
        if (currentTimeView != null) {
          // Each tick shows the view if it was hidden and hides it if it was shown, so successive
          // ticks make the elapsed time flash while paused.
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });

    // Refreshes the seek bar and clock once and reschedules itself one second later only while the
    // service is playing. After a pause or stop it stays idle until updatePlaybackUi posts it
    // again.
    progressUpdater = new Runnable()
    {
      public final void run()
      {
        if (audioService != null) {
          if (seekBar != null) {
            int currentPosition = audioService.getPosition();
            // A position of -1 shows 0:00 instead of a formatted time.
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
              seekBar.setProgress(currentPosition);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          } else {
            // Without a seek bar, the update is posted on currentTimeView instead.
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
              setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              currentTimeView.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };
    pendingAutoPlay = false;
    screenRotation = -1;
  }

  /**
   * Builds the share text for an item. Example: title "Song", album "A", artist "B" and no year
   * give "Song (A, B)". Title "Song" with only artist "B" gives "Song (B)". A shareable URI is
   * appended after a space. An item with no title uses its URI, or an empty string. The result is
   * always wrapped in the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String result = "";
    if (audioItem != null) {
      result = audioItem.title;
      if (result != null && result.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          result += " (";
          if (hasAlbum) {
            result += album;
            if (hasArtist) {
              result += ", " + artist;
            }
            if (hasYear) {
              result += ", " + year;
            }
          } else if (hasArtist) {
            result += artist;
            if (hasYear) {
              result += ", " + year;
            }
          } else if (hasYear) {
            result += year;
          }
          result += ")";
        }
        if (audioItem.hasShareableUri()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += audioItem.uri;
        }
      } else {
        result = audioItem.uri;
        if (result == null || result.length() <= 0) {
          result = "";
        }
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Before API 23 (M) there is no write-settings grant to check, so writing is allowed.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Assumes telephony when the manager is unavailable. A phone type of NONE, as on some tablets,
   * means no telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    boolean result = true;
    if (telephonyManager != null) {
      result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * False when either side is null. Otherwise, playlist equality is whatever Playlist.isSameAs
   * decides.
   */
  private boolean isServicePlayingPlaylist()
  {
    boolean result = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      result = playlist.isSameAs(servicePlaylist);
    }
    return result;
  }

  /**
   * Stores the request so later callbacks know what to apply, then checks storage write
   * permission. If it is already granted, the sound is set at once and the pending state cleared.
   * Otherwise the system request, possibly after a rationale dialog, ends in
   * onRequestPermissionsResult with the same code.
   */
  private void applySoundFromPermission(int permissionRequestCode, int audioItemIndex)
  {
    pendingPermissionRequest = permissionRequestCode;
    pendingTrackIndex = audioItemIndex;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission
                          (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale
          (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener permissionRequestListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              // The request reuses pendingPermissionRequest, which still holds the code passed in
              // above.
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions
                (Radio225251.this,
                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                 pendingPermissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request),
                          permissionRequestListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permissionRequestCode);
      }
    } else {
      // A code other than the three sound codes sets nothing but still clears the pending state.
      switch (permissionRequestCode) {
        case PERMISSION_REQUEST_RINGTONE:
          setTrackAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_REQUEST_NOTIFICATION:
          setTrackAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_REQUEST_ALARM:
          setTrackAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is not older than the
   * given age. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    String playlistFileName = "Radio225251_playlist.json";
    Intent expandIntent = new Intent
                          ("com.belvelix.Radio225251.PlaylistManager.action.LOAD",
                           null, this, Radio225251_PlaylistManager.class);
    expandIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", playlistFileName);
    expandIntent.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(expandIntent);
  }

  /**
   * Called from the metadata task's callbacks. The work is posted to the handler so the dialog
   * calls run on the activity's thread. The lookup fields are cleared first so the item is no
   * longer treated as pending.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_DOWNLOADING_METADATA);
          // Without status, or with the empty() value, only the item title is shown, and the
          // Shoutcast section stays hidden because its text is empty.
          if (status == null || status == ShoutcastStatus.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the server is added under the item title after a blank
            // line, for example "Station" then an empty line then "Song".
            if (status.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String serverStatus;
            // Any non-zero online value counts as online.
            if (status.online != 0) {
              serverStatus = getString(R.string.metadata_status_online);
            } else {
              serverStatus = getString(R.string.metadata_status_offline);
            }
            // One line each for server status, current/unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator.
            trackInfoShoutcast = serverStatus + lineSeparator
                                 + getString(R.string.metadata_current_listeners,
                                             status.currentListeners, status.uniqueListeners) + lineSeparator
                                 + getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator
                                 + getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator
                                 + getString(R.string.metadata_bitrate, status.bitrate);
          }
          // Streams have no artist, album or year here, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to both this activity's list and the service's list. They may be
   * different objects, for example right after a load before syncing. The mode is stored as the
   * enum name that getPlaylistMode reads back. An empty or null message shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    // Stored in the shared "com.belvelix.AudioActivity" preferences file, not in this activity's own
    // preferences.
    SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat goes to the service through setRepeatMode, while the local playlist's field is set
   * directly. The name is persisted under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service list matches the current field, the new list is handed over without
        // touching its index. If it matches neither, the method returns and the service keeps
        // playing its own list.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the item the service reports as
          // current. Otherwise that item is looked up in the new list, first with indexOf and then
          // by URI. With no current item, the index becomes -1.
          if (serviceCurrentIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem()))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              serviceCurrentIndex = newPlaylist.indexOf(currentTrack);
              if (serviceCurrentIndex == -1) {
                serviceCurrentIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              serviceCurrentIndex = -1;
            }
          }
          // An index that is not valid for the new list, including -1, leaves the new list's own
          // current index in place.
          if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
            newPlaylist.setCurrentIndex(serviceCurrentIndex);
          }
        }
        // Carrying the service's player state over lets the adapter and savePosition see playing
        // or paused for the new list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. Cancelling the
   * dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).
        setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean serviceOn)
  {
    // Pause replaces play only when the caller says playback is on and the service holds this
    // list. Otherwise play is shown.
    serviceOn = serviceOn && isServicePlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (serviceOn) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (serviceOn) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Null input counts as not new, so the metadata branch falls back to a plain info dialog for
   * streams without a URI.
   */
  private boolean isNewErrorHtml(String errorHtml)
  {
    return errorHtml != null && !errorHtml.equals(lastErrorHtml);
  }

  /**
   * One Toast is reused, so a new message replaces the text of one still showing instead of
   * queueing behind it.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Stores the pending request, then offers the system screen for modifying system settings. Its
   * result comes back to onActivityResult, which retries applySoundFromPermission if writing is
   * now allowed. Declining or cancelling clears the pending state.
   */
  private void requestWriteSettingsPermission(int permissionRequestCode, int audioItemIndex)
  {
    pendingPermissionRequest = permissionRequestCode;
    pendingTrackIndex = audioItemIndex;

    DialogInterface.OnClickListener permissionRequestListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent
                                    (Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.belvelix"));
            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      permissionRequestListener, cancelListener);
  }

  /**
   * The time view is looked up on first use, so callers may write before the view has been cached.
   */
  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * -1 means resolve the color from the toolbar theme attribute, and if that attribute is unset
   * the current color is kept. themeAccentColor falls back to themeColor. Play, pause, stop, the
   * title and the time are tinted with themeColor.
   */
  private void applyThemeColors(int themeColorId)
  {
    if (themeColorId == -1) {
      int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (attrId != 0) {
        themeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, attrId));
      }
    } else {
      themeColor = themeColorId;
    }
    themeAccentColor = themeColor;

    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      int themeVal = ThemeUtils.resolveTheme(this, themeId);
      themeAccentColor = ThemeUtils.getColorOrDefault(themeVal, themeColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView statusTextView = (TextView)findViewById(R.id.track_title);
    if (statusTextView != null) {
      statusTextView.setTextColor(themeColor);
    }
    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(themeColor);
    }
    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the index yields an item,
   * the item is not a live stream, and ringtones need telephony. Only then does it send the item,
   * the playlist folder and the sound type to SetRingtoneService. Each failed check shows its own
   * long toast.
   */
  private void setTrackAsSound(int audioItemIndex, int soundType)
  {
    String soundTypeName;
    AudioItem audioItem = null;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        if (playlist.isValidIndex(audioItemIndex)) {
          audioItem = playlist.getItem(audioItemIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isStream()) {
            soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName),
                           Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", audioItem);
              setRingtoneIntent.putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(setRingtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      soundTypeName = getSoundTypeName(soundType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Keeps statusText equal to the shown title so it can be saved and compared with the no-track
   * string.
   */
  private void setTrackTitle(String titleText)
  {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Selects the track, reads it from the adapter and, if the service exists, sends a play intent
   * carrying the index. Nothing happens without a valid item or a service, so the pendingAutoPlay
   * path needs the service bound first.
   */
  private void playTrack(int itemIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(itemIndex);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.belvelix.extra.TRACK_INDEX", itemIndex);
        startService(playIntent);
        // Clearing the cached view makes updatePlaybackUi read the service's now-playing text
        // again, because it only sets the title when trackTitleView is null.
        trackTitleView = null;

        // When not bound, the same play intent is used to bind. onServiceConnected will then
        // refresh the controls.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  private String getSoundTypeName(int soundType)
  {
    String soundTypeName;

    // Only the three RingtoneManager types are named. Any other type throws
    // IllegalArgumentException.
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return soundTypeName;
  }

  /**
   * Builds a playlist with this screen's path and modes and stores it as the manager's current
   * playlist. It then asks the manager to expand it from the four track resource arrays and save
   * the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * broadcast arrives.
   */
  private void expandPlaylist()
  {
    Intent arrayIntent = new Intent
                         ("com.belvelix.Radio225251.PlaylistManager.action.EXPAND",
                          null, getApplicationContext(), Radio225251_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio225251/radio_playlist_775754_700909_225251";
    expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = getClass().getName();
    Playlist newPlaylist = expander.build();
    Radio225251_PlaylistManager.setCurrentPlaylist(newPlaylist);
    arrayIntent.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225251_track_files);
    arrayIntent.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225251_track_titles);
    arrayIntent.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Radio225251_track_descriptions);
    arrayIntent.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225251_track_types);
    String playlistFileName = "Radio225251_playlist.json";
    arrayIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", playlistFileName);
    arrayIntent.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(arrayIntent);
    startRefreshAnimation();
  }

  private void updateList()
  {
    if (recyclerView != null) {
      // The adapter is created once, with this activity as click and context listener. Later calls
      // only swap its playlist.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                                                     R.layout.audio_list_row_radio225251));
      } else {
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // Restores the scroll position saved by savePosition, defaulting to the top.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (pendingAutoPlay) {
        if (playlist != null && audioService != null) {
          boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
          // Autoplay starts the first track only if the service is stopped, or is paused on a
          // different list, so an ongoing session is not interrupted. The flag stays set when the
          // playlist or service is missing, and onServiceConnected then consumes it.
          if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
            playTrack(0);
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  /**
   * The stored enum name wins. Without one, the local list, then the service, then SEQUENTIAL
   * supply the mode. Example: nothing stored and no playlist yet gives the service's mode, or
   * SEQUENTIAL if unbound. valueOf throws if the stored text is not a constant name.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String storedMode = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  private void savePosition()
  {
    if (layoutManager != null) {
      // -1 comes back when no row is fully visible, for example with an empty list, and is saved
      // as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The player state and current index are saved with the scroll position only when a
            // playlist exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void startRefreshAnimation()
  {
    // Before the options menu exists, the request is remembered and onCreateOptionsMenu starts the
    // spinner once the refresh item is found.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    // Clearing the flag also cancels a spinner that was still waiting for the menu.
    startProgressWhenReady = false;
  }

  /**
   * Refreshes title, time, toggle and progress polling only when the service holds this list. The
   * title is taken from the service only if trackTitleView is null, which is the case after onStop
   * or playTrack cleared it.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null) {
      if (isServicePlayingPlaylist()) {
        if (audioService.hasCurrentTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTimeText(TimeFormat.format(currentPosition));
          } else {
            setCurrentTimeText("0:00");
          }
          // Polling is restarted only while playing. progressUpdater itself then keeps
          // rescheduling once a second.
          if (audioService.isPlaying()) {
            if (currentTimeView != null) {
              currentTimeView.postDelayed(progressUpdater, 1000);
            }
          }
        } else {
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * The current list is set as the manager's current playlist before the SAVE intent is sent,
   * because the manager saves that static playlist rather than anything in the intent.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent
                        ("com.belvelix.Radio225251.PlaylistManager.action.SAVE",
                         null, this, Radio225251_PlaylistManager.class);
    String playlistFileName = "Radio225251_playlist.json";
    saveIntent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME", playlistFileName);
    Radio225251_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  public final void onTrackSelected(int itemIndex)
  {
    // Negative indices, such as a position the adapter could not resolve, are ignored.
    if (itemIndex >= 0) {
      playTrack(itemIndex);
    }
  }

  /**
   * Each added item uses its action as the group and the track index as its id, which is the pair
   * onContextItemSelected decodes. An index outside the list adds nothing, and a null item keeps
   * the generic header and omits track info.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int itemIndex)
  {
    if (playlist != null) {
      if (playlist.isValidIndex(itemIndex)) {
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
          menu.add(CONTEXT_MENU_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(CONTEXT_MENU_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(CONTEXT_MENU_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
      }
    }
  }

  protected String getActivityTitleForAnalytics() 
  {
    return getString(R.string.Radio225251_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    // Parent reachability is delegated to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
  {
    // After the write-settings screen, the pending sound change is retried only if writing is now
    // allowed and both pending values are still set. Otherwise it is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          applySoundFromPermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      // Play sends the playlist's current index, or 0 without a playlist, and hands the service
      // this list first so it plays the track the user sees selected.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.belvelix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service when it holds this list. Otherwise only the local
        // index moves and the rows are redrawn, without starting playback.
        if (isServicePlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        if (isServicePlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        // Toggles between the two shuffle modes, using the stored mode and not only the list's
        // field.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it starts
        // from OFF.
        Playlist.RepeatMode playlistRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (playlistRepeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = false;

    // The item id holds the track index. -1 marks an item not added by onTrackContextMenu, which
    // goes to the superclass.
    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case CONTEXT_MENU_RINGTONE:
          // Sound actions first need the write-settings grant, then storage permission. Each path
          // keeps the index in pendingTrackIndex until it finishes.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              applySoundFromPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              applySoundFromPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_ALARM_SOUND:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              applySoundFromPermission(PERMISSION_REQUEST_ALARM, itemIndex);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_SHARE:
          Intent intent = null;
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                String extraText = buildNowPlayingText(audioItem);
                if (extraText.length() == 0) {
                  extraText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultThemeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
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
          result = true;
          break;

        // Both branches just record the item and open the progress dialog. onPrepareDialog then
        // picks the lookup by item type.
        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioItem.type.isStream()) {
                pendingTrackItem = audioItem;
                showDialog(DIALOG_DOWNLOADING_METADATA);

              } else {
                pendingTrackItem = audioItem;
                showDialog(DIALOG_DOWNLOADING_METADATA);
              }
            }
          }
          result = true;
          break;

        // Downloads go through the bound cache service when present. Otherwise an intent starts
        // AudioCacheService directly, with the autoplay flag matching the bound call's last
        // argument.
        case CONTEXT_MENU_CACHE_DOWNLOAD_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                if (cacheService != null) {
                  cacheService.requestDownload(audioItem.uri, false, true);
                } else {
                  intent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.belvelix.extra.AUTOPLAY", true);
                  startService(intent);
                }
              }
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_CACHE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                if (cacheService != null) {
                  cacheService.requestDownload(audioItem.uri, false, false);
                } else {
                  intent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.belvelix.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_CACHE_CANCEL:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_RESUME:
          playTrack(itemIndex);
          result = true;
          break;

        // Pause and stop are sent only when the service holds this list and the menu's row is its
        // current track. Otherwise they do nothing.
        case CONTEXT_MENU_PAUSE:
          if (audioService != null) {
            boolean currentPlaylistPlaying = false;
            if (playlist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              currentPlaylistPlaying = playlist.isSameAs(servicePlaylist);
              if (currentPlaylistPlaying) {
                currentPlaylistPlaying = playlist.isCurrentIndex(itemIndex);
              }
            }
            if (currentPlaylistPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_STOP:
          if (audioService != null) {
            boolean currentPlaylistPlaying = false;
            if (playlist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              currentPlaylistPlaying = playlist.isSameAs(servicePlaylist);
              if (currentPlaylistPlaying) {
                currentPlaylistPlaying = playlist.isCurrentIndex(itemIndex);
              }
            }
            if (currentPlaylistPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          result = true;
          break;

        case CONTEXT_MENU_SET_FOR_STREAMING:
          if (audioService != null && playlist != null) {
            boolean refreshNeeded;
            // For the row being played, playback is reset as well as its cache priority set to 0.
            // Other rows only get the priority change, and only with a bound cache service.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();

              if (cacheService != null) {
                cacheService.setPriority(playlist.getUri(itemIndex), 0);
              }
              refreshNeeded = true;
            } else if (cacheService != null) {
              cacheService.setPriority(playlist.getUri(itemIndex), 0);
              refreshNeeded = true;
            } else {
              refreshNeeded = false;
            }
            if (refreshNeeded) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;

        // Deletes the cached file through the bound service, or through a DELETE intent to
        // AudioCacheService when unbound.
        case CONTEXT_MENU_DELETE_CACHED_COPY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                intent = new Intent("com.belvelix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          result = true;
          break;

        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Inflates the radio controls into their stub, wires the buttons and the list, restores saved
   * state, then builds or requests the playlist. If the playlist manager is already loading or
   * expanding, no new request is made and the pending broadcast supplies the list.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio225251_activity_title);

    ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlStub != null) {
      musicControlStub.setLayoutResource(R.layout.radio_controls);
      musicControlStub.setInflatedId(View.NO_ID);
      View inflatedView = musicControlStub.inflate();
      if (inflatedView == null) {
        musicControlStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultThemeColor == -1) {
      defaultThemeColor = ColorResolver.resolve(this);
    }
    boolean shouldAutoExpand = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
      // A saved pending item means an info lookup was interrupted by recreation, so the playlist
      // is reloaded with no age allowance.
      pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        shouldAutoExpand = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    pendingAutoPlay = false;
    if (!Radio225251_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio225251_track_types, R.array.Radio225251_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. A pending or open info dialog passes a maximum age of 0
        // instead.
        long maxAgeMilliseconds = 86400000;
        if (showingTrackInfo || shouldAutoExpand) {
          maxAgeMilliseconds = 0;
        }
        loadPlaylist(maxAgeMilliseconds);
      } else {
        // A playlist that is not expandable is built synchronously from the resource arrays and
        // shown at once, without any manager broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio225251/radio_playlist_775754_700909_225251";
        expander = expander.withResources(this, R.array.Radio225251_track_files, R.array.Radio225251_track_titles,
                               R.array.Radio225251_track_descriptions, R.array.Radio225251_track_types);
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        playlist = expander.build();
        updateList();
      }
    } else {
      // On a fresh start the flags cannot come from a bundle, so they are recomputed. A running
      // expansion shows the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio225251_track_types,
                                        R.array.Radio225251_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio225251_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadInto(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Builds each dialog once per id. DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so
   * onPrepareDialog can fill it each time it is shown.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
        dlg = builder.setView(trackInfoView).
              setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).
              setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;

      case DIALOG_DOWNLOADING_METADATA:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dlg = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          // Cancelling the progress dialog cancels the running lookup and forgets the pending
          // item. If no task is running, the cancel changes nothing here.
          public final void onCancel(DialogInterface arg)
          {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_DOWNLOADING_METADATA);
            }
          }
        });
        break;

      default:
        dlg = super.onCreateDialog(id);
    }
    return dlg;
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed starts here.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    // The running lookup is cancelled and the service reference dropped, so later callbacks see no
    // service.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.goto_current_track:
        result = true;
        // This item always answers with a toast and never scrolls.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        result = true;
        savePosition();
        expandPlaylist();
        break;

      case R.id.stop:
        result = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // The share text prefers the service's now-playing text and the current track's shareable
      // URI. Without a current track, it falls back to the playlist's current item via
      // buildNowPlayingText, and finally to listening_to filled with ColorResolver's value.
      case R.id.share:
        String extraText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String statusTitle = audioService.getNowPlayingText();
          if (statusTitle != null && statusTitle.length() > 0 &&
              !statusTitle.equals(getString(R.string.no_track)))
          {
            extraText = getString(R.string.listening_to, statusTitle);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.hasShareableUri()) {
            if (extraText.length() > 0) {
              extraText += " ";
            }
            extraText += track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          extraText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (extraText.length() == 0) {
          extraText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultThemeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        startActivity(shareIntent);
        result = true;
        break;

      // Repeat items count as handled only with a playlist. Otherwise the superclass gets them.
      case R.id.repeat_mode_off:
        result = false;
        if (playlist != null) {
          result = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_all:
        result = false;
        if (playlist != null) {
          result = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.repeat_mode_single:
        result = false;
        if (playlist != null) {
          result = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      // The shuffle items leave result false, so after changing the mode the superclass is also
      // given the item.
      case R.id.shuffle_mode_off:
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  protected void onPause()
  {
    super.onPause();
    // Scroll position and player state are saved on every pause, so updateList can restore them
    // later.
    savePosition();
    retainingConfig = false;
  }

  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Each optional section (artist, album, year, Shoutcast, description) is shown only when its
      // text is non-empty, and its heading, rule and text are hidden together otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the new text is laid out. This restores the
              // offset saved in onSaveInstanceState.
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_DOWNLOADING_METADATA) {
      // Starts the lookup for the pending item: a Shoutcast status query for streams, file
      // metadata for assets, and a remote metadata lookup otherwise. Each result reaches the info
      // dialog through showTrackInfo or the callback.
      final AudioItem item = pendingTrackItem;
      if (item != null) {

        if (item.type.isStream()) {
          // A stream whose URI equals lastErrorHtml skips the query and shows a plain dialog.
          if (isNewErrorHtml(item.uri)) {
            pendingTrackItem = item;

            MetadataTask.Listener listener = new MetadataTask.Listener()
            {
              @Override
              public final void onStatus(ShoutcastStatus result)
              {
                showTrackInfo(item, result);
              }

              @Override
              public final void onError(String errorHtml, int errorCode)
              {
                switch (errorCode) {
                  // Only these two error codes are remembered in lastErrorHtml. Every error still
                  // shows the dialog with no Shoutcast section.
                  case MetadataTask.NOT_A_STATUS_PAGE:
                  case MetadataTask.UNREACHABLE:
                    lastErrorHtml = errorHtml;
                    break;
                }
                showTrackInfo(item, ShoutcastStatus.empty());
              }
            };
            MetadataTask statusTask = new MetadataTask(listener);
            trackInfoTask = statusTask;
            statusTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, ShoutcastStatus.empty());
          }

        } else {
          pendingTrackItem = item;

          TrackInfoCallback trackInfoCb = new TrackInfoCallback()
          {
            @Override
            public final void onTrackInfo(TrackDetails result)
            {
              // The callback fills the dialog fields from the metadata, or blanks artist, album
              // and year when there is none, then swaps the progress dialog for the info dialog.
              removeDialog(DIALOG_DOWNLOADING_METADATA);

              pendingTrackItem = null;
              trackInfoTitle = item.title;
              if (result != null) {
                trackInfoArtist = result.artist;
                trackInfoAlbum = result.album;
                trackInfoYear = result.year;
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
              showDialog(DIALOG_TRACK_INFO);
            }
          };

          if (item.isAsset()) {
            FileInfoTask task = new FileInfoTask(trackInfoCb);
            trackInfoTask = task;
            try {
              String file = item.uri;
              String folder = playlist.folder;
              String assetName;
              // Assets inside a folder are opened as folder + "/" + file, for example "music" and
              // "a.mp3" give "music/a.mp3". A null or empty folder uses the file name alone.
              if (folder != null && !"".equals(folder)) {
                assetName = folder + "/" + file;
              } else {
                assetName = file;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              task.execute(new AssetFileDescriptor[]{afd});

            } catch (IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(DIALOG_DOWNLOADING_METADATA);
                    pendingTrackItem = null;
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
                });
              }
            }
          } else {
            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCb);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else if (handler != null) {
        // With no pending item, for example after the lookup was cancelled, the progress dialog is
        // removed and a toast says the info is unavailable.
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(DIALOG_DOWNLOADING_METADATA);
            Toast.makeText(Radio225251.this, R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean result = super.onPrepareOptionsMenu(menu);

    return result;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        // The pending index is applied only if the first permission was granted. The pending state
        // is cleared afterwards in every case, including denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  protected void onRestart()
  {
    super.onRestart();
    // Returning to an expandable playlist re-runs whatever the manager last finished: an expansion
    // repeats the expand, and a save reloads the file with a 24-hour age limit.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio225251_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change. onPause resets the
    // flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD7_HTML, lastErrorHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the info dialog is open.
    // Otherwise the key is not written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds both services, registers the three receivers, then refreshes the controls. Each step is
   * guarded so that a second onStart before onStop does not repeat it.
   */
  protected void onStart()
  {
    super.onStart();

    // The podcast play mode is re-read on every start.
    playbackType = PodcastPreferences.getPlayMode(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.belvelix.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound records whether bindService succeeded, so a failed bind is retried on the next
      // start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belvelix.broadcast.STATE_CHANGED");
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

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belvelix.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.belvelix.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerAppReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.belvelix.Radio225251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.belvelix.Radio225251.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerAppReceiver(playlistReceiver, intentFilter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache task, unbinds, unregisters and drops the cached views that onStart and later
   * calls look up again.
   */
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio225251_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    if (bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  protected void onToolbarSwatchReady(int backgroundColor, int themeColor)
  {
    // -1 means no background color. Otherwise the control bar takes the toolbar color, and the
    // text and icon tint follow the swatch's theme color.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout playLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (playLayout != null) {
        playLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(themeColor);
  }

  protected void onUserLeaveHint()
  {
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
}
