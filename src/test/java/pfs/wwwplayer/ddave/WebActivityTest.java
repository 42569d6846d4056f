/*
 * Robolectric tests that drive WebActivity through its WebView shadow. Each test starts the
 * activity with launch(), then feeds URLs and messages to the activity's WebViewClient, its
 * WebChromeClient and the script interface registered as "native". It then checks loaded URLs,
 * dialogs, views, log lines and started intents. The helpers share the controller, activity and
 * webView fields, which launch() replaces, so every test calls launch() before anything else.
 * Stored preferences outlive a launch within one test, which is how saved data and launch counts
 * carry over.
 */
package pfs.wwwplayer.ddave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String DEFAULT_URL = "https://dos.zone/dangerous-dave-in-the-haunted-mansion-1991/?datafiles=true";
    /**
     * Navigating here counts as picking the data bundle: the tests expect the client to intercept
     * it and load LOCAL_URL instead.
     */
    private static final String DATA_URL = "https://dos.zone/en/my/https%3A%2F%2Fdoszone-uploads.s3.dualstack.eu-central-1.amazonaws.com%2Foriginal%2F2X%2F6%2F6a2bfa87c031c2a11ab212758a5d914f7c112eeb.jsdos";
    private static final String LOCAL_URL = "file:///android_asset/index.html";
    private static final String ERROR_URL = "file:///android_asset/red-page.html";

    /**
     * These three fields point at the most recent launch only; earlier activities are dropped
     * without being destroyed.
     */
    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView webView;

    /**
     * Builds the activity from the package's own launch intent, as a home-screen start would, and
     * setup() runs it to the resumed state; calling it again in the same test gives a second
     * launch with the stored state kept.
     */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    /**
     * Calls the client as the WebView would for a link; true means the client handled the URL
     * itself instead of letting the WebView load it.
     */
    private boolean navigate(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private WebActivity.JsBridge bridge() {
        return (WebActivity.JsBridge) shadowOf(webView).getJavascriptInterface("native");
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /**
     * Idling the main looper lets work posted by the button, such as dismissal or finish, run
     * before the caller asserts.
     */
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstLaunchShowsDefaultPageAndDataNotFoundDialog() {
        launch();
        assertEquals(DEFAULT_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.omnibox.getVisibility());
        // Masks the flags so that only the immersive-sticky and fullscreen bits are compared and
        // any other bits set are ignored.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.data_not_found), shadowOf(dialog).getTitle().toString());

        // Positive keeps the activity running; negative and cancel each get a fresh launch, since
        // both are expected to finish it.
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        launch();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void omniboxShowsAddressCopiesItAndRefreshes() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        TextView text = activity.findViewById(R.id.omnibox_text);
        // The label drops the scheme for both https and http, so either address shows as host plus
        // path.
        client.doUpdateVisitedHistory(webView, "https://dos.zone/a", false);
        assertEquals("dos.zone/a", text.getText().toString());
        client.doUpdateVisitedHistory(webView, "http://dos.zone/b", false);
        assertEquals("dos.zone/b", text.getText().toString());

        activity.findViewById(R.id.omnibox_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected clip is the full DEFAULT_URL, not the shortened label "dos.zone/b", because
        // the history callbacks above changed only the label.
        assertEquals(DEFAULT_URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copied), ShadowToast.getTextOfLatestToast());

        // Refresh starts GONE and appears after three seconds of looper time; a click reloads once
        // and makes it INVISIBLE, keeping its layout space, until another three seconds pass.
        View refresh = activity.findViewById(R.id.omnibox_refresh);
        assertEquals(View.GONE, refresh.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.INVISIBLE, refresh.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, refresh.getVisibility());
    }

    @Test
    public void dataBundleIsSavedAndPlayedFromLocalPage() {
        launch();
        // Returning true shows the data URL was swallowed; the local page is loaded in landscape
        // with the omnibox gone.
        assertTrue(navigate(DATA_URL));
        assertEquals(LOCAL_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.omnibox.getVisibility());
        assertEquals("title", bridge().getString("title"));

        // The relaunch must open the local page directly and show no new dialog, so the dialog
        // count from before is compared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(LOCAL_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wrongDataShowsErrorPageThatLeadsBack() {
        launch();
        // Any other dos.zone URL is rejected as wrong data: the error page loads, and the bridge
        // supplies its title, subtitle and link text.
        assertTrue(navigate("https://dos.zone/other"));
        assertEquals(ERROR_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.omnibox.getVisibility());
        assertEquals(string(R.string.wrong_data_title), bridge().getString("title"));
        assertEquals(string(R.string.wrong_data), bridge().getString("subtitle"));
        assertEquals(string(R.string.googleit), bridge().getString("href"));

        // Following the error page's link goes back to DEFAULT_URL rather than leaving the app.
        assertTrue(navigate(string(R.string.googleit)));
        assertEquals(DEFAULT_URL, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Launches up to eight times and returns the number of the first launch that added a dialog,
     * checking that it is the rate-us one; 0 means none of the eight did. A return of 4 means
     * launches 1 to 3 showed nothing new.
     */
    private int launchesUntilRateDialog() {
        for (int launches = 1; launches <= 8; launches++) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            launch();
            if (ShadowDialog.getShownDialogs().size() > dialogs) {
                assertEquals(string(R.string.rateus_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
                return launches;
            }
        }
        return 0;
    }

    @Test
    public void rateDialogShowsOnFourthLaunchAndLaterOrCancelRemindsSevenLaunchesOn() {
        // Saving the data bundle first stops the data-not-found dialog; otherwise that dialog
        // would be counted and its title check would fail.
        launch();
        navigate(DATA_URL);
        assertEquals(4, launchesUntilRateDialog());
        // Both neutral and cancel postpone the dialog: it comes back on the seventh launch after.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(7, launchesUntilRateDialog());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(7, launchesUntilRateDialog());
    }

    @Test
    public void rateNowOpensPlayStoreAndNeverStopsTheDialog() {
        launch();
        navigate(DATA_URL);
        launchesUntilRateDialog();
        // Rating now opens the store page by ACTION_VIEW, and after that no rate dialog appears in
        // eight launches.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=pfs.wwwplayer.ddave", store.getDataString());
        assertEquals(0, launchesUntilRateDialog());

        // Wipes the stored counters but keeps the saved data URL, so the rate dialog can come back
        // and the negative button can be tested on its own.
        activity.getPreferences(0).edit().clear().putString("url", DATA_URL).apply();
        launchesUntilRateDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, launchesUntilRateDialog());
    }

    @Test
    public void bridgeAnswersLogsShowsErrorsKeyboardAndFinishes() {
        launch();
        // "en" comes from Robolectric's default locale; "title" is empty because no error or data
        // page has set it yet.
        assertEquals("en", bridge().lang());
        assertEquals("pfs.wwwplayer.ddave", bridge().getPackageName());
        assertEquals("", bridge().getString("title"));
        bridge().log("hello");
        // The three console forms each have their own log format under the tag WwwPlayer: "log:"
        // or "err:" plus line for the new form, and "-- From line N of file" for the old
        // three-argument form.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("info", "page.js", 3, ConsoleMessage.MessageLevel.LOG));
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("bad", "page.js", 5, ConsoleMessage.MessageLevel.ERROR));
        shadowOf(webView).getWebChromeClient().onConsoleMessage("old", 7, "page.js");
        // Neither console errors nor bridge logging move the WebView away from the default page.
        assertEquals(DEFAULT_URL, shadowOf(webView).getLastLoadedUrl());
        String logs = ShadowLog.getLogsForTag("WwwPlayer").toString();
        assertTrue(logs, logs.contains("log: hello") && logs.contains("log: info line: 3") && logs.contains("err: bad line: 5")
                && logs.contains("log: old -- From line 7 of page.js"));

        // The bridge maps the "webgl not supported" message to the webgl_not_supported text on the
        // error page.
        bridge().error("webgl not supported");
        assertEquals(ERROR_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(string(R.string.error), bridge().getString("title"));
        assertEquals(string(R.string.webgl_not_supported), bridge().getString("subtitle"));

        bridge().showKeyboard();
        // The keyboard is shown after a delay, so the looper is advanced 500 ms before the input
        // manager is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        bridge().finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachThePlayerAndBackGoesHome() {
        launch();
        // The typeof guard makes the call a no-op on pages that never define Module, so resume and
        // pause can run on any page.
        assertEquals("if (typeof Module !== 'undefined') Module._resume()", shadowOf(webView).getLastEvaluatedJavascript());
        controller.pause();
        assertEquals("if (typeof Module !== 'undefined') Module._pause()", shadowOf(webView).getLastEvaluatedJavascript());

        // Back is expected to start the home screen through ACTION_MAIN with CATEGORY_HOME.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
