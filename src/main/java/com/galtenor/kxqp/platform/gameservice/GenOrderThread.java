/*
 * Requests a new order from the platform server on a background thread and reports the outcome to
 * the service handler as message 4 carrying an OrderResult. The game id comes from the gameInfo
 * preferences, the server domain from AppInfo, and the uid from the owning GameDataManager.
 * PayResultHandler matches the result to its task by taskId.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.AppInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class GenOrderThread extends Thread {
	final GameDataManager owner;
	final float amount;
	final String coin;
	final int taskId;
	GenOrderThread(GameDataManager owner,float amount,String coin,int taskId) {
		this.owner = owner;
		this.amount = amount;
		this.coin = coin;
		this.taskId = taskId;
	}
	@Override
	public void run() {
		AppInfo info = AppInfo.getInstance();
		SharedPreferences prefs = info.getContext().getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
		// Falls back to game id 20000 when no current game is stored.
		String gid = prefs.getString("currentGameId", "20000");
		String serverDomain = AppInfo.getServerDomain(owner.context);
		// A null or empty domain selects the fixed default host.
		String url = (serverDomain!=null && serverDomain.length()>0)
				? "http://plat."+serverDomain+"/genorder.php"
				: "http://plat.gameplatform.example/genorder.php";
		// Values are appended without encoding; for example, amount 6.0f and coin CNY produce
		// &amt=6.0&gid=...&coin=CNY.
		url += "?uid="+owner.uid+"&chid="+info.getChannelId()+"&subchid="+info.getSubChannelId()+"&amt="+this.amount+"&gid="+gid+"&coin="+this.coin;
		HttpGet get = new HttpGet(url);
		Log.d("PlatService GameDataManager", "getuser URL:" + url);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(get);
			Log.d("PlatService GameDataManager", "genOrder=" + response.getStatusLine().getStatusCode());
			String result = null;
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
				Log.d("PlatService GameDataManager", "result="+result);
			}
			// Any status other than 200 leaves result null, which gives an unpaid OrderResult; a
			// 200 reply counts as paid, and its body becomes the order string.
			OrderResult r = new OrderResult(result!=null,taskId,result);
			PlatService.postMessage(PlatService.getHandler().obtainMessage(4,r));			
		} catch (Exception e) {
			e.printStackTrace();
			// An exception still posts message 4, so the waiting task fails at once instead of
			// waiting for its timeout.
			PlatService.postMessage(Message.obtain(PlatService.getHandler(), 4, new OrderResult(false, taskId, null)));
		} finally {
			// Runs on every path and releases the client's connections.
			client.getConnectionManager().shutdown();
		}
	}
}
