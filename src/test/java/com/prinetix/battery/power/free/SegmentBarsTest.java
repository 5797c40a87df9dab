/*
 * Checks the SegmentBars builders against the stored and default segment amounts and colours. With
 * nothing stored, the five segments cover 10, 10, 30, 30 and 20, as the level 100 case shows. The
 * percent builder splits the bar among the segments needed to reach a level. The full-bar builder
 * picks one colour by level. Drawing paints each segment's share left to right.
 */
package com.prinetix.battery.power.free;

import static com.prinetix.battery.power.free.Host.progresses;
import static org.junit.Assert.*;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SegmentBarsTest {
    private Resources res;
    private int[] defaults;

    @Before
    public void colours() {
        res = RuntimeEnvironment.getApplication().getResources();
        // Indexed by segment, so defaults[i] is the colour segment i + 1 has when nothing is
        // stored.
        defaults = new int[] { res.getColor(R.color.colorSeg1Default), res.getColor(R.color.colorSeg2Default),
                res.getColor(R.color.colorSeg3Default), res.getColor(R.color.colorSeg4Default),
                res.getColor(R.color.colorSeg5Default) };
    }

    @Test
    public void buildSegmentsTakesTheStoredAmountsAndColours() {
        // Only segment 2's amount and segment 5's colour are stored; every other value falls back
        // to its default.
        MyApplication.preferences.edit().putInt("segment2Progress", 45).putInt("segment5Color", Color.BLUE).commit();
        SegmentGroup group = SegmentBars.buildSegments(res);
        assertArrayEquals(new int[] { 10, 45, 30, 30, 20 }, progresses(group));
        assertEquals(defaults[0], group.segments.get(0).color);
        assertEquals(Color.BLUE, group.segments.get(4).color);
    }

    @Test
    public void percentSegmentsShareTheCapacityUpToTheSegmentThatReachesIt() {
        // Level 50 is reached inside the third segment (10 + 10 + 30), so the shares are 10/50,
        // 10/50 and 30/50; at 30 the third segment is cut to 10, giving three equal truncated
        // thirds; at 10 or 0 a single segment takes the whole bar.
        assertArrayEquals(new int[] { 20, 20, 60 }, progresses(SegmentBars.buildPercentSegments(res, 50)));
        assertArrayEquals(new int[] { 33, 33, 33 }, progresses(SegmentBars.buildPercentSegments(res, 30)));
        assertArrayEquals(new int[] { 100 }, progresses(SegmentBars.buildPercentSegments(res, 10)));
        assertArrayEquals(new int[] { 100 }, progresses(SegmentBars.buildPercentSegments(res, 0)));
        assertArrayEquals(new int[] { 10, 10, 30, 30, 20 }, progresses(SegmentBars.buildPercentSegments(res, 100)));
        assertEquals(defaults[2], SegmentBars.buildPercentSegments(res, 50).segments.get(2).color);
    }

    @Test
    public void fullBarTakesTheColourOfTheSegmentTheLevelIsIn() {
        assertEquals(defaults[2], SegmentBars.buildSegmentsUpTo(res, 25).segments.get(0).color);
        // A level at a segment's upper edge belongs to the next segment: 10 ends the first, so it
        // takes the second colour, and 100 stays with the last.
        assertEquals(defaults[1], SegmentBars.buildSegmentsUpTo(res, 10).segments.get(0).color);
        assertEquals(defaults[4], SegmentBars.buildSegmentsUpTo(res, 99).segments.get(0).color);
        SegmentGroup full = SegmentBars.buildSegmentsUpTo(res, 100);
        assertEquals(1, full.segments.size());
        assertEquals(100, full.segments.get(0).progress);
        assertEquals(defaults[4], full.segments.get(0).color);
    }

    @Test
    public void groupPaintsEachSegmentItsShareFromTheLeft() {
        SegmentGroup group = SegmentBars.buildPercentSegments(res, 50);
        // A 100-pixel-wide bitmap makes each percentage share a pixel count: 0 to 19, 20 to 39,
        // then 40 to 99.
        Bitmap bitmap = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
        group.setBounds(0, 0, 100, 4);
        group.draw(new Canvas(bitmap));
        assertEquals(defaults[0], bitmap.getPixel(10, 2));
        assertEquals(defaults[1], bitmap.getPixel(30, 2));
        assertEquals(defaults[2], bitmap.getPixel(41, 2));
        assertEquals(defaults[2], bitmap.getPixel(99, 2));
    }
}
