/*
 * Runs a radio screen that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Radio103811_PlaylistManager. Requests go to the
 * manager as service intents, and results come back as local broadcasts handled by
 * PlaylistManagerReceiver. The service binding and all three receivers are set up in onStart and
 * torn down in onStop. Service state broadcasts keep the control panel, the time display and the
 * list rows current. Context-menu actions cover caching, track info dialogs, sharing and setting a
 * track as ringtone, notification or alarm sound, with permission prompts where needed.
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
 * Radio activity.  Plays a predefined list of audio tracks.
 */
public class Radio103811 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * The list of playlist rows. Its adapter is created in setupTrackList, and several paths
	 * redraw it with notifyDataSetChanged: the cache task, the receivers, prev/next and rewind.
	 */
	protected RecyclerView trackList;
	/**
	 * savePlaybackState reads the first fully visible row from this manager, and setupTrackList
	 * scrolls back to that row, so both rely on it being set in onCreate.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist this screen shows. It is replaced by the built playlist in onCreate, by the
	 * manager's playlist on LOADED or EXPANDED broadcasts, and by the service's own instance on
	 * connect when the two are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	private static boolean enabled = true;
	/**
	 * A single static helper shared by every instance of this activity. isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * The refresh menu item. It is non-null only after onCreateOptionsMenu kept the item because
	 * needRefresh was true. startRefreshAnimation can attach the spinner only while it is set.
	 */
	private MenuItem refreshItem;
	/**
	 * The background colour taken from onToolbarSwatchReady and applied to the music controls
	 * layout.
	 */
	private int toolbarColor;

	/**
	 * Together with pendingTrackIndex, this remembers which sound type and track a set-as request
	 * is for while a permission dialog or the system settings screen is open. A value of -1 means
	 * no request is pending, and every exit from the permission flow resets both fields to -1.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set when a spinner is requested before the refresh item exists. onCreateOptionsMenu then
	 * starts the spinner once the item is created. The flag is saved across recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean startRefreshWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true only when the
	 * playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True when the resource track list has to be expanded by the playlist manager rather than
	 * built in place. It controls loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;

	// Control panel fields
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast kept by showToast, so that a new message replaces the text of the visible
	 * toast instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Colour filter applied to the play, pause and stop icons and to the title and time text.
	 * applyToolbarColor replaces it from the toolbar theme or from the swatch colour.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintedIconColor = 0xDFFFFFFF;
	/**
	 * Becomes true in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, before the connection arrives. onStart uses it to avoid
	 * binding twice, and onStop uses it to unbind even when the connection has not been delivered
	 * yet.
	 */
	private boolean serviceBindRequested = false;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Obtained from the binder in onServiceConnected and cleared in onDestroy. Most control paths
	 * return early or fall back to local playlist changes while it is null.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop. The null check in onStart is
	 * what limits registration to one per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Looked up lazily by setCurrentTimeText. It is also the view that carries the repeating
	 * progressUpdater callbacks and the blink toggling.
	 */
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setTrackTitle. It is cleared in onStop and playTrack so the next title
	 * update finds the view again, and refreshPlaybackUi sets the title only while this field is
	 * null.
	 */
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle. It is kept even when no view exists yet, and it is
	 * saved as StatusText.
	 */
	private String currentTrackText;
	/**
	 * Started while the player is paused so the time display blinks, and stopped when playback
	 * resumes, stops or prepares.
	 */
	private BlinkController blinker;
	/**
	 * The visibility the blink runnable applies on its next call. It flips after each call.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity object is constructed, so posted runnables run on that thread.
	 * Task callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Found lazily on the first Stopped broadcast and dropped in onStop. While it is null,
	 * position updates only change the time text.
	 */
	private SeekBar seekBar;
	private int lastRotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True while the track info dialog (id 2) should be shown. The dialog's OK and cancel both
	 * clear it, and it is saved so a recreated activity can fill the dialog again.
	 */
	boolean showingTrackInfo;

	// Info about the track we're getting info about
	// (retained manually and used to populate the dialog).
	// If trackInfoItem is not null, we're getting info about it.
	// Used also to save track info dialog state.
	AudioItem trackInfoItem;
	/**
	 * The running fetch for the progress dialog (id 3). It is cancelled when the user cancels that
	 * dialog or when the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;   // in case we want to cancel it
	/**
	 * Scroll position of the info dialog's ScrollView. It is written on save, restored by a posted
	 * scrollTo in onPrepareDialog, and reset to 0 in showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * This and the following info strings hold what the info dialog displays. They are saved and
	 * restored so the dialog can be rebuilt after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * isNewHtml compares a stream uri against this value. When they are equal, the info dialog is
	 * shown without starting a stream fetch.
	 */
	volatile String lastBadHtml;  // Used to avoid repeatedly fetching a stream page that failed.
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. It
	 * is consumed by setupTrackList or onServiceConnected, whichever first has both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;     // track to play after the service is bound
	/**
	 * Cleared in onCreate. When true and no autoPlayTrack is set, the first track (index 0) is
	 * played once the playlist and service are both present.
	 */
	private boolean autoPlayPending = false;
	/**
	 * The inflated content of the info dialog, created in onCreateDialog(2). onPrepareDialog and
	 * onSaveInstanceState read it.
	 */
	private View trackInfoView;
	/**
	 * Set by cacheConnection on connect. CacheSyncTask and the cache context actions use it, and
	 * those actions fall back to service intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheController statusUpdater;
	private boolean cacheServiceBound = false;
	/**
	 * The running cache reconciliation task. onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * -1 means not yet resolved. onCreate fills it from the app accent colour, and it is passed to
	 * AppInfo.getAppName for share text.
	 */
	int themeColor = -1;

	/**
	 * Wires the blink callback at construction time. Each run shows or hides the time view
	 * according to blinkVisible and then flips the flag, so successive runs alternate between
	 * visible and invisible. Nothing happens while the view is still null.
	 */
	public Radio103811()
	{
		blinker = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * The intent carries only the action and the file name. The playlist itself is handed to the
	 * manager through its static setCurrentPlaylist before the service is started, so that call
	 * has to come first.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.SAVE",
				null, this, Radio103811_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103811_playlist.json");
		Radio103811_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when a service is bound, this activity has a playlist, and that playlist isSameAs
	 * the one the service holds. Receiver updates and control visibility depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so this returns true. From API 23
	 * on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * Prefers the activity playlist's mode, then the service's mode, and falls back to SEQUENTIAL.
	 * For example, with no playlist and no bound service, or with a playlist whose mode is null
	 * and no service, the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null) result = playlist.shuffleMode;
			else if (audioService != null) result = audioService.getShuffleMode();
		}
		if (result == null) result = Playlist.ShuffleMode.SEQUENTIAL;
		return result;
	}

	///////////////
	// Callbacks //
	///////////////

	@Override
	public final void onItemClick(int trackIndex)
	{
		// A negative index, such as -1, is ignored so that playTrack never receives it.
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		String eventName = getAnalyticsEventName();
		String screenName = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group 6 is the track info action. It is offered only when the item exists,
				// because the handler needs the item to fetch info.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally requires telephony, matching the check
			// setAudioAsType makes for type 1.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	///////////////////////
	// MivorioActivity
	///////////////////////

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable when the shared helper reports the "material" key
		// as reachable from this activity.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activities' class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio103811_activity_title);
	}

	private static String getAnalyticsEventName()
	{
		// The result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}


	// One shot - update cached status of all songs in playlist
	// Run on background thread to avoid janky GUI, which is updated when task finishes.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are checked. doInBackground dereferences it
		 * without a null check, so it must be assigned before execute.
		 */
		Radio103811 activity;
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean viewsNeedUpdate = false;
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// When the network is unavailable, cachingEnabled is false and keepCacheStatus
				// below can never be true. Every cached flag is then cleared, and every DOWNLOADED
				// entry is reset to NONE.
				boolean cachingEnabled = NetworkState.isAvailable();
				boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// one, so the isCurrent matching below works against that empty item.
					AudioItem currentItem = playingCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					// The cancelled check runs on every iteration, so onStop's cancel(true) ends
					// the loop early.
					for (int j = 0; j < count && !this.isCancelled(); j++)
					{
						AudioItem item = activity.playlist.getItem(j);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached entry keeps its flag only if caching is enabled, it has
								// a non-empty file name, and that file exists under the cache
								// path. Otherwise the flag is cleared and the row must be redrawn.
								if (cacheItem.cached)
								{
									boolean keepCacheStatus = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!keepCacheStatus)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										viewsNeedUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepCacheStatus = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (keepCacheStatus)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									viewsNeedUpdate = true;
								}
								CacheItem.CacheState curState = cacheItem.state;
								// With auto download allowed, QUEUED entries start downloading,
								// except live streams and items that are not downloadable.
								// Otherwise, a PLAYING or STREAMING entry that is not the current
								// track of the playing playlist is marked STOPPED, which clears
								// play marks left on other rows.
								if (autoDownloadEnabled &&
										curState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((curState == CacheItem.CacheState.PLAYING
										|| curState == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									viewsNeedUpdate = true;
								}
							}
							// The current track's state is taken from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. A stopped service
							// leaves the entry as it is.
							if (playingCurrentPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									viewsNeedUpdate = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									viewsNeedUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Audio service isn't bound.
					int count = activity.playlist.size();
					for (int j = 0; j < count && !this.isCancelled(); j++)
					{
						AudioItem item = activity.playlist.getItem(j);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean keepCacheStatus = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!keepCacheStatus)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										viewsNeedUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepCacheStatus = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (keepCacheStatus)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									viewsNeedUpdate = true;
								}
							}
						}
					}
				}
			}
			// The flag is boxed because this untyped AsyncTask returns an Object, and
			// onPostExecute casts it back.
			return new Boolean(viewsNeedUpdate);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread. The list is redrawn only when something changed and the task
			// was not cancelled in the meantime.
			Boolean performUpdate = (Boolean)result;
			if (!this.isCancelled() && performUpdate.booleanValue())
			{
				if (activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Nothing needs undoing here, because the background work never touches views.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The steps that follow inflate the control stub, wire the buttons and the list, restore
		// saved state, read the auto-play request, and then either request a playlist load or
		// build the playlist. The lookups below use findViewById, so the layout they search has to
		// be in place after super.onCreate.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio103811_activity_title);

		// Stream controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout. -1 is View.NO_ID, so the inflated
		// root keeps the id from its own layout.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View toolbar = viewStub.inflate();
			if (toolbar == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if it is not already set, and a click listener is attached
		// when the lookup succeeds. updateControlVisibility uses the same lazy lookup.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Audio file list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter changes do not trigger a full
		// relayout.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getAccentColor(this);
		}

		// The keys here mirror onSaveInstanceState, including LastBad7Html. Renaming a key on one
		// side only would lose that value after rotation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTrackText = savedInstanceState.getString("StatusText");
			// The saved status text is shown again right away, so the title survives recreation
			// before the service reconnects.
			if (currentTrackText != null)
			{
				setTrackTitle(currentTrackText);
			}
			startRefreshWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch. Because savedInstanceState is
		// non-null after recreation, a restored activity does not start the track a second time.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved JSON file and
		// the result arrives as a broadcast. A non-expandable one is built in place. When the
		// manager is busy, this activity waits for its broadcast instead.
		if (!Radio103811_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio103811_track_types,
					R.array.Radio103811_track_files);
			if (playlistIsExpandable)
			{
				needRefresh = true;
				// Load the saved playlist.  A max age of zero is used
				// when track info state was restored.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || trackInfoItem != null)
				{
					maxAgeMillis = 0L;
				}
				requestPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// The playlist is built synchronously from four parallel resource arrays (files,
				// titles, descriptions, types). setupTrackList can then attach it to the list
				// straight away.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Radio103811/radio_playlist_472735_260045_103811";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Radio103811_track_files,
						R.array.Radio103811_track_titles,
						R.array.Radio103811_track_descriptions,
						R.array.Radio103811_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id. The add-to-cache action also sends
				// this id to the service as PLAYLIST_ID.
				tracks.id = this.getClass().getName();
				playlist = tracks.build();
				setupTrackList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the expandable flag is recomputed here,
			// because there is no saved value to restore it from.
			if (savedInstanceState == null)
			{
				needRefresh = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio103811_track_types,
						R.array.Radio103811_track_files);
			}
			// Shows the refresh spinner for an expansion already in progress. The
			// PLAYLIST_EXPANDED or ERROR broadcast stops it.
			if (Radio103811_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation reports the display's current rotation constant, stored here as
		// lastRotation.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// We need the control colors early on
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dlgId)
	{
		Dialog dialog = null;
		switch (dlgId)
		{
			case 2:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills this view each time dialog 2 is
				// shown, and onSaveInstanceState reads its scroll position.
				trackInfoView = layoutInflater.inflate(
						R.layout.audio_track_info,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on both OK and cancel keeps a recreated activity from
						// showing the dialog again.
						Radio103811.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						Radio103811.this.showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}
			case 3: // Dialog that shows while retrieving info
			{
				ProgressDialog progDlg = new ProgressDialog(this);
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and drops the item, and
						// removeDialog discards the dialog. The next showDialog(3) therefore
						// builds a fresh one, and onPrepareDialog starts a new fetch.
						if (Radio103811.this.trackInfoTask != null)
						{
							Radio103811.this.trackInfoTask.cancel(true);
							Radio103811.this.trackInfoTask = null;
							Radio103811.this.trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progDlg;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dlgId);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenActionReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.share:
			{
				// The share text is built from the service's now-playing text, with the uri
				// appended for remote items. Without a current track, it comes from the playlist's
				// current item. If nothing was found, it names the app instead. For example,
				// now-playing text X on a remote item gives the listening_to text for X, then a
				// space, then the item's uri.
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String currentText = audioService.getNowPlayingText();
					if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, currentText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = describeItem(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0)  // Handle if no track is playing yet
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				consumed = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh:
			{
				// The list scroll and player state are saved first. expandPlaylist then starts the
				// manager and the spinner, and the PLAYLIST_EXPANDED broadcast later swaps the
				// list in.
				savePlaybackState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String screenName = getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			case R.id.stop:
			{
				// Stop goes to the service as an intent to its own stop action. It is ignored
				// while no service is bound.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
		}
		if (!consumed)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and player state are stored on every pause, so setupTrackList can
		// scroll back later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dlgId, Dialog dialog)
	{
		super.onPrepareDialog(dlgId, dialog);
		if (dlgId == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(trackTitle);
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted rather than applied directly. The ScrollView
							// has no content height until the new text is laid out, so an
							// immediate scrollTo could not reach the saved offset.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, Radio103811.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (dlgId == 3)
		{
			final AudioItem item = trackInfoItem;
			// With no item to fetch, an error runnable is posted and no task starts.
			if (item == null)
			{
				// Keep this code from crashing
				if (handler != null)
				{
					handler.post(new Radio103811ErrorRunnable(this));
				}
				return;
			}
			if (item.type.isLive())
			{
				if (isNewHtml(item.uri))
				{
					this.trackInfoItem = item;  // keep reference in case activity goes away, creating a new one
					StreamInfoTask task = new StreamInfoTask(new Radio103811StreamInfoCallback(this, item));
					this.trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
				else
				{
					// We already tried this and it failed - don't try again
					showTrackInfo(item, StreamStats.empty());
				}
			}
			else // Not a stream
			{
				this.trackInfoItem = item;  // keep reference in case activity goes away, creating a new one
				TrackInfoListener callback = new Radio103811TrackInfoListener(this, item);
				if (item.isAsset())  // Is it in an asset?
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					Radio103811.this.trackInfoTask = task;
					try
					{
						String assetUri = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						// An asset path is prefixed with the playlist folder when one is set. For
						// example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null
						// or empty folder opens the uri as it is.
						if (assetFolder != null && !"".equals(assetFolder)) assetUri = assetFolder + "/" + assetUri;
						AssetFileDescriptor afd = getAssets().openFd(assetUri);
						task.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException ioex)
					{
						// On failure the fetch state is cleared and the info dialog shows the
						// title and description only.
						ioex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Radio103811ShowInfoRunnable(this, item));
						}
					}
				}
				else  // Not in an asset
				{
					StreamMetadataTask task = new StreamMetadataTask(callback);
					Radio103811.this.trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio103811_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change. onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startRefreshWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", currentTrackText);
	}

	///////////
	// AUDIO FUNCTIONS
	//////////

	@Override
	protected void onStart()
	{
		// Reads the player type preference, binds the audio service unless a bind is already bound
		// or pending, registers the three local receivers once each, and refreshes the control
		// panel from whatever service is already attached.
		super.onStart();

		// Init control panel stuff
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// Binding uses the service's START action with player type 3. BIND_AUTO_CREATE creates
			// the service if it is not running. playerConnection then receives the binder.
			Intent intent = new Intent(
					"net.mivorio.dev260045.app472735.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ftr = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
			ftr.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
			ftr.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ftr);
		}

		if (playlistReceiver == null)
		{
			IntentFilter pftr = new IntentFilter("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pftr.addAction("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pftr.addAction("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pftr.addAction("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pftr.addAction("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.ERROR");
			pftr.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, pftr);
		}

		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Radio103811_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested)
		{
			// Unbinding clears both flags, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.LOAD",
				null, this, Radio103811_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
				"Radio103811_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio103811_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Radio103811/radio_playlist_472735_260045_103811";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio103811_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio103811_track_files);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio103811_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio103811_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio103811_track_types);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
				"Radio103811_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void setupTrackList()
	{
		if (trackList == null) return;
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio103811));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The && binds tighter than ||, so this reads as stopped, or paused on a different
				// playlist. For example, with the service paused on this same playlist, nothing
				// plays, but autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending) return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(titleColor);
	}

	// If "color" is -1, take the color from the toolbar theme.
	private void applyToolbarColor(int color)
	{
		// When the colour is -1 and the theme has no toolbar_theme attribute, iconColor keeps its
		// previous value.
		if (color == -1)
		{
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeAttr));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}
		tintedIconColor = iconColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			// The tint is derived from the toolbar theme and the icon colour, and falls back to
			// the icon colour when there is no theme.
			tintedIconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeAttr), iconColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(iconColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	private void startRefreshAnimation()
	{
		startRefreshWhenActionReady = refreshItem == null;
		if (!startRefreshWhenActionReady)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		startRefreshWhenActionReady = false;
	}


	//////////////
	// ON CLICK //
	//////////////

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null) return;
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			int trackIndex = playlist != null
					? this.playlist.getCurrentIndex()
					: 0;
			intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
			startService(intent);
			String eventName = getAnalyticsEventName();
			String screenName = getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF. Each tap then moves one step
			// through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			// Not associated with a track
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId)
		{
			case 13: // Cancel download
			{
				// Cancelling needs the bound cache service. Without it, the case breaks out and
				// the item is simply reported as handled.
				if (playlist == null || audioCacheService == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) break;
				String sourceUri = audioItem.uri;
				audioCacheService.cancelDownload(sourceUri);
				return true;
			}
			case 12: // Download track
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) break;
				String sourceUri = audioItem.uri;
				// Downloads through the bound cache service when there is one. Otherwise an intent
				// starts AudioCacheService with autoplay off.
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(sourceUri);
				}
				else
				{
					Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", sourceUri);
					serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			case 16: // Pause
			{
				// Pause and stop act only when the menu's track is the current track of the
				// playlist the service is playing. Auto-play is switched off first.
				if (audioService == null || playlist == null
						|| !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) break;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case 17: // Stop
			{
				if (audioService == null || playlist == null
						|| !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) break;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case 18: // Rewind
			{
				// For the current track of the playing playlist, playback is reset and the cached
				// progress set to 0. For any other track, only the cached progress is reset, which
				// needs the cache service. The rows are redrawn only when something was rewound.
				if (audioService == null || playlist == null) break;
				boolean rewound = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					rewound = true;
					if (audioCacheService != null)
					{
						String sourceUri = playlist.getUri(itemId);
						audioCacheService.setProgress2(sourceUri, 0);
					}
				}
				else
				{
					if (audioCacheService != null)
					{
						String sourceUri = playlist.getUri(itemId);
						audioCacheService.setProgress2(sourceUri, 0);
						rewound = true;
					}
				}
				if (rewound)
				{
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				return true;
			}
			case 11: // Add to cache
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) break;
				int notificationId = IdGenerator.next();
				Playlist trackPlaylist = playlist;
				String trackTitle = audioItem.title; // May be null or empty
				Intent autoplayEventIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY",
						null, this, AudioService.class);
				autoplayEventIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", itemId);
				autoplayEventIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
				if (trackPlaylist != null) autoplayEventIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", trackPlaylist.id);
				autoplayEventIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
						Radio103811_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) autoplayEventIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", trackTitle);
				// Also put intent to reload playlist
				Intent playlistEventIntent = Radio103811_PlaylistManager.createLoadIntent(this, "Radio103811_playlist.json");
				autoplayEventIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), playlistEventIntent, 0));
				// Each PendingIntent gets its own request code from IdGenerator.next().
				// PendingIntents that differ only in extras would otherwise match, and the later
				// call would get back the earlier one with its old extras.
				PendingIntent pendingResult = PendingIntent.getService(this,
						notificationId, autoplayEventIntent, 0);
				if (pendingResult != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.enqueueDownload(
								audioItem.uri, false, true, pendingResult);
					}
					else
					{
						Intent cacheIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI",
								audioItem.uri);
						cacheIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
						cacheIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", pendingResult);
						startService(cacheIntent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case 19: // Remove from cache
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) break;
				String sourceUri = audioItem.uri;
				if (audioCacheService != null)
				{
					audioCacheService.removeCachedFile(sourceUri);
				}
				else
				{
					Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", sourceUri);
					startService(serviceIntent);
				}
				return true;
			}
			case 15: // Play selected track
			case 14: // Play track
				// Both play groups reach the final return true after playTrack.
				playTrack(itemId);
				break;
			case 6: // Track info
			{
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) break;
				// The info request is stored in trackInfoItem. showDialog(3) then shows the
				// progress dialog, and its onPrepareDialog starts the fetch for that item.
				audioItem.type.isLive();
				this.trackInfoItem = audioItem;
				this.showDialog(3);
				return true;
			}
			case 4: // Share
			{
				if (!shareAllowed) break;
				Intent sendIntent = null;
				String message = "";
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						message = describeItem(audioItem);
						// describeItem gives the bare listening_to text for an item with neither
						// title nor uri. That text is detected here and replaced by one naming the
						// app.
						if (message.equals(getString(R.string.listening_to, "")))  // Handle if no track is playing yet
						{
							message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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
				if (sendIntent != null)
				{
					startActivity(sendIntent);
					return true;
				}
				break;
			}
			case 3: // Set as alarm sound
				// With write-settings access, this goes straight to the storage permission step.
				// Otherwise the settings dialog is shown and the request is kept pending. The
				// group numbers 1, 2 and 3 are passed on as the type, and the later steps map
				// alarm (3) to sound type 4.
				if (!alarmAllowed) break;
				if (canWriteSettings())
				{
					requestWritePermissionAndSet(3, itemId);
					return true;
				}
				showWriteSettingsDialog(3, itemId);
				return true;
			case 2: // Set as notification sound
				if (!notificationAllowed) break;
				if (canWriteSettings())
				{
					requestWritePermissionAndSet(2, itemId);
					return true;
				}
				showWriteSettingsDialog(2, itemId);
				return true;
			case 1: // Set as ringtone
				if (!ringtoneAllowed) break;
				if (canWriteSettings())
				{
					requestWritePermissionAndSet(1, itemId);
					return true;
				}
				showWriteSettingsDialog(1, itemId);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void showWriteSettingsDialog(int ringtoneType, int trackIndex)
	{
		pendingType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							default:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrackIndex != -1)
				{
					requestWritePermissionAndSet(pendingType, pendingTrackIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String describeItem(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			// R.string.listening_to contains a placeholder that is
			// replaced with the description of the audio item.
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean includeArtist = artist != null && artist.length() > 0;
				boolean includeAlbum = album != null && album.length() > 0;
				boolean includeYear = year != null && year.length() > 0;
				if (includeArtist || includeAlbum || includeYear)
				{
					title += " (";
					if (includeArtist)
					{
						title += artist;
						if (includeAlbum) title += ", " + album;
						if (includeYear) title += ", " + year;
					}
					else if (includeAlbum)
					{
						title += album;
						if (includeYear) title += ", " + year;
					}
					else if (includeYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				title = uri != null && uri.length() > 0 ? item.uri : "";
			}
			desc = title;
		}
		return getString(R.string.listening_to, desc);
	}

	private void requestWritePermissionAndSet(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The listener runs later, so it reads pendingType, which
										// holds the same type as the outer request.
										ActivityCompat.requestPermissions(Radio103811.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									case DialogInterface.BUTTON_NEUTRAL:
									default:
									{
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}

						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
				{
					setAudioAsType(trackIndex, 1);
					break;
				}
				case 2:
				{
					setAudioAsType(trackIndex, 2);
					break;
				}
				case 3:
				{
					setAudioAsType(trackIndex, 4);
					break;
				}
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsType(pendingTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsType(pendingTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsType(pendingTrackIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	void showTrackInfo(final AudioItem item, final StreamStats result)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() { public void run() {
				// Cancel the progress dialog
				Radio103811.this.removeDialog(3);

				// Retain info in case it's needed to redraw
				boolean gotShoutcastInfo = result != null && result != StreamStats.empty();
				String shoutcastInfo;
				if (gotShoutcastInfo)
				{
					String lineSeparator = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
					{
						// With a current song, the title is the item title, two line separators,
						// then the song title. For example, station S playing song X shows S, a
						// blank line, then X.
						trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Builds five lines: online or offline (a status of 0 means offline), current
					// and unique listeners, peak listeners, maximum listeners, and bitrate.
					shoutcastInfo =
							getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
									getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
									getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
									getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
									getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					shoutcastInfo = "";
				}
				trackInfoShoutcast = shoutcastInfo;
				// The stream path has no album, artist or year, so those sections are emptied.
				// onPrepareDialog hides them.
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Radio103811.this.showDialog(2);
				isNewHtml(item.uri);
			} });
		}
	}

	///////////////////
	// Playback Methods
	///////////////////

	private void playTrack(int trackIndex)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);
		// Regardless of whether we have an audio service, let's have
		// the list show the item being clicked as playing now.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem == null) return;
		if (audioService == null) return;
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 3;
		this.audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());

		// Pass the track index
		intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Clear the title view so it is looked up again.
		trackTitleView = null;
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		this.refreshPlaybackUi();
	}

	///////////////////////////
	// ADDITIONAL FUNCTIONS ///
	///////////////////////////

	private void setAudioAsType(int trackIndex, int type)
	{
		// Checks, in order: external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and ringtones (type 1) need telephony. Each failed check
		// shows a toast instead. Otherwise SetRingtoneService receives the item, the playlist
		// folder and the type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem audioItem = this.playlist.isValidIndex(trackIndex)
					? this.playlist.getItem(trackIndex)
					: null;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
				{
					if (!hasTelephony() && type == 1)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case 1:
			{
				nameId = R.string.ringtone;
				break;
			}
			case 2:
			{
				nameId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				nameId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	///////////////////////////////
	// INNER CLASS FUNCTIONS
	///////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app472735.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name; valueOf throws on any other value
				// or on null.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// When paused, the play button is shown and the time display starts blinking.
					case Paused:
					{
						updateControlVisibility(false);
						if (blinker != null) blinker.start();
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();

						updateControlVisibility(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped:
					{
						// On stop, the seek bar and the time text are reset to zero. The title is
						// blanked unless it already shows the no_track text.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updateControlVisibility(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (currentTrackText != null && !currentTrackText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
				}
				// The list is redrawn after every state change, so the row play indicators follow
				// the player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0. The time text updates even when there is no
				// seek bar.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A non-empty text is
				// blanked while the service is stopped and the title shows something other than
				// no_track, which matches the title clearing done on stop.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& currentTrackText != null && !currentTrackText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title. A broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Aligns the service's playlist and current track with the given playlist.
	private void syncServicePlaylist(Playlist pl)
	{
		// The service's current track is found again in the given playlist, first by item and then
		// by uri, but only when the service's playlist differs from this activity's playlist yet
		// is the same playlist. For example, a track at index 5 in the service's copy and at index
		// 3 in the reloaded list by uri makes 3 current in pl. pl then takes the service's player
		// state and is handed to the service.
		if (audioService != null && pl != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(pl)) return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						trackIndex = currentItem != null
								? pl.indexOf(currentItem)
								: -1;
						if (trackIndex == -1 && currentItem != null)
						{
							String itemUri = currentItem.uri;
							trackIndex = pl.indexOfUri(itemUri);
						}
					}
					if (pl.isValidIndex(trackIndex))
					{
						pl.setCurrentIndex(trackIndex);
					}
				}
				pl.playerState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean loadedFlag = "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loadedFlag || "net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				if (loadedFlag)
				{
					// Computed before the playlist is replaced. It is true when a service is bound
					// and either holds no playlist or holds the one being replaced.
					boolean samePlaylist =
							audioService != null &&
									(audioService.getPlaylist() == null ||
											audioService.getPlaylist().isSameAs(playlist));
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					// Read before the replacement, so the outgoing playlist's shuffle mode carries
					// over. Repeat mode is always reset to OFF.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist restoredPlaylist = Radio103811_PlaylistManager.getCurrentPlaylist();
					if (restoredPlaylist != null)
					{
						playlist = restoredPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);

						setupTrackList();

						savePlaylist();

						if (samePlaylist)
						{
							// Preserve current playlist current _track_ index
							// even if repeat and shuffle modes have changed.
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

						refreshPlaybackUi();  // Set message for No Track or Now Playing
						if (audioService != null && isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlayerState.Paused)
							{
								if (blinker != null) blinker.start();
							}
						}
					}
				}
				else
				{
					expandPlaylist();
				}
			}
			else if ("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio103811_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					if (samePlaylist)
					{
						// Preserve current playlist current _track_ index
						// even if repeat and shuffle modes have changed.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472735.Radio103811.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
				// valueOf throws for a status name that is not a PlaylistStatus constant. A
				// missing name is treated as no status.
				PlaylistStatus status = statusName != null ? PlaylistStatus.valueOf(statusName) : null;
				if (status != null)
				{
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	///////////////////////////////
	// Service Connections
	///////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef holds the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Handle blinking colon in time display
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlayerState s = audioService.getState();
				if (s == AudioService.PlayerState.Paused)
				{
					if (blinker != null) blinker.start();
				}
			}
			// An empty service gets this playlist. A service already playing the same playlist
			// keeps its own instance, which this activity and its adapter then adopt, so both
			// share one current index. Any pending auto-play is run afterwards.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter)Radio103811.this.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play the track requested by the launching intent.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here. The audioService field keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// On connect, the cache service is pointed at audio_cache.dat and asked to load this
			// activity's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio103811_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and drops the status updater.
			cacheServiceBound = false;
			statusUpdater = null;
		}
	};

	///////////////////////////////
	// Playback View Methods
	///////////////////////////////

	private Runnable progressUpdater = new Runnable()
	{
		// Shows the service position on the seek bar and the time text, using 0:00 when the
		// position is -1. While the service is playing, it posts itself again after 1000 ms, on
		// the seek bar when there is one and otherwise on the time view. Playback stopping ends
		// the chain.
		@Override
		public final void run()
		{
			if (Radio103811.this.audioService != null)
			{
				if (seekBar != null)
				{
					int curr = Radio103811.this.audioService.getPosition();
					if (curr != -1)
					{
						seekBar.setProgress(curr);
						setCurrentTimeText(TimeFormat.format(curr));
					}
					else
					{
						seekBar.setProgress(curr);
						setCurrentTimeText("0:00");
					}
					if (Radio103811.this.audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int curr = Radio103811.this.audioService.getPosition();
					if (curr != -1)
					{
						setCurrentTimeText(TimeFormat.format(curr));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (Radio103811.this.audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Refreshes the track title, time and controls when the current
	// playlist is the one being played.
	private void refreshPlaybackUi()
	{
		// Does nothing unless this playlist is the one playing. The title is refreshed only when
		// trackTitleView is null, as it is after onStop or playTrack. removeCallbacks comes before
		// postDelayed so only one progressUpdater chain runs at a time.
		if (audioService != null && this.isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int curr = audioService.getPosition();
				setCurrentTimeText(curr != -1 ? TimeFormat.format(curr) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTrackTitle(String trackTitle)
	{
		currentTrackText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void updateControlVisibility(boolean playing)
	{
		boolean visible = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist =
				audioService != null
						? audioService.getPlaylist()
						: null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private SharedPreferences getAudioPreferences()
	{
		return this.getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
	}
}
