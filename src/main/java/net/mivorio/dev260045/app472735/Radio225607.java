/*
 * Drives a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. onCreate inflates the controls and either builds the playlist from resource
 * arrays or asks Radio225607_PlaylistManager to load or expand it; the manager's broadcasts then
 * install the list through syncServicePlaylist and setupAdapter. onStart binds the player and
 * registers three local receivers, and onStop unregisters them after saving the playlist. The
 * playlist field, audioService and the autoplay fields are shared by the connection callback, the
 * receivers and the click and menu handlers, and whichever of them first sees both a playlist and
 * a service consumes the pending autoplay request.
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
 * Acts as the click listener for the play, pause and stop buttons and as the item-click and
 * context-menu listener for PlaylistAdapter, so taps and long presses on list rows come back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio225607 extends MivorioActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. Showing the waiting dialog makes onPrepareDialog start a fetch
     * for pendingInfo; showTrackInfo then removes it and shows the track info dialog filled from
     * the info fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private final Handler handler = new Handler();
    private static boolean active = true;

    /**
     * These flags gate two places at once: onCreateItemContextMenu adds the matching context menu
     * entry only when the flag is true, and onContextItemSelected acts on that entry only when the
     * same flag is still true.
     */
    private boolean alarmEnabled = false;
    /**
     * Cleared in onCreate and consumed by whichever of onServiceConnected or setupAdapter plays
     * the first track; when true, track 0 is started once the playlist and the service are both
     * available.
     */
    private boolean autoPlayFirst;
    private AudioService audioService;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheController cacheController;
    /**
     * Current visibility phase of the blinking time label; the blink runnable flips it on every
     * tick while playback is paused.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * serviceBinding marks a bindService call whose connection has not been reported yet, so
     * onStart and playTrack do not bind twice; onStop unbinds when either this or serviceBound is
     * set, then clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls container
     * in onToolbarSwatchReady.
     */
    private int swatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    String infoAlbum;
    String infoArtist;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;   // This version uses RecyclerView as its scrolling list.
    protected LinearLayoutManager layoutManager;

    TrackInfoTask infoTask;

    /**
     * Written to and read back from the saved instance state. isNewBadHtml treats a URI equal to
     * this value as already known, in which case the info dialog is shown with empty stream
     * statistics instead of starting a SHOUTcast fetch.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is saved as a Parcelable, so a recreated activity
     * that still has it set forces the info path in onCreate; it is cleared when a result arrives,
     * the fetch fails or the waiting dialog is cancelled.
     */
    AudioItem pendingInfo;
    /**
     * Set when the activity hands over a non-configuration instance and reset on every pause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar's refresh item, held so the progress spinner can be attached to it; it stays
     * null while the menu is not created or when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is known. It is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh entry stays in the options menu; it is set true only when the
     * playlist is expandable.
     */
    private boolean refreshPending;
    String infoTitle;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * requestCode holds the sound type of a pending ringtone request (1 ringtone, 2 notification,
     * 3 alarm) and pendingPosition its list position; both carry the request across the permission
     * dialogs and the settings screen, and -1 means no request is pending.
     */
    private int requestCode = -1;
    private int pendingPosition = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved and
     * restored across recreation, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.
     */
    int appColor = -1;
    /**
     * A single Toast is created lazily and reused so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int baseColor = 0xDFFFFFFF;  // Used to tint the control icons.
    /**
     * Tint variant of baseColor computed from the toolbar theme in applyToolbarColor; it starts
     * equal to the default base color.
     */
    private int derivedColor = 0xDFFFFFFF;
	/**
	 * Track index requested through the "AutoPlayTrack" extra of the launching intent on a fresh
	 * start; -1 means no request, and it is reset to -1 once consumed.
	 */
	private int autoPlayTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared helper with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225607_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Update the state of the playButton and pauseButton
    private void updatePlayButtons(boolean showPause) {
        // The pause button is shown only when playback is requested and the service is playing
        // this activity's own playlist; for any other list the play button stays visible. The
        // buttons are looked up lazily and cached, and a missing view is simply skipped.
        boolean hide = showPause && isPlaylistActive();
        // show or hide the buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connecting, the service reference is stored, the controls are refreshed and the time
     * starts blinking when this list is paused. The playlists are then reconciled: if the service
     * holds the same non-empty list the activity adopts the service's instance; if the service
     * holds no list it receives ours; a different non-empty list in the service is left untouched.
     * Finally any pending autoplay request is consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its reference; a null
            // result is tolerated because every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Replacing the local playlist with the service's instance makes the activity
                    // and the service share one object, so the current index and player state seen
                    // by the list match the player; the adapter is pointed at that same instance.
                    if (playlist.isSameAs(serviceList)) {
                        // The playlist has been loaded already in another activity.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Pass the playlist to the service to allow it to display its controls.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay index takes priority over autoPlayFirst. Both are cleared
                // so setupAdapter does not start the track again, and the early return skips the
                // track 0 fallback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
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
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy, so code that tests audioService for null still sees it.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told which cache data file to use and asked to load
     * this screen's cache file; a disconnect drops the bound flag and the controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile is called before requestLoad, so the load targets the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio225607_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Sends the LOAD action to the playlist manager service with the saved playlist file name and
     * a maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers pass 86400000 (24
     * hours) or 0.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.action.LOAD", null,
                this, Radio225607_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio225607_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so the listener has to tell them apart by the which
     * argument; dismissing the dialog without a button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only when a service reference exists, a playlist is loaded and the service holds the
     * same list by isSameAs. Broadcast handling, button state and prev/next routing all depend on
     * this test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pulls title, position and play state straight from the service instead of waiting for
     * broadcasts, which matters after binding or restarting when broadcasts may have been missed.
     * It does nothing unless this activity's list is the one in the service.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaylistActive()) {
            // The service is not playing this playlist.
            return;
        }
        // Get the current text and progress from the service directly.
        if (audioService.hasCurrentTrack()) {
            // The title is rewritten only while titleView is null, which is the case after
            // playTrack or onStop cleared it; setTitleText then looks the view up again, so later
            // calls leave the title to the broadcasts.
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            // A position of -1 means the service has no position yet and is shown as 0:00; any
            // other value is formatted by TimeFormat.
            int progress = audioService.getPosition();
            if (progress != -1) {
                setTimeText(TimeFormat.format(progress));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeView != null) {
                    // Removing pending callbacks before posting keeps a single once-a-second tick
                    // chain running; without it every refresh would add another chain.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);
    }

	/**
	 * Records the request first so every later path can resume or clear it. Without storage
	 * permission it either shows a rationale dialog whose OK button requests the permission, or
	 * requests it directly; the sound type doubles as the request code, so
	 * onRequestPermissionsResult can map codes 1 to 3 back to sound types. With permission the
	 * sound is set at once.
	 */
	private void setSoundWithPermission(int rtype, int position) {
		requestCode = rtype;
		pendingPosition = position;
        // Check if permission is needed.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission needs to be granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user has cancelled.  Exit without starting.
                                        requestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio225607.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        return;
                                    default:
                                        // The user has cancelled.  Exit without starting.
                                        requestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // The user has cancelled.  Exit without starting.
                                requestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    rtype);
            // Exit without continuing.  The caller can try again once permission is granted.
            return;
        }
		// Maps the sound type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
		// alarm; any other value sets nothing but still clears the pending request below.
		switch (rtype) {
		case 1:
			setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
			break;
		}
        // The request has been carried out, so the pending state is cleared; leaving it set would
        // let a later settings result replay the same request.
        requestCode = -1;
        pendingPosition = -1;
	}

	/**
	 * Writing system settings needs a runtime grant from API 23 on; below that the permission is
	 * granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneCapable() {
        // Returns false if the device does not have telephony capability.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
        // reports the device as unable to ring.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Stores the request, then after confirmation opens the system screen for managing this
	 * package's write-settings access with request code 50. onActivityResult checks that code and,
	 * if access was granted, resumes through setSoundWithPermission using the stored type and
	 * position.
	 */
	private void requestWriteSettingsPermission(int rtype, int position) {
		requestCode = rtype;
		pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user has cancelled.  Exit without starting.
                                requestCode = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472735"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                // The user has cancelled.  Exit without starting.
                                requestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The user has cancelled.  Exit without starting.
                        requestCode = -1;
                        pendingPosition = -1;
                    }
                });
	}

	/**
	 * Null and empty messages are ignored. Reusing the one Toast means a quick series of messages
	 * replaces the shown text rather than stacking toasts.
	 */
	private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Resolution order is the loaded playlist's mode, then the service's mode when no playlist
     * exists, then SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The mode is written to the local playlist and to the service's playlist, which may be the
     * same object after reconciliation, and stored under PLAYLIST_MODE in the shared preferences;
     * commit writes synchronously. A toast is shown only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Also update the audio service's copy of the playlist.
        Playlist srvPlaylist = null;
        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        }
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = shuffleMode;
        }
        // Change shuffle mode
        SharedPreferences prefs = getPrefs();
        // getPrefs is a named preferences file, distinct from the activity-private preferences
        // used for the scroll position.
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
	 * Same pattern as setShuffleMode, except the service is updated through its setter rather than
	 * through its playlist, and the key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Change repeat mode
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

    // Passes the loaded playlist to the audio service, keeping the current track when the
    // service already plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service already holds a playlist,
        // the new list is first checked against it; in the receivers this activity's playlist was
        // just set to the new list, so the equality test compares against it.
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                // Playlist.prepare runs before any comparison between the two lists.
                Playlist.prepare();
                // When the service list is not equal to the activity's list but is the same
                // playlist by identity, the track the service is on is carried over; a different
                // playlist makes the method return so the service keeps its own list.
                if (!srvPlaylist.isEqualTo((Object) playlist)) {
                    if (!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if it points at the item the
                    // service reports as current. Otherwise the item is searched in the new list
                    // by equality, then by URI. Example: the service plays item X at index 4 but
                    // its list's index is stale; X is found at index 4 of the new list, and that
                    // index is set.
                    int currentIndex = srvPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(srvPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's player state lets the list rows show the right play or
                // pause state for the carried-over track.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives the new list at this point, whether or not it held one
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Needs the cache service bound and a non-empty name; the path comes from the service and
     * existence is checked on the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Autoplay starts only while
     * the service is stopped, or is paused on a different playlist, so a track that is already
     * playing is never interrupted. The requested index is consumed either way.
     */
    private void setupAdapter() {
        // The adapter is created on the first call and only given the new playlist afterwards,
        // which keeps the RecyclerView's adapter instance stable across reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225607));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the previous scroll position in the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The first fully visible row saved by savePreferences is restored, so a reload keeps the
        // user's place; with no saved value the list scrolls to row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a service. During onCreate the service is not bound
        // yet, so the request waits for onServiceConnected, which checks the same fields.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid item, not a live
     * stream, and phone capability for the ringtone type only. Each failure shows a long toast
     * naming the sound type. On success SetRingtoneService receives the item, the playlist folder
     * and the type; its replies go to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for anything else; the callers here pass only those three constants.
     */
    private String getTypeName(int type) {
        int id = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, since the intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.action.SAVE", null,
                this, Radio225607_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio225607_playlist.json");
        Radio225607_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on every pause. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, which is stored as 0. Player state and current track are saved only when a playlist
     * exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Save the position in the list in a preference so the previous position will be
            // restored later.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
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
        }
    }

    /**
     * The local index is set first so the list highlight moves even if playback cannot start. The
     * item comes from the adapter, and playback starts only when both the item and the service
     * exist. The service gets the playlist and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, so it is expected to be non-null by the time any
        // track can be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Pass the playlist to the service to allow it to show the title.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next refreshPlaybackUi rewrite the title for the new
            // track.
            titleView = null;
            // When not bound, the same play intent is used to bind and the method returns;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the interface.
            refreshPlaybackUi();
        }
    }

    /**
     * Builds the share text from title, metadata and URL. Example: title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)", and a remote item then gets a space and its URI
     * appended. Without a title the URI alone is used; with neither, the result is listening_to
     * with an empty argument, which the share handler detects.
     */
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                what = title;
                // Add artist/album info if present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined with ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    what += " (";
                    if (hasAlbum) {
                        what += album;
                        if (hasArtist) {
                            what += ", " + artist;
                        }
                        if (hasYear) {
                            what += ", " + year;
                        }
                    } else if (hasArtist) {
                        what += artist;
                        if (hasYear) {
                            what += ", " + year;
                        }
                    } else if (hasYear) {
                        what += year;
                    }
                    what += ")";
                }

                // Add URL if present.
                if (item.isRemote()) {
                    // The space separator is added only when there is already text before the URL.
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += item.uri;
                }
            } else {
                // An item without a title falls back to its URI; with no URI either, "what" stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    what = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }
	
    /**
     * statusText is updated before the view lookup, so the text survives in saved state even when
     * the title view does not exist.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
	
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }
	
    /**
     * A color of -1 means "take the text color of the toolbar theme"; if the theme attribute
     * resolves to 0, baseColor keeps its previous value. derivedColor is then computed as a tint
     * of baseColor, and the play, pause and stop icons are tinted with SRC_IN while the title and
     * time texts get baseColor.
     */
    private void applyToolbarColor(int color) {
        // Set the colors for the controls.
        // Check the base color
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }
        // Set the derived color based on the base color
        derivedColor = baseColor;
        // derivedColor starts as baseColor and is replaced only when the toolbar theme attribute
        // resolves.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            derivedColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), baseColor);
        }
        // Set the controls to the appropriate colors.
        int iconTintColor = baseColor;
        // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Other controls
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings; getPreferences(MODE_PRIVATE) is
     * a separate file for the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472735.AudioActivity", Context.MODE_PRIVATE);
    }
	
    /**
     * Background pass that reconciles cache entries with files on disk and with the player's
     * state, then refreshes the list if anything changed. owner must be set before execute because
     * every step reads through it. With a service bound it also resumes queued downloads and
     * corrects stale playing states; without one it only reconciles flags and files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference to the activity; the task reads its playlist, services and recyclerView
         * directly.
         */
        Radio225607 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            boolean needsRefresh = false;
            // Without a playlist or a cache service nothing is checked and the result is false, so
            // onPostExecute does not refresh.
            if (list != null && owner.cacheService != null) {
                boolean allowCaching = NetworkState.isAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                // allowCaching comes from network availability; when it is false every flagged
                // item is unflagged below, because the file check is skipped.
                if (owner.audioService != null) {
                    // Determine the track that is loaded in the audio service.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is still computed against an
                    // empty item, but it is only used together with samePlaylist, so no item is
                    // treated as the current track.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is tested on every iteration so the cancel issued in onStop
                    // stops the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Refresh the item's state according to the items in the cache service.
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // An item flagged as cached whose file is missing, or whose check
                                // was skipped because caching is not allowed, is unflagged.
                                if (cacheItem.cached) {
                                    // Unflag the item if its file is not available.
                                    boolean isCached = (allowCaching && owner.cachedFileExists(cacheItem.fileName));
                                    if (!isCached) {
                                        owner.cacheService.setItemFlag(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (allowCaching && owner.cachedFileExists(cacheItem.fileName));
                                    if (isCached) {
                                        // The file already exists as cached, so make sure the item
                                        // remains flagged.
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        // The file was not found so set the item to no file.
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // A QUEUED item resumes downloading only when downloads are
                                // allowed and the item is downloadable and not live.
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    // The item is in the queue.  Resume download now if possible.
                                    // Live streams cannot be played offline so skip downloading.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // The player must have been interrupted while the item was still
                                    // playing, so reset the state to indicate it is stopped.
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused; in any other
                            // state continue leaves its entry as it is.
                            if (samePlaylist && isCurrent) {
                                // This item corresponds to the track that is loaded in the audio service.
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemState(url, newState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Refresh the cache status from the file system.
                    int count = owner.playlist.size();
                    // Same file reconciliation as the branch above, without the player-state and
                    // download steps.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (allowCaching && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(url, false);
                                } else {
                                    // An unflagged entry matters only when it is DOWNLOADED;
                                    // anything else is skipped without marking a refresh.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask type returns Object.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is refreshed only when the task was not cancelled, something changed and
            // the list view still exists.
            Boolean needsRefresh = (Boolean) result;
            // If a refresh is required, enqueue it.
            if (!isCancelled() && needsRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
    protected void onStart() {
        // The player type is read again on every start, so a preference change made elsewhere
        // applies when the screen returns.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceBound && !serviceBinding) {
            // Binds with a START action and player type 3; the flag is set before binding so a
            // quick second start does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472735.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // clears the fields after unregistering, so the receivers are registered once per
            // start. broadcastManager is set in onCreate, which runs before onStart.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register a receiver for the save and load completed messages to
            // pass in the playlist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Fills the controls from a service reference kept from an earlier binding; before the
        // first connection it returns at once.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved before the activity leaves the foreground, unless the
        // manager reports a save already running.
        super.onStop();
        // Make sure the playlist is saved before it is unloaded from this activity,
        // unless a save is already in progress.
        if (playlistExpandable && !Radio225607_PlaylistManager.isSaving(this)) {
            // savePlaylistState hands the current playlist to the manager and starts the SAVE
            // action.
            savePlaylistState();
        }

        // Cancelling the cache task makes its loop stop and its onPostExecute skip the refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a binding still in progress; both flags are cleared so onStart
            // binds again.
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

        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        // The cached views are dropped so they are looked up again after a restart, and a null
        // titleView lets refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;
		
        // Removes the spinner from the refresh item and drops any deferred spinner request.
        stopRefreshProgress();
    }

    /**
     * Seeds the manager with a fresh playlist built from the expander settings, then sends EXPAND
     * with the resource array ids and asks the manager to save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio225607_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio225607/radio_playlist_472735_260045_225607";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The seed playlist travels through the manager's static holder; the intent carries only
        // resource ids and the file name.
        Radio225607_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio225607_track_files);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio225607_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio225607_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio225607_track_types);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio225607_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Setting a null action view restores the normal refresh icon.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * When the options menu is not created yet the request is deferred, and onCreateOptionsMenu
     * starts the spinner once refreshItem exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true; /* action will be called later */
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the onRestart event.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are reconsidered on restart: after an EXPANDED status the list
        // is expanded again, after SAVED it is reloaded with a 24-hour maximum age (86400000 ms),
        // and any other status leaves the current list alone.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand again or reload the playlist depending on the manager's status.
            PlaylistStatus status = Radio225607_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    /**
     * Handles the onCreate event to initially create the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in order: views, restored state, launch extras, then the playlist source, then
        // ads and colors. The playlist step needs recyclerView and the restored fields, so it must
        // come after them.
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio225607_activity_title);

        // Load the controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is chosen at runtime through the stub; NO_ID as inflated id leaves
        // the inflated root with its own id from the layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The control buttons are looked up and wired to onClick once the stub has been inflated;
        // buttons missing from the layout are skipped.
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

        // recyclerView is used without a null check here and in playTrack, so the layout must
        // contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This setting improves performance by indicating that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appColor stays -1 until this point; it is used later as an argument when the app name is
        // fetched for share text.
        if (appColor == -1) {
            appColor = AppInfo.getAccentColor(this);
        }

        boolean showInfo;

        // Restore the track info state saved before the activity was recreated.
        if (savedInstanceState != null) {
            // A pending fetch forces showInfo true even when the dialog itself was not showing,
            // which makes the playlist load below use a maximum age of 0.
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfo != null) {
                showInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // The spinner and refresh-entry state are restored so onCreateOptionsMenu rebuilds the
            // same menu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showInfo = false;
        }

        // Launch extras are read only on a fresh start; after recreation autoPlayTrackIndex stays
        // -1 so the track is not started a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not busy, the playlist source is decided here. An expandable playlist
        // is loaded through the manager, with a 24-hour maximum age unless track info was showing
        // or pending, in which case 0 is passed.
        if (!Radio225607_PlaylistManager.isLoading(this)) {
            // The playlist was not loaded by the service so it may be loaded locally.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio225607_track_types, R.array.Radio225607_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                startLoadPlaylist(!showingTrackInfo && !showInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the track resource arrays,
                // using the default shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio225607/radio_playlist_472735_260045_225607";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio225607_track_files, R.array.Radio225607_track_titles,
                        R.array.Radio225607_track_descriptions, R.array.Radio225607_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getDefaultShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // The service is not bound yet at this point, so setupAdapter only installs the
                // list and restores the scroll position; autoplay waits for onServiceConnected.
                setupAdapter();
            }
        } else {
            // While the manager is already loading, expandability is recomputed only on a fresh
            // start, since after recreation it was restored from the saved state; a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio225607_track_types, R.array.Radio225607_track_files);
            }
            if (Radio225607_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color of the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
        // they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // infoView is kept in a field because onPrepareDialog and onSaveInstanceState read
                // the text views and the scroll position from it.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not ask the recreated activity to reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog getting = new ProgressDialog(this);
                getting.setMessage(getString(R.string.getting_track_info));
                getting.setIndeterminate(true);
                // Cancelling the wait dialog stops the fetch, clears the pending item and removes
                // the dialog, so the next request creates and prepares a new one.
                getting.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The user selected the button to cancel, so cancel the task and exit.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return getting;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Scroll offset of the info dialog; it is saved across recreation and applied after the
     * description text is laid out.
     */
    int infoScrollY;
    private View infoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call, so the info dialog is refilled and the
        // waiting dialog starts a new fetch each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Five sections follow the same rule: heading, divider and text are visible only
                // when the value is non-empty. Example: an empty infoArtist hides all three artist
                // views, while the title always shows and falls back to track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    // Set current values.
                    TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((infoTitle != null && infoTitle.length() > 0)
                                ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View hd = infoView.findViewById(R.id.artist_heading);
                    View ln = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (hd != null) hd.setVisibility(View.VISIBLE);
                        if (ln != null) ln.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hd != null) hd.setVisibility(View.GONE);
                        if (ln != null) ln.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hd = infoView.findViewById(R.id.album_heading);
                    ln = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (hd != null) hd.setVisibility(View.VISIBLE);
                        if (ln != null) ln.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hd != null) hd.setVisibility(View.GONE);
                        if (ln != null) ln.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hd = infoView.findViewById(R.id.year_heading);
                    ln = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (hd != null) hd.setVisibility(View.VISIBLE);
                        if (ln != null) ln.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hd != null) hd.setVisibility(View.GONE);
                        if (ln != null) ln.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hd = infoView.findViewById(R.id.shoutcast_heading);
                    ln = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (hd != null) hd.setVisibility(View.VISIBLE);
                        if (ln != null) ln.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hd != null) hd.setVisibility(View.GONE);
                        if (ln != null) ln.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hd = infoView.findViewById(R.id.description_heading);
                    ln = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (hd != null) hd.setVisibility(View.VISIBLE);
                        if (ln != null) ln.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling at once could be clamped to the old content
                            // height.
                            final ScrollView sv = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hd != null) hd.setVisibility(View.GONE);
                        if (ln != null) ln.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The fetch is chosen by item kind: live streams get a SHOUTcast query, assets are
                // read through AssetInfoTask, and everything else goes through StreamMetadataTask.
                // Each task reports back through a callback that holds this activity and the item.
                final AudioItem info = pendingInfo;
                if (info != null) {
                    if (info.type.isLive()) {
                        // It is a live stream so get the SHOUTcast info instead.
                        if (isNewBadHtml(info.uri)) {
                            // A stream URI equal to lastBadHtml skips the network query and goes
                            // straight to showTrackInfo with empty stats.
                            pendingInfo = info;
                            FileNameCallback streamInfoCallback = new FileNameCallback(this, info);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{info.uri});
                            return;
                        }
                        showTrackInfo(info, StreamStats.empty());
                        return;
                    }
                    // It is not a live stream so get the track info from the file data.
                    pendingInfo = info;
                    Radio225607TrackInfoListener fileInfoCallback = new Radio225607TrackInfoListener(this, info);
                    // Asset paths are joined with the playlist folder: folder "radio" and URI
                    // "a.mp3" open "radio/a.mp3", while a null or empty folder opens "a.mp3".
                    if (info.isAsset()) {
                        // Get the info from the asset file.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = info.uri;
                            String fileFolder = playlist != null ? playlist.folder : null;
                            String path = fileFolder != null && !"".equals(fileFolder) ? fileFolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // reset task is posted, so the wait dialog is handled on a later pass
                            // rather than inside this prepare call.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfo = null;
                            if (handler != null) {
                                handler.post(new ResetTrackInfoTask(this, info));
                            }
                            return;
                        }
                    }
                    // The track is streamed so get its info from the stream metadata.
                    StreamMetadataTask metadataTask = new StreamMetadataTask(fileInfoCallback);
                    // infoTask is stored so onDestroy and the wait dialog's cancel can stop the
                    // fetch.
                    infoTask = metadataTask;
                    metadataTask.execute(new String[]{info.uri});
                    return;
                }
                // The pending item has been cleared by a rotation or other event.
                if (handler != null) {
                    // The dialog is removed on a later pass of the main loop, after this prepare
                    // call has finished.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // The list position and player state are stored on every pause so setupAdapter can restore
        // the position later.
        savePreferences();
        retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here match the ones read back in onCreate; pendingInfo is stored only when
		// a fetch is in progress.
		super.onSaveInstanceState(outState);
        if (pendingInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfo);
        }
		outState.putString("LastBad7Html", lastBadHtml);

        // Always record the state of the dialog and info.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known infoScrollY is not written.
        if (showingTrackInfo && infoView != null) {
            View scrollview = infoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                infoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True while the track info dialog is meant to be visible; it is saved so the dialog state
     * survives recreation.
     */
    boolean showingTrackInfo;

    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * The track-info helpers call this when their result arrives: the fetch is over, as in
     * showTrackInfo, so a recreated activity does not restart it.
     */
    void finishTrackInfoRequest() {
        // Clears the same two fields as showTrackInfo, without touching dialogs or the info
        // fields.
        infoTask = null;
        pendingInfo = null;
    }

    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // The fetch state is cleared on the calling thread; the dialog work is posted to the
        // handler, so it runs on the main thread after the current call returns.
        infoTask = null;
        pendingInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Never allow the wait dialog to remain.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Stats are compared by identity with the empty sentinel, so only real results
                    // build the SHOUTcast block.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line,
                        // for example "Station", an empty line, then "Artist - Song".
                        if (stats.getSongTitle().length() > 0) {
                            infoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // The SHOUTcast block lists online status (from a non-zero status field),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        infoTitle = item.title;
                        shoutcast = "";
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections for every item shown through this method.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }});
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource file.
        MenuInflater inflater = getMenuInflater();
        // The share item is forced into the action bar with its icon when shareMenuVisible;
        // otherwise it is removed from the menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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

        // The refresh entry survives only when refreshPending; a deferred spinner request is
        // started now that refreshItem exists.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		// Menu creation finishes in the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one used by requestWriteSettingsPermission. With access granted, the
		// stored request resumes through setSoundWithPermission, which may now ask for storage
		// permission; without it the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.requestCode != -1 && pendingPosition != -1) {
					setSoundWithPermission(this.requestCode, pendingPosition);
				}
			} else {
				this.requestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The index in the list is passed as the menu item id and the action as the group id.
        int id = item.getItemId();
        // The item id carries the list index and the group id the action. An id of -1 is passed to
        // the super implementation; any other id returns true at the end, even when the action did
        // not run.
        if (id != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track info entry; every other group is dispatched by the switch, and
            // groups it does not list go to the super implementation.
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 set a sound only when their feature flag is on. Without
                    // write-settings access the user is first sent to the settings screen; with
                    // it, setSoundWithPermission handles the storage permission.
                    case 1:  // Ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                            return true;
                        }
                        break;
                    case 2:  // Notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                            return true;
                        }
                        break;
                    case 3:  // Alarm sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                            return true;
                        }
                        break;
                    case 4:  // Share
                        if (shareContextEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(id);
                                if (item2 != null) {
                                    String currentContent = describeItem(item2);  // never returns null.
                                    // describeItem returns listening_to with an empty argument
                                    // when the item has neither title nor URI; the app name is
                                    // used in that case.
                                    if (currentContent.equals(getString(R.string.listening_to, ""))) {
                                        currentContent = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, currentContent);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case 11:  // Download and play
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so intents that differ only in extras do not resolve to the same
                                // PendingIntent and overwrite each other's extras.
                                int playRequestId = IdGenerator.next();
                                String title = item1.title;
                                Intent playIntent = new Intent("net.mivorio.dev260045.app472735.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", id);
                                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio225607_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio225607_PlaylistManager.createLoadIntent(this,
                                        "Radio225607_playlist.json");
                                playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // The play intent is wrapped so the cache service can start
                                // playback once the download finishes; it carries the playlist id,
                                // the manager's action prefix and a pending load intent for the
                                // saved playlist file.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                                if (autoplayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with autoplay enabled starts the
                                // cache service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item1.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:  // Download file
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent without autoplay starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item1.uri);
                                    return true;
                                }
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:  // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:  // Play
                    case 15:
                        playTrack(id);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:  // Pause
                        // Pause and stop apply only when this playlist is active in the service
                        // and the chosen row is its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:  // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:  // Restart
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the track the service is on, playback is reset and its saved
                            // progress set to 0; for any other row only the saved progress is
                            // reset, which needs the cache service. The list is then refreshed.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:  // Delete file
                        if (playlist != null) {
                            // A bound cache service removes the cached file directly; otherwise a
                            // DELETE intent starts the cache service.
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                // Remove the entry and the locally cached file.
                                if (cacheService != null) {
                                    cacheService.removeCachedFile(item1.uri);
                                    return true;
                                }
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app472735.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    item2.type.isLive();
                    pendingInfo = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
		return super.onContextItemSelected(item);
	}

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it does not report back to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setSoundWithPermission; empty result
        // arrays mean the request was cancelled. The pending request is cleared on every path,
        // including codes handled by the super implementation.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
				// Process in the super implementation if this one does not need it.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        this.requestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity knows it is handing over state for a configuration change.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the content ad layout when the delayed ad load fires.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here, and the shuffle items, which do not set retval, are also passed
		// to the super implementation.
		boolean retval = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // With a current track in the service, the share text uses its now-playing text
                // unless that text is empty or equals no_track, and a remote item's URI is
                // appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        // If the service has a track name use it.
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    // Append the remote URL if available.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // If neither source gave text, the share falls back to "listening to" with the app
                // name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retval = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the reloaded list returns to
                // the same row.
                savePreferences();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            case R.id.stop:
                // Stop from the menu is sent to the service only when it is known; the item counts
                // as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retval = true;
                break;
            default:
                break;
		}
		if (retval == false) {
			// Call the super implementation to avoid repeating it here.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
	
	@Override
	protected void setContentView() {
        // This screen uses the shared audio_main layout; the controls are added later through the
        // stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none is available, so the controls keep their background; the text
        // color is applied in either case.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * This function is called when the playlist in this activity receives an
     * onItemClick event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * This function is called when the playlist in this activity receives an
     * onCreateContextMenu event.  The parameter is the index of the list item that
     * was selected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // Each entry uses the list index as item id and the same group ids that
            // onContextItemSelected dispatches on; track info is offered only when the item itself
            // exists.
            AudioItem currentItem = playlist.getItem(itemIndex);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add a menu item to set the ringtone if capable
            if (ringtoneEnabled && isPhoneCapable()) {
                // The ringtone entry also requires a phone-capable device, matching the check in
                // setRingtoneFromItem.
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Started when this list is paused and stopped on Preparing, Stopped or Playing, where the
     * time is then forced visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Blink the text on and off.
            if (timeView != null) {
                // The label uses INVISIBLE rather than GONE, so the layout does not shift while it
                // blinks.
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seekbar and time text once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself every 1000 ms only while the service is playing, so it
            // stops by itself on pause or stop.
            if (audioService != null) {
                // seekBar is looked up only when a Stopped state arrives and is cleared in onStop;
                // until then only the time text ticks, using the time view's queue.
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // A position of -1 still moves the seek bar to -1 while the text shows 0:00.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Same update without a seek bar; timeView was just looked up by setTimeText.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * This BroadcastReceiver object is registered in the onStart method and
     * unregistered in the onStop method.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For LOADED and EXPANDED, changeServicePlaylist is computed before the playlist field
            // is replaced, so it compares the service against the old list; a service with no
            // playlist also qualifies.
            if ("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Assign the manager's playlist to the service if the service has none or the same one.
                boolean changeServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getDefaultShuffleMode is read before the field is replaced, so the old list's
                // shuffle mode carries over to the new one, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist mgrPlaylist = Radio225607_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is synced before the adapter is set up, so the current
                    // index copied from the service is already in place when the rows are drawn.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // Only a loaded list is saved again here; an expanded list is saved by the
                    // manager itself because expandPlaylist asks it to.
                    savePlaylistState();
                    if (changeServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blinking starts at once when the loaded list is active and paused, since no
                    // state broadcast may follow.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded so expand it again.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded list, without saving or refreshing the
                // controls; the spinner from expandPlaylist is stopped even when the manager has
                // no playlist.
                boolean changeServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist mgrPlaylist = Radio225607_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (changeServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (!"net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472735.Radio225607.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only errors are handled further; a saved notice falls through this test and is
                // ignored.
                String s = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error affects the UI, by stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This BroadcastReceiver object is registered in the onStart method and
     * unregistered in the onStop method.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No feedback is shown when the ringtone is set or fails.
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;

    /**
     * This BroadcastReceiver object is registered in the onStart method and
     * unregistered in the onStop method.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls only follow the
            // service while it plays this list.
            if (!isPlaylistActive()) {
                // Only handle messages for this playlist.
                return;
            }
            // Each state updates the buttons, the blink and the time; the adapter is notified
            // afterwards so the row highlight follows the state.
            if ("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED".equals(action)) {
                // Change play/pause button image and show/hide the blinking time.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // progress to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            // Display the title as it changes.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and time, shows play, stops the blink and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Reset the progress to show that the player is stopped.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // refreshPlaybackUi restarts the once-a-second tick for the new position.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A full data set change is used because several rows can change their highlight
                // at once.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar to the new position.
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing; the seek bar
                    // moves only when it has been looked up.
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormat.format(progress));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title to reflect any changes in the displayed track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, any new
                // text blanks the title unless it currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);

            } else if (!"net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the current list to the service and starts the play action at the list's
            // current index, or index 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pass the playlist to the service to allow it to show the title and serve
                    // shuffle and repeat modes.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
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
                // Previous and next go to the service only when it plays this list; otherwise only
                // the local current index moves and the list is redrawn, leaving other playback
                // running.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Handle the activity locally without disturbing the playing track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio225607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Handle the activity locally without disturbing the playing track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio225607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved current
                // mode, with a toast for the new state.
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
}
