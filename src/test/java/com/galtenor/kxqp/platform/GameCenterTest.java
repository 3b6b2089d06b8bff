/*
 * Robolectric tests of the game center screen, GameCenterActivity, run against a local
 * PlatformServer and a data folder on the shadowed external storage. setUp points "server_domain"
 * at the server and registers a home-screen activity so that the shortcut code finds a launcher.
 * Helpers write and read app_list.config, whose glist entries decide which games appear, and
 * create game files beside it. Each test launches the activity, reads its static adapters and
 * views, clicks cells and dialog buttons, and checks preferences, files, broadcasts, started
 * services and server requests. Main-looper tasks only run when idle is called, so delayed work
 * needs idle with enough time.
 */
package com.galtenor.kxqp.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PlatformServer;

/** J2 (game center screen), J3 (shortcut), J6 (feedback), J7 (usage report), J12 (delete mode), J13 (packages). */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    /**
     * Holds the server's files; it is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String pkg;
    private PlatformServer server;
    /**
     * Ends with "/", so the helpers build file paths by plain concatenation.
     */
    private String dataDir;

    /**
     * One glist entry for game 101 whose single %s is its dstatus; glib is the base name of the
     * jar the tests create under game_res/3rd/jar.
     */
    private static final String BLOCKS = "<glist gid=\"101\" gver=\"1\" gname=\"Block Puzzle\" glib=\"com.galtenor.game.blocks\""
            + " gtype=\"1\" gsize=\"10\" flag=\"16\" gtime=\"-1\" gsid=\"1\" dstatus=\"%s\" />";
    /**
     * Game 103's entry takes two values in order: dstatus, then savepath, which the APK test sets
     * to the apk's path and other tests leave empty.
     */
    private static final String MAHJONG = "<glist gid=\"103\" gver=\"1\" gname=\"Mahjong\" glib=\"com.galtenor.game.mahjong\""
            + " gtype=\"3\" gsize=\"10\" flag=\"16\" gtime=\"-1\" gsid=\"3\" dstatus=\"%s\" savepath=\"%s\" />";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dataDir = Environment.getExternalStorageDirectory() + "/." + pkg + "/";
        server = new PlatformServer(0, tmp.newFolder("server"));
        server.start();
        app.getSharedPreferences("settings", 0).edit().putString("server_domain", server.getDomain()).commit();
        // the phone's home screen, which the shortcut code asks for
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time; idle(0) runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void notFirstStart() {
        // Clears the first-start flag, so the next launch takes the later-start path that reads
        // app_list.config.
        app.getSharedPreferences("extractInfo", 0).edit().putBoolean("firstStart", false).commit();
    }

    private void writeConfig(String glists) throws Exception {
        // Overwrites the whole config, wrapping the given glist entries in one config root; the
        // parent folders are created first.
        File f = new File(dataDir + "game_res/3rd/config/app_list.config");
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><config>" + glists + "</config>");
        }
    }

    private String readConfig() throws Exception {
        return new String(Files.readAllBytes(new File(dataDir + "game_res/3rd/config/app_list.config").toPath()), "UTF-8");
    }

    /**
     * Writes a 10-byte file, creating its parent folders; the tests use it as a game's jar or apk.
     */
    private File touch(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[10]);
        return f;
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private GameCenterActivity launch() {
        // setup runs the activity through create, start and resume, so its static adapters and
        // panels are filled when this returns.
        return Robolectric.buildActivity(GameCenterActivity.class).setup().get();
    }

    private View view(View parent, String name) {
        // Looks up the id resource by name in the app's package at run time.
        return parent.findViewById(app.getResources().getIdentifier(name, "id", pkg));
    }

    private View cell(AppShortcutGridAdapter adapter, int pos) {
        // Builds a fresh cell, passing no view to reuse, and returns its "root" view, the one that
        // takes the clicks.
        return view(adapter.getView(pos, null, null), "root");
    }

    private String names(AppShortcutGridAdapter adapter) {
        // Joins the names with commas; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (Object o : adapter.getAppInfoList()) {
            sb.append(sb.length() > 0 ? "," : "").append(((GaltenorAppInfo) o).getAppName());
        }
        return sb.toString();
    }

    // J2: the first start shows the bundled games as recommended; a later start reads
    // app_list.config (downloaded games in the first grid); the panels follow the network.
    @Test
    public void gameCenterShowsGridsFromConfig() throws Exception {
        GameCenterActivity first = launch();
        // No config exists yet, so the downloaded grid is empty and the bundled games fill the
        // recommended grid.
        assertEquals("", names(GameCenterActivity.gridAdapter));
        assertEquals("Block Puzzle,Solitaire,Mahjong", names(GameCenterActivity.bestAdapter));
        assertEquals(View.GONE, GameCenterActivity.progressLayout.getVisibility());
        assertEquals(View.GONE, view(first.getWindow().getDecorView(), "text_no").getVisibility());
        assertEquals(View.GONE, GameCenterActivity.downloadedListView.getVisibility());
        assertEquals(View.VISIBLE, GameCenterActivity.recommendedListView.getVisibility());

        // Blocks has dstatus 1 and a jar, so it lands in the first grid; Mahjong has dstatus 3, so
        // it stays recommended.
        writeConfig(String.format(BLOCKS, "1") + String.format(MAHJONG, "3", ""));
        touch(dataDir + "game_res/3rd/jar/com.galtenor.game.blocks.jar");
        launch();
        assertEquals("Block Puzzle", names(GameCenterActivity.gridAdapter));
        assertEquals("Mahjong", names(GameCenterActivity.bestAdapter));
        assertEquals(View.VISIBLE, GameCenterActivity.downloadedListView.getVisibility());

        // nothing listed: online the progress panel waits, offline the "no result" text shows
        new File(dataDir + "game_res/3rd/config/app_list.config").delete();
        launch();
        // With no config and a network, the progress panel stays shown while waiting.
        assertEquals(View.VISIBLE, GameCenterActivity.progressLayout.getVisibility());
        offline();
        GameCenterActivity center = launch();
        assertEquals(View.GONE, GameCenterActivity.progressLayout.getVisibility());
        TextView noResult = (TextView) view(center.getWindow().getDecorView(), "text_no");
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(app.getString(app.getResources().getIdentifier("no_result", "string", pkg)), noResult.getText().toString());
    }

    // J3 and J7: one second after the first start the home-screen shortcut is added with an icon
    // composed from the games' icons, and the usage report (action 4) reaches statistics.php.
    @Test
    public void firstStartAddsShortcutAndReportsUsage() throws Exception {
        launch();
        // The shortcut is added one second after the start, so the looper must advance that far.
        idle(1000);
        Intent shortcut = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) shortcut = i;
        }
        assertNotNull(shortcut);
        assertEquals("KXQP", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertNotNull(icon);
        // The icon comes as a composed bitmap, not as a resource reference.
        assertNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GameCenterActivity.class.getName(), open.getComponent().getClassName());

        String report = server.awaitRequest("/statistics.php", 5000);
        assertNotNull(report);
        assertTrue(report, report.startsWith("/statistics.php?action=4&data="));
        // The data parameter is URL-decoded, then Base64-decoded with flags 0, the default, and
        // finally parsed as JSON.
        String data = URLDecoder.decode(report.substring(report.indexOf("data=") + 5), "UTF-8");
        JSONObject json = new JSONObject(new String(android.util.Base64.decode(data, 0), "UTF-8"));
        assertEquals("1000", json.getString("chid"));
        assertEquals("0", json.getString("subchid"));

        // a later start adds no shortcut but starts the background services through AppConfig
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearStartedServices();
        notFirstStart();
        launch();
        idle(1000);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        String started = "";
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Records each service by its action, or by its short class name when it has none,
            // each followed by ";".
            started += (i.getAction() != null ? i.getAction() : i.getComponent().getShortClassName()) + ";";
        }
        // Also checks the order: StaticsService is started right before the notification check.
        assertTrue(started, started.contains(".StaticsService;" + pkg + ".action.NSTSCHECK;"));
        assertTrue(started, started.contains(pkg + ".action.downloadcomp;"));
    }

    // J4: the settings dialog's switch, slid off and on again, is saved as auto_download.
    @Test
    public void settingsSwitchSavesAutoDownload() {
        GameCenterActivity center = launch();
        view(center.getWindow().getDecorView(), "settingButton").performClick();
        View slider = view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "slipBtn");
        // Sliding to x 0 turns the switch off and to x 1000 turns it on; the setting is stored at
        // once and the dialog stays open.
        slide(slider, 0);
        assertFalse(app.getSharedPreferences("gameCenter_setting", 0).getBoolean("auto_download", true));
        slide(slider, 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.getSharedPreferences("gameCenter_setting", 0).getBoolean("auto_download", false));
    }

    private void slide(View slider, float x) {
        // Every slide presses at x 1 and releases at x, so the release position decides the switch
        // state.
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, 1, 0));
    }

    // J5: the settings dialog's help item opens the help dialog.
    @Test
    public void helpItemOpensHelp() {
        GameCenterActivity center = launch();
        view(center.getWindow().getDecorView(), "settingButton").performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        view(settings.getWindow().getDecorView(), "setting_item2").performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help != settings && help.isShowing());
        android.view.ViewGroup content = help.findViewById(android.R.id.content);
        // The help text is the first child of the dialog's content layout.
        TextView text = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(app.getResources().getIdentifier("help_content", "string", pkg)), text.getText().toString());
    }

    // J6: the feedback dialog checks phone <= 32, text 1..128, then sends it to userfeedback.php.
    @Test
    public void feedbackIsCheckedAndSent() throws Exception {
        GameCenterActivity center = launch();
        view(center.getWindow().getDecorView(), "settingButton").performClick();
        view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "setting_item3").performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        View form = feedback.getWindow().getDecorView();
        EditText phone = (EditText) view(form, "editTextCellphone");
        EditText text = (EditText) view(form, "editTextFeedback");
        // Each row gives a phone, a text and the expected error string: a 33-character phone,
        // empty text, and 129 characters of text.
        String[][] errors = {
            { "012345678901234567890123456789012", "hello", "error_ceelphone_long" },
            { "", "", "error_feedback_content" },
            { "", new String(new char[129]).replace('\0', 'x'), "error_feedback_content_long" },
        };
        for (String[] e : errors) {
            phone.setText(e[0]);
            text.setText(e[1]);
            view(form, "button_feedback_submit").performClick();
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            assertEquals(app.getString(app.getResources().getIdentifier(e[2], "string", pkg)),
                    ((TextView) view(error.getWindow().getDecorView(), "error_content")).getText().toString());
            // The error dialog's button must close it and leave the feedback dialog open for the
            // next row.
            view(error.getWindow().getDecorView(), "button_error").performClick();
            assertFalse(error.isShowing());
        }
        assertTrue(feedback.isShowing());

        // Both limits are exactly met, 32 characters of phone and 128 of text, so this input is
        // accepted.
        phone.setText("01234567890123456789012345678901");
        text.setText(new String(new char[128]).replace('\0', 'y'));
        view(form, "button_feedback_submit").performClick();
        assertFalse(feedback.isShowing());
        assertEquals(app.getString(app.getResources().getIdentifier("feedback_success_tips", "string", pkg)),
                ShadowToast.getTextOfLatestToast());
        String sent = server.awaitRequest("/userfeedback.php", 5000);
        assertNotNull(sent);
        assertTrue(sent, sent.startsWith("/userfeedback.php?chid=1000&subchid=0"));
        // Both fields arrive unchanged at the end of the query.
        assertTrue(sent, sent.endsWith("&mobile=01234567890123456789012345678901&fmsg=" + new String(new char[128]).replace('\0', 'y')));
    }

    // J2: a stored priority names a whole game id, so 1011 placed first is no entry for 101 and
    // no game drops out, in the two grids and in the single list alike.
    @Test
    public void priorityPlacesEachGameByItsWholeId() throws Exception {
        notFirstStart();
        // Makes a second entry, id 1011 named Solitaire with its own jar base name; 101 is a
        // prefix of 1011.
        writeConfig(String.format(BLOCKS, "1") + String.format(BLOCKS, "1").replace("101", "1011")
                .replace("Block Puzzle", "Solitaire").replace("blocks", "solitaire"));
        touch(dataDir + "game_res/3rd/jar/com.galtenor.game.blocks.jar");
        touch(dataDir + "game_res/3rd/jar/com.galtenor.game.solitaire.jar");
        app.getSharedPreferences("shortcutinfo", 0).edit()
                .putString("pref_key_shortcut_game_list_priority", "1011:0:0;101:1:0").commit();
        launch();
        // Solitaire first shows that each entry found its own game.
        assertEquals("Solitaire,Block Puzzle", names(GameCenterActivity.gridAdapter));
        // single_list_mode is read from the app's manifest metadata, so the test changes the
        // installed package's bundle.
        android.os.Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
        settings.putBoolean("single_list_mode", true);
        try {
            launch();
            idle(1000);  // AppConfig reads the setting a second after the start
            launch();
            assertEquals("Solitaire,Block Puzzle", names(GameCenterActivity.gridAdapter));
        } finally {
            settings.putBoolean("single_list_mode", false);
            launch();
            idle(1000);
        }
    }

    // J12: a long press turns on delete mode; a tap asks, and the answer removes the game's files,
    // its cell and its priority, and marks it not downloaded (it moves to the recommended grid).
    @Test
    public void deleteModeUninstallsPluginGame() throws Exception {
        notFirstStart();
        writeConfig(String.format(BLOCKS, "1"));
        File jar = touch(dataDir + "game_res/3rd/jar/com.galtenor.game.blocks.jar");
        app.getSharedPreferences("shortcutinfo", 0).edit()
                .putString("pref_key_shortcut_game_list_priority", "101:0:1;102:1:0").commit();
        launch();
        AppShortcutGridAdapter grid = GameCenterActivity.gridAdapter;
        assertEquals("Block Puzzle", names(grid));

        // performLongClick returns true only when the long press was handled.
        assertTrue(cell(grid, 0).performLongClick());
        assertTrue(grid.getIsShowDelete());
        assertEquals(View.VISIBLE, view(grid.getView(0, null, null), "delete_markView").getVisibility());
        cell(grid, 0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        view(ask.getWindow().getDecorView(), "positiveButton").performClick();
        // Deleting 101 drops its entry and moves 102 up to position 0.
        assertEquals("102:0:0", app.getSharedPreferences("shortcutinfo", 0).getString("pref_key_shortcut_game_list_priority", null));
        // Runs the posted work, removing the files and refreshing the lists, before the checks
        // below.
        idle(0);

        assertFalse(jar.exists());
        assertEquals("", names(GameCenterActivity.gridAdapter));
        assertEquals("Block Puzzle", names(GameCenterActivity.bestAdapter));
        assertTrue(readConfig(), readConfig().contains("dstatus=\"3\""));
    }

    // J12 and J8: a dialog closed with the back key is built again, so each mark asks for its own
    // game and each error shows its own text.
    @Test
    public void dialogsClosedWithBackShowTheirOwnGameAndError() throws Exception {
        notFirstStart();
        writeConfig(String.format(BLOCKS, "1") + String.format(BLOCKS, "1").replace("101", "102")
                .replace("Block Puzzle", "Solitaire").replace("blocks", "solitaire"));
        File blocks = touch(dataDir + "game_res/3rd/jar/com.galtenor.game.blocks.jar");
        File solitaire = touch(dataDir + "game_res/3rd/jar/com.galtenor.game.solitaire.jar");
        launch();
        AppShortcutGridAdapter grid = GameCenterActivity.gridAdapter;
        assertEquals("Block Puzzle,Solitaire", names(grid));
        cell(grid, 0).performLongClick();
        cell(grid, 0).performClick();
        // Closing with back leaves that dialog behind, and the next tap must build a new one for
        // the second game.
        ShadowDialog.getLatestDialog().onBackPressed();
        cell(grid, 1).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(message(ask), message(ask).contains("Solitaire"));
        view(ask.getWindow().getDecorView(), "positiveButton").performClick();
        idle(0);
        assertTrue(blocks.exists());
        assertFalse(solitaire.exists());

        // Solitaire is offered again: no space, back, then no network
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        cell(GameCenterActivity.bestAdapter, 0).performClick();
        assertEquals(app.getString(app.getResources().getIdentifier("dl_space_not_enough", "string", pkg)),
                message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().onBackPressed();
        offline();
        // Offline now, the same tap must show the no-network text instead of the earlier space
        // error.
        cell(GameCenterActivity.bestAdapter, 0).performClick();
        assertEquals(app.getString(app.getResources().getIdentifier("dl_status_no_network", "string", pkg)),
                message(ShadowDialog.getLatestDialog()));
    }

    private String message(Dialog dialog) {
        return ((TextView) view(dialog.getWindow().getDecorView(), "message")).getText().toString();
    }

    // J14: opcode 5 of "<package>.SHORTCUT" asks the launcher to remove the shortcut that the first
    // start added: the same name and the same intent.
    @Test
    public void shortcutOpcode5RemovesGameCenterShortcut() {
        launch();
        idle(1000);
        app.sendBroadcast(new Intent(pkg + ".SHORTCUT").putExtra("shortcut_operate_code", 5));
        idle(0);
        Intent added = null, removed = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) added = i;
            if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction())) removed = i;
        }
        assertEquals("KXQP", removed.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Comparing toUri(0) strings checks that the removed shortcut's intent matches the added
        // one field by field.
        assertEquals(((Intent) added.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).toUri(0),
                ((Intent) removed.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).toUri(0));
    }

    // J13: an installed APK game: package added marks it installed (5); uninstalling it through the
    // system uninstaller and the package-removed broadcast takes it off the grid.
    @Test
    public void packageBroadcastsUpdateLists() throws Exception {
        notFirstStart();
        String apk = dataDir + "game_res/3rd/jar/com.galtenor.game.mahjong.apk";
        touch(apk);
        // The apk is listed with dstatus 1 and with its own path as savepath.
        writeConfig(String.format(MAHJONG, "1", apk));
        launch();
        assertEquals("Mahjong", names(GameCenterActivity.gridAdapter));

        String mahjong = "com.galtenor.game.mahjong";
        ComponentName game = new ComponentName(mahjong, mahjong + ".Main");
        // Registers the game as a launchable package before the package-added broadcast, so the
        // broadcast finds it installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + mahjong)));
        idle(0);
        assertTrue(readConfig(), readConfig().contains("dstatus=\"5\""));

        AppShortcutGridAdapter grid = GameCenterActivity.gridAdapter;
        // Turns on delete mode directly; a tap in that mode on an APK game starts the system
        // uninstaller instead of a dialog.
        grid.setIsShowDelete(true);
        cell(grid, 0).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + mahjong, uninstall.getDataString());

        // Removes the package before the package-removed broadcast, as the system would have done.
        shadowOf(app.getPackageManager()).removeActivity(game);
        shadowOf(app.getPackageManager()).removePackage(mahjong);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + mahjong)));
        idle(0);
        assertEquals("", names(GameCenterActivity.gridAdapter));
        assertEquals("Mahjong", names(GameCenterActivity.bestAdapter));
        // Removal also deletes the stored apk and marks the game dstatus 3 in the config.
        assertFalse(new File(apk).exists());
        assertTrue(readConfig(), readConfig().contains("dstatus=\"3\""));
    }
}
