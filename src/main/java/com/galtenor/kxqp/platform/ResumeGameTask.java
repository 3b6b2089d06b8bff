/*
 * Runnable that resumes a game remembered in the "gameInfo" preferences. It opens NextChapter,
 * then consumes the stored id so the resume happens once. It then looks the game up through
 * GameDownloadManager. An unfinished or unknown game is handed to NextChapter by broadcast, either
 * as a download or, when offline, as a notify. A finished local game is started through the
 * worker, launched, or sent to the package installer, depending on its type.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.DownloadTask;
import com.galtenor.kxqp.GameDownloadManager;
import com.galtenor.kxqp.GameJNI;

import java.io.File;
import java.util.Iterator;

class ResumeGameTask implements Runnable {
    final PlatformService service;

    ResumeGameTask(PlatformService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The same mode rule as in the disconnect handler applies, so both read and write the one
        // preferences file.
        String currentGameId = this.service.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("currentGameId", null);
        // With no stored id the task does nothing.
        if (currentGameId != null) {
            Intent chapterIntent = new Intent(service, NextChapter.class);
            chapterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(chapterIntent);
            // The id is removed right after the activity starts, so a second run will not resume
            // the same game.
            service.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGameId").commit();
            DownloadTask game;
            if (PlatformService.activeTask != null) {
                PlatformService.activeTask.signalBound();
            }
            GameDownloadManager manager = GameDownloadManager.getInstance();
            // The manager is initialised with the service before any lookup.
            manager.init(this.service);
            boolean networkAvailable = AppInfo.getInstance().isNetworkAvailable(this.service);
            // When manager.getGame returns null, the game is searched for in the list of games
            // available for the current network.
            if ((game = manager.getGame(currentGameId)) == null) {
                if (networkAvailable) {
                    // The list type is 2 on wifi and 0 otherwise. If no entry's gameId matches,
                    // nothing is sent.
                    int type = GameJNI.isWifiConnected() ? 2 : 0;
                    Iterator iterator = manager.getGames(type).iterator();
                    while (iterator.hasNext()) {
                        if (!(game = (DownloadTask) iterator.next()).gameId.equals(currentGameId)) {
                            continue;
                        }
                        // This broadcast tells NextChapter to download the game, passing the task
                        // in "detail".
                        String action = service.getPackageName() + ".action." + "NextChapter" + "." + "Download";
                        Intent downloadIntent = new Intent(action);
                        downloadIntent.putExtra("detail", game);
                        downloadIntent.putExtra("dlType", "download");
                        service.sendBroadcast(downloadIntent);
                        return;
                    }
                } else {
                    // Offline and with an unknown game, only the Notify broadcast is sent.
                    Intent notifyIntent = new Intent(service.getPackageName() + ".action." + "NextChapter" + "." + "Notify");
                    service.sendBroadcast(notifyIntent);
                    return;
                }
            } else {
                // Any state other than 1 means the game still needs downloading.
                if (!(game.state == 1)) {
                    try {
                        // The task waits about 800 ms before broadcasting, and an interrupted
                        // sleep is ignored.
                        Thread.sleep(800L);
                    } catch (Exception e) {
                    }
                    if (!networkAvailable) {
                        Intent notifyIntent = new Intent(service.getPackageName() + ".action." + "NextChapter" + "." + "Notify");
                        service.sendBroadcast(notifyIntent);
                        return;
                    } else {
                        String action = service.getPackageName() + ".action." + "NextChapter" + "." + "Download";
                        Intent downloadIntent = new Intent(action);
                        downloadIntent.putExtra("detail", game);
                        downloadIntent.putExtra("dlType", "download");
                        service.sendBroadcast(downloadIntent);
                        return;
                    }
                } else if ((game = manager.getLocalGame(currentGameId)) != null) {
                    Log.d("PlatformService", "path=" + game.savePath + ", lib=" + game.gameLib);
                    // Type 1 games run through the worker, with the saved path and gameLib as the
                    // original package.
                    if (game.gameType == 1) {
                        Intent startIntent = new Intent();
                        startIntent.putExtra("extra.apk.path", game.savePath);
                        startIntent.putExtra("extra.orig.package", game.gameLib);
                        startIntent.putExtra("hasActivity", true);
                        startIntent.putExtra("gameId", game.gameId);
                        startIntent.putExtra("flag", game.flag);
                        PlatformService.postToWorker(startIntent, null);
                        return;
                    } else if (!(game.gameType == 3)) {
                        return;
                    } else {
                        Log.d("PlatformService", "start Install Game");
                        // Type 3 is an installed package. If it is present it is launched, and if
                        // it has no launch intent nothing happens.
                        if (GameJNI.isPackageInstalled(game.gameLib)) {
                            Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(game.gameLib);
                            if (launchIntent != null) {
                                service.startActivity(launchIntent);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            // Otherwise the saved archive is opened with the package-installer
                            // MIME type in a new task.
                            Uri apkUri = Uri.fromFile(new File(game.savePath));
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(installIntent);
                            return;
                        }
                    }
                }
            }
        }
    }
}
