/*
 * Background thread that reports one action code to a statistics endpoint. It builds the request
 * address, packs the channel ids and an optional uid into JSON, encodes that into the query string
 * and sends an HTTP POST with no body. Errors and non-200 statuses are only logged.
 */
package com.galtenor.kxqp.platform;

import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.GameDownloadManager;

// 行为统计上报线程类
class StatisticsReportThread extends Thread {

	final GameCenterActivity activity;
	final int action; // 操作码

	StatisticsReportThread(GameCenterActivity gamecenteractivity, int action) {
		super();
		activity = gamecenteractivity;
		this.action = action;
	}

	public void run() {

		try {
			GameDownloadManager gdm = GameDownloadManager.getInstance();
			String serverDomain = AppInfo.getServerDomain(GameCenterActivity.appContext);
			String serverUrl = null;
			// A null or empty domain selects the fixed default host. Otherwise the host is the
			// domain with a "game." prefix.
			if (serverDomain != null && serverDomain.length() > 0) {
				serverUrl = "http://game."+ serverDomain+ "/statistics.php";
			} else {
				serverUrl = "http://game.stats.example/statistics.php";
			}
			StringBuilder sbUrl = new StringBuilder(serverUrl);

			// The action code is sent unchanged as the action query parameter.
			sbUrl.append("?action=" + action);
			JSONObject jsonData = new JSONObject();
			AppInfo.getInstance();
			jsonData.put("chid", AppInfo.getChannelId(GameCenterActivity.appContext));
			AppInfo.getInstance();
			jsonData.put("subchid", AppInfo.getSubChannelId(GameCenterActivity.appContext));
			// uid is included only when GameDownloadManager returns one.
			String uid = gdm.getUid();
			if (uid != null) {
				jsonData.put("uid", uid);
			}
			// 将JSON编码
			byte[] dataBytes = jsonData.toString().getBytes();
			// Base64.DEFAULT may insert line breaks. URL encoding then escapes
			// them along with '+', '/' and '=', for example '+' as %2B and '=' as %3D.
			String uriData = Base64.encodeToString(dataBytes, Base64.DEFAULT);
			uriData = URLEncoder.encode(uriData, "UTF-8");
			sbUrl.append("&data=" + uriData);
			HttpPost httppost = new HttpPost(sbUrl.toString());
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httppost);
			// The body of a 200 reply is read and discarded.
			if (response.getStatusLine().getStatusCode() == 200) {
				EntityUtils.toString(response.getEntity());
			} else {
				Log.d(GameCenterActivity.logTag, " APP action error status:" + response.getStatusLine().getStatusCode());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.d(GameCenterActivity.logTag, "APP Action Exception:");
			e.printStackTrace();
		}
	}
}
