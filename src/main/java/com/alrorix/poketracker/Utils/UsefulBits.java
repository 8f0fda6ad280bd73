/*
 * Small helpers: showing a Snackbar on a view, and a test for a null or empty string.
 */
package com.alrorix.poketracker.Utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

public class UsefulBits {

    public static void showSimpleSnackbar(Activity activity, View view, String text, int duration) {
        Snackbar.make(view, text, duration).show();
    }

    public static boolean isEmpty(String text) {
        // Whitespace counts as text, so " " gives false.
        return text == null || text.length() == 0;
    }
}
