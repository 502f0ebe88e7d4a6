/*
 * Launches the app through its manifest launcher entry on a Robolectric device that reports Google
 * Play services as installed, then renders the resulting screen to a PNG. The launcher class is
 * looked up from the launch intent instead of being named in code. The intro is waited out through
 * its flipper reaching child 1. After that, the decor view is drawn into a bitmap the size of the
 * window.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (not a test; surefire runs it only when named): starts the app
 * as the launcher does, on a device with Google Play services, lets the intro run and saves the
 * screen then shown to target/screens/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        App.giveDeviceStorage();
        // The shadow package manager only knows the packages installed through it, so registering
        // this package name makes Play services look present to any check the app makes.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, in
        // which case the next line fails before anything starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        waitFor(() -> flipper.getDisplayedChild() == 1);
        // One more second of main-looper time lets work posted after the flip run before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, 720 by 1280 pixels for the 360 by 640
        // dp xhdpi qualifiers at scale 2.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // mkdirs creates target/screens when it is missing; the quality argument 100 has no effect
        // on lossless PNG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
