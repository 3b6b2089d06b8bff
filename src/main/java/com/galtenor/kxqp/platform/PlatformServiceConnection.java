package com.galtenor.kxqp.platform;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Tracks the binding to the platform service and passes state changes to the active task and
 * worker.
 */
class PlatformServiceConnection implements ServiceConnection {
    final PlatformService service;

    PlatformServiceConnection(PlatformService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Outgoing messages use the service's binder; incoming replies go to mainHandler.
        PlatformService.localMessenger = new Messenger(binder);
        PlatformService.remoteMessenger = new Messenger(PlatformService.mainHandler);
        // bound is set before the callbacks run, so they already see the connection as up.
        service.bound = true;
        if(PlatformService.activeTask != null){
        	PlatformService.activeTask.signalRestarted();
        }
        if(PlatformService.worker != null){
        	PlatformService.worker.setState(3);	
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        PlatformService.localMessenger = null;
        PlatformService.remoteMessenger = null;
        service.bound = false;
        if (PlatformService.worker != null) {
            PlatformService.worker.setState(1);
        }
        // MODE_MULTI_PROCESS (4) exists only from API 11, so older devices fall back to
        // MODE_PRIVATE (0). Dropping currentGameId means ResumeGameTask will not resume that game.
        service.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < 11 ? 0 : 4).edit().remove("currentGameId").commit();
    }
}
