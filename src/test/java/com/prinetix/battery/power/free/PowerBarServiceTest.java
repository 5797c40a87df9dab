/*
 * Runs PowerBarService end to end under Robolectric. Each test stores preferences, posts a sticky
 * battery broadcast and opens the settings screen with overlay permission granted, which asks for
 * the service to start. It then runs that service and inspects the one overlay window it shows.
 * Later changes (preference commits, battery, screen and configuration broadcasts, the settings
 * toggle) are checked against that window or its replacement. Each change after the first draw is
 * preceded by pastDebounce(), and each broadcast is followed by idle() so the posted work runs
 * before the asserts. The settings field set by start() is shared with tests that click its
 * toggle.
 */
package com.prinetix.battery.power.free;

import static com.prinetix.battery.power.free.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerBarServiceTest {
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    /**
     * Kept from start() so a test can click controls on the same settings screen that started the
     * service.
     */
    private PowerBarActivity settings;

    /**
     * Tests end each edit with commit(), which writes synchronously, so the stored values are in
     * place before the service or the next assert reads them.
     */
    private SharedPreferences.Editor edit() {
        return MyApplication.preferences.edit();
    }

    /**
     * The broadcast is sticky, so a receiver registered later still gets this state at once; each
     * call replaces the previous sticky battery intent.
     */
    private void battery(int level, int status, int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("status", status).putExtra("plugged", plugged));
    }

    /** Android runs the service that the app or the receiver asked for. */
    private ServiceController<PowerBarService> runStartedService() {
        // Takes the start request the app or receiver made most recently; the assert fails if that
        // request was for some other component.
        Intent intent = lastStartedService();
        assertTrue(isBarService(intent));
        // Flags 0 and start id 1, as for a first start; idle() then runs whatever the service
        // posted while drawing.
        ServiceController<PowerBarService> service = Robolectric.buildService(PowerBarService.class, intent)
                .create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The device's battery state, then the settings screen with the permission, which starts the service. */
    private ServiceController<PowerBarService> start(int level, int status, int plugged) {
        // The battery state goes first so it already exists when the service first reads it, and
        // the permission is granted before the screen opens because the screen starts the service
        // only with it.
        battery(level, status, plugged);
        ShadowSettings.setCanDrawOverlays(true);
        settings = openSettings();
        return runStartedService();
    }

    private View bar() {
        // Every lookup goes through here, so any test fails as soon as zero or more than one
        // overlay is shown.
        assertEquals(1, shownOverlays().size());
        return shownOverlays().get(0);
    }

    private View view(int id) {
        return bar().findViewById(id);
    }

    private FrameLayout.LayoutParams params(int id) {
        return (FrameLayout.LayoutParams) view(id).getLayoutParams();
    }

    private int screenWidth() {
        return app().getResources().getDisplayMetrics().widthPixels;
    }

    @Test
    public void drawsTheFillForTheLevelOverTheStatusBar() {
        start(45, DISCHARGING, 0);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) bar().getLayoutParams();
        int statusBar = app().getResources().getDimensionPixelSize(
                app().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(statusBar, window.height);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, window.type);
        assertEquals(Gravity.LEFT | Gravity.TOP, window.gravity);

        // Integer division rounds down, and the empty bar gets the rest, so the two always add up
        // to the full width; on a 1080-pixel screen, 1080 * 45 / 100 = 486 and the empty bar is
        // 594.
        int fill = screenWidth() * 45 / 100;
        assertEquals(fill, params(R.id.imgBatteryBar).width);
        assertEquals(5, params(R.id.imgBatteryBar).height);
        assertEquals(Gravity.TOP | Gravity.LEFT, params(R.id.imgBatteryBar).gravity);
        assertEquals(1f, view(R.id.imgBatteryBar).getAlpha(), 0);
        // At 45 the first two segments (10 each) fit whole and the third is cut to 25, giving
        // 10/45, 10/45 and 25/45, truncated to 22, 22 and 55; the shares need not sum to 100.
        assertArrayEquals(new int[] { 22, 22, 55 }, progresses((SegmentGroup) view(R.id.imgBatteryBar).getBackground()));

        View empty = view(R.id.imgEmptyBar);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screenWidth() - fill, params(R.id.imgEmptyBar).width);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(R.id.imgEmptyBar).gravity);
        assertEquals(app().getColor(R.color.colorAccent), ((ColorDrawable) empty.getBackground()).getColor());
        // With nothing stored, the empty bar is drawn in the accent colour at half alpha.
        assertEquals(0.5f, empty.getAlpha(), 0);
    }

    @Test
    public void placementFollowsTheTypeAlignmentThicknessAndTransparency() {
        // Transparency is stored as a percentage and becomes alpha divided by 100, so 60 gives 0.6
        // and 20 gives 0.2; type 1 moves both bars to the bottom and alignment 2 puts the fill on
        // the right.
        edit().putInt("barType", 1).putInt("barAlignment", 2).putInt("barThickNess", 8)
                .putInt("barTransparency", 60).putInt("EmptyBarColor", Color.BLUE)
                .putInt("EmptyBarTransparency", 20).commit();
        start(99, DISCHARGING, 0);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params(R.id.imgBatteryBar).gravity);
        assertEquals(8, params(R.id.imgBatteryBar).height);
        assertEquals(0.6f, view(R.id.imgBatteryBar).getAlpha(), 0.001);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params(R.id.imgEmptyBar).gravity);
        // In this placement the empty bar spans the whole screen width under the fill, not just
        // the remainder it gets in the default placement.
        assertEquals(screenWidth(), params(R.id.imgEmptyBar).width);
        assertEquals(Color.BLUE, ((ColorDrawable) view(R.id.imgEmptyBar).getBackground()).getColor());
        assertEquals(0.2f, view(R.id.imgEmptyBar).getAlpha(), 0.001);

        pastDebounce();
        // Type 2 centres the fill and stretches it to the full window height, and it hides the
        // empty bar whatever its own setting.
        edit().putInt("barType", 2).putInt("barAlignment", 1).commit();
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, params(R.id.imgBatteryBar).gravity);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params(R.id.imgBatteryBar).height);
        assertEquals(View.GONE, view(R.id.imgEmptyBar).getVisibility());
    }

    @Test
    public void emptyBarSwitchedOffIsHidden() {
        edit().putBoolean("isShowEmptyBar", false).commit();
        start(50, DISCHARGING, 0);
        assertEquals(View.GONE, view(R.id.imgEmptyBar).getVisibility());
    }

    @Test
    public void fullBarTypeColoursTheFillByTheLevelsSegment() {
        // Segment type 1 draws a single segment at 100; level 57 falls in the fourth default
        // segment (cumulative 50 to 80), so that is its colour.
        edit().putInt("seg_type", 1).commit();
        start(57, DISCHARGING, 0);
        SegmentGroup fill = (SegmentGroup) view(R.id.imgBatteryBar).getBackground();
        assertEquals(1, fill.segments.size());
        assertEquals(100, fill.segments.get(0).progress);
        assertEquals(app().getColor(R.color.colorSeg4Default), fill.segments.get(0).color);
    }

    @Test
    public void levelTextShowsTheLevelWhereItIsPlacedAndHowItCharges() {
        edit().putBoolean("isShowBatteryLvl", true).putInt("BatteryTextColor", Color.YELLOW)
                .putInt("BatteryTextPositionIndex", 0).putInt("TEXT_X_MARGIN", 20).commit();
        start(57, DISCHARGING, 0);
        TextView text = (TextView) view(R.id.txtMainText);
        assertEquals("57%", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(Color.YELLOW, text.getCurrentTextColor());
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, params(R.id.txtMainText).gravity);
        assertEquals(20, params(R.id.txtMainText).leftMargin);

        pastDebounce();
        edit().putInt("BatteryTextPositionIndex", 2).commit();
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, params(R.id.txtMainText).gravity);
        assertEquals(20, params(R.id.txtMainText).rightMargin);

        pastDebounce();
        // While charging, the text gains the plug source and turns green, overriding the stored
        // yellow.
        battery(57, CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        idle();
        // Looked up again because a redraw can replace the window and its views.
        text = (TextView) view(R.id.txtMainText);
        assertEquals("57% USB charging", text.getText().toString());
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        pastDebounce();
        battery(58, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        idle();
        assertEquals("58% AC charging", ((TextView) view(R.id.txtMainText)).getText().toString());
    }

    @Test
    public void chargingAnimatesTheChosenTintedIcon() {
        // Image index 7 selects icn_anim_8, so the stored index is one below the drawable's
        // number.
        edit().putInt("chargingAnimIndex", 3).putInt("AnimImageIndex", 7).putInt("AnimImageColor", Color.RED).commit();
        start(40, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ImageView icon = (ImageView) view(R.id.imgAnimView);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.icn_anim_8, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The tint is compared by value; PorterDuffColorFilter equality checks both the colour and
        // the mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
        assertTrue(icon.getAnimation() instanceof TranslateAnimation);
        assertEquals(View.VISIBLE, view(R.id.viewAnimContainer).getVisibility());

        pastDebounce();
        edit().putInt("chargingAnimIndex", 10).commit();
        assertTrue(view(R.id.imgAnimView).getAnimation() instanceof RotateAnimation);

        pastDebounce();
        // When charging stops, the icon is hidden even though the animation setting still asks for
        // it.
        battery(40, DISCHARGING, 0);
        idle();
        assertEquals(View.GONE, view(R.id.imgAnimView).getVisibility());
    }

    @Test
    public void chargingAnimatesTheBarByColourBlinkWaveOrNotAtAll() {
        // Index 9 gives the fill a colour-cycling AnimationDrawable with no icon, 11 an alpha
        // blink on the fill, 12 the wave in place of both bars, and 13 no animation at all.
        edit().putInt("chargingAnimIndex", 9).commit();
        start(40, CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        View fill = view(R.id.imgBatteryBar);
        assertTrue(((AnimationDrawable) fill.getBackground()).isRunning());
        assertEquals(View.GONE, view(R.id.imgAnimView).getVisibility());

        pastDebounce();
        edit().putInt("chargingAnimIndex", 11).commit();
        assertEquals(View.VISIBLE, view(R.id.imgBatteryBar).getVisibility());
        assertTrue(view(R.id.imgBatteryBar).getAnimation() instanceof AlphaAnimation);

        pastDebounce();
        edit().putInt("chargingAnimIndex", 12).commit();
        pastDebounce();
        edit().putInt("waveColor", Color.CYAN).putInt("waveColor2", Color.MAGENTA).commit();
        // The redraw cancels the last wave's endless animators rather than leaving them running.
        assertEquals(1, AnimationHandler.getAnimationCount());
        idle();
        WaveView wave = (WaveView) view(R.id.wave);
        assertEquals(View.VISIBLE, wave.getVisibility());
        // Half full, the front wave's trough a quarter along lies a quarter of the height under the wave behind.
        wave.setWaterLevelRatio(0.5f);
        wave.setAmplitudeRatio(0.25f);
        wave.setWaveShiftRatio(0);
        Bitmap picture = draw(wave);
        // On a 40-pixel-high wave, row 25 (five eighths down) still shows the back colour and the
        // bottom row shows the front colour.
        assertEquals(Color.MAGENTA, picture.getPixel(wave.getWidth() / 4, wave.getHeight() * 5 / 8));
        assertEquals(Color.CYAN, picture.getPixel(wave.getWidth() / 4, wave.getHeight() - 1));
        assertEquals(View.GONE, view(R.id.imgBatteryBar).getVisibility());
        assertEquals(View.GONE, view(R.id.imgEmptyBar).getVisibility());

        pastDebounce();
        edit().putInt("chargingAnimIndex", 13).commit();
        assertEquals(View.GONE, view(R.id.viewAnimContainer).getVisibility());
        assertEquals(View.GONE, view(R.id.wave).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgBatteryBar).getVisibility());
        assertNull(view(R.id.imgBatteryBar).getAnimation());
    }

    @Test
    public void broadcastsRedrawOrHideTheBar() {
        ServiceController<PowerBarService> service = start(30, DISCHARGING, 0);
        pastDebounce();
        battery(80, DISCHARGING, 0);
        idle();
        // The battery broadcast alone redraws the fill: 30 to 80 on a 1080-pixel screen takes it
        // from 324 to 864 pixels.
        assertEquals(screenWidth() * 80 / 100, params(R.id.imgBatteryBar).width);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off removes the window completely, and screen on adds it back.
        assertEquals(0, shownOverlays().size());
        pastDebounce();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        View before = bar();

        pastDebounce();
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        // A configuration change builds a new window, so the view differs from the one shown
        // before.
        assertNotSame(before, bar());
        // Each redraw, and a second start, replaces the window rather than adding one.
        service.startCommand(0, 2);
        idle();
        // Counted with overlays() rather than shownOverlays(), so a stale window left behind would
        // fail here too.
        assertEquals(1, overlays().size());
    }

    @Test
    public void destroyedWhileEnabledTheReceiverStartsItAgain() {
        // Destroying the service removes its window; because the bar is still enabled, a new start
        // request follows, which runStartedService then checks and runs.
        start(30, DISCHARGING, 0).destroy();
        idle();
        assertEquals(0, overlays().size());
        runStartedService();
        assertEquals(1, shownOverlays().size());
    }

    @Test
    public void switchedOffItsWindowGoesAndOnAgainOneWindowShows() {
        edit().putBoolean("isAppBarEnable", true).putInt("chargingAnimIndex", 12).commit();
        ServiceController<PowerBarService> first = start(30, CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        pastDebounce();
        edit().putInt("waveColor", Color.CYAN).commit();
        View shown = bar();
        pastDebounce();
        // Switching the bar off removes the window, cancels the wave's animators and asks for the
        // service to stop.
        settings.findViewById(R.id.imgAppToggle).performClick();
        assertEquals(0, shownOverlays().size());
        assertFalse(overlays().contains(shown));
        assertEquals(0, AnimationHandler.getAnimationCount());
        assertNotNull(shadowOf(app()).getNextStoppedService());
        first.destroy();
        idle();
        // Once the bar is off, destroying the service makes no new start request.
        assertNull(lastStartedService());

        pastDebounce();
        // A second click turns the bar back on and requests a fresh start, which again yields
        // exactly one shown window.
        settings.findViewById(R.id.imgAppToggle).performClick();
        runStartedService();
        assertEquals(1, shownOverlays().size());
    }
}
