/*
 * Hosts a full-screen WebView whose content and link handling come from the current Page. onCreate
 * sets up the WebView, exposes JsBridge to scripts as "native", and picks the first page. That is
 * LocalPage if the saved "url" preference matches the expected dos.zone bundle URL; otherwise it
 * is DefaultPage, shown behind a "data not found" dialog. Link clicks go to the current page's
 * handleNavigation, which may call showPage to swap pages, and history updates feed the omnibox
 * text. Lifecycle callbacks reapply immersive mode and pause or resume the script's Module.
 */
package pfs.wwwplayer.ddave;

import app.ui.OmniboxHelper;
import app.ui.RateUs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pfs.wwwplayer.ddave.pages.DefaultPage;
import pfs.wwwplayer.ddave.pages.ErrorPage;
import pfs.wwwplayer.ddave.pages.LocalPage;
import pfs.wwwplayer.ddave.pages.Page;

public class WebActivity extends Activity {
    public View omnibox;
    private WebView webView;
    /**
     * The current page, replaced by showPage and read at call time by the WebViewClient and
     * JsBridge. It stays null until onCreate calls showPage.
     */
    private Page page;
    /**
     * Bound to the main looper, so delayed keyboard requests from JsBridge run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Returned to scripts by JsBridge.lang(); it is set to "en" on each path into LocalPage.
     */
    private String language = "en";

    /**
     * Finish the activity when the exit button is clicked
     */
    private void onExitClicked(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs when the "data not found" dialog is cancelled by back or an outside touch, and closes
     * the activity just like Exit.
     */
    private void onExitCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * Prevent the status and navigation bars from being shown. This also needs to be called after the user
     * has swiped one of them to hide
     */
    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Keeping the screen on is applied on every version, outside the version check above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void showPage(Page page) {
        // The page is stored before loadUrl so that navigation callbacks for the new load reach
        // the new page. Orientation is only ever forced to landscape here and is never reset for
        // other pages.
        this.page = page;
        omnibox.setVisibility(page.showsOmnibox() ? View.VISIBLE : View.GONE);
        webView.loadUrl(page.getUrl());
        if (page instanceof LocalPage) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void setLanguage(String newLang) {
        language = newLang;
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing the activity or going back
        // in WebView history, so the activity and its page stay alive.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyImmersiveMode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyImmersiveMode();
        setContentView(R.layout.activity_www);
        omnibox = findViewById(R.id.omnibox);
        webView = findViewById(R.id.webview);

        OmniboxHelper.UrlListener urlListener = OmniboxHelper.bindOmnibox(omnibox, webView);

        WebView.setWebContentsDebuggingEnabled(true);
        JsBridge jsbridge = new JsBridge();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Scripts reach the bridge as window.native. Only its @JavascriptInterface methods are
        // callable from JavaScript.
        webView.addJavascriptInterface(jsbridge, "native");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                message += " -- From line " + lineNumber + " of " + sourceID;
                jsbridge.log(message);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Error-level messages go to jsbridge.error, so a "webgl not supported" console
                // error switches to the error page. Returning true marks the message as handled.
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    jsbridge.error(cm.message() + " line: " + cm.lineNumber());
                } else {
                    jsbridge.log(cm.message() + " line: " + cm.lineNumber());
                }
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Every history update, reloads included, refreshes the omnibox text through the
                // helper's listener.
                urlListener.onUrlChanged(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Returning true stops the WebView from loading the URL itself. LocalPage returns
                // false so its links load normally, while DefaultPage and ErrorPage return true
                // and swap pages instead.
                return page.handleNavigation(WebActivity.this, urlNewString);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        String doszoneUrl = "https://dos.zone/en/my/https%3A%2F%2Fdoszone-uploads.s3.dualstack.eu-central-1.amazonaws.com%2Foriginal%2F2X%2F6%2F6a2bfa87c031c2a11ab212758a5d914f7c112eeb.jsdos";
        // The saved "url" is written by DefaultPage.handleNavigation only when the expected bundle
        // URL is reached. The default "" never matches, so a first launch always takes the dialog
        // path.
        if (doszoneUrl.equals(getPreferences(MODE_PRIVATE).getString("url", ""))) {
            language = "en";
            showPage(new LocalPage());
            // The rate prompt is only counted on launches that open the local game directly.
            RateUs.maybeShowRateDialog(this);
        } else {
            int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Holo_Dialog;
            new android.app.AlertDialog.Builder(new android.view.ContextThemeWrapper(this, theme))
                    .setTitle(R.string.data_not_found)
                    .setMessage(R.string.requirments)
                    .setNegativeButton(R.string.exit, (dialog, which) -> onExitClicked(dialog, which))
                    .setPositiveButton(R.string.download, (dialog, which) -> dialog.dismiss())
                    .setCancelable(true)
                    .setOnCancelListener(dialog -> onExitCancelled(dialog))
                    .show();
            // Loads behind the dialog whatever the user later chooses.
            showPage(new DefaultPage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // re-apply immersive mode as soon as a new intent is received
        applyImmersiveMode();
    }

    @Override
    protected void onPause() {
        try {
            // The typeof guard skips pages without a Module object, and any exception is ignored
            // so pausing cannot fail. The pause call is made before super.onPause.
            webView.evaluateJavascript("if (typeof Module !== 'undefined') Module._pause()", null);
        } catch (Exception e) {}
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Resume is requested after super.onResume, mirroring the order in onPause.
            webView.evaluateJavascript("if (typeof Module !== 'undefined') Module._resume()", null);
        } catch (Exception e) {}
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    class JsBridge {

        private void showSoftKeyboard() {
            try {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView, 0);
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void error(String str) {
            Log.e("WwwPlayer", "err: " + str);
            // A substring match on the logged text replaces the current page with a
            // MessageErrorPage.
            if (str.contains("webgl not supported")) {
                showPage(new ErrorPage.MessageErrorPage(getResources().getString(R.string.webgl_not_supported)));
            }
        }

        @JavascriptInterface
        public void finish() {
            runOnUiThread(WebActivity.this::finish);
        }

        @JavascriptInterface
        public String getPackageName() {
            return WebActivity.this.getPackageName();
        }

        @JavascriptInterface
        public String getString(String key) {
            // The answer depends on the current page. LocalPage echoes the key, ErrorPage serves
            // "title", "subtitle" and "href", and DefaultPage returns "".
            return page.getString(WebActivity.this, key);
        }

        @JavascriptInterface
        public void hideKeyboard() {
            try {
                // With no focused view there is no window token to hide the keyboard from, so the
                // call is skipped.
                if (getCurrentFocus() == null) return;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Throwable err) {
            }
        }

        @JavascriptInterface
        public String lang() {
            return language;
        }

        @JavascriptInterface
        public void log(String str) {
            Log.i("WwwPlayer", "log: " + str);
        }

        @JavascriptInterface
        public void showKeyboard() {
            // Shows the keyboard half a second later on the main thread; failures inside
            // showSoftKeyboard are ignored.
            handler.postDelayed(() -> showSoftKeyboard(), 500);
        }
    }
}
