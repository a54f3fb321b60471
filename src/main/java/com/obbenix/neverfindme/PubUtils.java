/*
 * Dismisses the shared progress dialog if it is showing, and drops the reference either way, so a
 * second call does nothing.
 */
package com.obbenix.neverfindme;

import android.app.ProgressDialog;

public class PubUtils {
    private static ProgressDialog progressDialog;

    public static void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
