/*
 * Decides when to ask the user to rate the app and records the answer in the activity's private
 * preferences. maybeShowRateDialog counts its calls and shows the dialog once the count reaches a
 * threshold. The choice either turns prompts off for good (rate now, never) or moves the threshold
 * seven past the current count (later, or cancelling the dialog). Rate now also opens the app's
 * Play Store page.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import pfs.wwwplayer.ddave.R;

public class RateUs {
    private enum RateChoice {
        NEVER,
        REMIND,
        OK,
    }

    /**
     * Open this app's page in the Google Play store
     */
    private static void openPlayStore(Activity c) {
        String appPackageName = c.getPackageName();
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }

    private interface RateResultListener {
        void onRateChoice(RateChoice choice);
    }

    private static void showRateDialog(Activity context, final RateResultListener rateResultListener) {
        // Uses the Material dialog theme on Lollipop and later, and Holo on older versions.
        int theme = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Holo_Dialog;
        new android.app.AlertDialog.Builder(new android.view.ContextThemeWrapper(context, theme))
                .setTitle(R.string.rateus_short)
                .setMessage(R.string.reateus)
                .setNegativeButton(R.string.never, (dialog, which) -> rateResultListener.onRateChoice(RateChoice.NEVER))
                .setNeutralButton(R.string.later, (dialog, which) -> rateResultListener.onRateChoice(RateChoice.REMIND))
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    openPlayStore(context);
                    rateResultListener.onRateChoice(RateChoice.OK);
                })
                .setCancelable(true)
                .setOnCancelListener(dialog -> rateResultListener.onRateChoice(RateChoice.REMIND))
                .show();
    }

    public static void maybeShowRateDialog(Activity webActivity) {
        SharedPreferences prefs = webActivity.getPreferences(Activity.MODE_PRIVATE);
        // Once set by a rate-now or never answer, this flag ends all later counting and prompts.
        if (prefs.getBoolean("rateus.disabled", false))
            return;
        // With empty preferences the count starts at 1 and the threshold at 4. Calls 1 to 3 only
        // count up, and the fourth call shows the dialog.
        int count = prefs.getInt("rateus.count", 1);
        int showCount = prefs.getInt("rateus.showcount", 4);
        // The stored count is raised on every call before the check, including calls that show the
        // dialog.
        prefs.edit().putInt("rateus.count", count + 1).apply();
        if (count >= showCount) {
            showRateDialog(webActivity, (choice) -> {
                SharedPreferences.Editor e;
                switch (choice) {
                    case OK:
                    case NEVER:
                        e = prefs.edit().putBoolean("rateus.disabled", true);
                        break;
                    case REMIND:
                    default:
                        // Example: a "later" answer at count 4 stores 11 as the threshold, so the
                        // next prompt comes on the eleventh call.
                        e = prefs.edit().putInt("rateus.showcount", count + 7);
                        break;
                }
                e.apply();
            });
        }
    }
}
