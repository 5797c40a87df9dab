/*
 * Walks the same path a device would: it reads the launcher activity from the manifest, ticks the
 * overlay permission box and returns a granted result, then runs the service that was requested
 * last. Afterwards it prints the level text and the window counts and saves pictures of the
 * settings screen and the overlay. Nothing is asserted; any missing step fails with an exception
 * instead. Battery level and plug source come from system properties.
 */
package com.prinetix.battery.power.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as Android would, with Robolectric as the host:
 * mvn -B test -Dtest=Start -Dlevel=57 -Dplugged=0 (plugged: 0 none, 1 AC, 2 USB).
 * Prints the level text and the overlay windows, and saves target/settings.png and target/overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Integer.getInteger reads a system property and falls back to the default when the
        // property is unset or not a number.
        int level = Integer.getInteger("level", 57);
        int plugged = Integer.getInteger("plugged", 0);
        // The device's battery state, there before any app runs.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("plugged", plugged).putExtra("status", plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));

        // The launcher opens the activity that the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up by the name the manifest gives, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The user ticks the permission box, grants the permission on the system's screen and returns.
        activity.findViewById(R.id.chkSystemOverlay).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission is granted before the result comes back, so the activity sees it when it
        // handles the result and asks for the service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        // Android runs the service that the app asked for last.
        Robolectric.buildService(PowerBarService.class, Host.lastStartedService()).create().startCommand(0, 1);
        Host.idle();

        List<View> overlays = Host.overlays();
        // Throws if no overlay is shown, which ends the run before anything is printed.
        View shown = Host.shownOverlays().get(0);
        TextView levelText = shown.findViewById(R.id.txtMainText);
        System.out.println("level text: \"" + levelText.getText() + "\""
                + (levelText.getVisibility() == View.VISIBLE ? "" : " (hidden: Show battery level is off)"));
        System.out.println("overlay windows: " + overlays.size() + ", shown: " + Host.shownOverlays().size());
        save(activity.getWindow().getDecorView(), "target/settings.png");
        save(shown, "target/overlay.png");
    }

    private static void save(View view, String path) throws IOException {
        // try-with-resources closes the file even if drawing fails; the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value has no effect.
            Host.draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
