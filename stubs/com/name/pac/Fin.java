/*
 * Stand-in for an outside library that no registry here serves and whose work no file of this app
 * tells: PowerBarActivity.onCreate calls its one member, and this does nothing.
 */
package com.name.pac;

import android.app.Activity;

public class Fin {
    public static void bit(Activity activity) {
    }
}
