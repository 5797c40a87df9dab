/*
 * Shows a store-rating dialog that is counted off the settings screen's openings. The count and
 * the answer are kept in MyApplication.preferences under rate_openings and rate_never. The
 * one-argument prompt increments and commits the counter, then hands its editor to the
 * two-argument prompt; that one can also be called directly to ask regardless of the count. Rate
 * and Never both set rate_never, after which both entry points return without a dialog. Later
 * stores nothing, so the next qualifying call asks again.
 */
package com.prinetix.battery.power.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app on its store page. Once the user rates it or answers never, no
 * form of prompt asks again.
 */
public class RatingPrompter {

    /**
     * The settings screen asks from this opening on.
     */
    private static final int OPENINGS_BEFORE_PROMPT = 3;

    /**
     * Counts the openings of the settings screen and asks once enough have passed.
     */
    public static void prompt(Activity activity) {
        // A missing key counts as 0, so the first opening stores 1 and the third is the first to
        // reach the threshold.
        int openings = MyApplication.preferences.getInt("rate_openings", 0) + 1;
        SharedPreferences.Editor editor = MyApplication.preferences.edit();
        // commit writes synchronously, so the count is stored before any dialog shows. The same
        // editor is passed on and later receives rate_never.
        editor.putInt("rate_openings", openings).commit();
        if (openings >= OPENINGS_BEFORE_PROMPT) {
            prompt(activity, editor);
        }
    }

    /**
     * Shows the dialog unless the user has rated or answered never; those answers are kept
     * through the given editor.
     */
    public static void prompt(final Activity activity, final SharedPreferences.Editor editor) {
        // Reads preferences, not the editor; this sees the answer because both buttons commit it.
        if (MyApplication.preferences.getBoolean("rate_never", false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Do you like the battery bar? Please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving for the store page, so later openings do not ask
                        // again.
                        editor.putBoolean("rate_never", true).commit();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("rate_never", true).commit();
                    }
                })
                .show();
    }
}
