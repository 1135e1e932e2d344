package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the internal cache file FILENAME, registers the map under that name
 * (AudioCacheService.registerCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app472735.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registered before LOADED goes out: the service looks the map up by filename.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("net.mivorio.dev260045.app472735.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("net.mivorio.dev260045.app472735.extra.FILENAME", filename);
        resultIntent.putExtra("net.mivorio.dev260045.app472735.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.mivorio.dev260045.app472735.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
