package com.prinetix.battery.power.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the power bar service when it receives a broadcast.
 */
public class RestartReceiver extends BroadcastReceiver
{
    /**
     * Starts PowerBarService for any broadcast delivered here, without checking the action.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent i = new Intent(context, PowerBarService.class);
        context.startService(i);
    }
}
