/*
 * Runs playlist work as queued intents on one background worker: LOAD reads a named playlist file
 * and checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers. The static current playlist is shared across instances; a
 * successful load or expand sets it, as does setCurrentPlaylist, and EXPAND and SAVE read it.
 * Results go out as local broadcasts, and a CANCEL intent is caught on the main thread in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents one at a time, in order, to its worker thread, so LOAD, EXPAND and
 * SAVE never overlap within one instance, while onCreate, onStartCommand and onDestroy run on the
 * main thread.
 */
public class Radio157045_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error broadcast goes through it, so they reach only
     * receivers in this app's process.
     */
    private LocalBroadcastManager mgr;
    
    /**
     * Last value given to setStatus; volatile because onDestroy reads it on the main thread while
     * the worker writes it, and broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader of the latest LOAD or SAVE; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set from the main thread by a CANCEL intent and checked by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance; holds the playlist last loaded, expanded or
     * passed to setCurrentPlaylist.
     */
    private static Playlist current;


    /**
     * Its max age of 0 makes loadPlaylist accept the file however old it is, instead of the
     * one-day default onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                   null,
                                   context,
                                   Radio157045_PlaylistManager.class);
        
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
        
        intent.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
        
    }

    /**
     * Common prefix for action and broadcast names; without its final dot it is also the
     * shared-preferences file name used by setStatus and readStatus.
     */
    public static String getActionPrefix() {
        
        return "net.mivorio.dev260045.app472735.Radio157045.PlaylistManager.";
        
    }
    
    /**
     * Returns the playlist only when the load is neither cancelled nor failed and the file is
     * fresh enough, handing it to AudioService before onHandleIntent broadcasts it; otherwise
     * returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as it was for a
     * cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long maxage) {

        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            
            try {
                
                // Age is measured from just before the load. Example: maxage 86,400,000 with
                // timestamp two hours back gives age 7,200,000, which is accepted. A negative
                // age is treated as stale.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxage of 0 or less switches the age check off, so any timestamp is
                    // accepted.
                    if (maxage <= 0L || (age >= 0L && age <= maxage)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }
            
        return playlist;
        
    }
    
    /**
     * Reads the status last persisted by setStatus, giving UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // A null intent or an action matching none of the four branches does nothing.
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                
                // Status goes to LOADING before the filename check, so even an empty name passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
                
                // default maximum age: one day
                long maxage = intent.getLongExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                
                    playlist = loadPlaylist(filename, maxage);
                
                    // A cancel can arrive from onStartCommand at any point during the load, so
                    // both the service flag and the loader's own state are checked; the expander
                    // is checked too because the field may still hold one from an earlier EXPAND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // current is replaced only on success, so a failed load leaves the
                                // previous playlist in place for EXPAND and SAVE.
                                current = playlist;
                                i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                mgr.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra carries the reason loadPlaylist recorded, such as
                            // STALE or NOT_FOUND.
                            i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                            mgr.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                
                // Copies the static field once, so a setCurrentPlaylist call during expansion does
                // not change which playlist is expanded.
                Playlist original = current;
                
                if (original != null) {
                    String playlistId = original.id;
                    
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0);
                    
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", 0);
                    
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
                    int typesResId = intent.getIntExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME");
                    
                    // Saving needs both the SAVE_AFTER_EXPANDING extra and a filename other than
                    // empty; a null filename passes this test and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A cancel that arrived before expansion ends here, before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander keeps the original id and title and copies its four
                                // base fields, then the four resource arrays are passed to expand
                                // and the result is built into a new Playlist.
                                expander = new Playlist.PlaylistExpander(original.id,  original.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    expander.fileBase = original.fileBase;
                                    expander.titleBase = original.titleBase;
                                    expander.descriptionBase = original.descriptionBase;
                                    expander.typeBase = original.typeBase;
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    
                    // Checked after expansion because onStartCommand may cancel the expander while
                    // expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the expanded playlist, which becomes current
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                        
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                current = playlist;
                                i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                mgr.sendBroadcast(i);
                            }
                        
                            // The save runs after the EXPANDED broadcast, so listeners hear of the
                            // new playlist before PLAYLIST_SAVED or an error.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever the static current playlist holds; a null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                savePlaylist(current, intent.getStringExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME"));
                
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand()
            }
            
        }
        
    }
    
    /**
     * The STATUS extra is the status at the moment of sending, so callers set the status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        mgr.sendBroadcast(i);
        
    }
    
    static void setCurrentPlaylist(Playlist plylst) {
        current = plylst;
    }
    
    /**
     * Writes through a new loader wrapping the playlist, stored in the loader field where CANCEL
     * can reach it. Missing input and IOException both fall through to one error path that sets
     * ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist saving, String filename) {
        
        // Cleared only after the write and its PLAYLIST_SAVED broadcast succeed.
        boolean error = true;
        
        if (saving != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(saving);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename);
                        mgr.sendBroadcast(i);
                        
                        error = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        
    }
    
    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
        
    }
    
    static Playlist getCurrentPlaylist() {
        return current;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        Radio157045_PlaylistManager.this.mgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is cancelled unless the status shows a save in
        // progress, so a save's loader is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();                
        }
        super.onDestroy();
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the running intent; the intent is still
            // passed on and ignored by onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Android creates services through a no-argument constructor; the name passed up labels the
     * worker thread.
     */
    public Radio157045_PlaylistManager() {
        super("Radio157045_PlaylistManager");
    }

}
