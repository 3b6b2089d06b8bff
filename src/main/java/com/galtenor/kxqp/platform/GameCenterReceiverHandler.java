/*
 * Message handler that turns the receiver's message codes into actions. Codes 0 to 2 all recheck
 * shortcut state with false, 3 removes the game center shortcut, and 4 starts the component
 * download service only when Wi-Fi is connected. Any other code is ignored. Work runs on the
 * handler's looper and uses the receiver's context for system services.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

class GameCenterReceiverHandler extends Handler {
    final GameCenterReceiver receiver;

    GameCenterReceiverHandler(GameCenterReceiver gameCenterReceiver) {
        this.receiver = gameCenterReceiver;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                this.receiver.checkShortcutState(false);
                return;
            case 1:
                this.receiver.checkShortcutState(false);
                return;
            case 2:
                this.receiver.checkShortcutState(false);
                return;
            case 3:
                this.receiver.uninstallGameCenterShortcut();
                return;
            case 4:
                ConnectivityManager manager = (ConnectivityManager) this.receiver.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                // A null active network counts as unavailable; otherwise the network must be both
                // available and connected.
                boolean available = info != null ? info.isAvailable() && info.isConnected() : false;
                // Starts the component download only on a connected Wi-Fi network
                if (info != null && available && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    // The action is built from the package name, e.g. package p gives
                    // p.action.downloadcomp, and setPackage limits the start to this app's own
                    // service.
                    Intent intent = new Intent(this.receiver.context.getPackageName() + ".action.downloadcomp");
                    intent.setPackage(this.receiver.context.getPackageName());
                    this.receiver.context.startService(intent);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
