/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView and relays play,
 * pause, stop, previous and next to a bound AudioService as start intents. Local broadcasts from
 * that service, from Radio103801_PlaylistManager and from SetRingtoneService update the title,
 * time and buttons. The playlist is either built at once from resource arrays or, when those
 * arrays are expandable, loaded, expanded and saved by the manager service, whose broadcasts swap
 * in the new list and sync it into the audio service. Binding and receiver registration happen in
 * onStart and are undone in onStop, so audioService stays null until onServiceConnected and
 * callers check it. Ringtone, notification and alarm assignment passes through write-settings and
 * storage permission steps, carrying the job across them in pendingRequestCode and
 * pendingRequestAction.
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

public class Radio103801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	// Activity compatibility helper
	private static MivorioActivity.ActivityHelper compatHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo.getAccentColor, and it feeds the
	 * app-name fallback in share text.
	 */
	int dev = -1;

	// Audio service
	private AudioService audioService = null;

	// Service bound flag
	private boolean serviceBound = false;

	// Service bind requested flag
	private boolean serviceBindRequested = false;

	// Cache service
	private AudioCacheService audioCacheService = null;

	// Cache service bound flag
	private boolean cacheBound = false;

	private AudioCacheController playlistTask;

	// Service receiver
	private AudioServiceReceiver serviceReceiver;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Set ringtone receiver
	private SetRingtoneReceiver setRingtoneReceiver;

	// Cache sync task
	private CacheSyncTask cacheSyncTask;

	// Activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio103801_activity_title); }

	// Activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	// Track info dialog
	private View trackInfoDialog;

	// Track info vars
	String trackInfoTitle;
	/**
	 * Artist, album and year are set to empty strings by showTrackInfo, so their dialog sections
	 * stay hidden unless a restored bundle brings values back.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Holds the multi-line station summary (online status, listeners, peak, max, bitrate) built in
	 * showTrackInfo; an empty string hides the whole station section in the info dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied in onPrepareDialog so a recreated dialog reopens at the same place; showTrackInfo
	 * resets it to 0 for each new result.
	 */
	int trackInfoScrollY;

	// Showing track info flag
	boolean showingTrackInfo;

	// Getting info for item
	AudioItem gettingTrackInfoForItem;

	// Track info task
	TrackInfoTask trackInfoTask;

	// Last bad html page
	volatile String lastBadHtmlPage;

	// Activity handler
	private final Handler handler = new Handler();

	// Playlist
	private Playlist playlist;

	// Playlist expandable flag
	private boolean playlistExpandable;

	// Auto play track index
	private int autoPlayTrack = -1;

	// Pending auto play flag
	private boolean pendingAutoPlay;

	// Config changing flag
	private boolean configChanging;

	// Display rotation when the activity was created
	private int initialRotation = -1;

	// Recycler view
	protected RecyclerView playlistView;

	// Linear layout manager
	protected LinearLayoutManager layoutManager;

	// Refresh menu item
	private MenuItem refreshMenuItem;

	// Start progress flag
	private boolean startProgressWhenReady;

	// Need refresh action flag
	private boolean needRefreshAction;

	// Toast for displaying errors
	private Toast errorToast = null;

	// Text color
	private int primaryColor = -536870913;

	// Toolbar color
	private int toolbarColor = -536870913;

	// Toolbar swatch color
	private int toolbarSwatchColor;

	// Status string
	private String statusString;

	// Current time view
	private TextView currentTimeView;

	/**
	 * Read and then flipped by each blink tick, so successive ticks alternate the time view
	 * between visible and invisible.
	 */
	private boolean currentTimeViewVisible = false;

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Seek bar
	private SeekBar seekBar;

    // Track title view
    private TextView trackTitleView;

	/**
	 * The context menu adds ringtone, notification and alarm entries only when their flag is set,
	 * and onContextItemSelected checks the same flags again before acting; with these values only
	 * track info and sharing are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Keep the ringtone job (type 1 ringtone, 2 notification, 3 alarm, plus the playlist position)
	 * alive across the asynchronous permission steps; -1 in either means nothing is pending, and
	 * the cancel and completion paths reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAction = -1;

	/**
	 * PLAYLIST_PATH and PLAYLIST_ID are joined with '/' to form the expander path in both the
	 * resource-built and the expanded playlist.
	 */
	private static final String PLAYLIST_PATH = "Radio103801";
	private static final String PLAYLIST_ID = "radio_playlist_472735_260045_103801";
	/**
	 * File name handed to the playlist manager in the LOAD, EXPAND and SAVE intents and in the
	 * load intent attached to download-and-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Radio103801_playlist.json";
	private static final String CACHE_FILENAME = "Radio103801_cache.dat";
	/**
	 * Preferences file for the shuffle and repeat modes, kept apart from the activity's own
	 * preferences that hold the list position and playback state.
	 */
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app472735.AudioActivity";
	private PlayerType playerType = PlayerType.STREAM;
	private boolean shareMenuVisible = true;

	/**
	 * Builds the share text for one item: the title, then a parenthesised list of whichever of
	 * album, artist and year are non-empty, in that order, then the uri when the item is remote.
	 * For example title "Jazz", artist "Ann", year "1999", no album and remote uri "u" gives "Jazz
	 * (Ann, 1999) u" inside the listening_to string. An item without a title falls back to its
	 * uri; a null item, or one with neither, yields listening_to with an empty argument, which
	 * callers compare against.
	 */
	private String buildListeningText(AudioItem item)
	{
		String playingTitle = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String playingAlbum = item.album;
				String playingArtist = item.artist;
				String playingYear = item.year;
				boolean showAlbum = (playingAlbum != null && playingAlbum.length() > 0);
				boolean showArtist = (playingArtist != null && playingArtist.length() > 0);
				boolean showYear = (playingYear != null && playingYear.length() > 0);

				playingTitle = item.title;
				if (showAlbum || showArtist || showYear)
				{
					playingTitle += " (";
					if (showAlbum)
					{
						playingTitle += playingAlbum;
						if (showArtist)
							playingTitle += ", " + playingArtist;
						if (showYear)
							playingTitle += ", " + playingYear;
					}
					else if (showArtist)
					{
						playingTitle += playingArtist;
						if (showYear)
							playingTitle += ", " + playingYear;
					}
					else if (showYear)
						playingTitle += playingYear;
					playingTitle += ")";
				}
				// A remote item's uri is appended after a space so the shared text carries the
				// stream address as well as the title.
				if (item.isRemote())
				{
					if (playingTitle.length() > 0)
						playingTitle += " ";
					playingTitle += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				playingTitle = item.uri;
		}
		return getString(R.string.listening_to, playingTitle);
	}

	/**
	 * Assigns a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. The type doubles as the permission request code, so onRequestPermissionsResult can
	 * finish the same job; the pending fields are stored first because both the rationale dialog
	 * and the system prompt answer later.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex)
	{
		pendingRequestCode = type;
		pendingRequestAction = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform advises a rationale, the system prompt waits behind a confirm
			// dialog; only OK proceeds, while Cancel, any other button or dismissing the dialog
			// clears the pending job.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE: // OK
								// Uses pendingRequestCode rather than the type argument; they hold
								// the same value because the field was set on entry.
								ActivityCompat.requestPermissions(Radio103801.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // Cancel
							default:
								pendingRequestCode = -1;
								pendingRequestAction = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestAction = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			// Maps the menu type to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other type does nothing here but
			// still clears the pending job.
			switch (type)
			{
				case 1:
					setRingtone(trackIndex, 1);
					break;
				case 2:
					setRingtone(trackIndex, 2);
					break;
				case 3:
					setRingtone(trackIndex, 4);
			}
			pendingRequestCode = -1;
			pendingRequestAction = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as an extra; the outcome arrives later as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.action.LOAD", null, this, Radio103801_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives;
	 * cancelListener covers back-press and outside-touch dismissal, which press no button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder x = new android.support.v7.app.AlertDialog.Builder(this);
		x.setMessage(message);
		x.setPositiveButton(android.R.string.ok, buttonListener);
		x.setNegativeButton(android.R.string.cancel, buttonListener);
		x.setOnCancelListener(cancelListener);
		x.create().show();
	}

	/**
	 * Fills the track info fields and opens dialog 2 on the main thread through the handler, since
	 * it is reached from the info task callbacks. Clearing trackInfoTask and
	 * gettingTrackInfoForItem first marks the fetch as finished, and the progress dialog 3 is
	 * removed inside the posted block before the result dialog appears.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		trackInfoTask = null;
		gettingTrackInfoForItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String stationInfo = "";
					String shoutcast;
					// StreamStats.empty() is compared by reference, so null or that exact instance
					// means no stats. A non-empty song title goes under the item title after a
					// blank line, e.g. "Station", two separators, "Song".
					if (stats != null && stats != StreamStats.empty())
					{
						shoutcast = System.getProperty("line.separator");
						trackInfoTitle = stats.getSongTitle().length() > 0 ? (item.title + shoutcast + shoutcast + stats.getSongTitle())
								: item.title;
						// A status of 0 selects the offline string and any other value online;
						// each statistic then gets its own line, split with the platform line
						// separator.
						stationInfo =
								getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + shoutcast + getString(
										R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + shoutcast + getString(R.string.metadata_peak_listeners,
										stats.peakListeners) + shoutcast + getString(R.string.metadata_max_listeners, stats.maxListeners) + shoutcast
								+ getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = stationInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist object
	 * separately, since they can be distinct instances, then commits it synchronously under
	 * PLAYLIST_MODE as the enum name. The toast appears only for a non-empty message, so menu
	 * callers pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat follows the same pattern: the service gets the mode through its setter, the local
	 * playlist directly, and REPEAT_MODE is committed as the enum name. Loads and expansions in
	 * PlaylistManagerReceiver set the playlist's repeat mode back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows exactly one of play and pause: pause only when the service is playing and its playlist
	 * is this screen's, so playback started from another list leaves the play button visible here.
	 * Each button is looked up again whenever its cached reference is null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = ((ImageButton) findViewById(R.id.play));
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtmlPage; a uri equal to that field makes
	 * onPrepareDialog skip the stream fetch and open the dialog with empty stats.
	 */
	private boolean hasNewMetadata(String errorFileName)
	{
		return (errorFileName != null && !errorFileName.equals(lastBadHtmlPage));
	}

	/**
	 * Needs the cache service bound and a non-empty name, then checks that the path the service
	 * maps the name to exists on disk; a missing service or empty name counts as not cached.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Turns a RingtoneManager type into its label for error messages. Any other value throws
	 * IllegalArgumentException, so callers must pass the mapped type (1, 2 or 4), not the menu
	 * type 3.
	 */
	private String getRingtoneTypeName(int type)
	{
		int res;
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
		}
		return getString(res);
	}

	/**
	 * Stores the pending ringtone job, then explains the need to write system settings. OK opens
	 * the platform's manage-write-settings screen for this package with request code 50, and
	 * onActivityResult resumes the job from there; Cancel or dismissal clears the pending fields
	 * so a later result cannot replay them.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingRequestAction = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE: // OK
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE: // Cancel
					default:
						pendingRequestCode = -1;
						pendingRequestAction = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
		                  cancelListener);
	}

	/**
	 * Reuses one Toast so rapid messages replace each other instead of queueing; null or empty
	 * text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (errorToast == null)
				errorToast = Toast.makeText(Radio103801.this, "", Toast.LENGTH_SHORT);
			if (errorToast != null)
			{
				errorToast.setText(text);
				errorToast.show();
			}
		}
	}

	/**
	 * A color of -1 means none supplied: the toolbar theme's text color is used, and if the
	 * attribute resolves to no theme primaryColor keeps its previous value. toolbarColor starts
	 * equal to primaryColor and becomes the theme's tint when the theme exists. The play, pause
	 * and stop icons are tinted with SRC_IN and the title and time texts take primaryColor.
	 */
	private void applyToolbarTheme(final int color)
	{
		int defaultColor = color;
		if (defaultColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				primaryColor = defaultColor;
			}
		}
		else
			primaryColor = defaultColor;
		// toolbarColor is recomputed on every call from the final primaryColor, after either
		// branch above.
		toolbarColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			toolbarColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);

		ImageView ib = (ImageView) findViewById(R.id.play);
		if (ib != null)
			ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ib = (ImageView) findViewById(R.id.pause);
		if (ib != null)
			ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		ib = (ImageView) findViewById(R.id.stop);
		if (ib != null)
			ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Needs mounted external storage and a valid playlist position; it refuses live streams and,
	 * for TYPE_RINGTONE only, devices reporting no phone type. Otherwise it hands the item, the
	 * playlist folder and the type to SetRingtoneService. Each refusal shows a long toast; a
	 * position of -1, as when the pending job was already reset, fails isValidIndex and shows the
	 * could-not-get-item message.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			String message;
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					// Live streams have no fixed file, so the label from getRingtoneTypeName is
					// put into the refusal message; this is also why the type must be a
					// RingtoneManager constant here.
					if (item.type.isLive())
					{
						message = getString(R.string.unable_to_set_live_stream,
						                    getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			String message = getString(R.string.unable_to_set_no_external_storage,
			                           getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until the service is bound and a new playlist exists. When
		// servicePlaylist.isEqualTo(playlist) is false but servicePlaylist.isSameAs(newPlaylist)
		// is true, the service's current track is carried into the new list; if isSameAs is false
		// the method returns without replacing the service's playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// An index of -1, or one whose item AudioItem.areSame rejects against the
					// service's current item, forces a search in newPlaylist, first by item and
					// then by uri. If that also finds nothing the index stays -1 and newPlaylist
					// keeps its own current index.
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrackIndex = newPlaylist.indexOf(item);
							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							currentTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentTrackIndex))
						newPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// Copies the service's player state into the new list; this also runs when the
				// equality check skips the index transfer.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The same player type value 3 is set here, wherever else this screen hands the
			// service a playlist, and in its start and play intents.
			audioService.playerType = 3;
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. isPlayingNewPlaylist is measured before the
	 * playlist field is replaced, so it asks whether the service has no playlist or is on the old
	 * one; in that case the new list is handed to the service again after syncing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isPlayingNewPlaylist;
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				isPlayingNewPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Each loaded or expanded list starts with repeat OFF and takes its shuffle mode
				// from getPlaylistMode, which still reads the old playlist at this point.
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = getPlaylistMode();
				Playlist newPlaylist = Radio103801_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Only the loaded branch writes the list back; the EXPAND intent already asks
					// the manager to save after expanding.
					savePlaylist();
					if (isPlayingNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A paused playback of this list restarts the blinking time label, matching
					// the Paused handling in AudioServiceReceiver.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from the resource arrays, which also shows
				// the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
				// arrives.
				loadExpandedPlaylist();
			}
			else if ("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isPlayingNewPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = getPlaylistMode();
				Playlist newPlaylist = Radio103801_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (isPlayingNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when getCurrentPlaylist returned null, so the spinner is taken down
				// after every expansion broadcast.
				hideRefreshProgress();
			}
			else if (!"net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// PLAYLIST_SAVED is filtered out above and does nothing. For ERROR the status name
				// must be a PlaylistStatus constant, since valueOf throws on any other name; only
				// ERROR_EXPANDING has a visible effect, hiding the spinner.
				if ("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
					if (error != null)
					{
						switch (PlaylistStatus.valueOf(error))
						{
							case ERROR_SAVING:
							case ERROR_LOADING:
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
	}

	/**
	 * Mirrors audio service broadcasts into the controls, but ignores all of them unless the
	 * service is playing this screen's playlist, so playback of another list never changes this
	 * title or time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state;
				// valueOf throws for a missing or unknown name (NullPointerException for null), so
				// each STATE_CHANGED broadcast must carry a PlayerState name.
				state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Preparing resets the progress to 0:00, shows the pause button and stops the
					// blinking so the time stays visible while buffering.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// Stopped looks up the seek bar if needed, resets progress and buttons, and
					// clears the title unless it is null or already the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusString != null && !statusString
								.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Every state change redraws the rows so per-item state in the adapter follows the
				// service; playlistView is assumed set by onCreate.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED"
					.equals(action))
			{
				// The position extra is in milliseconds with a default of 0; TimeFormat turns it
				// into the time label, and the seek bar moves only when it has been looked up.
				if (seekBar != null)
				{
					int millisecs = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millisecs);
					setCurrentTimeText(TimeFormat
											   .format(millisecs));
				}
				else
				{
					int millisecs = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat
											   .format(millisecs));
				}
			}
			else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is blanked while the service is
				// stopped and the title is not already no_track, keeping this path consistent with
				// the Stopped handling above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusString != null &&
						!statusString.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if (!"net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is registered in onStart but takes no action here; only ERROR with
				// a message changes the title.
				String message = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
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

	/**
	 * Reconciles the cache service's per-uri entries with the files on disk and with what the
	 * audio service is playing, off the main thread, and returns whether anything changed so
	 * onPostExecute can redraw the list. The loops check isCancelled before each item, so the
	 * cancel in onStop stops the walk early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				// A file only counts as present while NetworkState.isAvailable is true, so with it
				// false every flagged entry loses its flag and every DOWNLOADED entry is reset to
				// NONE.
				boolean onWifi = NetworkState.isAvailable();
				boolean allowMobile = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Outside this playlist the current item is AudioItem.empty(); isCurrentSong
					// is only acted on together with playingThisPlaylist below.
					AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					for (int position = 0; position < count && !isCancelled(); ++position)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentSong = item.isSameAs(playingItem);
							if (audioCacheService
									.hasEntry(uri))
							{
								CacheItem cacheItem =
										audioCacheService
												.getCacheItem(uri);
								// A flagged entry whose file is gone loses the flag; a DOWNLOADED
								// entry gains the flag when the file exists and otherwise drops
								// back to NONE. Both outcomes of the DOWNLOADED branch count as a
								// change.
								if (cacheItem.cached)
								{
									boolean hasFile = (onWifi && hasCachedFile(cacheItem.fileName));
									if (!hasFile)
									{
										audioCacheService
												.setItemFlag(
														uri,
														false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = (onWifi && hasCachedFile(cacheItem.fileName));
									if (hasFile)
										audioCacheService
												.setItemFlag(
														uri,
														true);
									else
										audioCacheService
												.setItemState(
														uri,
														CacheItem.CacheState.NONE);
									changed = true;
								}
								// state comes from the cacheItem fetched before the updates above,
								// so an entry just reset to NONE is still seen with its earlier
								// state here.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when downloads are allowed and
								// the item is downloadable and not live; PLAYING or STREAMING
								// entries that are not the current song of this playlist are set
								// to STOPPED.
								if (allowMobile &&
										state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
											!item.type
													.isLive())
										audioCacheService
												.downloadFile(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || !isCurrentSong))
								{
									audioCacheService
											.setItemState(
													uri,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current song's entry then takes STREAMING, PLAYING or PAUSED
							// from the service; a stopped service leaves the entry as it is.
							if (playingThisPlaylist && isCurrentSong)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService
												.setItemState(
														uri,
														CacheItem.CacheState.STREAMING);
									else
										audioCacheService
												.setItemState(
														uri,
														CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService
											.setItemState(
													uri,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run: a present cached
					// file skips the item, and entries in any state other than DOWNLOADED are left
					// alone.
					int count = playlist.size();
					for (int position = 0; position < count && !isCancelled(); ++position)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean hasFile = (onWifi && hasCachedFile(cacheItem.fileName));
									if (hasFile)
										continue;
									audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean hasFile = (onWifi && hasCachedFile(cacheItem.fileName));
									if (hasFile)
										audioCacheService.setItemFlag(uri, true);
									else
										audioCacheService.setItemState(uri,
										                               CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService service = audioCacheService;
				}
			}
			// onPostExecute casts this back and redraws only when something changed and the task
			// was not cancelled.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean b = (Boolean) result;
			if (!isCancelled() && b && playlistView != null)
			{
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Stores a skeleton playlist (path, automatic expand mode, current shuffle, repeat OFF, this
	 * class's name as id) in the manager's static slot, then asks the manager service to expand it
	 * from the four track resource arrays and save the result to PLAYLIST_FILENAME. The refresh
	 * spinner shows until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void loadExpandedPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(),
		                           Radio103801_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = (PLAYLIST_PATH + '/' + PLAYLIST_ID);
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name here and in onCreate's resource-built list, so both build
		// paths give the list the same id.
		expander.id = getClass().getName();
		Radio103801_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103801_track_files);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103801_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103801_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103801_track_types);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Attaches an adapter on the first call and otherwise swaps the playlist into the existing
	 * one, then scrolls to the top row saved by savePlaybackState (default 0). With a playlist and
	 * a service present it also consumes a pending autoplay: the launch track, or track 0 when
	 * pendingAutoPlay is set, played only when the service is stopped or paused on a different
	 * list.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null)
			playlistView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103801));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topIndex);
		}
		if (playlist == null || audioService == null)
			return;
		if (autoPlayTrack >= 0)
		{
			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThisPlaylist))
				playTrack(autoPlayTrack);
			// Cleared even when nothing played, so the launch request is tried at most once.
			autoPlayTrack = -1;
		}
		else
		{
			if (!pendingAutoPlay)
				return;
			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThisPlaylist))
				playTrack(0);
		}
		// Both autoplay branches end here, clearing the flag; the early return above leaves it
		// untouched only when nothing was pending.
		pendingAutoPlay = false;
	}

	/**
	 * Negative positions such as -1 are ignored; any other row is played through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play, pause and stop become start intents on the bound service's own actions and do nothing
	 * until it is bound. Play first hands the service this playlist, so tapping play switches
	 * playback to this screen, starting at the playlist's current index or 0 without a playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
				                           this, audioService.getClass());
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
				intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
				intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
				                           audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
				                           audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only while it plays this list; otherwise they
			// move the local current index and redraw without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
				                           audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this,
				                           audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL;
			// only SEQUENTIAL turns into SHUFFLE.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist or mode.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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

	/**
	 * Builds the per-row menu: the group id carries the action (6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id the playlist position, both read back in
	 * onContextItemSelected. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs telephony, the same check setRingtone makes before
		// assigning.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id with the playlist position as item id; an item id of -1 and
	 * unknown groups go to the superclass, and any group handled here returns true whatever
	 * happened inside. Ringtone groups check system settings access first, then the storage
	 * permission. Groups 11 to 19 act on the cached copy: download and play, download, cancel,
	 * play, pause, stop, reset progress and delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			Intent controlIntent;
			Intent intent;
			AudioItem item;
			int cacheIndex;
			switch (menuItem.getGroupId())
			{
				case 1:
					if (ringtoneAllowed)
					{
						// Without settings access the job waits for the settings screen; with it
						// the storage permission step runs directly.
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(1, itemId);
							break;
						}
						setRingtoneWithPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationSoundAllowed)
					{
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(2, itemId);
							break;
						}
						setRingtoneWithPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmSoundAllowed)
					{
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(3, itemId);
							break;
						}
						setRingtoneWithPermission(3, itemId);
					}
					break;
				case 4:
					if (shareAllowed)
					{
						intent = null;
						if (playlist != null)
						{
							item = playlist.getItem(itemId);
							if (item != null)
							{
								String playingTitle = buildListeningText(item);
								// When the item produced listening_to with an empty argument, the
								// app name fills the gap, so the shared text is never an empty
								// listening line.
								if (playingTitle.equals(getString(R.string.listening_to, "")))
									playingTitle = getString(R.string.listening_to,
									                         AppInfo.getAppName(this, dev));
								Intent shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", playingTitle);
								intent = shareIntent;
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
								               Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist,
							               Toast.LENGTH_LONG).show();
						if (intent != null)
						{
							startActivity(intent);
							break;
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						item = playlist.getItem(itemId);
						if (item != null)
						{
							item.type.isLive();
							// Stored before showDialog(3) because onPrepareDialog reads
							// gettingTrackInfoForItem to choose which info task to start;
							// onSaveInstanceState also keeps it across recreation.
							gettingTrackInfoForItem = item;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() &&
								!item.type.isLive())
						{
							// Each PendingIntent gets its own request code from IdGenerator, since
							// the platform ignores extras when deciding whether two PendingIntents
							// match.
							cacheIndex = IdGenerator.next();
							Playlist playlistCopy = playlist;
							String title = item.title;
							// The play intent bundles the track index, player type, playlist id,
							// the manager's action prefix, an optional title and a PendingIntent
							// for the manager's load action; the cache service receives it as the
							// autoplay intent.
							Intent serviceIntent = new Intent(
									"net.mivorio.dev260045.app472735.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX",
							                       itemId);
							serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
							if (playlistCopy != null)
								serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID",
								                       playlistCopy.id);
							serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
							                       Radio103801_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
							Intent loadIntent = Radio103801_PlaylistManager
									.createLoadIntent(this, PLAYLIST_FILENAME);
							serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
							                       PendingIntent.getService(this, IdGenerator.next(), loadIntent,
							                                                0));
							PendingIntent playIntent = PendingIntent.getService(this, cacheIndex,
							                                                    serviceIntent, 0);
							if (playIntent != null)
							{
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD start intent carries the uri, autoplay on
								// and the same PendingIntent.
								if (audioCacheService != null)
									audioCacheService.enqueueDownload(item.uri, false, true,
									                                  playIntent);
								else
								{
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
									                                   null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								               Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Download without autoplay, through the bound cache service when there is one,
				// else through a DOWNLOAD start intent.
				case 12:
					if (playlist != null)
					{
						item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() &&
								!item.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri);
								break;
							}
							intent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
							                    null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item.uri);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no start-intent fallback.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						item = playlist.getItem(itemId);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
							break;
						}
					}
					break;
				// Both groups play the chosen row and log the same analytics values.
				case 14:
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService == null || playlist == null)
						break;
					// Pause and stop act only when the row is the current track of the list the
					// service is playing; autoplay is turned off before the intent is sent.
					boolean doPause = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId));
					if (doPause)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						controlIntent = new Intent(audioService.getPauseAction(), null,
						                           this, audioService.getClass());
						startService(controlIntent);
						break;
					}
					break;
				case 17:
					if (audioService == null || playlist == null ||
							!playlist.isSameAs(audioService.getPlaylist()) ||
							!playlist.isCurrentIndex(itemId))
						break;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					controlIntent = new Intent(audioService.getStopAction(), null,
					                           this, audioService.getClass());
					startService(controlIntent);
					break;
				case 18:
					if (audioService == null || playlist == null)
						break;
					// Resets the stored progress of the row's uri to 0; for the row currently
					// playing in this list the service's playback is reset as well. The list is
					// redrawn only when something changed.
					boolean changed = false;
					boolean doReset = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId));
					if (doReset)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
						{
							audioCacheService
									.setProgress2(
											playlist.getUri(itemId),
											0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(
								playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case 19:
					if (playlist == null)
						break;
					// Deletes the cached file for the row, through the bound service or a DELETE
					// start intent.
					item = playlist.getItem(itemId);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.removeCachedFile(item.uri);
							break;
						}
						intent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null,
						                    getApplicationContext(),
						                    AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item.uri);
						startService(intent);
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * While shareMenuVisible the share item is pinned to the app bar with its icon; otherwise it
	 * is removed. The refresh item exists only when needRefreshAction is set, and its reference is
	 * kept so showRefreshProgress can swap in the spinner; a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not marked handled fall through to the superclass, including the shuffle items and the
	 * repeat items when there is no playlist; the method returns true when either side handled the
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		Playlist.RepeatMode newRepeat;
		Playlist.ShuffleMode newShuffle;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saving the list position first lets refreshPlaylistView scroll back to the same
				// row once the expansion replaces the list.
				savePlaybackState();
				loadExpandedPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newShuffle, null);
				break;
			case R.id.shuffle_mode_on:
				newShuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(newShuffle, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					newRepeat = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					newRepeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					newRepeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeat, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share text priority: the service's now-playing text (ignored when empty or
				// no_track) plus the remote uri of its current item; otherwise the local current
				// item through buildListeningText; otherwise the app name. The service branch is
				// taken whenever it has a current track, even one from another list, and if it
				// yields nothing the app-name fallback applies.
				String dir = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String playingTitle = audioService.getNowPlayingText();
					if (playingTitle != null && playingTitle.length() > 0 &&
							!playingTitle.equals(getString(R.string.no_track)))
						dir = getString(R.string.listening_to, playingTitle);
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote())
					{
						if (dir.length() > 0)
							dir += " ";
						dir += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem playingItem = playlist.getCurrentItem();
					dir = buildListeningText(playingItem);
				}
				if (dir.length() == 0)
					dir = getString(R.string.listening_to,
					                AppInfo.getAppName(this, dev));
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", dir);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
					                           this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(menuItem))
				return false;
		}
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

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
	public java.lang.String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A vibrant color of -1 leaves the controls bar background unchanged; the primary color is
	 * applied in every case, where -1 again selects the theme's text color inside
	 * applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
	{
		if (vibrantColor != -1)
		{
			toolbarSwatchColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarTheme(primaryColor);
	}

	// set content view
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. resultCode is not consulted; access is re-checked with
	 * canWriteSettings, a granted pending job continues with the storage permission step, and
	 * otherwise the job is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestAction != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRequestAction);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and list, restores dialog and status state from the bundle, reads
		// the autoplay track only on a fresh launch, and then starts loading or builds the
		// playlist directly unless the manager is already busy.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio103801_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of taking the stub's id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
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

		// playlistView is used without null checks in the receivers, playTrack and onClick, so the
		// layout must contain R.id.recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (dev == -1)
			dev = AppInfo.getAccentColor(this);

		boolean showingStatus = false;
		if (savedInstanceState != null)
		{
			// An open info dialog or a pending info fetch counts as showing status, which makes
			// the load below pass 0 instead of 86400000 as the max age.
			showingStatus = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtmlPage = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoForItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoForItem != null)
				showingStatus = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusString = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service reports anything.
			if (statusString != null)
				setTrackTitle(statusString);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch intent's autoplay track is read only on a fresh start, so a recreated
		// activity does not replay it.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is loading no new request is sent; its broadcast delivers the result,
		// and a running expansion gets the spinner.
		if (!Radio103801_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio103801_track_types,
					                      R.array.Radio103801_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
				loadPlaylist((!showingTrackInfo && !showingStatus) ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = (PLAYLIST_PATH + '/' + PLAYLIST_ID);
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio103801_track_files,
				                                  R.array.Radio103801_track_titles,
				                                  R.array.Radio103801_track_descriptions,
				                                  R.array.Radio103801_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				boolean hasEntries = Playlist.isExpandable(this, R.array.Radio103801_track_types,
				                                           R.array.Radio103801_track_files);
				playlistExpandable = hasEntries;
				needRefreshAction = hasEntries;
			}
			if (Radio103801_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdManager.loadBanner(this,
		                        (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 selects the theme's text color until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
		                        (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 is the track info dialog, built around an inflated layout kept in trackInfoDialog
	 * so onPrepareDialog can fill it; OK or cancel clears showingTrackInfo so it is not restored
	 * after recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops a running
	 * info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoDialog = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder x = new android.support.v7.app.AlertDialog.Builder(this);
				x.setTitle(R.string.track_info_dialog_title);
				x.setView(trackInfoDialog);
				x.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				});
				x.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = x.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Only a running task is cancelled, with interruption; the item is then
						// forgotten and dialog 3 removed from the managed dialogs.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoForItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 each section (station, artist, album,
	 * year, description) appears with its heading and line only when its text is non-empty. For
	 * dialog 3 it starts the info fetch for gettingTrackInfoForItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcastText;
		View artistDivider;
		View albumDivider;
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoDialog != null)
			{
				titleText = (TextView) trackInfoDialog.findViewById(R.id.title_text);
				// A null or empty title shows track_has_no_title instead.
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							                  trackInfoTitle : getString(R.string.track_has_no_title));

				shoutcastHeading = trackInfoDialog.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoDialog.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoDialog.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				artistDivider = trackInfoDialog.findViewById(R.id.artist_heading);
				View artistDividerLine = trackInfoDialog.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoDialog.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistDividerLine != null)
						artistDividerLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistDividerLine != null)
						artistDividerLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				albumDivider = trackInfoDialog.findViewById(R.id.album_heading);
				View albumDividerLine = trackInfoDialog.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoDialog.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumDividerLine != null)
						albumDividerLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumDividerLine != null)
						albumDividerLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearDivider = trackInfoDialog.findViewById(R.id.year_heading);
				View yearDividerLine = trackInfoDialog.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoDialog.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearDividerLine != null)
						yearDividerLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearDividerLine != null)
						yearDividerLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoDialog.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoDialog.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView) trackInfoDialog.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoDialog
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the view is laid out with its
							// new text.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = gettingTrackInfoForItem;
			if (item != null)
			{
				// Live items fetch stream stats through StreamInfoTask unless their uri equals
				// lastBadHtmlPage, in which case the dialog opens at once with empty stats. Other
				// items read metadata from the bundled asset or, for non-assets, from the uri with
				// StreamMetadataTask.
				if (item.type.isLive())
				{
					if (hasNewMetadata(item.uri))
					{
						gettingTrackInfoForItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio103801StreamCallback(this, item));
						trackInfoTask = task;
						String[] args = new String[]{item.uri};
						task.execute(args);
					}
					else
						showTrackInfo(item, StreamStats.empty());
				}
				else
				{
					gettingTrackInfoForItem = item;
					TrackInfoListener streamCallbacks = new Radio103801InfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(streamCallbacks);
						trackInfoTask = task;
						try
						{
							// The asset path is the playlist folder plus the uri, e.g. folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// uses the uri as it is.
							final String path = (playlist != null && playlist.folder != null &&
									!"".equals(playlist.folder)) ? playlist.folder + "/" + item.uri : item.uri;
							AssetFileDescriptor afd = getAssets().openFd(path);
							AssetFileDescriptor[] assetArgs = new AssetFileDescriptor[]{afd};
							task.execute(assetArgs);
						}
						catch (final IOException e)
						{
							// When the asset cannot be opened the fetch state is cleared and
							// Radio103801ShowInfoRunnable is posted for the item.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoForItem = null;
							if (handler != null)
							{
								handler.post(new Radio103801ShowInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamMetadataTask task2 = new StreamMetadataTask(
								streamCallbacks);
						trackInfoTask = task2;
						String[] args = new String[]{item.uri};
						task2.execute(args);
					}
				}
			}
			else if (handler != null)
			{
				// With no item to fetch, Radio103801ErrorRunnable is posted instead.
				handler.post(new Radio103801ErrorRunnable(this));
			}
		}
	}

	/**
	 * Request codes are the ringtone types used by setRingtoneWithPermission; a grant runs
	 * setRingtone for the stored position with the mapped RingtoneManager type, and a denial or an
	 * empty result does nothing. The pending fields are cleared afterwards for every code,
	 * including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestAction, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestAction, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestAction, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestAction = -1;
	}

	/**
	 * Persists the list position and playback state on every pause and resets configChanging.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the audio service once per start; serviceBindRequested keeps a second bind from being
	 * issued while the first is pending. Receivers are registered only when their field is null,
	 * and onStop unregisters and nulls them, keeping the pairs balanced.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this,
			                           AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
			filter.addAction(
					"net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Uses an audioService reference still held from an earlier start; otherwise it does
		// nothing until onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
		        playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	/**
	 * Telephony is assumed when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means
	 * none, which hides the ringtone entry and blocks ringtone assignment.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (tm != null)
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasTelephony;
	}

	/**
	 * Before the menu exists the request is parked in startProgressWhenReady, which
	 * onCreateOptionsMenu honours and onSaveInstanceState keeps across recreation.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Always clears the parked request, so a hide that arrives before the menu exists cancels an
	 * earlier show.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this playlist. With a current track it sets the title if
	 * the title view is not cached, shows the position or 0:00 for -1, and starts the one-second
	 * progress loop when playing.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				// show the current playback position
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing the callback before posting keeps repeated calls from stacking
						// two progress loops.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks the manager
	 * service to save it to PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast that follows is
	 * ignored by the receiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103801.PlaylistManager.action.SAVE",
		                           null, this,
		                           Radio103801_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio103801_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR"
					.equals(action))
			{
			}
		}
	}

	/**
	 * Flags that the activity is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, refresh and status state that onCreate restores. The scroll offset is
	 * written only while the info dialog is showing and its scroll view is found; otherwise
	 * onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoForItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoForItem);
		// Key names here must match the ones onCreate reads, including this one.
		outState.putString("LastBad7Html", lastBadHtmlPage);

		int scrollY;
		boolean showingTrackInfo = this.showingTrackInfo;
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoDialog != null)
			{
				View v = trackInfoDialog.findViewById(R.id.scrollview);
				if (v != null)
				{
					scrollY = v.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putString("StatusText", statusString);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Back from the background, ads are refreshed and, for an expandable playlist, the manager's
	 * last status decides: EXPANDED triggers a fresh expansion, SAVED a load with the one-day max
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			PlaylistStatus status;
			AdManager.refresh();
			status = Radio103801_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadExpandedPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, unregisters all three receivers and stops the progress loop. The title view and
	 * seek bar references are dropped so the next start looks them up again; audioService itself
	 * is kept until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio103801_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is also undone, since bindService registers the connection before
		// it connects.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels a running info fetch and drops the item and service references before the superclass
	 * tears the activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoForItem = null;
		audioService = null;
		super.onDestroy();
	}

	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the playlist's mode whenever a playlist exists, even if that mode is null, otherwise
	 * the service's mode, otherwise SEQUENTIAL. The preferences written by setPlaylistMode are not
	 * read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row, the playlist's player state name and its current index
	 * in this activity's own preferences with a synchronous commit. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// save browse state
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, e.g. an empty list; 0 is stored instead
			// so the scroll later stays in range.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Moves the local current index, then proceeds only if the adapter has an item at that
	 * position. The service gets this playlist, autoplay off and a play intent for the index; if
	 * it is not bound yet the same intent is used to bind, otherwise the controls refresh at once.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedTrack = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selectedTrack == null)
			return;
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
			                                  audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Dropping the cached title view makes refreshPlaybackUi look it up again and write
			// the new track's title.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * statusString is updated even when the view is missing, because the Stopped and now-playing
	 * handlers compare against it and onSaveInstanceState persists it.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusString = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Updates the seek bar and time label once a second while the service plays; each run reposts
	 * itself only when still playing, so pausing or stopping ends the loop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
						setCurrentTimeText(TimeFormat.format(pos));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Once bound, the service's playlist decides which list is used: an empty or missing one
	 * receives this activity's playlist, one that isSameAs this playlist replaces the local object
	 * and the adapter's, and any other is left alone. Then the launch track or pendingAutoPlay
	 * starts playback, each at most once.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// The UI refresh above runs first, so the controls update even when there is no
			// playlist to hand over.
			if (playlist == null)
				return;
			if (audioService == null)
				return;
			Playlist temp = audioService.getPlaylist();
			if (temp == null || temp.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(temp))
			{
				playlist = temp;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(temp);
			}
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
				return;
			}
			if (!pendingAutoPlay)
				return;
			playTrack(0);
			pendingAutoPlay = false;
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the shared audio_cache.dat is selected before this screen's CACHE_FILENAME is
	 * requested for loading; disconnect clears the bound flag and playlistTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			playlistTask = null;
		}
	};

	// Blink timer
	private BlinkController blinkTimer = new BlinkController(
			new Runnable()
			{
				// Each tick toggles the time label; the Preparing, Playing and Stopped states stop
				// the controller and set the label visible.
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(
								currentTimeViewVisible ? View.VISIBLE : View.INVISIBLE);
						currentTimeViewVisible = !currentTimeViewVisible;
					}
				}
			});
}
