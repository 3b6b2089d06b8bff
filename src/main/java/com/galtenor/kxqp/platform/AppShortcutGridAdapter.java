/*
 * Binds a list of GaltenorAppInfo items into grid cells and turns taps on those cells into
 * downloads, launches, installs or uninstalls. getView reads each item's download status to choose
 * its icons, progress ring, delete mark and shake animation, and attaches per-row listeners that
 * hold a reference back to this adapter. Download state comes in through setDownloadProgress and
 * goes out to GameDownloadManager and to a service intent scoped to this app's package. The
 * shortcut order lives as one ';'-joined string in the "shortcutinfo" preferences, and both
 * updateListPriority and startApp rewrite it. The dialog and launch methods cast mContext to
 * Activity, so the adapter must be built with an Activity for them to work.
 */
package com.galtenor.kxqp.platform;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.EncodingUtils;

import com.galtenor.kxqp.DownloadTask;
import com.galtenor.kxqp.GameDownloadManager;
import com.galtenor.kxqp.GameProcessTracker;

/**
 * Grid adapter for game shortcuts. Items are GaltenorAppInfo, unique by package name when set
 * through addList. It also drives download, launch and uninstall for a tapped item, and keeps the
 * shortcut order in the "shortcutinfo" preferences.
 */
public class AppShortcutGridAdapter extends BaseAdapter {
    public static final String TAG = "AppShortcutGridAdapter";
    protected Context mContext;
    /**
     * Operation codes for updateListPriority: ADD moves a game to the front, REMOVE drops it, and
     * UPDATE clears its flag field.
     */
    public static final int SHORTCUT_OP_ADD = 1;
    public static final int SHORTCUT_OP_REMOVE = 2;
    public static final int SHORTCUT_OP_UPDATE = 3;

    /**
     * Stored by setListType and returned by getListType; nothing else in this class reads the
     * value.
     */
    public static final int LIST_TYPE_DOWNLOADED = 0;
    public static final int LIST_TYPE_RECOMMENDED = 1;

    /**
     * Error codes passed to showErrorDialog to choose the message resource; any other value shows
     * the "hint" title text as the message.
     */
    private static final int ERROR_NO_SPACE = 0;
    private static final int ERROR_NETWORK_UNAVAILABLE = 1;


    /**
     * When true, getView shows the delete mark and shake animation on items whose status is
     * neither 0 nor 3.
     */
    private boolean isShowDelete = false;
    /**
     * Flipped once for each shaking row that getView binds, so neighbouring rows alternate between
     * the two shake animations.
     */
    private boolean shakeMode = false;
    /**
     * Set to false here and not read or written anywhere else in this class.
     */
    private boolean showAddItem = false;
    private int mListType = LIST_TYPE_DOWNLOADED;
    /**
     * Reset to false each time showPopupDialog builds its dialog, so the never-remind checkbox
     * state starts unchecked for every dialog.
     */
    boolean isNeverRemindChecked;

    /**
     * Raw list that holds only GaltenorAppInfo objects; every method in this class casts its
     * elements to that type.
     */
    private List mAppList = new ArrayList();

    /**
     * One touch listener instance is shared by every row view that getView binds.
     */
    View.OnTouchListener mTouchListener = new AppShortcutGridTouchListener(this);
    DataChangeListener mDataListener;

    /**
     * Set just before the system uninstall screen is started, so code outside this class can tell
     * which package the uninstall was for.
     */
    public String mUninstallPackageName;

    /**
     * Dialog fields are kept so a dialog that is still showing is reused instead of being stacked
     * a second time.
     */
    Dialog uninstallDialog = null;
    Dialog errorDialog = null;
    Dialog installDialog = null;

    /**
     * Time in milliseconds of the last list refresh from setDownloadProgress; used to limit plain
     * progress ticks to one refresh per second.
     */
    private long updateTime;

    private static final int MSG_FINISH = 0;
    private Handler mHandler = new ActivityFinishHandler(this);

    /**
     * Only stores the context. The dialog and launch methods later cast it to Activity.
     */
    public AppShortcutGridAdapter(Context context) {
        this.mContext = context;
    }


    /**
     * Deletes depth-first, children before their parent, because File.delete removes a directory
     * only once it is empty.
     */
    public static void deleteAll(File path) {
        // A plain file ends the recursion at once.
        if(path.isFile()) {
            path.delete();
            return;
        }

        File[] files = path.listFiles();
        for(File f : files) {
            deleteAll(f);
        }

        // Runs only after every child has been removed, so the now-empty directory can be deleted.
        path.delete();
    }

    /**
     * Single refresh point used by the list-changing methods, so the grid redraws after each
     * change.
     */
    final void updateData() {
        notifyDataSetChanged();
    }


    /**
     * Replaces the current contents with the given items, keeping only the first item for each
     * package name. A null or empty list leaves the adapter empty and still refreshes. The
     * caller's list object is not kept, only its elements.
     */
    public void addList(List list) {
        boolean isListEmpty;
        if(list == null ||  list.isEmpty()){
            isListEmpty =  true;
        } else {
            isListEmpty =  false;
        }

        // The old contents are dropped before the new ones are copied, so duplicates are checked
        // only against items from this call.
        mAppList.clear();
        boolean isDuplicate = false;
        if(!isListEmpty){
            for (GaltenorAppInfo node : (List<GaltenorAppInfo>) list) {
                isDuplicate = false;
                // Linear scan over the items kept so far, so adding n items costs about n*n/2
                // comparisons. getAppPackageName must not be null for items already kept, because
                // equals is called on it.
                for (GaltenorAppInfo item : (List<GaltenorAppInfo>) mAppList) {
                    if (item.getAppPackageName().equals(node.getAppPackageName())) {
                        isDuplicate = true;
                    }
                }
                if (!isDuplicate) {
                    mAppList.add(node);
                }
            }
        }
        updateData();
    }

    /**
     * Empties the list and redraws the grid.
     */
    public void clear() {
        if (mAppList != null) {
            mAppList.clear();
            updateData();
        }
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it show up only after the
     * next notifyDataSetChanged.
     */
    public List getAppInfoList() {
        return mAppList;
    }

    /**
     * Builds a new list of package names in display order. The result may hold duplicates only if
     * items were added through the live list from getAppInfoList.
     */
    public ArrayList getAppPackageNameList() {
        ArrayList packageNameList = null;
        if (mAppList != null) {
            packageNameList = new ArrayList();
            for (GaltenorAppInfo item : (List<GaltenorAppInfo>) mAppList) {
                packageNameList.add(item.getAppPackageName());
            }
        }
        return packageNameList;
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    public boolean getIsShowDelete() {
        return isShowDelete;
    }

    @Override
    public Object getItem(int pos) {
        return mAppList.get(pos);
    }

    /**
     * The id is the current position, so ids change when items are removed or reordered.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public int getListType() {
        return mListType;
    }

    /**
     * Returns a two-bit value: bit 0 is the never-remind digit and bit 1 is the install-choice
     * digit of the game's entry. Another example: with "7:0:1;42:1:1" and gameId "42", the search
     * in ";7:0:1;42:1:1" finds index 6, which is where "42" starts in the stored string, so the
     * digits at 9 and 11 give (1 << 1) | 1 = 3.
     */
    public int getNeverRemindSetting(String gameId) {
        int neverRemindSettings = 0;
        if (gameId != null) {
            // A missing preference or a gameId with no entry leaves the result at 0, which
            // startApp reads as "not set".
            SharedPreferences shortcutInfo = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
            String detailsString = shortcutInfo.getString("pref_key_shortcut_games_never_remind", null);
            if (detailsString != null) {
                if (detailsString != null) {
                    // Both digits are read at fixed offsets after the entry whose id is gameId.
                    // Example: "42:1:0" gives neverRemind "1" and installChoice "0", so the result
                    // is (0 << 1) | 1 = 1.
                    int gameInfoStartIndex = (";" + detailsString).indexOf(";" + gameId + ":");
                    int gameIdLen = gameId.length();
                    // Prefixing ';' to both sides matches only whole ids, so "2" does not match
                    // the entry for "42".
                    if (gameInfoStartIndex >= 0) {
                        String neverRemind = detailsString.substring(gameInfoStartIndex + gameIdLen + 1, 
                                gameInfoStartIndex + gameIdLen + 2);
                        String installChoice = detailsString.substring(gameInfoStartIndex + gameIdLen + 3, 
                                gameInfoStartIndex + gameIdLen + 4);
                        // Both characters must be decimal digits, since Integer.parseInt throws
                        // NumberFormatException otherwise. The entry must also reach at least four
                        // characters past the id, or substring throws.
                        neverRemindSettings = (Integer.parseInt(installChoice) << 1) | Integer.parseInt(neverRemind);
                    }
                }
            }
            Log.d(TAG, "getNeverRemindSetting neverRemindSettings = " + neverRemindSettings);
        }
        return neverRemindSettings;
    }

    /**
     * Reuses the recycled view if one is given, looks up every child view by resource name, and
     * resets all visibility, icons, listeners and animation, so nothing carries over from the item
     * that view showed before.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // Resources are looked up by name in this app's own package, so the layout and ids must
        // exist under these exact names.
        String pkgName = mContext.getPackageName();
        if (view == null) {
            int layoutId = mContext.getResources().getIdentifier(
                    "app_category_shortcut_activity_item", "layout", pkgName);
            view = LayoutInflater.from(mContext).inflate(layoutId, null);
        }
        GaltenorAppInfo appInfo = (GaltenorAppInfo) getItem(pos);
        int downloadStatus = appInfo.getDownloadStatus();
        LinearLayout rl = (LinearLayout) view.findViewById(mContext.getResources()
                .getIdentifier("root", "id", pkgName));
        TextView tv = (TextView) view.findViewById(mContext.getResources()
                .getIdentifier("item_app_name", "id", pkgName));
        ImageView iv = (ImageView) view.findViewById(mContext.getResources()
                .getIdentifier("item_app_icon", "id", pkgName));
        // For a new item in status 1 or 5 this picks the "app_new_icon" view, otherwise the
        // "app_download_icon" view. In status 1 or 5 that view is then hidden.
        ImageView download_icon = (ImageView) view.findViewById(mContext.getResources()
                .getIdentifier((appInfo.isNewApp() && (downloadStatus == 1 || downloadStatus == 5)) ? "app_new_icon" : "app_download_icon", "id", pkgName));
        ImageView deleteView = (ImageView) view.findViewById(mContext.getResources()
                .getIdentifier("delete_markView", "id", pkgName));

        CircleProgressView circleProgressView = (CircleProgressView)view.findViewById(mContext.getResources()
            .getIdentifier("circle_progress_view", "id", pkgName));

        rl.setClickable(true);
        rl.setLongClickable(true);
        // Statuses 1 and 5 are the ones startApp treats as ready to launch, so the download ring
        // is hidden.
        if (downloadStatus == 1 || downloadStatus == 5) {
            if (circleProgressView != null) {
                circleProgressView.setVisibility(View.GONE);
            }
            download_icon.setVisibility(View.GONE);
            ImageView packageIcon = (ImageView) view.findViewById(mContext.getResources()
                    .getIdentifier("app_download_icon", "id", pkgName));
            // For game type 3, a missing launch intent means the package is not installed, so the
            // need_install badge is shown. Other types hide the badge.
            if (Integer.parseInt(appInfo.getGameType()) == 3) {
                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                if (launchIntent == null) {
                    packageIcon.setVisibility(View.VISIBLE);
                    packageIcon.setImageResource(mContext.getResources()
                            .getIdentifier("need_install", "drawable", pkgName));
                } else {
                    packageIcon.setVisibility(View.GONE);
                }
            } else {
                packageIcon.setVisibility(View.GONE);
            }
        } else {
            // Any status other than 1 or 5 shows the download badge. This branch uses
            // circleProgressView without a null check, so the layout must contain it.
            download_icon.setVisibility(View.VISIBLE);
            // Status 2 is what startDownloadApk sets when it starts a download, and 4 is what
            // stopDownload sets. Statuses 2, 4 and 6 show the progress ring.
            if (appInfo.getDownloadStatus() == 2
                    || appInfo.getDownloadStatus() == 4 || appInfo.getDownloadStatus() == 6) {
                circleProgressView.setVisibility(View.VISIBLE);
                circleProgressView.setProgress(appInfo.getDownloadProgress());
                // Statuses 4 and 6 show the start icon and status 2 shows the stop icon, matching
                // what a tap would do next.
                download_icon.setImageResource(appInfo.getDownloadStatus() == 4 || appInfo.getDownloadStatus() == 6
                        ? mContext.getResources().getIdentifier("download_start", "drawable", pkgName)
                            : mContext.getResources().getIdentifier("download_stop", "drawable", pkgName));
            } else {
                download_icon.setImageResource(mContext.getResources().getIdentifier("operatenopackage", "drawable", pkgName));
                circleProgressView.setVisibility(View.GONE);
            }
        }
        int visibility;
        // Items in status 0 or 3 never get a delete mark; showUninstallDialog also returns early
        // for these two statuses.
        if (isShowDelete && (downloadStatus != 3 && downloadStatus != 0)) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        deleteView.setVisibility(visibility);
        iv.setVisibility(View.VISIBLE);
        tv.setText(appInfo.getAppName());
        // The app icon is drawn as the background and the selector drawable as the foreground, so
        // the pressed state overlays the icon.
        BitmapDrawable background = new BitmapDrawable(appInfo.getAppIcon());
        // setBackground exists from Jelly Bean. Older releases only have setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iv.setBackground(background);
        } else {
            iv.setBackgroundDrawable(background);
        }
        iv.setImageResource(mContext.getResources().getIdentifier("app_category_item_selector", "drawable", pkgName));
        // New click and long-click listeners are made for each bind, because each one captures the
        // item at this position.
        rl.setOnClickListener(new ShortcutClickListener(this, appInfo));
        rl.setOnLongClickListener(new ShortcutLongClickListener(this, appInfo));
        rl.setOnTouchListener(mTouchListener);
        // Same condition as the delete mark, so only items that can be deleted shake.
        if (isShowDelete && (downloadStatus != 3
                && downloadStatus != 0)) {
            // Flipping before loading gives successive shaking rows opposite animations, for
            // example widget_shake1, widget_shake2, widget_shake1 in bind order.
            shakeMode = !shakeMode;
            Animation animation = AnimationUtils.loadAnimation(mContext,
                    mContext.getResources().getIdentifier((shakeMode ? "widget_shake1" : "widget_shake2"), "anim", pkgName));
            rl.startAnimation(animation);
        } else {
            rl.clearAnimation();
        }
        return view;
    }


    /**
     * Removes the first item whose package name equals the argument. A null name, an empty list or
     * no match leaves the list unchanged and skips the redraw.
     */
    public void remove(String appPackageName) {
        if (appPackageName == null || mAppList == null
                || mAppList.isEmpty()) {
            return;
        }
        GaltenorAppInfo item = null;
        boolean found = false;//标记删除应用是否存在
        for (Iterator it = mAppList.iterator(); it.hasNext();) {
            item = (GaltenorAppInfo) it.next();
            if (appPackageName.equals(item.getAppPackageName())) {
                found = true;
                //如果存在，退出查找循环
                break;
            }
        }
        // Removal is by object after the loop ends, so the list is not changed while the iterator
        // is still in use.
        if (found) {
            mAppList.remove(item);
            updateData();
        }
    }

    /**
     * Deletes the item's config file, its apk, the partial ".dload" file and its plugin directory.
     * Each is removed only if it exists, so a second call on the same item does nothing.
     */
    public void removeGameRes(GaltenorAppInfo appInfo) {
        String SDCardRoot = Environment.getExternalStorageDirectory().toString() + "/." + mContext.getPackageName();
        String appRootPath = "/data/data/" + mContext.getPackageName();
        String gameResPath;
        String appPath = appInfo.getPath();
        // The config folder follows where the apk was stored: internal data for paths under
        // "/data/", otherwise the hidden folder on external storage named after this package.
        if (appPath.startsWith("/data/")) {
            gameResPath = appRootPath + "/game_res/3rd/";
        } else {
            gameResPath = SDCardRoot + "/game_res/3rd/";
        }

        File cfgFile = new File(gameResPath + "config/" + appInfo.getAppPackageName() + ".cfg");
        Log.d(TAG, "removeGameRes cfg path:" + cfgFile);
        if (cfgFile.exists()) {
            Log.d(TAG, "removeGameRes cfg exists");
            cfgFile.delete();
        }
        // The partial file name is the apk path plus ".dload", so both are removed together.
        File apkFile = new File(appInfo.getPath());
        Log.d(TAG, "removeGameRes apk path:" + apkFile);
        if (apkFile.exists()) {
            Log.d(TAG, "removeGameRes apk exists");
            apkFile.delete();
        }
        File dloadFile = new File(appInfo.getPath() + ".dload");
        if (dloadFile.exists()) {
            Log.d(TAG, "removeGameRes apk dload exists");
            dloadFile.delete();
        }
        // The plugin directory sits under internal data and is removed recursively through
        // deleteAll.
        File dexFile = new File(appRootPath + "/gameplugins/" + appInfo.getAppPackageName());
        Log.d(TAG, "removeGameRes dex path:" + dexFile);
        if (dexFile.exists()) {
            Log.d(TAG, "removeGameRes dex exists");

            deleteAll(dexFile);
        }
    }

    /**
     * Only stores the listener; no method in this class calls it.
     */
    public void setDataChangeListener(DataChangeListener listener) {
        mDataListener = listener;
    }

    /**
     * Applies a status change for the item with this game id. Status 0 is a progress tick, and 2,
     * 4 and 6 are state changes that are also reported to GameDownloadManager. Other statuses
     * change nothing but can still trigger a refresh.
     */
    public void setDownloadProgress(String gameId, int downloadStatus, int progressPercent) {
        if (gameId == null || mAppList == null
                || mAppList.isEmpty()) {
            return;
        }
        GaltenorAppInfo item = null;
        boolean found = false;
        int index = 0;
        // Finds the first item with a matching game id. Without a match the method returns without
        // refreshing.
        for (Iterator it = mAppList.iterator(); it.hasNext();) {
            item = (GaltenorAppInfo) it.next();
            if (gameId.equals(item.getGameId())) {
                found = true;
                index = mAppList.indexOf(item);
                break;
            }
        }
        if (found) {
            switch (downloadStatus) {
                // A progress tick marks the item as status 2 and stores the percent, unless the
                // item is already in status 4, so ticks that arrive after a stop do not revive it.
                case 0:
                    if (item.getDownloadStatus() != 4) {
                        item.setDownloadStatus(2);
                        item.setDownloadProgress(progressPercent);
                    }
                    break;
                // The item ends in status 2 and status 2 is reported to the download manager.
                case 2:
                    item.setDownloadStatus(2);
                    if (item.getDownloadStatus() != 4) {
                        item.setDownloadStatus(2);
                        GameDownloadManager.getInstance().updateState(item.getGameId(), 2, null);
                    }

                    break;
                // Statuses 4 and 6 are stored and reported as they are. The progress value passed
                // in is ignored for them.
                case 4:
                    item.setDownloadStatus(4);
                    GameDownloadManager.getInstance().updateState(item.getGameId(), 4, null);
                    break;
                case 6:
                    item.setDownloadStatus(6);
                    GameDownloadManager.getInstance().updateState(item.getGameId(), 6, null);
                    break;
                default:
                    break;
            }
            // Puts the same object back at its index; the item was already changed in place.
            mAppList.set(index, item);

            // progress updates are throttled to one refresh per second
            long currentTime = System.currentTimeMillis();
            // State changes always refresh. Progress ticks refresh only if at least 1000 ms have
            // passed since the last refresh; for example, after a refresh at 10000 a tick at 10400
            // is skipped and one at 11000 redraws.
            if (downloadStatus == 4
                    || downloadStatus == 2
                    || downloadStatus == 6
                    || currentTime - updateTime >= 1000) {
                updateTime = currentTime;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Toggles delete mode and redraws so every row picks up the new mark and shake state.
     */
    public void setIsShowDelete() {
        isShowDelete = !isShowDelete;
        updateData();
    }

    /**
     * Sets delete mode directly. showUninstallDialog uses this to leave delete mode.
     */
    public void setIsShowDelete(boolean isShowDelete) {
        this.isShowDelete = isShowDelete;
        updateData();
    }
    /**
     * Only stores the value for getListType; the adapter's display does not depend on it.
     */
    public void setListType(int listType) {
        mListType = listType;
    }

    /**
     * Shows a single-button hint dialog whose message comes from the error code. appInfo is not
     * read.
     */
    public void showErrorDialog(GaltenorAppInfo appInfo, int error) {
        Activity activity = (Activity) mContext;
        // Built again unless the last one is still showing, so each error shows its own text.
        if (errorDialog == null || !errorDialog.isShowing()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            int infoId, contentId;
            String packageName = activity.getPackageName();
            infoId = activity.getResources().getIdentifier("hint", "string", packageName);
            builder.setTitle(activity.getResources().getString(infoId));
            switch (error) {
                case ERROR_NO_SPACE:
                    contentId = activity.getResources().getIdentifier("dl_space_not_enough", "string", packageName);
                    break;
                case ERROR_NETWORK_UNAVAILABLE:
                    contentId = activity.getResources().getIdentifier("dl_status_no_network", "string", packageName);
                    break;
                default:
                    // unknown errors show the title text
                    contentId = infoId;
                    break;
            }
            builder.setMessage(mContext.getResources().getString(contentId));
            int btnId = activity.getResources().getIdentifier("exit_dialog_yes", "string", packageName);
            builder.setPositiveButton(activity.getResources().getString(btnId)
                    , new ErrorDialogDismissListener(this));
            errorDialog = builder.create();
        }
        // Shown only if not already showing and the activity is not finishing, since showing a
        // dialog on a finishing activity fails.
        if (!errorDialog.isShowing() && !activity.isFinishing()) {
            errorDialog.show();
        }
    }

    /**
     * Asks whether to try the game in the platform or install it. The positive button
     * ("try_again") goes to FirstLaunchConfirmListener and the negative button ("install") goes to
     * InstallConfirmListener. The flag argument is not read.
     */
    public void showPopupDialog(GaltenorAppInfo appInfo, int flag) {
        Activity activity = (Activity) mContext;
        // Cleared before the dialog is built, so the checkbox listener and the button listeners
        // see a fresh unchecked state for this dialog.
        isNeverRemindChecked = false;
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        int infoId, contentId;
        String packageName = activity.getPackageName();
        infoId = activity.getResources().getIdentifier("hint", "string", packageName);
        builder.setTitle(appInfo.getAppName());
        contentId = activity.getResources().getIdentifier("install_or_play_note", "string", packageName);
        builder.setMessage(activity.getResources().getString(contentId));

        contentId = activity.getResources().getIdentifier("remind_never", "string", packageName);
        // The checkbox starts unchecked, which matches the reset of isNeverRemindChecked above.
        builder.setCheckBox(activity.getResources().getString(contentId)
                , false
                , new NeverRemindCheckListener(this));

        int btnId;
        btnId = activity.getResources().getIdentifier("try_again", "string", packageName);
        builder.setPositiveButton(activity.getResources().getString(btnId)
                , new FirstLaunchConfirmListener(this, appInfo));
        btnId = activity.getResources().getIdentifier("install", "string", packageName);
        builder.setNegativeButton(activity.getResources().getString(btnId)
                , new InstallConfirmListener(this, appInfo));
        // A new dialog is built on every call and replaces the field, so a second call while one
        // is showing creates a second dialog.
        installDialog = builder.create();
        if (!installDialog.isShowing() && !activity.isFinishing()) {
            installDialog.show();
        }
    }

    /**
     * Does nothing for status 0 or 3. A running game is killed first. An installed type-3 game
     * goes to the system uninstall screen; any other item gets a confirm dialog handled by
     * UninstallConfirmListener and UninstallDismissListener.
     */
    public void showUninstallDialog(GaltenorAppInfo appInfo) {
        Activity activity = (Activity) mContext;
        int downloadStatus = appInfo.getDownloadStatus();
        if (downloadStatus == 0
                || downloadStatus == 3) {
            return;
        }
        // The pid comes from GameProcessTracker and is killed only if positive, so a missing pid
        // (0 or below) skips the kill.
        if (GameDownloadManager.getInstance().isGameRunning(appInfo.getGameId())) {
            int pid = GameProcessTracker.getInstance().getGamePid();
            if (pid > 0) {
                Log.d(TAG, "kill before uninstall, pid=" + pid);
                Process.killProcess(pid);
            }
        }
        // Only a type-3 game that the package manager can launch is treated as a system-installed
        // app. Uninstalling it leaves delete mode first.
        if (Integer.parseInt(appInfo.getGameType()) == 3
                && mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName()) != null) {
            setIsShowDelete(false);
            Uri uninstallUri = Uri.parse("package:" + appInfo.getAppPackageName());
            // Stored before the system screen opens, so the package can be matched after the
            // uninstall finishes.
            mUninstallPackageName = appInfo.getAppPackageName();
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, uninstallUri);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(uninstallIntent);
        } else {
            // With one item or fewer, delete mode is turned off now, since there is nothing left
            // to delete after this one.
            if (mAppList.size() <= 1) {
                setIsShowDelete(false);
            }
            // Rebuilt whenever no dialog is showing, so the confirm listener always holds the item
            // from this call.
            if (uninstallDialog == null || !uninstallDialog.isShowing()) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                int infoId, contentId;
                String packageName = activity.getPackageName();
                infoId = activity.getResources().getIdentifier("hint", "string", packageName);
                builder.setTitle(activity.getResources().getString(infoId));
                contentId = activity.getResources().getIdentifier("uninstall_dialog_titile", "string", packageName);
                builder.setMessage(String.format(activity.getResources().getString(contentId)
                        , appInfo.getAppName()));
                int btnId = activity.getResources().getIdentifier("exit_dialog_yes", "string", packageName);
                builder.setPositiveButton(activity.getResources().getString(btnId)
                        , new UninstallConfirmListener(this, appInfo));
                btnId = activity.getResources().getIdentifier("exit_dialog_no", "string", packageName);
                builder.setNegativeButton(activity.getResources().getString(btnId)
                        , new UninstallDismissListener(this));
                uninstallDialog = builder.create();
            }
            if (!uninstallDialog.isShowing()  && !activity.isFinishing()) {
                uninstallDialog.show();
            }
        }
    }


    /**
     * A null item is ignored. Statuses 1 and 5 clear the game's flag in the priority list and then
     * launch by game type; every other status goes to startDownloadApk.
     */
    public void startApp(GaltenorAppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        int downloadStatus = appInfo.getDownloadStatus();
        // Same field rewrite as the SHORTCUT_OP_UPDATE case of updateListPriority, except that the
        // list is written even when no flag was set.
        if ((downloadStatus == 1 || downloadStatus == 5)) {
            SharedPreferences s = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = s.edit();
            String gameId = appInfo.getGameId();
            // An empty or null game id skips the preference rewrite but still launches.
            if (gameId != null && gameId.length() > 0) {
                String appList = s.getString("pref_key_shortcut_game_list_priority", null);
                String[] newApps = null;
                boolean foundApp = false;
                if (appList != null) {
                    if (appList != null && appList.length() > 0) {
                        String[] apps = appList.split(";");
                        if (apps != null) {
                            newApps = new String[apps.length];
                            for (int i = 0; i < apps.length; i++) {
                                if (apps[i].length() > 0) {
                                    String[] vars = apps[i].split(":");
                                    // Only entries with exactly three ':' parts are kept;
                                    // malformed entries are left null in newApps and dropped when
                                    // the list is joined.
                                    if (vars != null && vars.length == 3) {
                                        if (vars[0].equals(gameId)) {
                                            if (vars[2].equals("1")) {
                                                foundApp = true;
                                            }
                                            // The matching entry keeps its priority and gets flag
                                            // "0". For example, "42:0:1" becomes "42:0:0".
                                            apps[i] = vars[0] + ":" + vars[1] + ":0";
                                        }
                                        newApps[i] = apps[i];
                                    }
                                }
                            }
                        }
                    }
                }
                // Rejoins the kept entries with ';'. When no list was stored this writes an empty
                // string.
                String updateApps = "";
                if (newApps != null) {
                    for (int i = 0; i < newApps.length; i++) {
                        if (newApps[i] != null && newApps[i].length() > 0) {
                            if (updateApps.length() > 0) {
                                updateApps += ";";
                            }
                            updateApps += newApps[i];
                        }
                    }
                }
                editor.putString("pref_key_shortcut_game_list_priority", updateApps);
                editor.commit();
            }

            Log.d(TAG, "startApp app path:" + appInfo.getPath()
                    + ", appInfo.gameType = " + appInfo.getGameType()
                    + ", getPlayTime = " + appInfo.getPlayTime());
            // The game type must be a decimal string, or Integer.parseInt throws. Only types 1 and
            // 3 do anything here.
            switch (Integer.parseInt(appInfo.getGameType())) {
                case 1:
                    Intent intent = null;

                    NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is the game id as an int, so the game id must be
                    // numeric.
                    nMgr.cancel(Integer.parseInt(appInfo.getGameId()));
                    // Any play time other than -1 starts the game through PlatformService without
                    // asking.
                    if (appInfo.getPlayTime() != -1) {
                        intent = new Intent(mContext, PlatformService.class);
                        intent.putExtra("extra.orig.package", appInfo.getAppPackageName());
                        intent.putExtra("extra.apk.path", appInfo.getPath());
                        intent.putExtra("gameId", appInfo.getGameId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("com.galtenor.kxqp.platform.gameplugin.action.START_FROM_SHORTCUT");
                        mContext.startService(intent);
                    } else {
                        // Bit 0 says never remind and bit 1 holds the stored choice. For example,
                        // 3 installs or opens the game, 1 runs it through PlatformService, and 0
                        // falls through to the checks below.
                        int neverRemindSettings = getNeverRemindSetting(appInfo.getGameId());
                        boolean neverRemindState;
                        neverRemindState = (neverRemindSettings & 1) == 1;
                        if (neverRemindState) {
                            // With "never remind" set, the stored choice decides the path without
                            // showing a dialog.
                            boolean installChosen = ((neverRemindSettings >> 1) & 1) == 1;
                            if (installChosen) {
                                try {
                                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                                    if (launchIntent != null) {
                                        mContext.startActivity(launchIntent);
                                    } else {
                                        // When the package is not installed, the apk at the item's
                                        // path is opened with the package-installer MIME type.
                                        Uri uri = Uri.fromFile(new File(appInfo.getPath()));
                                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                                        mContext.startActivity(installIntent); 
                                    }
                                } catch (Exception e) {

                                }
                            } else {
                                intent = new Intent(mContext, PlatformService.class);
                                intent.putExtra("extra.orig.package", appInfo.getAppPackageName());
                                intent.putExtra("extra.apk.path", appInfo.getPath());
                                intent.putExtra("gameId", appInfo.getGameId());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("com.galtenor.kxqp.platform.gameplugin.action.START_FROM_SHORTCUT");
                                mContext.startService(intent);
                            }
                        } else {
                            // Nothing is stored, so the app decides: an installed package
                            // launches, or installs over itself when forceUpdate is set and status
                            // is not 5; an uninstalled package shows the install-or-play dialog.
                            try {
                                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                                if (launchIntent != null) {
                                    // Status 5 skips the forced reinstall, so an item in status 5
                                    // launches even with forceUpdate set.
                                    if (appInfo.getForceUpdate() && downloadStatus != 5) {
                                        Uri uri = Uri.fromFile(new File(appInfo.getPath()));
                                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                                        mContext.startActivity(installIntent);
                                    } else {
                                        mContext.startActivity(launchIntent);
                                    }
                                } else {
                                    showPopupDialog(appInfo, 0);
                                }
                            } catch (Exception e) {

                            }
                        }

                    }

                    break;
                // Type 3 launches the installed package unless a forced update is pending and
                // status is not 5; otherwise it opens the apk for install. Exceptions from
                // starting either activity are caught here, and nothing else happens.
                case 3:
                    nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(Integer.parseInt(appInfo.getGameId()));
                    Intent launchIntent = null;
                    try {
                        launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                        // For example, an installed package with forceUpdate true and status 1
                        // goes to the installer, and the same package in status 5 launches.
                        if (launchIntent != null && (downloadStatus == 5
                                || !appInfo.getForceUpdate())) {
                            mContext.startActivity(launchIntent);
                        } else {
                            Uri uri = Uri.fromFile(new File(appInfo.getPath()));
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                            mContext.startActivity(installIntent);
                        }
                    } catch (Exception e) {

                    }
                    break;
                default:
                    break;
            }
        //未安装状态，执行应用程序下载
        } else {
            startDownloadApk(appInfo);
        }
    }

    /**
     * A tap on an item in status 2 stops its download. Otherwise a download starts only with a
     * connected network and enough space for the task's size.
     */
    public void startDownloadApk(GaltenorAppInfo appInfo) {
        // init is called on every tap, before any task lookup, so the manager has a context even
        // when this is the first download.
        GameDownloadManager gdManager = GameDownloadManager.getInstance();
        gdManager.init(mContext);

        Log.d(TAG, "startD appInfo.getDownloadStatus = " + appInfo.getDownloadStatus());
        // Status 2 is the downloading state set below, so a tap during a download stops it instead
        // of starting another.
        if (appInfo.getDownloadStatus() == 2) {
            stopDownload(appInfo);
        } else {
            // A download needs an active network that is both available and connected; a null
            // NetworkInfo counts as no network.
            ConnectivityManager connectionManager = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            boolean isNetworkAvailable = false;
            if (networkInfo != null) {
                isNetworkAvailable = networkInfo.isAvailable()
                        && networkInfo.isConnected();
            }
            if (!isNetworkAvailable) {
                showErrorDialog(appInfo, ERROR_NETWORK_UNAVAILABLE);
            } else {
                List<DownloadTask> dlist = gdManager.getDownloadTasks();
                if (dlist != null) {
                    // On first use, with no tasks and no app_list.config on disk, default tasks
                    // are loaded and the bundled config/config.xml asset is copied to that path.
                    if (dlist.size() == 0 && !new File(gdManager.getRootPath(0L) + "game_res/3rd/config/app_list.config").exists()) {
                        dlist = gdManager.loadDefaultTasks();
                        String configXml = "";
                        boolean configRead = false;
                        AssetManager am = mContext.getResources().getAssets();
                        try {
                            InputStream is = am.open("config/config.xml");
                            // available() is used as the asset size and the asset is read in one
                            // call; a size of 0 leaves configRead false, so nothing is written.
                            int size = is.available();
                            if (size > 0) {
                                byte[] buffer = new byte[size];
                                is.read(buffer);
                                configXml = EncodingUtils.getString(buffer, "utf-8");
                                configRead = true;
                            } else {
                                configRead = false;
                            }
                            is.close();
                        } catch (IOException e) {
                        }
                        // An IOException while reading the asset also leaves configRead false, so
                        // the config file is written only from a successful read.
                        if (configRead) {
                            gdManager.writeFile(gdManager.getRootPath(0L) + "game_res/3rd/config/app_list.config", configXml);
                        }
                    }
                    // Goes through the tasks looking for the one with this item's game id; only
                    // the first matching task that has a save path starts a download, because of
                    // the break below.
                    for (DownloadTask detail : dlist) {
                        // Space for the task's size is checked before anything is sent; a null
                        // from allocateSpace shows the no-space dialog and stops here.
                        if (detail.gameId.equals(appInfo.getGameId())
                                && gdManager.allocateSpace(detail.size) == null) {
                            showErrorDialog(appInfo, ERROR_NO_SPACE);
                            return;
                        }
                        if (detail.savePath != null && detail.gameId.equals(appInfo.getGameId())) {
                            String cfgPath;

                            // For example, savePath "/s/g/a.apk" with gameLib "lib" gives
                            // "/s/g/lib.cfg". A non-zero type with "/s/jar/a.jar" gives
                            // "/s/downloading/lib.cfg" and needs "jar/" in the path.
                            if (detail.gameType == 0) {
                                cfgPath = detail.savePath.substring(0, detail.savePath.lastIndexOf("/")) + "/" + detail.gameLib + ".cfg";
                            } else {
                                cfgPath = detail.savePath.substring(0, detail.savePath.indexOf("jar/")) + "downloading/" + detail.gameLib + ".cfg";
                            }
                            File cfgFile = new File(cfgPath);
                            if (!cfgFile.exists()) {
                                gdManager.saveTaskConfig(cfgPath, detail);
                            }

                            // The intent is scoped to this package with setPackage and carries
                            // every task field the download service needs.
                            Intent it = new Intent(mContext.getPackageName() + ".action.downloadcomp");
                            it.setPackage(mContext.getPackageName());
                            it.putExtra("gameid", detail.gameId);
                            it.putExtra("version", detail.version);
                            it.putExtra("level", detail.level);
                            it.putExtra("forceUpdate", detail.forceUpdate);
                            it.putExtra("gamename", detail.gameName);
                            it.putExtra("gamelib", detail.gameLib);
                            it.putExtra("urlpath", detail.urlPath);
                            it.putExtra("gametype", detail.gameType);
                            it.putExtra("savePath", detail.savePath);
                            it.putExtra("patch", detail.patch);
                            it.putExtra("omd5", detail.omd5);
                            it.putExtra("nmd5", detail.nmd5);
                            it.putExtra("dmd5", detail.dmd5);
                            it.putExtra("autodl", false);
                            // Bit value 4 is always set on top of the task's own flag; for
                            // example, a task flag of 1 sends 5.
                            int flag = 4;
                            flag |= detail.flag;
                            it.putExtra("flag", flag);
                            it.putExtra("notifytitle", detail.notifyTitle);
                            it.putExtra("notifymsg", detail.notifyMsg);
                            Log.d(TAG, "startDownloadApk detail.icon=" + detail.icon);
                            mContext.startService(it);
                            // Marks the item as downloading at 0 percent, which reports status 2
                            // to the manager and refreshes the grid at once.
                            setDownloadProgress(detail.gameId, 2, 0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a cancel intent that carries no game id, only the cancel flag, then marks this item as
     * status 4. The -1 progress is ignored, because only status 0 stores progress.
     */
    public void stopDownload(GaltenorAppInfo appInfo) {
        Intent it = new Intent(mContext.getPackageName() + ".action.downloadcomp");
        it.setPackage(mContext.getPackageName());
        it.putExtra("canceldownloading", true);
        mContext.startService(it);
        setDownloadProgress(appInfo.getGameId(), 4, -1);
    }

    // Entries are stored as "gameId:priority:flag", separated by ';'
    public void updateListPriority(String gameId, int operate) {
        // A null or empty game id leaves the preferences unchanged.
        if (gameId == null || gameId.length() == 0) {
            return;
        }
        SharedPreferences s = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = s.edit();
        switch (operate) {
            // Puts the game at priority 0 with flag 1 and renumbers the others 1, 2, ... in order
            // of their old priorities. For example, "5:0:1;9:1:0" plus "12" gives
            // "12:0:1;5:1:1;9:2:0".
            case SHORTCUT_OP_ADD:
                String appList = s.getString("pref_key_shortcut_game_list_priority", null);
                String[] apps = null;
                String[] newApps = new String[1];
                if (appList != null) {
                    if (appList != null && appList.length() > 0) {
                        apps = appList.split(";");
                        if (apps != null) {
                            // One slot more than the stored entries: slot 0 is kept for the added
                            // game and the rest are filled from count 1.
                            newApps = new String[apps.length + 1];
                            int count = 1;
                            // Each pass picks the entry with the lowest remaining priority and
                            // blanks it, so the passes output the entries in ascending priority
                            // order.
                            for (int j = 1; j < apps.length + 1; j++) {
                                String updateInfo = null;
                                // Only entries whose priority is below this start value can be
                                // picked in a pass.
                                int posPriority = 999;
                                int updateInfoPos = -1;
                                for (int i = 0; i < apps.length; i++) {
                                    if (apps[i].length() > 0) {
                                        String[] vars = apps[i].split(":");
                                        if (vars != null && vars.length == 3) {
                                            // The game's old entry is blanked so it is not copied;
                                            // the pass then stops scanning and picks only from
                                            // entries before it.
                                            if (vars[0].equals(gameId)) {
                                                                                                apps[i] = "";
                                                break;
                                            } else {
                                                // Entries with equal priority keep their stored
                                                // order, because only a strictly lower priority
                                                // replaces the pick.
                                                if (Integer.parseInt(vars[1]) < posPriority) {
                                                    updateInfoPos = i;
                                                    posPriority = Integer.parseInt(vars[1]);
                                                    updateInfo = vars[0] + ":" + count + ":" + vars[2];
                                                }
                                            }
                                        }
                                    }
                                }
                                // A pass that finds nothing leaves its slot null, and null slots
                                // are skipped when the list is joined.
                                if (updateInfo != null && updateInfo.length() > 0) {
                                    newApps[count] = updateInfo;
                                    count++;
                                    if (updateInfoPos >= 0) {
                                        apps[updateInfoPos] = "";
                                    }
                                }
                            }
                        }
                    }
                }
                //更新为最高优先级
                newApps[0] = gameId + ":" + 0 + ":" + 1;

                String updateApps = "";
                // Joins the non-empty slots with ';'. With no stored list, only slot 0 exists and
                // the result is the single added entry.
                for (int i = 0; i < newApps.length; i++) {
                    if (newApps[i] != null && newApps[i].length() > 0) {
                        if (updateApps.length() > 0) {
                            updateApps += ";";
                        }
                        updateApps += newApps[i];
                    }
                }
                editor.putString("pref_key_shortcut_game_list_priority", updateApps);
                Log.d(TAG, "opcode=" + operate + ", updateApps = " + updateApps);
                editor.commit();
                break;
            // Drops the game's entry and renumbers the rest from 0. For example,
            // "12:0:1;5:1:1;9:2:0" minus "12" gives "5:0:1;9:1:0".
            case SHORTCUT_OP_REMOVE:
                appList = s.getString("pref_key_shortcut_game_list_priority", null);
                apps = null;
                newApps = new String[1];
                if (appList != null) {
                    if (appList != null && appList.length() > 0) {
                        apps = appList.split(";");
                        if (apps != null) {
                            // One spare slot is allocated, so at most apps.length slots are used.
                            newApps = new String[apps.length + 1];
                            int count = 0;
                            // Same selection as ADD, but the numbering starts at 0 because no slot
                            // is held back for a front entry.
                            for (int j = 0; j < apps.length; j++) {
                                String updateInfo = null;
                                int posPriority = 999;
                                int updateInfoPos = -1;
                                for (int i = 0; i < apps.length; i++) {
                                    if (apps[i].length() > 0) {
                                        String[] vars = apps[i].split(":");
                                        if (vars != null && vars.length == 3) {
                                            // Blanking the removed game's entry keeps it out of
                                            // every later pass.
                                            if (vars[0].equals(gameId)) {
                                                                                                apps[i] = "";
                                                break;
                                            } else {
                                                if (Integer.parseInt(vars[1]) < posPriority) {
                                                    updateInfoPos = i;
                                                    posPriority = Integer.parseInt(vars[1]);
                                                    updateInfo = vars[0] + ":" + count + ":" + vars[2];
                                                }
                                            }
                                        }
                                    }
                                }
                                // The renumbered priority is taken from count before it is
                                // increased, so the first entry picked gets priority 0.
                                if (updateInfo != null && updateInfo.length() > 0) {
                                    newApps[count] = updateInfo;
                                    if (updateInfoPos >= 0) {
                                        apps[updateInfoPos] = "";
                                    }
                                    count++;
                                }
                            }
                        }
                    }
                }

                // A list that held only the removed game ends as an empty string.
                updateApps = "";
                for (int i = 0; i < newApps.length; i++) {
                    if (newApps[i] != null && newApps[i].length() > 0) {
                        if (updateApps.length() > 0) {
                            updateApps += ";";
                        }
                        updateApps += newApps[i];
                    }
                }
                editor.putString("pref_key_shortcut_game_list_priority", updateApps);
                Log.d(TAG, "opcode=" + operate + ", updateApps = " + updateApps);
                editor.commit();
                break;
            // Sets the game's flag to 0 and keeps order and priorities. The list is written only
            // if the flag was "1", so a second call finds nothing to change.
            case SHORTCUT_OP_UPDATE:
                appList = s.getString("pref_key_shortcut_game_list_priority", null);
                apps = null;
                newApps = null;
                boolean foundApp = false;
                if (appList != null) {
                    if (appList != null && appList.length() > 0) {
                        apps = appList.split(";");
                        if (apps != null) {
                            newApps = new String[apps.length];
                            for (int i = 0; i < apps.length; i++) {
                                if (apps[i].length() > 0) {
                                    String[] vars = apps[i].split(":");
                                    if (vars != null && vars.length == 3) {
                                        // For example, "42:3:1" becomes "42:3:0", and foundApp
                                        // turns true.
                                        if (vars[0].equals(gameId)) {
                                            if (vars[2].equals("1")) {
                                                foundApp = true;
                                            }
                                            apps[i] = vars[0] + ":" + vars[1] + ":0";
                                        }
                                        // Entries that do not split into three parts stay null and
                                        // are dropped if the list is written.
                                        newApps[i] = apps[i];
                                    }
                                }
                            }
                        }
                    }
                }
                // When the game is absent or its flag is not "1", nothing is written and the
                // stored string stays as it was.
                if (foundApp) {
                    updateApps = "";
                    if (newApps != null) {
                        for (int i = 0; i < newApps.length; i++) {
                            if (newApps[i] != null && newApps[i].length() > 0) {
                                if (updateApps.length() > 0) {
                                    updateApps += ";";
                                }
                                updateApps += newApps[i];
                            }
                        }
                    }
                    editor.putString("pref_key_shortcut_game_list_priority", updateApps);
                    editor.commit();
                }
                break;
            default:
                break;
        }
    }
}
