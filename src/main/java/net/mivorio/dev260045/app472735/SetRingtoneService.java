/*
 * Turns one intent into one broadcast. onHandleIntent reads the item and the sound type, and
 * directoryFor tells it whether the type is supported. openTrack then opens the track's bytes,
 * store copies them and returns the MediaStore row, and RingtoneManager points the chosen default
 * at that row. The input stream is opened and closed in onHandleIntent while store only reads it,
 * and each failure along the way ends up as the ERROR action.
 */
package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared storage folder of its sound type, registers it with MediaStore
 * and makes it the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4).
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, for example PREFIX +
     * "ERROR".
     */
    static final String PREFIX = "net.mivorio.dev260045.app472735.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves item null and type 0, so the check below fails and only ERROR is
        // broadcast.
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent == null ? 0 : intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // Starts as ERROR so that every path that does not reach the success assignment reports a
        // failure.
        String action = BROADCAST_ERROR;
        // Types other than 1, 2 and 4 (for example RingtoneManager.TYPE_ALL, 7) make directoryFor
        // return null, so nothing is opened or written.
        if (item != null && item.uri != null && directoryFor(type) != null) {
            try {
                InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
                Uri uri;
                // The finally closes the input whether store finishes or throws.
                try {
                    uri = store(in, item, type);
                } finally {
                    in.close();
                }
                // A SecurityException here is a RuntimeException, so the catch below turns it into
                // ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                action = BROADCAST_ERROR;
            }
        }
        // Runs exactly once per intent, with either RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Serves both as the validity check for a type and as the name of the shared folder that type
     * is written to.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** The asset at folder/uri, or the remote file at uri. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3". A null or
            // empty folder opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Writes the track into the type's shared folder under its file name, replacing an earlier
     * copy, and returns its MediaStore uri. Before Android 10 the file is written directly and
     * registered by path.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of these three flags is true, the one matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        String selection;
        String[] selectionArgs;
        // From Android 10 the row is located by name and folder, for example "bell.mp3" in
        // "Ringtones/". The bytes are written only after the row exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativePath = directoryFor(type) + "/";
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[]{name, relativePath};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // A folder that is missing and cannot be created ends as an IOException, so ERROR is
            // broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            // copy closes the FileOutputStream but not the input, which the caller closes.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{file.getAbsolutePath()};
        }

        Uri uri = null;
        // Finding an existing row lets a repeated request reuse it instead of inserting a second
        // row for the same file.
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _ID, the only column in the projection.
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (uri == null) {
            uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
        } else {
            // The row already sits at this location, so only the title, MIME type and flags are
            // updated.
            values.remove(MediaStore.MediaColumns.DATA);
            values.remove(MediaStore.MediaColumns.RELATIVE_PATH);
            values.remove(MediaStore.MediaColumns.DISPLAY_NAME);
            resolver.update(uri, values, null, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The mode "wt" truncates, so a longer earlier copy leaves no trailing bytes.
            OutputStream out = resolver.openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copy(in, out);
        }
        return uri;
    }

    /**
     * Copies in 8192-byte chunks until read reports the end of the stream, then closes only the
     * output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
