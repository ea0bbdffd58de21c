package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: for SET_DOWNLOADED it marks KEY
 * downloaded to PATH (pinned, DOWNLOADED) in the map registered under AUDIO_CACHE_FILENAME, or
 * else in the file as read, writes the file, and sends SAVED, or ERROR, with the start intent's
 * extras. Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheUpdater
        extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored and sends no broadcast.
        if (!"com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.KEY");
        String path = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.PATH");
        File file = getFileStreamPath(filename);
        String action = "SAVED";

        try
        {
            // A registered map is changed in place, so the map in memory and the file agree.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                // No removal listener, as in AudioCacheLoader: reading may drop items past the
                // size and delete their files unreported.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    map.readFrom(file);
                }
                catch (FileNotFoundException ex)
                {
                    // A cache file not written yet starts empty
                }
            }

            // setPath creates the item if missing. Pinned so later adds never drop it, and so
            // isCached reports it.
            map.setPath(uri, path);
            map.setPinned(uri, true);
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            // A read or write failure leaves the file as it was and gives ERROR.
            map.writeTo(file);
        }
        catch (IOException ex)
        {
            action = "ERROR";
        }

        Intent result = new Intent("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast." + action);
        // Every start extra goes back, so receivers match the reply by KEY and
        // AUDIO_CACHE_FILENAME.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
