/*
 * Applies download, package and startup events to the game center screen, choosing the work by the
 * message's what code. Most cases either update one app's progress in an adapter, or rebuild the
 * activity's downloadedList and recommendedList from app_list.config in the app data dir. After a
 * rebuild they set the visibility of the list views and progressLayout and hand the lists to
 * gridAdapter and bestAdapter. In single-list mode every app lives in downloadedList and
 * gridAdapter shows progress; otherwise bestAdapter does. The adapters, views and appContext are
 * static fields of GameCenterActivity that all the cases share.
 */
package com.galtenor.kxqp.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.galtenor.kxqp.AppConfig;
import com.galtenor.kxqp.DownloadTask;
import com.galtenor.kxqp.GameDownloadManager;

import java.util.List;

/**
 * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
 * creates it, and that thread must have one.
 */
class GameCenterHandler extends Handler {
    final GameCenterActivity activity;

    GameCenterHandler(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 0 and 1 come from DownloadProgressReceiver and 3 and 4 from PackageChangeReceiver;
        // unknown codes fall to default and do nothing.
        switch (msg.what) {
        case 0:  // error
            // msg.obj carries the game id as a String, in the form DownloadProgressReceiver sends
            // it.
            String gameId = (String) msg.obj;
            if (AppConfig.isSingleListMode()) {
                // A status of 6 with progress -1 marks the failure on the game's row; 6 is also
                // one of the two statuses that case 6 retries.
                GameCenterActivity.gridAdapter.setDownloadProgress(gameId, 6, -1);
            } else {
                GameCenterActivity.bestAdapter.setDownloadProgress(gameId, 6, -1);
            }
            break;
        case 1:  // progress
            gameId = (String) msg.obj;
            int downloaded = msg.arg1;
            // A value of 100 means the download finished: the game's shortcut priority is saved
            // and both lists are rebuilt, instead of only moving a progress bar.
            if (downloaded == 100) {
                if (gameId != null && gameId.length() > 0)
                    activity.saveShortcutPriority(gameId, true);
                String savePath = activity.getAppDataDir() + "game_res/3rd/config/app_list.config";
                // In single-list mode parseAllAppList fills the one list and recommendedList keeps
                // its earlier contents; otherwise the downloaded and recommended lists are both
                // reloaded.
                activity.downloadedList = AppConfig.isSingleListMode()
                        ? activity.parseAllAppList(savePath)
                        : activity.parseDownloadedAppList(savePath);
                if (!AppConfig.isSingleListMode())
                    activity.recommendedList = activity.getRecommendedAppList();
                // Each list view is hidden when its list is empty, and left alone when it has not
                // been created yet.
                if (GameCenterActivity.downloadedListView != null) {
                    if (activity.downloadedList.size() == 0)
                         GameCenterActivity.downloadedListView.setVisibility(View.GONE);
                     else
                         GameCenterActivity.downloadedListView.setVisibility(View.VISIBLE);
                 }
                 if (GameCenterActivity.recommendedListView != null) {
                     if (activity.recommendedList.size() == 0)
                         GameCenterActivity.recommendedListView.setVisibility(View.GONE);
                     else
                         GameCenterActivity.recommendedListView.setVisibility(View.VISIBLE);
                 }
                // The progress layout shows only while both lists are empty; with 0 downloaded and
                // 3 recommended apps, show is true and the layout is hidden.
                boolean show = activity.downloadedList.size() != 0 || activity.recommendedList.size() != 0;
                if (GameCenterActivity.progressLayout != null)
                    GameCenterActivity.progressLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                GameCenterActivity.gridAdapter.addList(activity.downloadedList);
                GameCenterActivity.bestAdapter.addList(activity.recommendedList);
            } else {
                // Partial progress needs a non-empty game id; for example, arg1 42 sets status 0
                // with progress 42 on that game's row in bestAdapter, or in gridAdapter in
                // single-list mode.
                if (gameId != null && gameId.length() > 0) {
                    if (AppConfig.isSingleListMode()) {
                        GameCenterActivity.gridAdapter.setDownloadProgress(gameId, 0, downloaded);
                    } else
                        GameCenterActivity.bestAdapter.setDownloadProgress(gameId, 0, downloaded);
                }
            }
            break;
        case 2:
            // arg1 picks the branch: 0 adds shortcuts for the listed apps unless they are already
            // installed, and any other value initialises AppConfig and starts the download
            // service.
            if (msg.arg1 == 0) {
                if (!activity.isShortcutInstalled()) {
                    // shortcutApps collects both lists before addShortcut runs, so the shortcuts
                    // cover downloaded and recommended apps alike.
                    GameCenterActivity.shortcutApps.addAll(activity.downloadedList);
                    GameCenterActivity.shortcutApps.addAll(activity.recommendedList);
                    activity.addShortcut();
                }
            } else {
                // servicesStarted is set right after AppConfig.init, and the download service is
                // started only when an active network is both available and connected.
                AppConfig.init((Activity) GameCenterActivity.appContext);
                activity.servicesStarted = true;
                ConnectivityManager manager = (ConnectivityManager)GameCenterActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network, so no service is started.
                if (networkInfo != null) {
                    boolean connected = networkInfo.isAvailable() && networkInfo.isConnected();
                    if (connected) {
                        // The action is the package name followed by .action.downloadcomp, and
                        // setPackage keeps the intent inside this app.
                        Intent intent = new Intent(GameCenterActivity.appContext.getPackageName() +".action.downloadcomp");
                        intent.setPackage(GameCenterActivity.appContext.getPackageName());
                        GameCenterActivity.appContext.startService(intent);
                    }
                }
            }
            // Both branches bind the remote service and start the statistics report with action 4.
            PlatformService.bindRemote(GameCenterActivity.appContext);
            activity.startStatisticsReport(4);
            break;
        case 3:  // package added
            String pkgName = (String) msg.obj;
            // Only apps already in downloadedList are matched, by case-insensitive package name,
            // and the loop stops at the first match.
            for (int i = 0; i < activity.downloadedList.size(); ++i) {
                GaltenorAppInfo info = (GaltenorAppInfo) activity.downloadedList.get(i);
                if (info.getAppPackageName().equalsIgnoreCase(pkgName)) {
                    GameDownloadManager downloadManager = GameDownloadManager.getInstance();
                    if (msg.what == 4) {
                        
                        if (GameCenterActivity.gridAdapter.mUninstallPackageName != null && GameCenterActivity.gridAdapter.mUninstallPackageName.equalsIgnoreCase(pkgName)) {
                            GameCenterActivity.gridAdapter.updateListPriority(info.getGameId(), AppShortcutGridAdapter.SHORTCUT_OP_REMOVE);
                            downloadManager.updateState(info.getGameId(), 3, null);
                            GameCenterActivity.gridAdapter.removeGameRes(info);
                            GameCenterActivity.gridAdapter.remove(info.getAppPackageName());
                            GameCenterActivity.gridAdapter.mUninstallPackageName = null;
                        }
                        String savePath = activity.getAppDataDir() + "game_res/3rd/config/app_list.config";
                        activity.downloadedList = activity.parseDownloadedAppList(savePath);
                        activity.recommendedList = activity.getRecommendedAppList();
                        if (GameCenterActivity.downloadedListView != null) {
                            if (activity.downloadedList.size() == 0)
                                GameCenterActivity.downloadedListView.setVisibility(View.GONE);
                            else
                                GameCenterActivity.downloadedListView.setVisibility(View.VISIBLE);
                        }
                        if (GameCenterActivity.recommendedListView != null) {
                            if (activity.recommendedList.size() == 0)
                                GameCenterActivity.recommendedListView.setVisibility(View.GONE);
                            else
                                GameCenterActivity.recommendedListView.setVisibility(View.VISIBLE);
                        }
                        boolean show = activity.downloadedList.size() != 0 || activity.recommendedList.size() != 0;
                        if (GameCenterActivity.progressLayout != null)
                             GameCenterActivity.progressLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                        Log.d(GameCenterActivity.logTag, "MSG_APP_UNINSTALLED mAppGridAdapter: " + GameCenterActivity.gridAdapter);
                        GameCenterActivity.gridAdapter.addList(activity.downloadedList);
                        GameCenterActivity.bestAdapter.addList(activity.recommendedList);
                    } else {
                        // For an installed package that matches, the game's download state in the
                        // download manager becomes 5.
                        downloadManager.updateState(info.getGameId(), 5, null);
                    }
                    break;
                }
            }
            break;
        case 4:  // package removed
            pkgName = (String) msg.obj;
            // A removed package is handled only if it matches an app in downloadedList; otherwise
            // the message changes nothing.
            for (int i = 0; i < activity.downloadedList.size(); ++i) {
                GaltenorAppInfo info = (GaltenorAppInfo) activity.downloadedList.get(i);
                if (info.getAppPackageName().equalsIgnoreCase(pkgName)) {
                    GameDownloadManager downloadManager = GameDownloadManager.getInstance();
                    if (msg.what == 4) {
                        
                        // If this is the package the grid adapter recorded for uninstall,
                        // updateListPriority removes it with SHORTCUT_OP_REMOVE, its download
                        // state becomes 3, removeGameRes and remove are called for it, and the
                        // recorded name is cleared so a later removal is not handled this way.
                        if (GameCenterActivity.gridAdapter.mUninstallPackageName != null && GameCenterActivity.gridAdapter.mUninstallPackageName.equalsIgnoreCase(pkgName)) {
                            GameCenterActivity.gridAdapter.updateListPriority(info.getGameId(), AppShortcutGridAdapter.SHORTCUT_OP_REMOVE);
                            downloadManager.updateState(info.getGameId(), 3, null);
                            GameCenterActivity.gridAdapter.removeGameRes(info);
                            GameCenterActivity.gridAdapter.remove(info.getAppPackageName());
                            GameCenterActivity.gridAdapter.mUninstallPackageName = null;
                        }
                        // After any matching removal, both lists are rebuilt from app_list.config
                        // whatever the mode, using parseDownloadedAppList rather than
                        // parseAllAppList.
                        String savePath = activity.getAppDataDir() + "game_res/3rd/config/app_list.config";
                        activity.downloadedList = activity.parseDownloadedAppList(savePath);
                        activity.recommendedList = activity.getRecommendedAppList();
                        if (GameCenterActivity.downloadedListView != null) {
                            if (activity.downloadedList.size() == 0)
                                GameCenterActivity.downloadedListView.setVisibility(View.GONE);
                            else
                                GameCenterActivity.downloadedListView.setVisibility(View.VISIBLE);
                        }
                        if (GameCenterActivity.recommendedListView != null) {
                            if (activity.recommendedList.size() == 0)
                                GameCenterActivity.recommendedListView.setVisibility(View.GONE);
                            else
                                GameCenterActivity.recommendedListView.setVisibility(View.VISIBLE);
                        }
                        boolean show = activity.downloadedList.size() != 0 || activity.recommendedList.size() != 0;
                        if (GameCenterActivity.progressLayout != null)
                            GameCenterActivity.progressLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                        Log.d(GameCenterActivity.logTag, "MSG_APP_UNINSTALLED mAppGridAdapter: " + GameCenterActivity.gridAdapter);
                        GameCenterActivity.gridAdapter.addList(activity.downloadedList);
                        GameCenterActivity.bestAdapter.addList(activity.recommendedList);
                    } else {
                        downloadManager.updateState(info.getGameId(), 5, null);
                    }
                    break;
                }
            }
            break;
        case 5:  // reload app lists
            String savePath = activity.getAppDataDir() + "game_res/3rd/config/app_list.config";
            // Rebuilds the lists with the same single-list rules as a finished download, without
            // saving any shortcut priority.
            activity.downloadedList = AppConfig.isSingleListMode()
                    ? activity.parseAllAppList(savePath)
                    : activity.parseDownloadedAppList(savePath);
            if (!AppConfig.isSingleListMode())
                activity.recommendedList = activity.getRecommendedAppList();
            if (GameCenterActivity.downloadedListView != null) {  
                if (activity.downloadedList.size() == 0)
                    GameCenterActivity.downloadedListView.setVisibility(View.GONE);
                else
                    GameCenterActivity.downloadedListView.setVisibility(View.VISIBLE);
            }
            if (GameCenterActivity.recommendedListView != null) {
                if (activity.recommendedList.size() == 0)
                    GameCenterActivity.recommendedListView.setVisibility(View.GONE);
                else
                    GameCenterActivity.recommendedListView.setVisibility(View.VISIBLE);
            }
            boolean show = activity.downloadedList.size() != 0 || activity.recommendedList.size() != 0;
            if (GameCenterActivity.progressLayout != null) {
                GameCenterActivity.progressLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
            
            // When orderEmpty is set, the grid's delete controls are turned off before the list is
            // loaded.
            if (activity.orderEmpty)
                GameCenterActivity.gridAdapter.setIsShowDelete(false);
            // Both adapters are refilled even in single-list mode, where bestAdapter receives the
            // unchanged recommendedList.
            GameCenterActivity.gridAdapter.addList(activity.downloadedList);
            GameCenterActivity.bestAdapter.addList(activity.recommendedList);
            break;
        case 6: // restart pending download tasks
            ConnectivityManager connManager = (ConnectivityManager)GameCenterActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            // Pending downloads restart only on Wi-Fi: activeNetwork is null when there is no
            // network, and a mobile connection leaves haveConn false.
            boolean isWifiConn = activeNetwork != null &&
                                       activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            boolean haveConn = false;
            if (isWifiConn) {
                haveConn = activeNetwork.isAvailable() && activeNetwork.isConnected();
            }
            if (haveConn) {      //if wifi connected
                // The list scanned is the one whose adapter shows progress: recommendedList in
                // two-list mode, downloadedList in single-list mode.
                int len = !AppConfig.isSingleListMode()
                        ? activity.recommendedList.size()
                        : activity.downloadedList.size();
                GameDownloadManager downloadManager = GameDownloadManager.getInstance();
                List<DownloadTask> downloadTasks = downloadManager.getDownloadTasks();
                // Tasks come from a single getDownloadTasks call made before the loop, and each
                // app scans the whole task list for its game id.
                for (int k = 0; k < len; ++k) {
                    GaltenorAppInfo info = (GaltenorAppInfo)(!AppConfig.isSingleListMode()
                            ? activity.recommendedList.get(k)
                            : activity.downloadedList.get(k));
                    // Statuses 6 and 2 are retried; 6 is the status case 0 passes on error, and 2
                    // is the one this case sets after a restart.
                    if (info.getDownloadStatus() == 6
                            || info.getDownloadStatus() == 2) {
                        // restart only the first matching task; skip the app if its resource is unknown
                        for (DownloadTask task : downloadTasks) {
                            if (task.gameId.equals(info.getGameId())) {
                                // A null from findResource abandons all of this app's tasks,
                                // whereas a task without a savePath is passed over and the next
                                // task for the same game is tried.
                                if (downloadManager.findResource(task.resourceKey) == null)
                                    break;
                                if (task.savePath == null)
                                    continue;
                                // Every stored field of the task goes into the service intent, so
                                // the download component resumes with the same URL, save path and
                                // md5 values.
                                Intent intent = new Intent(GameCenterActivity.appContext.getPackageName() +".action.downloadcomp");
                                intent.setPackage(GameCenterActivity.appContext.getPackageName());
                                intent.putExtra("gameid", task.gameId);
                                intent.putExtra("version", task.version);
                                intent.putExtra("level", task.level);
                                intent.putExtra("forceUpdate", task.forceUpdate);
                                intent.putExtra("gamename", task.gameName);
                                intent.putExtra("gamelib", task.gameLib);
                                intent.putExtra("urlpath", task.urlPath);
                                intent.putExtra("gametype", task.gameType);
                                intent.putExtra("savePath", task.savePath);
                                intent.putExtra("patch", task.patch);
                                intent.putExtra("omd5", task.omd5);
                                intent.putExtra("nmd5", task.nmd5);
                                intent.putExtra("dmd5", task.dmd5);
                                intent.putExtra("autodl", false);
                                // Bit 4 is ORed into the stored flag, so a flag of 1 is sent as 5,
                                // and a flag that already contains 4 is sent unchanged.
                                intent.putExtra("flag", task.flag | 4);
                                intent.putExtra("notifytitle", task.notifyTitle);
                                intent.putExtra("notifymsg", task.notifyMsg);

                                // Once the service is started, the row is set to status 2 with
                                // progress 0, and 2 is also a status that this retry check
                                // accepts.
                                GameCenterActivity.appContext.startService(intent);
                                (AppConfig.isSingleListMode() ? GameCenterActivity.gridAdapter
                                        : GameCenterActivity.bestAdapter).setDownloadProgress(task.gameId, 2, 0);
                                break;
                            }
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }
}
