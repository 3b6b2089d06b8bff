/*
 * A process-wide holder for an activity or service context, plus static helpers that read manifest
 * meta-data, the package version, free storage, network state and APK icons, and one that performs
 * an HTTP GET. init or setService must run before any instance method that uses context. init wins
 * over setService, because setService only fills an empty slot. The static helpers take their own
 * context, so code in a process without an activity can call them. Lookup failures are logged and
 * turned into an empty string, zero or null instead of being thrown.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.galtenor.kxqp.crypto.AesCipher;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The app's shared state: the KXQP activity and a context for the code that has none of its own,
 * the settings shipped in the manifest's meta-data (channel_id, sub_channel_id, server_domain; the
 * "settings" preference "server_domain" overrides the last), and helpers for the network, storage
 * and package info.
 */
public class AppInfo {
    /**
     * Created lazily under the class lock in getInstance, as one static per process, so the
     * ":stat" process has its own copy.
     */
    private static AppInfo instance = null;

    private KXQP app = null;
    private Context context = null;

    private AppInfo() {
    }

    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public void init(Activity activity) {
        context = activity;
        // app stays null unless the activity is KXQP, and sendMessage depends on it.
        if (activity instanceof KXQP) {
            app = (KXQP) activity;
        }
    }

    public KXQP getApp() {
        return app;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // A service in a process of its own (StaticsService in ":stat") is that process's context.
    public void setService(Service service) {
        // A context already set by init is kept, so an activity in the same process takes
        // precedence over the service.
        if (context == null) {
            context = service;
        }
    }

    // GameJNI's messages go to KXQP's handler.
    public void sendMessage(Message msg) {
        Log.d("AppInfo", "sendMessage what=" + msg.what);
        // Requires init to have been given a KXQP activity; otherwise app is null at this point.
        app.handler.sendMessage(msg);
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The stored value can be of any type; String.valueOf turns an integer 7 into "7". A
            // missing key or bundle falls through to "".
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AppInfo", "getMetaData " + name + " e=" + e);
        }
        return "";
    }

    public static String getChannelId(Context context) {
        return getMetaData(context, "channel_id");
    }

    public String getChannelId() {
        return getChannelId(context);
    }

    public static String getSubChannelId(Context context) {
        return getMetaData(context, "sub_channel_id");
    }

    public String getSubChannelId() {
        return getSubChannelId(context);
    }

    public static String getServerDomain(Context context) {
        String domain = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server_domain", null);
        // An empty stored domain counts as unset, so the manifest value is used instead.
        if (domain != null && domain.length() > 0) {
            return domain;
        }
        return getMetaData(context, "server_domain");
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AppInfo", "getVersionName e=" + e);
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AppInfo", "getVersionCode e=" + e);
            return 0;
        }
    }

    /**
     * The data parameter sent to the server: the device's identity as JSON, encrypted with AesCipher
     * (Base64) and URL-encoded for the query.
     */
    public String getData() {
        try {
            JSONObject json = new JSONObject();
            // Any failure while building, encrypting or encoding yields "" rather than a partial
            // value.
            json.put("aid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("model", Build.MODEL);
            json.put("sdk", Build.VERSION.SDK_INT);
            // URL-encoding is needed because Base64 output can contain '+', '/' and '=', which
            // have meaning in a query string.
            return URLEncoder.encode(AesCipher.encryptString(json.toString()), "UTF-8");
        } catch (Exception e) {
            Log.d("AppInfo", "getData e=" + e);
            return "";
        }
    }

    // HTTP GET; the body, or null when the request fails or the answer is not 200.
    public static String fetchString(URI uri) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(uri));
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            Log.d("AppInfo", "fetchString " + uri + " status=" + response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            Log.d("AppInfo", "fetchString " + uri + " e=" + e);
        } finally {
            // Runs on every path (success, a non-200 answer or an exception), so the client's
            // connections are released on each call.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    public static long getAvailableSize(File file) {
        return getAvailableSizeOfPath(file.getPath());
    }

    public static long getAvailableSizeOfPath(String path) {
        StatFs sf = new StatFs(path);
        // The cast comes before the multiply, so the product is computed as a long; 1,000,000
        // blocks of 4096 bytes is about 4.1 billion, which is past the int range.
        return (long) sf.getAvailableBlocks() * sf.getBlockSize();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // first.
        return info != null && info.isAvailable() && info.isConnected();
    }

    public boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isSdStorage() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // The icon of an APK file that is not installed; null when the file can't be read.
    public static Drawable loadArchiveIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        // loadIcon reads resources through the source paths, so both are pointed at the archive
        // file itself.
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo.loadIcon(pm);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned rather than a copy, so the caller shares it
            // with the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1; clamping to 1 keeps createBitmap from being
        // given a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
