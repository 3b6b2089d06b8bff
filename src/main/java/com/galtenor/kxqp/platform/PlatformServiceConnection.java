/*
 * Binding callbacks for the platform service. On connect, they publish static Messengers for
 * talking to the bound service and for its replies, mark the service bound, and move the worker to
 * idle. On disconnect, they clear that shared state, reset the worker to its initial state, and
 * forget the stored current game id.
 */
package com.galtenor.kxqp.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

class PlatformServiceConnection implements ServiceConnection {
    final PlatformService service;

    PlatformServiceConnection(PlatformService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // These messengers are static, so every user of PlatformService sees the newest binding.
        // Each one is replaced on every reconnect.
        PlatformService.serviceMessenger = new Messenger(binder);
        // Replies come back through mainHandler, which therefore processes the bound service's
        // messages.
        PlatformService.replyMessenger = new Messenger(PlatformService.mainHandler);
        service.bound = true;
        // A running task is told the service restarted, so its state follows the new binding.
        if(PlatformService.activeTask != null){
        	PlatformService.activeTask.signalRestarted();
        }
        if(PlatformService.worker != null){
        	PlatformService.worker.setState(WorkerThread.STATE_IDLE);	
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        PlatformService.serviceMessenger = null;
        PlatformService.replyMessenger = null;
        service.bound = false;
        // STATE_INIT marks the worker as unusable until the next onServiceConnected sets it back
        // to idle.
        if (PlatformService.worker != null) {
            PlatformService.worker.setState(WorkerThread.STATE_INIT);
        }
        // MODE_MULTI_PROCESS exists only from API 11, so older devices fall back to
        // MODE_PRIVATE. Dropping currentGameId means ResumeGameTask will not resume that game.
        service.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGameId").commit();
    }
}
