/*
 * Robolectric tests that drive the game center's launch path from a tap on a grid cell to the
 * game's start and end, playing every system part by hand. setUp mounts external storage, reports
 * connected Wi-Fi, starts a stub PlatformServer whose domain goes into the "settings" preferences,
 * clears PlatformService's statics and installs a home app. writeGames lays out the game list and
 * game files under root, openGameCenter builds the activity, and tap clicks a cell. The tests then
 * take the intents the shadow application recorded and create the services and activities
 * themselves. await polls while idling the main looper, because PlatformService's worker and
 * monitor run on background threads and post back to it.
 */
package com.galtenor.kxqp.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.galtenor.kxqp.GameProcessTracker;
import com.galtenor.kxqp.platform.gameplugin.BootService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import stubs.PlatformServer;

/** J11: a tap on a downloaded game in the game center starts it. The test plays the system only. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Package of the plug-in game (gtype 1, stored as a .jar) that the host runs.
     */
    static final String PLUGIN = "com.galtenor.game.blocks";
    /**
     * Package of the APK game (gtype 3, stored as an .apk) that is either launched or sent to the
     * installer.
     */
    static final String APK = "com.galtenor.game.mahjong";
    private Application app;
    private PlatformServer server;
    private String root;
    /**
     * Kept so that endGame can check the game center is still open once GameActivity closes.
     */
    private GameCenterActivity center;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Sets the active network to a connected Wi-Fi network; the trailing true marks it
        // available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = new PlatformServer(0, app.getFilesDir());
        server.start();
        // commit writes synchronously, so the stub server's domain is stored before any activity
        // or service under test starts.
        app.getSharedPreferences("settings", 0).edit().putString("server_domain", server.getDomain()).commit();
        // For example, for a package p the root is <external storage>/.p/game_res/3rd/, and the
        // game files and config go beneath it.
        root = Environment.getExternalStorageDirectory() + "/." + app.getPackageName() + "/game_res/3rd/";
        // PlatformService keeps its state in statics, which outlive one test's application.
        PlatformService.worker = null;
        PlatformService.activeTask = null;
        PlatformService.serviceMessenger = null;
        PlatformService.replyMessenger = null;
        // the phone's home screen, which the shortcut code asks for
        install(app, "com.example.launcher", Intent.CATEGORY_HOME);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game list as the download service leaves it: gtime -1 never played. */
    private void writeGames(String... entries) throws Exception {
        // entries come in groups of four: game id, library package, gtype and gtime; a count that
        // is not a multiple of four runs past the array's end.
        StringBuilder sb = new StringBuilder("<config>");
        for (int i = 0; i < entries.length; i += 4) {
            // For example, ("101", PLUGIN, "1", "5") writes root +
            // "jar/com.galtenor.game.blocks.jar"; only gtype "3" gives an .apk name.
            String file = root + "jar/" + entries[i + 1] + (entries[i + 2].equals("3") ? ".apk" : ".jar");
            write(file, "game");
            sb.append("<glist gid=\"" + entries[i] + "\" gver=\"1\" gname=\"G" + entries[i] + "\" glib=\"" + entries[i + 1]
                    + "\" gtype=\"" + entries[i + 2] + "\" gsize=\"4\" flag=\"16\" gtime=\"" + entries[i + 3]
                    + "\" gsid=\"" + entries[i] + "\" dstatus=\"1\" savepath=\"" + file + "\"/>");
        }
        // The whole list replaces any earlier config, so each call describes every game the center
        // will show.
        write(root + "config/app_list.config", sb.append("</config>").toString());
    }

    /**
     * Creates the parent folders, then overwrites the file with the UTF-8 bytes of text.
     */
    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** An installed package with a main activity of the category (launcher or home). */
    static void install(Application app, String pkg, String category) {
        // The main activity is always named pkg + ".Main", so each package gets one fixed
        // component.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // Registers MAIN plus the category, so that queries for launcher or home activities
        // resolve to this package.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private GameCenterActivity openGameCenter() {
        // setup runs create, start and resume; idle then drains the work they posted to the main
        // looper.
        GameCenterActivity center = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        idle();
        // Drops the activities started while opening, so that nextActivity sees only what later
        // taps start.
        shadowOf(app).clearNextStartedActivities();
        return center;
    }

    private void tap(GameCenterActivity center, String gameId) {
        // Reads the adapter from GameCenterActivity's static field and matches cells by game id
        // rather than by position.
        AppShortcutGridAdapter adapter = GameCenterActivity.gridAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((GaltenorAppInfo) adapter.getItem(i)).getGameId().equals(gameId)) {
                // With no convertView and no parent the adapter inflates a fresh cell; its "root"
                // view carries the click handler.
                View cell = adapter.getView(i, null, null);
                cell.findViewById(id("root")).performClick();
                return;
            }
        }
        fail("game " + gameId + " not in the grid");
    }

    int id(String name) {
        // Resolves the id by name at run time; a missing name gives 0, and findViewById then
        // returns null.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks once, then up to 500 rounds of idling the main looper and sleeping 10 ms, about five
     * seconds, before failing with the message what.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 500 && !ok; i++) {
            idle();
            Thread.sleep(10);
            ok = done.getAsBoolean();
        }
        assertTrue(what, ok);
    }

    /** The next service intent the app started for cls. */
    private Intent nextService(Class cls) {
        Intent i;
        // Each call takes an intent off the recorded queue, so intents for other classes met on
        // the way are discarded; null once the queue is empty.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean waiting(Thread t) {
        // A null thread counts as not waiting; both untimed and timed waits count as parked.
        return t != null && (t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING);
    }

    /** A tap on played plug-in game 101 runs it in the host; returns GameActivity, paused under the game. */
    private ActivityController<GameActivity> playPluginGame() throws Exception {
        return playPluginGame(false);
    }

    /** With signalFirst, GameActivity's signal to go on reaches the monitor before its thread starts. */
    private ActivityController<GameActivity> playPluginGame(boolean signalFirst) throws Exception {
        // gtime "5" marks the game as played, so the tap skips the first-launch popup.
        writeGames("101", PLUGIN, "1", "5");
        install(app, PLUGIN, Intent.CATEGORY_LAUNCHER);
        // The system's part: the plug-in host, in a process of its own, and its binder for the bind.
        ShadowProcess.setPid(4321);
        BootService host = Robolectric.buildService(BootService.class).create().get();
        // Any bind to BootService now gets this host's binder, as if the system had answered the
        // bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BootService.class), host.onBind(null));
        center = openGameCenter();
        tap(center, "101");

        Intent start = nextService(PlatformService.class);
        assertNotNull("tap starts PlatformService", start);
        // The service is created by hand with the tap's intent and given startId 1, since
        // Robolectric does not run started services.
        Robolectric.buildService(PlatformService.class, start).create().get().onStartCommand(start, 0, 1);
        // The worker must be parked before idle runs, so that the bind answer posted to the main
        // looper is what wakes it.
        await("worker waits for the host", () -> waiting(PlatformService.worker));
        idle(); // the bind is answered: the worker goes on
        Intent[] game = new Intent[1];
        // Array cells carry values out of the lambdas, which may only capture effectively final
        // locals.
        await("GameActivity started", () -> (game[0] = nextActivity()) != null);
        assertEquals(GameActivity.class.getName(), game[0].getComponent().getClassName());
        assertEquals("101", app.getSharedPreferences("gameInfo", 0).getString("currentGameId", null));

        ActivityController<GameActivity> gameScreen = Robolectric.buildActivity(GameActivity.class, game[0]).setup();
        assertTrue("progress dialog", ShadowDialog.getLatestDialog().isShowing());
        // A non-null activeTask means the monitor for the running game exists, so the launch went
        // to the host.
        await("launch sent to host", () -> PlatformService.activeTask != null);
        Intent[] launched = new Intent[1];
        await("host started the game", () -> (launched[0] = nextActivity()) != null);
        assertEquals(PLUGIN, launched[0].getComponent().getPackageName());
        await("pid reported", () -> GameProcessTracker.getInstance().getGamePid() == 4321);
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The ongoing notification is expected under id 8.
        assertNotNull("ongoing notification", shadowOf(nm).getNotification(8));

        // scheduleTasks posts the signal to go on; idling 500 ms of main-looper time delivers it
        // while GameActivity is still resumed, before the monitor waits.
        if (signalFirst) {
            PlatformService.scheduleTasks(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotNull(PlatformService.activeTask);
        }
        // The game covers GameActivity.
        gameScreen.pause();
        MonitorThread monitor = PlatformService.activeTask;
        // Only without the early signal does the monitor reach its wait; with it, the monitor goes
        // on to the exit.
        if (!signalFirst) await("monitor waits", () -> waiting(monitor));
        return gameScreen;
    }

    /** The game ends: GameActivity shows again, the host is asked to exit and GameActivity closes. */
    private void endGame(ActivityController<GameActivity> gameScreen) throws Exception {
        // Resuming GameActivity marks the game's end; the 500 ms idle delivers the delayed work
        // that follows.
        gameScreen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await("host answered the exit request", () -> PlatformService.activeTask == null);
        assertTrue("host ended its process", ShadowProcess.wasKilled(4321));
        // A further 300 ms lets GameActivity's delayed finish run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("GameActivity finishes", gameScreen.get().isFinishing());
        assertFalse(center.isFinishing());
    }

    @Test
    public void playedPluginGameRunsInHostAndEndsBackInGameCenter() throws Exception {
        endGame(playPluginGame());
    }

    // The signal that precedes the monitor's thread is kept: once started, the monitor asks the
    // host to exit and the game ends.
    @Test
    public void signalBeforeTheMonitorRunsStillEndsTheGame() throws Exception {
        // GameActivity is never resumed here, so only the signal sent before the monitor waited
        // can end the game.
        ActivityController<GameActivity> gameScreen = playPluginGame(true);
        await("host answered the exit request", () -> PlatformService.activeTask == null);
        assertTrue("host ended its process", ShadowProcess.wasKilled(4321));
    }

    @Test
    public void hostThatDiedDuringTheGameIsBoundAgainForTheExit() throws Exception {
        ActivityController<GameActivity> gameScreen = playPluginGame();
        // The system's part: the host's process dies, and the next bind gets a new host.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, BootService.class));
        assertNull(PlatformService.serviceMessenger);
        BootService host = Robolectric.buildService(BootService.class).create().get();
        // A new host's binder is registered, so the bind made for the exit gets a live host.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BootService.class), host.onBind(null));
        endGame(gameScreen);
        assertNotNull("bound again", PlatformService.serviceMessenger);
    }

    // The host's answer to the bind lands after the worker has tested the state and before it waits
    // (the test holds the worker's lock over that moment): the worker still sees it and goes on.
    @Test
    public void bindAnsweredBeforeTheWorkerWaitsStillStartsTheGame() throws Exception {
        writeGames("101", PLUGIN, "1", "5");
        BootService host = Robolectric.buildService(BootService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BootService.class), host.onBind(null));
        tap(openGameCenter(), "101");
        Intent start = nextService(PlatformService.class);
        PlatformService service = Robolectric.buildService(PlatformService.class, start).create().get();
        // A first command with the BIND_REMOTE action, startId 1, creates the worker whose
        // stateLock is read below.
        service.onStartCommand(new Intent(start).setAction("com.galtenor.kxqp.platform.gameplugin.action.BIND_REMOTE"), 0, 1);
        // stateLock is private to WorkerThread, so it is read by reflection.
        java.lang.reflect.Field lock = WorkerThread.class.getDeclaredField("stateLock");
        lock.setAccessible(true);
        Object stateLock = lock.get(PlatformService.worker);
        // blocked on stateLock itself, not for a moment on another monitor (class loading, a Bundle)
        BooleanSupplier blockedOnLock = () -> {
            java.lang.management.ThreadInfo info = java.lang.management.ManagementFactory.getThreadMXBean()
                    .getThreadInfo(PlatformService.worker.getId());
            // The worker counts as blocked only if the lock it waits for has the same identity
            // hash as stateLock.
            return info.getThreadState() == Thread.State.BLOCKED
                    && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(stateLock);
        };
        // While the test holds stateLock, the second command's worker stops between its state test
        // and its wait, and idle delivers the bind answer in that gap.
        synchronized (stateLock) {
            service.onStartCommand(start, 0, 2);
            for (int i = 0; i < 500 && !blockedOnLock.getAsBoolean(); i++) Thread.sleep(10);
            assertTrue("worker waits for its state lock", blockedOnLock.getAsBoolean());
            idle();
        }
        // Once the lock is released, the worker must still see the answer and start GameActivity.
        await("GameActivity started", () -> nextActivity() != null);
    }

    @Test
    public void apkGameLaunchedWhenInstalledElseSentToInstaller() throws Exception {
        // Two APK games, of which only 103's package is installed.
        writeGames("103", APK, "3", "5", "104", "com.galtenor.game.other", "3", "5");
        install(app, APK, Intent.CATEGORY_LAUNCHER);
        GameCenterActivity center = openGameCenter();
        tap(center, "103");
        assertEquals(APK, nextActivity().getComponent().getPackageName());
        tap(center, "104");
        // 104 is not installed, so its tap opens the installer on its .apk file instead.
        Intent installer = nextActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(root + "jar/com.galtenor.game.other.apk", installer.getData().getPath());
    }

    @Test
    public void firstLaunchPopupTryAndInstallWithNeverRemind() throws Exception {
        // gtime "-1" marks both games as never played, so each first tap shows the popup.
        writeGames("101", PLUGIN, "1", "-1", "102", "com.galtenor.game.solitaire", "1", "-1");
        GameCenterActivity center = openGameCenter();
        // Clears services started while opening, so nextService sees only the taps' starts.
        shadowOf(app).clearStartedServices();

        // try, never remind: PlatformService starts the game, the next tap skips the popup
        tap(center, "101");
        Dialog popup = ShadowDialog.getLatestDialog();
        // The check box is the never-remind choice; the positive button is try.
        popup.findViewById(id("check_box")).performClick();
        popup.findViewById(id("positiveButton")).performClick();
        assertFalse(popup.isShowing());
        Intent start = nextService(PlatformService.class);
        assertEquals("com.galtenor.kxqp.platform.gameplugin.action.START_FROM_SHORTCUT", start.getAction());
        assertEquals(PLUGIN, start.getStringExtra("extra.orig.package"));
        tap(center, "101");
        // The latest dialog being the same object means the second tap showed no popup.
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertNotNull(nextService(PlatformService.class));

        // install, never remind: the installer opens, and again on the next tap
        tap(center, "102");
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(id("check_box")).performClick();
        // The negative button is install.
        popup.findViewById(id("negativeButton")).performClick();
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
        tap(center, "102");
        assertSame(popup, ShadowDialog.getLatestDialog());
        Intent installer = nextActivity();
        // The plug-in game's file is the .jar, since gtype 1 is stored under that name.
        assertEquals(root + "jar/com.galtenor.game.solitaire.jar", installer.getData().getPath());
        // Choosing install never starts PlatformService.
        assertNull(nextService(PlatformService.class));
        // both games' choices are kept
        tap(center, "101");
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertNotNull(nextService(PlatformService.class));
    }

    // A stored choice belongs to its own game id only: "5302:1:1" is no choice for 530 or 302, and
    // 302's try and 530's install choices are added beside it.
    @Test
    public void neverRemindChoiceMatchesTheWholeGameId() throws Exception {
        writeGames("530", PLUGIN, "1", "-1", "302", "com.galtenor.game.solitaire", "1", "-1");
        // Seeds the stored choices with an entry for game 5302 only.
        app.getSharedPreferences("shortcutinfo", 0).edit().putString("pref_key_shortcut_games_never_remind", "5302:1:1").commit();
        GameCenterActivity center = openGameCenter();
        tap(center, "530");
        // Cancelling dismisses 530's popup without storing a choice.
        ShadowDialog.getLatestDialog().cancel();
        tap(center, "302");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(id("check_box")).performClick();
        popup.findViewById(id("positiveButton")).performClick();
        // The try choice for 302 is appended after ";" as "302:1:0", and the 5302 entry is left as
        // it was.
        assertEquals("5302:1:1;302:1:0", app.getSharedPreferences("shortcutinfo", 0).getString("pref_key_shortcut_games_never_remind", null));
        // 530's install choice is added beside them, and 5302's entry stays as it was
        tap(center, "530");
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(id("check_box")).performClick();
        popup.findViewById(id("negativeButton")).performClick();
        // The install choice for 530 is appended as "530:1:1", so the last field differs between
        // try and install.
        assertEquals("5302:1:1;302:1:0;530:1:1", app.getSharedPreferences("shortcutinfo", 0).getString("pref_key_shortcut_games_never_remind", null));
    }
}
