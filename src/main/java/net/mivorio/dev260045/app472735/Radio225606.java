/*
 * Runs a radio playlist screen: it lists the tracks of a Playlist in a RecyclerView, drives
 * playback by binding to AudioService and sending it play, pause, stop, previous and next intents,
 * and mirrors the service's state through local broadcasts handled by AudioServiceReceiver. The
 * playlist comes either straight from resource arrays or, when expandable, from
 * Radio225606_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field,
 * re-point the service and refresh the adapter. onStart binds the audio service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them, so the code checks
 * audioService for null before using it. A per-track context menu fetches track info into managed
 * dialogs, shares tracks, manages the audio cache and walks a write-settings then storage
 * permission chain before starting SetRingtoneService.
 */
package net.mivorio.dev260045.app472735;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so list taps, button presses and menu choices all end up acting on
 * the same playlist field and the same bound audioService. The playlist field is the list shown on
 * screen; it may be the very object the service plays, or only one that isSameAs it.
 */
public class Radio225606 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to continue the ringtone flow.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they only need to be
	 * distinct from each other, not from the menu group codes below.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups; the first three also serve as permission request codes.
	private static final int AUDIO_SET_AS_RINGTONE = 1;
	private static final int AUDIO_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_SET_AS_ALARM_SOUND = 3;
	private static final int AUDIO_SHARE_TRACK = 4;
	/**
	 * Checked before the switch in onContextItemSelected, so the track-info action is handled even
	 * though no case label lists it.
	 */
	private static final int AUDIO_TRACK_INFO = 6;
	private static final int AUDIO_PLAY_CACHED_FILE = 11;
	private static final int AUDIO_DOWNLOAD_FILE_TO_CACHE = 12;
	private static final int AUDIO_REMOVE_FROM_CACHE = 13;
	/**
	 * Shares one case with AUDIO_STREAM_TRACK; both simply call playTrack.
	 */
	private static final int AUDIO_PLAY_TRACK = 14;
	private static final int AUDIO_STREAM_TRACK = 15;
	private static final int AUDIO_PAUSE_TRACK = 16;
	private static final int AUDIO_STOP_TRACK = 17;
	private static final int AUDIO_RESET_BOOKMARK = 18;
	private static final int AUDIO_DELETE_FROM_CACHE = 19;

	// Sound types passed to SetRingtoneService.
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * These values are what SetRingtoneService receives as RINGTONE_TYPE; they differ from the
	 * menu group codes (alarm is 4 here, 3 there), so requestStoragePermission and
	 * onRequestPermissionsResult translate one into the other.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	private static boolean sFlag = true;

	/**
	 * Static, so one helper serves all instances; only isParentReachable consults it.
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled from AppInfo.getAccentColor in onCreate when still -1, and later passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * The chosen menu group (1 to 3) and playlist index carried across the write-settings screen
	 * and the permission dialogs; -1 in either means nothing is pending, and every outcome path
	 * resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh progress indicator was requested before the options menu had created
	 * refreshItem; onCreateOptionsMenu applies it later, and it survives recreation through the
	 * saved state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is on screen; saved so the dialog content can be refilled
	 * after recreation, and cleared by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController cacheHelper;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private int trackTitleColor = -536870913;
	private int controlColor = -536870913;
	private int controlsBackgroundColor;
	private String statusText;
	/**
	 * bound becomes true only in onServiceConnected, binding as soon as bindService is called;
	 * onStart checks both so it never binds twice, and onStop unbinds when either is set, covering
	 * a connection that has not arrived yet.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeHidden = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted by background
	 * track-info callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * The track-info dialog contents, kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is in progress, which
	 * onSaveInstanceState stores under GettingTrackInfo and onCreate treats as a restart.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write made on any thread is visible to the UI thread that compares
	 * against it in hasNewHtml.
	 */
	volatile String lastBad7Html;
	private boolean playlistIsExpandable;
	private boolean autoPlayFirst;
	private int rotation = -1;
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; consumed and reset to -1 by
	 * whichever of onServiceConnected or refreshList first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the bind started by onStart or playTrack: it captures the service, syncs the
	 * controls, reconciles the two playlists and then performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service instance; the checks below guard against
			// audioService being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			// Runs before the playlist reconciliation, so it only updates the controls when the
			// service was already playing a list that isSameAs the local one.
			syncPlayback();
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlayerState.Paused)
			{
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist matching the local one is adopted, so activity and
				// service share one object and its current index; an empty or missing one is
				// replaced by the local list. A non-empty but different service playlist is left
				// alone and nothing is handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific track from the intent takes precedence over autoPlayFirst, and the
				// early return skips the second check because autoPlayFirst has just been cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Order matters: the cache file is selected before its load is requested.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio225606_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The helper depends on the cache service, so it is dropped together with the
			// connection.
			cacheHelper = null;
		}
	};

	// Toggles the time display while playback is paused.
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeText != null) {
				if (timeHidden) {
					timeText.setVisibility(View.VISIBLE);
				}
				else {
					timeText.setVisibility(View.INVISIBLE);
				}
				// Each tick inverts the visibility, so the time text blinks at the
				// BlinkController's interval until stopTimeBlink forces it visible.
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service position and re-posts itself one
	 * second later while the service reports playing; once playback stops the chain ends on its
	 * own. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on whichever view exists; onStop and syncPlayback remove the
						// callback through timeText.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names are read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio225606_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
		// -1 means no swatch colour is available, so the controls keep their current background;
		// the text colour is always forwarded, and -1 there makes applyToolbarTheme fall back to
		// the theme.
		if (swatchBgColor != -1) {
			controlsBackgroundColor = swatchBgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}

	/**
	 * Builds the controls and the list, restores track-info and menu state after recreation, and
	 * then either starts loading an expandable playlist or builds a fixed one from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio225606_activity_title);
		// The controls area is a ViewStub filled with the radio_controls layout; -1 equals
		// View.NO_ID, so the inflated root keeps whatever id that layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not yet cached and only wired when the inflated layout
		// contains them.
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

		if (appNameId == -1) {
			appNameId = AppInfo.getAccentColor(this);
		}

		// True when a track-info fetch was in progress at save time; it forces a zero maximum age
		// below.
		boolean restart = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restart = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the status text puts the last track title back on screen before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is already loading, its broadcast will deliver the playlist, so nothing
		// new is requested here.
		if (!Radio225606_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio225606_track_types, R.array.Radio225606_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A zero maximum age is passed when a track-info dialog was showing or being
				// fetched; otherwise a one-day limit goes to the manager. Example: recreation with
				// ShowingTrackInfo true gives maxAgeMS 0.
				long maxAgeMS = showingTrackInfo || restart ? 0L : 86400000L; // one day
				loadPlaylist(maxAgeMS);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with the remembered shuffle mode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio225606/radio_playlist_472735_260045_225606";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio225606_track_files, R.array.Radio225606_track_titles, R.array.Radio225606_track_descriptions, R.array.Radio225606_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start the flags are recomputed; after recreation the values restored
			// above are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio225606_track_types, R.array.Radio225606_track_files);
			}

			// If an expansion is already running, the refresh item shows progress now, or later
			// through startProgressWhenActionReady.
			if (Radio225606_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Resolves trackTitleColor from the swatch or, for -1, from the toolbar theme (left unchanged
	 * when the theme id is 0), derives controlColor from the theme tint, and paints the play,
	 * pause, stop icons and both texts with trackTitleColor.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				trackTitleColor = swatchTextColor;
			}
		}
		else {
			trackTitleColor = swatchTextColor;
		}

		controlColor = trackTitleColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), trackTitleColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(trackTitleColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(trackTitleColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(trackTitleColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(trackTitleColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(trackTitleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Also stores the text in statusText, which onSaveInstanceState keeps and the Stopped handling
	 * compares against.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Marks the track current in the local playlist first, so the playlist handed to the service
	 * already points at it; the play intent is sent only when the adapter has an item at that
	 * position and the service is connected.
	 */
	private void playTrack(int listItemPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(listItemPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(listItemPosition);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final String action = audioService.getPlayAction();
			Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", listItemPosition);
			startService(serviceIntent);
			// Clearing the cached view makes the next syncPlayback reload the title from the
			// service, since syncPlayback sets it only while trackTitleText is null.
			trackTitleText = null;

			// A startService call alone does not give this activity a service reference, so it
			// also binds when not yet bound; otherwise the controls are synced at once.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlayback();
			}
		}
	}

	@Override
	public void onItemClick(int playlist_index) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (playlist_index < 0) {
			return;
		}
		playTrack(playlist_index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Maps the 1, 2 and 4 sound types to their display names for error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int res_id;
		switch (soundType) {
			case SOUND_TYPE_RINGTONE: res_id = R.string.ringtone; break;
			case SOUND_TYPE_NOTIFICATION: res_id = R.string.notification_sound; break;
			case SOUND_TYPE_ALARM: res_id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(res_id);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayerType(this);
		// The START intent carries the player type; binding with BIND_AUTO_CREATE creates the
		// service if needed, and the connection callback finishes the setup.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so starts and stops stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected repeats the call.
		syncPlayback();
	}

	/**
	 * Asks the manager service to load the saved JSON playlist; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent loadIntent = new Intent("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.action.LOAD",
			null, this, Radio225606_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio225606_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(loadIntent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh item shows progress
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio225606_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio225606/radio_playlist_472735_260045_225606";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The template playlist with path, modes and id is handed over through the manager's
		// static setter rather than the intent; only resource ids and flags travel as extras.
		Radio225606_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225606_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225606_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225606_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225606_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio225606_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls back to the
	 * row saved by savePrefs, and consumes pending auto-play requests.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225606));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Plays only if the service is stopped, or paused on a different playlist; &&
				// binds tighter than ||. Example: service paused on this same playlist means the
				// request is consumed without playing.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
			}
			else {
				// Nothing pending, so autoPlayFirst stays as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A named preference file for shuffle and repeat modes, separate from the activity-private
	 * getPreferences file that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on both the local and the service's playlist (possibly the same object),
	 * persists it as PLAYLIST_MODE, and toasts only a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its setter, the local playlist through its field; both
	 * are persisted as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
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

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index in the
	 * activity's private preferences.
	 */
	private void savePrefs() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// No fully visible row, as with an empty list, falls back to row 0.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putInt("listIndex", listIndex);

			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

	/**
	 * The playlist goes to the manager through its static setter, and the SAVE intent only names
	 * the file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.action.SAVE",
			null, this, Radio225606_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio225606_playlist.json");
		Radio225606_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/** Hands the given playlist to the audio service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if its item matches the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item and then by uri. Example: current item at index 3 before and at 5
					// in the new list gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state keeps the new list's playing or paused flag in step
				// with the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Radio225606_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}
		trackTitleText = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * The time view is looked up lazily and cached; missing views are skipped.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Resets both the seek bar and the time text to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Forces the time visible again, since the blinker may have stopped on a hidden phase.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && timeText != null) {
			timeBlinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only while playing this playlist, play otherwise; the two buttons are never
	 * visible together.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates title, time, progress loop and buttons only when the service plays a list that
	 * isSameAs the local one; a service without a current track shows "0:00".
	 */
	private void syncPlayback() {
		if (audioService == null) {
			return;
		}
		if (isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeText != null) {
						// Removing before posting keeps a single one-second update chain running,
						// even when this is called repeatedly.
						timeText.removeCallbacks(progressUpdater);
						timeText.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares with isSameAs, so a different Playlist object describing the same list still
		// counts.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for a non-null uri that differs from lastBad7Html; while that field is null any
	 * non-null uri counts as new.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Requires a bound cache service and a non-empty key; the path comes from the cache service
	 * and existence is checked on disk.
	 */
	private boolean cachedFileExists(String key) {
		return audioCacheService != null && key != null && key.length() > 0
			&& new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onDestroy() {
		// Cancels an in-flight info fetch and drops the pending item and service reference before
		// the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			// trackInfoView only exists after onCreateDialog inflated it.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView infoField = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (infoField != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					infoField.setText(trackInfoTitle);
				}
				else {
					infoField.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each optional section hides its heading, divider and text together when its value is
			// null or empty, so empty rows never show.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			infoField = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoField != null) {
					infoField.setText(trackInfoArtist);
					infoField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoField != null) {
					infoField.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			infoField = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoField != null) {
					infoField.setText(trackInfoAlbum);
					infoField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoField != null) {
					infoField.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			infoField = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoField != null) {
					infoField.setText(trackInfoYear);
					infoField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoField != null) {
					infoField.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			infoField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoField != null) {
					infoField.setText(trackInfoShoutcast);
					infoField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoField != null) {
					infoField.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			infoField = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoField != null) {
					infoField.setText(trackInfoDescription);
					infoField.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved scroll offset is applied after the new text has been
						// laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoField != null) {
					infoField.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Set by the context menu or restored from saved state before the dialog is shown.
			AudioItem item = pendingItem;
			if (item != null) {
				// Live items fetch stream stats only for a uri that differs from lastBad7Html; for
				// a matching uri the dialog opens at once with empty stats.
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						this.pendingItem = item;
						Radio225606StreamCallback callback = new Radio225606StreamCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else {
					this.pendingItem = item;
					Radio225606TrackInfoListener callback = new Radio225606TrackInfoListener(this, item);
					// Non-live items read metadata from a bundled asset or from the remote uri,
					// each through its own task with the same listener.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String assetKey = item.uri;
							// Asset keys are relative to the playlist folder; without a playlist the
							// uri is opened as is. Example: folder "music" and uri "a.mp3"
							// open "music/a.mp3"; an empty folder opens "a.mp3".
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								assetKey = folderName + "/" + assetKey;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetKey)});
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the request is cleared and the dialog is still shown
							// through the posted runnable.
							trackInfoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Radio225606ShowInfoRunnable(this, item));
							}
						}
					}
					else {
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without a pending item the fetch cannot start, so an error runnable is posted
				// instead.
				if (handler != null) {
					handler.post(new Radio225606ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the flag keeps a dismissed dialog from being restored after
							// recreation.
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
			}

			case DIALOG_GETTING_TRACK_INFO : {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the task and removes the dialog, so the
						// next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return d;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persisting on pause keeps the scroll row and current track even if the process is killed
		// afterwards.
		savePrefs();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change retains state; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				updateRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		switch (id) {
			case R.id.refresh: {
				savePrefs();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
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

			case R.id.share: {
				String message = "";

				// The share text prefers the service's now-playing text, unless it is the no_track
				// string, followed by the item's uri when remote. Example: "Song A" on a remote
				// item gives listening_to("Song A"), a space and the uri.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentStatus = audioService.getNowPlayingText();
					if (currentStatus != null && currentStatus.length() > 0
						&& !currentStatus.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, currentStatus);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}

				// With nothing to describe, the message names the app instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio225606_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED) {
				long maxAgeMS = 86400000L; // one day
				loadPlaylist(maxAgeMS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else
				if (id == R.id.stop) {
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				else
					if (id == R.id.prev) {
						if (isPlayingThisPlaylist()) {
							Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
						else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						if (id == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
							else {
								if (playlist != null) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
								else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else {
							if (id == R.id.indicator_shuffle) {
								Playlist.ShuffleMode shuffleMode = currentShuffleMode();
								if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								}
								else {
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							}
							else {
								if (id == R.id.indicator_repeat) {
									// A missing repeat mode counts as OFF, and each tap advances
									// OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a toast.
									Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
									switch (repeatMode) {
										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;

										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
									}
								}
							}
						}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Only stores the item and opens the progress dialog; onPrepareDialog starts the actual
		// fetch.
		if (groupId == AUDIO_TRACK_INFO) {
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					infoItem.type.isLive();
					pendingItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case AUDIO_SET_AS_RINGTONE: {
				// When system settings are writable the flow continues with the storage
				// permission, otherwise it first asks for write-settings access; onActivityResult
				// picks it up from there.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_SET_AS_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(AUDIO_SET_AS_RINGTONE, index);
					}
				}
				return true;
			}

			case AUDIO_SET_AS_NOTIFICATION_SOUND: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_SET_AS_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(AUDIO_SET_AS_NOTIFICATION_SOUND, index);
					}
				}
				return true;
			}

			case AUDIO_SET_AS_ALARM_SOUND: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_SET_AS_ALARM_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(AUDIO_SET_AS_ALARM_SOUND, index);
					}
				}
				return true;
			}

			case AUDIO_SHARE_TRACK: {
				if (shareTrackEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String message = formatNowPlaying(shareItem);
							// A message equal to listening_to("") means the item had neither title
							// nor uri, so the app name is used.
							if (message.equals(getString(R.string.listening_to, ""))) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							Intent msg = new Intent(Intent.ACTION_SEND);
							msg.setType("text/plain");
							msg.putExtra(Intent.EXTRA_TEXT, message);
							startActivity(msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}

			case AUDIO_PLAY_CACHED_FILE: {
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLive()) {
						// Request codes come from IdGenerator.next(); PendingIntents with equal
						// intents and equal request codes are treated by the system as the same
						// one.
						int requestCode = IdGenerator.next();
						Playlist activePlaylist = playlist;
						String title = cachedItem.title;
						Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
						if (activePlaylist != null) {
							intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", activePlaylist.id);
						}
						intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX", Radio225606_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
						}
						// The PLAY intent carries a pending load intent for the manager alongside
						// the playlist id and action prefix.
						Intent playlistLoadIntent = Radio225606_PlaylistManager.createLoadIntent(this, "Radio225606_playlist.json");
						intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent pl = PendingIntent.getService(this, requestCode, intent, 0);
						// The play intent is handed to the cache download as a PendingIntent to
						// fire when the file is ready; a bound cache service gets it directly,
						// otherwise a DOWNLOAD intent carries it.
						if (pl != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(cachedItem.uri, false, true, pl);
							}
							else {
								// Schedule the cache download task to call this pending intent on completion
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", cachedItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", pl);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}

			case AUDIO_DOWNLOAD_FILE_TO_CACHE: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
						// Same pattern without auto-play: call the bound cache service, or start
						// it with a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(downloadItem.uri);
						}
						else {
							Intent intent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			case AUDIO_REMOVE_FROM_CACHE: {
				// Runs only while the cache service is bound and only with a known item.
				if (playlist != null && audioCacheService != null) {
					AudioItem removeItem = playlist.getItem(index);
					if (removeItem != null) {
						audioCacheService.cancelDownload(removeItem.uri);
					}
				}
				return true;
			}

			case AUDIO_PLAY_TRACK:
			case AUDIO_STREAM_TRACK: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case AUDIO_PAUSE_TRACK: {
				// Pauses only when the service plays this playlist and the chosen row is its
				// current track; other rows are ignored.
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;
			}

			case AUDIO_STOP_TRACK: {
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;
			}

			case AUDIO_RESET_BOOKMARK: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track playback is reset as well as the stored progress;
					// other tracks only get their stored progress reset, and only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case AUDIO_DELETE_FROM_CACHE: {
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.removeCachedFile(deleteItem.uri);
						}
						else {
							Intent intent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the pending request and asks for confirmation; OK opens the system write-settings
	 * screen for this package, while the other button or cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							break;
						}

						default: {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingRingtoneType, pendingItemIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The menu group (1 to 3) doubles as the permission request code, so
	 * onRequestPermissionsResult can map it back to a sound type; with permission already granted
	 * the sound is set immediately and the pending state cleared.
	 */
	private void requestStoragePermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;

		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the argument; both hold the same
									// group at this point.
									ActivityCompat.requestPermissions(Radio225606.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;

								default: {
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case AUDIO_SET_AS_RINGTONE:
					setItemAsSound(index, SOUND_TYPE_RINGTONE);
					break;
				case AUDIO_SET_AS_NOTIFICATION_SOUND:
					setItemAsSound(index, SOUND_TYPE_NOTIFICATION);
					break;
				case AUDIO_SET_AS_ALARM_SOUND:
					setItemAsSound(index, SOUND_TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case AUDIO_SET_AS_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
				}
				break;
			}

			case AUDIO_SET_AS_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;
			}

			case AUDIO_SET_AS_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener closeListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(closeListener)
			.create()
			.show();
	}

	/**
	 * Removes the progress view and cancels any deferred request to show it.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * With the menu item present the progress layout is set at once; otherwise the request is
	 * stored for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		boolean startAnimation = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startAnimation = false;
		}
		startProgressWhenActionReady = startAnimation;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(AUDIO_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(AUDIO_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(AUDIO_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(AUDIO_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The request is cleared at once, while the dialog swap is posted to the handler so it runs on
	 * the UI thread even when called from a background callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers call this when their result arrives, as showTrackInfo does: the
	 * request is finished, so the cancel listener and onSaveInstanceState no longer see it.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Stats are compared by reference with StreamStats.empty(). With stats, the song title is
	 * appended after two line breaks, e.g. "Station" and "Song" give "Station", a blank line, then
	 * "Song", and status, listener counts and bitrate fill the shoutcast section.
	 */
	private void setTrackInfo(AudioItem item, StreamStats stats) {
		String extra;
		if (stats != null && stats != StreamStats.empty()) {
			String eol = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			extra = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol;
			extra += (getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol);
			extra += (getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol);
			extra += (getString(R.string.metadata_max_listeners, stats.maxListeners) + eol);
			extra += getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			extra = "";
		}
		trackInfoShoutcast = extra;
		// Artist, album and year are set empty, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One Toast is reused, so a new message replaces the previous one instead of queueing behind
	 * it.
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
	 * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote
	 * items, and falls back to the uri when there is no title. Example: title "Song", no artist,
	 * album "Live", year "Y" gives "Song (Live, Y)".
	 */
	private String formatNowPlaying(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackName = title + " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += (", " + album);
						}
						if (hasYear) {
							trackName += (", " + year);
						}
					}
					else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += (", " + year);
						}
					}
					else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				else {
					trackName = title;
				}

				if (item.isRemote()) {
					if (trackName.length() > 0) trackName += " ";
					trackName += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid item; live streams are refused,
	 * and so is a ringtone on a device without phone service. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem soundItem = null;
				if (playlist.isValidIndex(index)) {
					soundItem = playlist.getItem(index);
				}
				if (soundItem != null) {
					if (soundItem.type.isLive()) {
						String ringtone = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, ringtone, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", soundItem);
					intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtone = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, ringtone, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's results: loaded and expanded playlists replace the local one and are
	 * synced with the service, a failed load falls back to expanding, and an expanding error ends
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, since afterwards the comparison
				// would be against the new playlist. The service is re-pointed only when it held
				// no playlist or one that isSameAs the old local one.
				boolean reattach = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist field is replaced, so the old list's shuffle mode
				// carries over; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Radio225606_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved back; an expanded one is not, since the expand
					// request already asked the manager to save afterwards.
					savePlaylist();
					if (reattach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayback();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}

			if ("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean reattach = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expanded = Radio225606_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (reattach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}

			if (!"net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev260045.app472735.Radio225606.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							return;
						default:
							return;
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
	 * Updates controls from service broadcasts, but only while the service plays this playlist;
	 * broadcasts about other lists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					case Stopped: {
						resetSeekBar();
						updatePlayControls(false);
						stopTimeBlink();
						// Stopping clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Paused: {
						updatePlayControls(false);
						startTimeBlink();
						break;
					}

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Playing: {
						syncPlayback();
						updatePlayControls(true);
						stopTimeBlink();
						break;
					}
				}

				// The list is redrawn after every state change so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seek_position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					String text = TimeFormat.format(seek_position);
					setTimeText(text);
				}
				else {
					int seek_position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					String text = TimeFormat.format(seek_position);
					setTimeText(text);
				}
				return;
			}

			if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else {
				if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; while the service is stopped a non-empty text
					// is blanked unless the title currently shows no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else {
					if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with files on disk and with the
	 * player's current track; radio must be set before execute because doInBackground reads
	 * everything through it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio225606 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = radio.playlist;
			boolean itemChanged = false;
			if (list != null && radio.audioCacheService != null) {
				boolean connected = NetworkState.isAvailable();
				boolean onWifi = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean playingSameList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in so no row
					// matches as the current track.
					AudioItem currentItem = playingSameList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = radio.playlist.size();
					itemChanged = false;
					for (int index = 0; index < listSize && !isCancelled(); index++) {
						AudioItem item = radio.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (radio.audioCacheService.hasEntry(key)) {
								CacheItem info = radio.audioCacheService.getCacheItem(key);
								// A cached flag survives only while connected and with its file on
								// disk; a DOWNLOADED entry becomes cached when its file exists
								// while connected and is reset to NONE otherwise.
								if (info.cached) {
									if (!(connected && radio.cachedFileExists(info.fileName))) {
										radio.audioCacheService.setItemFlag(key, false);
										itemChanged = true;
									}
								}
								else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									if (connected && radio.cachedFileExists(info.fileName)) {
										radio.audioCacheService.setItemFlag(key, true);
									}
									else {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									itemChanged = true;
								}
								CacheItem.CacheState state = info.state;
								// Queued downloadable, non-live items start downloading when
								// downloads are allowed.
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingSameList || !currentTrack))
								{
									radio.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}
							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// service; when neither playing nor paused, its entry is left as is.
							if (playingSameList && currentTrack) {
								CacheItem.CacheState newState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemState(key, newState);
								itemChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only the file reconciliation runs; the continue statements
					// skip entries that need no change, so itemChanged is set only after an
					// update.
					int listSize = radio.playlist.size();
					itemChanged = false;
					for (int index = 0; index < listSize && !isCancelled(); index++) {
						AudioItem item = radio.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							if (radio.audioCacheService.hasEntry(key)) {
								CacheItem info = radio.audioCacheService.getCacheItem(key);
								if (info.cached) {
									if (connected && radio.cachedFileExists(info.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemFlag(key, false);
								}
								else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (connected && radio.cachedFileExists(info.fileName)) {
										radio.audioCacheService.setItemFlag(key, true);
									}
									else {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
								}
								itemChanged = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService svc = radio.audioCacheService;
			}

			return new Boolean(itemChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled pass or one without changes leaves the list as it is.
			Boolean itemChanged = (Boolean) result;
			if (!isCancelled() && itemChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
