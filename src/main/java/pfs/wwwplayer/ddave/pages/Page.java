/*
 * Contract WebActivity uses to get a page's URL, script strings, link handling and omnibox
 * visibility.
 */
package pfs.wwwplayer.ddave.pages;

import android.content.Context;

import pfs.wwwplayer.ddave.WebActivity;

public interface Page {
    String getUrl();

    String getString(Context context, String key);

    boolean handleNavigation(WebActivity activity, String url);

    boolean showsOmnibox();
}
