/*
 * Each show call dismisses the current dialog before creating the next one. dismissProgressDialog
 * nulls the field, so calling it again does nothing.
 */
package de.lannedor.skate.spots.ui.views;

import android.app.Activity;
import android.app.ProgressDialog;

import de.lannedor.skate.spots.R;

/**
 * Holds the one progress dialog shown at a time; showing another replaces it.
 */
public class ProgessUtils {

    private static ProgressDialog sProgressDialog;

    public static void showDownloadingSpotInformation(Activity activity) {
        show(activity, R.string.progress_downloading_spot);
    }

    public static void showUploadSpotProgress(Activity activity) {
        show(activity, R.string.progress_uploading_spot);
    }

    public static void dismissProgressDialog() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    private static void show(Activity activity, int messageId) {
        dismissProgressDialog();
        // The dialog is indeterminate and not cancelable, so the user cannot back out of it; the
        // caller must dismiss it when its work ends.
        sProgressDialog = ProgressDialog.show(activity, null, activity.getString(messageId),
                true, false);
    }
}
