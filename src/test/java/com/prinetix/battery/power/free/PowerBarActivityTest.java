/*
 * Robolectric tests for the settings activity, run with native graphics so that views draw real
 * pixels and the toggle and colour slider can be checked by colour. Each test either grants
 * overlay drawing and opens the screen with its service starts drained, or opens without the
 * grant. In that case the screen shows its permission panel, keeps the bar off and answers its
 * controls by shaking the panel. Settings are read from MyApplication.preferences under the
 * screen's keys, and service starts and stops from the application shadow.
 */
package com.prinetix.battery.power.free;

import static com.prinetix.battery.power.free.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerBarActivityTest {
    private PowerBarActivity activity;

    private SharedPreferences prefs() {
        return MyApplication.preferences;
    }

    private void openEnabled() {
        ShadowSettings.setCanDrawOverlays(true);
        activity = openSettings();
        // Drains any service start made while opening, so later lastStartedService calls see only
        // starts the test caused.
        lastStartedService();
    }

    /** Opens without the permission and lets the shake that follows the opening end. */
    private void openWithoutPermission() {
        activity = openSettings();
        // 5000 ms of looper time lets the opening's shake run out, so panelShakes later sees only
        // a shake caused by the test's own click.
        idleFor(5000);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle lets work posted by the click, such as a dialog or a spinner callback, run before
        // the asserts.
        idle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int progress(int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    private int ovalColor(int id) {
        return ((ShapeDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getPaint().getColor();
    }

    /** On: the knob, white, stands at the right end of the track. */
    private boolean toggleShowsOn() {
        View toggle = activity.findViewById(R.id.imgAppToggle);
        // Reads the pixel one radius in from the right edge at mid-height. SwitchView paints its
        // white knob there when on and grey track when off.
        return draw(toggle).getPixel(toggle.getWidth() - toggle.getHeight() / 2, toggle.getHeight() / 2) == Color.WHITE;
    }

    /** Runs the main thread's tasks one at a time, animation frames among them, until the panel moves. */
    private boolean panelShakes() {
        View panel = activity.findViewById(R.id.viewPermissions);
        // Translation X is zero at rest. The loop stops at the first task that moves the panel, so
        // the check catches the shake while it is under way rather than after it settles. The
        // 500-task limit bounds the wait when no shake comes.
        for (int task = 0; task < 500 && panel.getTranslationX() == 0; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return panel.getTranslationX() != 0;
    }

    private void drag(int id, float fraction) {
        View bar = activity.findViewById(id);
        // Down at 0, then a move to the fraction and an up there. The SeekBar follows the move,
        // and the stored value is read after the up.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction);
    }

    @Test
    public void opensOnTheStoredSettings() {
        // Every setting is given a non-default value, so each assert below shows its key was read.
        // barType 1 checks Bottom, barAlignment 2 checks Right, and chargingAnimIndex 12 shows the
        // wave colour rows instead of the icon row.
        prefs().edit().putInt("barType", 1).putInt("barAlignment", 2).putInt("barThickNess", 3)
                .putInt("barTransparency", 40).putInt("EmptyBarTransparency", 70).putBoolean("isShowEmptyBar", false)
                .putBoolean("isShowBatteryLvl", true).putInt("BatteryTextColor", Color.RED)
                .putInt("BatteryTextPositionIndex", 2).putInt("TEXT_X_MARGIN", 150).putInt("chargingAnimIndex", 12)
                .putInt("segment2Progress", 5).commit();
        openEnabled();
        assertTrue(checked(R.id.radioBottom) && !checked(R.id.radioTop));
        assertTrue(checked(R.id.radioRight) && !checked(R.id.radioLeft));
        assertArrayEquals(new int[] { 3, 40, 70, 150 }, new int[] { progress(R.id.seekbarThickNess),
                progress(R.id.seekbarTransparency), progress(R.id.seekbarTransparencyEmptyBar),
                progress(R.id.seekbarTextXPosition) });
        assertFalse(checked(R.id.chkShowEmptyBar) || shown(R.id.viewTransEmptyBar) || shown(R.id.viewEmptyBarColor));
        assertTrue(checked(R.id.chkShowBatteryLevelText) && shown(R.id.viewTextColor) && shown(R.id.viewTextXPosition));
        assertEquals(Color.RED, ovalColor(R.id.imgBatteryLevelColorPreview));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.ddlTextPosition)).getSelectedItemPosition());
        assertEquals(12, ((Spinner) activity.findViewById(R.id.ddlAnimation)).getSelectedItemPosition());
        assertTrue(shown(R.id.viewWaveColor) && !shown(R.id.viewAnimImage));
        SegmentGroup preview = (SegmentGroup) activity.findViewById(R.id.imgBarSegmentPreview).getBackground();
        assertEquals(5, preview.segments.get(1).progress);
        // The opening itself counts once toward the rating prompt.
        assertEquals(1, prefs().getInt("rate_openings", 0));
    }

    @Test
    public void opensOnTheDefaults() {
        openEnabled();
        assertTrue(checked(R.id.radioTop) && checked(R.id.radioLeft));
        // The defaults are thickness 5, transparency 100, empty bar transparency 50 and text
        // margin 10.
        assertArrayEquals(new int[] { 5, 100, 50, 10 }, new int[] { progress(R.id.seekbarThickNess),
                progress(R.id.seekbarTransparency), progress(R.id.seekbarTransparencyEmptyBar),
                progress(R.id.seekbarTextXPosition) });
        assertTrue(checked(R.id.chkShowEmptyBar) && shown(R.id.viewEmptyBarColor));
        assertFalse(checked(R.id.chkShowBatteryLevelText) || shown(R.id.viewTextColor));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.ddlTextPosition)).getSelectedItemPosition());
        assertTrue(shown(R.id.viewAnimImage) && !shown(R.id.viewWaveColor));
        assertEquals(activity.getColor(R.color.colorAccent), ovalColor(R.id.imgEmptyBarColorPreview));
        assertFalse(toggleShowsOn());
        ImageView icon = activity.findViewById(R.id.imgAnimImagePreview);
        // getCreatedFromResId tells which drawable resource the preview was made from; the default
        // is the first icon.
        assertEquals(R.drawable.icn_anim_1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutThePermissionThePanelAsksForItUntilGranted() {
        // Although the bar is stored as on, a missing permission turns it off and starts no
        // service.
        prefs().edit().putBoolean("isAppBarEnable", true).commit();
        activity = openSettings();
        assertTrue(shown(R.id.viewPermissions));
        assertFalse(prefs().getBoolean("isAppBarEnable", true));
        assertNull(lastStartedService());
        assertTrue(panelShakes());

        Intent request = null;
        // The row and its checkbox both send the same request to the system's overlay permission
        // screen for this package.
        for (int control : new int[] { R.id.viewSystemOverlay, R.id.chkSystemOverlay }) {
            click(control);
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
            assertEquals("package:" + activity.getPackageName(), request.getDataString());
        }
        // Back without granting: the panel stays and its box is cleared.
        shadowOf(activity).receiveResult(request, 0, null);
        assertTrue(shown(R.id.viewPermissions));
        assertFalse(checked(R.id.chkSystemOverlay));
        assertNull(lastStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // -1 is Activity.RESULT_OK and the earlier 0 is RESULT_CANCELED. With the grant now in
        // place, the screen hides the panel, stores the bar as on and starts the service.
        shadowOf(activity).receiveResult(request, -1, null);
        assertFalse(shown(R.id.viewPermissions));
        assertTrue(isBarService(lastStartedService()));
        assertTrue(prefs().getBoolean("isAppBarEnable", false));
        assertTrue(toggleShowsOn());
    }

    @Test
    public void toggleStopsAndRestartsTheService() {
        openEnabled();
        // Turning on records both a stop and a start of the bar service; turning off records only
        // the stop.
        click(R.id.imgAppToggle);
        assertTrue(prefs().getBoolean("isAppBarEnable", false));
        assertTrue(isBarService(shadowOf(app()).getNextStoppedService()));
        assertTrue(isBarService(lastStartedService()));
        assertTrue(toggleShowsOn());

        click(R.id.imgAppToggle);
        assertFalse(prefs().getBoolean("isAppBarEnable", true));
        assertTrue(isBarService(shadowOf(app()).getNextStoppedService()));
        assertNull(lastStartedService());
        assertFalse(toggleShowsOn());
    }

    @Test
    public void toggleWithoutThePermissionShakesAndFlipsBack() {
        openWithoutPermission();
        // performClick without idle leaves the tasks posted by the click unrun, so panelShakes can
        // step through them.
        activity.findViewById(R.id.imgAppToggle).performClick();
        assertTrue(panelShakes());
        assertFalse(toggleShowsOn());
        assertFalse(prefs().getBoolean("isAppBarEnable", true));
        assertNull(lastStartedService());
    }

    @Test
    public void whileTheBarIsOffControlsOnlyShake() {
        openWithoutPermission();
        // Without the permission each control only shakes the panel and its key stays unwritten.
        // The empty bar row still flips its checkbox but stores nothing.
        activity.findViewById(R.id.radioBottom).performClick();
        assertTrue(panelShakes());
        assertFalse(prefs().contains("barType"));
        drag(R.id.seekbarThickNess, 0.5f);
        assertFalse(prefs().contains("barThickNess"));
        click(R.id.viewShowEmptyBar);
        assertTrue(checked(R.id.chkShowEmptyBar));
        assertFalse(prefs().contains("isShowEmptyBar"));
    }

    @Test
    public void radiosStorePositionAndAlignmentOneAtATime() {
        openEnabled();
        int[][] groups = { { R.id.radioTop, R.id.radioBottom, R.id.radioFill },
                { R.id.radioLeft, R.id.radioCenter, R.id.radioRight } };
        String[] keys = { "barType", "barAlignment" };
        for (int group = 0; group < 2; group++) {
            // The values run 2, 1, 0, so each click moves away from the current choice and the
            // last one returns to the default 0.
            for (int value : new int[] { 2, 1, 0 }) {
                click(groups[group][value]);
                assertEquals(value, prefs().getInt(keys[group], -1));
                for (int other = 0; other < 3; other++) {
                    // Exactly the clicked radio of its group is checked.
                    assertEquals(other == value, checked(groups[group][other]));
                }
            }
        }
    }

    @Test
    public void minusAndPlusStepWithinTheirBars() {
        prefs().edit().putInt("barThickNess", 0).putInt("barTransparency", 99).putInt("TEXT_X_MARGIN", 299).commit();
        openEnabled();
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The thickness bar runs up to the platform's status bar height in pixels.
        assertEquals(statusBar, ((SeekBar) activity.findViewById(R.id.seekbarThickNess)).getMax());
        int[] clicks = { R.id.imgDecrease, R.id.imgIncrease, R.id.imgIncreaseTrans, R.id.imgIncreaseTrans,
                R.id.imgDecreaseTransEmptyBar, R.id.imgIncreaseTextXPosition, R.id.imgDecreaseTextXPosition };
        String[] keys = { "barThickNess", "barThickNess", "barTransparency", "barTransparency", "EmptyBarTransparency",
                "TEXT_X_MARGIN", "TEXT_X_MARGIN" };
        // Traced: thickness 0 minus stays 0, then plus gives 1. Transparency 99 plus reaches 100,
        // and a second plus stays at 100. The empty bar default 50 minus gives 49. The text margin
        // 299 plus stops at the max 300, then minus stores 297.
        int[] stored = { 0, 1, 100, 100, 49, 300, 297 };
        for (int i = 0; i < clicks.length; i++) {
            click(clicks[i]);
            assertEquals(keys[i], stored[i], prefs().getInt(keys[i], -1));
        }
    }

    @Test
    public void aDragIsStoredOnRelease() {
        // Thickness starts at 0, so the later tap at 0 leaves it where it stands.
        prefs().edit().putInt("barThickNess", 0).commit();
        openEnabled();
        drag(R.id.seekbarTransparency, 0.5f);
        int dragged = progress(R.id.seekbarTransparency);
        // A drag to half the width lands near the middle of the 0..100 bar, and the value stored
        // is exactly the one the bar shows.
        assertTrue(dragged > 30 && dragged < 70);
        assertEquals(dragged, prefs().getInt("barTransparency", -1));
        // A tap that leaves another bar where it stands stores that bar's own value.
        drag(R.id.seekbarThickNess, 0);
        assertEquals(0, prefs().getInt("barThickNess", -1));
    }

    @Test
    public void emptyBarShowsAndHidesItsRowsByBoxAndByRow() {
        openEnabled();
        // Both the checkbox and its whole row flip the setting, and the two dependent rows follow
        // it.
        click(R.id.chkShowEmptyBar);
        assertFalse(prefs().getBoolean("isShowEmptyBar", true));
        assertFalse(shown(R.id.viewTransEmptyBar) || shown(R.id.viewEmptyBarColor));
        click(R.id.viewShowEmptyBar);
        assertTrue(prefs().getBoolean("isShowEmptyBar", false) && checked(R.id.chkShowEmptyBar));
        assertTrue(shown(R.id.viewTransEmptyBar) && shown(R.id.viewEmptyBarColor));
        click(R.id.viewShowEmptyBar);
        assertFalse(shown(R.id.viewTransEmptyBar) || shown(R.id.viewEmptyBarColor));
    }

    @Test
    public void levelTextShowsAndHidesItsRowsAndStoresItsPosition() {
        openEnabled();
        click(R.id.viewShowBatteryLevelText);
        assertTrue(prefs().getBoolean("isShowBatteryLvl", false));
        assertTrue(shown(R.id.viewTextColor) && shown(R.id.viewTextPosition) && shown(R.id.viewTextXPosition));
        click(R.id.chkShowBatteryLevelText);
        assertFalse(prefs().getBoolean("isShowBatteryLvl", true));
        assertFalse(shown(R.id.viewTextColor) || shown(R.id.viewTextPosition) || shown(R.id.viewTextXPosition));
        // Index 0 is Left, while the default index is 1.
        assertEquals("Left", ((Spinner) activity.findViewById(R.id.ddlTextPosition)).getItemAtPosition(0));
        select(R.id.ddlTextPosition, 0);
        assertEquals(0, prefs().getInt("BatteryTextPositionIndex", -1));
        assertEquals(300, ((SeekBar) activity.findViewById(R.id.seekbarTextXPosition)).getMax());
    }

    @Test
    public void animationSpinnerShowsTheRowsOfItsKind() {
        openEnabled();
        // There are 14 animation entries. Entry 12 shows the two wave colour rows, entries 9, 11
        // and 13 show no colour rows, and entry 10 shows the icon row and its colour row.
        assertEquals(14, ((Spinner) activity.findViewById(R.id.ddlAnimation)).getCount());
        select(R.id.ddlAnimation, 12);
        assertEquals(12, prefs().getInt("chargingAnimIndex", -1));
        assertTrue(shown(R.id.viewWaveColor) && shown(R.id.viewWaveColor2));
        assertFalse(shown(R.id.viewAnimImage) || shown(R.id.viewAnimImageColor));
        for (int none : new int[] { 9, 11, 13 }) {
            select(R.id.ddlAnimation, none);
            assertFalse(shown(R.id.viewWaveColor) || shown(R.id.viewWaveColor2));
            assertFalse(shown(R.id.viewAnimImage) || shown(R.id.viewAnimImageColor));
        }
        select(R.id.ddlAnimation, 10);
        assertTrue(shown(R.id.viewAnimImage) && shown(R.id.viewAnimImageColor) && !shown(R.id.viewWaveColor));
    }

    @Test
    public void iconGridPickStoresTheIndexAndTheColourTintsIt() {
        openEnabled();
        click(R.id.viewAnimImage);
        AlertDialog dialog = latestDialog();
        GridView grid = (GridView) shadowOf(dialog).getView();
        // Of the 20 icons, clicking position 5 stores index 5 and shows icn_anim_6, one above the
        // index, as index 0 shows icn_anim_1. The pick also closes the dialog.
        assertEquals(20, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        assertEquals(5, prefs().getInt("AnimImageIndex", -1));
        ImageView preview = activity.findViewById(R.id.imgAnimImagePreview);
        assertEquals(R.drawable.icn_anim_6, shadowOf(preview.getDrawable()).getCreatedFromResId());
        assertFalse(dialog.isShowing());

        click(R.id.viewAnimImageColor);
        pickColor(0);
        assertEquals(Color.BLACK, prefs().getInt("AnimImageColor", 0));
        assertEquals(Color.BLACK, ovalColor(R.id.imgAnimImgColorPreview));
        // The picked colour tints the icon preview with MULTIPLY; the assert compares the filter
        // by its colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY), preview.getColorFilter());
    }

    @Test
    public void colourRowsStoreThePickedColour() {
        openEnabled();
        // The empty bar colour row is its preview view itself. pickColor(1) touches the right end
        // of the slider, which is white.
        int[] rows = { R.id.viewWaveColor, R.id.viewWaveColor2, R.id.imgEmptyBarColorPreview };
        int[] previews = { R.id.imgWaveColorPreview, R.id.imgWaveColorPreview2, R.id.imgEmptyBarColorPreview };
        String[] keys = { "waveColor", "waveColor2", "EmptyBarColor" };
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            pickColor(1);
            assertEquals(Color.WHITE, prefs().getInt(keys[i], 0));
            assertEquals(Color.WHITE, ovalColor(previews[i]));
        }
        // The colour stored is the one the slider shows under the finger.
        click(R.id.viewTextColor);
        View slider = latestDialog().findViewById(R.id.colorSlider);
        // Reads the rendered pixel at 30% of the width, then picks at the same point. The
        // tolerance of 3 per channel covers rounding between the shader's gradient and colorAt's
        // blend.
        int under = draw(slider).getPixel(slider.getWidth() * 3 / 10, slider.getHeight() / 2);
        pickColor(0.3f);
        int picked = prefs().getInt("BatteryTextColor", 0);
        assertEquals(Color.red(under), Color.red(picked), 3);
        assertEquals(Color.green(under), Color.green(picked), 3);
        assertEquals(Color.blue(under), Color.blue(picked), 3);
    }

    @Test
    public void pickerOpensOnTheCurrentColourAndOkWithoutAMoveKeepsIt() {
        prefs().edit().putInt("waveColor", Color.BLUE).putInt("EmptyBarColor", 0xFF123456).commit();
        openEnabled();
        click(R.id.viewWaveColor);
        View slider = latestDialog().findViewById(R.id.colorSlider);
        Bitmap picture = draw(slider);
        // This is the top edge of the thumb ring: centred at half the height, with a radius of a
        // third of it. Blue is index 5 of the 8 strip colours, so setColor puts the ring near 5/7
        // of the width, and none is drawn at 1/7.
        int ringTop = slider.getHeight() / 2 - slider.getHeight() / 3;
        assertEquals(Color.DKGRAY, picture.getPixel(slider.getWidth() * 5 / 7, ringTop));
        assertNotEquals(Color.DKGRAY, picture.getPixel(slider.getWidth() / 7, ringTop));

        click(R.id.viewEmptyBarColor);
        // OK with no touch keeps the stored colour unchanged, not the nearest strip colour the
        // thumb was placed on.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xFF123456, prefs().getInt("EmptyBarColor", 0));
    }

    @Test
    public void colourSegmentsRowOpensTheScreenAndThePreviewFollowsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<PowerBarActivity> screen = Robolectric.buildActivity(PowerBarActivity.class).setup();
        activity = screen.get();
        click(R.id.viewColorSegment);
        assertEquals(ColorSegmentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        prefs().edit().putInt("segment1Progress", 25).putInt("segment1Color", Color.BLUE).commit();
        // Stopping and restarting the activity makes the preview rebuild from the newly stored
        // segment 1 values.
        screen.pause().stop().restart().start().resume();
        SegmentGroup preview = (SegmentGroup) activity.findViewById(R.id.imgBarSegmentPreview).getBackground();
        assertEquals(25, preview.segments.get(0).progress);
        assertEquals(Color.BLUE, preview.segments.get(0).color);
    }

    @Test
    public void ratingPromptAsksFromTheThirdOpeningUntilNever() {
        // openEnabled is the first opening and the next openSettings the second, with no dialog
        // yet. The third opening shows the prompt, and after Never a fourth adds none.
        openEnabled();
        openSettings();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        openSettings();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        openSettings();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
