/*
 * Bound and started service that holds a list of download tasks. Each start command cancels every
 * task already in the list, or creates an empty list on the first start. A client that binds gets
 * a LocalBinder whose getService returns this same service instance.
 */
package com.ralbelor.shruti.resource;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralbelor.shruti.auth.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class ResourceService extends Service {

    private final IBinder binder = new LocalBinder();
    private List<DownloadTask> downloadTasks;

    @Override
    public void onStart(Intent intent, int startId) { handleCommand(intent); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // service may receive a null intent here, which handleCommand never reads.
        return START_STICKY;
    }

    /**
     * Tasks are cancelled with interruption allowed (cancel(true)). The list keeps its entries
     * afterwards.
     */
    private void handleCommand(Intent intent) {
        if (downloadTasks != null) {
            for (DownloadTask task : downloadTasks) task.cancel(true);
        }
        else {
            downloadTasks = new ArrayList<>();
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    public class LocalBinder extends Binder {
        ResourceService getService() {
            return ResourceService.this;
        }
    }
}
