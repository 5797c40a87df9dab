/*
 * Robolectric tests for the colour segments screen, reached as a user would reach it. Each test
 * opens the settings activity, clicks its colour segments row, and builds ColorSegmentsActivity
 * from the intent that click started. The helpers read a segment's state from its
 * ScrollableNumberPicker: its layout weight, its middle child's text and its background
 * ColorDrawable. They press plus and minus through the picker's first and third children. Stored
 * values are checked in MyApplication.preferences under segmentNProgress and segmentNColor, and a
 * missing key stands for the default.
 */
package com.prinetix.battery.power.free;

import static com.prinetix.battery.power.free.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prinetix.battery.power.free.widgets.numpicker.ScrollableNumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ColorSegmentsActivityTest {
    /**
     * Segment n's picker is PICKERS[n - 1], so picker, plus, minus and the other helpers take
     * 1-based segment numbers.
     */
    private static final int[] PICKERS = { R.id.imgSeg1, R.id.imgSeg2, R.id.imgSeg3, R.id.imgSeg4, R.id.imgSeg5 };
    private ColorSegmentsActivity activity;

    private SharedPreferences prefs() {
        return MyApplication.preferences;
    }

    /** Opens the screen from the settings screen's colour segments row. */
    private void open() {
        // Opens settings with overlay drawing allowed, the state in which its controls act instead
        // of only shaking the permission panel.
        ShadowSettings.setCanDrawOverlays(true);
        PowerBarActivity settings = openSettings();
        settings.findViewById(R.id.viewColorSegment).performClick();
        // Building the activity from the intent the row started keeps anything the row put into
        // it.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(ColorSegmentsActivity.class, intent).setup().get();
    }

    private ScrollableNumberPicker picker(int segment) {
        return activity.findViewById(PICKERS[segment - 1]);
    }

    private float weight(int segment) {
        return ((LinearLayout.LayoutParams) picker(segment).getLayoutParams()).weight;
    }

    private String shown(int segment) {
        return ((TextView) picker(segment).getChildAt(1)).getText().toString();
    }

    private int color(int segment) {
        return ((ColorDrawable) picker(segment).getBackground()).getColor();
    }

    private void plus(int segment) {
        picker(segment).getChildAt(0).performClick();
    }

    private void minus(int segment) {
        picker(segment).getChildAt(2).performClick();
    }

    private String description() {
        return ((TextView) activity.findViewById(R.id.txtTypeDescription)).getText().toString();
    }

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void opensOnTheDefaults() {
        open();
        // The default split 10, 10, 30, 30, 20 sums to 100, the whole bar. Both the weight and the
        // shown text follow it.
        int[] amounts = { 10, 10, 30, 30, 20 };
        int[] colors = { R.color.colorSeg1Default, R.color.colorSeg2Default, R.color.colorSeg3Default,
                R.color.colorSeg4Default, R.color.colorSeg5Default };
        for (int segment = 1; segment <= 5; segment++) {
            assertEquals(amounts[segment - 1], weight(segment), 0);
            assertEquals(String.valueOf(amounts[segment - 1]), shown(segment));
            assertEquals(activity.getColor(colors[segment - 1]), color(segment));
        }
        assertTrue(checked(R.id.radioSegment) && !checked(R.id.radioFullBar));
        assertEquals(activity.getString(R.string.txt_segtype_desc), description());
    }

    @Test
    public void opensOnTheStoredSegments() {
        // A seg_type of 1 selects the full bar style and 0 the segment style, as
        // styleRadiosStoreTheSegmentType also checks.
        prefs().edit().putInt("seg_type", 1).putInt("segment2Progress", 25).putInt("segment3Progress", 15)
                .putInt("segment4Color", Color.MAGENTA).commit();
        open();
        assertEquals(25, weight(2), 0);
        assertEquals(15, weight(3), 0);
        assertEquals(Color.MAGENTA, color(4));
        assertTrue(checked(R.id.radioFullBar) && !checked(R.id.radioSegment));
        assertEquals(activity.getString(R.string.txt_fullbartype_desc), description());
    }

    @Test
    public void styleRadiosStoreTheSegmentType() {
        open();
        activity.findViewById(R.id.radioFullBar).performClick();
        assertEquals(1, prefs().getInt("seg_type", -1));
        assertFalse(checked(R.id.radioSegment));
        assertEquals(activity.getString(R.string.txt_fullbartype_desc), description());
        activity.findViewById(R.id.radioSegment).performClick();
        assertEquals(0, prefs().getInt("seg_type", -1));
        assertFalse(checked(R.id.radioFullBar));
        assertEquals(activity.getString(R.string.txt_segtype_desc), description());
    }

    @Test
    public void resizingTradesWithTheNextSegment() {
        open();
        // Plus on segment 1 takes one from segment 2, so the total stays 100. The pair 10, 10
        // becomes 11, 9, and both the stored progresses and the layout weights follow.
        plus(1);
        assertEquals(11, prefs().getInt("segment1Progress", 0));
        assertEquals(9, prefs().getInt("segment2Progress", 0));
        assertEquals(11, weight(1), 0);
        assertEquals(9, weight(2), 0);
        assertEquals("9", shown(2));
        // Minus on segment 3 gives its one to segment 4, turning 30, 30 into 29, 31. Segment 5 is
        // untouched and its key is never written.
        minus(3);
        assertEquals(29, prefs().getInt("segment3Progress", 0));
        assertEquals(31, prefs().getInt("segment4Progress", 0));
        assertFalse(prefs().contains("segment5Progress"));
    }

    @Test
    public void resizingNeverLeavesANeighbourBelowFive() {
        // Segment 2 starts at 5, the floor. Plus on segment 1 would leave it at 4, so the click
        // changes neither segment. Minus on segment 2 itself is refused the same way, and segment
        // 1's weight staying 15 shows both clicks were refused.
        prefs().edit().putInt("segment1Progress", 15).putInt("segment2Progress", 5).commit();
        open();
        plus(1);
        assertEquals("15", shown(1));
        assertEquals(15, prefs().getInt("segment1Progress", 0));
        assertEquals(5, prefs().getInt("segment2Progress", 0));
        minus(2);
        assertEquals("5", shown(2));
        assertEquals(15, weight(1), 0);
    }

    @Test
    public void theLastSegmentTradesWithTheFourth() {
        open();
        // Segment 5 has no next segment, so it trades with segment 4: 20, 30 becomes 21, 29. Two
        // minuses from there end at 19, 31, and segment 3 is never written.
        plus(5);
        assertEquals(21, prefs().getInt("segment5Progress", 0));
        assertEquals(29, prefs().getInt("segment4Progress", 0));
        minus(5);
        minus(5);
        assertEquals(19, prefs().getInt("segment5Progress", 0));
        assertEquals(31, prefs().getInt("segment4Progress", 0));
        assertEquals("31", shown(4));
        assertFalse(prefs().contains("segment3Progress"));
    }

    @Test
    public void tappingASegmentPicksItsColour() {
        open();
        // A tap on the picker outside plus and minus goes to its OnClickListener, which opens the
        // colour dialog. pickColor(0) then touches the slider's left end, which is black.
        picker(3).performClick();
        pickColor(0);
        assertEquals(Color.BLACK, prefs().getInt("segment3Color", 0));
        assertEquals(Color.BLACK, color(3));
    }

    @Test
    public void doneStoresItsTimeAndCloses() {
        open();
        activity.findViewById(R.id.btnDone).performClick();
        // Only checks that a positive long was stored under done_reset_clicked.
        assertTrue(prefs().getLong("done_reset_clicked", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetRestoresTheDefaults() {
        // Every segment is moved off its defaults first, so the asserts after Reset show that the
        // keys were removed and the defaults drawn again.
        SharedPreferences.Editor editor = prefs().edit();
        for (int segment = 1; segment <= 5; segment++) {
            editor.putInt("segment" + segment + "Progress", 20).putInt("segment" + segment + "Color", Color.BLUE);
        }
        editor.commit();
        open();
        activity.findViewById(R.id.btnReset).performClick();
        for (int segment = 1; segment <= 5; segment++) {
            assertFalse(prefs().contains("segment" + segment + "Progress"));
            assertFalse(prefs().contains("segment" + segment + "Color"));
        }
        assertTrue(prefs().getLong("done_reset_clicked", 0) > 0);
        assertEquals(10, weight(1), 0);
        assertEquals("30", shown(3));
        assertEquals(activity.getColor(R.color.colorSeg5Default), color(5));
        // Reset, unlike Done, leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ratingPromptOnAboutOneOpeningInThree() {
        // open() made the first settings opening. Each of the 45 builds of this screen is then
        // counted by the dialogs it adds. The range 3..35 requires the prompt neither to stay away
        // nor to come at almost every build.
        open();
        int prompts = 0;
        for (int opening = 0; opening < 45; opening++) {
            int before = ShadowDialog.getShownDialogs().size();
            Robolectric.buildActivity(ColorSegmentsActivity.class).setup();
            prompts += ShadowDialog.getShownDialogs().size() - before;
        }
        assertTrue("prompts: " + prompts, prompts >= 3 && prompts <= 35);

        AlertDialog prompt = latestDialog();
        // Rate opens the store page for this package and stores rate_never. The direct prompt call
        // after it must therefore add no dialog.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.prinetix.battery.power.free"), store.getData());
        int after = ShadowDialog.getShownDialogs().size();
        RatingPrompter.prompt(activity, prefs().edit());
        assertEquals(after, ShadowDialog.getShownDialogs().size());
    }
}
