/*
 * Ties the push connection to the service's lifetime. Each start command that carries a usable
 * address asks the manager returned by getManager to connect. Destroying the service asks that
 * same manager to close, so the manager, not the service, holds the link.
 */
package com.obdario.msg.client.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the push link while it runs: each start connects to the host and port given as extras
 * ({@link CIMConnectorManager#CIM_SERVIER_HOST}, {@link CIMConnectorManager#CIM_SERVIER_PORT});
 * stopping the service closes the link.
 */
public class CIMConnectorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String host = intent.getStringExtra(CIMConnectorManager.CIM_SERVIER_HOST);
            int port = intent.getIntExtra(CIMConnectorManager.CIM_SERVIER_PORT, 0);
            // A missing host, or a port of 0 (the default when the extra is absent), skips the
            // connect, and the service keeps running anyway.
            if (host != null && port > 0) {
                CIMConnectorManager.getManager(this).connect(host, port);
            }
        }
        // the app's DuService starts it again with a fresh address after a restart
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        CIMConnectorManager.getManager(this).close();
        super.onDestroy();
    }
}
