/*
 * Robolectric tests of the next-chapter path, where setUp mounts storage with free space, points
 * the "server_domain" setting at a local PlatformServer and clears PlatformService's static
 * worker, task and messengers so nothing an earlier test left is seen. Each test sets the network
 * type and writes game 102 into app_list.config with listGame. It then calls nextChapter, which
 * starts PlatformService with the NEXT_CHAPTER intent, builds the NextChapter screen that service
 * opened and waits until the screen wants a download. The tests then check the prompts, the
 * KXQPService download intent and the BIND_REMOTE intent back to PlatformService that hands the
 * game to the host.
 */
package com.galtenor.kxqp.platform;

import static com.galtenor.kxqp.platform.LaunchTest.await;
import static com.galtenor.kxqp.platform.LaunchTest.idle;
import static com.galtenor.kxqp.platform.LaunchTest.install;
import static com.galtenor.kxqp.platform.LaunchTest.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.KXQPService;
import com.galtenor.kxqp.platform.gameplugin.BootService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PlatformServer;

/** J15: a game asks for the next chapter; NextChapter downloads it, with its prompts, and starts it. */
@RunWith(RobolectricTestRunner.class)
public class NextChapterTest {
    static final String GAME = "com.galtenor.game.solitaire";
    private Application app;
    private PlatformServer server;
    private String root;
    private ServiceController<PlatformService> platform;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With Robolectric's 4096-byte blocks, 50000 available blocks are about 205 MB: more than
        // the 50 MB game of mobileDataAsksBeforeDownloading, less than the 1 GiB one of
        // tooLittleSpaceAsksAndCloses.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The wifi test relies on this server answering the /games/ gurl that listGame writes with
        // the file it puts under getFilesDir()/games.
        server = new PlatformServer(0, app.getFilesDir());
        server.start();
        app.getSharedPreferences("settings", 0).edit().putString("server_domain", server.getDomain()).commit();
        root = Environment.getExternalStorageDirectory() + "/." + app.getPackageName() + "/game_res/3rd/";
        // The running game's GameActivity handed AppInfo its context.
        AppInfo.getInstance().setContext(app);
        PlatformService.worker = null;
        PlatformService.activeTask = null;
        PlatformService.serviceMessenger = null;
        PlatformService.replyMessenger = null;
        install(app, "com.example.launcher", Intent.CATEGORY_HOME);
        // The screen must open within the 800 ms ResumeGameTask waits, as on a phone: Robolectric
        // loads its classes on the first opening, so that one is done beforehand.
        Robolectric.buildActivity(NextChapter.class).setup().destroy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Marks a connected network of the given type as the active one; TYPE_MOBILE is what makes
        // NextChapter ask before a download or update, TYPE_WIFI lets it go ahead.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Game 102 listed, not downloaded (dstatus 3); with local, a copy on disk (an update). */
    private void listGame(String attrs, boolean local) throws Exception {
        // gsize is in bytes: 52428800 is 50 × 1048576, which the mobile-data prompt shows as
        // "50.0".
        write(root + "config/app_list.config", "<config><glist gid=\"102\" gname=\"Solitaire\" glib=\"" + GAME
                + "\" gtype=\"1\" dstatus=\"3\" gurl=\"/games/" + GAME + ".jar\" " + attrs + "/></config>");
        if (local) {
            // A .cfg with dstatus 1 and a savepath under jar/ is the copy on disk that turns the
            // listed game into an update.
            write(root + "config/" + GAME + ".cfg", "<glist gid=\"102\" glib=\"" + GAME + "\" gtype=\"1\" dstatus=\"1\" savepath=\""
                    + root + "jar/" + GAME + ".jar\"/>");
        }
    }

    /** The game asks for its next chapter; the system delivers it and opens the screen asked for. */
    private NextChapter nextChapter() throws Exception {
        app.getSharedPreferences("gameInfo", 0).edit().putString("currentGameId", "102").commit();
        Intent next = new Intent(app.getPackageName() + ".NEXT_CHAPTER").setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveService(next, 0);
        assertEquals(PlatformService.class.getName(), ri.serviceInfo.name);
        // The test plays the system: the service is created from the resolved intent and given
        // start id 1; its later BIND_REMOTE start gets id 2 on the same instance.
        platform = Robolectric.buildService(PlatformService.class, next).create();
        platform.startCommand(0, 1);
        Intent[] shown = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities;
        // the one-slot array lets the lambda hand it out.
        await("NextChapter opened", () -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(NextChapter.class.getName(), shown[0].getComponent().getClassName());
        // Robolectric only records started activities, so the screen is built from the recorded
        // intent that opened it.
        NextChapter chapter = Robolectric.buildActivity(NextChapter.class, shown[0]).setup().get();
        // pendingGame is not yet set when setup returns, so it is polled for.
        await("download asked", () -> chapter.pendingGame != null);
        return chapter;
    }

    /** The next started service intent that the manifest resolves to cls. */
    private Intent nextService(Class cls) {
        Intent i;
        // Drains the queue of started services: intents resolving to another class are discarded,
        // so a later call never sees them, and null means the queue ran empty, which lets tests
        // assert that nothing was started.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
            if (ri != null && ri.serviceInfo.name.equals(cls.getName())) return i;
        }
        return null;
    }

    private Intent awaitService(Class cls) throws Exception {
        Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " started", () -> (found[0] = nextService(cls)) != null);
        return found[0];
    }

    @Test
    public void wifiDownloadThenGameStartsAt100() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        listGame("gsize=\"4096\"", false);
        // 4096 NUL chars turned to 'x' give a 4096-byte jar, equal to the gsize listed.
        write(app.getFilesDir() + "/games/" + GAME + ".jar", new String(new char[4096]).replace('\0', 'x'));
        install(app, GAME, Intent.CATEGORY_LAUNCHER);
        BootService host = Robolectric.buildService(BootService.class).create().get();
        // From here on, binding BootService yields this stub host's Messenger binder, which the
        // worker binds once the download is done.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BootService.class), host.onBind(null));

        NextChapter chapter = nextChapter();
        String connecting = app.getString(app.getResources().getIdentifier("dl_status_connecting", "string", app.getPackageName()));
        assertTrue(chapter.statusText.getText().toString().startsWith(connecting));
        // The download intent NextChapter started is run by hand in a KXQPService built from it.
        Robolectric.buildService(KXQPService.class, awaitService(KXQPService.class)).create().startCommand(0, 1);
        await("downloaded", () -> chapter.progressBar.getProgress() == 100);
        assertEquals("100%", chapter.progressText.getText().toString());
        assertTrue(new File(root + "jar/" + GAME + ".jar").exists());

        // At 100 the game goes to PlatformService's worker, which binds the host and launches it.
        Intent bind = awaitService(PlatformService.class);
        assertEquals("com.galtenor.kxqp.platform.gameplugin.action.BIND_REMOTE", bind.getAction());
        platform.get().onStartCommand(bind, 0, 2);
        // The worker is left blocked waiting for the host before idle() runs, so the host's
        // replies reach it while it waits.
        await("worker waits for the host", () -> PlatformService.worker.getState() == Thread.State.WAITING);
        idle();
        Intent[] launched = new Intent[1];
        await("host started the game", () -> (launched[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The stub host opened GAME's launcher activity, found through the LAUNCHER install above,
        // and the current game id is still 102.
        assertEquals(GAME, launched[0].getComponent().getPackageName());
        assertEquals("102", app.getSharedPreferences("gameInfo", 0).getString("currentGameId", null));
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        listGame("gsize=\"4096\"", false); // the server has no such file
        NextChapter chapter = nextChapter();
        Robolectric.buildService(KXQPService.class, awaitService(KXQPService.class)).create().startCommand(0, 1);
        String error = app.getString(app.getResources().getIdentifier("Download_Error", "string", app.getPackageName()));
        await("error shown", () -> chapter.statusText.getText().toString().equals(error));
        // After the error shows, queued main-thread work is run and the text checked again, so a
        // later update does not replace it; the screen stays open.
        idle();
        assertEquals(error, chapter.statusText.getText().toString());
        assertFalse(chapter.isFinishing());
    }

    @Test
    public void mobileDataAsksBeforeDownloading() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        listGame("gsize=\"52428800\"", false);
        NextChapter chapter = nextChapter();
        assertTrue(chapter.wifiDialog.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == chapter.wifiDialog);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("50.0"));
        assertNull("nothing downloads before the answer", nextService(KXQPService.class));
        // Button -1 is DialogInterface.BUTTON_POSITIVE; only after it does the KXQPService
        // download start, for game 102.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        Intent download = awaitService(KXQPService.class);
        assertEquals("102", download.getStringExtra("gameid"));
    }

    @Test
    public void forcedUpdateOnMobileAsksAndQuitCloses() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // gfup="1" with a copy on disk is a forced update, which on mobile data is asked about in
        // updateDialog.
        listGame("gsize=\"1024\" gfup=\"1\"", true);
        NextChapter chapter = nextChapter();
        assertNotNull(chapter.downloadingGame);
        assertTrue(chapter.updateDialog.isShowing());
        // The dialog's negativeButton is the quit choice, and it finishes the screen.
        chapter.updateDialog.findViewById(app.getResources().getIdentifier("negativeButton", "id", app.getPackageName())).performClick();
        assertTrue(chapter.isFinishing());
    }

    @Test
    public void updateNotAskedAgainPlaysCopyOnDisk() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        listGame("gsize=\"1024\" gfup=\"0\"", true);
        // A true "gameUpdate" in the "prompt" settings means the update question is not asked
        // again, so no updateDialog is made and the copy on disk goes straight to PlatformService
        // as BIND_REMOTE.
        app.getSharedPreferences("prompt", 0).edit().putBoolean("gameUpdate", true).commit();
        NextChapter chapter = nextChapter();
        assertNull(chapter.updateDialog);
        assertEquals("com.galtenor.kxqp.platform.gameplugin.action.BIND_REMOTE", awaitService(PlatformService.class).getAction());
    }

    @Test
    public void tooLittleSpaceAsksAndCloses() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // 1073741824 bytes (1 GiB) exceed the about 205 MB set free in setUp, so the
        // not-enough-space dialog comes up; its positive button closes the screen and no download
        // starts.
        listGame("gsize=\"1073741824\"", false);
        NextChapter chapter = nextChapter();
        String title = app.getString(app.getResources().getIdentifier("not_enought_space", "string", app.getPackageName()));
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        idle();
        assertTrue(chapter.isFinishing());
        assertNull(nextService(KXQPService.class));
    }
}
