/*
 * Page for the bundled index.html game, with no omnibox. getString echoes the key back, and
 * handleNavigation returns false so the WebView loads every link itself.
 */
package pfs.wwwplayer.ddave.pages;

import android.content.Context;

import pfs.wwwplayer.ddave.WebActivity;

public class LocalPage implements Page {
    @Override
    public String getUrl() {
        return "file:///android_asset/index.html";
    }

    @Override
    public String getString(Context context, String key) {
        return key;
    }

    @Override
    public boolean handleNavigation(WebActivity activity, String url) {
        return false;
    }

    @Override
    public boolean showsOmnibox() {
        return false;
    }
}
