/*
 * Keeps a map of audio items keyed by URI and starts separate services to download files, save the
 * map and load it. It turns the local broadcasts those services send into its own AudioCache
 * broadcasts and a foreground download notification. download() marks an item queued, starts the
 * downloader and counts it in activeDownloads and pendingDownloads. The FileDownloader receiver
 * updates item status as broadcasts arrive; once the last tracked download ends, it saves any
 * changed state and leaves the foreground. Saves and loads run one file at a time, and a load
 * asked for during a save waits in queuedLoad until the saver reports back. Maps are shared
 * through the static maps registry keyed by cache filename, and lastChangeTime compared with
 * lastSaveTime decides whether a save is due.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Process-wide registry of cache maps keyed by cache filename. registerMap creates it lazily
     * as a ConcurrentHashMap and getMap reads it, so it stays null until the first registration
     * and getMap returns null before then.
     */
    private static Map<String, AudioCacheMap> maps;

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it names the current cache
     * file or its URI is in the current map. A DOWNLOADED broadcast that names another cache file
     * is also handed to AudioCacheUpdater, so that file's map is updated even though it is not
     * current.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {

        /* OVERRIDES */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true only when the broadcast carries the same cache filename that
            // download() put in its intent for the current map. A missing extra gives false, so
            // such a broadcast then depends on the URI being in the map.
            boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri)))
                {
                    String path = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH");

                    // cache's statusListener is this service's listener, attached in onCreate and
                    // selectCache, so status changes made here also update lastChangeTime and
                    // reach externalListener.
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Counting and tracking here means a download started elsewhere also keeps
                    // the foreground state until it finishes.
                    if (!isPending(uri))
                        activeDownloads++;
                    trackDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cache.containsKey(uri))
                    {
                        String path = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH");

                        // Pinning and the DOWNLOADED status are set on the current map whenever
                        // the URI is present here, even if the broadcast names another cache file.
                        cache.setPinned(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay resumes through the PendingIntent that download() put in the
                        // downloader's intent. If the sender cancelled it, send() throws
                        // CanceledException, which is swallowed so the rest of the bookkeeping
                        // still runs.
                        boolean autoplay = intent.getBooleanExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent resumeIntent = intent.getParcelableExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY_INTENT");

                            if (resumeIntent != null)
                            {
                                try
                                {
                                    resumeIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // wasPending must be read before the URI is removed from pendingDownloads
                        // below. After the removal isPending would be false, and the counter would
                        // not drop for a download tracked only by this set.
                        boolean wasPending = isCurrent || isPending(uri);
                        // pendingDownloads goes back to null when it empties, so null and empty
                        // mean the same to isPending, and trackDownload recreates the set when it
                        // is next needed.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        // Example: two tracked downloads give activeDownloads 2. The first
                        // DOWNLOADED takes it to 1 and the notification stays. The second takes it
                        // to 0, starts a save if lastChangeTime is newer than lastSaveTime, and
                        // stopForeground(true) removes the notification.
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                // Clamping at zero keeps the counter from going negative when more
                                // finishes arrive than were counted. A negative count would let a
                                // later download's finish skip stopForeground.
                                activeDownloads = 0;
                                if (hasPendingChanges())
                                {
                                    startSaver(currentFile, cache);
                                }
                                stopForeground(true);
                            }
                        }
                    }

                    // Update the cache file the download belongs to, if it is not the current one
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH");

                        // The updater needs both the cache filename and the local path; if either
                        // is missing or empty, nothing is forwarded.
                        if (cacheFile != null && !cacheFile.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied first. The filename, key and path are
                            // then set on top. The receiver for the updater's SAVED broadcast
                            // reads the autoplay extras as well.
                            updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updateIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.KEY", uri);
                            updateIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.PATH", path);

                            // ContextCompat calls startForegroundService on Android O and later
                            // and startService before that, so the updater can run while the app
                            // is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                return;
            }

            // Progress only refreshes the shared notification; it changes no item state and no
            // counters.
            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri)))
                {
                    long bytesRead = intent.getLongExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH");
                    if (path == null)
                        path = "";

                    // Leave only the filename
                    int lastSlash = path.lastIndexOf('/');
                    // A backslash is looked for only when there is no forward slash. Example:
                    // "a/b/song.mp3" becomes "song.mp3", and a path with no separator is shown
                    // whole.
                    if (lastSlash < 0)
                        lastSlash = path.lastIndexOf('\\');
                    if (lastSlash >= 0)
                        path = path.substring(lastSlash + 1);

                    // setProgress with indeterminate set to false draws a bar of bytesRead out of
                    // totalBytes, and the file name becomes the content text. The builder is
                    // shared, so these values stay on it until they are next set.
                    NotificationCompat.Builder builder = notificationBuilder().setContentText(
                            path).setProgress((int) totalBytes,
                            (int) bytesRead, false);

                    Notification notification = builder.build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // Cancel releases a download the same way DOWNLOADED does, but it does not pin,
            // autoplay or broadcast DOWNLOADED.
            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri)))
                {
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);

                    // A broadcast naming the current cache file releases a slot even when the URI
                    // is not in pendingDownloads; the clamp below bounds the count at zero.
                    if (isCurrent || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            if (hasPendingChanges())
                            {
                                startSaver(currentFile, cache);
                            }

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri)))
                {
                    // The status is set to ERROR before the message goes out, so listeners see the
                    // new status first.
                    cache.setStatus(uri, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.ERROR_MESSAGE");

                    // An empty or missing message falls back to the ERROR broadcast that carries
                    // an empty FILE extra and no message.
                    if (error != null && error.length() > 0)
                        broadcastError(error);
                    else
                        broadcastError();

                    if (isCurrent || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            if (hasPendingChanges())
                            {
                                startSaver(currentFile, cache);
                            }

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. A normal load is finished only for currentFile and then
     * clears loadingFile. A merge-and-delete load folds the current map into another file's map,
     * makes that map current, and removes the other file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {

        /* OVERRIDES */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // Merge-and-delete loads are matched by filename alone and never read or clear
                    // loadingFile, so they do not interfere with an ordinary load in flight.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Load another file just to merge with our cache and then delete it
                        if (!filename.equals(currentFile))
                        {
                            // The merge uses the map registered under filename; if getMap returns
                            // null, the broadcast is ignored.
                            AudioCacheMap map = getMap(filename);

                            if (map != null)
                            {
                                // Adopt the loaded map as the current cache
                                map.removalListener = removalListener;
                                map.statusListener = statusListener;

                                // Merge downloaded items together
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);

                                // The loaded map replaces cache and is registered under
                                // currentFile, so the other file's content now lives in the
                                // current file's registry entry. The other file's own entry is
                                // removed below.
                                cache = map;
                                registerMap(currentFile, cache);

                                // Delete obsolete file
                                File obsoleteFile = getFileStreamPath(filename);
                                String path = obsoleteFile.getAbsolutePath();

                                // The delete runs only if the file exists. Its DeletedFileCallback
                                // gets the path but acts on no result.
                                if (obsoleteFile.exists())
                                {
                                    // Async delete, disregard result
                                    new FileDeleteTask(new DeletedFileCallback(AudioCacheService.this, path)).execute(
                                            path);
                                }

                                // The notfound_ flag is written whether or not the file was
                                // present, marking the filename as no longer available.
                                markNotFound(AudioCacheService.this, filename);

                                if (maps != null)
                                    maps.remove(filename);

                                // Adopting the merged map counts as a change, so the next save
                                // check sees lastChangeTime newer than lastSaveTime.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // selectCache with merge true merges the previous map into the one
                        // registered under filename and makes it current. If none is registered,
                        // it creates a fresh map and asks for a load, which loadCache skips
                        // because loadingFile still names this file.
                        selectCache(filename, true);

                        // A load that was queued behind a save is now complete, so it must not
                        // start again when the save finishes.
                        if (filename.equals(queuedLoad))
                            queuedLoad = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // loadingFile is cleared last, so loadCache for the same name stays
                        // blocked until this point.
                        loadingFile = "";
                    }
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");
                // Only the load this service is tracking is reported; a cancel for any other name
                // is dropped.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, the missing file is only recorded in preferences.
                // For the tracked load, it becomes a plain ERROR broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads send nothing and leave the current cache
                // unchanged.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts for the file in savingFile. Each outcome clears
     * savingFile and then starts any load queued behind the save. Only SAVED advances
     * lastSaveTime, so after a cancel or an error hasPendingChanges still reports unsaved work.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");

                // A broadcast for a name other than savingFile is ignored, so a late result from a
                // different save cannot release the current one.
                if (filename != null && filename.equals(savingFile))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // savingFile has to be cleared before loadCache runs; otherwise loadCache
                    // would still see a save in progress and queue the load again.
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        loadCache(queuedLoad);
                        // loadCache already clears a matching queuedLoad. This line also clears it
                        // when loadCache skipped the name because that file was already loading.
                        queuedLoad = "";
                    }
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts about the forwarded DOWNLOADED for a cache file other
     * than the current one. The URI arrives in the KEY extra, and the pending bookkeeping follows
     * the FileDownloader handlers.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {

        /* OVERRIDES */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    String path = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent resumeIntent = intent.getParcelableExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY_INTENT");

                        if (resumeIntent != null)
                        {
                            try
                            {
                                resumeIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // Only a URI still in pendingDownloads releases a download slot. Otherwise the
                    // DOWNLOADED broadcast is still sent so listeners learn about the file.
                    if (isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            if (hasPendingChanges())
                            {
                                startSaver(currentFile, cache);
                            }

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(uri, path);
                    }
                }

                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {

                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.KEY");

                // Cancel and error from the updater send no broadcast of their own; they only
                // release a download this service is tracking.
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        if (hasPendingChanges())
                        {
                            startSaver(currentFile, cache);
                        }

                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.KEY");

                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        if (hasPendingChanges())
                        {
                            startSaver(currentFile, cache);
                        }

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns a map's removal callback into a DELETED broadcast on success, or an ERROR naming the
     * item and path on failure.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String uri, String path, boolean success)
        {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Attached to whichever map is current. It records the change time and broadcasts the new
     * status, then passes every status change on to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            // No need to save after status change, just note time
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);

            // Chain
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Built once by notificationBuilder() and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification; incremented by showForeground and
     * by DOWNLOADING for downloads started elsewhere, and kept at zero or above by the finish
     * handlers.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Chained after the service's own status handling when set.
     */
    private StatusListener externalListener;

    /**
     * The map that serves lookups and downloads. selectCache and a merge-and-delete load replace
     * it, and onDestroy sets it to null, which is why every accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removalListener);
    /**
     * Name of the cache file the current map belongs to, empty until selectCache sets it.
     * download() sends it with each request so that finished downloads can be matched back to
     * their map.
     */
    String currentFile = "";

    /**
     * Name of the load in flight, or empty when there is none. loadCache sets it; the loader
     * receiver, onCreate and onDestroy clear it.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, or empty when there is none. startSaver skips a second save of
     * the same name while it is set, and loadCache queues any load while it is non-empty.
     */
    private String savingFile;
    /**
     * Holds at most one queued load; a later request during the same save overwrites the earlier
     * one.
     */
    private String queuedLoad = "";

    /**
     * Wall-clock times compared by hasPendingChanges. Both start at zero, so no save is due until
     * something changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * URIs whose download this service is waiting on; null when there are none.
     */
    private Set<String> pendingDownloads;

    public AudioCacheService()
    {
    }

    //region Misc helpers

    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Registers map under filename, or removes the entry when map is null. A null or empty
     * filename is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (maps == null)
                maps = new ConcurrentHashMap<>();

            if (map != null)
                maps.put(filename, map);
            else
                maps.remove(filename);
        }
    }

    /**
     * Records in private preferences that filename was not found, under the key notfound_ followed
     * by the filename. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when something changed after the last successful save. Example: lastSaveTime 1000 and
     * lastChangeTime 1500 give true; a save recorded at 2000 makes it false until the next change.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the shared notification lazily on the audio_cache channel that onCreate creates. It
     * is ongoing and alerts only once, so progress updates make no further sound.
     */
    private NotificationCompat.Builder notificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(
                            R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Because this is a set, a URI is held once in pendingDownloads however often it is tracked.
     */
    private void trackDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    public static AudioCacheMap getMap(String filename)
    {
        if (filename != null && filename.length() > 0 && maps != null)
            return maps.get(filename);

        return null;
    }

    /**
     * Each call adds one to activeDownloads and posts the foreground notification again; the
     * finish handlers undo the count.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map to currentFile only when there are unsaved changes; startSaver also
     * does nothing when currentFile is empty.
     */
    private void saveCurrent()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    //endregion

    //region Saver/Loader

    private void startSaver(String filename, AudioCacheMap map)
    {
        // A null map, an empty name, or a save of the same file already running starts nothing.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFile))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The intent carries only the filename, so the map is placed in the registry under
            // that name before the saver starts.
            registerMap(filename, map);
            saveIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);

            savingFile = filename;

            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * A second request for the file already loading is ignored, and a load asked for while a save
     * runs waits in queuedLoad. The load runs as a plain started service, unlike the save.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            if (savingFile != null && savingFile.length() > 0)
            {
                queuedLoad = filename;
                return;
            }

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);

            // loadingFile is set before startService, so a repeated request that arrives meanwhile
            // is ignored.
            loadingFile = filename;

            startService(loadIntent);

            // Clears queuedLoad when this call is the queued load being started by the saver
            // receiver.
            if (filename.equals(queuedLoad))
                queuedLoad = "";
        }
    }

    // Makes the map registered under filename the current cache, or starts
    // loading it into a fresh map if none is registered

    final void selectCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = getMap(filename);

        if (newCache == null)
        {
            // The fresh map is registered under filename before the load starts, so a second
            // selectCache for the same name returns this map instead of creating another.
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);

            cache.statusListener = statusListener;

            registerMap(filename, cache);

            loadCache(filename);
        }
        else
        {
            newCache.removalListener = removalListener;
            newCache.statusListener = statusListener;

            // With merge true, the old map's items are carried into the selected map before the
            // switch; with merge false, the old map is only replaced.
            if (merge && cache != null && newCache != cache)
                newCache.mergeFrom(cache);

            cache = newCache;
        }

        // currentFile is updated in both branches; the LOADED handler finishes only a load whose
        // name matches it.
        currentFile = filename;
    }

    //endregion

    //region Broadcasters

    private void broadcastStatusChange(String uri, CacheItem.Status status)
    {
        // Every AudioCache broadcast is sent through LocalBroadcastManager, so only receivers in
        // this process get it, and each carries CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name.
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.STATUS", status.name());
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR that names the item; the no-argument form sends an empty FILE extra and no message.
     */
    final void broadcastError(String uri, String error)
    {
        Intent intent = new Intent();

        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region Accessors

    final boolean isPending(String uri)
    {
        // pendingDownloads is null when empty, so the null check gives false when nothing is
        // tracked.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final CacheItem getItem(String uri)
    {
        // Each accessor falls back to an empty or false value when cache is null, as it is after
        // onDestroy.
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean contains(String uri)
    {
        if (cache != null)
            return cache.containsKey(uri);
        else
            return false;
    }

    @Override
    public final boolean isCached(String uri)
    {
        if (cache != null)
            return cache.isCached(uri);
        else
            return false;
    }

    @Override
    public final String getPath(String uri)
    {
        if (cache != null)
            return cache.getPath(uri);
        else
            return "";
    }

    @Override
    public final String getFileName(String uri)
    {
        if (cache != null)
            return cache.getFileName(uri);
        else
            return "";
    }

    @Override
    public final String getDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    //endregion

    //region Interface

    @Override
    public final boolean download(String uri)
    {
        return download(uri, false, false, null);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent resumeIntent)
    {
        // A URI already being downloaded reports success without starting a second download.
        if (isPending(uri))
            return true;

        if (cache != null && uri != null && uri.length() > 0)
        {
            // Unless overwrite is set, a cached item whose file exists is marked READY and
            // announced as already in cache. If the file has gone, the code falls through to a
            // fresh download.
            if (!overwrite && cache.isCached(uri))
            {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists())
                {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // With no network, nothing is queued and the call returns false.
            if (NetworkGate.isAvailable())
            {
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                File folder = new File(cache.getDirectory());
                // Creates the cache folder and any missing parents before the item's path is
                // chosen.
                folder.mkdirs();

                // A new path is created and stored for the item even when overwriting, and the
                // downloader is given the stored value.
                String path = cache.createPath(uri);
                cache.setPath(uri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TO_PATH", cache.getPath(uri));
                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY", autoplay);
                // The cache filename lets the receivers tell downloads for this map apart from
                // those for another file after currentFile changes.
                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (resumeIntent != null)
                    downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY_INTENT", resumeIntent);
                downloadIntent.putExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.OVERWRITE", overwrite);

                ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.UNACCEPTABLE_MIME_TYPES", badMimes);

                // Show the download notification and go to the foreground
                showForeground(notificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // Tracking comes after showForeground has counted this download, so its later
                // DOWNLOADING broadcast finds it pending and does not count it again.
                trackDownload(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    @Override
    public final void setPinned(String uri, boolean pinned)
    {
        if (cache != null)
            cache.setPinned(uri, pinned);
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgress(String uri, int progress, CacheItem.Status status)
    {
        if (cache != null)
            cache.setProgress(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final boolean delete(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            // Deletion is refused when NetworkGate reports no network, as download is.
            if (NetworkGate.isAvailable())
            {
                // Returns true for any cached item, even when its path is empty and nothing is
                // deleted. The outcome of the asynchronous delete arrives later through the
                // callback.
                if (cache.isCached(uri))
                {
                    String path = cache.getPath(uri);

                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            FileDeleteTask deleteTask;

                            // On success the item is unpinned and reset to READY, then DELETED is
                            // broadcast. On failure the item is left as it was and an ERROR naming
                            // the path is sent.
                            deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result)
                                {
                                    if (result)
                                    {
                                        cache.setPinned(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastError(uri, getString(R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            });

                            deleteTask.execute(path);
                        }
                        else
                        {
                            // A file that is already gone counts as deleted, but no DELETED
                            // broadcast is sent.
                            cache.setPinned(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    //endregion

    //region Overrides

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the channel is created here before
        // any notification is posted on audio_cache. It has low importance, no badge, no lights
        // and no vibration, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Use a fresh map if there is none or only the placeholder
        if (cache == null || cache == AudioCacheMap.PLACEHOLDER)
        {
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
        }

        // The map made by the field initializer has no status listener, so the listener is
        // attached here.
        cache.statusListener = statusListener;

        // The null checks register each receiver at most once per instance, matching the
        // unregister calls in onDestroy.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            // savingFile and loadingFile start empty together with their receivers, because
            // loadCache and startSaver test them by content.
            savingFile = "";

            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    intentFilter);
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            loadingFile = "";

            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    intentFilter);
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save, so no result from that save is handled by
        // this instance.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFile before saveCurrent lets the final save start even if a save of
            // the same file was still in progress.
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Release cache; its entry in maps is kept
        if (cache != null)
        {
            // The listeners are detached because the map stays in the static registry and can
            // outlive this service.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only brings the service up and returns at once. The other actions are checked one
        // after another as independent tests.
        String action = intent.getAction();

        if (action.equals("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.action.START"))
        {
            return START_NOT_STICKY;
        }

        if (action.equals("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");

            // A save with no filename falls back to currentFile; if both are empty, startSaver
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0)
            {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless hasPendingChanges is true.
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(filename);
        }

        if (action.equals("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FILENAME");

            // A load with no filename also falls back to currentFile, and loadCache ignores an
            // empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0)
            {
                filename = currentFile;
            }

            loadCache(filename);
        }

        if (action.equals("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action
        }

        if (action.equals("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY", false);
            PendingIntent resumeIntent = intent.getParcelableExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.AUTOPLAY_INTENT");

            // The result of download is not reported back to whoever sent the intent.
            download(uri, overwrite, autoplay, resumeIntent);
        }

        if (action.equals("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.FROM_URI");

            delete(uri);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    //endregion
}
