/*
 * Static helpers shared by the Robolectric tests, acting as the system and the user. They open the
 * settings activity, run the main looper, and drain the recorded service starts. They also tap and
 * draw views, and list the windows the app added through WindowManager. latestDialog idles first,
 * so work posted by a click has run before the dialog is looked up. touch sends real MotionEvents
 * through dispatchTouchEvent, so the views' own touch code runs.
 */
package com.prinetix.battery.power.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the tests do as Android and as the user. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PowerBarActivity openSettings() {
        return Robolectric.buildActivity(PowerBarActivity.class).setup().get();
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock. idleFor also
        // advances that clock, so delayed tasks such as animation steps run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The service that the app asked to start last, if any, draining the rest. */
    static Intent lastStartedService() {
        Intent last = null;
        // Each getNextStartedService call removes the intent it returns. After this loop the
        // record is empty and the next call sees only later starts; the result is null when
        // nothing was started.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    static boolean isBarService(Intent intent) {
        // Compares the component's class name with PowerBarService's; a null intent counts as not
        // the bar service.
        return intent != null && PowerBarService.class.getName().equals(intent.getComponent().getClassName());
    }

    static int[] progresses(SegmentGroup group) {
        int[] progresses = new int[group.segments.size()];
        for (int i = 0; i < progresses.length; i++) {
            progresses[i] = group.segments.get(i).progress;
        }
        return progresses;
    }

    static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Touches the dialog's colour slider at a fraction of its width and presses OK. */
    static void pickColor(float fraction) {
        AlertDialog dialog = latestDialog();
        View slider = dialog.findViewById(R.id.colorSlider);
        // ColorSeekBar picks and reports on DOWN; UP only ends the gesture.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * fraction);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * fraction);
        // OK is pressed after the touch, and idle runs what the press posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y at half the height hits the middle of the strip. The last argument is the meta state,
        // 0 for no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the obtained event to the platform's pool once it has been dispatched.
        event.recycle();
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view renders through its own onDraw into an ARGB_8888 bitmap whose pixels tests can
        // read. It must already have a non-zero size, since createBitmap rejects zero.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The windows added beside the activities' own. */
    static List<View> overlays() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Keeps views whose class is in the android.widget package; roots of other classes are
            // left out.
            if (view.getClass().getName().startsWith("android.widget")) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    static List<View> shownOverlays() {
        List<View> shown = new ArrayList<>();
        for (View view : overlays()) {
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(view);
            }
        }
        return shown;
    }

    /** The service debounces battery broadcasts by 20 ms and redraws by 5 ms of the real clock. */
    static void pastDebounce() {
        try {
            // Sleeps the real thread because those delays run on the real clock, which the looper
            // helpers do not advance. 25 ms clears the 20 ms delay with some margin.
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
