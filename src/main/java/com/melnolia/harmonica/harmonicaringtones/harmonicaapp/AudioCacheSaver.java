package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's private file of
 * that name on a worker thread, then sends SAVED, or ERROR when it cannot, each with FILENAME.
 * Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver
        extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must call startForeground quickly or Android
        // stops the app. The "audio_cache" channel is the one AudioCacheService makes on START.
        startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR also when no map is registered under the name.
        String action = "ERROR";

        if (map != null)
        {
            try
            {
                // The map's lock is held for the whole write, so changes made meanwhile wait and
                // cannot tear the file.
                map.writeTo(getFileStreamPath(filename));
                action = "SAVED";
            }
            catch (IOException ex)
            {
            }
        }

        Intent result = new Intent("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast." + action);
        result.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
