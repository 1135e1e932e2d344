/*
 * Runs a single-playlist radio screen: the playlist is shown in a RecyclerView, playback goes
 * through a bound AudioService, and the play/pause buttons, track title and elapsed-time text
 * mirror the service's state. The playlist is either built at once from array resources or
 * obtained from Radio103886_PlaylistManager, which is asked to load, expand or save a JSON file
 * and answers with local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns
 * player broadcasts into UI updates, but only while the service is playing this activity's
 * playlist. Context-menu actions open track-info dialogs, start cache downloads or shares, or pass
 * through write-settings and storage permission steps to set a track as a ringtone, notification
 * or alarm sound. Binding and receiver registration happen in onStart and are undone in onStop.
 */
package net.mivorio.dev260045.app472735;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Default activity for Audio ensemble
 */
public class Radio103886 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one helper instance serves every instance of this activity; isParentReachable
	 * passes it this activity and the string "material".
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Last toolbar swatch colour other than -1; onToolbarSwatchReady paints the music_controls bar
	 * with it.
	 */
	private int swatchColor;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo.getAccentColor, and it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for framework-managed dialogs: showDialog builds each once in onCreateDialog and refills
	 * it in onPrepareDialog on every show, while removeDialog(DIALOG_WAIT) discards the wait
	 * dialog so the next showDialog runs onCreateDialog and onPrepareDialog again and starts a new
	 * fetch.
	 */
	private static final int DIALOG_WAIT = 3;

	// Activity results
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu
	private static final int CTX_SET_RINGTONE = 1;
	/**
	 * The CTX_ values serve as context-menu group ids, while the item id carries the list
	 * position; onContextItemSelected switches on the group and uses the item id as the track
	 * index.
	 */
	private static final int CTX_SET_NOTIFICATION_SOUND = 2;
	private static final int CTX_SET_ALARM_SOUND = 3;
	private static final int CTX_SHARE = 4;
	private static final int CTX_SHOW_TRACK_INFO = 6;
	protected static final int CTX_PLAY = 15;
	protected static final int CTX_PAUSE = 16;
	protected static final int CTX_STOP = 17;
	protected static final int CTX_RESET_POSITION = 18;
	protected static final int CTX_CACHE = 11;
	protected static final int CTX_CACHE_ONLY = 12;
	protected static final int CTX_CANCEL_CACHE = 13;
	protected static final int CTX_REMOVE_FROM_CACHE = 19;

	// Permissions
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Remember which sound action and list position are waiting on a rationale dialog, the system
	 * settings screen or a runtime permission request; every path that finishes or abandons the
	 * request sets them back to PERMISSION_ACTION_NONE and -1.
	 */
	private int pendingPermissionType = PERMISSION_ACTION_NONE;
	private int pendingItemIndex = -1;
	private static final int PERMISSION_ACTION_NONE = -1;
	/**
	 * Each permission action equals its context-menu constant and is also used as the runtime
	 * permission request code, so onRequestPermissionsResult can switch on the same values it was
	 * asked with.
	 */
	private static final int PERMISSION_ACTION_SET_RINGTONE = CTX_SET_RINGTONE;
	private static final int PERMISSION_ACTION_SET_NOTIFICATION_SOUND = CTX_SET_NOTIFICATION_SOUND;
	private static final int PERMISSION_ACTION_SET_ALARM_SOUND = CTX_SET_ALARM_SOUND;

	// Shared preferences
	private static final String PREFERENCES_KEY = "net.mivorio.dev260045.app472735.AudioActivity";
	/**
	 * The repeat and shuffle keys are written to the named file from getPrefs, while the list
	 * index, player state and current track keys go to the activity's own getPreferences file.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	// Track info
	boolean showingTrackInfo;
	/**
	 * Asks for the first track to start once both the playlist and the service are available;
	 * onServiceConnected and refreshPlaylistView consume it, with autoPlayIndex taking precedence
	 * when both are set.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Item whose track info the wait dialog is fetching; set before showDialog(DIALOG_WAIT) and
	 * kept in the saved state under GettingTrackInfo so a recreated activity still has it.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri whose stream-stats fetch last failed; isNewTrackInfo refuses to query it again. Declared
	 * volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Snapshot shown by the track-info dialog: showTrackInfo fills these, onPrepareDialog copies
	 * them into views, and onSaveInstanceState keeps them across recreation, together with the
	 * description's scroll offset in trackInfoScrollY.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Ringtone
	private SetRingtoneReceiver ringtoneReceiver;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * needRefresh decides whether onCreateOptionsMenu keeps the refresh item; refreshing records a
	 * progress request made before that item existed, so the menu can start the indicator later.
	 */
	private boolean needRefresh;
	private boolean refreshing;
	private MenuItem refreshMenuItem;
	/**
	 * Inflated content of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState
	 * can reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Single reusable toast for mode-change messages, created lazily by showToast.
	 */
	private Toast toast = null;

	// Playback
	private Playlist playlist;
	/**
	 * Set from the binder on connection and cleared in onDestroy; most handlers check it for null
	 * before use.
	 */
	private AudioService audioService;

	// Receivers
	private AudioServiceReceiver audioReceiver;

	// Extras
	private String statusText;

	// Player types
	private PlayerType playerType = PlayerType.STREAM;

	// Plus/Pro
	private static boolean initialFlag = true;
	private boolean playlistExpandable;
	private AudioCacheController pendingLoader;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when none; reset to -1 once it has been
	 * handed to playTrack.
	 */
	private int autoPlayIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean retainingInstance;

	// UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Text and icon tint for the controls; applyToolbarColor overwrites it from the toolbar text
	 * colour or the toolbar theme.
	 */
	private int defaultTint = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	// Service binding
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to AudioService, bound from onStart and, when no connection is up yet, from
	 * playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; the null checks below cover a
			// null result from get().
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshNowPlayingUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkRunner != null)
					blinkRunner.start();
			}
			// Reconcile the two playlists: if the service holds a non-empty playlist that isSameAs
			// this one, adopt the service's object so index and state match; if it holds none or
			// an empty one, push this one; a different non-empty playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
				// Try to get latest from service
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					if (playlist.isSameAs(currentPlaylist)) {
						// Use playlist from service
						playlist = currentPlaylist;
						// playerType is set to 3 and autoplay turned off on each hand-off here, as
						// the other service calls in this class do.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// Use playlist from service in adapter, too
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				} else {
					// Update playlist in service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Start playback of tapped track
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService: on connect it gives the service the two data file names
	 * shown, and on disconnect it drops pendingLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio103886_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Blinking
	private boolean timeBlinkVisible = false;
	/**
	 * Blinks the elapsed time while the player is paused. It is started on a Paused state and
	 * stopped on Preparing, Stopped and Playing, each time with the text forced visible so it is
	 * not left hidden mid-blink.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Handlers
	private final Handler handler = new Handler();

	/**
	 * Self-rescheduling timer: each run reads the service position, shows it, and posts itself
	 * again one second later only while the service is playing, so the chain ends by itself on
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the text then reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on the time view instead.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setCurrentTimeText(TimeFormat.format(currentPosition));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Dimensions
	private int lastRotation = -1;

	/**
	 * Build a string describing the now-playing song
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Joins the title with the present parts of artist, album and year in parentheses, comma
		// separated, then the uri for remote items, and formats the result into
		// R.string.listening_to. Example: title Song, artist Band, no album, year 1999, local item
		// gives Song (Band, 1999). Without a title the uri alone is used; a null item leaves the
		// text empty, which the share handler detects by comparing with listening_to formatted
		// with an empty string.
		String text = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				text = item.title;
				// Append artist, album, year if present
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += item.artist;
						if (hasAlbum) {
							text += ", " + item.album;
							if (hasYear)
								text += ", " + item.year;
						} else if (hasYear)
							text += ", " + item.year;
					} else if (hasAlbum) {
						text += item.album;
						if (hasYear)
							text += ", " + item.year;
					} else if (hasYear) {
						text += item.year;
					}
					text += ")";
				}
				// Append the URI for remote items
				if (item.isRemote()) {
					if (!text.isEmpty())
						text += " ";
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		String suffix = getString(R.string.listening_to, text);
		return suffix;
	}

	/**
	 * Create and show a permission dialog if appropriate, then initiate the requested permission check
	 *
	 * @param permissionType PERMISSION_ACTION_SET_RINGTONE/NOTIFICATION/ALARM
	 * @param index position of the selected item
	 */
	private void requestRingtonePermission(final int permissionType, final int index) {
		// Stored first so the rationale dialog and onRequestPermissionsResult can act on them
		// later.
		pendingPermissionType = permissionType;
		pendingItemIndex = index;
		// Three outcomes: show a rationale dialog before asking, ask directly, or act at once when
		// writing to storage is already granted.
		if (ContextCompat.checkSelfPermission(Radio103886.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio103886.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending action, which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Radio103886.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									// Cancel, any other button and dismissing the dialog all drop
									// the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = PERMISSION_ACTION_NONE;
										pendingItemIndex = -1;
										break;
									default:
										pendingPermissionType = PERMISSION_ACTION_NONE;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = PERMISSION_ACTION_NONE;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio103886.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			// Permission has already been granted
			switch (permissionType) {
				case PERMISSION_ACTION_SET_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_ACTION_SET_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ACTION_SET_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = PERMISSION_ACTION_NONE;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Radio103886_playlist.json, passing interval as the max-age
	 * extra in milliseconds; the outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
	 * ERROR broadcast to PlaylistManagerReceiver. onCreate passes one day (86400000 ms) or 0,
	 * onRestart one day.
	 */
	private void loadPlaylist(long interval) {
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.action.LOAD", null, this, Radio103886_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103886_playlist.json");
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
		startService(serviceIntent);
	}

	/**
	 * Show a dialog for requesting a permission. The same listener handles both buttons.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// The cancel listener covers dismissing without a button, which the click listener never
		// sees.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio103886.this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Clears the pending task and track, as showTrackInfo does, for the track-info helpers.
	 */
	void clearTrackInfoTask() {
		pendingTask = null;
		pendingTrack = null;
	}

	/**
	 * A freshly shown track info starts at the top, as in showTrackInfo.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Show the track info dialog
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		// Cleared at once, so a wait-dialog cancel arriving before the posted work runs finds no
		// task to cancel.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			// Posting lets callers on other threads use this method; the dialogs and fields are
			// then touched on the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT);
					String separator = System.getProperty("line.separator");
					// Build strings for track info
					if ((stats != null) && (stats != StreamStats.empty())) {
						if (stats.getSongTitle().length() > 0)
							// Show now playing text plus Shoutcast track title
							trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, each from a formatted string
						// resource.
						trackInfoShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blank here, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The description starts at the top, and showingTrackInfo lets onPrepareDialog
					// fill the dialog and onSaveInstanceState record its scroll.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Hand a new playlist to the audio service, keeping its current track if it is playing the same playlist
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. With a service that has no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Only when the service's playlist differs from the current one yet isSameAs the
				// new one is its playing position carried over; a service list that is not the
				// same playlist makes the method return without replacing it.
				if (!serviceList.isEqualTo((Object) playlist)) {
					if (!serviceList.isSameAs(newPlaylist))
						return;
					// Start from the service's index, but if it is -1 or no longer points at the
					// service's current item, look that item up in the new playlist, first by
					// indexOf and then by uri; e.g. a current item at index 4 that sits at 6 in
					// the new list yields 6.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					// An index of -1 or out of range is not applied, leaving the new playlist's
					// own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist inherits the player state whenever the service has a playlist,
				// before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Update play/pause button states
	 */
	private void updatePlayPauseButtons(boolean refresh) {
		// Play is shown unless playback is both reported by the caller and on this activity's
		// playlist; pause is always the opposite.
		boolean playing = refresh && isPlayingCurrentPlaylist();
		// Buttons are looked up lazily because the controls come from a ViewStub inflated in
		// onCreate.
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewTrackInfo(String source) {
		// False for a null source and for the uri whose stream stats fetch last failed. That uri
		// is then not queried again and an empty result is shown instead.
		return !((source == null) || source.equals(lastBadHtml));
	}

	/**
	 * Check whether a cached file exists on storage
	 */
	private boolean hasCachedFile(String fileName) {
		// False for a missing cache service, a null or empty name, or no file at the path the
		// cache service builds for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Show a toast
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// One toast is reused, so a new message replaces the text of the last one instead of
			// creating another toast.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Ask the user to allow writing system settings
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int index) {
		// Same pending bookkeeping as requestRingtonePermission, since onActivityResult resumes
		// the chain from these fields.
		pendingPermissionType = permissionType;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen where the user lets this package modify
								// system settings; onActivityResult rechecks with canWriteSettings
								// and, on success, continues to the storage permission step.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = PERMISSION_ACTION_NONE;
								pendingItemIndex = -1;
								break;
							default:
								pendingPermissionType = PERMISSION_ACTION_NONE;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = PERMISSION_ACTION_NONE;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Receive state changes from player service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback started elsewhere does not change these controls.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
				// Player state has changed
				String stateValue = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be one of the PlayerState names; it throws for
				// a missing or unknown one.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
				switch (state) {
					// Preparing: show the service's now-playing text, reset progress and time, and
					// stop blinking with the time left visible.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (timeCurrentView != null) {
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped: progress and time go back to zero and play is shown; the title is
					// blanked only when it shows something other than the no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							if (timeCurrentView != null) {
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing and Paused only differ in the buttons and the blink; only Paused
					// starts blinking.
					case Playing:
						refreshNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (timeCurrentView != null) {
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null)
							blinkRunner.start();
						break;
					default:
						break;
				}
				// Rebinds all rows after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
				// Player progress has changed
				if (seekBar != null) {
					// SEEK_POSITION is read with a 0 default, so a broadcast without it shows
					// position 0.
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					// Just update the play time if there's no seek or progress bar available
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changed
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string; with the player stopped and a
				// status message other than no-track on screen, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					// Blank out the current text if the player is stopped and there's status text to display
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
				// Error occurred
				String message = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title; it also becomes statusText,
				// which decides later blanking.
				if (message != null) {
					setTrackTitle(message);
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
	 * Reveice intents for results of playlist managment actions
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Force repeat mode off
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// playing is computed from the old playlist before it is replaced: true when the
				// service has no playlist or holds the same one. getPlaybackOrder also still reads
				// the old playlist here, so the loaded list keeps the current shuffle mode while
				// repeat is forced to OFF.
				Playlist.ShuffleMode order = getPlaybackOrder();
				Playlist loadedPlaylist = Radio103886_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Set to the loaded one
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = order;
					// updateServicePlaylist carries the service's position over; then the list is
					// rebound and the loaded playlist saved again through the manager.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					// Re-save it
					savePlaylist();
					// When the service had no playlist or the same one, it is also handed the
					// loaded list directly.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// As in onServiceConnected, the blink restarts when the service is paused on
					// this playlist.
					refreshNowPlayingUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			} else if ("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Main playlist wasn't loaded, so expand it from the resources
				loadPlaylistFromResources();
			} else if ("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Use the new playlist
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Force repeat mode off
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// Same steps as PLAYLIST_LOADED but without a save, since the expand request
				// already asked the manager to save; the refresh indicator is hidden whether or
				// not an expanded playlist was available.
				Playlist.ShuffleMode order = getPlaybackOrder();
				Playlist expandedPlaylist = Radio103886_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Set to the expanded one
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = order;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore playlist saved notification
			} else if ("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error occurred, so use the main playlist as-is
				String statusValue = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
				// STATUS must name a PlaylistStatus constant for valueOf; only ERROR_EXPANDING
				// needs action, ending the indicator started by loadPlaylistFromResources.
				PlaylistStatus status;
				if (statusValue != null) {
					status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receive notification of setting ringtone
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Set the selected track as a ringtone, notification, or alarm
	 */
	private void setAsSound(int position, int ringtoneType) {
		// Checks run in order, each failing one showing a long toast: external storage mounted, a
		// playlist, a valid index, a non-live item, and for ringtones a phone. Only then is
		// SetRingtoneService started with the item, the playlist folder and the RingtoneManager
		// type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLive()) {
						// Can't set live streaming audio as Ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * List item click handler
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; others go to playTrack.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Build the context menu for a list item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its action constant as group id and the list position as item id, which
		// onContextItemSelected reads back. The menu stays empty for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CTX_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setAsSound.
			if (ringtoneAllowed && hasPhone())
				menu.add(CTX_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(CTX_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(CTX_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Set the TextView that displays the current time
	 */
	private void setCurrentTimeText(String time) {
		// Looked up lazily, since the view comes from the inflated controls and onStop does not
		// clear this field.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * Start playback of the specified track in the current playlist
	 *
	 * @param position Zero-based position of track
	 */
	private void playTrack(int position) {
		// The playlist's current index moves even when no playback can be started below.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter, an item or a service no playback is
		// started.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Start playing
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes refreshNowPlayingUi set the title again, since
			// it only does so while this field is null.
			trackTitleView = null;
			// If no connection is up yet, bind so onServiceConnected refreshes the UI; otherwise
			// refresh now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshNowPlayingUi();
			}
		}
	}

	/**
	 * Show a message in the TextView that shows the current track name
	 */
	private void setTrackTitle(String title) {
		// statusText remembers the last message, is saved in the instance state and is compared
		// with the no-track string when the player stops.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Get the ringtone file type name for a given Ringtone Manager type value
	 */
	private String getRingtoneTypeName(int type) {
		// Maps RingtoneManager types to display names for toasts; any other type throws
		// IllegalArgumentException.
		int resid;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/**
	 * Generate the name for an analytics event
	 */
	private static String getAnalyticsEventName() {
		// Lower-cases the type, so the result is always radio_event.
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Load the playlist from the array resources with the PlaylistManager service
	 */
	private void loadPlaylistFromResources() {
		// A playlist built from the PlaylistExpander settings (path, automatic expand, current
		// shuffle, repeat OFF, this class name as id) becomes the manager's current playlist
		// before the EXPAND request, which carries the four array resource ids and asks for the
		// result to be saved to the same JSON file. PLAYLIST_EXPANDED or an ERROR with
		// ERROR_EXPANDING then hides the progress started here.
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio103886_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio103886/radio_playlist_472735_260045_103886";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaybackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio103886_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103886_track_files);
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103886_track_titles);
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103886_track_descriptions);
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103886_track_types);
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103886_playlist.json");
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();
	}

	/**
	 * Update the list using a new adapter
	 */
	private void refreshPlaylistView() {
		// Does nothing before onCreate has found the list view.
		if (recyclerView == null)
			return;
		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
			        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103886));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scroll to last viewed position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The scroll row comes from the activity's own preferences, where savePlaybackState stores
		// the first fully visible row; 0 when none is saved.
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		// Pending autoplay runs only once the service is set. Playback starts only if the service
		// is stopped, or paused on another playlist, so a track already playing or paused here is
		// left alone. autoPlayIndex is cleared either way; pendingAutoPlay is cleared only when
		// one of the two requests was present.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				// Start playback of tapped track
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					// Use specified index
						playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			} else if (pendingAutoPlay) {
				// Start playback of first track
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
						playTrack(0);
			} else return;
			pendingAutoPlay = false;
		}
	}

	/**
	 * Set repeat mode for player, playlist, and shared preferences
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String changeDescription) {
		// Applied to the service, the playlist and the getPrefs file, where commit writes
		// synchronously. A null or empty description, as the options menu passes, shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if ((changeDescription != null) && (changeDescription.length() > 0)) {
			showToast(changeDescription);
		}
	}

	/**
	 * Set playlist shuffle mode, audio service shuffle mode, and update shared preferences
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String changeDescription) {
		// Set shuffle mode in current playlist
		if (playlist != null)
			playlist.shuffleMode = mode;
		// Also set it in the service playlist
		Playlist servicePlaylist = null;
		// The service's playlist may be a different object from this one, so it receives the mode
		// too.
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		// Show a toast with the selected shuffle mode
		if ((changeDescription != null) && (changeDescription.length() > 0))
			showToast(changeDescription);
	}

	private SharedPreferences getPrefs() {
		// Named preferences file shared by any code using PREFERENCES_KEY, unlike getPreferences,
		// whose file belongs to this activity.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Get the playback order (shuffle mode)
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		// The result is taken from the current playlist, else from the service, else SEQUENTIAL.
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			Playlist pl = playlist;
			if (pl != null)
				shuffle = pl.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Save playback state
	 */
	private void savePlaybackState() {
		// Save the index of the first visible track to restore the last view state on restart
		if (layoutManager == null)
			return;
		// -1 means no row is fully visible, for example with an empty list; 0 is stored instead.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, index);
				if (playlist != null) {
					// The player state name and current index are stored beside the scroll row.
					editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Test if the current playlist is the one the service is playing
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True only with a service and a playlist, when the service's playlist isSameAs this one;
		// receivers and buttons use it to decide whether the player belongs to this screen.
		return ((audioService != null) && (playlist != null)) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Meterialization: show a menu item as a progress indicator
	 */
	private void showRefreshProgress() {
		// Without the menu item yet, only the request is recorded in refreshing;
		// onCreateOptionsMenu calls this again once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		} else
			refreshing = true;
	}

	/**
	 * Meterialization: hide a menu item as a progress indicator
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshing = false;
	}

	/**
	 * See if writing settings is allowed
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0 (M) no grant is needed, so it reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * See if device is a phone
	 */
	private boolean hasPhone() {
		TelephonyManager telephoon = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; otherwise any phone type other than NONE
		// does.
		return (telephoon == null) || (telephoon.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Refresh/update the main UI based on the current player state
	 */
	private void refreshNowPlayingUi() {
		// Does nothing unless the service plays this activity's playlist. The title is set only
		// when the title view has not been looked up yet, the time comes from the service position
		// (0:00 for -1), and while playing the one-second timer is restarted.
		if ((audioService == null) || !isPlayingCurrentPlaylist())
			return;
		if (audioService.hasCurrentTrack()) {
			// Set the now playing text
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			// Set the current time text
			int tickCount = audioService.getPosition();
			setCurrentTimeText((tickCount != -1) ? TimeFormat.format(tickCount) : "0:00");
			if (audioService.isPlaying()) {
				// Keep updating timer
				if (timeCurrentView != null) {
					// Removing first keeps a single timer chain running when this is called
					// repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Save the current playlist
	 */
	private void savePlaylist() {
		// The playlist travels to the manager through its static current playlist, set before the
		// SAVE request for Radio103886_playlist.json; PLAYLIST_SAVED or ERROR comes back.
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.action.SAVE", null, this, Radio103886_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103886_playlist.json");
		Radio103886_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio103886_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch; the bar keeps its colour but the controls are still tinted.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.swatchColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Apply toolbar text color to controls on this page
	 */
	private void applyToolbarColor(int toolbarTextColor) {
		// -1 asks for the text colour of the theme named by the toolbar_theme attribute; without
		// such a theme defaultTint keeps its previous value, 0xdfffffff at first. The play, pause
		// and stop icons and both text views then use defaultTint, and SRC_IN recolours only the
		// icons' drawn pixels.
		if (toolbarTextColor == -1) {
			// See if there's a declared toolbar theme
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				defaultTint = toolbarTextColor;
			}
		} else
			defaultTint = toolbarTextColor;
		tintColor = defaultTint;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), defaultTint);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(defaultTint);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(defaultTint);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: continue with the storage permission step
		// only if the grant now holds and a request is still pending; otherwise drop it.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the pending ringtone request
				if (pendingPermissionType != PERMISSION_ACTION_NONE && pendingItemIndex != -1)
					requestRingtonePermission(pendingPermissionType, pendingItemIndex);
			} else {
				pendingPermissionType = PERMISSION_ACTION_NONE;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play hands the playlist to the service and starts its current index, or 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// With the service on this playlist, prev and next go to the service; otherwise only
			// the playlist's current index moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Only move the selection in the list
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Only move the selection in the list
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
			// SEQUENTIAL counts as on.
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
			// mode counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no list position and is left to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info only records the item and opens the wait dialog; onPrepareDialog starts the
		// fetch.
		if (groupId == CTX_SHOW_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLive();
					pendingTrack = selectedItem;
					showDialog(DIALOG_WAIT);
				}
			}
			return true;
		}
		switch (groupId) {
			// The sound actions first need the write-settings grant, then the storage permission;
			// each step keeps the pending fields so the chain can resume from its callbacks.
			case CTX_SET_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestRingtonePermission(PERMISSION_ACTION_SET_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_ACTION_SET_RINGTONE, itemId);
				}
				return true;
			case CTX_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestRingtonePermission(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, itemId);
				}
				return true;
			case CTX_SET_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestRingtonePermission(PERMISSION_ACTION_SET_ALARM_SOUND, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_ACTION_SET_ALARM_SOUND, itemId);
				}
				return true;
			case CTX_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);
							// If buildNowPlayingText produced the bare listening_to text with
							// nothing inserted, the app name is used instead.
							String shareText = text.equals(getString(R.string.listening_to, "")) ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				return true;
			// Downloads a downloadable, non-live track and plays it afterwards: a PLAY intent for
			// AudioService, carrying a pending intent that reloads the playlist file, is wrapped
			// in a PendingIntent and given to the connected cache service, or sent with a DOWNLOAD
			// intent when no cache service is connected.
			case CTX_CACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
						// Download the track and play it when done
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX", Radio103886_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
						Intent loadIntent = Radio103886_PlaylistManager.createLoadIntent(this, "Radio103886_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent ends the action with a toast before any download
						// starts.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Downloads without playing, through the connected cache service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case CTX_CACHE_ONLY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Cancelling needs the connected cache service; without it nothing happens.
			case CTX_CANCEL_CACHE:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				return true;
			// Group 14 is handled the same as CTX_PLAY.
			case 14:
			case CTX_PLAY:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the chosen row is the service's current item on this
			// playlist.
			case CTX_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case CTX_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// Reset rewinds the service when the row is its current item here, and clears the
			// stored progress for the row's uri through the cache service; the list is redrawn
			// only when something was reset.
			case CTX_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case CTX_REMOVE_FROM_CACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.removeCachedFile(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the controls stub is inflated before the buttons are looked up, and
		// the list view and its layout manager exist before any path calls refreshPlaylistView.
		super.onCreate(savedInstanceState);

		// Every receiver registered in onStart goes through this local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create action bar
		setToolbarTitle(R.string.Radio103886_activity_title);

		// Set up music controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			int layoutId = R.layout.radio_controls;
			controlStub.setLayoutResource(layoutId);
			// NO_ID leaves the inflated root with the id from its own layout.
			controlStub.setInflatedId(View.NO_ID);

			// Inflate and store the layout
			View controlsView = controlStub.inflate();
			if (controlsView == null)
				controlStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Create recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view must exist in audio_main, as it is used here without a check; fixed size
		// tells it adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// Use the current playlist and state if resuming
		if (savedInstanceState != null) {
			// Track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Now playing text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				// Use last status text received via broadcast
				setTrackTitle(statusText);
			// Menu and progress indicator
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if an item was tapped in the notification
		Intent intent = getIntent();
		// Only a fresh start reads the notification extras, so recreation does not replay the
		// tapped track.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// See if the playlist manager has a current playlist that may not have been saved/loaded yet
		boolean expanding = Radio103886_PlaylistManager.isLoadingOrExpanding(this);
		// With the manager idle, an expandable playlist is loaded from the saved file with a max
		// age of one day (86400000 ms), or 0 while track info is pending or shown; a
		// non-expandable one is built synchronously from the array resources.
		if (!expanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio103886_track_types, R.array.Radio103886_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Attempt to load existing playlist
				long refreshInterval = 86400000L;
				if (showingTrackInfo) {
					// Don't reload the playlist while the track info dialog is covering it
					refreshInterval = 0;
				} else if (pendingTrack != null) {
					refreshInterval = 0;
				}
				loadPlaylist(refreshInterval);
			} else {
				// Build a static playlist directly from the array resources
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio103886/radio_playlist_472735_260045_103886";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio103886_track_files, R.array.Radio103886_track_titles,
				        R.array.Radio103886_track_descriptions, R.array.Radio103886_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// PlaylistManager is running (might be starting up)
			if (savedInstanceState == null) {
				// A busy manager will broadcast its result, so only the flags are set here; on
				// recreation they were restored from the saved state instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio103886_track_types, R.array.Radio103886_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio103886_PlaylistManager.isExpanding(this))
				// Show progress during initial load
				showRefreshProgress();
		}

		// Make sure the audio manager volume keys are active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get the ad control and request an ad if appropriate
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The view is kept in trackInfoView for onPrepareDialog; both the OK button and
			// cancelling clear showingTrackInfo so a closed dialog is not saved as open.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog,
							                    int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				});
				return builder.create();
			}
			case DIALOG_WAIT:
				final ProgressDialog waitDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				waitDialog.setMessage(message);
				waitDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops a running fetch with interruption and removes
				// the dialog, so the next request builds a new one.
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_WAIT);
						}
					}

				});
				return waitDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Add main menu items
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Set up shared items
		if (shareMenuVisible) {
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
		// The refresh item stays only when needRefresh is set; a progress request recorded earlier
		// in refreshing is applied now that the item exists.
		if (needRefresh) {
			// Start the progress indicator if a load was requested before the menu existed
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Get the ad control and request an ad if appropriate
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any running info task is cancelled and the service reference dropped, so code that
		// checks audioService does nothing afterwards.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share: {
				handled = true;
				// Share text prefers the service's now-playing text (unless it is the no-track
				// string) plus the uri of a remote item, then the playlist's current item, and
				// finally the app name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
						shareText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						// Append URL
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.refresh:
				handled = true;
				// Save playback state, load/expand the playlist from resources asynchronously using PlaylistManager, then update the list
				savePlaybackState();
				loadPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Repeat entries count as handled only with a playlist; without one the superclass
			// also sees the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			// Shuffle entries leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row, player state and current index are saved each time the activity leaves
		// the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Runs on each showDialog: every section is shown with its heading and divider
				// when its text is non-empty and hidden otherwise; the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					// Set the title only if there is one, and add extra text for Shoutcast values
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(!((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					// Set the Artist text if there is any, otherwise hide it
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// Set the Album text if there is any, otherwise hide it
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// Set the Year Recorded text if there is any, otherwise hide it
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// Set the Shoutcast metadata text if there is any, otherwise hide it
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					// Set the description text if there is any, otherwise hide it
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scroller = scrollView;
								// Posted so the scroll runs after the new text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_WAIT: {
				// Picks a fetch by item kind: live streams get a StreamInfoTask unless their uri
				// failed last time, in which case empty stats are shown at once; assets are opened
				// from the app's assets; anything else gets a StreamMetadataTask. Each task is
				// kept in pendingTask for cancellation.
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLive()) {
						if (isNewTrackInfo(item.uri)) {
							pendingTrack = item;
							StreamInfoTask streamTask = new StreamInfoTask(new Radio103886StreamInfoCallback(this, item));
							pendingTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							break;
						}
						showTrackInfo(item, StreamStats.empty());
						break;
					}
					pendingTrack = item;
					Radio103886TrackInfoListener fileCallbacks = new Radio103886TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileCallbacks);
						pendingTask = assetTask;
						try {
							String fileName = item.uri;
							String subPath = (playlist != null) ? playlist.folder : null;
							// A non-empty folder prefixes the asset name, e.g. folder audio and
							// uri a.mp3 open audio/a.mp3.
							if ((subPath != null) && !("".equals(subPath)))
								fileName = subPath + "/" + fileName;
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio103886ShowInfoRunnable(this, item));
							}
						}
						break;
					}
					StreamMetadataTask remoteTask = new StreamMetadataTask(fileCallbacks);
					pendingTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				} else {
					// Without a pending track there is nothing to fetch. The removal and the error
					// toast are posted so they run after showDialog has finished preparing this dialog.
					if (handler != null) {
						handler.post(new Radio103886ErrorRunnable(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pending action; an empty grant array means the request was
		// cancelled. Whatever the outcome, the pending state is cleared at the end.
		switch (requestCode) {
			case PERMISSION_ACTION_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// The requested permission is granted, so set the ringtone using the selected pending item index
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_ACTION_SET_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ACTION_SET_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = PERMISSION_ACTION_NONE;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists follow the manager here: EXPANDED status expands again from
		// resources, SAVED reloads the file with a one-day max age, and other statuses change
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// See if the manager has expanded or saved the playlist
			PlaylistStatus status = Radio103886_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Reload from resources
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		// pendingTrack is stored only when set; onCreate reads a missing key as null.
		if (pendingTrack != null)
			icicle.putParcelable("GettingTrackInfo", pendingTrack);
		icicle.putString("LastBad7Html", lastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset of the open track-info dialog is captured here, since
		// trackInfoScrollY otherwise holds only the value set when it was filled or restored.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", refreshing);
		icicle.putBoolean("NeedRefreshAction", needRefresh);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// One bind per start: serviceBinding blocks a second bindService while the first is
		// pending, and onStop unbinds and resets both flags.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to hear about audio state changes
		if (audioReceiver == null) {
			// Create intent filter for state changes
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
			// Each receiver is registered only when its field is null and is unregistered and
			// nulled in onStop, keeping registrations paired.
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver and register it
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Register to hear about ringtone, notification, and alarm sound changes
		if (ringtoneReceiver == null) {
			// Create intent filter
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver and register it
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// Register to hear when playlists are loaded, saved, or expanded
		if (playlistReceiver == null) {
			// Create intent filter
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103886.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver and register it
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Update play buttons, animations, etc.
		refreshNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Radio103886_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// After the optional playlist save, the cache task is cancelled, the service unbound, all
		// three receivers unregistered and the timer stopped, mirroring onStart so the next
		// onStart begins from scratch.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		// Clear remaining references to UI-related objects
		trackTitleView = null;
		// Views dropped here are looked up again lazily after a restart.
		seekBar = null;
		// Remove refresh indicator if present
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Background pass that reconciles cache-service entries for each playlist track with the files
	 * on disk and with the player's current item, returning whether anything changed. It reads the
	 * activity through the activity field, stops early once cancelled, and onPostExecute redraws
	 * the list only after a change.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio103886 activity;

		@Override
		protected final Object doInBackground(Object... objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// Cached files count only while cacheEnabled holds; queued downloads start only
				// while internetEnabled holds.
				boolean cacheEnabled = NetworkState.isAvailable();
				boolean internetEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, playing is false and currentItem is
					// AudioItem.empty(), so the current-file updates below are skipped.
					AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentFile = item.isSameAs(currentItem);
							// Audio file to check
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached flag without its file, or with cacheEnabled false, is
								// cleared; a DOWNLOADED entry without the flag gets it when the
								// file exists and falls back to NONE otherwise. Example: cached
								// true but file deleted, so the flag becomes false and changed is
								// true.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Uses the state read before the updates above: a QUEUED
								// downloadable non-live track starts downloading, and a PLAYING or
								// STREAMING entry that is not the service's current file becomes
								// STOPPED.
								if (internetEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playing || !isCurrentFile) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Test if the player is playing the current file
							if (playing && isCurrentFile) {
								// The service's current file gets STREAMING or PLAYING while
								// playing and PAUSED while paused; any other player state leaves
								// it as is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Fall back and only update flags
					int itemCount = activity.playlist.size();
					// Without a service only the cached flag is reconciled; continue skips entries
					// that need no change, so changed is set only after an update.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Audio file to check
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
										continue;
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so the adapter can be notified here; a
			// cancelled task or an unchanged cache leaves the list alone.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
