/*
 * Shows an alert dialog with a title, a message and an OK button whose null listener just
 * dismisses it.
 */
package com.weltera.player;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Helpers that the screens share.
 */
public class Util {

    /**
     * Keeps nothing from the context.
     */
    public Util(Context context) {
    }

    public void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
