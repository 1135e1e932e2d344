/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it action intents for play, pause, stop, previous and next. The playlist is either built
 * at once from resource arrays or, when those arrays are expandable, loaded, expanded and saved by
 * Radio103841_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time, seek
 * bar and play/pause button changes, and progressRunnable polls the service position once a second
 * while playing. Long-press menus can set a track as ringtone, notification or alarm sound through
 * SetRingtoneService after settings and storage permission checks, share a text description, or
 * fetch track info into a dialog. Binding and receiver registration happen in onStart and are
 * undone in onStop, and audioService stays null until the connection callback delivers it.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Html;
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
import java.util.ArrayList;

public class Radio103841 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Starts at -1 and is filled once in onCreate from AppInfo.getAccentColor; share text later
	 * passes it to AppInfo.getAppName as the fallback "listening to" subject.
	 */
	int brandingId = -1;

	/**
	 * Background colour taken from the palette swatch in onToolbarSwatchReady and painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;

	private static boolean initialized = true;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True when the track resource arrays are expandable. The playlist then comes from
	 * Radio103841_PlaylistManager rather than straight from resources, is saved in onStop and
	 * reloaded or re-expanded in onRestart. It is kept in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show refresh progress made before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it once the menu item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable and saved across configuration changes.
	 */
	private boolean needRefreshAction;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it survives in the
	 * instance state; the receivers compare it against the no_track string.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private View trackInfoView;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast = null;

	private Playlist playlist;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 meaning none; onServiceConnected or
	 * updateAdapter plays it once both the service and the playlist exist, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the service and playlist are ready; onCreate sets it to
	 * false.
	 */
	private boolean autoPlayFirst;

	// Keep track of the palette swatch used for text color
	private int textColor = -536870913;
	/**
	 * Derived in applyToolbarTheme from textColor, tinted through the toolbar theme when one is
	 * set.
	 */
	private int iconColor = -536870913;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called and is only reset in onStop. Together they stop onStart from binding twice and tell
	 * onStop whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheBound and audioCacheService are set by cacheConnection; while audioCacheService is
	 * null, cache actions are sent to AudioCacheService as startService intents instead of direct
	 * calls.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheController playlistTask;

	/**
	 * Registered with the LocalBroadcastManager in onStart and unregistered in onStop; null means
	 * not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Feature switches that gate both the context menu entries and their handling in
	 * onContextItemSelected; with these values only the share entry is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flips on every blinker tick, so the current time alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Each tick sets the time view to the state titleBlinkVisible holds and then flips it;
	 * stopTimeBlink stops the ticks and forces the view back to visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Created when the activity is constructed, so it posts to the main thread; used to run dialog
	 * changes from track-info callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Hold the request code (1 ringtone, 2 notification, 3 alarm) and the track index while a
	 * permission round trip is in progress. -1 means nothing pending; every exit path of the
	 * permission flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Dialog ids for showDialog: TRACK_INFO shows the gathered details, GETTING_TRACK_INFO shows a
	 * spinner while the fetch runs.
	 */
	private static final int TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;

	/**
	 * Text shown in the track-info dialog; filled by applyTrackInfo or the track-info listener and
	 * carried through configuration changes by onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * URI compared by isNewHtml; a live item whose URI equals this value skips the stream-info
	 * fetch and shows empty stats. Marked volatile so writes from other threads are seen.
	 */
	volatile String lastBadHtml;

	/**
	 * trackInfoItem is the item whose details are being fetched and trackInfoTask the fetch
	 * itself; both are cleared when the result arrives, when the spinner is cancelled and in
	 * onDestroy.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION from a row that is going away, are
	 * ignored; any other position is handed to playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. The group id encodes the action and the item id
	 * carries the row position, which is how onContextItemSelected gets both back: sharing row 5
	 * adds group 4 with id 5. Entries are added only for a valid index, and Track Info only when
	 * the item itself is non-null.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);	// Track Info
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);	// Set Audio As
			}
			if (ringtoneEnabled && isPhoneAbsent()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);		// Ringtone
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);	// Notification Sound
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);	// Alarm Sound
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio103841_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the share text for an item. A title is followed by whatever of artist, album and year
	 * exist, comma separated in brackets: title "Song", artist "Band", year "1999" gives "Song
	 * (Band, 1999)". Remote items then get a space and their URI appended. Without a title, the
	 * URI alone is used. The result is always wrapped in the listening_to format, so a null item
	 * yields the template with an empty argument, which the share handler detects.
	 */
	private String describeItem(AudioItem item) {
		String status = "";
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
					StringBuilder builder = new StringBuilder();
					builder.append(title).append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title = title + item.uri;
				}
				status = title;
			} else {
				String link = item.uri;
				if (link != null && link.length() > 0) {
					status = item.uri;
				}
			}
		}
		status = getString(R.string.listening_to, status);

		return status;
	}

	/**
	 * From API 23 writing system settings needs a separate user grant checked by
	 * Settings.System.canWrite; earlier versions have no such grant and always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request, then asks the user. Accepting opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the flow;
	 * declining or cancelling clears the pending values.
	 */
	private void requestWriteSettings(final int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
								startActivityForResult(intent, 50);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * On return from the write-settings screen (code 50) the grant is checked again; if given and
	 * a request is still pending, the storage-permission step runs, otherwise the pending values
	 * are cleared. super is called for every code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingSoundType != -1) {
						setSoundWithPermission(pendingRequestCode, pendingSoundType);
					}
				} else {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looks the view up lazily because onStop and playTrack drop the cached reference; statusText
	 * is updated even when the view is missing.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setTimeText(String newText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(newText);
		}
	}

	/**
	 * Play hands the playlist to the service and starts its play action with the current index and
	 * player type 3. Previous and next go to the service only while it is playing this playlist;
	 * otherwise only the local cursor moves and the list is redrawn. Shuffle toggles between two
	 * modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Tell the Service to play the current track
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// With no playlist the index sent to the service is 0.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev){
				// isPlaylistActive also guarantees audioService is non-null here.
				if (isPlaylistActive()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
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
				if (isPlaylistActive()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle){
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat){
				// A missing playlist or repeat mode counts as OFF, so the first press turns on
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}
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

	private static String getEventName() {
		String tag = "Radio".toLowerCase();
		return tag + "_event";
	}

	/**
	 * Second permission step: WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService runs.
	 * soundType carries the track index chosen in the context menu, and requestCode (1, 2 or 3) is
	 * reused as the permission request code so onRequestPermissionsResult can map the answer back.
	 * With the permission held, the code picks the RingtoneManager type, starts the service and
	 * clears the pending values.
	 */
	private void setSoundWithPermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and the request is only made if the user accepts it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio103841.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case Dialog.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes other than 1, 2 and 3 start nothing but still clear the pending state.
			switch (requestCode) {
				case 1: {
					startSetRingtoneService(soundType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtoneService(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtoneService(soundType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type other
	 * than PHONE_TYPE_NONE; the ringtone entry and the ringtone check in startSetRingtoneService
	 * use this result.
	 */
	private boolean isPhoneAbsent() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share okListener, which switches on the button id, so the negative button
	 * clears pending state through the same code; dismissing with back or outside touch goes to
	 * cancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Dispatches a chosen long-press entry by group id, with the item id holding the row index.
	 * Groups 1 to 3 start the sound-setting flow, choosing the write-settings step first when that
	 * grant is missing. The other groups share, show info, download, cancel, play, pause, stop,
	 * reset progress or delete the cached file for that row. Most cases return true directly;
	 * groups 14 and 15, and group 11 after a successful download request, break to the common
	 * return at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This happens when the user clicks the Audio As context menu
		int index = item.getItemId();

		// An item id of -1 carries no row index, so the item is left to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				return true;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				return true;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				return true;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String status = describeItem(audioItem);
							// When describeItem produced only the empty template, the app name is
							// used instead so the shared text is never blank.
							if (status.equals(getString(R.string.listening_to, ""))) {
								status = getString(R.string.listening_to, AppInfo.getAppName(this, brandingId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			}
			// showDialog triggers onPrepareDialog, which starts the fetch from trackInfoItem, so
			// the item must be stored before the call.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			// Downloads the track and plays it when done. The play intent is wrapped in a
			// PendingIntent that the cache service fires after the download, and it carries a
			// second PendingIntent that reloads the playlist file so the service can rebuild the
			// list. Fresh request codes from IdGenerator keep these PendingIntents from matching
			// ones created earlier, since extras are not part of PendingIntent matching.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						int requestCode = IdGenerator.next();

						String title = audioItem.title;
						Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
								Radio103841_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
						}

						// The load intent points at the same playlist file that
						// loadPlaylistService and savePlaylist use.
						Intent loadIntent = Radio103841_PlaylistManager.createLoadIntent(this, "Radio103841_playlist.json");
						PendingIntent playlistIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
						PendingIntent serviceIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true carries the same play PendingIntent.
						if (serviceIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, serviceIntent);
							} else {
								Intent cacheServiceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", serviceIntent);
								startService(cacheServiceIntent);
							}
							break;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			// Same download path as group 11 but with AUTOPLAY false and no play intent; live or
			// non-downloadable items are skipped.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			// Both groups simply play the row through playTrack, which also updates the playlist's
			// current index.
			case 14:
			case 15: {
				playTrack(index);
				break;
			}
			// Pausing only acts when the service is playing this playlist and the row is its
			// current track, so a long-press on another row cannot pause unrelated audio.
			case 16: {	// Force pause
				boolean sameAsPlayList = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist)) {
						sameAsPlayList = playlist.isCurrentIndex(index);
					}
				}
				if (audioService != null && sameAsPlayList) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17: {	// Force stop
				boolean sameAsPlayList = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist)) {
						sameAsPlayList = playlist.isCurrentIndex(index);
					}
				}
				if (audioService != null && sameAsPlayList) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// Resets progress. For the current track of the active playlist the service playback
			// is reset and the cached progress is zeroed; for any other row only the cached
			// progress is zeroed, which needs the bound cache service. The list is redrawn only
			// when something was reset.
			case 18: {	// Reload
				boolean resetted = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// isSameAs compares playlist identity, while isCurrentIndex narrows it to the
					// playing row.
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						resetted = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							resetted = true;
						}
					}

				}
				if (resetted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19: {	// Delete Local Cache
				// Tell AudioCacheService to delete the file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.removeCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, and restores saved
	 * state. The playlist source is then chosen: if the manager is idle and the arrays are
	 * expandable, the saved file is loaded; if not expandable, the playlist is built straight from
	 * resources; if the manager is already busy, only the flags are recomputed on a fresh start
	 * and progress is shown while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio103841_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id they have in their own
			// layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		// Only the first creation of this instance looks up the accent colour.
		if (brandingId == -1) {
			brandingId = AppInfo.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;
		// A saved bundle means the activity is being recreated; these keys must match the ones
		// written in onSaveInstanceState, including the spelling of "LastBad7Html".
		if (savedInstanceState != null) {
			// called after configuration change
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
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

		Intent startingIntent = getIntent();
		// The auto-play request is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is loading or expanding, a second request is not sent; its broadcast
		// will deliver the playlist.
		if (!Radio103841_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio103841_track_types,
					R.array.Radio103841_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean isStart = !showingTrackInfo && !restoringTrackInfo;
				// On a normal start a saved file up to 86,400,000 ms old (one day) is accepted;
				// when the track-info dialog is being restored the age limit passed is 0.
				loadPlaylistService(isStart ? 86400000L : 0L);
			} else {
				// Non-expandable arrays are turned into the playlist at once, with repeat off and
				// the current shuffle mode, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio103841/radio_playlist_472735_260045_103841";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Radio103841_track_files,
						R.array.Radio103841_track_titles,
						R.array.Radio103841_track_descriptions,
						R.array.Radio103841_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				updateAdapter();
			}
		} else {
			// After recreation the saved flag values are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio103841_track_types,
						R.array.Radio103841_track_files);
			}
			if (Radio103841_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read from the default display at creation time.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for the theme's text colour until a palette swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs. The track-info dialog inflates its view once and clears
	 * showingTrackInfo when closed either way. The progress dialog cancels the running fetch when
	 * dismissed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// removeDialog drops the cached progress dialog, so the next showDialog builds it
				// again; the cleanup only runs while a fetch is still in flight.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. For TRACK_INFO it fills the view from the trackInfo fields; for
	 * GETTING_TRACK_INFO it starts the fetch matching the item type and reports the result through
	 * listeners or posted runnables.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO: {
				// For each of artist, album, year, stream metadata and description, the heading,
				// divider and text are shown together when the value is non-empty and hidden
				// together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null  && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						}
						textView.setText(text);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// dialog's views have been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO: {
				// Copied to a local because trackInfoItem can be cleared by the callbacks before
				// this method finishes.
				AudioItem requestedItem = trackInfoItem;
				if (requestedItem != null) {
					// Live streams fetch stream statistics unless their URI matches lastBadHtml,
					// in which case empty stats are shown at once.
					if (requestedItem.type.isLive()) {
						String link = requestedItem.uri;
						if (isNewHtml(link)) {
							trackInfoItem = requestedItem;
							StreamInfoTask.Callback listener =
									new Radio103841StreamInfoCallback(this, requestedItem);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(requestedItem.uri);
						} else {
							showTrackInfo(requestedItem, StreamStats.empty());
						}
					} else {
						String link = requestedItem.uri;

						trackInfoItem = requestedItem;
						TrackInfoListener listener =
								new Radio103841TrackInfoListener(this, requestedItem);
						// Asset tracks are read from the APK through a file descriptor; any other
						// non-live track has its metadata read from its link.
						if (requestedItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;

							AssetFileDescriptor fileDescriptor = null;
							try {
								// Files in a playlist folder are opened by joined path: folder
								// "music" and link "a.mp3" give "music/a.mp3".
								String filename = link;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								fileDescriptor = getAssets().openFd(filename);
								assetInfoTask.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio103841ShowInfoRunnable(this, requestedItem));
								}
							}
						} else {
							StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(link);
						}
					}
				} else {
					// With no item to fetch, Radio103841ErrorRunnable is posted.
					if (handler != null) {
						handler.post(new Radio103841ErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Loads the banner again into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch still running and drops the service reference before the base class tears
	 * the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The local variable starts as null, so the order is: the local playlist's mode, then the
	 * service's mode, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Applies the shuffle mode to both the local playlist and the service's playlist, so the two
	 * agree even when they are different objects.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
		// The mode name is stored under "PLAYLIST_MODE"; commit writes synchronously. A toast
		// follows only for a non-empty message, so the options-menu path passes null to stay
		// silent.
		SharedPreferences prefs = getAudioPreferences();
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
	 * Mirrors setPlaylistMode, but the service gets the mode through setRepeatMode and the value
	 * is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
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
	 * Delegates to the shared ActivityHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the options menu, shows share as an action with its icon, and keeps the refresh
	 * item only when the playlist can be refreshed. The refresh item reference is stored here, so
	 * a progress request saved earlier in startProgressWhenReady is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles options items; result tracks whether an item was handled here, and unhandled items
	 * go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			// The shuffle items set the mode but leave result false, so they are also offered to
			// the base class.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffle, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffle, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// Builds share text from the best source available: the service's now-playing text
			// when it has a track, otherwise the description of the playlist's current item,
			// otherwise the app name.
			case R.id.share: {
				String status = "";
				// The no_track placeholder is not shared; a remote current item still adds its URI
				// after a space.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (status.length() > 0) {
							status += " ";
						}
						status = status + audioItem.uri;
					}
				} else if (playlist != null) {
					// -1 means the playlist has no current track, leaving the text empty so the
					// app-name fallback applies.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						status = describeItem(audioItem);
					}
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppInfo.getAppName(this, brandingId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);
				result = true;
				break;
			}
			// The list position is saved before expanding so it can be restored when the new
			// playlist arrives.
			case R.id.refresh: {
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position, player state and current index each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the storage-permission answer back to a sound type using the request code set in
	 * setSoundWithPermission, and starts SetRingtoneService with the pending track index when the
	 * first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared for every request code, including those passed to the base
		// class.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's last recorded status: EXPANDED expands again, SAVED loads the file with the
	 * one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio103841_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; a null trackInfoItem is simply not stored, which
	 * onCreate treats as no pending fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the previous trackInfoScrollY is kept.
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

	/**
	 * Binds to AudioService and registers the three local receivers, each only if not already
	 * done, then refreshes the controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; audioService is only set later in
		// onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Bind to service
			String action = "net.mivorio.dev260045.app472735.audio.action.START";
			Intent intent = new Intent(action, null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once; onStop unregisters it and sets the field
		// back to null so the next onStart registers again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio103841.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, stops background work, unbinds, unregisters
	 * the receivers and stops progress polling.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio103841_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// The service is unbound when a connection was made or a bind request is still pending,
		// so a bind that has not connected yet is not leaked.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removes pending progress polls queued on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Dropping these references makes the next use look the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * -1 means no background swatch, leaving the controls background unchanged; the text colour is
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgSwatchColor, int textSwatchColor) {
		if (bgSwatchColor != -1) {
			toolbarColor = bgSwatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service's playlist is the same playlist as the one on screen; false while
	 * unbound or without a playlist.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.isSameAs(servicePlaylist);
		} else {
			return false;
		}
	}

	/**
	 * Syncs the controls with the service, but only while it is playing this playlist. The title
	 * is set only when trackTitleView is null, which happens after playTrack or onStop drop it. A
	 * position of -1 shows "0:00". While playing, polling restarts after removing any queued run
	 * so only one poll loop exists.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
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
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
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
	 * Needs both the blinker and the time view; it leaves the time visible so a stopped blink
	 * never hides it.
	 */
	private void stopTimeBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service once a second while it plays, updating the seek bar when present and the
	 * time text. Each run schedules the next only while playing, so the loop ends by itself on
	 * pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Null or empty messages show nothing; the shared Toast is created with empty text on first
	 * use.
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
	
	private void applyToolbarTheme(int bodyTextColor) {
		// -1 means no swatch color: fall back to the toolbar theme's primary color
		if (bodyTextColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
				textColor = bodyTextColor;
			}
		} else {
			textColor = bodyTextColor;
		}

		// iconColor starts as the text colour and is replaced by the theme's tint colour when a
		// toolbar theme resource exists.
		iconColor = textColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			iconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, resId), textColor);
		}

		// SRC_IN keeps each icon's shape and replaces its colour with textColor.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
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
	 * Final step of setting a sound. index is the track to use and type the RingtoneManager type.
	 * Each failure shows a toast instead: no mounted external storage, no playlist, an invalid
	 * index, a live stream, or a ringtone request when isPhoneAbsent() is false.
	 */
	private void startSetRingtoneService(int index, int type) {
		boolean canWriteExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (canWriteExternal) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Reject ringtone if on WIFI-only device
						if (!isPhoneAbsent() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
						// The service receives the item, the playlist folder for locating asset
						// files and the target sound type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays a row: marks it current in the playlist, then, when the adapter has an item there and
	 * the service is set, hands over the playlist and starts the play action with that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The row comes from the adapter, so an index outside the adapter's data yields no item
		// and nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Tell the Service to play the selected track
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so updatePlaybackUi writes the new now-playing title.
			trackTitleView = null;

			// When the connection is missing, the play intent itself is used to bind again and the
			// UI refresh waits for onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * With the menu item available the action view becomes the progress layout; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removing the action view restores the normal refresh icon.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * On connect, the service is taken from the binder, the controls are refreshed and a paused
	 * track starts the blink. The two playlists are then reconciled: an empty service playlist
	 * receives ours, while a service playlist that is the same list replaces ours so both share
	 * one object. Any pending auto-play runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Paused playback is signalled by blinking the time text.
			if (audioService != null && isPlaylistActive() && audioService.getState()
					== AudioService.PlayerState.Paused) {
				blinker.start();
			}

			if (playlist != null && audioService != null) {
				// See if any audio is playing, also if our playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Adopt the service playlist when it matches ours
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A specific track wins over autoPlayFirst; both are cleared after use so a later
				// reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service selects "audio_cache.dat" and then requests a load of this
	 * screen's "Radio103841_cache.dat"; disconnect clears cacheBound and playlistTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio103841_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistTask = null;
		}
	};

	/**
	 * True only for a non-null URI that differs from lastBadHtml; null always gives false.
	 */
	private boolean isNewHtml(String newHtml) {
		boolean isNew = false;
		if (newHtml != null) {
			if (!newHtml.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the spinner for the info
	 * dialog, filled by applyTrackInfo and scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO);
					applyTrackInfo(audioItem, streamStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished fetch, as showTrackInfo does, before the track-info listener fills the
	 * dialog.
	 */
	void setInTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fills the dialog fields for a stream. With stats, a non-empty song title is placed after the
	 * station title and two line separators. The metadata block gives online or offline (status
	 * non-zero means online), current and unique listeners, peak, maximum and bitrate on separate
	 * lines. Without stats only the title is set and the metadata block stays empty. Artist, album
	 * and year are always cleared, so their rows are hidden.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamStats streamStats) {
		String metadata = "";
		// Comparing with StreamStats.empty() by reference treats that shared value as no data.
		if (streamStats != null && streamStats != StreamStats.empty()) {
			String newLine = System.getProperty("line.separator");
			if (streamStats.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newLine + newLine + streamStats.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			metadata = getString((streamStats.status != 0) ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners,
							streamStats.currentListeners, streamStats.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, streamStats.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
		}
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
	 * with repeat off and the current shuffle mode, sync it with the service and refresh the list;
	 * NOT_LOADED falls back to expanding from resources; an expansion error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or is playing the one on screen, so the new list only takes over
				// playback that belonged to this screen.
				boolean sameAsList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist reloadedPlaylist = Radio103841_PlaylistManager.getCurrentPlaylist();
				if (reloadedPlaylist != null) {
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the assignment, so the sync compares the service playlist with
					// the new list.
					syncServicePlaylist(playlist);

					updateAdapter();

					// A playlist freshly loaded from the file is written straight back through the
					// manager.
					savePlaylist();

					if (sameAsList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						blinker.start();
					}
				}
			} else if ("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so the playlist is built again from resources.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist reloadedPlaylist = Radio103841_PlaylistManager.getCurrentPlaylist();
				if (reloadedPlaylist != null) {
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();

					// No save here: expandPlaylist already asked the manager to save after
					// expanding.
					if (sameAsList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			} else if ("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with PlaylistStatus.valueOf, so it must name a
				// constant of that enum; only ERROR_EXPANDING changes the UI.
				String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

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
	 * Applies playback broadcasts from AudioService to the controls. State changes switch the
	 * buttons, blink, seek bar and title; position changes move the seek bar and time; now-playing
	 * changes update the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays a different playlist, so another
			// screen's audio never changes this one.
			if (!isPlaylistActive()) {
				return;
			}

			if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlayerState constant for valueOf to
				// accept it.
				switch (AudioService.PlayerState.valueOf(stateExtra)) {
					case Playing: {
						Radio103841.this.updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						blinker.start();
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
				}

				// The list is redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as position 0.
				if (seekBar != null) {
					int seekPositionExtra = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPositionExtra);
					setTimeText(TimeFormat.format(seekPositionExtra));
				} else {
					int seekPositionExtra = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPositionExtra));
				}
			} else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTextExtra = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; when the service is stopped and a real title is
				// showing, the title is blanked instead.
				if (nowPlayingTextExtra == null || nowPlayingTextExtra.length() == 0) {
					nowPlayingTextExtra = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingTextExtra = "";
				}
				setTrackTitle(nowPlayingTextExtra);
			} else if ("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
				String errorExtra = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
				if (errorExtra != null) {
					setTrackTitle(errorExtra);
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting a file no older than
	 * msFileAgeLimit milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistService(long msFileAgeLimit) {
		String action = "net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Radio103841_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
				"Radio103841_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", msFileAgeLimit);
		startService(intent);
	}

	/**
	 * Starts a rebuild of the playlist from resource arrays. A playlist with this screen's path,
	 * id and modes is published to the manager first, then the array resource ids are sent along
	 * with SAVE_AFTER_EXPANDING. Refresh progress runs until the PLAYLIST_EXPANDED broadcast or an
	 * expansion error.
	 */
	private void expandPlaylist() {
		String action = "net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(action, null, getApplicationContext(),
				Radio103841_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio103841/radio_playlist_472735_260045_103841";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist expandingPlaylist = expander.build();
		Radio103841_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103841_track_files);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103841_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103841_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103841_track_types);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103841_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use and swapping its
	 * playlist after that. The saved "listIndex" scroll position (0 when absent) is restored. With
	 * the service bound, any pending auto-play request is then handled.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio103841);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			playlistAdapter.setPlaylist(playlist);
		}

		// getPreferences is the activity's own preferences file, separate from the shared audio
		// preferences used for modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play starts only while the service is stopped, or when it is paused on a
			// different playlist. The requested track is consumed even when it is not played.
			if (autoPlayTrack >= 0) {
				boolean sameAsList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !sameAsList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameAsList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !sameAsList) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Shared preferences file holding the shuffle and repeat mode names.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Stores the first fully visible row, the playlist's player state and its current index;
	 * NO_POSITION, as with an empty list, is saved as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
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
	 * The manager reads the playlist from its static current-playlist slot, so the slot is set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		String action = "net.mivorio.dev260045.app472735.Radio103841.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this, Radio103841_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
				"Radio103841_playlist.json");
		// The same slot is used by expandPlaylist and read back by the broadcast handlers, so the
		// last call to set it decides what the manager works on.
		Radio103841_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves playback state from the service's playlist onto a new playlist and hands it to the
	 * service. If the service playlist differs from the current one and is not the same list as
	 * the new one, it returns without handing anything over. Otherwise the new playlist is
	 * positioned on the service's track and takes the service's player state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// See if any audio is playing, also if our playlist
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service already holds an equal playlist, the position is left alone and
				// only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// Service playlist is different, don't transfer the state
						return;
					}

					// Put the new playlist at the track the service is on
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first by item and then by URI; for example, after a reload that reorders
					// rows, a track at index 3 in the old list may be found at index 1 by URI.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// Back-sync current track
					if (newPlaylist.isValidIndex(currentTrack)) {
						// Only a valid index is applied; a failed lookup leaves the new playlist's
						// index unchanged.
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Back-sync current player state (stopped or playing)
				newPlaylist.playerState = audioService.getState();
			}

			// Always hand the playlist to the service
			audioService.setPlaylist(newPlaylist);
			// Player type 3 is the same value sent as PLAYER_TYPE in the play intents.
			audioService.playerType = 3;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist, cache service and audio service the task reads and updates.
		 */
		Radio103841 radio;

		/**
		 * Reconciles cache entries with the disk and with playback for every playlist item,
		 * stopping early when cancelled. A cached flag is cleared when the network is unavailable
		 * or the file is gone; DOWNLOADED entries become cached if their file exists, else NONE.
		 * Queued downloads start when allowed, and stale PLAYING or STREAMING marks become
		 * STOPPED. Returns whether any row needs redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// allowCache gates the cached flag and allowForceDownload gates starting queued
				// downloads.
				boolean allowCache = NetworkState.isAvailable();
				boolean allowForceDownload = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean sameAsList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// AudioItem.empty() is used as currentItem when the service plays another
					// list, so sameAsList is false for every row in that case.
					AudioItem currentItem = sameAsList ? radio.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean sameTrack = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
								// A cached entry is kept only with network available, a non-empty
								// file name and the file present; otherwise its flag is cleared.
								if (cacheItem.cached) {
									boolean isOnline = allowCache && radio.audioCacheService != null &&
											(cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!isOnline) {
										radio.audioCacheService.setItemFlag(key, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = allowCache && radio.audioCacheService != null &&
											(cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (isCached) {
										radio.audioCacheService.setItemFlag(key, true);
									} else {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								CacheItem.CacheState serviceState = cacheItem.state;
								// Queued entries are downloaded only when downloads are allowed
								// and the item is downloadable and not live.
								if (allowForceDownload && serviceState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										radio.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (serviceState == CacheItem.CacheState.PLAYING ||
										serviceState == CacheItem.CacheState.STREAMING) {
									// Rows marked playing or streaming that are not the service's
									// current track on this list are set to STOPPED.
									if (!sameAsList || !sameTrack) {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves its mark unchanged.
							if (sameAsList && sameTrack) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									}
									needsRefresh = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the disk checks run; playback marks are left
					// as they are.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (radio.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									boolean isOnline = allowCache && radio.audioCacheService != null &&
											(cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!isOnline) {
										radio.audioCacheService.setItemFlag(key, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = allowCache && radio.audioCacheService != null &&
											(cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (isCached) {
										radio.audioCacheService.setItemFlag(key, true);
									} else {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}

			return new Boolean(needsRefresh);
		}

		/**
		 * Redraws the list only when the task was not cancelled and some entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean) result;
			if (!isCancelled() && needsRefresh && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Running cache reconciliation task; onStop cancels it and sets it back to null.
	 */
	private CacheSyncTask syncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
