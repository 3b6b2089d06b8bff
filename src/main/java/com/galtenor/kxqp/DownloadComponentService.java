/*
 * Runs downloads of game components. handleDownloadIntent adds a DownloadTask to the static
 * downloadMap, records the network type and clears the saved download status. It then hands the
 * work to a DownloadRunnable thread, or starts a DownloadCheckTask when the intent has no gameid.
 * downloadFile resumes partial files with an HTTP Range request, broadcasts percentages and posts
 * statistics at milestones. Queued tasks wait in pendingMap until startPendingDownloads picks one
 * that fits the network and the free space and relaunches the service with it. A wake lock and a
 * repeating alarm are taken when the first task is added.
 */
package com.galtenor.kxqp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.galtenor.kxqp.platform.PlatformService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Calls such as getPreferences, sendBroadcast, getSystemService and launchService are not defined
 * in this class, so they come from BaseService or above it.
 */
public class DownloadComponentService extends BaseService {
	/**
	 * Game ids checked by handleDownloadIntent. A repeated non-check request for a listed id
	 * publishes progress 99. The set is guarded by its own monitor.
	 */
	static final HashSet errorGameIds = new HashSet();
	/**
	 * Maps game id to DownloadTask for every task this service has taken on. It is static, so all
	 * instances share it, and it is guarded by synchronizing on the map. publishProgress and
	 * publishError dereference the entry, so the id must be present when they are called.
	 */
	static final Map downloadMap = new HashMap();
	/**
	 * Queued tasks keyed by game id, since startPendingDownloads removes the launched task by its
	 * gameId. That method removes entries that cannot run now, and they do not come back.
	 */
	static final Map pendingMap = new HashMap();
	
	private static String cachedLauncher=null;
	/**
	 * 1 after a connected Wi-Fi check and 2 after a connected mobile check. It keeps its old value
	 * when there is no connection or the type is something else.
	 */
	static int networkType=1;
	/**
	 * Static, so one lock is shared by every instance. acquireWakeLock replaces any lock already
	 * stored here.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	
	Context context;
	
	/**
	 * Reset from the "canceldownloading" extra of every intent handled, so any later intent
	 * without that extra sets it back to false. downloadFile reads it after each buffer it writes.
	 */
	static boolean cancelDownloading = false;
	
	static {
		// Loads the native code behind upgradeByPatch when the class is initialized. If loading
		// fails, the class cannot be used at all.
		System.loadLibrary("applypatch");
	}
	
	public DownloadComponentService(Context context) {
		super(context);
		this.context = context;
		
	}
	
	/** 获取默认启动器 */
	private String getLauncherPackage(Context context)
	{
	    // Resolves the default HOME activity. The result "" stands for no usable launcher, either
	    // when no activity info comes back or when the match belongs to the system package
	    // "android".
	    Intent itHome=new Intent(Intent.ACTION_MAIN);
	    itHome.addCategory(Intent.CATEGORY_HOME);
	    ResolveInfo ri= context.getPackageManager().resolveActivity(itHome, 0);
	    if(ri.activityInfo==null)
	    	return "";
	    else if(ri.activityInfo.packageName.equals("android"))
	    	return "";
	    else 
	    	return ri.activityInfo.packageName;
	}	

	/**
	 * Stored in the "soUpdate" preferences under "NextTime". getNextUpdateTime reads it back.
	 * commit writes synchronously before this returns.
	 */
	void saveNextUpdateTime(long time) {
		getPreferences("soUpdate", Context.MODE_PRIVATE).edit().putLong("NextTime", time).commit();
	}
	
	/**
	 * Copies in 1 KB chunks and truncates dst first. The parent of dst must already exist;
	 * copyFileCreatingDirs arranges that. Checked I/O errors reach the caller unchecked through
	 * sneakyThrow.
	 */
	private static void copyFile(File src, File dst) {
		try {
			InputStream fi = null;
			OutputStream fo = null;
			try {
				fi = new FileInputStream(src);
				fo = new FileOutputStream(dst);
				int count;
				byte[] buffer = new byte[1024];
				while ((count = fi.read(buffer)) > 0) {
					fo.write(buffer, 0, count);
				}
			} finally {
				fi.close();
				fo.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Writes every entry below extractPath, except entries whose names end in "logid". For those,
	 * the first line is stored in preferences and nothing is written to disk. Failures, including
	 * rejected entry paths, propagate unchecked, and files already extracted stay in place.
	 */
	void unzipFile(File zipFile, String extractPath) {
		try (ZipFile zfile = new ZipFile(zipFile)) {
			// The trailing separator makes the join with the entry name form a child path. Without
			// it, "/a/b" and "x.so" would give "/a/bx.so".
			if (!extractPath.endsWith(File.separator)) {
				extractPath += File.separator;
			}
			Enumeration entries = zfile.entries();
			ZipEntry entry = null;
			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (entries.hasMoreElements()) {

				entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory()) {
					(entryTarget(extractPath, entry.getName())).mkdir();
					continue;
				}
				
				if (entry.getName().endsWith("logid")) {
					InputStreamReader streamReader = new InputStreamReader(new BufferedInputStream(zfile.getInputStream(entry)));
		            BufferedReader reader = new BufferedReader(streamReader);
		            String logid=reader.readLine();
		            reader.close();
		            Log.d("DownloadComponentService", "find logid: "+logid);
		            String keyid=null, valueid=null;
		            if (logid != null) {
		            	// The split is at the first colon only. "abc:12:3" stores key "abc" with
		            	// value "12:3"; a line with no colon is dropped.
		            	int pos = logid.indexOf(':');
		            	if (pos != -1) {
		            		keyid = logid.substring(0, pos);
		            		valueid = logid.substring(pos+1);
		            		int sdkVer = Build.VERSION.SDK_INT;
		            		// From Honeycomb on, MODE_MULTI_PROCESS makes other processes reading
		            		// "gameInfo" reload the file, so they see the new key.
		            		SharedPreferences preGameInfo = getPreferences("gameInfo", sdkVer<Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		            		SharedPreferences.Editor editor = preGameInfo.edit();
		            		editor.putString(keyid, valueid);
		            		editor.commit();
		            	}
		            }
		            continue;
				}
				
				File entryFile = entryTarget(extractPath, entry.getName());
				// Parent directories are created here, because an archive need not contain
				// directory entries for every path.
				entryFile.getParentFile().mkdirs();

				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(entryFile));
				InputStream is = new BufferedInputStream(
						zfile.getInputStream(entry));

				int readLen = 0;

				while ((readLen = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
					os.write(buffer, 0, readLen);
				}

				os.flush();
				os.close();
				is.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}
	
	/**
	 * Both paths are made canonical, so "." and ".." parts are resolved. A target is accepted only
	 * if it equals the base or lies under the base plus a separator. With base "/x/out", the entry
	 * "../y" resolves to "/x/y" and is rejected. The separator test also keeps "/x/outer" from
	 * matching "/x/out".
	 */
	private static File entryTarget(String extractPath, String entryName) throws IOException {
		String basePath = new File(extractPath).getCanonicalPath();
		File target = new File(extractPath + entryName);
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside extract directory: " + entryName);
		}
		return target;
	}
	
	/**
	 * Statistics are sent as a POST whose only data is the query string. The JSON is Base64
	 * encoded, then URL encoded into "data". Exceptions are logged and never reach the caller, so
	 * a statistics failure cannot stop a download. downloadFile passes action 1 at the start and
	 * action 3 at milestones.
	 */
	void notifyDlResult(String gameid, int action, int progress, String gameVersion, String gameLevel, boolean isAutoDownload) {
		try {
		    GameDownloadManager dlManager = GameDownloadManager.getInstance();
			// Without a server domain, the fixed statistics host below is used.
			String baseUrl = AppInfo.getServerDomain(context);
			String statisticsUrl = "http://game.stats-server.example/statistics.php";
			if(baseUrl!=null && baseUrl.length()>0) {
				statisticsUrl = "http://game."+baseUrl+"/statistics.php";
			}
			StringBuilder urlBuilder = new StringBuilder(statisticsUrl);
			urlBuilder.append("?action="+action);
            JSONObject jobject = new JSONObject();
    		jobject.put("chid", AppInfo.getInstance().getChannelId());
            jobject.put("subchid", AppInfo.getInstance().getSubChannelId());
            // Only the digits are kept, so "g12a3" is sent as "123".
            String gameId = gameid.replaceAll("[^0-9]", "");
    		jobject.put("gid", gameId);
    		jobject.put("gver", gameVersion);
    		jobject.put("glvl", gameLevel);
    		String uid = dlManager.getUid();
    		if (uid != null) {
	    		jobject.put("uid", uid);
    		}
    		jobject.put("auto", isAutoDownload);
    		jobject.put("progress", progress);
    		
            String jsonString = jobject.toString();
            // DEFAULT Base64 inserts line breaks. URL encoding escapes them along with '+', '/'
            // and '='.
            String b64string = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
            String data = "data=" + URLEncoder.encode(b64string, "UTF-8");
    		
			urlBuilder.append("&"+data);
			String url = urlBuilder.toString();
			HttpPost request = new HttpPost(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode()==200) {
				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
				Log.d("DownloadComponentService", "notifyDlResult result:"+ result+", response = "+response);
			}
			else {
				Log.d("DownloadComponentService", "notifyDlResult error getStatusCode:"+response.getStatusLine().getStatusCode());
			}
			// Releases the client's connections after the response is handled.
			httpClient.getConnectionManager().shutdown();
    	} catch (Exception e) { //连接错误
    		Log.d("DownloadComponentService", "notifyDlResult HttpPost Exception:");
            e.printStackTrace();
    	}   
    	
	}
	
	//添加到桌面快捷方式
	final void addShortCut(String gameName, String gameLib, String origGameFile, Bitmap icon, String gameId) {
		try {
			// The shortcut request is a custom broadcast named after the package plus ".SHORTCUT".
			// With duplicate false, only the name, icon and game id identify it.
			Intent intent = new Intent(getPackageName() + ".SHORTCUT");
			intent.putExtra("shortcut_operate_code", 1);
			intent.putExtra("game_id", gameId);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, gameName);
			intent.putExtra("duplicate", false);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			
			// No broadcast is sent when the default launcher is one of the two packages listed.
			// Any exception is only printed.
			String currentLauncherPackage=getLauncherPackage(context);
			Log.d("addShortCut", "addShortCut currentLauncherPackage:"+currentLauncherPackage);
			if(!currentLauncherPackage.equals("com.sec.android.app.twlauncher") &&
				  !currentLauncherPackage.equals("com.htc.launcher")
				) {
				sendBroadcast(intent);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//显示notification
	final void showDownloadNotification(String gameId, String gameName, String gameLib, String demoPath, Bitmap bitmap, String title, String summary, boolean clearable) {
		// Tapping the notification starts PlatformService with the game id, package and APK path.
		Intent intent = new Intent(context, PlatformService.class);
		intent.putExtra("gameId", gameId);
		intent.putExtra("extra.orig.package", gameLib);
		intent.putExtra("extra.apk.path", demoPath);
		intent.setAction("com.galtenor.kxqp.platform.gameplugin.action.START_FROM_SHORTCUT");
		
		 NotificationManager notificationManager = (NotificationManager) this
				 .getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with this game's.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder ntfBuilder = new Notification.Builder(context);
		// The small icon is looked up by name at run time, and the result is 0 if the drawable is
		// absent.
		int gamepadResId = getResources().getIdentifier("gamepad", "drawable", getPackageName());
        ntfBuilder.setContentIntent(pIntent).setContentText(summary).setContentTitle(title)
            .setSmallIcon(gamepadResId).setLargeIcon(bitmap)
            .setAutoCancel(true);
        Notification n = ntfBuilder.build();
		// FLAG_NO_CLEAR keeps the notification through a "clear all" by the user.
		if(!clearable) {
			n.flags |= Notification.FLAG_NO_CLEAR;
		}
        // The fixed id 2 means each call replaces the previous download notification instead of
        // adding another.
        notificationManager.notify(2, n);
	}
	
	/**
	 * Downloads urlPath into savePath and resumes from the current file length when the file
	 * exists. Progress broadcasts run up to 90 percent. Failures are rethrown unchecked; a cancel
	 * just stops the loop and returns normally.
	 */
	void downloadFile(String urlPath, String savePath, String gameId, String gameVersion, String gameLevel, boolean isAutoDownload) {
		try {
			byte[] buffer = new byte[1024];
			int downloaded = 0;
			File file = new File(savePath);
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (file.exists()) {
				//断点续传
				downloaded = (int) file.length();
				// The existing length, as an int, is both the Range start and the seek offset
				// below.
				conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
				// Anything but 206 means the server will not resume. A second, plain request
				// compares its length with the file. Equal lengths count as a finished file and
				// publish 95; otherwise the file is deleted and an error is published. Either way
				// no bytes are read.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					conn.disconnect();
					HttpURLConnection fullConn = (HttpURLConnection) url.openConnection();
					fullConn.setRequestProperty("Accept-Encoding", "identity");
					if (downloaded == fullConn.getContentLength()) {
						publishProgress(gameId, 95);
					} else {
						file.delete();
						int errorResId = getResources().getIdentifier("Download_Error", "string", getPackageName());
						publishError(gameId, getResources().getString(errorResId));
					}
					fullConn.disconnect();
					return;
				}
			} else {
				file.getParentFile().mkdirs();
			}
			// Adds the remaining length to what is already on disk. With 400 bytes on disk and 600
			// reported, total is 1000.
			int total = conn.getContentLength() + downloaded;
			try (BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
					RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				// Seeking to the current length makes new bytes follow the resumed part instead of
				// overwriting it.
				out.seek(downloaded);
				// The start statistic is sent only for a fresh download, not for a resumed one.
				if (downloaded == 0) {
					notifyDlResult(gameId, 1, 0, gameVersion, gameLevel, isAutoDownload);
				}
				int lastPercent = 0;
				int count;
				while ((count = is.read(buffer)) != -1) {
					downloaded += count;
					out.write(buffer, 0, count);
					// The check comes after the write, so the last buffer is kept and the file can
					// resume from there later.
					if (cancelDownloading) {
						Log.d("DownloadComponentService", "downloadFile canceled gameId " + gameId);
						break;
					}
					//下载进度最多报到90%
					int percent = (int) ((float) downloaded / total * 100.0F * 0.9F);
					// percent is downloaded / total * 90. For 500 of 1000 bytes that gives 45, and
					// a finished file gives 90. A broadcast goes out only when the whole number
					// changes.
					if (percent != lastPercent) {
						// The else-if chain reports only the highest milestone crossed in one
						// step. Going from 15 to 45 sends 40 and never sends 20.
						if (lastPercent < 80 && percent >= 80) {
							notifyDlResult(gameId, 3, 80, gameVersion, gameLevel, isAutoDownload);
						} else if (lastPercent < 60 && percent >= 60) {
							notifyDlResult(gameId, 3, 60, gameVersion, gameLevel, isAutoDownload);
						} else if (lastPercent < 40 && percent >= 40) {
							notifyDlResult(gameId, 3, 40, gameVersion, gameLevel, isAutoDownload);
						} else if (lastPercent < 20 && percent >= 20) {
							notifyDlResult(gameId, 3, 20, gameVersion, gameLevel, isAutoDownload);
						}
						publishProgress(gameId, percent);
						lastPercent = percent;
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * True when flags shares any bit with f.
	 */
	private boolean hasFlag(int flags, int f) {
		return (flags & f) != 0;
	}
	
	String getFileName(String url) {
		// Returns the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
		// string comes back. A query string stays attached.
		return url.substring(url.lastIndexOf("/") + 1);
	}
	
	void publishProgress(String gameid, int percent) {
		// The action is the package name joined directly to the suffix, with no dot in between,
		// e.g. "p" gives "pcom.galtenor.kxqp.downloadcomponent.progress". Auto downloads broadcast
		// nothing.
		synchronized(downloadMap) {
			DownloadTask task = (DownloadTask)downloadMap.get(gameid);
			if (!task.autoDownload) {
				Intent i = new Intent(getPackageName()
						+ "com.galtenor.kxqp.downloadcomponent.progress");
				i.putExtra("gameid", gameid);
				i.putExtra("progress", percent);
				sendBroadcast(i);
			}
		}
	}
	
	void publishError(String gameid, String error) {
		// Uses the same gating and action naming as publishProgress, with an "error" suffix and
		// the message as an extra.
		synchronized (downloadMap) {
			Log.d("DownloadComponentService", "publishError gameId:" + gameid + ", error=" + error);
			DownloadTask task = (DownloadTask)downloadMap.get(gameid);
			if (!task.autoDownload) {
				Intent i = new Intent(getPackageName()
						+ "com.galtenor.kxqp.downloadcomponent.error");
				i.putExtra("gameid", gameid);
				i.putExtra("error", error);
				sendBroadcast(i);
			}
		}
	}
	
	final void copyFileCreatingDirs(String srcFile, String dstFile) {
		// Creates the missing parent directories first, since copyFile cannot create them.
		File dstDir = new File(dstFile).getParentFile();
		if(!dstDir.exists()) {
			dstDir.mkdirs();
		}
		copyFile(new File(srcFile), new File(dstFile));
	}
	
	//是否为移动网络
    final boolean isMobileNetwork() {
    	// True only for a connected active network of mobile type. No network, another type or any
    	// exception gives false.
    	try {
    		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
        	if(nInfo != null && nInfo.isConnected()) {
        		if(nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        			return true;
        		}
        	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
	/**
	 * Runs one pass over the queue. On mobile, tasks without bit 4 are dropped. So are tasks
	 * larger than the free space in their folder, and tasks already in downloadMap. Of the rest,
	 * the one with the smallest priority number is launched. Ties keep whichever HashMap iteration
	 * reaches first. If none is left, the repeating alarm is cancelled.
	 */
	final void startPendingDownloads() {
		Log.d("DownloadComponentService", "pendingMap.size="+pendingMap.size());
		synchronized (pendingMap) {
			GameDownloadManager dlMgrInstance = GameDownloadManager.getInstance();
			boolean isMobileNetwork = isMobileNetwork();
			DownloadTask toBeActived = null;
			Iterator iter = pendingMap.entrySet().iterator();
			while (iter.hasNext()) {
				DownloadTask task = (DownloadTask)((Map.Entry)iter.next()).getValue();
				if (isMobileNetwork) {
					if (!hasFlag(task.flag, 4)) {
						iter.remove();
						continue;
					}
				}
				//判断磁盘空间是否足够
				File saveFile = new File(task.savePath);
				File folder = saveFile.getParentFile();
				folder.mkdirs();
				long left = AppInfo.getAvailableSize(folder);
				if (left < task.size) {
					Log.d("DownloadComponentService", "left="+AppInfo.getAvailableSize(folder)+", value.size="+task.size);
					iter.remove();
					continue;
				}
				synchronized (downloadMap) {
					if (downloadMap.containsKey(task.gameId)) {
						iter.remove();
						continue;
					}
				}
				// A lower priority value wins.
				if (toBeActived == null || toBeActived.priority > task.priority) {
					toBeActived = task;
				}
			}
			if (toBeActived != null) {
				String cfgFilePath;
				// Type 0 puts the .cfg beside the file. Other types replace everything from "jar/"
				// on with "downloading/", so "/s/a/jar/g.jar" gives
				// "/s/a/downloading/<gameLib>.cfg". That path must contain "jar/", or substring
				// throws.
				if (toBeActived.gameType == 0) {
					String dir = toBeActived.savePath.substring(0, toBeActived.savePath.lastIndexOf("/"));
					cfgFilePath = dir + "/" + toBeActived.gameLib + ".cfg";
				} else {
					cfgFilePath = toBeActived.savePath.substring(0, toBeActived.savePath.indexOf("jar/")) + "downloading/" + toBeActived.gameLib + ".cfg";
				}
				File cfgFile = new File(cfgFilePath);
				if (!cfgFile.exists()) {
					dlMgrInstance.saveTaskConfig(cfgFilePath, toBeActived);
				}
				// Carries the same extra names that handleDownloadIntent reads, so the launched
				// request rebuilds the task from them.
				Intent intent = new Intent(context.getPackageName()+ ".action.downloadcomp");
				intent.putExtra("gameid", toBeActived.gameId);
				intent.putExtra("version", toBeActived.version);
				intent.putExtra("level", toBeActived.level);
				intent.putExtra("forceUpdate", toBeActived.forceUpdate);
				intent.putExtra("gamename", toBeActived.gameName);
				intent.putExtra("gamelib", toBeActived.gameLib);
				intent.putExtra("urlpath", toBeActived.urlPath);
				intent.putExtra("gametype", toBeActived.gameType);
				intent.putExtra("savePath", toBeActived.savePath);
				intent.putExtra("patch", toBeActived.patch);
				intent.putExtra("omd5", toBeActived.omd5);
				intent.putExtra("nmd5", toBeActived.nmd5);
				intent.putExtra("dmd5", toBeActived.dmd5);
				intent.putExtra("autodl", toBeActived.autoDownload);
				intent.putExtra("flag", toBeActived.flag);
				intent.putExtra("notifytitle", toBeActived.notifyTitle);
				intent.putExtra("notifymsg", toBeActived.notifyMsg);
				Log.d("DownloadComponentService", "start an autodownload "+toBeActived.gameId+", dmd5="+toBeActived.dmd5);
				launchService(intent);
				// The task leaves the queue only after launchService returns.
				pendingMap.remove(toBeActived.gameId);
			} else {
				cancelAlarm();
			}
		}
	}
	
	private void acquireWakeLock() {
		// Any stored lock is released first, so the process holds at most one of these. A partial
		// wake lock keeps the CPU running while the screen is off.
		PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
		wakeLock.acquire();
	}
	
	final void releaseWakeLock() {
		// Only a held lock is released; otherwise the field is left as it is.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	final String getApkDirectory() {
		// Uses external storage when its free size, shifted right 20 bits (divided by 1048576), is
		// above 20. For storage path "/sdcard" and package "p", that gives "/sdcard/.p/apk", else
		// "/data/data/p/apk".
		String baseCacheDir = GameJNI.getExternalStoragePath();
		StringBuffer strbuf;
		if (AppInfo.getAvailableSizeOfPath(baseCacheDir) >> 20 > 20) {
			strbuf = new StringBuffer(baseCacheDir).append(
			File.separator).append(".").append(getPackageName()).append(File.separator).append("apk");
		} else {
			strbuf = new StringBuffer("/data/data/").append(getPackageName()).append(File.separator).append("apk");
		}
		return strbuf.toString();
	}
	
	/**
	 * Implemented in the "applypatch" library loaded by the static initializer.
	 */
	public native boolean upgradeByPatch(String oldPath, String newPath, String patchPath, String delPath, String signature, int patchMode);
	
	final long getNextUpdateTime() {
  		// -1 means no time has been saved yet.
  		return getPreferences("soUpdate", Context.MODE_PRIVATE).getLong("NextTime", -1);
  	}
	
	private void startAlarm() {
		// Fires every 20 seconds, starting 20 seconds from now, and wakes the device. The
		// "alarmcheck" extra makes the request arrive without a gameid, so handleDownloadIntent
		// starts a DownloadCheckTask.
		Log.d("DownloadComponentService", "startAlarm");
		Intent intent = new Intent(context.getPackageName()+ ".action.downloadcomp");
		intent.setPackage(context.getPackageName());
		intent.putExtra("alarmcheck", true);
		PendingIntent sender = PendingIntent.getService(context, 5, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Extras do not count in PendingIntent matching. The same action, package and request code
		// 5 therefore match any earlier alarm, and cancelling it first avoids a second repeating
		// alarm.
		am.cancel(sender);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+20000, 20000, sender);
	}
	
	void cancelAlarm() {
		Log.d("DownloadComponentService", "cancelAlarm");
		// Must build the same action, package and request code 5 as startAlarm, or cancel would
		// not match the scheduled PendingIntent.
		Intent intent = new Intent(context.getPackageName()+ ".action.downloadcomp");
		intent.setPackage(context.getPackageName());
		intent.putExtra("alarmcheck", true);
		PendingIntent sender = PendingIntent.getService(context, 5, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	void clearDownloadStatus() {
		// Removes every downloadstatus tag from userinfo.cfg by writing the rest to a .tmp file
		// and renaming it over the original. A missing file is left alone, and errors are only
		// logged.
		String userinfoFilePath = getStorageDirectory() + "game_res/userinfo.cfg";
		File userinfoFile = new File(userinfoFilePath);
		Log.d("DownloadComponentService", "clearDownloadStatus");
		if (!userinfoFile.exists()) {
			return;
		}
		String userinfoTmpFilePath = userinfoFilePath.replace(".cfg", ".tmp");
		File userinfoTmpFile = new File(userinfoTmpFilePath);
		try {
			StringBuilder sb = new StringBuilder();
			if (userinfoTmpFile.exists()) {
				userinfoTmpFile.delete();
				userinfoTmpFile.createNewFile();
			} else {
				userinfoTmpFile.createNewFile();
			}
			InputStream im = null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				im = new FileInputStream(userinfoFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len=im.read(buffer)) > 0) {
					bytes.write(buffer, 0, len);
				}
				sb.append(bytes.toString("UTF-8"));
			} finally {
				im.close();
			}
			String filecontent=sb.toString();
			int begin=0, end=0;
			//已从sb中删除的字符数，用于把filecontent中的位置换算到sb中
			int removed=0;
			begin=filecontent.indexOf("<info downloadstatus=");
			while (begin >= 0) {
				end = filecontent.indexOf(">", begin+1);
				// Deletes from the tag start through the character after '>', i.e. the newline
				// saveDownloadStatus appends. For "A<info downloadstatus=\"1\"/>\nB", begin is 1
				// and end is 26, so indices 1 to 27 go and removed becomes 27.
				sb.delete(begin-removed, end+2-removed);
				removed += end+2-begin;
				begin = filecontent.indexOf("<info downloadstatus=", end+1);
			}
			OutputStream om = null;
			try {
				om = new FileOutputStream(userinfoTmpFile);
				// The FileOutputStream has already truncated the temp file, and the text is
				// written from offset 0 through the RandomAccessFile. getBytes uses the platform
				// charset, which is UTF-8 on Android.
				RandomAccessFile out = new RandomAccessFile(userinfoTmpFile, "rw");
				out.write(sb.toString().getBytes());
				out.close();
			} finally {
				om.close();
			}
			userinfoTmpFile.renameTo(userinfoFile);
		} catch(Exception e) {
			Log.d("DownloadComponentService", "clearDownloadStatus e=" + e);
		}
	}
	
	
	void saveDownloadStatus(int dlstatus) {
		// Inserts a downloadstatus tag just before the last "</userinfo>". If there is none, or it
		// sits at index 0, the tag is appended. A missing file ends up holding only the tag.
		// Existing tags are left, so clearDownloadStatus is what removes old ones. Writing goes
		// through a .tmp file that is renamed over the original.
		String userinfoFilePath = getStorageDirectory() + "game_res/userinfo.cfg";
		File userinfoFile = new File(userinfoFilePath);
		Log.d("DownloadComponentService", "saveDownloadStatus status = "+dlstatus);
		try {
			String userinfoTmpFilePath = userinfoFilePath.replace(".cfg", ".tmp");
			File userinfoTmpFile = new File(userinfoTmpFilePath);
			StringBuilder sb = new StringBuilder();
			if (userinfoTmpFile.exists()) {
				userinfoTmpFile.delete();
				userinfoTmpFile.createNewFile();
			} else {
				userinfoTmpFile.createNewFile();
			}
			if (!userinfoFile.exists()) {
				sb.append("<info downloadstatus=\"" + dlstatus + "\"/>" + "\n");
			} else {
				InputStream im = null;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					im = new FileInputStream(userinfoFile);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len=im.read(buffer)) > 0) {
						bytes.write(buffer, 0, len);
					}
					sb.append(bytes.toString("UTF-8"));
				} finally {
					im.close();
				}
			    int idx = sb.toString().lastIndexOf("</userinfo>");
			    if (idx > 0) {
			    	// For status 3, "<userinfo>x</userinfo>" becomes "<userinfo>x<info
			    	// downloadstatus=\"3\"/>\n</userinfo>".
			    	sb.insert(idx, "<info downloadstatus=\"" + dlstatus + "\"/>" + "\n");
			    } else {
			    	sb.append("<info downloadstatus=\"" + dlstatus + "\"/>" + "\n");
			    }
			}
			OutputStream om = null; 
			try {
				om = new FileOutputStream(userinfoTmpFile);
				RandomAccessFile out = new RandomAccessFile(userinfoTmpFile, "rw");
				out.write(sb.toString().getBytes());
				out.close();
			} finally {
				om.close();
			}
			userinfoTmpFile.renameTo(userinfoFile);
		} catch(Exception e) {
			Log.d("DownloadComponentService", "saveDownloadStatus e=" + e);
		}
		
		
	}
	
	
	public void handleDownloadIntent(Intent intent) {
		final String urlPath = intent.getStringExtra("urlpath");
		final String savePath = intent.getStringExtra("savePath");
		String gameid = intent.getStringExtra("gameid");
		final int gametype = intent.getIntExtra("gametype", 0);
		String gameLib = intent.getStringExtra("gamelib");
		String gameName = intent.getStringExtra("gamename");
		final boolean patch = intent.getBooleanExtra("patch", false);
		final String omd5 = intent.getStringExtra("omd5");
		final String nmd5 = intent.getStringExtra("nmd5");

		String dmd5 = intent.getStringExtra("dmd5");
		String gameversion = intent.getStringExtra("version");
		String gamelevel = intent.getStringExtra("level");
		String forceUpdate = intent.getStringExtra("forceUpdate");
		// The default 259 is 256|2|1, which makes clearable, showTips and canUninstall true. Bit 4
		// is clear, so forMobile is also true.
		int flag = intent.getIntExtra("flag", 259);
		boolean autoDownload = intent.getBooleanExtra("autodl",false);
		final boolean clearable = hasFlag(flag, 256);
		final boolean showTips = hasFlag(flag, 2);
		final boolean canUninstall = hasFlag(flag, 1);
		final String title = intent.getStringExtra("notifytitle");
		final String msg = intent.getStringExtra("notifymsg");
		final boolean forMobile = !hasFlag(flag, 4);
		boolean check = intent.getBooleanExtra("check", false);
		cancelDownloading = intent.getBooleanExtra("canceldownloading", false);
		boolean checkPeriod = intent.getBooleanExtra("checkPeriod", false);
		boolean alarmCheck = intent.getBooleanExtra("alarmcheck", false);
		// A cancel request only sets the flag that the running downloadFile loop reads, and
		// returns.
		if (cancelDownloading) {
			return;
		}
		AppInfo appInfo = AppInfo.getInstance();
		//这个对象中包含了与下载相关的一些数据
		final GameDownloadManager dlManager = GameDownloadManager.getInstance();
		Log.d("DownloadComponentService", "gameId:"+gameid+" check:"+check+" gameLib:"+gameLib+" url:"+urlPath+" gameType:"+gametype+"  savePath:"+savePath+" dmd5:"+dmd5+" autodl:"+autoDownload+" alarmCheck:"+alarmCheck);
		if (gameid != null) {
			// 如果不存在，创建任务并放入map
			synchronized (downloadMap) {
				if (downloadMap.containsKey(gameid)) {//添加了一个正在下载的任务，又开始了一个手动下载任务，需要重新设置为手动下载状态
					//下载任务可能正在下载，也可能在等待下载
					Log.d("DownloadComponentService", "already in map " + gameid);
					
					// A manual request for a task already added switches it to manual and takes
					// the new flag, so its progress starts being broadcast. No second thread is
					// started.
					if (!autoDownload) {
						DownloadTask task = (DownloadTask)downloadMap.get(gameid);
						task.autoDownload = autoDownload;
						task.flag = flag;
					}
					
					if (!check) {//非检查请求时，若该任务曾出错则发布进度99
						synchronized (errorGameIds) {
							if (errorGameIds.contains(gameid)) {//如果存在这个错误的下载任务
								publishProgress(gameid, 99);
							}
						}
					}
					
					return;
				}
				
				// The first task added takes the wake lock and starts the alarm.
				if (downloadMap.size() == 0) {
					acquireWakeLock();
					startAlarm();
				}
				DownloadTask task = new DownloadTask(gameid, gameLib, gameName, urlPath,
						gametype, 0, savePath, null, 0, gameversion, gamelevel,
						forceUpdate, null, 0, patch, omd5, nmd5, dmd5,
						autoDownload, flag, title, msg);
				downloadMap.put(gameid, task);
				Log.d("DownloadComponentService", "put into downloadMap "+gameid);
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
			if(nInfo != null && nInfo.isConnected()) {
			if(nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				 networkType=1;
			}
			else if(nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				 networkType=2;
			}
			}
			// Old downloadstatus tags are removed before the worker starts.
			clearDownloadStatus();
			
			// The download runs on a new thread, so this method returns at once.
			final Thread th = new Thread(new DownloadRunnable(this, gametype, savePath, gameLib, forMobile, urlPath, gameid, gameversion, gamelevel, autoDownload, dmd5, patch, appInfo, omd5, nmd5, dlManager, canUninstall, gameName, title, msg, showTips, clearable));
			th.start();
			
			
		}//for of gameid != null
		else {
			// Without a gameid, the request is a check, from the alarm or a caller, and runs on
			// its own task.
			new DownloadCheckTask(this, dlManager, alarmCheck, check, checkPeriod).start();
		}
	}

	void updateCfgFile(String src, String dst) {
		// Loads the task from src, rewrites its savePath, writes it to dst and deletes src only if
		// dst exists afterwards. A dst that exists beforehand is deleted first. Exceptions are
		// logged.
		try {
			GameDownloadManager dlManager = GameDownloadManager.getInstance();
			File dstFile = new File(dst);
			if (!dstFile.exists()) {
				dstFile.getParentFile().mkdirs();
			} else {
				dstFile.delete();
			}
			DownloadTask task = dlManager.loadCfg(src);
			String savePath = task.savePath;
			if (task.gameType == 0) {
				String relativePath = savePath.substring(savePath.indexOf("game_res"), savePath.indexOf("downloading"));
				// With savePath "/sdcard/.p/game_res/g1/downloading/x.so" and gameLib "abc",
				// relativePath is "game_res/g1/", so the result is
				// "/data/data/p/game_res/g1/shared/libabc.so". The path must contain both markers,
				// or substring throws.
				task.savePath = "/data/data/" + getPackageName() + "/" + relativePath + "shared/lib" + task.gameLib + ".so";
			} else {
				if (savePath.endsWith(".dload")) {
					// Strips ".dload": "/s/3rd/g.apk.dload" becomes "/s/3rd/g.apk", or
					// "/s/3rd/ready/g.apk" once isReady reports the game ready.
					task.savePath = savePath.substring(0, savePath.lastIndexOf('.'));
					if (dlManager.isReady(task.gameId)) {
						task.savePath = task.savePath.replace("/3rd/", "/3rd/ready/");
					}
				}
			}
			Log.d("DownloadComponentService", "updateCfgFile dstFile = " + dst + ",savePath = " + task.savePath);
			dlManager.writeCfgFile(dst, task, false);
			if (dstFile.exists()) {
				File srcFile = new File(src);
				srcFile.delete();
			}
		} catch(Exception e) {
			Log.e("DownloadComponentService", "writeToFile Exception");
			e.printStackTrace();
		}
	}
	
	String getStorageDirectory() {
	  	// Returns "<external>/.<package>/" when external storage is mounted. It switches to
	  	// "/data/data/<package>/" only if external has under 10 MB free and internal has over 20
	  	// MB free; an unmounted card always gives the internal path. Callers append paths such as
	  	// "game_res/...", so the trailing slash matters.
	  	String packName = getPackageName();
	  	String baseCacheDir;
	  	if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			//优先存sdcard
			baseCacheDir = Environment.getExternalStorageDirectory().toString() + "/." + packName + "/";
			File f = Environment.getExternalStorageDirectory();   
			StatFs sf = new StatFs(f.getPath());   
			
			long blockSize = sf.getBlockSize(); 
			long avaCount = sf.getAvailableBlocks();
			long availableSize = blockSize * avaCount;
			if(availableSize < 10 * 1024 * 1024) {
				 f = Environment.getDataDirectory();  
			     sf = new StatFs(f.getPath());   
			     blockSize = sf.getBlockSize(); 
			     avaCount = sf.getAvailableBlocks();
			     availableSize = blockSize * avaCount;
			     if(availableSize > 20 * 1024 * 1024) {
			    	 baseCacheDir ="/data/data/" + packName + "/";
			     }
			}	
		} else {
			baseCacheDir = "/data/data/" + packName + "/";
		}
	    return baseCacheDir;
	}
	
	//不声明受检异常而将其原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The generic bound lets T be inferred as an unchecked type, so callers need no throws
		// clause, and the erased cast rethrows the original throwable unchanged. The
		// RuntimeException return type is never produced; it lets callers write "throw
		// sneakyThrow(t)" so that branch ends there.
		throw (T) t;
	}
}
