package de.velnerex.crm.core.connectivity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the main screen. It holds no work of its own and is not restarted by the system;
 * when the user removes the app's task it stops itself.
 */
public class StartService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
