/*
 * Feeds a GridView with one square ImageView per drawable resource id, in array order. getView
 * builds each cell on demand and reuses any recycled view the grid passes back.
 */
package com.prinetix.battery.power.free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The icon grid of the animation-image dialog: one image a resource id, in the order given, so a
 * clicked position is the index into that array.
 */
public class AnimImageAdapter extends BaseAdapter {
    private final Context context;
    private final int[] resIds;

    public AnimImageAdapter(Context context, int[] resIds) {
        this.context = context;
        this.resIds = resIds;
    }

    @Override
    public int getCount() {
        return resIds.length;
    }

    @Override
    public Object getItem(int position) {
        return resIds[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the id of a clicked item equals its index into
        // resIds.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView == null ? new ImageView(context) : (ImageView) convertView;
        // 48 dp in pixels: at density 2.0 each cell is 96 by 96 pixels.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        image.setLayoutParams(new GridView.LayoutParams(size, size));
        image.setImageResource(resIds[position]);
        return image;
    }
}
