/*
 * Holds the data for one listed application: names, package, paths, icon, a flag string, game id
 * and type, and sort order, plus mutable download status, download progress, force-update and play
 * time fields. isShortcut is the only method with logic; it reads bit 8 from the digits of the
 * flag string. The constants are preference key names that this class does not read.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.graphics.Bitmap;

public class GaltenorAppInfo {

	/**
	 * original application name
	 */
	private String appName;
	/**
	 * original application package name
	 */
	private String appPackageName;
	/**
	 * store path of the original application
	 */
	private String path;
	/**
	 * original application icon
	 */
	private Bitmap appIcon;
	/**
	 * store path of original application icon
	 */
	private String iconPath;
	/**
	 * bit flags of the application
	 */
	private String flag;

	/**
	 * whether to be new application
	 */
	private boolean isNew;
	/**
	 * game ID
	 */
	private String gameId;
	/**
	 * game type
	 */
	private String gameType;
	/**
	 * sorting id
	 */
	private long sortId;

	/**
	 * Set only through setters; they start as 0 and false.
	 */
	private int downloadStatus;
	private int downloadProgress;
	private boolean forceUpdate;

	private int playTime;

	/**
	 * Stored only by the full constructor.
	 */
	private Context context;

	/**
	 * Ignores its argument, so every field keeps its default value.
	 */
	public GaltenorAppInfo(Context context) {
	}

	public GaltenorAppInfo(Context context, String appPackageName,
			String appName, Bitmap appIcon, String iconPath, String path,
			String flag, String gameType, String gameId, long sortId) {
		this.context = context;
		this.appPackageName = appPackageName;
		this.appName = appName;
		this.appIcon = appIcon;
		this.iconPath = iconPath;
		this.path = path;
		this.flag = flag;
		this.gameType = gameType;
		this.gameId = gameId;
		this.sortId = sortId;
	}

	/**
	 * get the original application icon
	 * 
	 * @return the original application icon
	 */
	public Bitmap getAppIcon() {
		return appIcon;
	}

	/**
	 * get the original application name
	 * 
	 * @return original application name
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * To get the original package name
	 * 
	 * @return original package name
	 */
	public String getAppPackageName() {
		return appPackageName;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * get the flag
	 * 
	 * @return the flag bit flag
	 * 
	 */
	public String getFlag() {
		return flag;
	}

	public boolean getForceUpdate() {
		return forceUpdate;
	}

	public String getGameId() {
		return gameId;
	}

	public String getGameType() {
		return gameType;
	}

	/**
	 * get the icon path
	 * 
	 * @return icon path
	 */
	public String getIconPath() {
		return iconPath;
	}

	public String getPath() {
		return path;
	}

	public int getPlayTime() {
		return playTime;
	}

	public long getSortId() {
		return sortId;
	}

	public boolean isNewApp() {
		return isNew;
	}

	/**
	 * A null flag counts as a shortcut and an empty one does not. Otherwise non-digits are
	 * stripped and bit 8 (256) is tested: "260" (256 + 4) gives true and "4" gives false. Digits
	 * are joined across separators, so "1,2" reads as 12, and a flag with no digits or too many
	 * throws NumberFormatException.
	 */
	public boolean isShortcut() {
		boolean isShortcutApp = flag == null;
		if (flag != null) {
			if (flag.length() > 0) {
				String purifyFlag = flag.replaceAll("[^0-9]", "");
				int flagNumber = Integer.parseInt(purifyFlag);
				isShortcutApp = ((flagNumber & (1 << 8)) == 0 ? false : true);
			}
		}

		return isShortcutApp;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public void setIcon(Bitmap appIcon) {
		this.appIcon = appIcon;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	/**
	 * Preference key names for shortcut and app-count settings.
	 */
	public static final String APP_SHORTCUT_COUNT = "pref_key_app_shortcut_count";
	public static final String APP_SHORTCUT_GAME_NEVER_REMIND = "pref_key_shortcut_games_never_remind";
	public static final String APP_SHORTCUT_GAME_LIST_PRIORITY = "pref_key_shortcut_game_list_priority";
	public static final String APP_SHORTCUT_INSTALLED = "pref_key_shortcut_installed";
	public static final String APP_SHORTCUT_CHANGED = "pref_key_shortcut_changed";
	public static final String APP_COUNT = "pref_key_app_count";

}
