/*
 * Robolectric tests of the download side: each writes the game list app_list.config under
 * "<external>/.<package>/game_res/3rd/config/", serves game files from a temporary folder through
 * PlatformServer, and feeds the recorded "<package>.action.downloadcomp" intents to one
 * KXQPService by hand. Downloads run on the service's threads, so awaitDownloads polls
 * DownloadComponentService.downloadMap until it is empty, and grid updates run by idling the main
 * looper. Results are checked in the files on disk, the dstatus written back to the list, server
 * requests, broadcasts and notifications.
 */
package com.galtenor.kxqp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galtenor.kxqp.platform.AppShortcutGridAdapter;
import com.galtenor.kxqp.platform.GameCenterActivity;
import com.galtenor.kxqp.platform.GaltenorAppInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PlatformServer;

/** J8 (grid download), J9 (patch update), J10 (automatic downloads), J12 (uninstall, download side). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The library name that names the game's jar, cfg files and served file.
     */
    private static final String LIB = "com.galtenor.game.blocks";
    private Application app;
    private String pkg;
    private String root;
    private File files;
    private PlatformServer server;
    private KXQPService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        AppInfo.getInstance().setContext(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Enough space for every download unless a test lowers it.
        space(100000);
        // Root of the app's files on external storage; every path below is built from it.
        root = Environment.getExternalStorageDirectory() + "/." + pkg + "/";
        files = tmp.newFolder("server");
        server = new PlatformServer(0, files);
        server.start();
        app.getSharedPreferences("settings", 0).edit().putString("server_domain", server.getDomain()).commit();
        app.getSharedPreferences("extractInfo", 0).edit().putBoolean("firstStart", false).commit();
        wifi(true);
        // the home screen the shortcut code asks for
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        // These static collections outlive a test, so they are emptied to keep one test's state
        // out of the next.
        DownloadComponentService.pendingMap.clear();
        DownloadComponentService.errorGameIds.clear();
        // No game pid carried over from a test that sets one.
        GameProcessTracker.getInstance().setGamePid(0);
        // One service instance, created once, handles every intent a test delivers.
        service = Robolectric.buildService(KXQPService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Same counts for external and internal storage; 0 leaves no space at all.
     */
    private void space(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /**
     * Off means no active network at all, not mobile data.
     */
    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Seeded with the size, so equal sizes always give equal bytes.
     */
    private static byte[] random(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * Lowercase hex padded to 32 digits, so a digest with leading zero bytes keeps them.
     */
    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    private static File write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Builds one glist element: gsize defaults to 1000 unless attrs names one, and gurl is
     * "/games/<lib>.jar", the path the server folder holds. For example entry("101", LIB,
     * "flag=\"16\"") describes Game101 with gsize 1000.
     */
    private static String entry(String gid, String lib, String attrs) {
        return "<glist gid=\"" + gid + "\" gver=\"2\" gname=\"Game" + gid + "\" glib=\"" + lib + "\" gtype=\"1\" gtime=\"-1\""
                + " gsid=\"" + gid + "\" gurl=\"/games/" + lib + ".jar\" " + (attrs.contains("gsize") ? "" : "gsize=\"1000\" ") + attrs + " />";
    }

    private void writeList(String glists) throws Exception {
        write(new File(root + "game_res/3rd/config/app_list.config"),
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?><config>" + glists + "</config>").getBytes("UTF-8"));
    }

    private String readList() throws Exception {
        return new String(Files.readAllBytes(new File(root + "game_res/3rd/config/app_list.config").toPath()), "UTF-8");
    }

    private File jar(String lib) {
        return new File(root + "game_res/3rd/jar/" + lib + ".jar");
    }

    // plays the system: hands the recorded "<package>.action.downloadcomp" intents to KXQPService
    private int deliver() {
        // Counts the intents handed over and uses the count as startId; intents with other actions
        // are dropped.
        int n = 0;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if ((pkg + ".action.downloadcomp").equals(i.getAction())) {
                service.onStartCommand(i, 0, ++n);
            }
        }
        return n;
    }

    // the next "<package>.action.downloadcomp" intent the app starts, waiting up to ms
    private Intent awaitService(long ms) throws Exception {
        // Peeks so the found intent stays queued for deliver; other actions are removed; polls
        // every 20 ms and returns null once ms has passed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent i = shadowOf(app).peekNextStartedService();
            if (i != null && !(pkg + ".action.downloadcomp").equals(i.getAction())) {
                shadowOf(app).getNextStartedService();
            } else if (i != null) {
                return i;
            }
        }
        return null;
    }

    private void awaitDownloads() throws Exception {
        // Up to 1500 checks 20 ms apart, about 30 s; the map is read under its own lock, the lock
        // the download threads take while reporting.
        for (int t = 0; t < 1500; t++) {
            synchronized (DownloadComponentService.downloadMap) {
                if (DownloadComponentService.downloadMap.isEmpty()) {
                    Thread.sleep(100);  // the thread's last steps (pending check) after leaving the map
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("download still running");
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs what is due, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Activity launch() {
        return Robolectric.buildActivity(GameCenterActivity.class).setup().get();
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", pkg);
    }

    private AppShortcutGridAdapter grid(Activity center, String name) {
        return (AppShortcutGridAdapter) ((GridView) center.findViewById(id(name))).getAdapter();
    }

    private View cell(AppShortcutGridAdapter grid, int pos) {
        // The cell's "root" view is the one the click listeners are on.
        return grid.getView(pos, null, null).findViewById(id("root"));
    }

    private String names(AppShortcutGridAdapter grid) {
        String s = "";
        for (Object o : grid.getAppInfoList()) {
            s += (s.length() > 0 ? "," : "") + ((GaltenorAppInfo) o).getAppName();
        }
        return s;
    }

    private void assertDialogSays(String name) {
        // Checks the latest dialog shows the named string, then presses its positive button to
        // close it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View v = d.getWindow().getDecorView();
        assertEquals(app.getString(app.getResources().getIdentifier(name, "string", pkg)),
                ((TextView) v.findViewById(id("message"))).getText().toString());
        v.findViewById(id("positiveButton")).performClick();
    }

    private Intent lastBroadcast(String action) {
        // The last matching broadcast, or null; earlier ones are skipped.
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    // J8: a tap downloads the game with a progress ring, a second tap stops it, a third resumes it
    // with Range; at the end the game moves to the downloaded grid, with statistics, shortcut and
    // notification.
    @Test
    public void gridDownloadStopsResumesAndCompletes() throws Exception {
        // 4 MiB (4 << 20 = 4194304 bytes), large enough that the second tap lands mid-download.
        byte[] game = random(4 << 20);
        write(new File(files, "games/" + LIB + ".jar"), game);
        // dstatus 3 lists the game as not downloaded; dmd5 is the correct digest.
        writeList(entry("101", LIB, "gsize=\"" + game.length + "\" flag=\"19\" dstatus=\"3\" dmd5=\"" + md5(game) + "\""));
        Activity center = launch();
        AppShortcutGridAdapter best = grid(center, "category_best_app_grid_view");
        assertEquals("Game101", names(best));
        File dload = new File(jar(LIB) + ".dload");
        // holding the map lock stops the download at its first progress report
        synchronized (DownloadComponentService.downloadMap) {
            // The first tap starts a download; status 2 shows it running.
            cell(best, 0).performClick();
            assertEquals(1, deliver());
            assertEquals(2, ((GaltenorAppInfo) best.getItem(0)).getDownloadStatus());
            // Waits up to 5 s for the first bytes in the partial file.
            for (int t = 0; t < 500 && dload.length() == 0; t++) Thread.sleep(10);
            // The second tap stops it; the thread sees the stop once the lock is released.
            cell(best, 0).performClick();
            assertEquals(1, deliver());
        }
        awaitDownloads();
        // The partial file keeps what arrived before the stop, and the list records dstatus 4.
        long part = dload.length();
        assertTrue(part + " of " + game.length, part > 0 && part < game.length);
        assertFalse(jar(LIB).exists());
        assertTrue(readList(), readList().contains("dstatus=\"4\""));
        assertTrue(new File(root + "game_res/3rd/downloading/" + LIB + ".cfg").exists());

        // The third tap resumes: the request carries a Range starting at the partial length.
        cell(best, 0).performClick();
        assertEquals(1, deliver());
        awaitDownloads();
        assertNotNull(server.awaitRequest("/games/" + LIB + ".jar\nRange: bytes=" + part + "-", 0));
        assertArrayEquals(game, Files.readAllBytes(jar(LIB).toPath()));
        assertFalse(dload.exists());
        assertTrue(readList(), readList().contains("dstatus=\"1\""));
        assertFalse(new File(root + "game_res/3rd/downloading/" + LIB + ".cfg").exists());
        assertTrue(new File(root + "game_res/3rd/config/" + LIB + ".cfg").exists());

        // Lets the grids refresh on the main thread; the game moves from the best grid to the
        // downloaded one.
        idle(0);
        assertEquals("Game101", names(grid(center, "category_app_grid_view")));
        assertEquals("", names(best));
        // Statistics reports with actions 1, 3 and 2 each reached the server.
        for (String action : new String[] { "1", "3", "2" }) {
            assertNotNull(action, server.awaitRequest("/statistics.php?action=" + action + "&data=", 0));
        }
        Intent shortcut = lastBroadcast(pkg + ".SHORTCUT");
        assertEquals("101", shortcut.getStringExtra("game_id"));
        assertEquals(1, shortcut.getIntExtra("shortcut_operate_code", 0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 announces the finished download.
        assertNotNull(shadowOf(nm).getNotification(2));
    }

    // J8 errors: no network and no space are shown by the grid; a resume answered with other than
    // 206 and a wrong md5 fail the download (error broadcast, state 6, failure report); once the
    // server's copy is mended, the next tap downloads it whole.
    @Test
    public void gridDownloadErrors() throws Exception {
        // The served file is one byte longer and seeded differently, so its md5 never matches
        // dmd5.
        byte[] game = random(100000);
        write(new File(files, "games/" + LIB + ".jar"), random(game.length + 1));
        writeList(entry("101", LIB, "gsize=\"" + game.length + "\" flag=\"16\" dstatus=\"3\" dmd5=\"" + md5(game) + "\""));
        Activity center = launch();
        AppShortcutGridAdapter best = grid(center, "category_best_app_grid_view");

        wifi(false);
        cell(best, 0).performClick();
        assertDialogSays("dl_status_no_network");
        wifi(true);
        space(0);
        cell(best, 0).performClick();
        assertDialogSays("dl_space_not_enough");
        // Both checks happen before any intent is sent, which deliver returning 0 confirms.
        assertEquals(0, deliver());
        space(100000);

        // a partial file longer than the game: the server answers 416 to its Range
        File dload = write(new File(jar(LIB) + ".dload"), new byte[game.length + 10]);
        cell(best, 0).performClick();
        assertEquals(1, deliver());
        awaitDownloads();
        // The Range starts at the partial length, past the end of the game.
        assertNotNull(server.awaitRequest("/games/" + LIB + ".jar\nRange: bytes=" + (game.length + 10) + "-", 0));
        // The failure deletes the partial file and records dstatus 6 in the list.
        assertFalse(dload.exists());
        assertTrue(readList(), readList().contains("dstatus=\"6\""));
        Intent error = lastBroadcast(pkg + "com.galtenor.kxqp.downloadcomponent.error");
        assertEquals("101", error.getStringExtra("gameid"));
        // The grid takes state 6 only once the main looper runs.
        idle(0);
        assertEquals(6, ((GaltenorAppInfo) best.getItem(0)).getDownloadStatus());

        // the whole file arrives but its md5 is not dmd5
        shadowOf(app).clearBroadcastIntents();
        // Without a partial file the whole game is fetched, then the md5 check fails and nothing
        // is kept.
        cell(best, 0).performClick();
        assertEquals(1, deliver());
        awaitDownloads();
        assertFalse(dload.exists());
        assertFalse(jar(LIB).exists());
        assertNotNull(lastBroadcast(pkg + "com.galtenor.kxqp.downloadcomponent.error"));
        assertTrue(readList(), readList().contains("dstatus=\"6\""));
        assertNotNull(server.awaitRequest("/statistics.php?action=5&data=", 0));
        // the unfinished download is recorded (on Wi-Fi) for NextChapter
        String userinfo = new String(Files.readAllBytes(new File(root + "game_res/userinfo.cfg").toPath()), "UTF-8");
        assertTrue(userinfo, userinfo.contains("downloadstatus=\"1\""));

        // With the right bytes served, the next tap downloads the whole file and keeps it.
        write(new File(files, "games/" + LIB + ".jar"), game);
        idle(0);
        cell(best, 0).performClick();
        assertEquals(1, deliver());
        awaitDownloads();
        assertArrayEquals(game, Files.readAllBytes(jar(LIB).toPath()));
    }

    private Intent patchIntent(String omd5, String nmd5, String dmd5) {
        // A patch update for game 101: savePath is the installed jar; omd5 checks it before
        // patching, nmd5 the result, dmd5 the downloaded patch.
        Intent it = new Intent(pkg + ".action.downloadcomp").setPackage(pkg);
        it.putExtra("gameid", "101");
        it.putExtra("gamelib", LIB);
        it.putExtra("gamename", "Game101");
        it.putExtra("version", "3");
        it.putExtra("gametype", 1);
        it.putExtra("urlpath", "http://game." + server.getDomain() + "/games/" + LIB + ".patch");
        it.putExtra("savePath", jar(LIB).getPath());
        it.putExtra("patch", true);
        it.putExtra("omd5", omd5);
        it.putExtra("nmd5", nmd5);
        it.putExtra("dmd5", dmd5);
        it.putExtra("flag", 16);
        return it;
    }

    // J9: a patch update is downloaded, checked (dmd5, omd5), applied by libapplypatch and the result
    // checked against nmd5; with a wrong nmd5 the game file stays as it was.
    @Test
    public void patchUpdateAppliedAndChecked() throws Exception {
        byte[] old = random(300000);
        // The new file is the old one extended with zeros to 320000 bytes, with 5000 other random
        // bytes at offset 1000.
        byte[] neu = Arrays.copyOf(old, 320000);
        System.arraycopy(random(5000), 0, neu, 1000, 5000);
        File patch = new File(files, "games/" + LIB + ".patch");
        patch.getParentFile().mkdirs();
        // bsdiff must be on the PATH; it writes the patch into the served folder.
        Process p = new ProcessBuilder("bsdiff", write(tmp.newFile(), old).getPath(), write(tmp.newFile(), neu).getPath(),
                patch.getPath()).start();
        assertEquals(0, p.waitFor());
        String dmd5 = md5(Files.readAllBytes(patch.toPath()));
        writeList(entry("101", LIB, "gsize=\"300000\" flag=\"16\" dstatus=\"1\""));
        write(jar(LIB), old);

        // nmd5 with a "0" appended has 33 digits and cannot match, so the patched result is
        // rejected, the jar keeps the old bytes, and dstatus becomes 6.
        service.onStartCommand(patchIntent(md5(old), md5(neu) + "0", dmd5), 0, 1);
        awaitDownloads();
        assertArrayEquals(old, Files.readAllBytes(jar(LIB).toPath()));
        assertTrue(readList(), readList().contains("dstatus=\"6\""));

        // With the right nmd5 the jar becomes the new bytes and the partial file is gone.
        service.onStartCommand(patchIntent(md5(old), md5(neu), dmd5), 0, 2);
        awaitDownloads();
        assertArrayEquals(neu, Files.readAllBytes(jar(LIB).toPath()));
        assertFalse(new File(jar(LIB) + ".dload").exists());
        assertTrue(readList(), readList().contains("dstatus=\"1\""));
        assertNotNull(server.awaitRequest("/statistics.php?action=2&data=", 0));
    }

    // J10: the period check queues the games flagged for automatic download (when the setting is
    // on) and starts them one after the other; the game center restarts a failed one on Wi-Fi.
    @Test
    public void automaticAndRestartedDownloads() throws Exception {
        String lib2 = "com.galtenor.game.solitaire";
        byte[] game = random(50000);
        write(new File(files, "games/" + LIB + ".jar"), game);
        // 101 and 102 are flagged gauto 1; 103 is not, so it is never queued.
        writeList(entry("101", LIB, "flag=\"18\" dstatus=\"3\" gauto=\"1\"") + entry("102", lib2, "flag=\"18\" dstatus=\"3\" gauto=\"1\"")
                + entry("103", "com.galtenor.game.mahjong", "flag=\"16\" dstatus=\"3\""));
        Intent period = new Intent(pkg + ".action.downloadcomp").setPackage(pkg).putExtra("checkPeriod", true);

        // With auto_download off, the period check starts no download within 1 s.
        app.getSharedPreferences("gameCenter_setting", 0).edit().putBoolean("auto_download", false).commit();
        service.onStartCommand(period, 0, 1);
        assertNull(awaitService(1000));
        app.getSharedPreferences("gameCenter_setting", 0).edit().putBoolean("auto_download", true).commit();
        long now = System.currentTimeMillis();
        service.onStartCommand(period, 0, 2);
        // The downloads start one after another: 102 is started only after 101 has been delivered
        // and has finished.
        for (String gid : new String[] { "101", "102" }) {
            Intent auto = awaitService(5000);
            assertEquals(gid, auto.getStringExtra("gameid"));
            assertTrue(auto.getBooleanExtra("autodl", false));
            assertEquals(1, deliver());
            awaitDownloads();
        }
        // Nothing more is queued; 103 is left out.
        assertNull(awaitService(500));
        assertArrayEquals(game, Files.readAllBytes(jar(LIB).toPath()));
        assertFalse(jar(lib2).exists());  // not on the server
        assertTrue(readList(), readList().contains("dstatus=\"6\""));
        // The next check is set at least one day (86400000 ms) ahead.
        assertTrue(app.getSharedPreferences("soUpdate", 0).getLong("NextTime", 0) >= now + 86400000L);
        // Automatic downloads send no progress broadcast.
        assertNull(lastBroadcast(pkg + "com.galtenor.kxqp.downloadcomponent.progress"));

        // once served, the game center start restarts the failed download
        write(new File(files, "games/" + lib2 + ".jar"), game);
        launch();
        // Two seconds of looper time let the game center start its check and the restart.
        idle(2000);
        assertEquals(2, deliver());  // the check at the start and the restart
        awaitDownloads();
        assertTrue(jar(lib2).exists());
        assertFalse(readList(), readList().contains("dstatus=\"6\""));
        // the notification shown last opens the game downloaded last
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("102", shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("gameId"));
    }

    // J12: uninstalling a downloaded game that is running kills its process first, and removes its
    // files and its download record; it is then offered for download again.
    @Test
    public void uninstallRunningGameRemovesDownload() throws Exception {
        // Game 101 is downloaded (dstatus 1) with its jar and config file in place.
        writeList(entry("101", LIB, "flag=\"16\" dstatus=\"1\""));
        write(jar(LIB), new byte[10]);
        File cfg = write(new File(root + "game_res/3rd/config/" + LIB + ".cfg"), entry("101", LIB, "").getBytes());
        // currentGameId 101 and pid 4321, with a running process named LIB, make it the running
        // game.
        app.getSharedPreferences("gameInfo", 0).edit().putString("currentGameId", "101").commit();
        GameProcessTracker.getInstance().setGamePid(4321);
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo(LIB, 4321, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(running));
        Activity center = launch();
        AppShortcutGridAdapter downloaded = grid(center, "category_app_grid_view");
        assertNotNull(GameDownloadManager.getInstance().getLocalGame("101"));

        // A long click, then a click on the same cell, uninstalls; the process is killed before
        // the confirm dialog is answered.
        assertTrue(cell(downloaded, 0).performLongClick());
        cell(downloaded, 0).performClick();
        assertTrue(ShadowProcess.wasKilled(4321));
        // Confirming removes the jar and config, clears the local record and sets dstatus back to
        // 3.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id("positiveButton")).performClick();
        idle(0);
        assertFalse(jar(LIB).exists());
        assertFalse(cfg.exists());
        assertNull(GameDownloadManager.getInstance().getLocalGame("101"));
        assertTrue(readList(), readList().contains("dstatus=\"3\""));
        AppShortcutGridAdapter best = grid(center, "category_best_app_grid_view");
        assertEquals("Game101", names(best));
        // A tap on it in the best grid starts its download again.
        cell(best, 0).performClick();
        assertEquals("101", awaitService(5000).getStringExtra("gameid"));
    }
}
