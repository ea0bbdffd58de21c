package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap on a worker thread, registers it
 * under that name (AudioCacheService.registerMap) and sends LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. Each carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader
        extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");
        // MERGE_AND_DELETE is not acted on here; it is only handed back in the broadcast for its
        // receiver.
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.MERGE_AND_DELETE", false);
        // No removal listener: if the file holds more items than the default size, reading drops
        // its oldest unpinned items and deletes their files without telling anyone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String action;

        try
        {
            map.readFrom(getFileStreamPath(filename));
            // Registered only after the whole file was read, so a partly read map is never
            // published.
            AudioCacheService.registerMap(filename, map);
            action = "LOADED";
        }
        catch (FileNotFoundException ex)
        {
            action = "FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            action = "ERROR";
        }

        Intent result = new Intent("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast." + action);
        result.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);
        result.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
