/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * progress two ways: as a status persisted in private shared preferences, and as local broadcasts.
 * Callers start the service with an action intent, and onHandleIntent dispatches on the action
 * suffix. A load reads a file through a loader and rejects stale files. An expand builds a new
 * playlist from the current playlist plus four string-array resources and can save it afterwards,
 * and a save writes the current playlist. The last loaded or expanded playlist lives in a static
 * field that expand and save read, so an expand needs an earlier load or setCurrentPlaylist. A
 * cancel intent is handled on the main thread, where it flags and cancels whichever loader or
 * expander the worker is using and stops the service.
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
 * An IntentService subclass for handling asynchronous loading, expanding and saving of playlists.
 */
public class Radio103862_PlaylistManager extends IntentService
{

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and kept in a field so the main thread can cancel it while
     * the worker is blocked inside it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced for each expand, and kept after it finishes, so later cancel checks in this
     * instance can still see an earlier request's expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate, so it is ready before any intent reaches onHandleIntent. Every
     * broadcast here goes through it and stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared by LOAD, EXPAND, SAVE and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must compose the same string.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager.";
    }

    public Radio103862_PlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super(Radio103862_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the value setStatus writes to the same preferences file, and returns UNKNOWN when no
     * status has been stored yet. It is static so other components can poll progress without
     * binding to the service.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        String prefsFilename = "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences( prefsFilename, Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            String statusString = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            // Enum valueOf throws IllegalArgumentException if the stored text is not a constant
            // name.
            playlistStatus = PlaylistStatus.valueOf( statusString );
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = getStatus( context );
        return ( playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = getStatus( context );
        return ( playlistStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = getStatus( context );
        return ( playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // If the loader exists and is either pending or running, cancel loading.
        if ( status != PlaylistStatus.SAVING && loader != null )
        {
            if ( loader.isPending() || loader.isRunning() )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If the expander exists and is either pending or running, cancel expanding.
        if ( expander != null )
        {
            if ( expander.isPending() || expander.isRunning() )
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is still inside a blocking load or expand.
        if ( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
        {
            cancelRequested = true;
            // If the loader exists, cancel it.
            if ( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // If the expander exists, cancel it.
            if ( expander != null )
            {
                expander.cancel();
            }
            // Stop the service, which leads to onDestroy().
            stopSelf();
        }
        // The super call queues every intent, including a cancel, for onHandleIntent, where the
        // cancel branch does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    // Creates an intent to load a playlist asynchronously.
    // @param context - the context of the caller
    // @param filename - the path and filename of the playlist to load
    // @returns - an intent that can be passed to Context.startService(Intent);
    static Intent createLoadIntent( Context context, String filename )
    {
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load from this
        // intent never ends as STALE. An intent without the extra falls back to 86400000.
        Intent intent = new Intent( getActionPrefix() + "action.LOAD", null,
                context, Radio103862_PlaylistManager.class );
        intent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
        intent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L );
        return intent;
    }

    // Remembers the currently active playlist.
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Handles load, expand and save requests on the worker thread.
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // IntentService calls this on one worker thread for each queued intent in turn. Each
        // branch sets a starting status first, so getStatus reports in-progress work before any
        // blocking call.
        Playlist playlist = null;
        if ( intent != null )
        {
            // Based on the supplied intent, decide which action to take and dispatch to the appropriate method.
            String action = intent.getAction();
            if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME" );
                long maxAgeMillisecs = intent.getLongExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000 );
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast that has no filename extra.
                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                // Kick off a series of blocking calls...
                playlist = loadPlaylist( filename, maxAgeMillisecs );
                // Checked after the blocking load because a cancelled load comes back as null.
                // CANCELLED_LOADING replaces whatever status loadPlaylist set, so the error
                // broadcast carries it.
                if ( cancelRequested == true ||
                        ( loader != null && loader.isCancelled() == true ) ||
                        ( expander != null && expander.isCancelled() == true ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        // Notify the interested party that a new playlist is loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The static playlist is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
                        broadcastIntent.putExtra(
                                "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    // The status extra carries whatever loadPlaylist left behind: STALE, NOT_FOUND
                    // or ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra(
                            "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS", status.name() );
                    broadcastIntent.putExtra(
                            "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // This local shadows the static field. Without an earlier load or
                // setCurrentPlaylist, the expand stops at once with ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();
                if ( currentPlaylist == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                // The source id is captured before expanding, so error broadcasts can name the
                // source playlist even when expansion yields nothing.
                String playlistId = currentPlaylist.id;
                int filesId, titlesId, descriptionsId, trackTypesId;
                // Each missing resource-id extra falls back to 0, which is not a valid resource
                // id, so callers must supply all four.
                filesId = intent.getIntExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILES_RES_ID", 0 );
                titlesId = intent.getIntExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.TITLES_RES_ID", 0 );
                descriptionsId = intent.getIntExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                trackTypesId = intent.getIntExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                String filename = intent.getStringExtra(
                        "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME" );
                // An empty filename forces no save. A null filename falls through to the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        ( ( "".equals( filename ) ) ?
                          false :
                          intent.getBooleanExtra(
                              "net.mivorio.dev260045.app472735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                          )
                        );
                // Kick off a series of blocking calls...
                if ( cancelRequested == true )
                {
                    // A cancel that arrived before this point skips building an expander at all.
                    playlist = null;
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, currentPlaylist.id );
                    return;
                }
                else if ( currentPlaylist != null )
                {
                    Resources resources = getResources();
                    if ( resources != null )
                    {
                        // The new expander is stored in the field before the blocking expand, so a
                        // cancel intent on the main thread can reach it.
                        expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
                    	if ( expander != null )
                    	{
                            String[] files = resources.getStringArray( filesId );
                            String[] titles = resources.getStringArray( titlesId );
                            String[] descriptions = resources.getStringArray( descriptionsId );
                            String[] trackTypes = resources.getStringArray( trackTypesId );
                            // The expanded playlist inherits these four fields from the loaded
                            // playlist; expand() supplies only per-track data.
                            expander.artist = currentPlaylist.artist;
                            expander.albumArt = currentPlaylist.albumArt;
                            expander.album = currentPlaylist.album;
                            expander.genre = currentPlaylist.genre;
                            // expand and build block the worker until they return. Their result is
                            // used only if the cancel check below passes.
                            playlist = expander
                                .expand( files,
                                          titles,
                                          descriptions,
                                          trackTypes
                                          )
                                .build();
                    	}
                    }
                }
                // A cancel during expansion may still let build return a playlist, and this check
                // throws that result away.
                if ( expander != null && expander.isCancelled() == true )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }
                if ( playlist != null )
                {
                    // EXPANDED is persisted before AudioService is told and before the broadcast,
                    // so listeners that poll getStatus already see it.
                    setStatus( PlaylistStatus.EXPANDED );
                    AudioService.onPlaylistExpanded( playlist );
                    if ( playlist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( getActionPrefix() +
                                                   "broadcast.PLAYLIST_EXPANDED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Replacing the static playlist means a later SAVE writes the expanded
                        // playlist, not the loaded one.
                        Radio103862_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                    // The save runs inside this same worker call, so a PLAYLIST_SAVED or ERROR
                    // broadcast follows the EXPANDED one, and the status moves on to SAVED or
                    // ERROR_SAVING.
                    if ( saveAfterExpanding == true )
                    {
                        savePlaylist( playlist, filename );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }
            }
            else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
            {
                // Writes the static current playlist, which is whichever load, expand or
                // setCurrentPlaylist last set it.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist,
                        intent.getStringExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
            {
                /* processed in onStartCommand() */
                ;
            }
        }
    }

    // Retrieves a finalized playlist that was loaded from persistent storage.
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        // Returns null for a stale, missing, unreadable, failed or cancelled file, and sets a
        // status for each case except a failed or cancelled loader.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // The start time is taken before the blocking load, so the file's age is measured
                // from when the request began.
                long startMillisecs = System.currentTimeMillis();
                loader.load( this, filename );
                if ( loader.isCancelled() == false && loader.hasFailed() == false )
                {
                    long fileAgeMillisecs = startMillisecs - loader.timestamp;
                    // Worked example: with a maximum age of 86400000 and timestamp 90000000 ms
                    // before the start, the age exceeds the limit, so the file is stale. A
                    // negative age (a timestamp in the future) also counts as stale. A maximum age
                    // of 0 or less never marks a file stale.
                    boolean fileStale = ( maxAgeMillisecs > 0 &&
                					  ( fileAgeMillisecs < 0 ||
                					    fileAgeMillisecs > maxAgeMillisecs
                				        ) 
                				    ) ? true : false;
                    if ( fileStale == true )
                    {
                        // A stale file is never turned into a playlist. The caller then broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus( PlaylistStatus.STALE );
                        return playlist;
                    }
                    playlist = loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is notified here, before the caller sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded( playlist );
                }
            }
            catch ( FileNotFoundException e )
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    // Saves a playlist to persistent storage.
    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING without touching
        // storage.
        if ( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // Overwrites the loader field, so a later cancel or onDestroy acts on this save loader
        // rather than on an earlier load.
        loader = new Playlist.PlaylistLoader( playlist );
        if ( loader == null )
        {
            return;
        }
        try
        {
            loader.save( this, filename );
            // SAVED is set only after save returns without throwing.
            setStatus( PlaylistStatus.SAVED );
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( getActionPrefix() +
                                       "broadcast.PLAYLIST_SAVED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra(
                    "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME", filename );
            broadcastManager.sendBroadcast( broadcastIntent );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    // Stores the current state of playlist loading/saving in shared preferences.
    private void setStatus( PlaylistStatus newStatus )
    {
        // The field is updated first so broadcastError reads the new value. commit writes
        // synchronously, so getStatus callers see the change once this returns.
        status = newStatus;
        String prefsFilename = "net.mivorio.dev260045.app472735.Radio103862.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences( prefsFilename, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", newStatus.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is read from the status field, so callers set the status before calling
     * this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction( getActionPrefix() +
                               "broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.STATUS",
                              status.name() );
        if ( filename != null )
        {
            errorIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.FILENAME",
                                  filename );
        }
        if ( playlistId != null )
        {
            errorIntent.putExtra( "net.mivorio.dev260045.app472735.PlaylistManager.extra.PLAYLIST_ID",
                                  playlistId );
        }
        broadcastManager.sendBroadcast( errorIntent );
    }
}
