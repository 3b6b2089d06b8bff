/*
 * A serializable record of one game's download. It is filled from one <glist> element by
 * GameDownloadManager.parseTasks and written back out by writeCfgFile. The list, the check task
 * and the download thread read and change its public fields in place.
 */
package com.galtenor.kxqp;

import java.io.Serializable;

// 一个游戏的下载任务，与游戏列表中的一个<glist>对应
public class DownloadTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public String gameId;
	public String gameLib;
	public String gameName;
	public String urlPath;
	public int gameType;
	public int state; // 1 已下载
	public String savePath;
	public String icon;
	public long size;
	public String version;
	public String level;
	public String forceUpdate; // "1" 强制更新
	public String updateType;
	/**
	 * Taken from the gsid attribute, or from gid when gsid is absent.
	 */
	public int priority;
	public boolean patch;
	public String omd5;
	public String nmd5;
	public String dmd5;
	public boolean autoDownload;
	/**
	 * Bit flags. getGames offers a game off Wi-Fi only when bit 4 is set, and the parser's default
	 * of 259 leaves that bit clear.
	 */
	public int flag;
	public String notifyTitle;
	public String notifyMsg;
	/**
	 * Not set by the constructor; the parser sets it to gameLib, and it names the file
	 * downloading/<key>.cfg.
	 */
	public String resourceKey;

	public DownloadTask(String gameId, String gameLib, String gameName, String urlPath,
			int gameType, int state, String savePath, String icon, long size, String version, String level,
			String forceUpdate, String updateType, int priority, boolean patch, String omd5, String nmd5, String dmd5,
			boolean autoDownload, int flag, String notifyTitle, String notifyMsg) {
		this.gameId = gameId;
		this.gameLib = gameLib;
		this.gameName = gameName;
		this.urlPath = urlPath;
		this.gameType = gameType;
		this.state = state;
		this.savePath = savePath;
		this.icon = icon;
		this.size = size;
		this.version = version;
		this.level = level;
		this.forceUpdate = forceUpdate;
		this.updateType = updateType;
		this.priority = priority;
		this.patch = patch;
		this.omd5 = omd5;
		this.nmd5 = nmd5;
		this.dmd5 = dmd5;
		this.autoDownload = autoDownload;
		this.flag = flag;
		this.notifyTitle = notifyTitle;
		this.notifyMsg = notifyMsg;
	}
}
