/*
 * Drives a radio-style track list screen: it builds or loads a playlist, shows it in a
 * RecyclerView, and turns play, pause, stop, previous and next into intents for the bound
 * AudioService. Three broadcast receivers are registered in onStart and unregistered in onStop.
 * They carry playback state, position, now-playing text and playlist load or expand results back
 * into the title, time text, seek bar and buttons. Playlists come from
 * Radio225253_PlaylistManager, which loads a saved JSON file or expands the resource arrays, and
 * syncServicePlaylist keeps the service's list and current index in line with the fresh one. Each
 * track row has a context menu that can show track info fetched by background tasks, share the
 * track, drive AudioCacheService downloads, or set the track as a ringtone, notification or alarm
 * after permission steps. Shuffle and repeat choices are written to shared preferences.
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
 * Implements TrackListAdapter's row click and row context callbacks and passes itself to the
 * adapter in refreshList; as View.OnClickListener it also receives the control button clicks wired
 * in onCreate.
 */
public class Radio225253 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackContextListener {


	/**
	 * One checker is shared by every instance of this activity and is only queried in
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio225253_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The empty body replaces the superclass hint handling, so nothing runs here when the user
	 * leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the set-ringtone service's two result actions and unregistered in
	 * onStop along with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belvelix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belvelix.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playback service's broadcasts only while this screen's list is the one the
	 * service holds, as isCurrentPlaying checks; broadcasts about any other list are dropped
	 * whole.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaying()) {
				if ("com.belvelix.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent
							.getStringExtra("com.belvelix.extra.STATE");
					intent.getIntExtra("com.belvelix.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the exact name of a State constant. A missing
					// or unknown value makes valueOf throw.
					AudioService.State state = AudioService.State
							.valueOf(stateString);
					switch (state) {
					// A new track is starting: the title is taken from the service, pause replaces
					// play, any blinking stops with the time left visible, and the seek bar and
					// time reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// updateNowPlaying also schedules progressUpdater, which then refreshes the
					// position every 1000 ms for as long as the service reports playing.
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Play shows again and the time text starts blinking to mark the pause; the
					// Preparing, Playing and Stopped branches each stop the blink and leave the
					// time visible.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							//(Re)start the blink Runnable.
							blinkTimer.start();
						}
						break;
					case Stopped:
						// Clear only the time indicators, not the title.
						if (seekBar == null) {
							// onStop sets seekBar to null, so it is looked up again here before
							// being reset to zero.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it is null or already shows the no_track
						// string, which is left in place.
						if (statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// The rows are redrawn after every state change. recyclerView is set in
					// onCreate, which always runs before onStart registers this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.belvelix.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position extra defaults to 0 when missing; TimeFormat.format turns
					// it into the shown time, and without a seek bar only the time text changes.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.belvelix.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.belvelix.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(position));
					}
				} else if ("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String status = intent
							.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");

					// A missing or empty text becomes the no_track string. When the service is
					// stopped, other text is replaced by an empty title, unless the current title
					// is null or already no_track, in which case the incoming text is shown.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState()
							== AudioService.State.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}

					setTrackTitle(status);
				} else if ("com.belvelix.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.belvelix.broadcast.ERROR".equals(action)) {
					String error = intent
							.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
					// Only a non-null error message replaces the title.
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED starts an expansion from resources, and an ERROR whose status is
	 * ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before playlist is replaced. It is true when the service has no list, or
				// holds one that isSameAs the old list, so the new list can be handed to the
				// service afterwards.
				boolean audioServicePlaylistIsSame = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// Repeat is reset to OFF on every load, while shuffle comes from the stored
				// preference through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Radio225253_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList, so the service's current index is carried into the
					// new list before the rows are built from it.
					syncServicePlaylist(playlist);

					refreshList();
					// Hands the adopted list back to the manager and asks it to write the JSON
					// file, so the current modes are stored with it.
					savePlaylist();

					//re-set this after refreshing the list, which will unset it
					if (audioServicePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					// A paused service restarts the blink, so the paused state is still visible
					// after the list reloads.
					if (audioService != null && isCurrentPlaying()
							&& audioService.getState()
							== AudioService.State.Paused) {
						if (blinkTimer != null) {
							//(Re)start the blink Runnable.
							blinkTimer.start();
						}
					}
				}
			} else if ("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list came back, so expandPlaylist asks the manager to build it
				// from the resource arrays and starts the spinner.
				expandPlaylist();
			} else if ("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for LOADED, except that the list is not saved here and the
				// spinner is stopped afterwards even when the manager has no playlist.
				boolean audioServicePlaylistIsSame = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Radio225253_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					//re-set this after refreshing the list, which will unset it
					if (audioServicePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.belvelix.Radio225253.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.belvelix.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status extra is not the exact
					// name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Syncs the audio service's playlist and current track with the given
	 * (freshly loaded) playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();

				// Callers assign the new list to playlist before calling, so this compares the
				// service's list with the new one. When they do not match but are the same list by
				// isSameAs, the service's current track position is carried over.
				if (!audioServicePlaylist.matches(playlist)) {
					// A different list entirely leaves the service untouched: the early return
					// also skips setPlaylist below.
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The stored index is kept only if it is set and points at the item the
					// service is playing. Otherwise the item is searched for: if the service is on
					// an item that moved to position 7 in the new list, indexOf or indexOfUri
					// returns 7 and the new list's index becomes 7.
					if (currentIndex == -1 || !AudioItem
							.areSame(audioServicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								//Use the simplistic comparison method
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Only an index the new list accepts as valid is applied; an item that cannot
					// be found leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied onto the list, which is where
				// savePlaybackState reads it from.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no list at all, so such a service receives the new
			// list here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Toggles the visibility of the current time on each tick.
	private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {

		@Override
		public void run() {
			// blinkOn flips after every tick, so successive ticks alternate between visible and
			// invisible; the receiver, the service connection and onDestroy start or stop the
			// timer.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the service position and shows it, with 0:00 for -1. It posts itself again 1000 ms
	 * later only while the service reports playing, so the loop ends by itself once playback
	 * pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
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
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True when the track resources need expanding through the playlist manager; kept across
	 * recreation and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it for expandable lists so
	 * the spinner has an item to show in.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu then starts it
	 * and clears the flag.
	 */
	private boolean startProgressPending;
	/**
	 * When true, track 0 plays once both the list and the service are ready; onCreate sets it to
	 * false on every creation.
	 */
	private boolean autoStartPending;

	private boolean configRetained;
	/**
	 * Track whose info is being fetched. It is saved in the instance state, and a restored
	 * non-null value tells onCreate a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Whether the info dialog, id 2, is open; its OK button and cancelling both clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, saved on recreation and restored after
	 * layout in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * These info fields feed dialog 2 in onPrepareDialog; a null or empty value hides that section
	 * of the dialog.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * Background task filling the info dialog; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written from the metadata task's error callback and read in isNewErrorHtml, hence volatile;
	 * a stream whose URI equals it skips the status fetch.
	 */
	volatile String lastErrorHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it through ColorResolver; it is also the argument for the
	 * share fallback text.
	 */
	int sourceId = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheStore cacheIndex;

	/**
	 * Builds an empty list description with the same path and modes as onCreate's fixed-list
	 * branch and publishes it as the manager's current playlist before starting the service. The
	 * EXPAND intent itself carries only the four resource ids, the file name and a request to save
	 * after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belvelix.Radio225253.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio225253_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio225253/radio_playlist_775754_700909_225253";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio225253_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio225253_track_files);
		intent.putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio225253_track_titles);
		intent.putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio225253_track_descriptions);
		intent.putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio225253_track_types);
		intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME",
				"Radio225253_playlist.json");
		intent.putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved JSON list no older than maxAge milliseconds. onCreate
	 * passes 86400000, one day, in the usual case and 0 while track info was showing or being
	 * fetched; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.belvelix.Radio225253.PlaylistManager.action.LOAD", null, this,
				Radio225253_PlaylistManager.class);
		intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME",
				"Radio225253_playlist.json");
		intent.putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the in-memory list is published to the
	 * manager first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belvelix.Radio225253.PlaylistManager.action.SAVE", null, this,
				Radio225253_PlaylistManager.class);
		intent.putExtra("com.belvelix.PlaylistManager.extra.FILENAME",
				"Radio225253_playlist.json");
		Radio225253_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Each menu item uses the track position as its item id and a group id for the action, and
	 * onContextItemSelected reads both back. Track info is offered only for an existing item;
	 * ringtone, notification, alarm and share each need their allowed flag, and ringtone also
	 * needs a phone radio.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id holds the track position, so -1 marks an item that did not come from the
		// track menu and is passed to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 share one flow: with write-settings access, requestSetAs checks the
			// storage permission next; without it, requestWriteSettings first sends the user to
			// the system settings screen.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAs(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAs(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAs(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
							String text = describeTrack(audio);
							// An empty description falls back to the listening_to text built from
							// ColorResolver.resolve for sourceId.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ColorResolver.resolve(this, sourceId));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Storing the item and showing dialog 3 starts the fetch: onPrepareDialog for id 3
			// reads pendingItem and launches the matching task.
			case 6: // Track Info
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingItem = track;
						showDialog(3);
					}
				}
				break;

			// Only downloadable tracks that are not streams are fetched. Without a bound cache
			// service the request goes out as a DOWNLOAD intent whose AUTOPLAY extra is true here
			// and false for group 12.
			case 11: // Auto Download
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(position);
					if (track != null) {
						if (track.isDownloadable() && !track.type.isStream()) {
							if (cacheService != null) {
								cacheService
										.requestDownload(track.uri,
												false,
												true);
							} else {
								Intent intent = new Intent(
										"com.belvelix.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.belvelix.extra.FROM_URI",
										track.uri);
								intent.putExtra(
										"com.belvelix.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;

			case 12: // Download
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(position);
					if (track != null) {
						if (track.isDownloadable() && !track.type.isStream()) {
							if (cacheService != null) {
								cacheService
										.requestDownload(track.uri,
												false, false);
							} else {
								Intent intent = new Intent(
										"com.belvelix.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.belvelix.extra.FROM_URI",
										track.uri);
								intent.putExtra(
										"com.belvelix.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it this group does nothing.
			case 13: // Do Not Advance
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;

			// Groups 14 and 15 both just play the track at the position through playTrack.
			case 14: // Download & Play
			{
				playTrack(position);
			}
				break;

			case 15: // Play
			{
				playTrack(position);
			}
				break;

			// Pause and stop act only when the row is the current track of the same list the
			// service holds; any other row is ignored.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean currentMatches = playlist
							.isSameAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position);
					if (currentMatches) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean currentMatches = playlist
							.isSameAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position);
					if (currentMatches) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track, playback is reset and its cache priority dropped to 0; for
			// any other row only the priority is dropped, which needs the cache service. The rows
			// redraw only if one of these happened.
			case 18: // Stop & Do Not Advance
				if (audioService != null && playlist != null) {
					boolean currentMatches = playlist
							.isSameAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position);
					boolean changed = false;
					if (currentMatches) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (cacheService != null) {
							cacheService.setPriority(playlist
									.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPriority(playlist
								.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file through the bound service, or with a DELETE intent to
			// AudioCacheService when it is not bound.
			case 19: // Delete
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent(
									"com.belvelix.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.belvelix.extra.FROM_URI",
									track.uri);
							startService(intent);
						}
					}
				}
				break;

			// Unknown groups go to the superclass. Every listed group reports handled even when
			// its checks skipped the action.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the URI when it is
	 * shareable, and wraps the result in the listening_to string. With title "T", no artist, album
	 * "B" and year "Y" the text is "T (B, Y)"; with only the year it is "T (Y)". An untitled track
	 * gives its URI or an empty string, and a null item gives listening_to with an empty argument.
	 */
	private String describeTrack(AudioItem audio) {
		String text = "";
		if (audio != null) {

			String title = audio.title;
			String artist = audio.artist;
			String album = audio.album;
			String year = audio.year;

			if (title != null && title.length() > 0) {
				text = title;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
						}
						if (hasYear) {
							// hasYear is already true here, so the ternary only picks the
							// separator: no comma when no album came before it.
							text += hasYear && !hasAlbum ? year : ", " + year;
						}
					}
					text += ")";
				}
				// The URI is appended only for titled tracks, since an untitled track's text
				// already is its URI.
				if (audio.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audio.uri;
				}
			} else {
				String uri = audio.uri;
				text = uri != null && uri.length() > 0 ? audio.uri : "";
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio225253_activity_title);

		// The stub inflates radio_controls, and NO_ID lets the inflated root keep its own id; the
		// stub is hidden if inflation returns nothing.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached, here and in updatePlayButtons; each
		// click goes to onClick.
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

		// The layout must contain R.id.recycler, because the receiver, playTrack and the menu
		// handlers use recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = ColorResolver.resolve(this);
		}

		// Marks a track info fetch that was in progress when the activity was recreated; together
		// with showingTrackInfo it sets the saved list's age limit to 0 below.
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				savedShowingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			// Restoring the title keeps the now-playing line across recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Auto start is off on every creation, so the paths in refreshList and the service
		// connection that play track 0 stay idle after this point.
		autoStartPending = false;

		// When the manager is not busy with this list, an expandable list is loaded from its saved
		// file, with a NOT_LOADED result leading to an expansion, and a fixed list is built
		// directly from the resource arrays.
		if (!Radio225253_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio225253_track_types,
					R.array.Radio225253_track_files);
			if (playlistExpandable) {
				refreshPending = true; // So we can show the spinner
				// The saved list may be at most 86400000 ms, one day, old; 0 is passed while the
				// track info dialog was open or being fetched.
				loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo
						? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = "Radio225253/radio_playlist_775754_700909_225253";

				Playlist.PlaylistExpander partialHead = builder.withResources(
						this,
						R.array.Radio225253_track_files,
						R.array.Radio225253_track_titles,
						R.array.Radio225253_track_descriptions,
						R.array.Radio225253_track_types);

				partialHead.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				partialHead.shuffleMode = getShuffleMode();
				partialHead.repeatMode = Playlist.RepeatMode.OFF;
				partialHead.activityClassName = getClass().getName();
				playlist = partialHead.build();

				refreshList();
			}
		} else {
			// The manager is still working from an earlier instance, so no new request is sent.
			// Only a fresh start recomputes expandability; a restored start already read it from
			// the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio225253_track_types,
						R.array.Radio225253_track_files);
				refreshPending = playlistExpandable;
			}
			// startRefreshSpinner only marks the spinner as pending here, because the options menu
			// has not been built yet and refreshMenuItem is still null.
			if (Radio225253_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the control tint comes from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 shows track info in a layout kept in trackInfoView for onPrepareDialog; dialog 3 is
	 * an indeterminate progress dialog shown while a task fetches the info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the running task, clears the
							// pending markers and removes dialog 3, so the next request builds it
							// afresh and prepares it again.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the info fields each time it is shown. Artist, album, year, stream
		// status and description each show their heading, divider and text only when non-empty and
		// hide all three otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						if (infoTitle != null && infoTitle.length() > 0) {
							tv.setText(infoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					View headerView = trackInfoView
							.findViewById(R.id.artist_heading);
					View divider = trackInfoView
							.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView
							.findViewById(R.id.description_heading);
					divider = trackInfoView
							.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (infoDescription != null
							&& infoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);

							// Only the description section restores infoScrollY, and it posts the
							// scroll so it runs once layout has set the content height.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								//Run this once layout has completed
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			//The progress dialog is prepared, so now we can start filling it
			final AudioItem item = pendingItem;
			if (item != null) {
				// Streams get server status through MetadataTask; other tracks get tag details
				// through FileInfoTask for bundled assets or RemoteTrackInfoTask for other URIs.
				// Each result path ends by removing dialog 3 and showing dialog 2.
				boolean streaming = item.type.isStream();
				if (streaming) {
					// A stream whose URI equals lastErrorHtml skips the fetch and opens the dialog
					// with the empty status.
					if (isNewErrorHtml(item.uri)) {
						pendingItem = item;
						final MetadataTask.Listener callback = new MetadataTask.Listener() {

							@Override
							public void onStatus(ShoutcastStatus info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only NOT_A_STATUS_PAGE and UNREACHABLE store the html in
								// lastErrorHtml; every error still opens the dialog with the empty
								// status.
								switch (errorCode) {
								case MetadataTask.NOT_A_STATUS_PAGE:
								case MetadataTask.UNREACHABLE:
									lastErrorHtml = html;
									break;
								default:
									break;
								}
								showTrackInfo(item, ShoutcastStatus.empty());
							}
						};
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastStatus.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(final TrackDetails info) {
							// The task's callback closes the progress dialog, clears the pending
							// markers and fills the info fields, with blank artist, album and year
							// when no details came back.
							removeDialog(3);
							pendingItem = null;
							infoTitle = item.title;
							if (info != null) {
								infoArtist = info.artist;
								infoAlbum = info.album;
								infoYear = info.year;
							} else {
								infoArtist = "";
								infoAlbum = "";
								infoYear = "";
							}
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3". A list not loaded yet
							// gives no folder.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// openFd throws IOException for a missing asset and also for one
							// stored compressed; the catch then shows the dialog with only title
							// and description, posted through handler.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										pendingItem = null;
										pendingTask = null;
										infoTitle = item.title;
										infoArtist = "";
										infoAlbum = "";
										infoYear = "";
										infoShoutcast = "";
										infoDescription = item.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio225253.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		// Share stays in the menu only while shareVisible is set, shown as an action when there is
		// room and with the share icon.
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while refreshPending is set; a spinner requested before
		// the menu existed is started now that the item is known.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Swaps the refresh item's icon for the refresh_progress layout; before the menu exists it
	 * only sets startProgressPending so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Clears the action view if there is a menu item, and always clears the pending flag so a
	 * rebuilt menu does not start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	int rotation = -1;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Items that set handled skip the superclass. The shuffle items leave handled false, so
		// after changing the mode they are passed to the superclass as well.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh stores the list position and playback state, then rebuilds the list from
			// resources with the spinner running.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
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
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		// Prefers the service's now-playing text plus a shareable URI. Without a service track it
		// describes this list's current item, and an empty result falls back to the listening_to
		// text with ColorResolver.resolve for sourceId.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audio = audioService.getCurrentItem();
				if (audio != null && audio.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audio.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audio = playlist.getCurrentItem();
				text = describeTrack(audio);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ColorResolver.resolve(this, sourceId));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(share);
			handled = true;
			break;

		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Written on every pause, so the stored list position and playback state stay current.
		savePlaybackState();

		configRetained = false;
	}

	/**
	 * Request codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm,
	 * and the track comes from pendingTrackIndex set by requestSetAs. The pending pair is reset
	 * afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Remember the chosen action and track while the permission prompt or settings screen is open;
	 * -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. When it is granted, setAs runs at once; otherwise the system
	 * prompt is shown, first behind an explanation dialog when the platform reports that a
	 * rationale is due. The answer comes back in onRequestPermissionsResult under the same request
	 * code.
	 */
	private void requestSetAs(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio225253.this,
									new String[]{
											permission
									},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								permission
						},
						requestCode);
			}
		} else {
			//We have the needed permission.
			switch (requestCode) {
			case 1:
				setAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAs(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need, then on OK opens the system screen for changing system settings for this
	 * package with request code 50; onActivityResult resumes with requestSetAs if access was
	 * granted. Cancel, dismissing or any other button clear the pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case Dialog.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.belvelix"));
					startActivityForResult(intent, 50);
				}
				break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Below VERSION_CODES.M no runtime grant exists for writing system settings, so true is
	 * returned there.
	 */
	private boolean canWriteSettings() {
		boolean canSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSettings = Settings.System.canWrite(this);
		}
		return canSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, meaning no
	 * phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 50 is the write settings screen. The result code is ignored and access is
		// checked again with canWriteSettings; the stored action resumes only if both pending
		// values are still set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetAs(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OK and cancel share one listener, which tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * False for a null URI and for one equal to lastErrorHtml, which makes onPrepareDialog skip
	 * the status fetch.
	 */
	private boolean isNewErrorHtml(String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * Clears the pending markers at once, then posts to the main thread through handler to close
	 * dialog 3 and open dialog 2 with the info fields filled.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					final String lineSeparator = System.getProperty(
							"line.separator");
					// empty() is compared by identity, so only the shared "no status" value takes
					// this branch. For example, title "Live" and name "Jazz" give "Live", two line
					// breaks, then "Jazz".
					if (status != null && status != ShoutcastStatus.empty()) {
						if (status.getSongTitle().length() > 0) {
							infoTitle = item.title + lineSeparator
									+ lineSeparator + status.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline,
						// current and unique listeners, peak listeners, maximum listeners, then
						// bitrate.
						infoShoutcast = ""
								+ (status.online != 0
								? getString(R.string.metadata_status_online)
								:
								getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
												status.currentListeners,
												status.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
												status.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
												status.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
												status.bitrate);
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * A primaryColor of -1 leaves the controls background as it is; swatchTextColor is passed on,
	 * and -1 there makes applyToolbarColor use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(
					R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(swatchTextColor);
	}

	/**
	 * Both start as a partly transparent white until applyToolbarColor sets them.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Chooses accentColor from color, or from the toolbar theme when color is -1, and tints the
	 * play, pause and stop icons and the title and time text with it. toolbarTint takes the
	 * theme's color and falls back to accentColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			// No explicit color given, so take it from the toolbar theme.
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// An attribute of 0 means the theme does not define it, so the previous accent stays.
			if (attr != 0) {
				accentColor = ThemeUtils.getColor(
						ThemeUtils.resolveTheme(this, attr));
			}
		} else {
			accentColor = color;
		}
		toolbarTint = accentColor;
		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarTint = ThemeUtils.getColorOrDefault(
					ThemeUtils.resolveTheme(this, attr), accentColor);
		}

		ImageView image;
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any info fetch and stops the blink so neither keeps changing views after
		// destruction; the service reference is dropped too.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable list is refreshed according to the manager's
		// last status: EXPANDED expands it again, SAVED reloads it with a one-day limit, and any
		// other status leaves it.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio225253_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is taken from the info dialog
		// only while it shows; otherwise TrackInfoScrollY is not written and onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the three receivers; onStop undoes each step.
		super.onStart();

		// The play mode preference is read again on every start.
		streamMode = PodcastPreferences.getPlayMode(this);

		// serviceStarted stops a second bind while the first is pending; serviceBound is set only
		// once onServiceConnected runs. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.belvelix.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when binding fails, which leaves the flag false so the
			// next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvelix.broadcast.STATE_CHANGED");
			filter.addAction("com.belvelix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belvelix.broadcast.POSITION_CHANGED");
			filter.addAction("com.belvelix.broadcast.TRACK_CHANGED");
			filter.addAction("com.belvelix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvelix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belvelix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belvelix.Radio225253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belvelix.Radio225253.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until a service reference is held; with one left from an earlier start it
		// shows the current position at once.
		updateNowPlaying();
	}

	/**
	 * True only when the service holds a list that isSameAs this screen's, whatever the playback
	 * state; broadcast handling and button state depend on it.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows pause in place of play only when called with true and this screen's list is the
	 * service's; false always shows play.
	 */
	private void updatePlayButtons(boolean fromServiceUpdate) {
		boolean isPlaying = fromServiceUpdate && isCurrentPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio225253_PlaylistManager.isSavingOrExpanding(this)) {
			//Make sure our in-progress values wind up where they need to be
			savePlaylist();
		}
		// A cancelled sync skips its list update in onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding follows serviceStarted rather than serviceBound, since a bind request may
		// still be waiting for its connection.
		if (serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// The cached title view and seek bar are dropped, so they are looked up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	private int toolbarColor;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef, and every use below checks the
			// result for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null && isCurrentPlaying()
					&& audioService.getState()
					== AudioService.State.Paused) {
				if (blinkTimer != null) {
					//(Re)start the blink Runnable.
					blinkTimer.start();
				}
			}

			// If the service already has a non-empty list that isSameAs this one, that object
			// replaces playlist and the adapter's list so both share it; a service without a list
			// or with an empty one receives this screen's list. Auto play is turned off in both
			// cases.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Sets the list's current index, then sends the play intent only when the adapter has an item
	 * at that index and the service is connected. trackTitleView is cleared so updateNowPlaying
	 * sets the title again; if the service is not bound yet, the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				intent.putExtra("com.belvelix.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private String statusText;

	/**
	 * statusText keeps the last title even without a view, so it can be saved and compared with
	 * the no_track string.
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
	 * The time view is looked up only once and then reused; without one the text is dropped.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Acts only for this screen's list. The title is set here only while trackTitleView is null,
	 * after onStop or playTrack cleared it; otherwise broadcasts set it. progressUpdater is
	 * scheduled 1000 ms later while playing.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isCurrentPlaying()) {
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
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	boolean serviceBound = false;
	boolean serviceStarted = false;
	/**
	 * Context menu entries for ringtone, notification and alarm stay hidden while these flags are
	 * false; sharing from rows and from the menu is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkOn = false;
	private AudioService audioService;
	/**
	 * Created on the main thread with the activity; dialog changes from task callbacks are posted
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stores in this activity's private preferences the first fully visible row, with 0 in place
	 * of -1 when none is, plus the player state name and current track; refreshList reads
	 * listIndex back. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for ringtones a phone radio; each failure shows a toast. Otherwise SetRingtoneService
	 * receives the item, the list folder and the type.
	 */
	private void setAs(int position, int setType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position)
						? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(setType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || setType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", setType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(setType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, including when building setAs's error toasts.
	 */
	private String getTypeLabel(int type) {
		String typeString = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the message instead of queueing new ones;
	 * null or empty text is ignored.
	 */
	private void makeToast(String text) {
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

	private Toast toast = null;

	private PlaybackType streamMode = PlaybackType.STREAM;

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
	 * stored listIndex. While autoStartPending is set, track 0 plays if the service is stopped, or
	 * paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new TrackListAdapter(this, this, this, playlist,
								R.layout.audio_list_row_radio225253));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if (autoStartPending && playlist != null && audioService != null) {
				boolean playlistMatches =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheServiceBound = true;
			// Every connection asks the cache service to load this screen's cache file.
			cacheService.queueLoad("Radio225253_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheIndex = null;
		}
	};

	/**
	 * Runs in the background over every list item: downloaded entries whose file is gone are
	 * reset, queued items start downloading when auto download is on, and the PLAYING, STREAMING
	 * or PAUSED status follows the service's current item. It returns whether anything changed, so
	 * onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// Without the audio service only the downloaded-file check runs.
				if (audioService != null) {
					boolean playlistPlaying = playlist
							.isSameAs(audioService.getPlaylist());
					AudioItem current = playlistPlaying
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audio = playlist.getItem(i);
						if (audio != null) {
							String uri = audio.uri;
							// isCurrentItem is true only for the item matching the service's
							// current item; when the playlists differ, it is compared with an
							// empty item.
							boolean isCurrentItem = audio.matches(current);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// When caching is off, exists is always false, so every
									// downloaded entry is marked as not downloaded.
									boolean exists = cacheEnabled && cacheService != null
											&& uri != null && uri.length() > 0
											&& new File(cacheService.getTargetPath(uri)).exists();
									if (!exists) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (audio.isDownloadable() && !audio.type.isStream()) {
										cacheService
												.requestDownload(audio.uri,
														false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)) {
									// A row still marked playing or streaming that is not the
									// service's current item is set to STOPPED.
									if (!playlistPlaying || !isCurrentItem) {
										cacheService.setStatus(uri,
												CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// Runs whether or not the cache already had an entry for this URI.
							if (playlistPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri,
												CacheItem.Status.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri,
												CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri,
											CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audio = playlist.getItem(i);
						if (audio != null) {
							String uri = audio.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = cacheEnabled && cacheService != null
											&& uri != null && uri.length() > 0
											&& new File(cacheService.getTargetPath(uri)).exists();
									if (!exists) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			boolean changed = (Boolean) result;

			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The stored preference wins; without one, the list's mode is used, then the service's, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this list to the service and asks it to play the list's current
				// index, or 0 when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.belvelix.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belvelix.extra.PLAYER_TYPE", 3);
					startService(intent);

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another list, previous and next only move this list's
				// current index and redraw the rows; nothing plays.
				if (isCurrentPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.MoveReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming recreation for a configuration change; onPause clears the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be separate objects, and
	 * stores it under PLAYLIST_MODE, where getShuffleMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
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
		SharedPreferences prefs = getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			makeToast(toast);
		}
	}

	/**
	 * Sets repeat through the service and on this list and stores it under REPEAT_MODE; list loads
	 * and expansions in this activity still reset repeat to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
		if (toast != null && toast.length() > 0) {
			makeToast(toast);
		}
	}
}
