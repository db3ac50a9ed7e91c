package com.meldetec.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way the launcher would and writes what the screen shows to target/screenshots/launch-N.png.
 * Not part of the normal suite (the name matches no Surefire pattern); run it with
 *   mvn -q test -Dtest=LaunchApp [-Dactivity=Audio445928] [-Dclicks=button,...] [-Dqualifiers=w411dp-h891dp-xxhdpi]
 * -Dactivity: which launcher entry to start (its class's simple name); the first one if not given.
 * -Dclicks: view id names to click one after the other, or menu:ID for an options-menu item; a screenshot
 * is taken after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "w360dp-h640dp-xhdpi");
        RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        String wanted = System.getProperty("activity", "");
        Class<? extends Activity> type = null;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (type == null && (wanted.isEmpty() || entry.activityInfo.name.endsWith("." + wanted))) {
                type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            }
        }
        if (type == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity '" + wanted + "' in the manifest of " + app.getPackageName());
        }
        // AppHost does the host's part: the track arrays' local server, the bound services, the started ones.
        try (AppHost host = new AppHost()) {
            System.out.println("launching " + type.getName());
            Activity activity = host.start(type);
            settle(host);
            shoot(activity, 0);

            String clicks = System.getProperty("clicks", "");
            int n = 0;
            for (String name : clicks.split(",")) {
                if (name.trim().isEmpty()) {
                    continue;
                }
                if (name.trim().startsWith("menu:")) {
                    String item = name.trim().substring(5);
                    System.out.println("menu " + item);
                    shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(item, "id", app.getPackageName()));
                    settle(host);
                    shoot(activity, ++n);
                    continue;
                }
                int id = app.getResources().getIdentifier(name.trim(), "id", app.getPackageName());
                View view = id == 0 ? null : activity.findViewById(id);
                if (view == null) {
                    throw new AssertionError("no view with id '" + name + "' on " + activity);
                }
                System.out.println("click " + name);
                view.performClick();
                settle(host);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    System.out.println("starting " + next.getComponent().flattenToShortString());
                    activity = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    settle(host);
                }
                shoot(activity, ++n);
            }
        }
    }

    /** Started services get their intents, and half a second of the app's time goes by. */
    private static void settle(AppHost host) {
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.pump();
    }

    /** The activity's window, with the latest showing dialog drawn dimmed over it, centred. */
    private static void shoot(Activity activity, int n) throws Exception {
        Bitmap screen = Screenshots.capture(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(screen);
            canvas.drawColor(Color.argb(153, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - decor.getWidth()) / 2f, (screen.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        File file = Screenshots.write(screen, "launch-" + n);
        System.out.println("screenshot " + file.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight()
                + ", " + Screenshots.distinctColours(screen) + " colours)");
    }
}
