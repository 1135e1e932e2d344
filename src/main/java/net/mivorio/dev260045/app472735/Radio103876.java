/*
 * Shows a radio playlist as a list and drives a bound AudioService by sending it start-service
 * intents for play, pause, stop, next and previous. onCreate either builds the playlist straight
 * from resource arrays or asks Radio103876_PlaylistManager to load, expand or save it as JSON. The
 * manager answers with local broadcasts that PlaylistManagerReceiver turns into a new `playlist`,
 * which is then reconciled with the service's own playlist. onStart binds the service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * `audioService` and the cached views are only dependable between those calls. The item context
 * menu adds track-info dialogs, ringtone setting with permission round trips, sharing and cache
 * actions.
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

public class Radio103876 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask syncTask;
    private int toolbarColor;
    /**
     * Starting text and tint colours, kept until applyToolbarColors replaces them with values from
     * the toolbar theme or from the swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * -1 means not yet chosen. onCreate fills it from AppInfo.getAccentColor, and the value is
     * passed to AppInfo.getAppName when a share message falls back to the app name.
     */
    int themeColor = -1;
    /**
     * When true, the first track is played once both the playlist and the service exist. onCreate
     * resets it to false, and refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retaining;
    /**
     * True when startRefreshSpinner ran before the refresh menu item existed. onCreateOptionsMenu
     * then starts the spinner itself. The flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable in onCreate
     * and is saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that must be expanded. That routes loading
     * through the playlist manager and makes onStop and onRestart save or reload the JSON file.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request code and playlist index carried across the asynchronous permission or settings round
     * trip. Every finishing, declining or cancelling path sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrack = -1;

    /**
     * Views looked up lazily by id and cached. onStop and playTrack set some of them back to null
     * so that the next lookup, or refreshPlaybackState, writes them again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Feature switches for the context menu. Nothing in this class assigns them after
     * initialisation, so as written only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;

    private AudioCacheController cacheHolder;
    /**
     * True from the moment a bind is requested until onStop. It stops onStart from binding twice
     * before the connection arrives, and it tells onStop to unbind even when onServiceConnected
     * never ran.
     */
    private boolean serviceStarting = false;
    /**
     * A single Toast is reused so that rapid messages replace each other's text instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * These three codes serve both as the requestPermissions request code and as the
     * pendingRequestType value. onRequestPermissionsResult and runStorageAction map each one back
     * to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Null or empty text is ignored. Otherwise the shared Toast is created once with empty text,
     * then given the new text and shown.
     */
    private void showToast(String text) {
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

    private MenuItem refreshItem;

    private String statusText;

    /**
     * Stores the text in statusText even when the view cannot be found yet, so onSaveInstanceState
     * can carry it over and onCreate can reapply it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(final String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The pause button shows only when `playing` is true and the service holds this same playlist.
     * Otherwise the play button shows. For example, if the service is playing a different
     * playlist, play stays visible even though `playing` is true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Resolves the text colour, then recolours the play, pause and stop icons and both text views.
     * An argument of -1 means the colour is read from the toolbar_theme attribute. If that
     * attribute resolves to 0, textColor keeps its previous value. tintColor starts as textColor
     * and is refined from the same theme when it exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, id));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, id), textColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display rotation recorded in onCreate. It stays -1 when no default display is available.
     */
    private int rotation = -1;

    /**
     * Only the first grant result is checked, because each request asks for the single storage
     * permission. The pending track is used with the ringtone type that matches the request code.
     * Unknown codes go to the superclass, and the pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /**
     * Records the request first so that the asynchronous callbacks can find the track. With the
     * permission already granted it acts at once and clears the pending state. Without it, it
     * either explains first in a confirm dialog or asks the system directly, and the result comes
     * back through onRequestPermissionsResult under the same code.
     */
    private void runStorageAction(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingTrack = track;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale path defers the system request until the user confirms. The
                // listener reads pendingRequestType when it fires, which is the value stored just
                // above.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio103876.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                                                , pendingRequestType
                                        );
                                        break;
                                    // The negative button and any other id both drop the pending
                                    // request, so a later grant cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrack = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType
                );
            }
        } else {
            // Permission is already held, so the request code is translated straight into the
            // matching ringtone type. Codes other than the three listed do nothing apart from
            // clearing the pending state.
            switch (requestType) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Gives the label used in the error toasts. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has a
     * phone radio. The first failed check shows a long toast. When all pass, the item, the
     * playlist folder and the type are handed to SetRingtoneService, which does the actual work.
     */
    private void setRingtone(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Only the ringtone type is refused on devices without telephony.
                        // Notification and alarm sounds go through.
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Applies the mode both to the activity's playlist and to the service's playlist, which may be
     * a separate instance. It then stores the enum name under PLAYLIST_MODE in the shared audio
     * preferences. commit writes synchronously. A toast appears only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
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
     * Goes through audioService.setRepeatMode, not direct field access on the service's playlist,
     * and then updates the local copy. The enum name is stored under REPEAT_MODE next to the
     * shuffle setting.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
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
     * Puts the progress action view on the refresh item. If the menu has not been created yet, it
     * only sets refreshSpinning so that onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the action view and clears the deferred flag, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use, and later only swaps its playlist. It scrolls to the row
     * saved by savePlaylistState. It then handles a pending auto-play, but only starts playback
     * when the service is stopped, or paused on a different list. That way a paused track of this
     * same playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio103876
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack is 2 and the service is paused on this same list. Nothing
            // plays, yet autoPlayTrack is still reset to -1 below, so the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist. Otherwise onServiceConnected
            // still gets a chance to act on it.
            autoPlayFirst = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service already holds a list that
     * differs from the activity's list and is not the same list as the new one, the service is
     * left alone. Otherwise the service's current track and player state are carried into the new
     * copy before setPlaylist. Playlist.prepare() runs before the comparisons.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new copy
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    // The index is trusted only when it points at the item the service reports as
                    // current. Otherwise the item is searched in the new list, first by identity
                    // and then by uri. Example: the service's index is 4, but row 4 is another
                    // item and the current item now sits at 2, so index 2 is chosen.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            existingPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())
                       ) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // 3 is the same player type the activity sends as the PLAYER_TYPE extra when binding
            // and playing. Every hand-over of a playlist to the service in this class sets it.
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED adopts the manager's playlist, syncs it
     * with the service and saves it. NOT_LOADED starts an expansion. EXPANDED adopts the result
     * and stops the spinner. ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced. It is true when the service holds no
                // playlist or holds the same list as the activity's old copy, so the new copy
                // replaces it in the service.
                boolean markedForPlay = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        markedForPlay = true;
                    }
                }

                // Every loaded copy gets repeat OFF and the shuffle mode currently in effect, read
                // through getShuffleMode while the old playlist is still in place.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistCopy = Radio103876_PlaylistManager.getCurrentPlaylist();

                if (playlistCopy != null) {
                    playlist = playlistCopy;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The copy is saved again with the modes just applied.
                    savePlaylist();
                    if (markedForPlay) {
                        // markedForPlay can only be true when audioService was non-null above, so
                        // this dereference follows that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Blink the time display while paused
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays.
                // EXPANDED arrives later.
                startPlaylistExpand();
            } else if ("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean markedForPlay = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        markedForPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistCopy = Radio103876_PlaylistManager.getCurrentPlaylist();

                if (playlistCopy != null) {
                    playlist = playlistCopy;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (markedForPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is turned back into the enum. A name that is not a
                    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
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
     * Publishes an empty playlist skeleton (folder, automatic expansion, current shuffle, repeat
     * off, class name as id) through the manager's static setter. It then asks the manager to fill
     * it from the four resource arrays and save the result to the JSON file. The EXPANDED or ERROR
     * broadcast later stops the spinner started here.
     */
    private void startPlaylistExpand() {
        Context context = getApplicationContext();

        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.EXPAND", null, context, Radio103876_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio103876/radio_playlist_472735_260045_103876";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The skeleton is published before the intent is sent, because the intent itself carries
        // only resource ids and the file name.
        Radio103876_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", R.array.Radio103876_track_files);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio103876_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio103876_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio103876_track_types);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103876_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist travels through the manager's static slot, not through the intent, so it is set
     * right before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.SAVE", null, this, Radio103876_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103876_playlist.json");
        Radio103876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and is passed on unchanged. onCreate uses 86400000, which is 24
     * hours, or 0 when a track-info dialog is being restored.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.action.LOAD", null, this, Radio103876_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", "Radio103876_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio103876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * One helper shared by all instances of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores track-info and
     * refresh state, and then decides where the playlist comes from. If the manager is idle, an
     * expandable playlist is loaded from its JSON file and a plain one is built from the resource
     * arrays. If the manager is busy, its broadcasts will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio103876_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which makes the inflated root keep the id given in its own layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean expandedCoverFlow = false;

        // expandedCoverFlow becomes true when a track-info dialog was showing or a fetch was
        // pending. In that case the load below asks for a maxAge of 0 instead of a day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            expandedCoverFlow = showingTrackInfo;
            lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                expandedCoverFlow = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Auto-play comes from the launching intent only on first creation. A recreated activity
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is idle, so this activity must obtain the playlist itself, either through a
        // JSON load or directly from the resource arrays.
        if (!Radio103876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio103876_track_types,
                    R.array.Radio103876_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || expandedCoverFlow) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that does not need expansion is built synchronously from the four
                // resource arrays and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio103876/radio_playlist_472735_260045_103876";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Radio103876_track_files,
                        R.array.Radio103876_track_titles,
                        R.array.Radio103876_track_descriptions,
                        R.array.Radio103876_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // When recreating, the restored playlistExpandable and needRefresh values are kept
            // instead of being recomputed.
            if (savedInstanceState == null) {
                // Only checked when there is no saved state
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio103876_track_types,
                        R.array.Radio103876_track_files
                );
                needRefresh = playlistExpandable;
            }
            // An expansion already running in the manager gets its spinner back after recreation.
            if (Radio103876_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Saves the track-info dialog contents, any pending fetch item and the refresh flags. The
     * scroll offset is read from the live dialog only while the dialog is showing. onCreate reads
     * all of these back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_HTML, lastHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Updates the time text, and the seek bar if one is cached, from the service position. It
     * posts itself again one second later while the service is playing, and stops rescheduling
     * once playback stops. A position of -1 is shown as 0:00.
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
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the service holds this playlist. The title is rewritten only when
     * titleView was cleared, which happens after onStop or playTrack. Removing earlier callbacks
     * before posting keeps a single progressUpdater chain running.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * On connect, takes the service from the binder and syncs playlists. An empty service gets the
     * activity's list. If the service already holds the same list, the activity adopts the
     * service's instance so both share one current index and state. Any pending auto-play then
     * starts without the stopped-or-paused check used in refreshPlaylistView.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blink the time display while paused
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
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

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect, selects the shared cache file and requests this screen's cache data. A
     * disconnect clears the bound flag and the cache holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio103876_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each run of the blinker flips the time view between visible and invisible. Callers stop it
     * and force the view visible when playback resumes or stops.
     */
    private boolean timeBlink = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
                timeBlink = !timeBlink;
            }
        }
    });

    /**
     * Created when the activity is constructed, on the main thread, so posted runnables touch
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Can be reached from a background callback, so all view work is posted to the handler. It
     * forgets the finished fetch, builds the title from the item title plus the stream's song
     * title, and builds a status and listener summary from the stats. It then replaces the
     * progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Radio103876.TRACK_INFO_PROGRESS_DIALOG);

                            String shouts = "";
                            // The comparison with StreamStats.empty() is by reference, so only
                            // that very object counts as no stats.
                            if (stats != null && stats != StreamStats.empty()) {
                                String newLine = System.getProperty("line.separator");
                                if (stats.getSongTitle().length() > 0) {
                                    // Example: item title "Radio A" and song title "Tune" give
                                    // "Radio A", two line separators, then "Tune".
                                    trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                shouts = getString(
                                                (stats.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        )
                                        + newLine
                                        + getString(
                                                R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners
                                        )
                                        + newLine
                                        + getString(
                                                R.string.metadata_peak_listeners,
                                                stats.peakListeners
                                        )
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, stats.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shouts;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(Radio103876.TRACK_INFO_DIALOG);
                            hasNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Forgets the finished fetch, as `showTrackInfo` does, before a track-info helper fills the
     * dialog.
     */
    void prepareTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * True when the key is non-null and differs from lastHtml. Example: lastHtml is null and key
     * is "x", which gives true. A null key always gives false.
     */
    private boolean hasNewHtml(String key) {
        return key != null && !key.equals(lastHtml);
    }


    /**
     * Asks for confirmation and then opens the system write-settings screen for this package. The
     * answer arrives in onActivityResult under REQUEST_SETTINGS, with the pending type and track
     * kept in the fields until then.
     */
    private void requestWriteSettings(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                intent.setData(
                                        Uri.parse(
                                                "package:"
                                                + "net.mivorio.dev260045.app472735"
                                        )
                                );
                                Radio103876.this.startActivityForResult(
                                        intent,
                                        REQUEST_SETTINGS
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrack = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so only API 23 and
     * later check at runtime.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Back from the settings screen, settings access is checked again. If it is granted and a
     * request is pending, the flow continues with the storage permission step for the same track.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1) {
                    if (pendingTrack != -1) {
                        runStorageAction(pendingRequestType, pendingTrack);
                    }
                }
            } else {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id. Back or a
     * touch outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. Its scroll position is read in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose details are being fetched, together with the running fetch task. The progress
     * dialog's cancel and onDestroy cancel infoTask.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * volatile, so a value written on another thread is seen by the UI thread.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is meant to be open. It is saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * For the info dialog, sets the title and hides each of the artist, album, year, stream and
     * description sections whose text is empty. For the progress dialog, starts the fetch that
     * matches the pending item. Because this runs every time the dialog is shown, each showing
     * starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout, when the
                            // description's height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live items use StreamInfoTask on the uri unless hasNewHtml is false, in which case
            // info is shown at once with empty stats. Bundled assets are read through an asset
            // file descriptor. Any other uri goes to StreamMetadataTask.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask statsTask = new StreamInfoTask(new TrackStreamCallback(this, item));
                            infoTask = statsTask;
                            statsTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                // Example: uri "a.mp3" with folder
                                // "Radio103876/radio_playlist_472735_260045_103876" opens
                                // "Radio103876/radio_playlist_472735_260045_103876/a.mp3" from the
                                // assets. An empty folder leaves the uri as it is.
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(fd);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio103876ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // The progress dialog was shown with no pending item, for example after
                    // recreation without one, so an error runnable is posted.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Ids for the managed showDialog and removeDialog calls.
     */
    protected final static int TRACK_INFO_DIALOG = 2;
    protected final static int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The managed-dialog framework calls this once per id. removeDialog discards the instance so
     * that the next showDialog creates it again. OK and cancel on the info dialog clear
     * showingTrackInfo so it is no longer saved as open. Ids not handled here go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog while a fetch runs cancels the
                                // task with interruption, clears the pending item and discards the
                                // dialog.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * A running info fetch is cancelled so that its callback does not act on a destroyed activity.
     * audioService is dropped here, not on disconnect.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the scroll position and playlist state to this activity's preferences each time it
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retaining = false;
    }

    /**
     * Marks that a configuration change is retaining this instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds the audio service with a START intent and player type 3
     * (BIND_AUTO_CREATE creates the service if needed), and registers the three local receivers.
     * Each receiver is registered only while its field is null, and onStop clears the fields, so
     * repeated starts do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Either flag set means a bind is already in place or on its way.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app472735.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "net.mivorio.dev260045.app472735.extra.PLAYER_TYPE",
                    3
            );
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE
            );
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472735.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                    "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction(
                    "net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472735.Radio103876.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Only takes effect when the service is already connected. On a first start audioService
        // is still null and onServiceConnected does the refresh.
        refreshPlaybackState();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds, unregisters the receivers and stops the progress updates.
     * Clearing titleView and seekBar makes the next refreshPlaybackState rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio103876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
            timeView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch colour of -1 leaves the control-bar background alone. The text colour is always
     * passed on, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal = super.onPrepareOptionsMenu(menu);
        return retVal;
    }

    /**
     * Puts share in the action bar, or removes it. It keeps the refresh item only when needRefresh
     * is set, and restarts a deferred spinner. refreshItem stays null without a refresh action,
     * which makes startRefreshSpinner defer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same list as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSameList = false;
        if (audioService != null && playlist != null) {
            isSameList = playlist.isSameAs(audioService.getPlaylist());
        }
        return isSameList;
    }

    /**
     * Replaced in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the local copy first. If the adapter has the item and the service
     * is connected, it installs the playlist and sends a play intent with the index. If the
     * service is not bound, the same intent is used to bind it. When audioService is null, only
     * the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that refreshPlaybackState rewrites the title for the new track.
            titleView = null;
            if (!serviceBound) {
                this.serviceStarting = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio. Any other phone type counts as
     * having one.
     */
    private boolean hasCellularRadio() {
        boolean result = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // Assume to be true on failure
            result = true;
        }
        return result;
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected recovers the track
     * index from getItemId and picks the action from the group id. Invalid positions produce an
     * empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_MENU_GROUP_VIEW_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(
                        CONTEXT_MENU_GROUP_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_SET_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * The item id carries the track index, and the group id carries the action. Groups 11 to 19
     * cover download-and-play, download, cancel download, play, pause, stop, reset progress and
     * delete from cache. Actions that need the service or the cache check them first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog. onPrepareDialog then starts the matching
        // fetch.
        if (groupId == CONTEXT_MENU_GROUP_VIEW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        runStorageAction(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runStorageAction(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runStorageAction(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareMessage = formatTrackText(audioItem);
                            // The formatted text equals the bare template when the item had
                            // neither a title nor a uri. In that case the app name is shared
                            // instead.
                            if (shareMessage.equals(getString(R.string.listening_to, ""))) {
                                shareMessage = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor)
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
            // Builds a play PendingIntent for after the download, with the track index, player
            // type, playlist id, manager prefix, optional title and a nested PendingIntent that
            // reloads the JSON playlist. Each PendingIntent takes a fresh request code from
            // IdGenerator, so they do not match and replace each other.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "net.mivorio.dev260045.app472735.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                                "net.mivorio.dev260045.app472735.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio103876_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472735.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio103876_PlaylistManager.createLoadIntent(this, "Radio103876_playlist.json");
                        playIntent.putExtra(
                                "net.mivorio.dev260045.app472735.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent that
                            // carries the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY_INTENT", playPendingIntent);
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
                break;
            // Download only, without playback afterwards. It goes through the bound cache service
            // when available and through a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "net.mivorio.dev260045.app472735.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472735.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one, the case ends with the
            // catch-all true return.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // For the service's current track, playback is reset and its cached progress zeroed.
            // For any other row, only the cached progress is zeroed, and only with a bound cache.
            // The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the cached file through the bound service, or otherwise through a DELETE
            // intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "net.mivorio.dev260045.app472735.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        deleteIntent.putExtra("net.mivorio.dev260045.app472735.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch without acting still report the item as handled.
        return true;
    }

    /**
     * Returns "radio_event".
     */
    private static final String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the buttons, the blinking time, the seek bar and the title, then redraw the list. Position
     * and now-playing broadcasts update the time and the title. Error messages replace the title.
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
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // On stop, the seek bar and time reset to zero and the title is blanked
                        // unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // During preparation the title already shows the new track and the pause
                    // button appears, because updatePlayPauseButtons is called with true.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // The list is redrawn after every state change so that row indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    position = intent.getIntExtra("net.mivorio.dev260045.app472735.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev260045.app472735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app472735.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Bundle keys for the track-info state written in onSaveInstanceState and read in onCreate.
     */
    final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String KEY_LAST_HTML = "LastBad7Html";
    final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Play installs this playlist in the service and plays its current index, or 0 without a
     * playlist. Pause and stop go straight to the service. Previous and next go to the service
     * when it is playing this list, and otherwise only move the local index and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app472735.extra.TRACK_INDEX", position);
                    intent.putExtra(
                            "net.mivorio.dev260045.app472735.extra.PLAYER_TYPE",
                            3
                    );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getShuffleMode, so a missing playlist falls back to
                // the service's mode or SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    mode = playlist.repeatMode;
                }
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * Order of preference: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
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
     * Preferences file shared with other audio screens, which holds the PLAYLIST_MODE and
     * REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app472735.AudioActivity",
                MODE_PRIVATE
        );
    }

    /**
     * Share prefers the service's now-playing text plus the stream uri for remote items, even when
     * the service plays another list. Without a current service track it formats the activity's
     * current item. An empty result falls back to the app name. Refresh saves the scroll state and
     * starts a new expansion. Mode items change the shuffle or repeat mode silently.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        AudioItem audioItem = null;
        int id = item.getItemId();
        result = true;
        if (id == R.id.share) {
            String shareMessage = "";
            audioItem = null;
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += url;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    shareMessage = formatTrackText(audioItem);
                }
            }
            if (shareMessage.length() == 0) {
                shareMessage = getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, themeColor)
                );
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat changes need a playlist. Without one, the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.refresh) {
            savePlaylistState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, and appends the
     * uri for remote items. Without a title, the uri is used alone. Example: title "Song", album
     * "Live", no artist, year "1999" and a local item give "Song (Live, 1999)". The result is
     * wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the first completely visible row, or 0 when there is none (for example an empty
     * list), under listIndex. It also stores the player state name and the current index when a
     * playlist exists. The preferences are private to this activity, and refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
     * expansion, a SAVED one reloads the file with a one-day maxAge, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio103876_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Supplies the audio_main layout to the base class's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bundle keys for the refresh flags and the status text, saved with the track-info keys.
     */
    final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * Group ids used by onCreateItemContextMenu and matched in onContextItemSelected.
     */
    private final static int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_VIEW_TRACK_INFO = 6;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so code checks
     * isPlayingThisPlaylist or null before using it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Index from the launching intent, with -1 meaning none. It is consumed by refreshPlaylistView
     * or onServiceConnected, whichever runs first with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * The activity's playlist. It can be replaced by the manager's loaded copy or by the service's
     * own instance when both hold the same list.
     */
    private Playlist playlist;

    /**
     * Set by cacheConnection. Cache actions fall back to start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Background pass that brings cache entries in line with the files on disk and with playback.
     * The `activity` field must be set before execute, because doInBackground dereferences it
     * without checks. onPostExecute redraws the list only when the pass reported a change and was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio103876 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When the network reports unavailable, no cached file counts as valid in this
                // pass.
                boolean useCache = NetworkState.isAvailable();
                boolean autoDownloadFavorites = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = null;
                    // For another list, AudioItem.empty() is compared against each row in place of
                    // a current item.
                    if (isSameList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    String url = null;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry marked available stays available only when the cache
                                // may be used and its file still exists. When `NetworkState.isAvailable()` is
                                // false, every available entry is marked unavailable.
                                if (cacheItem.cached) {
                                    boolean valid = false;
                                    if (useCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        valid = new File(path).exists();
                                    }
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry that is downloaded but not flagged is flagged when
                                    // its file exists, and otherwise reset to NONE. Either outcome
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = false;
                                        if (useCache && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            valid = new File(path).exists();
                                        }
                                        if (valid) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed, but
                                // only for downloadable, non-live items.
                                if (autoDownloadFavorites && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // Playing or streaming marks left on rows that are not the
                                    // service's current item are reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!isSameList || !isServiceItem) {
                                            activity.cacheService.setItemState(
                                                    url,
                                                    CacheItem.CacheState.STOPPED
                                            );
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row takes STREAMING, PLAYING or PAUSED from
                            // the service. When the service is in none of those states, continue
                            // skips marking that row.
                            if (isSameList && isServiceItem) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }
                                activity.cacheService.setItemState(url, state);
                                changed = true;
                            }
                        }
                    }

                } else {
                    String url = null;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean valid = false;
                                    if (useCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        valid = new File(path).exists();
                                    }
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = false;
                                        if (useCache && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            valid = new File(path).exists();
                                        }
                                        if (valid) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can read it from the generic Object result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changedResult.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
