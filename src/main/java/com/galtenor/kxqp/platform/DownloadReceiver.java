/*
 * Writes straight into the fields and views of the NextChapter it was built with, which that
 * chapter's handler tasks and dialogs also use. The Download action stores the task as
 * pendingGame; progress and error broadcasts are then ignored unless their gameid matches
 * pendingGame. At 100, or on an error, both status tasks are removed and running and launchAllowed
 * are set.
 */
package com.galtenor.kxqp.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtenor.kxqp.DownloadTask;
import com.galtenor.kxqp.GameDownloadManager;
import com.galtenor.kxqp.GameJNI;

/**
 * NextChapter's receiver. Download asks for the game's download (with the Wi-Fi, update and space
 * prompts on the way), Notify reports no network, and the download service's progress and error
 * broadcasts drive the status, the progress bar and the start of the game at 100.
 */
class DownloadReceiver extends BroadcastReceiver {
    final NextChapter chapter;

    DownloadReceiver(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = chapter.getPackageName();
        Log.d("PlatformService NextChapter", "onReceive action=" + action);
        if (action.equals(packageName + ".action.NextChapter.Download")) {
            // The task object itself is kept and changed below, so pendingGame sees the flag
            // change.
            DownloadTask task = (DownloadTask) intent.getSerializableExtra("detail");
            Log.d("PlatformService NextChapter", "download gameId=" + task.gameId + ", dlType=" + intent.getStringExtra("dlType"));
            chapter.pendingGame = task;
            // The copy already on disk, if any: the download is then an update of it.
            chapter.downloadingGame = GameDownloadManager.getInstance().getLocalGame(task.gameId);
            chapter.networkChecked = true;
            int resId = chapter.getResources().getIdentifier("dl_status_connecting", "string", packageName);
            chapter.networkStatus = chapter.getResources().getString(resId);
            // Removing before posting keeps at most one statusTask and one progressTask queued:
            // the status shows at once and progressTask runs after 10 s.
            chapter.handler.removeCallbacks(chapter.statusTask);
            chapter.handler.post(chapter.statusTask);
            chapter.handler.removeCallbacks(chapter.progressTask);
            chapter.handler.postDelayed(chapter.progressTask, 10000L);
            // Bit 0x4 of the task's flag allows mobile data, as DownloadComponentThread reads it.
            if (!GameJNI.isWifiConnected() && (task.flag & 0x4) == 0) {
                // The prompts' confirm buttons download it on mobile data.
                task.flag |= 0x4;
                // No copy on disk asks about mobile data; a copy with forceUpdate "1", or with the
                // "gameUpdate" preference unset, asks to update; otherwise the copy starts as it
                // is. For example, flag 16 (0x10) on mobile data with no copy becomes 20 and shows
                // the Wi-Fi dialog.
                if (chapter.downloadingGame == null) {
                    chapter.showDownloadWithoutWifiDialog(task);
                } else if (task.forceUpdate.equals("1")
                        || !chapter.getSharedPreferences("prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", false)) {
                    chapter.showForceUpdateDialog(task, chapter.downloadingGame);
                } else {
                    // Not to be asked again: the copy on disk is played without the update.
                    chapter.startGame(chapter.downloadingGame, false);
                }
            } else if (GameDownloadManager.getInstance().allocateSpace(task.size) == null) {
                chapter.showNotEnoughSpaceDialog(task);
            } else {
                chapter.downloadComponent(task);
            }
        } else if (action.equals(packageName + ".action.NextChapter.Notify")) {
            chapter.handler.removeCallbacks(chapter.statusTask);
            int resId = chapter.getResources().getIdentifier("dl_status_no_network", "string", packageName);
            chapter.networkStatus = chapter.getResources().getString(resId);
            chapter.statusText.setText(chapter.networkStatus);
        } else if (action.equals(packageName + "com.galtenor.kxqp.downloadcomponent.progress")) {
            String gameId = intent.getStringExtra("gameid");
            // Broadcasts for another game, or before any Download action, are ignored.
            if (chapter.pendingGame == null || !chapter.pendingGame.gameId.equals(gameId)) {
                return;
            }
            int percent = intent.getIntExtra("progress", 0);
            chapter.progress = percent;
            chapter.progressBar.setProgress(percent);
            chapter.progressText.setText(percent + "%");
            // At 100 or more the status tasks stop and pendingGame starts with false as the second
            // argument.
            if (percent >= 100) {
                chapter.running = true;
                chapter.launchAllowed = true;
                chapter.handler.removeCallbacks(chapter.statusTask);
                chapter.handler.removeCallbacks(chapter.progressTask);
                chapter.startGame(chapter.pendingGame, false);
            } else {
                // While downloading, back offers the background download.
                chapter.launchAllowed = false;
                // The service reports at most 90 while downloading; the heartbeat moves the bar
                // while it checks and unpacks the file.
                if (percent >= 90 && chapter.downloadThread == null) {
                    chapter.downloadThread = new Thread(new HeartbeatTask(this));
                    chapter.downloadThread.start();
                }
            }
        } else if (action.equals(packageName + "com.galtenor.kxqp.downloadcomponent.error")) {
            String gameId = intent.getStringExtra("gameid");
            if (chapter.pendingGame == null || !chapter.pendingGame.gameId.equals(gameId)) {
                return;
            }
            chapter.running = true;
            chapter.launchAllowed = true;
            chapter.handler.removeCallbacks(chapter.statusTask);
            chapter.handler.removeCallbacks(chapter.progressTask);
            chapter.networkStatus = intent.getStringExtra("error");
            chapter.statusText.setText(chapter.networkStatus);
        }
    }
}
