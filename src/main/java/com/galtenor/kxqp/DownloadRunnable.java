/*
 * Runs one game download, from fetch to installation, on a worker thread. The file is fetched to a
 * .dload file beside savePath and checked against dmd5. It is then turned into the game file by
 * patching, unzipping or renaming, and the list, the cfg files, the progress and the notifications
 * are updated. Any exception is treated as an error: the game is marked state 6, added to the
 * shared error set and reported. The finally block always removes the task from downloadMap, frees
 * the wake lock and alarm once the map is empty, and starts the next pending download, so the
 * early returns also take that path.
 */
package com.galtenor.kxqp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

// 下载一个游戏任务的线程：下载(断点续传)、校验md5、打补丁或解压、放到位置、更新列表和cfg、通知
class DownloadRunnable implements Runnable {

	private static final String TAG = "DownloadRunnable";

	final DownloadComponentService service;
	final int gameType;
	final String savePath;
	final String gameLib;
	final boolean forMobile;
	final String urlPath;
	final String gameId;
	final String gameVersion;
	final String gameLevel;
	final boolean autoDownload;
	final String dmd5;
	final boolean patch;
	final AppInfo appInfo;
	final String omd5;
	final String nmd5;
	final GameDownloadManager dlManager;
	final boolean canUninstall;
	final String gameName;
	final String title;
	final String msg;
	final boolean showTips;
	final boolean clearable;

	DownloadRunnable(DownloadComponentService service, int gameType, String savePath, String gameLib, boolean forMobile,
			String urlPath, String gameId, String gameVersion, String gameLevel, boolean autoDownload, String dmd5,
			boolean patch, AppInfo appInfo, String omd5, String nmd5, GameDownloadManager dlManager,
			boolean canUninstall, String gameName, String title, String msg, boolean showTips, boolean clearable) {
		this.service = service;
		this.gameType = gameType;
		this.savePath = savePath;
		this.gameLib = gameLib;
		this.forMobile = forMobile;
		this.urlPath = urlPath;
		this.gameId = gameId;
		this.gameVersion = gameVersion;
		this.gameLevel = gameLevel;
		this.autoDownload = autoDownload;
		this.dmd5 = dmd5;
		this.patch = patch;
		this.appInfo = appInfo;
		this.omd5 = omd5;
		this.nmd5 = nmd5;
		this.dlManager = dlManager;
		this.canUninstall = canUninstall;
		this.gameName = gameName;
		this.title = title;
		this.msg = msg;
		this.showTips = showTips;
		this.clearable = clearable;
	}

	@Override
	public void run() {
		try {
			dlManager.init(service);
			// 不允许移动网络下载的任务，在移动网络下不下载
			if (forMobile && appInfo.isMobileNetwork()) {
				Log.d(TAG, "not on mobile network gameId=" + gameId);
				return;
			}
			// 下载中的文件为<savePath>.dload，完成后放到savePath（游戏运行中时放到/3rd/ready/下）
			String dloadPath = savePath + ".dload";
			File dloadFile = new File(dloadPath);
			// Blocks until the fetch ends; the outcome is then judged by the file it leaves and by
			// the cancel flag, not by a return value.
			service.downloadFile(urlPath, dloadPath, gameId, gameVersion, gameLevel, autoDownload);
			// A cancelled download leaves its .dload file and its state as they are, and still
			// runs the finally block.
			if (DownloadComponentService.cancelDownloading) {
				Log.d(TAG, "stopped gameId=" + gameId);
				return;
			}
			if (!dloadFile.exists()) {
				throw new IOException("no file downloaded");
			}
			if (!isMd5(dloadFile, dmd5)) {
				// the next download starts from the beginning, not from these bytes
				dloadFile.delete();
				throw new IOException("dmd5 mismatch");
			}
			String target = savePath;
			// While the game is running, its file is not overwritten; the new file goes to the
			// ready folder, so .../3rd/jar/x.jar becomes .../3rd/ready/jar/x.jar.
			if (dlManager.isReady(gameId)) {
				target = target.replace("/3rd/", "/3rd/ready/");
			}
			File targetFile = new File(target);
			// The target folder, including the ready folder, may not exist yet.
			targetFile.getParentFile().mkdirs();
			if (patch) {
				// 补丁：当前的游戏文件校验omd5，打补丁得到新文件，新文件校验nmd5
				if (!isMd5(new File(savePath), omd5)) {
					throw new IOException("omd5 mismatch");
				}
				if (!service.upgradeByPatch(savePath, target, dloadPath, dloadPath, nmd5, 0644)) {
					throw new IOException("patch failed");
				}
				if (!isMd5(targetFile, nmd5)) {
					throw new IOException("nmd5 mismatch");
				}
			} else if (service.getFileName(urlPath).endsWith(".zip")) {
				service.unzipFile(dloadFile, targetFile.getParent());
				dloadFile.delete();
			} else {
				// The old copy is removed first, so the rename never has to overwrite an existing
				// file.
				targetFile.delete();
				if (!dloadFile.renameTo(targetFile)) {
					throw new IOException("move failed");
				}
			}
			// For a savePath of ".../game_res/3rd/jar/x.jar" and a gameLib of x, the prefix is
			// ".../game_res/3rd/", which gives downloading/x.cfg and config/x.cfg.
			int pos = savePath.indexOf("jar/");
			if (pos >= 0) {
				String cfgPath = savePath.substring(0, pos) + "downloading/" + gameLib + ".cfg";
				// When no in-progress cfg exists, one is written from the task still held in
				// downloadMap, so that updateCfgFile has a source.
				if (!new File(cfgPath).exists()) {
					synchronized (DownloadComponentService.downloadMap) {
						dlManager.saveTaskConfig(cfgPath, (DownloadTask) DownloadComponentService.downloadMap.get(gameId));
					}
				}
				service.updateCfgFile(cfgPath, savePath.substring(0, pos) + "config/" + gameLib + ".cfg");
			}
			// State 1 marks the game as downloaded, which makes DownloadCheckTask skip it from now
			// on.
			dlManager.updateState(gameId, 1, null);
			synchronized (DownloadComponentService.errorGameIds) {
				DownloadComponentService.errorGameIds.remove(gameId);
			}
			service.publishProgress(gameId, 100);
			service.notifyDlResult(gameId, 2, 100, gameVersion, gameLevel, autoDownload);
			Bitmap icon = loadIcon();
			if (canUninstall) {
				service.addShortCut(gameName, gameLib, target, icon, gameId);
			}
			if (showTips) {
				service.showDownloadNotification(gameId, gameName, gameLib, target, icon, title, msg, clearable);
			}
			Log.d(TAG, "downloaded gameId=" + gameId + " to " + target);
		} catch (Throwable t) {
			Log.d(TAG, "download error gameId=" + gameId + " " + t);
			synchronized (DownloadComponentService.errorGameIds) {
				DownloadComponentService.errorGameIds.add(gameId);
			}
			// The message is looked up by name, so it comes from this package's Download_Error
			// string resource.
			int errorResId = service.getResources().getIdentifier("Download_Error", "string", service.getPackageName());
			service.publishError(gameId, service.getResources().getString(errorResId));
			dlManager.updateState(gameId, 6, null);
			service.saveDownloadStatus(DownloadComponentService.networkType);
			service.notifyDlResult(gameId, 5, 0, gameVersion, gameLevel, autoDownload);
		} finally {
			synchronized (DownloadComponentService.downloadMap) {
				DownloadComponentService.downloadMap.remove(gameId);
				// The wake lock and alarm are shared by all running downloads, so they are
				// released only when the last download leaves the map.
				if (DownloadComponentService.downloadMap.size() == 0) {
					service.releaseWakeLock();
					service.cancelAlarm();
				}
			}
			service.startPendingDownloads();
		}
	}

	private Bitmap loadIcon() {
		try {
			InputStream is = service.getAssets().open("icon/" + gameLib + ".png");
			Bitmap icon = BitmapFactory.decodeStream(is);
			is.close();
			return icon;
		} catch (IOException e) {
			return null;
		}
	}

	// md5为空时不校验
	private static boolean isMd5(File file, String md5) throws Exception {
		// A null or empty expected value passes without reading the file.
		if (md5 == null || md5.length() == 0) {
			return true;
		}
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) > 0) {
			digest.update(buffer, 0, len);
		}
		is.close();
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and the whole digest
			// gives 32 characters; the final compare ignores case.
			sb.append(String.format("%02x", b & 0xff));
		}
		Log.d(TAG, "md5 " + file + " = " + sb);
		return sb.toString().equalsIgnoreCase(md5);
	}
}
