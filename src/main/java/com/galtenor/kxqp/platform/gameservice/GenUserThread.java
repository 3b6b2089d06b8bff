/*
 * Fetches a new uid from the genuser endpoint when the owner has none. It parses the uid from the
 * XML reply, saves it in the userInfo preferences and tells the service through message 24 whether
 * this worked. It writes owner.uid directly, so GameDataManager and UidCheckHandler see the value
 * as soon as it is parsed. The result message is sent only while PlatService is running.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.AppInfo;

import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

class GenUserThread extends Thread {
	final GameDataManager owner;

	GenUserThread(GameDataManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Does nothing if a uid already exists, so a second fetch that starts after the first has
		// succeeded has no effect.
		if (owner.uid == null) {
			AppInfo info = AppInfo.getInstance();
			String serverDomain = AppInfo.getServerDomain(owner.context);
			String url = (serverDomain!=null && serverDomain.length()>0)
					? "http://plat."+serverDomain+"/genuser.php"
					: "http://plat.gameplatform.example/genuser.php";
			url += "?chid="+info.getChannelId()+"&subchid="+info.getSubChannelId();
			url +=  "&vercode=" + AppInfo.getVersionCode(info.getContext()) + "&type=3";
			url += "&data=" + AppInfo.getInstance().getData();
			HttpGet get = new HttpGet(url);
			Log.d("PlatService GameDataManager", "getuser URL:" + url);
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(get);
				Log.d("PlatService GameDataManager",
						"genUser=" + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(response.getEntity());
					final String UID_TAG = "uid";
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new StringReader(result));
					int eventType = parser.getEventType();
					// Walks every parser event; each info start tag overwrites uid with its uid
					// attribute, so the last such tag wins.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("info")) {
								owner.uid = parser.getAttributeValue(null,
										UID_TAG);
								Log.d("PlatService GameDataManager", "uid=" + owner.uid);
							} 
							break;
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			// A null, empty or "0" uid counts as failure: nothing is saved, and false is reported.
			if (owner.uid != null && owner.uid.length() > 0 && !owner.uid.equals("0")) {
				SharedPreferences prefs = owner.context.getSharedPreferences(
						"userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("uid", owner.uid);
				// commit writes synchronously, which is acceptable here because this runs on the
				// background thread.
				editor.commit();
				if (PlatService.isRunning())
					PlatService.postMessage(PlatService.getHandler().obtainMessage(24,Boolean.valueOf(true)));
			} else {
				if (PlatService.isRunning())
					PlatService.postMessage(PlatService.getHandler().obtainMessage(24,Boolean.valueOf(false)));
			}
		}
	}
}
