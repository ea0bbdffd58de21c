/*
 * Stand-in for the support library's LocalBroadcastManager, which no registry here serves: only the
 * members the app calls. Broadcasts stay inside the process and are delivered on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context)
    {
        this.context = context;
    }

    /**
     * One manager for each application, which in an app's process is one for the process.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context application = context.getApplicationContext();
        // In this stub a new application context gives a new manager without receivers, while the
        // library keeps its first manager for the process.
        if (instance == null || instance.context != application)
            instance = new LocalBroadcastManager(application);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver)
    {
        for (int i = receivers.size() - 1; i >= 0; i--)
        {
            if (receivers.get(i) == receiver)
            {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /**
     * Posts the intent to the main thread for every receiver whose filter matches it; returns
     * whether any did. A receiver unregistered before delivery does not get it.
     */
    public synchronized boolean sendBroadcast(final Intent intent)
    {
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        boolean matched = false;

        for (int i = 0; i < receivers.size(); i++)
        {
            if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0)
            {
                final BroadcastReceiver receiver = receivers.get(i);
                matched = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (isRegistered(receiver))
                            receiver.onReceive(context, intent);
                    }
                });
            }
        }

        return matched;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver)
    {
        return receivers.contains(receiver);
    }
}
