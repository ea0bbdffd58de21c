/*
 * Runs AudioCacheService under Robolectric: the service is created once, then onStartCommand and
 * onBind are called directly. A receiver on the app's LocalBroadcastManager records the AudioCache
 * broadcasts. await drives the main looper and runs each service the app started. A test issues
 * commands, calls await until a condition holds, then inspects broadcasts and started.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService as Android would, records the AudioCache broadcasts it sends, and runs
 * the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase
{
    static final String PACKAGE = "com.melnolia.harmonica.harmonicaringtones.harmonicaapp.";
    static final String EXTRA = PACKAGE + "extra.";
    /**
     * Only these AudioCache actions are recorded; a broadcast of any other action goes unseen.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR",
            "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "DOWNLOADING"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** The intents of the services the app started, in order, once each has been run. */
    final List<Intent> started = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Raised after each command, so every call gets its own start id.
     */
    private int startId = 1;

    /** Creates AudioCacheService and starts it with START; returns what onStartCommand gave. */
    int start()
    {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : BROADCASTS)
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        // The receiver is registered before the service is created, so nothing the service sends
        // from its start on is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        // create runs onCreate only; starting is done by command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        return command(action("START"));
    }

    /** The service as a bound client gets it. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind()
    {
        // The cast holds only while onBind returns a ServiceBinder of the service; the blank
        // Intent carries nothing.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    int command(Intent intent)
    {
        return service.onStartCommand(intent, 0, startId++);
    }

    static Intent action(String action, String... extras)
    {
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
        // Extras come as name and value pairs: action("DELETE", "FROM_URI", u) puts u under EXTRA
        // + "FROM_URI". An odd count fails on the last name.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        return intent;
    }

    static void send(Intent intent)
    {
        // Receivers run only when the main looper is idled, so a test calls await after sending.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    /** The last AudioCache broadcast of that action, or null. */
    Intent broadcast(String action)
    {
        Intent last = null;
        for (Intent intent : broadcasts)
        {
            // Later matches replace earlier ones, so the last broadcast of the action wins.
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + action))
                last = intent;
        }
        return last;
    }

    List<String> statusChanges(String uri)
    {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            // Broadcasts are matched by action suffix and the FILE extra, and the statuses are
            // returned in the order recorded.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    /** The intents of the started services of that class. */
    List<Intent> started(Class<? extends Service> serviceClass)
    {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : started)
        {
            if (intent.getComponent().getClassName().equals(serviceClass.getName()))
                intents.add(intent);
        }
        return intents;
    }

    /**
     * Delivers what the main thread has and runs each service the app started, until done holds.
     */
    void await(BooleanSupplier done) throws Exception
    {
        // The deadline is ten seconds from now; after it the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Delivers queued broadcasts and posted work, which may start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                started.add(intent);
                // Each started service is built with its intent, created and given one start
                // command, always with start id 1.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // A second pass delivers the broadcasts those services have sent by now.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Pauses between rounds, giving other threads time before the condition is checked
            // again.
            Thread.sleep(10);
        }
    }
}
