/*
 * Runs the screen shown while a game or game component is prepared: it shows download status, asks
 * the user through dialogs and finally installs, launches or hands off the game. The constructor
 * creates the handler, download receiver and progress task, and each gets this activity, which is
 * why many fields are package-private. The receiver is registered in onCreate and unregistered in
 * onDestroy. Each dialog is built once on first request and reused, and shown only if it is not
 * already showing and the activity is not finishing. getStorageDir picks the storage root, and
 * parseUserinfo reads a config file under that root.
 */
package com.galtenor.kxqp.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.DownloadTask;
import com.galtenor.kxqp.GameDownloadManager;
import com.galtenor.kxqp.GameJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NextChapter extends Activity {

    private final String tag = "PlatformService NextChapter";
    private String packageName;
    private Resources resources;
    DownloadTask pendingGame = null;
    DownloadTask downloadingGame = null;
    private BroadcastReceiver downloadReceiver;
    private boolean resumed = false;
    private boolean launched = false;
    private boolean wifiPromptShown = false;
    private boolean spacePromptShown = false;
    private boolean updatePromptShown = false;
    /**
     * Package-private flags and views below are shared with the handler, receiver, listeners and
     * tasks built with this activity.
     */
    boolean allowBackground = true;
    Dialog exitDialog = null;
    private Dialog spaceDialog = null;
    Dialog wifiDialog = null;
    Dialog unfinishedDialog = null;
    Dialog updateDialog = null;
    private Dialog backgroundDialog = null;
    Runnable statusTask = null;
    String networkStatus = null;
    int dotCount = 0;
    /**
     * Set when the wifi, update, space, unfinished or background dialog is shown. The exit dialog
     * does not set it.
     */
    boolean dialogShown = false;
    /**
     * onKeyDown shows the exit dialog when this is true and the background-download dialog when a
     * non-wifi network is up and this is false.
     */
    boolean launchAllowed = true;
    boolean networkChecked = false;
    Thread downloadThread = null;
    Handler handler;
    TextView statusText;
    TextView progressText;
    ProgressBar progressBar;
    int progress = 0;
    String lastPath;
    /**
     * Marked volatile so that a write made on one thread is seen by reads on others.
     */
    volatile boolean running;
    /**
     * Set when a game is handed to PlatformService. onResume clears it and finishes this activity
     * when the user comes back.
     */
    private boolean thirdPartyStarted = false;
    final Runnable progressTask;
    /**
     * Set in onDestroy so holders of this activity can tell that it is gone.
     */
    boolean destroyed = false;

    public NextChapter() {
        handler = new NextChapterHandler(this);
        downloadReceiver = new DownloadReceiver(this);
        progressTask = new DownloadStatusCheck(this);
    }

    /**
     * Returns the value of attribute name on the last <info> element in game_res/userinfo.cfg
     * under getStorageDir, since later elements overwrite earlier results. For <info uid="42"/>
     * and name "uid" it returns "42". It returns null when the file is missing, empty or
     * unparsable, or when the attribute is absent from the last <info>.
     */
    String parseUserinfo(String name) {
        String data = null;
        Log.d(tag, "parseUserinfo enter");
        InputStream in = null;
        String path = getStorageDir() + "game_res/userinfo.cfg";
        File file = new File(path);
        try {
            if (file.exists()) {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                try {
                    in = new FileInputStream(file);
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    // Copies the file in 1 KB chunks until read returns -1 at end of file. If a
                    // read fails, the bytes read so far are still parsed.
                    while ((byteCount = in.read(buffer)) > 0) {
                        builder.write(buffer, 0, byteCount);
                    }
                    in.close();
                } catch (Exception e) {
                    Log.d(tag, "e=" + e);
                }
                String result = builder.toString("UTF-8");
                if (result == null || result.length() == 0) {
                    return data;
                }
                InputStream bis = null;
                try {
                    // Whitespace-only content leaves bis null, so no attribute value can be read
                    // from it.
                    if ((result != null) && !result.trim().equals("")) {
                        bis = new ByteArrayInputStream(result.getBytes());
                    }
                } catch (Exception e) {
                    Log.d(tag, "parseLocalConfig e" + e);
                    e.printStackTrace();
                }

                XmlPullParser xml = Xml.newPullParser();
                try {
                    xml.setInput(bis, "UTF-8");
                    int type = xml.getEventType();
                    while (type != XmlPullParser.END_DOCUMENT) {
                        switch (type) {
                            case XmlPullParser.START_TAG:
                                if (xml.getName().equalsIgnoreCase("info")) {
                                    data = xml.getAttributeValue(null, name);
                                }
                                break;
                            default:
                                break;
                        }
                        type = xml.next();
                    }
                    bis.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {

        }
        Log.d(tag, "parseUserinfo end");
        return data;
    }

    /**
     * The task's size and listener are fixed by the first call, because later calls reuse the
     * dialog already built. The message gets the size in MB: 52428800 bytes gives 50.0.
     */
    void showDownloadWithoutWifiDialog(final DownloadTask task) {
        if (wifiDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("dl_dl_without_wifi", "string", getPackageName());
            String message = String.format(getResources().getString(resId), (float) task.size / (1024 * 1024));
            builder.setMessage(message);
            resId = getResources().getIdentifier("hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new ConfirmDownloadListener(NextChapter.this, task));
            resId = getResources().getIdentifier("quit_game", "string", getPackageName());
            builder.setNegativeButton(getResources().getString(resId), new DismissAndResetListener(this));

            wifiDialog = builder.create();
            wifiDialog.setCancelable(false);
            // Not cancelable, so the user must pick a button. The key listener handles keys that
            // still reach the dialog.
            wifiDialog.setOnKeyListener(new SearchKeyHandler(this));
        }
        if (!wifiDialog.isShowing() && !NextChapter.this.isFinishing()) {
            wifiDialog.show();
            dialogShown = true;
        }
    }

    /**
     * forceUpdate "1" picks the forced-update message and a quit button. Any other value adds a
     * no-prompt checkbox and a no-update button. forceUpdate must not be null. As with the other
     * dialogs, the first call fixes task and current.
     */
    void showForceUpdateDialog(final DownloadTask task, final DownloadTask current) {
        if (updateDialog == null) {
            boolean is_force_update = task.forceUpdate.equals("1");
            // AlertDialogBuilder, not the platform AlertDialog.Builder, provides setCheckBox used
            // below.
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            int resId1 = getResources().getIdentifier("dl_force_update_without_wifi", "string", getPackageName());
            int resId2 = getResources().getIdentifier("dl_update_without_wifi", "string", getPackageName());
            String message = String.format(getResources().getString(is_force_update ? resId1 : resId2), (float) task.size / (1024 * 1024));
            builder.setMessage(message);
            resId1 = getResources().getIdentifier("hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId1));
            if (!is_force_update) {
                resId1 = getResources().getIdentifier("next_no_prompt", "string", getPackageName());
                builder.setCheckBox(getResources().getString(resId1), false, new GameUpdatePromptListener(this));
            }
            resId1 = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId1), new DownloadConfirmListener(NextChapter.this, task));

            resId1 = getResources().getIdentifier("quit_game", "string", getPackageName());
            resId2 = getResources().getIdentifier("no_update", "string", getPackageName());
            // The negative listener gets the force flag and current task, so its action can differ
            // between forced and optional updates.
            builder.setNegativeButton(getResources().getString(is_force_update ? resId1 : resId2), new ConfirmCloseListener(this, is_force_update, current));

            updateDialog = builder.create();
            updateDialog.setCancelable(false);
            updateDialog.setOnKeyListener(new SearchKeyIgnoreListener(this));
        }
        if (!updateDialog.isShowing() && !NextChapter.this.isFinishing()) {
            updateDialog.show();
            dialogShown = true;
        }
    }

    /**
     * Every gameType other than 3 goes to PlatformService's worker with the APK path, package, id
     * and flag. This screen stays open until onResume sees thirdPartyStarted. Type 3 is installed
     * through the system installer or launched if already present.
     */
    void startGame(final DownloadTask task, boolean forceInstall) {
        if (task.gameType != 3) {
            Log.d(tag, "startThirdPartyGame NextChapter");
            thirdPartyStarted = true;
            Intent intent = new Intent();
            intent.putExtra("extra.apk.path", task.savePath);
            intent.putExtra("extra.orig.package", task.gameLib);
            intent.putExtra("hasActivity", true);
            intent.putExtra("gameId", task.gameId);
            intent.putExtra("flag", task.flag);

            PlatformService.postToWorker(intent, null);
        } else {
            Log.d(tag, "start Install Game");

            // forceInstall forces the installer even when the package is present. Otherwise an
            // installed package is launched directly and this screen stays open.
            if (forceInstall || !GameJNI.isPackageInstalled(task.gameLib)) {
                Uri packageURI = Uri.fromFile(new File(task.savePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(packageURI, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Only the installer path closes this screen. If the package has no launch intent,
                // nothing is started and the screen stays open.
                NextChapter.this.finish();
            } else {
                Intent intent = NextChapter.this.getPackageManager().getLaunchIntentForPackage(task.gameLib);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Unlike the other dialogs, this one stays cancelable, has no key listener and does not set
     * dialogShown.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("exit_dialog_titile", "string", getPackageName());
            builder.setMessage(getResources().getString(resId));
            resId = getResources().getIdentifier("hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new DismissAndFinishListener(this));
            resId = getResources().getIdentifier("exit_dialog_no", "string", getPackageName());
            builder.setNegativeButton(getResources().getString(resId), new DismissAndClearListener(this));

            exitDialog = builder.create();
        }
        if (!exitDialog.isShowing() && !NextChapter.this.isFinishing()) {
            exitDialog.show();
        }
    }

    /**
     * Phone storage needs 20 MB on top of the download, so a 30 MB task shows 50.0 there and 30.0
     * on SD storage. The second format argument names the storage kind.
     */
    final void showNotEnoughSpaceDialog(final DownloadTask task) {
        if (spaceDialog == null) {
            boolean useSdStorage = AppInfo.getInstance().isSdStorage();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("not_enought_space", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));

            long size = task.size;
            if (!useSdStorage) {
                size += 20 * 1024 * 1024;
            }

            resId = getResources().getIdentifier("storage_space_requirement_dload", "string", getPackageName());
            String message = String.format(getResources().getString(resId), (float) size / (1024 * 1024), (useSdStorage ?
                    getResources().getString(getResources().getIdentifier("storage_sd", "string",
                            getPackageName())) :
                    getResources().getString(getResources().getIdentifier("storage_phone", "string",
                            getPackageName()))));

            builder.setMessage(message);

            resId = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            // There is only a positive button, which gets the task.
            builder.setPositiveButton(getResources().getString(resId), new RetryOrFinishListener(NextChapter.this, task));

            spaceDialog = builder.create();
            spaceDialog.setCancelable(false);
            spaceDialog.setOnKeyListener(new SearchKeyListener(NextChapter.this));
        }
        if (!spaceDialog.isShowing() && !NextChapter.this.isFinishing()) {
            spaceDialog.show();
            dialogShown = true;
        }
    }

    final void showUnfinishedDownloadDialog() {
        if (unfinishedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("dl_unfinished_dl_without_wifi", "string", getPackageName());
            String message = getResources().getString(resId);
            builder.setMessage(message);
            resId = getResources().getIdentifier("hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new UnfinishedDownloadListener(NextChapter.this));
            resId = getResources().getIdentifier("quit_game", "string", getPackageName());
            builder.setNegativeButton(getResources().getString(resId), new FinishDialogListener(this));

            unfinishedDialog = builder.create();
            unfinishedDialog.setCancelable(false);
            unfinishedDialog.setOnKeyListener(new SearchKeyBlockListener(NextChapter.this));
        }
        if (!unfinishedDialog.isShowing() && !NextChapter.this.isFinishing()) {
            unfinishedDialog.show();
            dialogShown = true;
        }
    }

    final void downloadComponent(final DownloadTask task) {
        Log.d(tag, "downloadComponent enter flag:" + task.flag);
        // savePath must contain "jar/", or indexOf returns -1 and substring throws. With
        // "/sdcard/.pkg/jar/a.apk" and package "com.x", the result is
        // "/sdcard/.pkg/downloading/com.x.cfg".
        String config = task.savePath.substring(0, task.savePath.indexOf("jar/"))
                + "downloading/" + task.gameLib + ".cfg";
        // The task config is written before the download thread starts, so the config exists from
        // the moment downloading begins.
        GameDownloadManager.getInstance().saveTaskConfig(config, task);
        new DownloadComponentThread(NextChapter.this, task).start();
    }

    /**
     * Offered from onKeyDown when back is pressed on a non-wifi network while launchAllowed is
     * false. The positive button continues downloading and the negative one quits.
     */
    private void showBackgroundDownloadDialog() {
        if (backgroundDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("dl_dl_without_wifi_background", "string", getPackageName());
            String message = getResources().getString(resId);
            builder.setMessage(message);
            resId = getResources().getIdentifier("hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("dl_dl_background", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new BackgroundDownloadListener(this));
            resId = getResources().getIdentifier("quit_game", "string", getPackageName());
            builder.setNegativeButton(getResources().getString(resId), new ExitAfterCleanupListener(this));

            backgroundDialog = builder.create();
        }
        if (!backgroundDialog.isShowing() && !NextChapter.this.isFinishing()) {
            backgroundDialog.show();
            dialogShown = true;
        }
    }

    /**
     * Sends a cancel request to the download service. Since Android 5.0 a service intent must not
     * be implicit, so setPackage limits it to this app.
     */
    final void cancelDownloading() {
        Intent intent = new Intent(getPackageName() + ".action.downloadcomp");
        intent.setPackage(getPackageName());
        intent.putExtra("canceldownloading", true);
        startService(intent);
    }

    /**
     * Always returns a path ending in '/', never null. External storage is used when it is
     * mounted. The app's /data/data directory is used instead when external storage is not
     * mounted, or when it has under 10 MB free and the data directory has over 20 MB free.
     */
    String getStorageDir() {
        String store = null;
        String packageName = getPackageName();
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Hidden directory named after the package on external storage, for example
            // "/storage/emulated/0/.com.x/".
            store = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
            File file = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(file.getPath());
            long blockSize = sf.getBlockSize();
            // Free bytes equal available blocks times block size, computed as a long. 2000 blocks
            // of 4096 bytes is 8192000, under the 10485760-byte limit, so the data directory is
            // checked.
            long availSize = sf.getAvailableBlocks() * blockSize;
            if (availSize < 10 * 1024 * 1024) {
                // Free space for the fallback is measured on Environment.getDataDirectory().
                file = Environment.getDataDirectory();
                sf = new StatFs(file.getPath());
                blockSize = sf.getBlockSize();
                availSize = sf.getAvailableBlocks() * blockSize;
                if (availSize > 20 * 1024 * 1024) {
                    store = "/data/data/" + packageName + "/";
                }
            }
        } else {
            store = "/data/data/" + packageName + "/";
        }
        return store;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getPackageName();
        resources = this.getResources();
        // Layout and view ids are looked up by name at run time, so the layout and ids with these
        // names must exist in this package's resources.
        int layoutId = resources.getIdentifier("next_chapter", "layout", packageName);
        setContentView(layoutId);
        int statusTextId = resources.getIdentifier("text_status", "id", packageName);
        int progressTextId = resources.getIdentifier("text_progress", "id", packageName);
        int progressBarId = resources.getIdentifier("progressBar", "id", packageName);
        statusText = (TextView) findViewById(statusTextId);
        progressText = (TextView) findViewById(progressTextId);
        progressBar = (ProgressBar) findViewById(progressBarId);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter intentFilter = new IntentFilter();
        // Broadcast senders must use these exact action strings, each formed by prefixing the
        // package name.
        intentFilter.addAction(packageName + ".action.NextChapter.Download");
        intentFilter.addAction(packageName + ".action.NextChapter.Notify");
        intentFilter.addAction(packageName + "com.galtenor.kxqp.downloadcomponent.progress");
        intentFilter.addAction(packageName + "com.galtenor.kxqp.downloadcomponent.error");
        registerReceiver(downloadReceiver, intentFilter);

        // Created here because onResume, which always runs after onCreate, removes its pending
        // callbacks from the handler.
        statusTask = new LoadingDotsAnimator(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Exit is offered when there is no network, when wifi is on or when launching is
            // allowed. Otherwise the background-download choice is offered.
            if (!AppInfo.getInstance().isNetworkAvailable(this) ||
                    (GameJNI.isWifiConnected() || launchAllowed)) {
                showExitDialog();
            } else {
                showBackgroundDownloadDialog();
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MODE_MULTI_PROCESS, from Honeycomb on, makes the file be reloaded so a value written by
        // another process is seen.
        SharedPreferences shared = getSharedPreferences("gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        String currentGameId = shared.getString("currentGameId", null);
        // A stored current game id means the game has taken over, so this screen closes whenever
        // it pauses.
        if (currentGameId != null) {
            Log.d(tag, "now I finish");
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(tag, "onRestart enter");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "onResume started=" + resumed);
        if (!resumed) {
            resumed = true;
        }

        // With no network on the first checks, the loading-dots task is stopped and a no-network
        // status is shown in its place.
        if (!AppInfo.getInstance().isNetworkAvailable(this) && !networkChecked) {
            handler.removeCallbacks(statusTask);
            int resId = getResources().getIdentifier("dl_status_no_network", "string", getPackageName());
            networkStatus = getResources().getString(resId);
            statusText.setText(networkStatus);
        }
        // Coming back after a game was handed to PlatformService closes this screen.
        if (thirdPartyStarted) {
            thirdPartyStarted = false;
            finish();
        }
    }
}
