/*
 * Shows a list of radio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, keeping both in step with the Playlist it holds. onStart
 * binds both services and registers three broadcast receivers; onStop undoes all of this. Player
 * broadcasts for state, position and now-playing text update the title, time text, seek bar and
 * play/pause buttons. Playlist-manager broadcasts swap in a loaded or expanded Playlist, which is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved
 * through Radio225256_PlaylistManager intents. Context-menu actions set a track as ringtone,
 * notification or alarm after permission checks, share it, manage its download, or open a
 * track-info dialog filled by a background task. Shuffle and repeat choices are also written to
 * shared preferences, and currentShuffleMode reads the stored shuffle mode back.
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
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the adapter's select and context
 * listener, so every row and button event routes back into this activity.
 */
public class Radio225256 extends AndromoActivity implements View.OnClickListener,
														    TrackListAdapter.OnTrackClickListener,
														    TrackListAdapter.OnTrackContextListener {
	/**
	 * The three receivers are non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart keep each one from being registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The trackInfo fields hold what info dialog 2 displays; they are written by the fetch
	 * callbacks, saved in onSaveInstanceState and restored in onCreate.
	 */
	String trackInfoTitle;
	/**
	 * The item whose info is being fetched. It is non-null while progress dialog 3 runs and is
	 * saved as a parcelable, so onCreate can tell that a fetch was under way when the activity was
	 * rebuilt.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The last stream URL whose status fetch failed as NOT_A_STATUS_PAGE or UNREACHABLE;
	 * isNewBadHtml compares against it so that URL is not fetched again. It is written from the
	 * MetadataTask error callback.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist resources must be expanded by the playlist manager rather than built
	 * in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
	 * onStop unbinds on serviceBinding, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the return value of bindService, then true again on connection; onStop unbinds only
	 * when it is set.
	 */
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean blinkOn = false;
	protected RecyclerView recyclerView;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * When true, the first service connection or list refresh starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so it
	 * survives recreation.
	 */
	private String statusText;
	private View trackInfoView;
	boolean showingTrackInfo;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Built with the constructing thread's looper, which for an activity is the main thread; task
	 * callbacks post through it before touching dialogs and fields shown on screen.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask syncTask;
	/**
	 * -1 means nothing pending. pendingRequestCode holds 1, 2 or 3 (ringtone, notification,
	 * alarm); pendingTrackIndex holds the playlist position of the track.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheIndex;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 until onCreate resolves it; the share fallbacks pass it to ColorResolver.
	 */
	int shareAppId = -1;
	TrackInfoTask trackInfoTask;
	/**
	 * Refreshed in every onStart from PodcastPreferences.
	 */
	private PlaybackType playbackType = PlaybackType.STREAM;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * ARGB white at alpha 0xDF (223 of 255) until applyToolbarColor replaces it from the theme or
	 * the toolbar swatch.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int rotation = -1;

	/**
	 * Refreshes the title, time text and buttons only while the service holds this activity's
	 * playlist. A position of -1 from the service means none and is shown as 0:00. While audio
	 * plays it schedules timeUpdater one second later, and timeUpdater keeps rescheduling itself.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when the view has not been looked up yet; playTrack and
				// onStop null trackTitleView to force this, so broadcasts own the title the rest
				// of the time.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				// Polling starts only while playing; a paused or stopped service leaves the time
				// text still.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(timeUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Receives the player service. The binder's serviceRef gives the AudioService instance, after
	 * which the UI is brought up to date and a paused state restarts the blinking time.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Adopts playlists in two cases: if the service has none or an empty one it is handed
			// ours; if it already holds the same playlist, ours is replaced by the service's
			// instance so both share one current index and state. A different playlist in the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 3 is the value this activity passes on every play request and
					// bind intent, so the service treats the request as coming from this screen.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(pl)) {
					playlist = pl;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The adapter must see the adopted instance, otherwise rows would show the old
					// object's current-track marker.
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				// Deferred start of track 0, requested while the service was not yet bound.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays referenced until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service and immediately queues loading of this activity's own cache data
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.queueLoad("Radio225256_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache index belongs to the connected service, so it is dropped with the
			// connection.
			cacheIndex = null;
		}
	};

	/**
	 * Looks the view up lazily and does nothing when the current layout has no time_current view.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Each run flips the time text between visible and invisible; it is started while paused so
	 * the time flashes, and stopped with the view forced visible on other states.
	 */
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second while audio plays and stops rescheduling as soon as
	 * isPlaying is false. It posts on the seek bar when one exists and on the time view otherwise.
	 */
	private Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means none; the text shows 0:00 in that case.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(timeUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Title and type strings reported to the base class for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio225256_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than being fixed in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared static checker with the
		// "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsThenSet. The result code is not used; canWriteSettings is checked again
	 * instead. When it now passes, the stored sound request continues; otherwise the pending
	 * request is dropped. super always sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both pending values must still be set; a cancelled permission dialog leaves
					// them at -1 and nothing continues.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSetAsSound(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop are sent to the service as start intents;
	 * previous and next go to the service only while it plays our playlist, and otherwise just
	 * move the playlist's own cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given our playlist before the play intent, so play always
					// targets this list even if the service held another.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceAction = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Plays from the playlist's current index, or 0 when there is no playlist.
					serviceAction.putExtra("com.belvelix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceAction.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
					startService(serviceAction);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceAction = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceAction);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceAction = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceAction);
				}
			} else if (id == R.id.prev) {
				// isPlaylistPlaying implies audioService is non-null, so the service action is
				// safe to build here.
				if (isPlaylistPlaying()) {
					Intent serviceAction = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceAction);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceAction = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceAction);
				} else if (playlist != null) {
					playlist.next(Playlist.MoveReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Each toggle persists the new mode and shows a short toast with the new state.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist is treated as OFF, so the first tap asks for ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions come from rows with no adapter position and are ignored.
		if (position >= 0) {
			playTrack(position);

		}
	}

	/**
	 * The item id carries the playlist position and the group id the action. Groups 1 to 4 and 6
	 * are added in onTrackContextMenu; the others are handled here too. Unhandled groups go
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		// -1 means the menu item was not built for a track, so no group is handled here and the
		// item goes to super.
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Each sound group first needs permission to change system settings. If writable,
				// the storage-permission check follows at once; otherwise the write-settings
				// screen is offered and the flow resumes in onActivityResult with code 50. A
				// disabled option still marks the item handled.
				case 1:
					processed = true;
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestSetAsSound(1, position);
						} else {
							requestWriteSettingsThenSet(1, position);
						}
					}
					break;
				case 2:
					processed = true;
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSetAsSound(2, position);
						} else {
							requestWriteSettingsThenSet(2, position);
						}
					}
					break;
				case 3:
					processed = true;
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSetAsSound(3, position);
						} else {
							requestWriteSettingsThenSet(3, position);
						}
					}
					break;
				case 4:
					processed = true;
					// Shares the chosen row as plain text built by buildNowPlayingText; a missing
					// playlist or item shows an error toast and nothing is sent.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, shareAppId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					break;
				// Queues a download of the row that plays once finished. Only downloadable items
				// that are not streams qualify; without a bound cache service the same request
				// goes as a DOWNLOAD intent that starts the service.
				case 11:
					processed = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.belvelix.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}

							}
						}
					}
					break;
				// Same as the previous group but with autoplay off.
				case 12:
					processed = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.belvelix.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.belvelix.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; with no binding the request is
				// dropped.
				case 13:
					processed = true;
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deletes the cached file, through the bound service when available and by a
				// DELETE intent otherwise.
				case 19:
					processed = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.belvelix.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.belvelix.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Stores the item and opens progress dialog 3; onPrepareDialog reads
				// pendingTrackItem and starts the matching fetch.
				case 6:
					processed = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;

							showDialog(3);
						}
					}
					break;
				case 14:
					processed = true;
					playTrack(position);


					break;
				case 15:
					processed = true;
					playTrack(position);


					break;
				case 16:
					processed = true;
					// Pause and stop act only when the row is the service's current track in this
					// same playlist; any other row is ignored.
					if (audioService != null && playlist != null) {
						boolean isSet = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isSet) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case 17:
					processed = true;
					if (audioService != null && playlist != null) {
						boolean isSet = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isSet) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				// For the service's current track, playback is reset and the cache priority set to
				// 0; for any other row only the priority is set, which needs the cache service.
				// The rows redraw when either happened. For example, a non-current row with no
				// cache service bound changes nothing and skips the redraw.
				case 18:
					processed = true;
					if (audioService != null && playlist != null) {
						boolean isSet = false;

						isSet = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isSet) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setPriority(playlist.getUri(position), 0);
							}
							isSet = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setPriority(playlist.getUri(position), 0);
								isSet = true;
							}
						}

						if (isSet) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
			}
		}
		// Unhandled groups and the -1 case fall through to super.
		if (!processed) {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	/**
	 * Inflates the controls into the stub, wires the buttons, sets up the list, restores saved
	 * state and then builds or requests the playlist. Building happens here for fixed playlists,
	 * while expandable ones arrive later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio225256_activity_title);

		// setInflatedId with NO_ID keeps the root id from the inflated layout. A failed inflate
		// hides the stub so no empty space remains.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; recreation keeps the -1 check false after the first pass within the
		// same instance.
		if (shareAppId == -1) {
			shareAppId = ColorResolver.resolve(this);
		}

		// True when a track-info fetch or dialog was under way before recreation; the playlist is
		// then loaded with a max age of 0 instead of one day.
		boolean needToTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState, including the exact spelling
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needToTrackInfo = true;
			} else {
				needToTrackInfo = needToTrackInfo || showingTrackInfo;
			}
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = false;
		// When the playlist manager is idle, an expandable playlist is requested from it and a
		// fixed one is built here from the resource arrays. When it is busy, the result arrives by
		// broadcast, so only the flags are worked out (on first creation) and the spinner is shown
		// during expansion.
		if (!Radio225256_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio225256_track_types,
					R.array.Radio225256_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 60*60*24*1000 = 86,400,000 ms, one day, as the largest age of a saved playlist
				// that may be reused.
				loadPlaylist(!showingTrackInfo && !needToTrackInfo ? 60*60*24*1000 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio225256/radio_playlist_775754_700909_225256";
				Playlist.PlaylistExpander builder = expander
						.withResources(this, R.array.Radio225256_track_files,
								R.array.Radio225256_track_titles,
								R.array.Radio225256_track_descriptions,
								R.array.Radio225256_track_types);
				// Fixed playlists start with automatic advance, repeat OFF and the stored or
				// current shuffle mode.
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio225256_track_types, R.array.Radio225256_track_files);
			}
			if (Radio225256_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// White tells applyToolbarColor to take its colour from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Dialog 3 is a cancellable spinner whose cancel aborts the running info task. Dialog 2 is the
	 * info dialog built on trackInfoView, which onPrepareDialog fills; OK and cancel both clear
	 * showingTrackInfo, the flag onSaveInstanceState and onPrepareDialog consult.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Nothing is cleaned up when no task is running, so the dialog stays open
						// in that case.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is either forced into the toolbar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier is applied now
	 * that the item exists. The final call is the base class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the info task and the blinker and drops the service reference; unbinding was done in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;
	}

	/**
	 * Menu actions. Shuffle items leave actioned false, so super also receives them; every other
	 * handled item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actioned = false;
		switch (item.getItemId()) {
			// This screen always reports that there is no current track to jump to.
			case R.id.goto_current_track:
				actioned = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				actioned = true;
				// Stores the scroll position before expanding so the rebuilt list can scroll back.
				savePosition();
				expandPlaylist();


				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actioned = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actioned = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actioned = true;
				}
				break;
			case R.id.share:
				// Share text comes from the service's current track when one exists: listening_to
				// with the now-playing title, then the item's URI if shareable. Otherwise the
				// playlist's current item is used, and an empty result falls back to listening_to
				// with the app name value.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem current = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(current);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							ColorResolver.resolve(this, shareAppId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				actioned = true;

				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceAction = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceAction);
				}
				actioned = true;
				break;
		}

		return actioned || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause so refreshList can restore
		// the scroll later.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields: the title shows a placeholder when empty, and
	 * each of the artist, album, year, status and description sections hides its heading, divider
	 * and text when its value is empty. Dialog 3 starts the fetch for pendingTrackItem: a stream
	 * uses MetadataTask, an asset file uses FileInfoTask and other items use RemoteTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					View view;
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Heading, divider and text are shown or hidden together so an empty field
					// leaves no stray heading.
					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog lays out; scrolling
							// before layout would have no height to scroll into.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// A null item here means the fetch cannot start, so the final branch posts a toast and
			// closes the spinner.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isStream()) {
					// A URL that failed last time is not fetched again; the dialog opens with an
					// empty status instead.
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onStatus(final ShoutcastStatus status) {
								showTrackInfo(audioItem, status);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only the two errors that mean the URL is no status page or
								// cannot be reached mark it as bad; other errors allow a retry
								// later.
								switch (errorCode) {
									case MetadataTask.NOT_A_STATUS_PAGE:
									case MetadataTask.UNREACHABLE:
										lastBadHtml = url;
										break;
									default:
										break;
								}
								showTrackInfo(audioItem, ShoutcastStatus.empty());
							}
						};
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackDetails details) {
							// Closes the spinner and opens dialog 2. A null details result leaves
							// artist, album and year empty, so their sections are hidden.
							removeDialog(3);
							pendingTrackItem = null;
							trackInfoTitle = audioItem.title;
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
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					if (audioItem.isAsset()) {
						final FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						try {
							AssetFileDescriptor fd;
							String uri = audioItem.uri;
							String folder = playlist.folder;
							// Assets live under the playlist folder when one is set; for example
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							fd = getAssets().openFd(uri);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										pendingTrackItem = null;
										trackInfoTask = null;
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio225256.this, R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 come from requestSetAsSound; pendingTrackIndex holds the track position.
		// Pending state is cleared for every code, including those passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Builds the long-press menu for a row. Each item carries the row position as its item id and
	 * the action as its group id, so onContextItemSelected can recover both. The ringtone option
	 * appears only on devices with telephony, and track info only when the row has an item.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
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

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to this screen an expandable playlist is expanded again if the manager last
		// expanded it, or reloaded with a one-day max age if it was saved.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio225256_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as being retained through a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is captured only while the info
	 * dialog shows and its scroll view exists; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player once (guarded by both bind flags) and the cache service, registers the
		// three receivers, then refreshes the UI. audioService may still be null at this point, in
		// which case the refresh happens on connection instead.
		super.onStart();

		playbackType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 3, the same extras the
			// service receives from play requests.
			Intent intent = new Intent("com.belvelix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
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
			IntentFilter intentFilter = new IntentFilter(
					"com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belvelix.Radio225256.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, intentFilter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the sync task, unbinds both services and unregisters the receivers.
		super.onStop();
		if (playlistExpandable && !Radio225256_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection has not arrived yet.
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Cached views are dropped so the next start looks them up again and updateNowPlayingUi
		// resets the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With white, the colour is read from the toolbar_theme attribute, and the previous themeColor
	 * stays if the attribute does not resolve; any other value is used directly. tintColor takes
	 * the theme's colour with themeColor as default. Play, pause and stop are tinted with SRC_IN,
	 * and the title and time text recoloured.
	 */
	private void applyToolbarColor(int tintColor) {
		if (tintColor == Color.WHITE) {
			int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				themeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, resourceId));
			}
		} else {
			themeColor = tintColor;
		}
		this.tintColor = themeColor;
		int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			this.tintColor = ThemeUtils.getColorOrDefault(
					ThemeUtils.resolveTheme(this, resourceId), themeColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		boolean write = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			write = Settings.System.canWrite(this);
		}
		return write;
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", followed by a space and the URI when it is shareable. With no
	 * title only the URI is used. The result is always wrapped in listening_to, and a null item
	 * wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Stores the pending request, then asks before opening the system write-settings screen for
	 * this package. OK launches it with request code 50; cancel, back or any other button clears
	 * the pending request.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Saves the first fully visible row, storing 0 when no row is fully visible (-1), plus the
	 * playlist's player state and current index. commit writes before returning.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition;
			firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Applies the repeat mode to the service and the playlist, then persists it. Menu paths pass a
	 * null message, so only button presses show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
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
	 * Reuses one Toast so rapid taps replace its text instead of queueing more toasts.
	 */
	private void showToast(String message) {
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
	 * Updates both our playlist and the service's, which may be a different playlist, then
	 * persists the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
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
	 * Loaded and expanded playlists take their repeat mode from here, so they start at OFF.
	 */
	private static Playlist.RepeatMode playbackRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Order of precedence: the stored preference, then the playlist, then the service, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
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

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
	 * the row saved by savePosition. A pending needsRefresh starts track 0 only when the service
	 * is stopped, or when it is paused on a different playlist; the && binds tighter than ||.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio225256));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			int firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				firstVisiblePosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean isSet2 = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSet2) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * The manager receives the file name and the largest acceptable age; onCreate passes 0 while a
	 * track-info dialog is involved and one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent serviceAction = new Intent("com.belvelix.Radio225256.PlaylistManager.action.LOAD", null, this,
				Radio225256_PlaylistManager.class);
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.FILENAME",
				"Radio225256_playlist.json");
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(serviceAction);
	}

	private void savePlaylist() {
		Intent serviceAction = new Intent("com.belvelix.Radio225256.PlaylistManager.action.SAVE", null, this,
				Radio225256_PlaylistManager.class);
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.FILENAME",
				"Radio225256_playlist.json");
		// The playlist is handed over through the manager's static slot before the intent is sent,
		// since the intent carries only the file name.
		Radio225256_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceAction);
	}

	/**
	 * Seeds the manager with an empty playlist built from the same path and modes as a fixed
	 * playlist, sends the four resource-array ids and the file name, and asks it to save once
	 * expanded. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent serviceAction = new Intent("com.belvelix.Radio225256.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio225256_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio225256/radio_playlist_775754_700909_225256";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio225256_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225256_track_files);
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225256_track_titles);
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio225256_track_descriptions);
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio225256_track_types);
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.FILENAME",
				"Radio225256_playlist.json");
		serviceAction.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceAction);
		showRefreshAction();
	}

	// Hands the reloaded playlist to the service, keeping its current track when it is the same playlist.
	private void mergeWithCurrentPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's playlist does not match ours, the new playlist is handed over
				// only if it is the same as the service's. The current index is then recovered
				// from the service's current item, first by item and then by URI. For example,
				// service index -1 with the current item found at 2 in the new list sets index 2.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new playlist reports what the service is
				// actually doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the UI thread. A
	 * non-empty status appends the song title after a blank line and fills the status text with
	 * online state, listeners, peak, maximum and bitrate, one per line; an empty status leaves
	 * that section blank.
	 */
	private void showTrackInfo(AudioItem audioItem, ShoutcastStatus status) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final ShoutcastStatus shoutcastStatus = status;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String newLineMark;
					newLineMark = System.getProperty("line.separator");
					// empty() is compared by identity, so only the exact instance the callbacks
					// pass counts as no status.
					if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
						String name = shoutcastStatus.getSongTitle();
						if (name.length() > 0) {
							trackInfoTitle = audioItem.title;
							trackInfoTitle += newLineMark + newLineMark + name;
						} else {
							trackInfoTitle = audioItem.title;
						}
						int listeners = shoutcastStatus.currentListeners;
						int maxListeners = shoutcastStatus.maxListeners;
						int peakListeners = shoutcastStatus.peakListeners;
						int bitrate = shoutcastStatus.bitrate;
						int uniqueListeners = shoutcastStatus.uniqueListeners;
						boolean streamOnline = shoutcastStatus.online != 0;
						trackInfoShoutcast = (streamOnline ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newLineMark
								+ getString(R.string.metadata_current_listeners, listeners,
										uniqueListeners)
								+ newLineMark
								+ getString(R.string.metadata_peak_listeners, peakListeners)
								+ newLineMark
								+ getString(R.string.metadata_max_listeners, maxListeners)
								+ newLineMark
								+ getString(R.string.metadata_bitrate, bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Requires mounted external storage and a valid playlist item. Streams are refused, and
	 * ringtones are refused on devices without telephony. Otherwise the item, its folder and the
	 * RingtoneManager type go to SetRingtoneService, whose result arrives through
	 * SetRingtoneReceiver.
	 */
	private void setTrackAs(int position, final int soundType) {
		boolean canAccessExternalStorage;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			canAccessExternalStorage = true;
		} else {
			canAccessExternalStorage = false;
		}
		if (canAccessExternalStorage) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is stored even when no title view exists, so onSaveInstanceState still has the
	 * text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the current index even when playback cannot start. Playback needs both an adapter item
	 * at that position and a service. Clearing trackTitleView makes updateNowPlayingUi set the
	 * title again. Without a completed binding, the play intent itself is used to bind, so the UI
	 * refresh happens on connection.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceAction = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceAction.putExtra("com.belvelix.extra.TRACK_INDEX", position);
			startService(serviceAction);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceAction, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause replaces play only while audio plays and the service holds our playlist.
		boolean showPause = playing;
		showPause = showPause && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before the options menu exists the request is remembered in startProgressWhenReady, and
	 * onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True when the service holds this same playlist, whether or not audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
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
	 * Codes 1, 2 and 3 stand for ringtone, notification and alarm. Without WRITE_EXTERNAL_STORAGE
	 * the permission is requested, after an explanation dialog when the platform asks for one, and
	 * the result continues in onRequestPermissionsResult with the same code. With permission the
	 * sound is set at once and the pending state cleared.
	 */
	private void requestSetAsSound(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Radio225256.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio225256.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean isNewBadHtml(String html) {
		// A null URL counts as not new, so no fetch starts and the dialog shows an empty status.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean hasTelephony() {
		TelephonyManager tm;
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a device with telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with repeat
	 * OFF and the current shuffle mode, merge it with the service's playlist and redraw the list.
	 * LOADED also saves it back and restores the UI and blinker, while EXPANDED hides the spinner.
	 * NOT_LOADED triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			if ("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it asks whether the service had no
				// playlist or the one this activity held until now; only then is the service
				// switched to the new one.
				boolean isSet = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				repeatMode = playbackRepeatModeOff();
				shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio225256_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithCurrentPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belvelix.Radio225256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSet = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				repeatMode = playbackRepeatModeOff();
				shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio225256_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithCurrentPlaylist(playlist);
					refreshList();
					if (isSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.belvelix.Radio225256.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.belvelix.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus or valueOf throws; only
					// ERROR_EXPANDING is acted on, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every player broadcast unless the service holds our playlist, so another
			// screen's playback never changes this UI.
			final String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.belvelix.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.belvelix.extra.STATE");
					intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);
					// The STATE extra must be non-null and name a State; valueOf throws
					// otherwise.
					switch (AudioService.State.valueOf(state)) {
						// Preparing already shows the pause button and resets the time, before any
						// audio plays.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused leaves the time text visible and starts it blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						// Stopped resets the seek bar and time and blanks the title, unless the
						// title already shows the no_track placeholder.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					// Rows are redrawn after every state change so the playing marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.belvelix.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						int position = intent.getIntExtra("com.belvelix.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. While stopped, incoming text is blanked unless
					// the title already shows no_track, so a stopped player shows no stale track
					// name.
					String text = intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.State.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.belvelix.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.belvelix.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves it unchanged.
					String text = intent.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread to reconcile cache records with files on disk and with the player
	 * state, returning whether anything changed; onPostExecute redraws the list when it did.
	 * isCancelled is checked once per item so a cancel stops the loop between items.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean hasChanged = false;
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoLoadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					// The current item comes from the service only when it plays this playlist;
					// otherwise AudioItem.empty() is used, which no row is expected to match.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem
							.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentItem);
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// An entry marked downloaded is reset when caching is off, its URI is
							// empty, or the target file is gone.
							if (cacheItem.downloaded) {
								boolean isReady = cacheEnabled && audioCacheService != null && uri != null
										&& uri.length() > 0
										&& new File(audioCacheService.getTargetPath(uri)).exists();
								if (!isReady) {
									audioCacheService.setDownloaded(uri, false);
									hasChanged = true;
								}
							}
							CacheItem.Status status = cacheItem.status;
							// With auto-download on, queued downloadable non-stream items are
							// requested again; an entry marked PLAYING or STREAMING that is not
							// the service's current item is set to STOPPED.
							if (autoLoadEnabled && status == CacheItem.Status.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
									audioCacheService.requestDownload(audioItem.uri, false, false);
								}
							} else if (status == CacheItem.Status.PLAYING
									|| status == CacheItem.Status.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentItem) {
									audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									hasChanged = true;
								}
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED to match
						// the player, which marks it changed on every pass.
						if (isCurrentPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									hasChanged = true;
								} else {
									audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									hasChanged = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								hasChanged = true;
							}
						}
					}
				} else {
					// Without a player service only the downloaded-file check runs.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean isReady = cacheEnabled && audioCacheService != null && uri != null
										&& uri.length() > 0
										&& new File(audioCacheService.getTargetPath(uri)).exists();
								if (!isReady) {
									audioCacheService.setDownloaded(uri, false);
									hasChanged = true;
								}
							}
						}
					}
				}
			}
			return hasChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground; a cancelled task never
			// redraws.
			Boolean hasChanged = (Boolean) result;
			if (!isCancelled() && hasChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the two results from SetRingtoneService, but neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belvelix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belvelix.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
