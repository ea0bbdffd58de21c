/*
 * Runs as an IntentService, so start intents queue up and are handled one at a time on one worker
 * thread. The only state shared across threads is the volatile cancelled flag, which onDestroy
 * sets and the copy loop checks between reads. Every broadcast copies all start-intent extras,
 * letting a receiver match it to its request.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one start intent at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcasts that carry the
 * start intent's extras. A file is written under a temporary name and renamed when complete, so a
 * failed or cancelled download leaves no partial file.
 */
public class FileDownloader
        extends IntentService
{
    private static final String BROADCAST = "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.extra.";
    /**
     * While copying, progress broadcasts go out at most once per this many milliseconds, plus one
     * final one before the rename.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // A download still running when the service is stopped ends as CANCELLED
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        // Without OVERWRITE an existing target counts as done, so DOWNLOADED is sent and no
        // request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
        {
            send(intent, "DOWNLOADED");
            return;
        }

        // The part file sits beside the target, so the final renameTo stays within one directory.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            send(intent, "DOWNLOADING");

            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; integer division keeps only the class, so 404
            // gives 4 and ends in an ERROR carrying the status line.
            int code = connection.getResponseCode();
            if (code / 100 != 2)
            {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile))
            {
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    if (cancelled)
                        break;

                    out.write(buffer, 0, count);
                    bytesRead += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS)
                    {
                        sendProgress(intent, bytesRead, totalBytes);
                        lastProgress = now;
                    }
                }
            }

            if (cancelled)
            {
                partFile.delete();
                send(intent, "CANCELLED");
                return;
            }

            sendProgress(intent, bytesRead, totalBytes);
            // renameTo reports failure by returning false, so the failure is turned into an
            // IOException to reach the cleanup below.
            if (!partFile.renameTo(file))
                throw new IOException("Cannot rename " + partFile + " to " + file);

            send(intent, "DOWNLOADED");
        }
        catch (IOException | RuntimeException ex)
        {
            // RuntimeException also lands here, such as the ClassCastException when FROM_URI does
            // not open an HTTP connection.
            partFile.delete();
            sendError(intent, ex.toString());
        }
        finally
        {
            // Runs on every path, including the early returns after an HTTP error or a refused
            // content type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(Intent startIntent, String action)
    {
        send(new Intent(BROADCAST + action).putExtras(startIntent));
    }

    private void sendProgress(Intent startIntent, long bytesRead, long totalBytes)
    {
        send(new Intent(BROADCAST + "PROGRESS").putExtras(startIntent)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytesRead)
                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
    }

    private void sendError(Intent startIntent, String message)
    {
        send(new Intent(BROADCAST + "ERROR").putExtras(startIntent)
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
