/*
 * Turns five user-set battery segments, each an amount and a colour read from
 * MyApplication.preferences with the static defaults and resource colours as fallbacks, into a
 * SegmentGroup. buildSegments passes the five amounts through unchanged, buildPercentSegments
 * rescales them as percentages of a given capacity and drops any that lie past it, and
 * buildSegmentsUpTo returns one full segment coloured by the range a battery level falls in. Every
 * call rereads the preferences, and all three methods read the same keys, so a stored value
 * affects each of them alike.
 */
package com.prinetix.battery.power.free;

import android.content.res.Resources;

import java.util.ArrayList;

public class SegmentBars {


    /**
     * Fallback amounts used when a segment has no stored value. Together they sum to 100, so with
     * nothing stored the five segments split a 0–100 scale as 10, 10, 30, 30 and 20.
     */
    public static int seg1Default = 10;
    public static int seg2Default = 10;
    public static int seg3Default = 30;
    public static int seg4Default = 30;
    public static int seg5Default = 20;


    /**
     * Returns all five segments in order, each with its raw stored amount as progress, so nothing
     * is rescaled and the amounts need not sum to 100.
     */
    public static SegmentGroup buildSegments(Resources res) {

        // Each key falls back to its matching default field when that preference has never been
        // written.
        int seg1Progress = MyApplication.preferences.getInt("segment1Progress", seg1Default);
        int seg2Progress = MyApplication.preferences.getInt("segment2Progress", seg2Default);
        int seg3Progress = MyApplication.preferences.getInt("segment3Progress", seg3Default);
        int seg4Progress = MyApplication.preferences.getInt("segment4Progress", seg4Default);
        int seg5Progress = MyApplication.preferences.getInt("segment5Progress", seg5Default);

        ArrayList<Segment> segs = new ArrayList<Segment>();


        Segment s1 = new Segment();
        s1.progress = seg1Progress;
        // The stored colour is an int colour value; without one, the resource colour for this slot
        // is used.
        s1.color = MyApplication.preferences.getInt("segment1Color", res.getColor(R.color.colorSeg1Default));
        segs.add(s1);

        Segment s2 = new Segment();
        s2.progress = seg2Progress;
        s2.color = MyApplication.preferences.getInt("segment2Color", res.getColor(R.color.colorSeg2Default));
        segs.add(s2);

        Segment s3 = new Segment();
        s3.progress = seg3Progress;
        s3.color = MyApplication.preferences.getInt("segment3Color", res.getColor(R.color.colorSeg3Default));
        segs.add(s3);

        Segment s4 = new Segment();
        s4.progress = seg4Progress;
        s4.color = MyApplication.preferences.getInt("segment4Color", res.getColor(R.color.colorSeg4Default));
        segs.add(s4);

        Segment s5 = new Segment();
        s5.progress = seg5Progress;
        s5.color = MyApplication.preferences.getInt("segment5Color", res.getColor(R.color.colorSeg5Default));
        segs.add(s5);

        return new SegmentGroup(segs);
    }


    // Each segment gets its share of the capacity in percent; segments stop at the one that reaches the capacity.
    public static SegmentGroup buildPercentSegments(Resources res, int capacity) {

        // These are the same raw amounts as in buildSegments, but here they are treated as
        // consecutive stretches whose running total is measured against capacity.
        int seg1Progress = MyApplication.preferences.getInt("segment1Progress", seg1Default);
        int seg2Progress = MyApplication.preferences.getInt("segment2Progress", seg2Default);
        int seg3Progress = MyApplication.preferences.getInt("segment3Progress", seg3Default);
        int seg4Progress = MyApplication.preferences.getInt("segment4Progress", seg4Default);
        int seg5Progress = MyApplication.preferences.getInt("segment5Progress", seg5Default);

        ArrayList<Segment> segs = new ArrayList<Segment>();

        Segment s1 = new Segment();
        int newCap;
        int seg1Percent;
        // newCap equals capacity in this branch, so the first segment is capped at 100%. An empty
        // battery (capacity 0) always lands here and gets 100% of its zero-width fill; every later
        // division has a capacity above the first amount.
        if (seg1Progress >= capacity) {
            newCap = seg1Progress - (seg1Progress - capacity);
            seg1Percent = capacity > 0 ? (newCap * 100) / capacity : 100;
        } else {
            // Integer division truncates: with capacity 45 the first amount 10 gives 1000 / 45 =
            // 22, so the percentages of a group can sum to a little under 100.
            seg1Percent = (seg1Progress * 100) / capacity;
        }
        s1.progress = seg1Percent;
        s1.color = MyApplication.preferences.getInt("segment1Color", res.getColor(R.color.colorSeg1Default));
        segs.add(s1);

        if (seg1Progress >= capacity) {
            return new SegmentGroup(segs);
        }

        // progress holds the running total of raw amounts so far; each later step adds the next
        // amount and compares that total with capacity.
        int progress = seg1Progress;

        int newProgress;
        progress += seg2Progress;
        if (progress >= capacity) {
            // When this segment crosses capacity, only its part below capacity counts, which is
            // capacity minus the total before it, rather than the segment's full amount.
            newCap = capacity - (progress - seg2Progress);
            newProgress = (newCap * 100) / capacity;
            seg2Progress = progress + newProgress;
        } else {
            // Below capacity the whole amount is converted, so with capacity 45 the second default
            // amount 10 also gives 22%.
            newProgress = (seg2Progress * 100) / capacity;
            seg2Progress = progress + newProgress;
        }

        Segment s2 = new Segment();
        s2.progress = newProgress;
        s2.color = MyApplication.preferences.getInt("segment2Color", res.getColor(R.color.colorSeg2Default));
        segs.add(s2);

        // Returning as soon as the running total reaches capacity keeps segments that would lie
        // wholly beyond it out of the group.
        if (progress >= capacity) {
            return new SegmentGroup(segs);
        }

        progress += seg3Progress;
        if (progress >= capacity) {
            // Worked with the defaults and capacity 45: the total before this segment is 20 and
            // reaches 50 here, so newCap = 45 - 20 = 25 and the segment gets 2500 / 45 = 55%,
            // giving a three-segment group of 22, 22 and 55.
            newCap = capacity - (progress - seg3Progress);
            newProgress = (newCap * 100) / capacity;
            seg3Progress = progress + newProgress;
        } else {
            newProgress = (seg3Progress * 100) / capacity;
            seg3Progress = progress + newProgress;
        }

        Segment s3 = new Segment();
        s3.progress = newProgress;
        s3.color = MyApplication.preferences.getInt("segment3Color", res.getColor(R.color.colorSeg3Default));
        segs.add(s3);

        if (progress >= capacity) {
            return new SegmentGroup(segs);
        }

        progress += seg4Progress;
        if (progress >= capacity) {
            newCap = capacity - (progress - seg4Progress);
            newProgress = (newCap * 100) / capacity;
            seg4Progress = progress + newProgress;
        } else {
            newProgress = (seg4Progress * 100) / capacity;
            seg4Progress = progress + newProgress;
        }

        Segment s4 = new Segment();
        s4.progress = newProgress;
        s4.color = MyApplication.preferences.getInt("segment4Color", res.getColor(R.color.colorSeg4Default));
        segs.add(s4);

        if (progress >= capacity) {
            return new SegmentGroup(segs);
        }

        // If capacity is above the sum of all five amounts, no step reaches it and all five
        // segments are returned, with the last one uncut.
        progress += seg5Progress;
        if (progress >= capacity) {
            newCap = capacity - (progress - seg5Progress);
            newProgress = (newCap * 100) / capacity;
            seg5Progress = progress + newProgress;
        } else {
            newProgress = (seg5Progress * 100) / capacity;
            seg5Progress = progress + newProgress;
        }

        Segment s5 = new Segment();
        s5.progress = newProgress;
        s5.color = MyApplication.preferences.getInt("segment5Color", res.getColor(R.color.colorSeg5Default));
        segs.add(s5);

        return new SegmentGroup(segs);
    }

    // A single full segment coloured like the segment the battery level falls into.
    public static SegmentGroup buildSegmentsUpTo(Resources res, int battery) {

        // A break inside the switch only leaves the switch, so this flag is what ends the for loop
        // once a segment has matched.
        boolean doBreak = false;

        int seg1Progress = MyApplication.preferences.getInt("segment1Progress", seg1Default);
        int seg2Progress = MyApplication.preferences.getInt("segment2Progress", seg2Default);
        int seg3Progress = MyApplication.preferences.getInt("segment3Progress", seg3Default);
        int seg4Progress = MyApplication.preferences.getInt("segment4Progress", seg4Default);
        int seg5Progress = MyApplication.preferences.getInt("segment5Progress", seg5Default);

        ArrayList<Segment> segs = new ArrayList<Segment>();


        Segment s1 = new Segment();
        // The single segment is always filled completely and only its colour depends on the level;
        // the same object is added to the list at most once.
        s1.progress = 100;
        int currProgress = 0;
        // Running totals are compared with battery using a strict > for the first four ranges, so
        // a level exactly on a boundary belongs to the next segment. With the defaults, a level of
        // 20 fails 10 > 20 and 20 > 20, then passes 50 > 20 and takes the third colour.
        for (int i = 1; i < 6; i++) {
            switch (i) {
                case 1:
                    currProgress += seg1Progress;
                    // A level below the first amount, including 0 or a negative level, matches
                    // here and takes the first colour.
                    if (currProgress > battery) {
                        s1.color = MyApplication.preferences.getInt("segment1Color", res.getColor(R.color.colorSeg1Default));
                        segs.add(s1);
                        doBreak = true;
                    }
                    break;
                case 2:
                    currProgress += seg2Progress;
                    if (currProgress > battery) {
                        s1.color = MyApplication.preferences.getInt("segment2Color", res.getColor(R.color.colorSeg2Default));
                        segs.add(s1);
                        doBreak = true;
                    }
                    break;
                case 3:
                    currProgress += seg3Progress;
                    if (currProgress > battery) {
                        s1.color = MyApplication.preferences.getInt("segment3Color", res.getColor(R.color.colorSeg3Default));
                        segs.add(s1);
                        doBreak = true;
                    }
                    break;
                case 4:
                    currProgress += seg4Progress;
                    if (currProgress > battery) {
                        s1.color = MyApplication.preferences.getInt("segment4Color", res.getColor(R.color.colorSeg4Default));
                        segs.add(s1);
                        doBreak = true;
                    }
                    break;
                case 5:
                    currProgress += seg5Progress;
                    if (currProgress >= battery) {
                        s1.color = MyApplication.preferences.getInt("segment5Color", res.getColor(R.color.colorSeg5Default));
                        segs.add(s1);
                        doBreak = true;
                    }
                    break;
            }
            if (doBreak)
                break;
        }

        // The last segment also takes a level equal to the sum of all five amounts (100 with the
        // defaults, a full battery). Only a level above that sum matches no case and leaves the
        // group empty.
        return new SegmentGroup(segs);
    }
}
