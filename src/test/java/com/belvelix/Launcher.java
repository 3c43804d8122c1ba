package com.belvelix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts a screen as the phone would: Robolectric runs the activity, and this does the phone's
 * remaining part. It creates the services that the screen binds or starts and hands them their
 * intents, answers the media player for the station addresses, and saves a screenshot in
 * target/screenshots. Run: mvn -B test -Dtest=Launcher -Dscreen=Radio225251
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    final TestHost host = new TestHost();
    ActivityController<? extends Activity> controller;

    /** Starts the screen and runs what it starts. */
    <T extends Activity> T start(Class<T> screen) throws Exception {
        // The stand-in stations' streams play for an hour; the player knows no other address.
        for (int port = 8001; port <= 8003; port++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + port + "/stream"),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(screen).setup();
        host.runStartedServices();
        return screen.cast(controller.get());
    }

    /** Hands the screen's started intents to their services, as after each user action. */
    List<Intent> settle() throws Exception {
        return host.runStartedServices();
    }

    File screenshot() throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + controller.get().getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void launch() throws Exception {
        start(Class.forName("com.belvelix." + System.getProperty("screen", "Radio225251")).asSubclass(Activity.class));
        System.out.println("Screenshot: " + screenshot().getAbsolutePath());
    }
}
