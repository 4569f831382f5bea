// Stands in for a device launcher: runs the app in Robolectric, its host. Not a test; asserts nothing.
// Run with: mvn -o -q test -Dtest=StartApp   (writes target/start.png and target/start.log)
package com.ixrolio.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixrolio.user.host.InternetStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Object server = null;
        try {
            server = Class.forName("com.ixrolio.user.server.ControlPlaneServer").getConstructor().newInstance();
            server.getClass().getMethod("start").invoke(server);
            System.setProperty("ixrolio.api", (String) server.getClass().getMethod("origin").invoke(server));
        } catch (ClassNotFoundException absent) {
            server = null;
        }
        InternetStandIn internet = new InternetStandIn().start();
        System.setProperty("ixrolio.localNet", "127.0.0.1");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            try (PrintWriter log = new PrintWriter("target/start.log", "UTF-8")) {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    log.println(item.type + " " + item.tag + ": " + item.msg
                            + (item.throwable == null ? "" : " " + item.throwable));
                }
            }
            internet.stop();
            if (server != null) server.getClass().getMethod("stop").invoke(server);
        }
    }
}
