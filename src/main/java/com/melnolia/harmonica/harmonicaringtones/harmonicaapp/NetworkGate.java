package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up now, for callers that have no Context at hand: it asks
 * the ConnectivityManager of the process's application.
 */
final class NetworkGate
{
    private NetworkGate()
    {
    }

    /**
     * False whenever the application cannot be found or no network is active.
     */
    static boolean isAvailable()
    {
        Context context;
        try
        {
            // The framework's record of the application running in this process
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException ex)
        {
            // Failing to find or call the method counts as no network.
            return false;
        }

        if (context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Connected, not merely connecting.
        return networkInfo != null && networkInfo.isConnected();
    }
}
