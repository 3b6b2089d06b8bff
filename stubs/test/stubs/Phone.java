/*
 * Stand-in for the phone in the start (stubs/start.sh): it plays the home screen, which launches the
 * launcher activity KXQP, and then the home-screen shortcut, which opens the game center. For each
 * screen it prints the texts shown and saves a picture under target/. Robolectric is the Android host;
 * the platform server is the stand-in PlatformServer, whose port comes in KXQP_SERVER_PORT.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.platform.GameCenterActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getSharedPreferences("settings", 0).edit()
                .putString("server_domain", "localhost:" + System.getenv("KXQP_SERVER_PORT")).commit();

        // the phone's own home app, which answers the launcher queries of the game center
        ResolveInfo homeApp = new ResolveInfo();
        homeApp.activityInfo = new ActivityInfo();
        homeApp.activityInfo.packageName = "com.android.launcher";
        homeApp.activityInfo.name = "com.android.launcher.Launcher";
        // Only this HOME query resolves to the ResolveInfo; unlike a phone's home app, no launcher
        // activity stands behind it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), homeApp);

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(home, 0).get(0);
        home.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A phone's home screen would send this intent through startActivity; Robolectric builds
        // KXQP straight from it instead.
        Activity kxqp = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), home).setup().get();
        show("kxqp", kxqp);

        Intent shortcut = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GameCenterActivity.class);
        Activity center = Robolectric.buildActivity(GameCenterActivity.class, shortcut).setup().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(200);
            // Unlike a phone, main-looper time moves only when idled: each round adds 500 ms after
            // 200 ms of real sleep for background threads, so 30 rounds make 15 s of looper time
            // in about 6 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                System.out.println("home screen: shortcut \"" + sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + "\" added");
            }
        }
        show("gamecenter", center);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + " (" + activity.getClass().getName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + name + ".png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
