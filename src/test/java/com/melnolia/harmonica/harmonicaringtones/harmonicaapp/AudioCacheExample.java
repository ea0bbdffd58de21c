package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

/**
 * The README's start command, left out of the default test run:
 * mvn -B test -Dtest=AudioCacheExample -Durl=AUDIO_URL
 * Starts AudioCacheService with START, then DOWNLOAD for the url, runs each service the app starts
 * as Android would, and prints every AudioCache broadcast and the file written.
 */
public class AudioCacheExample
        extends AudioCacheTestBase
{
    @Test
    public void download() throws Exception
    {
        String url = System.getProperty("url");
        start();
        command(action("DOWNLOAD", "FROM_URI", url));
        try
        {
            // Waits for either outcome. await fails after 10 s, and the finally still prints what
            // came.
            await(() -> broadcast("DOWNLOADED") != null || broadcast("ERROR") != null);
        }
        finally
        {
            for (Intent intent : broadcasts)
                System.out.println(intent.getAction() + " " + intent.getExtras());
            // The path the cache holds for the url, whether or not the file was written.
            File file = new File(service.getPath(url));
            System.out.println("file: " + file + (file.isFile() ? ", " + file.length() + " bytes" : ", not written"));
        }
    }
}
