/*
 * Runs the game center screen, which lists games read from an XML config in the app's data folder.
 * Each resume parses that config into GaltenorAppInfo entries with icons and download state,
 * orders them by a stored shortcut priority and by sort id, and hands them to two grid adapters,
 * for downloaded and recommended games. The parsers share the same reading of glist tags but
 * differ in which games they keep. onCreate finds the views, sets the launcher icon size,
 * registers receivers for download broadcasts and package changes, and reads a first-start flag;
 * onDestroy unregisters the receivers. The activity also composes a home-screen shortcut icon from
 * game icons and opens settings, help, feedback and error dialogs. Their layouts and ids are
 * looked up by name at run time.
 */
package com.galtenor.kxqp.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.AppConfig;
import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.GameDownloadManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements BooleanChangeListener through onValueChanged, which the settings dialog's slide
 * button calls, and DataChangeListener through onDataChanged, which both adapters get in onResume.
 */
public class GameCenterActivity extends Activity implements BooleanChangeListener, DataChangeListener {
	
	/**
	 * These static views are filled in onCreate from ids looked up by name. Because they are
	 * static, they hold the views of the most recently created instance. When an id is not found,
	 * the field keeps whatever an earlier instance stored.
	 */
	static View progressLayout;
	private static TextView noResultText;
	private static GridView appGridView;
	private static GridView bestAppGridView;
	static View downloadedListView;
	static View recommendedListView;
	static AppShortcutGridAdapter gridAdapter;
	static AppShortcutGridAdapter bestAdapter;
	/**
	 * Set to the activity in onCreate and used for the connectivity checks and for starting the
	 * download service.
	 */
	static Context appContext;
	static String logTag = "GameCenterActivity";
	/**
	 * Loaded from the "extractInfo" preferences in onCreate. It is true only on the first launch
	 * after install. onResume reads it to choose the default game list and then sets it to false.
	 */
	private static boolean firstStart = true;
	/**
	 * Raw list read by addShortcut as GaltenorAppInfo entries. Only the icons of its first four
	 * entries are taken.
	 */
	static ArrayList shortcutApps = new ArrayList();
	private static final Map appMap = new HashMap();
	
	/**
	 * Both stay 0 until onCreate sets them. composeIcon scales every bitmap to iconSize at
	 * iconDensity, so it must not run before onCreate.
	 */
	private int iconSize= 0;
	private int iconDensity = 0;
	/**
	 * True only when this instance started the services on a first launch. onDestroy stops them
	 * only in that case.
	 */
	boolean servicesStarted = false;
	
	List downloadedList = new ArrayList();
	List recommendedList = new ArrayList();
	
	/**
	 * Reset to true at the start of parseDownloadedAppList and parseAllAppList. Each turns it
	 * false once it finds or orders a downloaded game.
	 */
	boolean orderEmpty = true;
	
	/**
	 * Created on first use and then reused, so listeners and field contents persist between
	 * openings.
	 */
	private Dialog settingDialog = null;
	private Dialog helpDialog = null;
	/**
	 * A single Toast is reused so that a new message replaces the text of the one on screen.
	 */
	private Toast toast =null;
	private Button settingButton = null;
	
	/**
	 * Both receivers get this activity. onCreate registers them and onDestroy unregisters them.
	 */
	private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);

	private BroadcastReceiver progressReceiver = new DownloadProgressReceiver(this);
	 
	/**
	 * Created while the activity is being constructed, so its messages run on the thread that
	 * built the activity.
	 */
	Handler handler = new GameCenterHandler(this);
	
	
	/**
	 * Starts a new thread on every call, passing the action code through unchanged.
	 */
	void startStatisticsReport(int action){
		StatisticsReportThread t = new StatisticsReportThread(this, action);
		t.start();
	}
 
	 
	
	/**
	 * Returns null for a null source. It returns the source object itself when it already has the
	 * size w x h; otherwise it returns a new filtered copy. For example, a 96x96 source with w = h
	 * = 72 gives a new 72x72 bitmap. Callers that recycle the result may therefore be recycling
	 * the source.
	 */
	public Bitmap scaleBitmap(Bitmap source, int w, int h, int density) {
            Bitmap target = null;

            if (source != null) {
                // The density is set on the source bitmap itself, so a caller's bitmap is changed
                // in place. A density of 0 or less leaves it as it is.
                if (source.getDensity() != density && density > 0) {
                    source.setDensity(density);
                }

                if (source.getWidth() != w || source.getHeight() != h) {
                    target = Bitmap.createScaledBitmap(source, w, h, true);
                } else {
                    target = source;
                }
            }

            return target;
	}

    
    /**
     * Mode 1 builds a grid icon and mode 2 an overlap icon. Any other mode, a null array or an
     * empty array returns null. Every non-null input is first scaled to iconSize, so the later
     * draws can use a source rectangle of 0..iconSize.
     */
    public Bitmap composeIcon(Bitmap[] sourceBitmaps, Bitmap backgroundBitmap, int iconMode) {
		Bitmap icon = null;
		if(sourceBitmaps != null  && sourceBitmaps.length>0){
			// Null slots stay null here. Both compose methods skip null entries.
			Bitmap[] scaledBitmaps = new Bitmap[sourceBitmaps.length];
			for(int i=0; i<sourceBitmaps.length; i++){
				if(sourceBitmaps[i]!=null){
					scaledBitmaps[i]=scaleBitmap(sourceBitmaps[i], iconSize, iconSize, iconDensity);
				}
			}		
			// In grid mode, a caller-supplied background is used when given; otherwise the
			// drawable named gamebox_grid_shortcut_bg is decoded.
			if(iconMode==1){
				// grid mode: up to four icons on a background
				if(backgroundBitmap==null){
					int drawableId = getResources().getIdentifier("gamebox_grid_shortcut_bg", "drawable", getPackageName());
					backgroundBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
				}
				// Scaled to the full icon size, because composeGridIcon draws the background with
				// the same square rectangle as source and destination.
				backgroundBitmap = scaleBitmap(backgroundBitmap, iconSize, iconSize, iconDensity);
				icon = composeGridIcon(scaledBitmaps, backgroundBitmap, iconSize);
			}else if(iconMode==2){
				// overlap mode: icons stacked between a background and a foreground layer
				int drawableId = getResources().getIdentifier("gamebox_overlap_shortcut_bg", "drawable", getPackageName());
				// The background drawable is decoded only when the caller passes none, but the
				// foreground layer below is always decoded from resources.
				if(backgroundBitmap==null){
					backgroundBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
				}
				drawableId = getResources().getIdentifier("gamebox_overlap_shortcut_fore_icon", "drawable", getPackageName());
				
				Bitmap foreBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
				backgroundBitmap = scaleBitmap(backgroundBitmap, iconSize, iconSize, iconDensity);
				foreBitmap = scaleBitmap(foreBitmap, iconSize, iconSize, iconDensity);
				icon = composeOverlapIcon(scaledBitmaps, backgroundBitmap, foreBitmap, iconSize);
			}
		}
		return icon;
    }
    
	/**
	 * Returns null if the icon array, background or foreground is null. Layers are drawn bottom to
	 * top: background, the second icon, the first icon, then the foreground. The background and
	 * foreground are recycled afterwards, so callers must not use them again. The source rectangle
	 * assumes every bitmap is iconSize square, which composeIcon ensures.
	 */
	public Bitmap composeOverlapIcon(Bitmap[] app_icon_small, Bitmap app_icon_background, Bitmap app_icon_fore, int iconSize) {
		Bitmap icon = null;
		if (app_icon_small == null || app_icon_background == null ||app_icon_fore == null) {
			return null;
		}	
		// ARGB_8888 keeps the transparent corners of the layers.
		icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888); 
		Rect src = new Rect(0, 0, iconSize, iconSize);
		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true); 
		Rect dst = new Rect(0, 0, iconSize, iconSize);
		canvas.drawBitmap(app_icon_background, src, dst, paint);
		app_icon_background.recycle();
		
		// the second icon sits behind and above the first one
		if(app_icon_small.length>=2){
			// With iconSize 96, dst1 is (48, 15, 86, 52), a box about 38 by 37 pixels at the upper
			// right, and dst2 is (24, 24, 72, 72), a centred half-size box. Entries past index 1
			// are not drawn.
			Rect dst1 = new Rect(iconSize*2/4, (iconSize/4-iconSize/10), iconSize/2+iconSize*2/5, (iconSize/4+iconSize*3/10));
			// Index 1 is drawn before index 0, so the first icon covers the part of the second
			// that overlaps it.
			Rect dst2 = new Rect(iconSize/4, (iconSize/4), iconSize*3/4, (iconSize*3/4));
			if(app_icon_small[1] != null && !app_icon_small[1].isRecycled()){
				canvas.drawBitmap(app_icon_small[1], src, dst1, paint);
			}
			if(app_icon_small[0] != null && !app_icon_small[0].isRecycled()){
				canvas.drawBitmap(app_icon_small[0], src, dst2, paint);
			}
		}else if(app_icon_small.length == 1){
			// A single icon goes into the small upper-right box, not the centre.
			Rect dst1 = new Rect(iconSize*2/4, (iconSize/4-iconSize/10), iconSize/2+iconSize*2/5, (iconSize/4+iconSize*3/10));
			if(app_icon_small[0] != null && !app_icon_small[0].isRecycled()){
				canvas.drawBitmap(app_icon_small[0], src, dst1, paint);
			}
		}
		// Drawn last, so the foreground covers both icons.
		canvas.drawBitmap(app_icon_fore, src, new Rect(0, 0, iconSize, iconSize), paint);
		app_icon_fore.recycle();
		return icon;  
	} 
	
	/**
	 * Resolves the activity for ACTION_MAIN with CATEGORY_HOME. It returns that activity's
	 * package, or "" when there is no activity info or the package is "android".
	 * isShortcutInstalled uses the result as a content authority, and addShortcut uses it to skip
	 * certain launchers.
	 */
	public String getLauncherPackage(Context context) {  
	    Intent intent = new Intent(Intent.ACTION_MAIN);  
	    intent.addCategory(Intent.CATEGORY_HOME);  
	    ResolveInfo resInfo = context.getPackageManager().resolveActivity(
	            intent, 0);  
	    String currentHomePackage = "";  
	    if (resInfo.activityInfo != null) {
	        if (resInfo.activityInfo.packageName.equals("android")) {  
	            currentHomePackage = "";
	        } else {
	            currentHomePackage = resInfo.activityInfo.packageName;
	        }                                                                              
	    }
	    return currentHomePackage;
	}
	
	/**
	 * Parses the game list config into GaltenorAppInfo objects, skipping downloaded
	 * and hidden games, and returns them sorted by sort id.
	 */
	ArrayList parseAppListConfig(String configFile) {
		// appList collects games in config order, and orderedAppList receives them sorted. When
		// the file is absent, both stay empty and an empty list is returned.
		ArrayList appList = new ArrayList();
		ArrayList orderedAppList = new ArrayList();
		File inFile = new File(configFile);
		if (inFile.exists()) {
			String config = "";
			try {
				InputStreamReader read = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
				BufferedReader reader = new BufferedReader(read);
				String line;
				while ((line = reader.readLine())!=null) {
					// Lines are joined with no separator between them, and the XML is then parsed
					// from that single string.
					config += line;
				}
				read.close();
			} catch (Exception e) {
				Log.d(logTag, "e="+e);
			}
			// An empty or whitespace-only file gives an empty list without starting the parser.
			if(config == null || config.trim().equals("")){
				return orderedAppList;
			}
			ByteArrayInputStream inputStream;
			try {
				inputStream = new ByteArrayInputStream(config.getBytes());
			} catch (Exception e) {
				Log.d(logTag, "parseAppListConfig e"+e);
				e.printStackTrace();
				return appList;
			}
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(inputStream, "UTF-8");
				GaltenorAppInfo app = null;
				int eventType = parser.getEventType();
				long totalSize = 0;
				// Only START_TAG events named glist, in any letter case, create entries. Nesting
				// is not checked, and every other event is skipped.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) { 
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG: 
						if (parser.getName().equalsIgnoreCase("glist")) {
							String gameId = parser.getAttributeValue(null, "gid");
							String gameVersion = parser.getAttributeValue(null, "gver");
							String gameName = parser.getAttributeValue(null, "gname");
							String gameLib = parser.getAttributeValue(null, "glib");
							String downloadPath = parser.getAttributeValue(null, "savepath");
							String actionName = parser.getAttributeValue(null, "gpath");
							String gameType = parser.getAttributeValue(null, "gtype");
							String isPatch = parser.getAttributeValue(null, "patch");
							String gameSize = parser.getAttributeValue(null, "gsize");
							String originalMd5 = parser.getAttributeValue(null, "omd5");
							String downloadMd5 = parser.getAttributeValue(null, "dmd5");
							String downloadStatus = parser.getAttributeValue(null, "dstatus");
							String gameFlag = parser.getAttributeValue(null, "flag");
							String gameTime = parser.getAttributeValue(null, "gtime");
							String sortId = parser.getAttributeValue(null, "gsid");
							// Without gsid, the game id is used as the sort key. Both are later
							// parsed as long, so an entry lacking gsid needs a numeric gid.
							if(sortId == null){
								sortId = gameId;
							}
							// gsize is required. A null or non-numeric value throws here, and the
							// catch at the end of the loop stops the parse while keeping the games
							// already added.
							totalSize = totalSize + Long.parseLong(gameSize);
							
							// downloaded games and games without the display flag are not listed
							boolean gameHidden =false;
							// Games with status "1" or "5" are left out. Otherwise, a game with a
							// flag is left out unless bit value 16 is set. For example, flag 17
							// gives 17 & 16 = 16 and is kept, while flag 3 gives 0 and is dropped.
							// A game with no flag is kept.
							if((downloadStatus!=null) && (downloadStatus.equals(String.valueOf(1)) ||  downloadStatus.equals(String.valueOf(5)))){
								gameHidden = true;
							}else if ((gameFlag!=null ) && (16 != (Integer.parseInt(gameFlag) & 16))) {  
								gameHidden = true;
							}							
							if (gameHidden){
								// This break leaves only the switch, so the loop moves on to the
								// next parser event and skips this entry.
								break;
							}
							// A game listed here with no status is treated as status "3".
							if(downloadStatus==null){
								downloadStatus = "3";
							}							
							if(gameType != null){
								int type = Integer.parseInt(gameType);
							}
							String iconPath = parser.getAttributeValue(null, "ppath");
							String category = parser.getAttributeValue(null, "gcid");
							int categoryId = 0;
							if(category != null){
								categoryId = Integer.parseInt(category);
							}
							String netSet = parser.getAttributeValue(null, "gnet");
							int netsetting = 0;
							if(netSet != null){
								netsetting = Integer.parseInt(netSet);
							}
							if(isPatch!=null && isPatch.equals("1")){
							}
							// For a config at ".../3rd/config/app_list.config", configDir is
							// ".../3rd/config" and the default download path is
							// ".../3rd/jar/<glib>.jar".
							String configDir = configFile.substring(0, configFile.lastIndexOf("/"));
							String actionConfigName = configDir + "/" + gameLib + ".cfg";
							if(downloadPath==null || downloadPath.length()==0){
								String dataDir = configDir.substring(0, configDir.lastIndexOf("/"));
								downloadPath = dataDir+"/jar/"+ gameLib +".jar";
							}
							String dataDir = getAppDataDir();
							// remote icons are expected to be cached in the local icon folder
							if(iconPath != null && iconPath.toLowerCase().startsWith("http")){
								String iconParentDir = configDir.substring(0, configDir.lastIndexOf("/") + 1);
								iconPath = iconParentDir + "icon/" + gameLib + ".png";
							}
                            Bitmap iconBitmap = null;
                            // If the local file does not exist, the asset "icon/<glib><ext>" is
                            // tried, where ext is taken from ppath's last dot. For example, ppath
                            // "x/y.jpg" gives "icon/<glib>.jpg". If the asset cannot be opened,
                            // the icon stays null.
                            if(iconPath != null && new File(iconPath).exists()){
                                iconBitmap = BitmapFactory.decodeFile(iconPath);
                            }else{
								String iconName =  gameLib+".png";
								if(iconPath != null && iconPath.lastIndexOf(".")>=0){
									iconName =  gameLib+iconPath.substring(iconPath.lastIndexOf("."));
								}
								// fall back to the icon bundled in the assets
								try {
									InputStream iconStream = getResources().getAssets().open("icon/"+iconName);
									iconBitmap = BitmapFactory.decodeStream(iconStream); 
									iconStream.close();						
								} catch (IOException ef) { 
									ef.printStackTrace();
								}								
							}
							// For statuses 2, 4 and 6, progress is the size of "<glib>.jar.dload"
							// next to the download path, divided by gsize, in whole percent. For
							// example, 2,500,000 of 10,000,000 bytes gives 25. A value of -1 means
							// no progress is set.
							int downloadProgress = -1;
							if ((Integer.parseInt(downloadStatus) == 2) ||
									(Integer.parseInt(downloadStatus) == 4) ||
										(Integer.parseInt(downloadStatus) == 6)) {
								if(downloadPath!=null){
									File dloadPathFile = new File(downloadPath.substring(0, downloadPath.lastIndexOf("/") + 1) + gameLib + ".jar.dload");
									if(dloadPathFile.exists()){
										downloadProgress = (int) ((dloadPathFile.length()/(float)(Integer.parseInt(gameSize)))*100);
									}else{
										Log.d(logTag, "parseAppListConfig savePath DS_ONGOING not exist gameLib = "+gameLib);
									}
								}					
							}								
							// The sort id is parsed as a long here. A non-numeric value throws and
							// ends the parse in the same way as gsize.
							app = new GaltenorAppInfo(this, gameLib, gameName, iconBitmap,  iconPath, downloadPath, gameFlag, gameType, gameId, Long.parseLong(sortId));	
							// gtime is required in the same way, because parseInt rejects null.
							app.setPlayTime(Integer.parseInt(gameTime));
							app.setDownloadStatus(Integer.parseInt(downloadStatus));
							if(downloadProgress != -1){
								app.setDownloadProgress(downloadProgress);
							}
							appList.add(app);
						}
						break;
					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// order the apps by ascending sort id
		int appCount = appList.size();
		// Marks the entries already moved into orderedAppList.
		boolean[] orderedFlag = new boolean [appList.size()];
		
		// Selection sort: each pass takes the unplaced entry with the lowest sort id. Only a
		// strictly lower id replaces the current choice, so equal ids keep config order. For
		// example, sort ids [5, 2, 5] give the order index 1, 0, 2.
		for(int i=0; i<appCount; i++){
			GaltenorAppInfo lowestApp = null;
			int lowestAppIndex = -1;
			long lowestAppSortId = 0;
			for(int j=0; j<appCount; j++){
				GaltenorAppInfo compareApp = (GaltenorAppInfo)appList.get(j);
				if(orderedFlag[j] != true && (lowestAppIndex==-1 || compareApp.getSortId()<lowestAppSortId)){
					lowestAppIndex = j;
					lowestAppSortId = compareApp.getSortId();
					lowestApp = (GaltenorAppInfo)appList.get(j);
				}
			}
			if(lowestAppIndex >= 0){
				lowestApp = (GaltenorAppInfo)appList.get(lowestAppIndex);
				orderedFlag[lowestAppIndex] = true;
				orderedAppList.add(lowestApp);
			}
		}
		for(int i=0; i<orderedFlag.length; i++){
			if(orderedFlag[i] != true){
				GaltenorAppInfo app = (GaltenorAppInfo)appList.get(i);
				orderedFlag[i] = true;
				orderedAppList.add(app);
			}else{
				break;
			}
		}
		return orderedAppList;		
	}
	
	/**
	 * May be called from any thread. It only posts what = 5 to the handler, so the follow-up work
	 * runs on the handler's thread.
	 */
	@Override
	public void onDataChanged() {
		handler.obtainMessage(5).sendToTarget();
	}
	
	
	
	/**
	 * Sends the feedback as URL query parameters in a POST with no body and blocks until the
	 * response arrives, so it must not run on the main thread. Every exception, including one from
	 * encoding a null mobile or message, is logged and swallowed, and the caller gets no result.
	 */
	public void sendFeedback(String mobile, String feedbackMsg) {
		Log.d(logTag, "sendFeedback entered");
		try{
			ArrayList list = new ArrayList();
			AppInfo appInfo = AppInfo.getInstance();
			String domain = AppInfo.getServerDomain(this);
			String url = "http://game.feedback-host.example/userfeedback.php";
			// A server domain from AppInfo replaces the default host. Either way the path is
			// /userfeedback.php.
			if(domain != null && domain.length() > 0){
				url = "http://game." + domain + "/userfeedback.php";
			}
			StringBuilder urlSb = new StringBuilder(url);
			urlSb.append("?chid=" + appInfo.getChannelId());
			urlSb.append("&subchid=" + appInfo.getSubChannelId());
			String uid = com.galtenor.kxqp.GameDownloadManager.getInstance().getUid();
			if(uid != null){
				urlSb.append("&uid=" + uid);
			}
			// The user's text is URL-encoded as UTF-8 so that spaces, '&' and non-ASCII characters
			// cannot break the query.
			urlSb.append("&mobile=" + URLEncoder.encode(mobile, "UTF-8"));
			urlSb.append("&fmsg=" + URLEncoder.encode(feedbackMsg, "UTF-8"));
			Log.d(logTag, "sendFeedback getURL = " + urlSb.toString());
	
			HttpPost httpPost = new HttpPost(urlSb.toString());
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// The body is read and logged only for status 200. Any other status is only logged.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
			   String result = EntityUtils.toString(httpResponse.getEntity());
			   Log.d(logTag, "sendFeedback result:" +  result + ", response = " + httpResponse);
			} else {
				Log.d(logTag, "sendFeedback error getStatusCode:" +  httpResponse.getStatusLine().getStatusCode());
			}
			httpClient.getConnectionManager().shutdown();
		}catch(Exception e){
			Log.d(logTag, "sendFeedback e="+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the shortcut order as "name:priority:isNew" entries joined by ';'. The given name
	 * always gets rank 0, and the other entries are renumbered from 1. For example, stored
	 * "a:0:0;b:1:1" and a call with b and false gives "b:0:0;a:1:0". A null or empty name changes
	 * nothing.
	 */
	public void saveShortcutPriority(String packageName, boolean isNew){
		if(packageName != null && packageName.length()>0){
			SharedPreferences prefs = getSharedPreferences("shortcutinfo",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// When nothing is stored, the one-slot array below ends up holding only the given
			// entry.
			String priorityValueStore = prefs.getString("pref_key_shortcut_game_list_priority", null);
			String[] priorityValue = new String[1];
			if(priorityValueStore != null && priorityValueStore.length()>0){
				// entries are "name:priority:isNew", separated by ';'
				String[] oriPriorityValue = priorityValueStore.split(";");
				if(oriPriorityValue != null){
					// One slot more than the stored entries, because slot 0 is kept for the given
					// name.
					priorityValue = new String[oriPriorityValue.length+1];
					// slot 0 is reserved for the given package, the rest are renumbered by priority
					int j = 1;
					// Each pass scans the remaining entries for the lowest stored priority and
					// moves it to slot j with j as its new rank. Placed entries are blanked so
					// later passes skip them.
					for(int pass=1; pass< (oriPriorityValue.length+1); pass++){
						String minEntry = null;
						// The scan starts at 999, so only stored priorities below 999 can be
						// picked and carried over.
						int priorityMin = 999;
						int priorityMinIndex = -1;
						for(int i=0; i< oriPriorityValue.length; i++){
							if(oriPriorityValue[i].length()>0){
								String[] priority = oriPriorityValue[i].split(":");
								// Entries that do not split into exactly three parts are never
								// picked, so they are dropped from the new value.
								if(priority!=null && (priority.length==3)){
									// An old entry for the given name is blanked and the scan of
									// this pass ends there. Entries after it are reached in later
									// passes.
									if(priority[0].equals(packageName)){
										oriPriorityValue[i] = "";
										break;
									}else if(Integer.parseInt(priority[1])<priorityMin){
										priorityMinIndex = i;
										priorityMin = Integer.parseInt(priority[1]);
										// The new rank j replaces the stored priority, while the
										// isNew part is kept.
										minEntry = priority[0] + ":"+j+":"+priority[2];
									}
								}
							}		
						}	
						if(minEntry != null && minEntry.length()>0){
							priorityValue[j] = minEntry;
							if(priorityMinIndex >= 0){
								oriPriorityValue[priorityMinIndex] = "";
							}
							j++;
						}		
					}
				}	
			}
			// The isNew argument is written as "1" or "0" and later read back by the list parsers.
			priorityValue[0] = packageName + ":0:"+(isNew==true?"1":"0");
			String resultValue = "";
			// Null or blank slots, left by dropped entries, are skipped so no empty items appear
			// between the ';' separators.
			for(int i=0; i<priorityValue.length; i++){
				if(priorityValue[i] != null && priorityValue[i].length()>0 ){
					if(resultValue.length()>0){
						resultValue = resultValue + ";";
					}
					resultValue = resultValue + priorityValue[i];
				}
			}
			// commit writes synchronously, so the parsers see the new order on the next resume.
			editor.putString("pref_key_shortcut_game_list_priority", resultValue);
			editor.commit();
		}	
	}
	
	/**
	 * Stores the auto_download setting, which comes from the slide button in the settings dialog.
	 * MODE_MULTI_PROCESS lets other processes reading "gameCenter_setting" see the new value. The
	 * read-back afterwards only serves the log line.
	 */
	@Override
	public void onValueChanged(boolean checkState) {
		 if (checkState) {
			 Log.d(logTag, "OnChanged checkState: " +checkState);
		 } else {
			 Log.d(logTag, "OnChanged checkState: " +checkState);
		 }
		 SharedPreferences prefs = getSharedPreferences(
				 "gameCenter_setting", 
				 Context.MODE_MULTI_PROCESS
			);
		prefs.edit().putBoolean("auto_download", checkState).commit();
		boolean settingAuto = getSharedPreferences(
				 "gameCenter_setting", 
				 Context.MODE_MULTI_PROCESS
			).getBoolean("auto_download", true);
		Log.d(logTag, "OnChanged settingAuto: " +settingAuto);
	}
	
    /**
     * Returns null for a null or empty array. Up to four icons are drawn into a temporary bitmap
     * on a 2x2 grid, and that bitmap is drawn over the background. The background is recycled, so
     * the caller's bitmap cannot be used afterwards.
     */
    public Bitmap composeGridIcon(Bitmap[] app_icon_small, Bitmap app_icon_background, int iconSize) {
		Bitmap icon  = null;
		if (app_icon_small == null || app_icon_small.length==0) {
			return null;
		}	
		
		// Temporary layer holding only the small icons. It is recycled once it has been copied
		// onto the result.
		Bitmap app_icon_small_group = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas smallCanvas = new Canvas(app_icon_small_group);
		Rect smallRect = new Rect(0,0,app_icon_small_group.getWidth(),app_icon_small_group.getHeight());  
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
		paint.setFilterBitmap(true); 
		
		// Cell size is a 2.4th of the icon. For example, iconSize 96 gives cells of 40.
		int smallIconSize = (int)(app_icon_small_group.getWidth()/2.4);
		Rect[] smallCircleRect = new Rect[app_icon_small.length];    

		// at most four icons, laid out row by row in a 2x2 grid
		int rowCount = app_icon_small.length >= 4 ? 2 : (app_icon_small.length + 1) / 2;
		// With three icons there are (3 + 1) / 2 = 2 rows, and the third icon goes to the left
		// cell of the second row. Five or more icons still use only the first four.
		int iconCount = app_icon_small.length >= 4 ? 4 : app_icon_small.length;
		for(int m=0, k=0; m<rowCount; m++){
			for(int n=0; n<2 && k<iconCount; n++, k++){
				// Each cell is inset 5 pixels at its top and left. With cells of 40, the four
				// boxes are (5, 5, 40, 40), (45, 5, 80, 40), (5, 45, 40, 80) and (45, 45, 80, 80).
				smallCircleRect[k] = new Rect(
						smallIconSize*n+5, 
						smallIconSize*m+5, 
						smallIconSize*(n+1), 
						smallIconSize*(m+1)
					);
			}
		}	
		
		// The source rectangle covers the whole iconSize square, so every small icon must already
		// be iconSize square, as composeIcon ensures. Null or recycled icons leave their cell
		// empty.
		for(int i=0; i<iconCount; i++){
			if(app_icon_small[i] != null && !app_icon_small[i].isRecycled()){ 
				smallCanvas.drawBitmap(app_icon_small[i], smallRect, smallCircleRect[i], paint);
			}
		}
		
		// The same Canvas is pointed at the new result bitmap rather than a second Canvas being
		// created.
		icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888); 
		smallCanvas.setBitmap(icon);
		// With iconSize 96 and cells of 40, top = (96 - 80 - 5) / 2 = 5 in integer division, which
		// moves the grid to offset (5, 5).
		int top = (iconSize-smallIconSize*2-5)/2;
		
		// The background is drawn first, at full size, so the grid lies on top of it.
		smallCanvas.drawBitmap(app_icon_background, smallRect, smallRect, paint);		
		smallCanvas.drawBitmap(app_icon_small_group, top, top, paint);
		
		app_icon_small_group.recycle();
		app_icon_background.recycle();
		return icon;  
	}
	
	/**
	 * Returns the app's data directory, on external storage when it is mounted.
	 */
	String getAppDataDir() {
		// The result always ends in '/' and callers append "game_res/..." directly. With external
		// storage mounted it is a hidden ".<package>" folder in the storage root; otherwise it is
		// "/data/data/<package>/".
		String dataDir = "";
		String packageName = this.getPackageName();
		String sdStatus = Environment.getExternalStorageState();  
		if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {  
			dataDir = "/data/data/" + packageName + "/";	
		}else{
			dataDir = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
		}
		return dataDir;
	}
	
	/**
	 * Parses the game list config into GaltenorAppInfo objects for the games whose
	 * jar exists, ordered by the stored shortcut priority.
	 */
	ArrayList parseDownloadedAppList(String configFile) {
		// The same "shortcutinfo" preferences that saveShortcutPriority writes. They supply the
		// order and the isNew marks for the games found.
		SharedPreferences prefs = getSharedPreferences("shortcutinfo",Context.MODE_PRIVATE);
		ArrayList appList = new ArrayList();
		ArrayList orderedAppList = new ArrayList();
		File inFile = new File(configFile);
		// Stays true unless the ordered result below is non-empty.
		orderEmpty = true;

		if (inFile.exists()) {
			String config = "";
			try {
				InputStreamReader read = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
				BufferedReader reader = new BufferedReader(read);
				String line;
				while ((line = reader.readLine())!=null) {
					config = config + line;
				}
				read.close();
			} catch (Exception e) {
				Log.d(logTag, "e="+e);
			}
			getPackageManager();
			GaltenorAppInfo app = null;
			if(config == null){
				return orderedAppList;
			}
			if(config.trim().equals("")){
				return orderedAppList;
			}
			ByteArrayInputStream inputStream;
			try {
				inputStream = new ByteArrayInputStream(config.getBytes());
			} catch (Exception e) {
				Log.d(logTag, "parseDownloadedAppListConfig e"+e);
				e.printStackTrace();
				return appList;
			}
			XmlPullParser parser = Xml.newPullParser();
			
			try {
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) { 
					case XmlPullParser.START_TAG: 
						if (parser.getName().equalsIgnoreCase("glist")) {
							String gameId = parser.getAttributeValue(null, "gid");
							String gameVersion = parser.getAttributeValue(null, "gver");
							String gameName = parser.getAttributeValue(null, "gname");
							String gameLib = parser.getAttributeValue(null, "glib");
							String downloadPath = parser.getAttributeValue(null, "savepath");
							String actionName = parser.getAttributeValue(null, "gpath");
							String gameType = parser.getAttributeValue(null, "gtype");
							String isPatch = parser.getAttributeValue(null, "patch");
							String gameSize = parser.getAttributeValue(null, "gsize");
							String originalMd5 = parser.getAttributeValue(null, "omd5");
							String downloadMd5 = parser.getAttributeValue(null, "dmd5");
							String gameFlag = parser.getAttributeValue(null, "flag");
							String gameTime = parser.getAttributeValue(null, "gtime");
							String downloadStatus = parser.getAttributeValue(null, "dstatus");
							String sortId = parser.getAttributeValue(null, "gsid");	
							// Only "1" later sets force update. A missing or empty gfup counts as
							// "0".
							String isForceUpdate = parser.getAttributeValue(null, "gfup");
							if(isForceUpdate == null || isForceUpdate.length() ==0){
								isForceUpdate = "0";
							}
							if(sortId == null){
								sortId = gameId;
							}
							// Same path layout as in parseAppListConfig. The default jar location
							// is the "jar" folder beside the config folder.
							String configDir = configFile.substring(0, configFile.lastIndexOf("/"));
							String actionConfigName = configDir + "/" + gameLib + ".cfg";
							if(downloadPath==null || downloadPath.length()==0){
								String dataDir = configDir.substring(0, configDir.lastIndexOf("/"));
								downloadPath = dataDir+"/jar/"+ gameLib +".jar";
							}
							// the jar may be in the normal or in the "ready" folder
							boolean gameFileExist = true;
							// When the jar is not at its path, the "/ready/" folder is toggled. A
							// path containing it is tried without it; otherwise "/jar/" becomes
							// "/ready/jar/". For example, ".../3rd/jar/x.jar" is retried as
							// ".../3rd/ready/jar/x.jar".
							if(downloadPath!=null){
								if(!(new File(downloadPath).exists())){
									if(downloadPath.contains("/ready/")){
										downloadPath = downloadPath.replace("/ready/", "/");
										if(!(new File(downloadPath).exists())){
											gameFileExist = false;
										}
									}else{
										downloadPath = downloadPath.replace("/jar/", "/ready/jar/");
										if(!(new File(downloadPath).exists())){
											gameFileExist = false;
										}
									}
								}
							}
							// A game is kept only when its jar file exists. Neither status nor
							// flag decides inclusion here, unlike parseAppListConfig.
							if(gameFileExist){
								// A kept game without a status is treated as status "1".
								if(downloadStatus==null){
									downloadStatus = "1";
								}
								if(gameType != null){
									int type = Integer.parseInt(gameType);
								}
								String iconPath = parser.getAttributeValue(null, "ppath");
								String category = parser.getAttributeValue(null, "gcid");
								int categoryId = 0;
								if(category != null){
									categoryId = Integer.parseInt(category);
								}
								String netSet = parser.getAttributeValue(null, "gnet");
								int netsetting = 0;
								if(netSet != null){
									netsetting = Integer.parseInt(netSet);
								}
								if(isPatch!=null && isPatch.equals("1")){
								}
								// remote icons are expected to be cached in the local icon folder
								if(iconPath != null && iconPath.toLowerCase().startsWith("http")){
									String iconParentDir = configDir.substring(0, configDir.lastIndexOf("/") + 1);
									iconPath = iconParentDir + "icon/" + gameLib + ".png";
								}
                                Bitmap iconBitmap = null;
								if(iconPath != null && new File(iconPath).exists()){
                                    iconBitmap = BitmapFactory.decodeFile(iconPath);
								}else{
									String iconName =  gameLib+".png";
									if(iconPath != null && iconPath.lastIndexOf(".")>=0){
										iconName =  gameLib+iconPath.substring(iconPath.lastIndexOf("."));
									}
									// fall back to the icon bundled in the assets
									try {
										InputStream iconStream = getResources().getAssets().open("icon/"+iconName);
										iconBitmap = BitmapFactory.decodeStream(iconStream); 
										iconStream.close();						
									} catch (IOException e) { 
										e.printStackTrace(); 
									}
								}	
								// The stored download path is whichever location was tried last,
								// which is the one found to exist.
								app = new GaltenorAppInfo(this, gameLib, gameName, iconBitmap, iconPath, downloadPath, gameFlag, gameType, gameId, Long.parseLong(sortId));	
								app.setPlayTime(Integer.parseInt(gameTime));
								app.setDownloadStatus(Integer.parseInt(downloadStatus));
								app.setForceUpdate(Integer.parseInt(isForceUpdate)==1?true:false);
								appList.add(app);
							}
						}	
						break;
					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
			// Ordering follows the stored priority string in its written order. The rank numbers
			// inside the entries are not read here, only the name and the isNew mark.
			String priorityValueStore = prefs.getString("pref_key_shortcut_game_list_priority", null);
			
			if(appList.size()>0){
				// Starts as an empty array, so the matching loop does nothing when no priority is
				// stored.
				String[] priorityValue = {};
				if(priorityValueStore != null && priorityValueStore.length()>0){
					// entries are "name:priority:isNew", separated by ';'
					priorityValue = priorityValueStore.split(";");	
				}
				boolean[] orderedFlag = new boolean [appList.size()];
				if(priorityValue!=null){
					for(int i=0; i<priorityValue.length; i++){
						String[] priority = priorityValue[i].split(":");
						if(priority!=null && (priority.length==3)){
							String pName = priority[0];
							boolean  isNew = priority[2].equals("1")?true:false;
							if(pName != null){
								// Games are scanned in config order for each stored entry.
								for(int j=0; (j<appList.size()); j++){
									GaltenorAppInfo appInfo =  (GaltenorAppInfo)(appList.get(j));
									// A stored name matches a game when the name is the game id.
									// The first such game in config order is taken and marked as
									// placed.
									if(appInfo.getGameId() != null && pName.equals(appInfo.getGameId())){
										appInfo.setNew(isNew);
										orderedAppList.add(appInfo);
										orderedFlag[j] = true;
										break;
									}
								}					
							}
						}
					}
				}
				// Games with no stored entry follow in config order, not by sort id. For example,
				// with stored "g2:0:0" and games g1, g2, g3, the result is g2, g1, g3.
				if(appList.size() != orderedAppList.size()){
					for(int i=0; i< appList.size(); i++){
						GaltenorAppInfo app = (GaltenorAppInfo)appList.get(i);
						if(orderedFlag[i] != true){
							orderedAppList.add(app);
						}
					}
				}
			}
			// drop the stored priority when no game is left
			if(orderedAppList.size() == 0){
				// Storing "" rather than removing the key works because every reader treats an
				// empty value as nothing stored.
				if(priorityValueStore!=null && priorityValueStore.length()>0){
					if(inFile.exists()){
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("pref_key_shortcut_game_list_priority", "");
						editor.commit();
					}					
				}
			}
			Log.d(logTag, "parseDownloadedAppListConfig appList size = " + appList.size()+", orderedAppList size = "+orderedAppList.size());
			// orderEmpty turns false only when at least one downloaded game is listed.
			if(orderedAppList.size()>0){
				orderEmpty = false;
			}
			
		return orderedAppList;
	}
	
	/**
	 * Parses all games of the config: downloaded ones first in priority order,
	 * the rest by sort id.
	 */
	ArrayList parseAllAppList(String configFile) {
		// Same "shortcutinfo" preferences as above, used for priority order and isNew marks.
		SharedPreferences prefs = getSharedPreferences("shortcutinfo",Context.MODE_PRIVATE);
		ArrayList appList = new ArrayList();
		ArrayList orderedAppList = new ArrayList();
		File inFile = new File(configFile);
		GaltenorAppInfo app = null;
		// Becomes false as soon as one kept game has status 1 or 5.
		orderEmpty = true;

		if (inFile.exists()) {
			String config = "";
			try {
				InputStreamReader read = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
				BufferedReader reader = new BufferedReader(read);
				String line;
				while ((line = reader.readLine())!=null) {
					config = config + line;
				}
				read.close();
			} catch (Exception e) {
				Log.d(logTag, "e="+e);
			}
			if(config == null || config.trim().equals("")){
				return orderedAppList;
			}
			ByteArrayInputStream inputStream;
			try {
				inputStream = new ByteArrayInputStream(config.getBytes());
			} catch (Exception e) {
				Log.d(logTag, "parseAppListConfig e"+e);
				e.printStackTrace();
				return appList;
			}
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				long totalSize = 0;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) { 
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG: 
						if (parser.getName().equalsIgnoreCase("glist")) {
							String gameId = parser.getAttributeValue(null, "gid");
							String gameVersion = parser.getAttributeValue(null, "gver");
							String gameName = parser.getAttributeValue(null, "gname");
							String gameLib = parser.getAttributeValue(null, "glib");
							String downloadPath = parser.getAttributeValue(null, "savepath");
							String actionName = parser.getAttributeValue(null, "gpath");
							String gameType = parser.getAttributeValue(null, "gtype");
							String isPatch = parser.getAttributeValue(null, "patch");
							String gameSize = parser.getAttributeValue(null, "gsize");
							String originalMd5 = parser.getAttributeValue(null, "omd5");
							String downloadMd5 = parser.getAttributeValue(null, "dmd5");
							String downloadStatus = parser.getAttributeValue(null, "dstatus");
							String gameFlag = parser.getAttributeValue(null, "flag");
							String gameTime = parser.getAttributeValue(null, "gtime");
							String sortId = parser.getAttributeValue(null, "gsid");
							String isForceUpdate = parser.getAttributeValue(null, "gfup");
							if(isForceUpdate == null || isForceUpdate.length() ==0){
								isForceUpdate = "0";
							}
							if(sortId == null){
								sortId = gameId;
							}
							// gsize is required here as in parseAppListConfig. A bad value ends
							// the parse and keeps the games collected so far.
							totalSize = totalSize + Long.parseLong(gameSize);	

							// Status "1" or "5" marks a downloaded game, which this method keeps
							// in the list instead of hiding it.
							boolean isCompleted = (downloadStatus!=null) && (downloadStatus.equals(String.valueOf(1)) ||  downloadStatus.equals(String.valueOf(5)));
							// Bit value 16 must be set in flag for a game that is not downloaded
							// to be listed.
							boolean flagHidden = (gameFlag!=null ) && (16 != (Integer.parseInt(gameFlag) & 16));
							boolean gameHidden = false;
							String configDir = configFile.substring(0, configFile.lastIndexOf("/"));
							String actionConfigName = configDir + "/" + gameLib + ".cfg";
							if(downloadPath==null || downloadPath.length()==0){
								String dataDir = configDir.substring(0, configDir.lastIndexOf("/"));
								downloadPath = dataDir+ "/jar/" + gameLib + ".jar";
							}
							// a downloaded game is hidden when its jar is in neither the normal nor the "ready" folder
							if(isCompleted){
								// A downloaded game is checked only for its jar, with the same
								// "/ready/" toggle as parseDownloadedAppList. Its flag is ignored.
								// For example, status "5", flag "0" and an existing jar keeps the
								// game.
								if(downloadPath!=null){
									if(!(new File(downloadPath).exists())){
										if(downloadPath.contains("/ready/")){
											downloadPath = downloadPath.replace("/ready/", "/");
											if(!(new File(downloadPath).exists())){
												gameHidden = true;
											}
										}else{
											downloadPath = downloadPath.replace("/jar/", "/ready/jar/");
											if(!(new File(downloadPath).exists())){
												gameHidden = true;
											}
										}
									}
								}
							}else if(flagHidden){
								// A game that is not downloaded is hidden only by its flag,
								// whatever its files.
								gameHidden = true;
							}
							
							Log.d(logTag, "parseAllAppListConfig hide dstatus = "+downloadStatus+", hide = "+gameHidden+", gameTime = "+gameTime+",gameId = "+gameId);
							// Leaves the switch only, so the parse continues with the next event.
							if(gameHidden){
								break;
							}
							
							// A null status always makes isCompleted false, so a missing status
							// becomes "0".
							if(downloadStatus == null){
								if(isCompleted == true){
									downloadStatus = "1";
								}else{
									downloadStatus = "0";
								}
							}	
							if(isCompleted == true){
								orderEmpty = false;
							}
							if(gameType != null){
								int type = Integer.parseInt(gameType);
							}
							String iconPath = parser.getAttributeValue(null, "ppath");
							String category = parser.getAttributeValue(null, "gcid");
							int categoryId = 0;
							if(category != null){
								categoryId = Integer.parseInt(category);
							}
							String netSet = parser.getAttributeValue(null, "gnet");
							int netsetting = 0;
							if(netSet != null){
								netsetting = Integer.parseInt(netSet);
							}
							if(isPatch!=null && isPatch.equals("1")){
							}
							String dataDir = getAppDataDir();
							Log.d(logTag, "parseAllAppListConfig icon = "+iconPath);
                            Bitmap iconBitmap = null;
							// remote icons are expected to be cached in the local icon folder
							if(iconPath != null && iconPath.toLowerCase().startsWith("http")){
								String iconParentDir = configDir.substring(0, configDir.lastIndexOf("/") + 1);
								iconPath = iconParentDir + "icon/" + gameLib + ".png";
                            }
                            if(iconPath != null && new File(iconPath).exists()){
                                iconBitmap = BitmapFactory.decodeFile(iconPath);

                            }else{
                                String iconName =  gameLib+".png";
                                if(iconPath != null && iconPath.lastIndexOf(".")>=0){
                                    iconName =  gameLib+iconPath.substring(iconPath.lastIndexOf("."));
                                }
                                // fall back to the icon bundled in the assets
                                try {
                                    InputStream iconStream = getResources().getAssets().open("icon/"+iconName);
                                    iconBitmap = BitmapFactory.decodeStream(iconStream);
                                    iconStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
							// Same progress rule as parseAppListConfig: a percent of gsize from
							// the ".jar.dload" file for statuses 2, 4 and 6.
							int downloadProgress = -1;
							if ((Integer.parseInt(downloadStatus) == 2) ||
									(Integer.parseInt(downloadStatus) == 4) ||
										(Integer.parseInt(downloadStatus) == 6)) {
								if(downloadPath!=null){
									File dloadPathFile = new File(downloadPath.substring(0, downloadPath.lastIndexOf("/") + 1) + gameLib + ".jar.dload");
									if(dloadPathFile.exists()){
										downloadProgress = (int) ((dloadPathFile.length()/(float)(Integer.parseInt(gameSize)))*100);
									}else{
										Log.d(logTag, "parseAppListConfig savePath DS_ONGOING not exist gameLib = "+gameLib);
									}
								}					
							}											
						
							app = new GaltenorAppInfo(this, gameLib, gameName, iconBitmap, iconPath, downloadPath, gameFlag, gameType, gameId, Long.parseLong(sortId));	
							app.setPlayTime(Integer.parseInt(gameTime));
							app.setDownloadStatus(Integer.parseInt(downloadStatus));
							app.setForceUpdate(Integer.parseInt(isForceUpdate)==1?true:false);
							if(downloadProgress != -1){
								app.setDownloadProgress(downloadProgress);
							}
							appList.add(app);
						}
						break;
					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Read even when no game was found, so the clearing step at the end can see it.
		String priorityValueStore = prefs.getString("pref_key_shortcut_game_list_priority", null);	
		String[] priorityValue = null;
		// Sized to appList, whose indices are shared with the ordering loops below.
		boolean[] orderedFlag = new boolean [appList.size()];
		if(appList.size()>0){

			if(priorityValueStore != null && priorityValueStore.length()>0){
				// entries are "name:priority:isNew", separated by ';'
				priorityValue = priorityValueStore.split(";");	
			
				if(priorityValue!=null){
					// Entries are applied in stored order. Each one places at most the first
					// matching downloaded game found in config order.
					for(int i=0; i<priorityValue.length; i++){
						String[] priority = priorityValue[i].split(":");
						if(priority!=null && (priority.length==3)){
							String pName = priority[0];
							boolean  isNew = priority[2].equals("1")?true:false;
							if(pName != null){
								for(int j=0; (j<appList.size()); j++){
									GaltenorAppInfo appInfo =  (GaltenorAppInfo)(appList.get(j));
									// only downloaded games take part in the priority order
									if(appInfo.getGameId() != null && pName.equals(appInfo.getGameId()) && 
											(appInfo.getDownloadStatus() == 1 ||
													appInfo.getDownloadStatus() == 5)){
										appInfo.setNew(isNew);
										orderedAppList.add(appInfo);
										orderedFlag[j] = true;
										break;
									}
								}					
							}
						}
					}
				}		
			}	
		}
		// remaining downloaded games next, then the others by sort id
		int appCount = appList.size();
		// Without stored priority, games A (status 0, sid 3), B (status 1, sid 9) and C (status 0,
		// sid 1) come out as B, C, A. Downloaded games come first in config order, then the rest
		// by sort id.
		if(appList.size() != orderedAppList.size()){
			for(int i=0; i<appList.size(); i++){
				app = (GaltenorAppInfo)appList.get(i);
				if((orderedFlag[i] != true) && ((app.getDownloadStatus() == 1) ||
						(app.getDownloadStatus() == 5))){
					orderedAppList.add(app);
					orderedFlag[i] = true;
				}
			}
			// Same selection sort as parseAppListConfig. Equal sort ids keep config order.
			for(int i=0; i<appCount; i++){
				GaltenorAppInfo lowestApp = null;
				int lowestAppIndex = -1;
				long lowestAppSortId = 0;
				for(int j=0; j<appCount; j++){
					GaltenorAppInfo compareApp = (GaltenorAppInfo)appList.get(j);
					if(orderedFlag[j] != true && ((lowestAppIndex==-1 || compareApp.getSortId()<lowestAppSortId))){
						lowestAppIndex = j;
						lowestAppSortId = compareApp.getSortId();
						lowestApp = (GaltenorAppInfo)appList.get(j);
					}
				}
				if(lowestAppIndex >= 0){
					lowestApp = (GaltenorAppInfo)appList.get(lowestAppIndex);
					orderedFlag[lowestAppIndex] = true;
					orderedAppList.add(lowestApp);
				}
			}
		}
			if(appList.size() != orderedAppList.size()){
				for(int i=0; i<orderedFlag.length; i++){
					if(orderedFlag[i] != true){
						app = (GaltenorAppInfo)appList.get(i);
						orderedFlag[i] = true;
						orderedAppList.add(app);
					}else{
						break;
					}
				}
			}
			
			Log.d(logTag, "parseAllAppListConfig appList size = " + appList.size()+", ordered.size="+orderedAppList.size());
			// drop the stored priority when no game is left
			if(orderedAppList.size() == 0){
				// Clears the stored priority once no game is listed, so stale entries cannot order
				// a later list.
				if(priorityValueStore!=null && priorityValueStore.length()>0 ){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("pref_key_shortcut_game_list_priority", "");
					editor.commit();
				}
			}
		return orderedAppList;
	}
	
	
	
	/**
	 * Recommended games are the config entries that are not downloaded and have bit 16 set in
	 * their flag, sorted by sort id.
	 */
	public List getRecommendedAppList(){
		List srcAppList = parseAppListConfig(getAppDataDir()+"game_res/3rd/config/app_list.config");
		Log.d(logTag, "getRecommendedAppList appList size = " + (srcAppList!=null?srcAppList.size():0));
		return srcAppList;
	}
	
	/**
	 * Returns the games bundled in the app's assets. Used only on a first start when the config
	 * yields no games.
	 */
	public List getDefaultAppList(){
		List srcAppList = parseDefaultAppList();
		Log.d(logTag, "getDefaultAppList appList size = " + (srcAppList!=null?srcAppList.size():0));
		return srcAppList;
	}

    /**
     * Builds a new dialog on each call. getIdentifier returns 0 for an unknown name, so the layout
     * "dialog_error", the style and both view ids must exist under these names.
     */
    public void showErrorDialog(String error){
		LayoutInflater inflater = LayoutInflater.from(this);
		String packageName = getPackageName();
		int layoutId = getResources().getIdentifier("dialog_error", "layout", packageName);	
		View dialogView = inflater.inflate(layoutId, null, false);  
		int styleId = getResources().getIdentifier("custom_dialog_theme", "style", packageName);
		Dialog dialog = new Dialog(this, styleId);
        dialog.setContentView(dialogView);
        int errorTextId = getResources().getIdentifier("error_content", "id", packageName);	
		TextView errorContent = (TextView) dialogView.findViewById(errorTextId);
		errorContent.setText(error);
        int buttonErrorId = getResources().getIdentifier("button_error", "id", packageName);	
		Button errorBtn = (Button) dialogView.findViewById(buttonErrorId);
		// The listener gets the dialog it belongs to.
		errorBtn.setOnClickListener(new DialogDismissListener(this, dialog));
		if(!dialog.isShowing()){
			dialog.show();
		}
	}
	
	
	/**
	 * Every event still reaches the views through super. Whatever they return, the activity
	 * reports the event as handled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			Log.v(logTag+"dispatchTouchEvent:", "ACTION_DOWN");
		}else if(MotionEvent.ACTION_MOVE == event.getAction()){
			Log.v(logTag+"dispatchTouchEvent:", "ACTION_MOVE");
		}else{
			// Any action other than down or move, including cancel, is logged as ACTION_UP.
			Log.v(logTag+"dispatchTouchEvent:", "ACTION_UP");
		}
		super.dispatchTouchEvent(event);
		return true;
	}
	
	/**
	 * Parses the default game list bundled in the assets.
	 */
	ArrayList parseDefaultAppList() {
		// The list is returned in asset order, with no sorting, status or flag filtering, and
		// without download status or progress.
		ArrayList appList = new ArrayList();
		AssetManager am=getResources().getAssets();  
		try {
		// The whole asset is read with one read call into a buffer sized by available().
		InputStream is= am.open("config/config.xml"); 
		int length=is.available();  
		byte[]  buffer=new byte[length];  
		is.read(buffer);  
		// The bytes are decoded as UTF-8 before the XML is parsed.
		String config = EncodingUtils.getString(buffer, "utf-8");
		is.close();  
		if(config == null || config.trim().equals("")){
			return appList;
		}
		ByteArrayInputStream inputStream;
		try {
			inputStream = new ByteArrayInputStream(config.getBytes());
		} catch (Exception e) {
			Log.d(logTag, "parseDefaultAppListConfig e"+e);
			e.printStackTrace();
			return appList;
		}
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			GaltenorAppInfo app = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) { 
				case XmlPullParser.START_TAG: 
					if (parser.getName().equalsIgnoreCase("glist")) {
						String gameId = parser.getAttributeValue(null, "gid");
						String gameVersion = parser.getAttributeValue(null, "gver");
						String gameName = parser.getAttributeValue(null, "gname");
						String gameLib = parser.getAttributeValue(null, "glib");
						String downloadPath = parser.getAttributeValue(null, "savepath");
						String actionName = parser.getAttributeValue(null, "gpath");
						String gameType = parser.getAttributeValue(null, "gtype");
						String isPatch = parser.getAttributeValue(null, "patch");
						String gameSize = parser.getAttributeValue(null, "gsize");
						String gameFlag = parser.getAttributeValue(null, "flag");
						String gameTime = parser.getAttributeValue(null, "gtime");
						String sortId = parser.getAttributeValue(null, "gsid");
						// Missing gsid falls back to gid, and the value must be numeric, as in the
						// other parsers.
						if(sortId == null){
							sortId = gameId;
						}
						
						if(gameType != null){
							int type = Integer.parseInt(gameType);
						}
						String iconPath = parser.getAttributeValue(null, "ppath");
						String category = parser.getAttributeValue(null, "gcid");
						int categoryId = 0;
						if(category != null){
							categoryId = Integer.parseInt(category);
						}
						String netSet = parser.getAttributeValue(null, "gnet");
						int netsetting = 0;
						if(netSet != null){
							netsetting = Integer.parseInt(netSet);
						}
						if(isPatch!=null && isPatch.equals("1")){
						}
						// Download paths come from the app_list.config location under getAppDataDir,
						// not from the asset: <data>/game_res/3rd/jar/<glib>.jar.
						String fullConfigName = getAppDataDir()+"game_res/3rd/config/app_list.config";
						String fullConfigNamePath = fullConfigName.substring(0, fullConfigName.lastIndexOf("/"));
						String actionConfigName = fullConfigNamePath + "/" + gameLib + ".cfg";
						if(downloadPath==null || downloadPath.length()==0){
							String dataDir = fullConfigNamePath.substring(0, fullConfigNamePath.lastIndexOf("/"));
							downloadPath = dataDir+"/jar/"+ gameLib +".jar";
						}
                        // Icons of default games come only from assets, as "icon/<glib><ext>". A
                        // failed open leaves the icon null.
                        Bitmap iconBitmap = null;
						String iconName = gameLib+".png";
						if(iconPath != null && iconPath.lastIndexOf(".")>=0){
							iconName = gameLib+iconPath.substring(iconPath.lastIndexOf("."));
						}
						// icons of the default games are bundled in the assets
						try {
							InputStream iconStream = am.open("icon/"+iconName);
                            iconBitmap = BitmapFactory.decodeStream(iconStream);
							iconStream.close();						
						} catch (IOException ef) { 
							ef.printStackTrace();
						}
						
												
						app = new GaltenorAppInfo(this, gameLib, gameName, iconBitmap, iconPath, downloadPath, gameFlag, gameType, gameId, Long.parseLong(sortId));	
						// gtime is required. A bad value ends the parse, keeping the entries added
						// so far.
						app.setPlayTime(Integer.parseInt(gameTime));
						appList.add(app);
					}
					break;
				}
				eventType = parser.next();
			}
			inputStream.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		}catch (IOException e) {
        	} 
		// An IOException from opening or reading the asset skips parsing and returns the empty
		// list.
		return appList;		
	}
	
	/**
	 * The first call fixes LENGTH_LONG. Later calls change only the text of the same Toast and
	 * show it again.
	 */
	public void showToast(String message){
		if(toast == null){
			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		}else{
			toast.setText(message);
		}
		toast.show();
	}
	
	/**
	 * Looks for a launcher favorite whose title equals the app_name string. The title is the only
	 * test, so any shortcut with that title counts. A second query is tried only when the first
	 * finds nothing or fails to return a cursor.
	 */
	public boolean isShortcutInstalled(){
		boolean isInstallShortcut = false;
        final ContentResolver cr = getContentResolver();
        Uri favoritesUri = null;
        // From FROYO on, the launcher2 settings authority is queried; before that, the older
        // launcher's.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            favoritesUri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        }else{
            favoritesUri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
        }
        // Only the title and iconResource columns are requested. Rows are counted, not read.
        Cursor c = cr.query(
        		favoritesUri, 
        		new String[] { 
      			  "title",
      			  "iconResource" },
  			  "title=?",     
  			  new String[] { 
        			getString(getResources().getIdentifier("app_name", "string", getPackageName()))
        		   }, 
        		null
        	);
        // Every cursor obtained is closed on each path.
        if(c != null && c.getCount()>0){
        	isInstallShortcut = true;
        	c.close();
        }else{
        	if(c != null)c.close();
        	// retry with the provider of the current launcher
        	favoritesUri = Uri.parse("content://"+getLauncherPackage(this)+"/favorites?notify=true");
        	// The second authority is the current home package, as returned by getLauncherPackage.
        	c = cr.query(
            		favoritesUri, 
            		new String[] { 
          			  "title",
          			  "iconResource" },
      			  "title=?",     
      			  new String[] { 
            			getString(getResources().getIdentifier("app_name", "string", getPackageName()))
            		   }, 
            		null
            	);
        	if(c != null && c.getCount()>0){
        		isInstallShortcut = true;
        		c.close();
        	}else if(c != null){
        		c.close();
        	}
        }
        Log.d(logTag, "isAddShortCut isInstallShortcut:"+isInstallShortcut);
		return isInstallShortcut;
	}
		
	/**
	 * The intent that the home-screen shortcut opens. GameCenterReceiver removes the shortcut with
	 * the same intent, which the launcher matches.
	 */
	static Intent shortcutTarget(Context context) {
		// Action MAIN with category LAUNCHER and an explicit class. These must match the intent
		// used for removal, so changes here have to be made on both sides.
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		// setFlags replaces any flags, and addFlags then adds the second one.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setClass(context, GameCenterActivity.class);
		return launchIntent;
	}

	/**
	 * Does nothing when isShortcutInstalled finds the shortcut. Any exception while building or
	 * sending the broadcast is swallowed, and nothing is sent in that case.
	 */
	public void addShortcut(){
		if (!isShortcutInstalled()) {  
			try {
				// The INSTALL_SHORTCUT broadcast is handled by the launcher, which creates the
				// icon.
				Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				  
				PackageManager pm = null;                          
				ApplicationInfo info = null;                     
				try {                                           
					pm = getApplicationContext().getPackageManager();
					info = pm.getApplicationInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}                                                      
				          
				// The title is the application label from the package manager.
				String title = (String) pm.getApplicationLabel(info);
				
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);  
				int icon = 0;
				try {
                    icon = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
				} catch (Exception e) {}                   
				// duplicate = false asks the launcher not to add a second shortcut with the same
				// name.
				shortcutIntent.putExtra("duplicate", false);
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(GameCenterActivity.this, icon);            
				
				// only the first four app icons are used
				int iconSourceCount = shortcutApps.size()>4?4:shortcutApps.size();
				// The array has one slot per shortcut app, but only the first four are filled. The
				// overlap composition draws only slots 0 and 1. For example, with six apps, slot 0
				// goes in the centre and slot 1 at the upper right.
				Bitmap[] iconSource = new Bitmap[shortcutApps.size()];
				for(int i=0; i<iconSourceCount; i++){
					iconSource[i] = ((GaltenorAppInfo)(shortcutApps.get(i))).getAppIcon();
				}
				// Mode 2 decodes the overlap background and foreground from resources. With no
				// shortcut apps the array is empty, so the result is null.
				Bitmap newIcon = composeIcon(iconSource, null, 2);
				Log.d(logTag, "addShortCut shortcutIcon:"+newIcon);
				// Without a composed bitmap, the app's own icon resource is used instead.
				if(newIcon != null){
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, newIcon);
				}else{
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
				}
				
				Intent launchIntent = shortcutTarget(this);
				
				// these launchers are skipped
				String currentLauncherPackage = getLauncherPackage(this);
				Log.d("addShortCut", "addShortCut currentLauncherPackage:"+currentLauncherPackage);
				// For two specific home packages no broadcast is sent at all, so no shortcut is
				// added.
				if(!(currentLauncherPackage.equals("com.sec.android.app.twlauncher") || currentLauncherPackage.equals("com.htc.launcher"))){
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,launchIntent);		
					sendBroadcast(shortcutIntent);
				}
			} catch (Exception e) {
			}
		}
	}

	public void showSettingDialog(){
		// The dialog is built once and reused. Its slide button reports to onValueChanged, and its
		// second and third items open help and feedback.
		if(settingDialog == null){
			LayoutInflater inflaterSettings = LayoutInflater.from(this);
			String packageName = getPackageName();
			int layoutId = getResources().getIdentifier("dialog_setting", "layout", packageName);	
			View dialogView = inflaterSettings.inflate(layoutId, null, false);
			int styleId = getResources().getIdentifier("custom_dialog_theme", "style", packageName);
			settingDialog = new Dialog(this, styleId) ;
			settingDialog.setContentView(dialogView);
			int slipBtnId = getResources().getIdentifier("slipBtn", "id", packageName);				
			SlidButton slipBtn = (SlidButton) dialogView.findViewById(slipBtnId);
			slipBtn.setListener(this);
			int itemTwoId = getResources().getIdentifier("setting_item2", "id", packageName);	
			RelativeLayout itemTwo = (RelativeLayout)dialogView.findViewById(itemTwoId);
			itemTwo.setOnClickListener(new HelpItemClickListener(this));
			int itemThreeId = getResources().getIdentifier("setting_item3", "id", packageName);	
			RelativeLayout itemThree = (RelativeLayout)dialogView.findViewById(itemThreeId);
			itemThree.setOnClickListener(new FeedbackItemClickListener(this));
		}
		// A reused dialog is shown again only when it is not already showing.
		if(!settingDialog.isShowing()){
			settingDialog.show();
		}
		
	}
	
	/**
	 * Built once and reused like the settings dialog. It has no listeners of its own.
	 */
	public void showHelpDialog(){
		if(helpDialog == null){
			LayoutInflater inflaterHelp = LayoutInflater.from(this);
			String packageName = getPackageName();
			int layoutId = getResources().getIdentifier("dialog_help_center", "layout", packageName);	
			View dialogView = inflaterHelp.inflate(layoutId, null, false);
			int styleId = getResources().getIdentifier("custom_dialog_theme", "style", packageName);
			helpDialog = new Dialog(this, styleId);
			helpDialog.setContentView(dialogView);
		}
		if(!helpDialog.isShowing()){
			helpDialog.show();
		}
		
	}
	
	/**
	 * A new dialog is built on every call, so both text fields start empty each time.
	 */
	public void showFeedbackDialog(){
			LayoutInflater inflaterFeedback = LayoutInflater.from(this);		
			String packageName = getPackageName();
			int layoutId = getResources().getIdentifier("dialog_feedback", "layout", packageName);	
			View dialogView = inflaterFeedback.inflate(layoutId, null, false);
			int styleId = getResources().getIdentifier("custom_dialog_theme", "style", packageName);
			Dialog feedbackDialog = new Dialog(this, styleId);
			feedbackDialog.setContentView(dialogView);
			int editTextCellphone = getResources().getIdentifier("editTextCellphone", "id", packageName);	
			EditText cellphone = (EditText) dialogView.findViewById(editTextCellphone);
			int editTextFeedback = getResources().getIdentifier("editTextFeedback", "id", packageName);	
			EditText feedbackText = (EditText) dialogView.findViewById(editTextFeedback);
			Button feedbackSubmit = (Button) dialogView.findViewById(getResources().getIdentifier("button_feedback_submit", "id", packageName));
			// The listener gets both input fields and the dialog, so it can read the text and
			// close the dialog.
			FeedbackClickListener feedbackClickListener = new FeedbackClickListener(this, cellphone,feedbackText, feedbackDialog);
			feedbackSubmit.setOnClickListener(feedbackClickListener);
		if(!feedbackDialog.isShowing()){
			feedbackDialog.show();
		}
		
	}
	
	/**
	 * Setup order: layout and views, icon size, download manager, both receivers, AppInfo, the
	 * first-start flag, services, and finally a delayed handler message.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		String packageName = getPackageName();
        // The layout and ids are found by name because getIdentifier resolves them at run time. An
        // unknown name gives 0.
        this.setContentView(getResources().getIdentifier("gamebox_main", "layout", packageName));
        
        int tempViewId = getResources().getIdentifier("category_app_grid_view", "id", packageName);
        // Only ids above 0 are looked up, so a missing name leaves the static field unchanged.
        if(tempViewId > 0){
        	appGridView = (GridView)this.findViewById(tempViewId);
        } 
        tempViewId = getResources().getIdentifier("progress_layout", "id", packageName);
        if(tempViewId > 0){
	        progressLayout = this.findViewById(tempViewId);  
        }
        tempViewId = getResources().getIdentifier("text_no", "id", packageName);
        if(tempViewId > 0){
        	noResultText = (TextView) this.findViewById(tempViewId);
        }			
        
        tempViewId = getResources().getIdentifier("category_best_app_grid_view", "id", packageName);
        if(tempViewId > 0){
        	bestAppGridView = (GridView)this.findViewById(tempViewId);
        }
        
        tempViewId = getResources().getIdentifier("gamebox_list", "id", packageName);
        if(tempViewId > 0){
        	downloadedListView = this.findViewById(tempViewId);
        }
        recommendedListView = this.findViewById(getResources().getIdentifier("gamebox_list2", "id", packageName));
        tempViewId = getResources().getIdentifier("settingButton", "id", packageName);
        if(tempViewId > 0){
        	settingButton = (Button)this.findViewById(tempViewId);
        }
        
        // From HONEYCOMB on, the launcher's large icon size and density are used. Earlier versions
        // use the width of the "icon" drawable and the screen density.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	        iconSize= am.getLauncherLargeIconSize();
	        iconDensity = am.getLauncherLargeIconDensity();
	        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        }else{
        	int iconresId = getResources().getIdentifier("icon", "drawable", getPackageName());     	
    		iconSize = getResources().getDrawable(iconresId).getIntrinsicWidth();
    		iconDensity = getResources().getDisplayMetrics().densityDpi;
        }
		
        // Initialised before the receivers are registered.
        GameDownloadManager.getInstance().init(this);
		IntentFilter downloadIntentFilter = new IntentFilter();         
		// Each action is the package name followed directly by the component action, with no
		// separator. Broadcast senders must build exactly the same string.
		downloadIntentFilter.addAction(packageName+"com.galtenor.kxqp.downloadcomponent.progress");
		downloadIntentFilter.addAction(packageName+"com.galtenor.kxqp.downloadcomponent.error");
		this.registerReceiver(progressReceiver, downloadIntentFilter);
		
		IntentFilter packageIntentFilter = new IntentFilter();         
		packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED carry package: data URIs, so the filter
		// needs the "package" scheme to match them.
		packageIntentFilter.addDataScheme("package");
		this.registerReceiver(packageReceiver, packageIntentFilter);
		
		AppInfo.getInstance().init(this);

		// MODE_MULTI_PROCESS exists only from HONEYCOMB on, so older versions open the preferences
		// in private mode.
		SharedPreferences prefs = this.getSharedPreferences("extractInfo",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // The stored flag is set to false at once, so only the first launch after install sees
        // true, even if the app is killed before onResume.
        firstStart = prefs.getBoolean("firstStart", true);
        if (firstStart) {
        	prefs.edit().putBoolean("firstStart", false).commit();
        }
             
         // Services, and the download service below, are started only on that first launch.
         if (firstStart) {
        	AppConfig.startServices(this);
        	servicesStarted = true;

            // start the download component service when a network is available
    		ConnectivityManager conMan = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    		// The download component service starts only when an active network is both available
    		// and connected.
    		boolean hasConnection = false;
    		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
    		if(activeNetwork != null){
    			hasConnection = (activeNetwork != null && activeNetwork.isAvailable() 
    					             && activeNetwork.isConnected()); 
    		}
    		if(hasConnection){
    			Intent downloadServiceIntent = new Intent(appContext.getPackageName()+".action.downloadcomp");
    			// setPackage limits the intent to services in this app. Recent Android versions
    			// reject implicit service intents that lack it.
    			downloadServiceIntent.setPackage(appContext.getPackageName());
    			appContext.startService(downloadServiceIntent);
    		}

         }
		// what = 2 goes to the handler after one second, with arg1 = 0 on a first start and 1
		// otherwise.
		Message msg = handler.obtainMessage(2);
		msg.arg1 = firstStart?0:1;
		handler.sendMessageDelayed(msg, 1000);
        // The screen size is only logged.
        DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    int screenWidth = dm.widthPixels;  
	    int screenHeight = dm.heightPixels;  
        Log.d(logTag, "Resolution: "+screenWidth+"* "+screenHeight);
	}

	/**
	 * Returns true without adding items, so the options menu is empty.
	 */
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override  
    protected void onDestroy() {
		super.onDestroy();
		Log.v(logTag, "onDestroy:");
		
		// Services are stopped only if this instance started them.
		if (servicesStarted) {
			AppConfig.stopServices();
			servicesStarted = false;
		}

		// Both receivers registered in onCreate are removed here. Unregistering one that was never
		// registered throws.
		this.unregisterReceiver(progressReceiver);
		this.unregisterReceiver(packageReceiver);
	}

	/**
	 * Back with delete mode on only turns delete mode off, and otherwise finishes the activity.
	 * gridAdapter is set in onResume, so this depends on onResume having run. The method returns
	 * false for every key.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			Log.d(logTag, "onKeyDown:KEYCODE_BACK");
			if(gridAdapter.getIsShowDelete()){
				gridAdapter.setIsShowDelete(false);
			}else{
				finish();
			}
		}
		// super.onKeyDown is not called, so the activity's default key handling does not run here.
		return false;
	}

	/**
	 * Builds both adapters, parses the config into the downloaded and recommended lists, and sets
	 * which views are visible on each resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String packageName = getPackageName();

		// the adapter class can be replaced by configuration
		try {
			// The adapter class is named by AppConfig and loaded by name. It must have a
			// constructor taking a Context.
			ClassLoader classLoader = GameCenterActivity.class.getClassLoader();
			String className = AppConfig.getAdapterClassName();
			Log.d(logTag, "onResume className = " + className);
			// Passing false delays the class's static initialisation until the first newInstance
			// call.
			Class<?> appShortcutGridAdapterClz = Class.forName(className, false, classLoader);

			// getDeclaredConstructor needs the parameter type to be exactly Context, not a
			// subclass.
			Constructor<?> constructor = appShortcutGridAdapterClz.getDeclaredConstructor(Context.class);

			gridAdapter = (AppShortcutGridAdapter) constructor.newInstance(new Object[] { this });
			bestAdapter = (AppShortcutGridAdapter) constructor.newInstance(new Object[] { this });
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}catch (java.lang.NoClassDefFoundError e) {
		}
		// The default adapter is built only while gridAdapter is null. Because the field is
		// static, a failed load on a later resume keeps the adapters from the earlier resume.
		if(gridAdapter == null){
			gridAdapter = new AppShortcutGridAdapter(this);
			bestAdapter = new AppShortcutGridAdapter(this);
		}
		gridAdapter.setDataChangeListener(this);
		bestAdapter.setDataChangeListener(this);
		// Only the second adapter is marked as the recommended list.
		bestAdapter.setListType(AppShortcutGridAdapter.LIST_TYPE_RECOMMENDED);		
		if(bestAppGridView != null){
			bestAppGridView.setAdapter(bestAdapter);
		}
		appGridView.setAdapter(gridAdapter);
		String fullConfigName =getAppDataDir()+ "game_res/3rd/config/app_list.config" ;
		// Single-list mode puts all games into the downloaded list and leaves recommendedList as
		// it was. Two-list mode keeps only downloaded games there.
		if (com.galtenor.kxqp.AppConfig.isSingleListMode()) {
			downloadedList = parseAllAppList(fullConfigName);
		}else{
			downloadedList = parseDownloadedAppList(fullConfigName);
		}
		if (com.galtenor.kxqp.AppConfig.isSingleListMode()) {
			// On a first start with no games, the bundled default games fill the single list.
			if (firstStart && downloadedList.size() == 0) {
				downloadedList = getDefaultAppList();
			}
		}else{
			// In two-list mode, the default games go to the recommended grid on a first start with
			// nothing downloaded; otherwise the recommended config entries are used.
			recommendedList = firstStart && downloadedList.size() == 0 ? getDefaultAppList() : getRecommendedAppList();
		}

				
		// what = 6 is posted after two seconds, except on the first resume after a first launch.
		if(!firstStart){
			handler.sendEmptyMessageDelayed(6, 2000);
		}
		// Cleared here so later resumes in this process use the config rather than the default
		// list.
		firstStart = false;
		
		boolean hasConnection = false;
		ConnectivityManager conMan = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		if(activeNetwork != null){
			hasConnection = (activeNetwork != null && activeNetwork.isAvailable() 
					             && activeNetwork.isConnected()); 
		}
		// listEmpty is true only when both lists are empty.
		boolean listEmpty = (downloadedList.size() == 0 && recommendedList.size() == 0);
		// the progress is shown only while online with nothing loaded yet
		if(progressLayout != null){
			// The progress view shows only when the lists are empty and the device is online. The
			// no-result text shows only when the lists are empty and the device is offline.
			// Otherwise both are hidden.
			progressLayout.setVisibility((!listEmpty|!hasConnection)?View.GONE:View.VISIBLE);
		}
		if(noResultText != null){
			noResultText.setVisibility((listEmpty && !hasConnection)?View.VISIBLE:View.GONE);
		}
		if(downloadedListView != null){
			// Each list view is hidden while its list is empty.
			if(downloadedList.size() == 0){
				downloadedListView.setVisibility(View.GONE);
			}else{
				downloadedListView.setVisibility(View.VISIBLE);
			}
		}
		if(recommendedListView != null){
			if(recommendedList.size() == 0){
				recommendedListView.setVisibility(View.GONE);
			}else{
				recommendedListView.setVisibility(View.VISIBLE);
			}
		}
		gridAdapter.addList(downloadedList);
		bestAdapter.addList(recommendedList);
		if(settingButton != null){
			// A new click listener for the settings button is set on every resume, replacing the
			// previous one.
			settingButton.setOnClickListener(new GameCenterClickListener(this));
		}
	}
	
	@Override  
    protected void onStop() {
		super.onStop();
	}

	/**
	 * Touches the views did not consume reach this method. A touch down here leaves delete mode,
	 * and every event is reported as handled.
	 */
	@Override  
    public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			Log.v(logTag+"onTouchEvent:", "ACTION_DOWN");
			// gridAdapter is set in onResume, so touches are expected only after onResume has run.
			gridAdapter.setIsShowDelete(false);
		}else if(MotionEvent.ACTION_MOVE == event.getAction()){
			Log.v(logTag+"onTouchEvent:", "ACTION_MOVE");
		}else{
			Log.v(logTag+"onTouchEvent:", "ACTION_UP");
		}
		return true;
	}
}
