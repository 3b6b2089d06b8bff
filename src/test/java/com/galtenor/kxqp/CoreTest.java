/*
 * Robolectric tests that drive the app's Java side end to end: each starts a PlatformServer
 * serving a temporary folder, points the app's server_domain preference at it, and checks the
 * intents, files, preferences and database rows that follow. Started services and activities are
 * only recorded by Robolectric, so the tests read them from the shadow application and hand the
 * intents to a KXQPService built by hand. Background work is awaited by polling with bounded
 * sleeps, and main-thread work by idling the main looper.
 */
package com.galtenor.kxqp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.galtenor.kxqp.crypto.AesCipher;
import com.galtenor.kxqp.crypto.Base64Encoder;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PlatformServer;

/** J1 (the launcher), J14 (shortcut bookkeeping), J20 (the native game's calls), J21 (crypto). */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * A fresh folder per test holds the server's files and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String pkg;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // Marks external storage mounted, since the APK and download paths lie under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new PlatformServer(0, tmp.newFolder("server"));
        server.start();
        // commit, not apply, so the domain is written before any code reads it.
        app.getSharedPreferences("settings", 0).edit().putString("server_domain", server.getDomain()).commit();
        // No activity exists yet, so AppInfo starts with the application as its context.
        AppInfo.getInstance().setContext(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the tasks already queued on the main looper, such as the messages GameJNI sends to
     * KXQP's handler.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the started-service queue up to the first intent with this action; intents passed
     * over are lost, and null means none was left.
     */
    private Intent nextService(String action) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Makes the active network a connected Wi-Fi or mobile one, which GameJNI.isWifiConnected
     * reads.
     */
    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    // J1: the home screen launches KXQP; AppInfo knows it, StaticsService and the first notification
    // check are started, and the check reaches the server through KXQPService.
    @Test
    public void launcherSetsUpAppInfoAndStartsServices() throws Exception {
        // Asks the server to offer a new version, which the check stores as TYPE 1, MESSAGE_ID 1.
        server.setNewVersion(true);
        KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
        assertSame(kxqp, AppInfo.getInstance().getApp());
        assertSame(kxqp, AppInfo.getInstance().getContext());
        assertNotNull(kxqp.findViewById(kxqp.getResources().getIdentifier("game_placeholder", "id", pkg)));

        // The first service started is StaticsService, so the order inside startServices is part
        // of what is checked.
        Intent statics = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, StaticsService.class), statics.getComponent());
        Intent check = nextService(pkg + ".action.NSTSCHECK");
        // resolveService reads the manifest, showing the action is routed to KXQPService.
        assertEquals(KXQPService.class.getName(), app.getPackageManager().resolveService(check, 0).serviceInfo.name);

        KXQPService service = Robolectric.buildService(KXQPService.class, check).create().get();
        // The check runs on a thread of its own, so the request is awaited for up to 5 s.
        service.onStartCommand(check, 0, 1);
        String request = server.awaitRequest("/getmsg.php", 5000);
        // Only the prefix is fixed, since the time parameter changes on each run.
        assertTrue(request, request.startsWith("/getmsg.php?chid=1000&subchid=0&uid=-1&time="));
        // the new-version item lands in KXQPApplication's notification table
        Cursor c = null;
        // Polls every 100 ms for up to 5 s, opening a new cursor each time because the row is
        // written by the service's thread; the previous cursor is closed first.
        for (int i = 0; i < 50 && (c == null || c.getCount() == 0); i++) {
            Thread.sleep(100);
            if (c != null) c.close();
            c = KXQPApplication.getDatabaseHelper().getReadableDatabase()
                    .rawQuery("select VALID from notification where TYPE=1 and MESSAGE_ID=1", null);
        }
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    // J20: the native game calls GameJNI's statics; KXQP's handler acts on them.
    @Test
    public void nativeGameCallsReachKxqpHandler() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        // 100000 blocks in all, 90000 free and available, enough room for the downloads below.
        ShadowStatFs.registerStats(external, 100000, 90000, 90000);
        KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
        // Drops the services KXQP started, so nextService only sees those caused below.
        shadowOf(app).clearStartedServices();

        String url = "http://game." + server.getDomain() + "/apk/kxqp_2.apk";
        File served = new File(tmp.getRoot(), "server/apk/kxqp_2.apk");
        served.getParentFile().mkdirs();
        java.nio.file.Files.write(served.toPath(), "new version".getBytes("UTF-8"));
        String md5 = DownloadTest.md5("new version".getBytes("UTF-8"));
        // force "1" and isFull true: the handler gets arg1 1 and an arg2 other than 0, so
        // forceUpdate is "1", patch is false and no APK is copied.
        GameJNI.startDownload("2", "1.1", url, "1", true, md5);
        // The message reaches KXQPHandler only when the main looper runs.
        idle();
        Intent dl = nextService(pkg + ".action.downloadcomp");
        assertEquals(pkg, dl.getPackage());
        assertEquals(url, dl.getStringExtra("urlpath"));
        assertEquals(md5, dl.getStringExtra("dmd5"));
        assertFalse(dl.getBooleanExtra("patch", true));
        assertEquals("1", dl.getStringExtra("forceUpdate"));
        // savePath is "<external>/.<package>/apk/" plus the URL's last segment.
        File apk = new File(external + "/." + pkg + "/apk/kxqp_2.apk");
        assertEquals(apk.getPath(), dl.getStringExtra("savePath"));
        // the system hands it to the service the manifest names, which downloads the update
        assertEquals(KXQPService.class.getName(), app.getPackageManager().resolveService(dl, 0).serviceInfo.name);
        KXQPService service = Robolectric.buildService(KXQPService.class, dl).create().get();
        service.onStartCommand(dl, 0, 1);
        // The download runs on the service's own thread, so this waits up to 5 s for the file.
        for (int i = 0; i < 50 && !apk.exists(); i++) Thread.sleep(100);
        assertEquals("new version", new String(java.nio.file.Files.readAllBytes(apk.toPath()), "UTF-8"));
        // force "0" and isFull false give forceUpdate "0" and patch true; this intent is only
        // inspected.
        GameJNI.startDownload("3", "1.2", url, "0", false, md5);
        idle();
        dl = nextService(pkg + ".action.downloadcomp");
        assertTrue(dl.getBooleanExtra("patch", false));
        assertEquals("0", dl.getStringExtra("forceUpdate"));

        // Message 3 opens the installer as an activity, which Robolectric records instead of
        // starting.
        GameJNI.setPendingPath(external + "/kxqp_2.apk");
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + external + "/kxqp_2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Message 4 starts the same service action, but as a check with no game.
        GameJNI.notifyUpdate();
        idle();
        Intent check = nextService(pkg + ".action.downloadcomp");
        assertTrue(check.getBooleanExtra("checkPeriod", false));
        assertEquals(null, check.getStringExtra("gameid"));

        // The remaining statics read device state directly, without the handler: storage path, the
        // version name "1.0" of the app under test, network type, locale and installed packages,
        // with "" counted as not installed.
        assertEquals(external.toString(), GameJNI.getExternalStoragePath());
        assertEquals("1.0", GameJNI.getVersionName());
        setWifi(true);
        assertTrue(GameJNI.isWifiConnected());
        setWifi(false);
        assertFalse(GameJNI.isWifiConnected());
        assertEquals(Locale.getDefault().getLanguage(), GameJNI.getLanguage3());
        assertEquals(Locale.getDefault().getCountry(), GameJNI.getCountry2());
        assertTrue(GameJNI.isPackageInstalled(pkg));
        assertFalse(GameJNI.isPackageInstalled("com.example.absent"));
        assertFalse(GameJNI.isPackageInstalled(""));
    }

    // J20: an update as a patch (isFull "0") is applied to a copy of the installed APK, which
    // becomes the new APK at savePath.
    @Test
    public void appUpdatePatchAppliesToInstalledApk() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        Robolectric.buildActivity(KXQP.class).setup();
        shadowOf(app).clearStartedServices();
        String installed = app.getApplicationInfo().sourceDir;
        // The new version is the installed APK padded with zeros, or cut, to 300000 bytes, so the
        // patch has a known result.
        byte[] neu = Arrays.copyOf(Files.readAllBytes(new File(installed).toPath()), 300000);
        File newApk = tmp.newFile();
        Files.write(newApk.toPath(), neu);
        File patch = new File(tmp.getRoot(), "server/apk/kxqp_3.patch");
        patch.getParentFile().mkdirs();
        // Needs a bsdiff executable on the PATH; exit code 0 means the patch was written into the
        // served folder.
        assertEquals(0, new ProcessBuilder("bsdiff", installed, newApk.getPath(), patch.getPath()).start().waitFor());
        // dmd5 is the patch's md5, since the service checks the file it downloads.
        String md5 = DownloadTest.md5(Files.readAllBytes(patch.toPath()));

        // isFull "0": the handler copies the installed APK to savePath before the service
        // downloads the patch.
        GameJNI.startDownload("3", "1.2", "http://game." + server.getDomain() + "/apk/kxqp_3.patch", "0", false, md5);
        idle();
        Intent dl = nextService(pkg + ".action.downloadcomp");
        Robolectric.buildService(KXQPService.class, dl).create().get().onStartCommand(dl, 0, 1);
        File apk = new File(dl.getStringExtra("savePath"));
        byte[] got = null;
        // savePath already holds the copied APK once the handler has run, so reading never fails;
        // this polls up to 10 s for the patched bytes.
        for (int i = 0; i < 100 && !Arrays.equals(neu, got = Files.readAllBytes(apk.toPath())); i++) Thread.sleep(100);
        assertArrayEquals(neu, got);
    }

    // J14: the download service's shortcut broadcast reaches GameCenterReceiver, whose opcodes keep
    // the count and the priority list.
    @Test
    public void shortcutBroadcastKeepsCountAndPriority() throws Exception {
        // Registers a home activity so the shortcut code finds a launcher.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);

        DownloadComponentService service = new DownloadComponentService(app);
        // Two shortcuts; the priority list then holds the later one first, each entry as
        // id:place:1 with ';' between entries.
        service.addShortCut("Game 7", "g7", null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "g-7");
        service.addShortCut("Game 12", "g12", null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "g-12");
        idle();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(pkg + ".SHORTCUT", sent.getAction());
        SharedPreferences prefs = app.getSharedPreferences("shortcutinfo", 0);
        assertEquals(2, prefs.getInt("pref_key_app_shortcut_count", 0));
        assertEquals("12:0:1;7:1:1", prefs.getString("pref_key_shortcut_game_list_priority", null));
        assertEquals(1, prefs.getInt("pref_key_shortcut_changed", 0));

        // Opcode 2 removes game 12: the count drops to 1 and game 7 moves to place 0.
        app.sendBroadcast(new Intent(pkg + ".SHORTCUT").putExtra("shortcut_operate_code", 2).putExtra("game_id", "12"));
        idle();
        assertEquals(1, prefs.getInt("pref_key_app_shortcut_count", 0));
        assertEquals("7:0:1", prefs.getString("pref_key_shortcut_game_list_priority", null));

        // opcode 3 only marks the change; opcode 6 starts the download service on Wi-Fi
        prefs.edit().putInt("pref_key_shortcut_changed", 0).commit();
        app.sendBroadcast(new Intent(pkg + ".SHORTCUT").putExtra("shortcut_operate_code", 3));
        idle();
        assertEquals(1, prefs.getInt("pref_key_shortcut_changed", 0));
        assertEquals(1, prefs.getInt("pref_key_app_shortcut_count", 0));
        // Opcode 6 depends on the network type when the broadcast arrives, so the network is
        // switched between the two sends.
        setWifi(true);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(pkg + ".SHORTCUT").putExtra("shortcut_operate_code", 6));
        idle();
        Intent dl = nextService(pkg + ".action.downloadcomp");
        assertEquals(pkg, dl.getPackage());
        setWifi(false);
        app.sendBroadcast(new Intent(pkg + ".SHORTCUT").putExtra("shortcut_operate_code", 6));
        idle();
        assertEquals(null, nextService(pkg + ".action.downloadcomp"));
    }

    // J21: the data parameter is AES (ECB, PKCS5) of the device's JSON, Base64 and URL-encoded.
    @Test
    public void dataParameterIsEncryptedJson() throws Exception {
        // getData is the URL-encoded Base64 of the ciphertext, so it is decoded in that order
        // before AES decryption with the test's key.
        String data = URLDecoder.decode(AppInfo.getInstance().getData(), "UTF-8");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY_".getBytes("UTF-8"), "AES"));
        JSONObject json = new JSONObject(new String(cipher.doFinal(java.util.Base64.getDecoder().decode(data)), "UTF-8"));
        assertEquals(android.os.Build.MODEL, json.getString("model"));
        // ECB uses no IV, so encrypting the same JSON gives the same string.
        assertEquals(data, AesCipher.encryptString(json.toString()));

        // Seeded, so the bytes are the same on every run; lengths 0 to 69 include the empty input
        // and all three remainders mod 3, hence every padding case.
        Random r = new Random(1);
        for (int len = 0; len < 70; len++) {
            byte[] b = new byte[len];
            r.nextBytes(b);
            assertEquals(java.util.Base64.getEncoder().encodeToString(b), new String(Base64Encoder.encode(b)));
        }
        // 100 bytes make 136 characters, which the MIME encoder breaks after 76 with CRLF;
        // encodeChunked also ends with a CRLF.
        byte[] b = new byte[100];
        r.nextBytes(b);
        assertEquals(java.util.Base64.getMimeEncoder().encodeToString(b) + "\r\n",
                new String(Base64Encoder.encodeChunked(b, true)));
    }
}
