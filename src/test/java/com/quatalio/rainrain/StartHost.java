package com.quatalio.rainrain;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quatalio.rainrain.utils.RRSoundService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import contentserver.ContentServer;

/**
 * The start (README): Robolectric is the app's host. It starts the application of the manifest; this class does
 * the rest of the host's part: it runs the content and experiments server stand-in on 127.0.0.1 with the settings
 * pointed at it, creates RRSoundService so that binding it works, launches the manifest's launcher activity,
 * follows the activities it starts, idles the main looper, and writes a screenshot of the screen it reaches to
 * target/start/screen.png and that screen's name to target/start/screen.txt.
 * Run only by `mvn -B -o test -Dtest=StartHost`; the test run leaves it out (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    /**
     * Serves the files under stubs/content for the whole class.
     */
    private static final ContentServer server = new ContentServer(new File("stubs/content"));

    // Before the application starts, so that it reads these settings
    @BeforeClass
    public static void startServers() throws Exception {
        // Started first, because both properties below are built from its base URL.
        server.start();
        System.setProperty("rainrain.contentBaseUrl", server.baseUrl() + "content/v2/");
        System.setProperty("rainrain.experimentsUrl", server.baseUrl() + "experiments/2");
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service directly and registers its binder, so binding to RRSoundService
        // reaches this instance.
        RRSoundService service = Robolectric.buildService(RRSoundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RRSoundService.class), service.onBind(null));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        Activity screen = null;
        // Builds each activity that was started, following the chain until nothing more is
        // started. screen ends as the last one reached.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            // 200 rounds of 10 ms give about 2 s of looper time. The real 2 ms sleeps let
            // background threads post their results in between.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(2);
            }
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. With native graphics, draw renders real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String name = screen.getClass().getName();
        // The screen's fully qualified class name, on one line.
        Files.write(new File(dir, "screen.txt").toPath(), (name + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("The start reached " + name + "; screenshot: target/start/screen.png");
    }
}
