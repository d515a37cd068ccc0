/*
 * Runs one Robolectric test as a stand-alone program. main hands startTheApp to JUnitCore. The
 * test signs a new account in against the local servers, waits for the main screen's users list,
 * prints its texts and renders the window into a PNG.
 */
package ru.gs.geotasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.stubs.rest.RestServer;

/**
 * The README's run command: starts the REST and daemon replacements on this machine, points the app's server
 * settings at them, starts the app as a device does (MyApp, then StartActivity, here with a new account's
 * sign-in and the server's default monitoring mode), and prints what the main screen shows; a picture of it goes
 * to target/screenshots/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    public static void main(String[] args) {
        // Request.method runs just this test through its RobolectricTestRunner, which supplies the
        // Android environment that a plain main would not have.
        Result result = new JUnitCore().run(Request.method(RunApp.class, "startTheApp"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code follows the result, so scripts can tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startTheApp() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long me = rest.createAccount("demo@example.com", "secret", "Test User");
        // Mode 1 is seeded before sign-in, so the account already has a default mode when the app
        // loads it.
        AppTestSupport.seedDefaultMode(rest, me, 1);
        Intent next = AppTestSupport.signIn(rest, me);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();

        // the users list comes over the network
        View root = main.getWindow().getDecorView();
        List<String> texts = AppTestSupport.waitForTexts(root, true, t -> t.contains("Test User"));
        System.out.println("Screen " + main.getClass().getSimpleName() + " shows: " + texts);

        // NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // laid-out size, set by the 360 by 640 dp xhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", "main-screen.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }
}
