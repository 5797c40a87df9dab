/*
 * A mutable pair of a width in percent and an ARGB colour, which SegmentGroup paints as one run of
 * the bar.
 */
package com.prinetix.battery.power.free;

/**
 * One coloured part of the bar: its share of the bar in percent and its colour.
 */
public class Segment {
    public int progress;
    public int color;
}
