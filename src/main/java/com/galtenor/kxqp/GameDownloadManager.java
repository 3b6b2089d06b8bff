/*
 * Keeps the in-memory game list and the files behind it under a storage root chosen by free space.
 * init reloads the list from game_res/3rd/config/app_list.config, and getGames falls back to the
 * bundled assets/config/config.xml when that list is empty. updateState changes a game's state
 * both in memory and in the list file, editing the <glist> tags as text so the rest of the file is
 * kept as written. Per-game .cfg files in downloading/ and config/ each hold one <glist> entry,
 * read by loadCfg and written by writeCfgFile. The singleton is shared across threads, but only
 * updateState is synchronized.
 */
package com.galtenor.kxqp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

// 游戏下载管理：游戏列表 game_res/3rd/config/app_list.config 中每个<glist>对应一个下载任务
public class GameDownloadManager {

	private static final String TAG = "GameDownloadManager";
	private static final String LIST_FILE = "game_res/3rd/config/app_list.config";

	private static GameDownloadManager instance = null;

	private Context context = null;
	/**
	 * Replaced wholesale by init and loadDefaultTasks; otherwise only updateState changes its
	 * tasks in place.
	 */
	private List tasks = new ArrayList();

	public static synchronized GameDownloadManager getInstance() {
		if (instance == null) {
			instance = new GameDownloadManager();
		}
		return instance;
	}

	public void init(Context c) {
		// The application context is kept, so the manager never holds an activity.
		context = c.getApplicationContext();
		// A size of 0 makes getRootPath pick external storage whenever it is mounted, since any
		// free size is at least 0.
		tasks = parseTasks(readFile(getRootPath(0L) + LIST_FILE), getRootPath(0L), true);
		Log.d(TAG, "init tasks=" + tasks.size());
	}

	public String getUid() {
		Context c = context != null ? context : AppInfo.getInstance().getContext();
		// Before Honeycomb mode 0 is used; from Honeycomb on, MODE_MULTI_PROCESS lets this process
		// see a uid written by another process.
		return c.getSharedPreferences("userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : Context.MODE_MULTI_PROCESS).getString("uid", null);
	}

	public String getVmVersion() {
		return System.getProperty("java.vm.version");
	}

	public List getDownloadTasks() {
		return tasks;
	}

	// 内置的默认游戏列表 assets/config/config.xml
	public List loadDefaultTasks() {
		tasks = parseDefaultTasks();
		return tasks;
	}

	private List parseDefaultTasks() {
		String config = "";
		try {
			// A missing or unreadable asset leaves config empty, and parseTasks then returns an
			// empty list.
			config = readStream(context.getAssets().open("config/config.xml"));
		} catch (Exception e) {
			Log.d(TAG, "loadDefaultTasks e=" + e);
		}
		return parseTasks(config, getRootPath(0L), true);
	}

	public void writeFile(String path, String text) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			os.write(text.getBytes("UTF-8"));
			os.close();
		} catch (Exception e) {
			Log.d(TAG, "writeFile e=" + e);
		}
	}

	// 有size字节空间的存储根目录，都没有空间时返回内部目录
	public String getRootPath(long size) {
		String root = allocateSpace(size);
		// With a size of 0, allocateSpace already returns a root, so this fallback matters only
		// for a positive size.
		if (root == null) {
			root = "/data/data/" + context.getPackageName() + "/";
		}
		return root;
	}

	// 有size字节空间的存储根目录，都没有空间时返回null
	public String allocateSpace(long size) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File ext = Environment.getExternalStorageDirectory();
			if (AppInfo.getAvailableSize(ext) >= size) {
				// The external root is a hidden folder named after the package:
				// <storage>/.<package>/.
				return ext.toString() + "/." + context.getPackageName() + "/";
			}
		}
		// Tried only when external storage is unmounted or too small.
		if (AppInfo.getAvailableSize(Environment.getDataDirectory()) >= size) {
			return "/data/data/" + context.getPackageName() + "/";
		}
		return null;
	}

	// 更新游戏列表中游戏的下载状态dstatus，savePath不为null时同时更新savepath
	public synchronized void updateState(String gameId, int state, String savePath) {
		Log.d(TAG, "updateState gameId=" + gameId + ", state=" + state);
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			DownloadTask task = (DownloadTask) it.next();
			// Every task with a matching id is updated, not just the first one.
			if (task.gameId.equals(gameId)) {
				task.state = state;
			}
		}
		String path = getRootPath(0L) + LIST_FILE;
		String config = readFile(path);
		StringBuffer sb = new StringBuffer();
		// Matches each opening <glist ...> tag as raw text, ignoring case, so an attribute edit
		// leaves the rest of the file's content and layout alone.
		Matcher m = Pattern.compile("<glist\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(config);
		boolean found = false;
		while (m.find()) {
			String entry = m.group();
			if (gameId.equals(getAttr(entry, "gid"))) {
				entry = setAttr(entry, "dstatus", String.valueOf(state));
				if (savePath != null) {
					entry = setAttr(entry, "savepath", savePath);
				}
				found = true;
			}
			// quoteReplacement is needed because a savepath containing '$' or '\' would otherwise
			// be read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(entry));
		}
		m.appendTail(sb);
		// A game that is not in the file leaves the file untouched, so a missing list file is
		// never recreated as an empty one.
		if (found) {
			writeFile(path, sb.toString());
		}
	}

	private static String getAttr(String entry, String name) {
		// The leading \s stops a name from matching the end of a longer name, such as "gid" inside
		// "xgid"; only double-quoted values are found.
		Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(entry);
		return m.find() ? m.group(1) : null;
	}

	private static String setAttr(String entry, String name, String value) {
		Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"[^\"]*\"").matcher(entry);
		if (m.find()) {
			return entry.substring(0, m.start()) + " " + name + "=\"" + value + "\"" + entry.substring(m.end());
		}
		// With no such attribute, the new one is inserted after the six characters of "<glist";
		// for <glist gid="7"> and dstatus 1 the result is <glist dstatus="1" gid="7">.
		return entry.substring(0, 6) + " " + name + "=\"" + value + "\"" + entry.substring(6);
	}

	// 保存下载中任务的.cfg文件（downloading目录），记录的文件为下载中的<savePath>.dload
	public void saveTaskConfig(String path, DownloadTask task) {
		// The in-progress record points at <savePath>.dload, not at the final file.
		writeCfgFile(path, task, true);
	}

	public DownloadTask loadCfg(String path) {
		List list = parseTasks(readFile(path), null, false);
		// The first <glist> in the file wins; null when the file is missing, empty or cannot be
		// parsed.
		return list.size() > 0 ? (DownloadTask) list.get(0) : null;
	}

	/**
	 * Optional fields are written only when set, so a round trip through parseTasks brings them
	 * back as null or as the parser's default.
	 */
	public void writeCfgFile(String path, DownloadTask task, boolean downloading) {
		try {
			XmlSerializer xs = Xml.newSerializer();
			StringWriter sw = new StringWriter();
			xs.setOutput(sw);
			xs.startTag(null, "glist");
			xs.attribute(null, "gid", task.gameId);
			xs.attribute(null, "glib", task.gameLib);
			if (task.gameName != null) xs.attribute(null, "gname", task.gameName);
			if (task.urlPath != null) xs.attribute(null, "gurl", task.urlPath);
			xs.attribute(null, "gtype", String.valueOf(task.gameType));
			xs.attribute(null, "dstatus", String.valueOf(task.state));
			xs.attribute(null, "savepath", downloading ? task.savePath + ".dload" : task.savePath);
			if (task.icon != null) xs.attribute(null, "ppath", task.icon);
			xs.attribute(null, "gsize", String.valueOf(task.size));
			if (task.version != null) xs.attribute(null, "gver", task.version);
			if (task.level != null) xs.attribute(null, "glvl", task.level);
			if (task.forceUpdate != null) xs.attribute(null, "gfup", task.forceUpdate);
			if (task.updateType != null) xs.attribute(null, "gupt", task.updateType);
			xs.attribute(null, "gsid", String.valueOf(task.priority));
			xs.attribute(null, "patch", task.patch ? "1" : "0");
			if (task.omd5 != null) xs.attribute(null, "omd5", task.omd5);
			if (task.nmd5 != null) xs.attribute(null, "nmd5", task.nmd5);
			if (task.dmd5 != null) xs.attribute(null, "dmd5", task.dmd5);
			xs.attribute(null, "gauto", task.autoDownload ? "1" : "0");
			xs.attribute(null, "flag", String.valueOf(task.flag));
			if (task.notifyTitle != null) xs.attribute(null, "ntitle", task.notifyTitle);
			if (task.notifyMsg != null) xs.attribute(null, "nmsg", task.notifyMsg);
			xs.endTag(null, "glist");
			xs.endDocument();
			File file = new File(path);
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			// The file is opened only after serialization has succeeded, so a failure while
			// building leaves any old file as it was.
			os.write((sw.toString() + "\n").getBytes("UTF-8"));
			os.close();
		} catch (Exception e) {
			Log.d(TAG, "writeCfgFile e=" + e);
		}
	}

	// 游戏正在运行时，新文件放在/3rd/ready/下
	public boolean isReady(String gameId) {
		// DownloadRunnable uses this to send new files to /3rd/ready/ instead of replacing the
		// game's file.
		return isGameRunning(gameId);
	}

	public DownloadTask getGame(String gameId) {
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			DownloadTask task = (DownloadTask) it.next();
			if (task.gameId.equals(gameId)) {
				return task;
			}
		}
		return null;
	}

	// 已下载到本地的游戏：config目录下的.cfg
	public DownloadTask getLocalGame(String gameId) {
		DownloadTask task = getGame(gameId);
		if (task == null) {
			return null;
		}
		return loadCfg(getRootPath(0L) + "game_res/3rd/config/" + task.gameLib + ".cfg");
	}

	// 当前网络下可下载的游戏：2 Wi-Fi 全部，其他只有允许移动网络下载(flag 4)的
	public List getGames(int type) {
		// An empty list falls back to the bundled defaults without storing them in tasks.
		List list = tasks.size() > 0 ? tasks : parseDefaultTasks();
		List games = new ArrayList();
		for (Iterator it = list.iterator(); it.hasNext();) {
			DownloadTask task = (DownloadTask) it.next();
			// Type 2 keeps every game; any other type keeps only games with bit 4 set, so a flag
			// of 260 passes and the default of 259 does not.
			if (type == 2 || (task.flag & 4) != 0) {
				games.add(task);
			}
		}
		return games;
	}

	// 未完成下载的记录 downloading/<key>.cfg
	public DownloadTask findResource(String resourceKey) {
		return loadCfg(getRootPath(0L) + "game_res/3rd/downloading/" + resourceKey + ".cfg");
	}

	public boolean isGameRunning(String gameId) {
		String currentGameId = context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("currentGameId", null);
		int pid = GameProcessTracker.getInstance().getGamePid();
		// The game must be the one stored as current, and the tracker must report a positive pid;
		// that pid must then still appear among the running processes.
		if (gameId == null || !gameId.equals(currentGameId) || pid <= 0) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (Iterator it = processes.iterator(); it.hasNext();) {
				if (((ActivityManager.RunningAppProcessInfo) it.next()).pid == pid) {
					return true;
				}
			}
		}
		return false;
	}

	private List parseTasks(String config, String root, boolean isList) {
		List list = new ArrayList();
		if (config == null || config.trim().length() == 0) {
			return list;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(config.getBytes("UTF-8")), "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("glist")) {
					String gameId = parser.getAttributeValue(null, "gid");
					String gameLib = parser.getAttributeValue(null, "glib");
					String url = parser.getAttributeValue(null, "gurl");
					if (url != null && !url.startsWith("http")) {
						url = "http://game." + AppInfo.getServerDomain(context) + url;
					}
					String savePath = parser.getAttributeValue(null, "savepath");
					// List entries without a savepath get a default path under root; .cfg files
					// (isList false) keep it null.
					if (isList && (savePath == null || savePath.length() == 0)) {
						savePath = root + "game_res/3rd/jar/" + gameLib + ".jar";
					}
					String sortId = parser.getAttributeValue(null, "gsid");
					// Numeric attributes fall back to defaults when absent or empty. A non-numeric
					// value throws, and the catch below then returns only the tasks parsed before
					// it.
					DownloadTask task = new DownloadTask(gameId, gameLib, parser.getAttributeValue(null, "gname"), url,
							Integer.parseInt(attr(parser, "gtype", "1")), Integer.parseInt(attr(parser, "dstatus", "3")),
							savePath, parser.getAttributeValue(null, "ppath"), Long.parseLong(attr(parser, "gsize", "0")),
							parser.getAttributeValue(null, "gver"), parser.getAttributeValue(null, "glvl"),
							attr(parser, "gfup", "0"), attr(parser, "gupt", "0"), (int) Long.parseLong(sortId != null ? sortId : gameId),
							"1".equals(parser.getAttributeValue(null, "patch")), parser.getAttributeValue(null, "omd5"),
							parser.getAttributeValue(null, "nmd5"), parser.getAttributeValue(null, "dmd5"),
							"1".equals(parser.getAttributeValue(null, "gauto")), Integer.parseInt(attr(parser, "flag", "259")),
							parser.getAttributeValue(null, "ntitle"), parser.getAttributeValue(null, "nmsg"));
					// Naming the key after gameLib ties the task to downloading/<gameLib>.cfg,
					// which findResource reads.
					task.resourceKey = gameLib;
					list.add(task);
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.d(TAG, "parseTasks e=" + e);
		}
		return list;
	}

	private static String attr(XmlPullParser parser, String name, String def) {
		String value = parser.getAttributeValue(null, name);
		// An empty attribute counts as missing.
		return value == null || value.length() == 0 ? def : value;
	}

	private static String readFile(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				// A missing file reads as "", which both parseTasks and updateState treat as
				// having no entries.
				return "";
			}
			return readStream(new FileInputStream(file));
		} catch (Exception e) {
			Log.d(TAG, "readFile e=" + e);
			return "";
		}
	}

	private static String readStream(InputStream is) throws java.io.IOException {
		byte[] buffer = new byte[4096];
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		int len;
		// All bytes are collected before decoding, so a multibyte UTF-8 character split across two
		// reads is not broken.
		while ((len = is.read(buffer)) > 0) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return bos.toString("UTF-8");
	}
}
