/*
 * Page for the dos.zone game page where the user obtains the data bundle. It intercepts every
 * navigation and accepts only one expected bundle URL.
 */
package pfs.wwwplayer.ddave.pages;

import android.content.Context;

import pfs.wwwplayer.ddave.R;
import pfs.wwwplayer.ddave.WebActivity;

public class DefaultPage implements Page {
    @Override
    public String getUrl() {
        return "https://dos.zone/dangerous-dave-in-the-haunted-mansion-1991/?datafiles=true";
    }

    @Override
    public String getString(Context context, String key) {
        return "";
    }

    @Override
    public boolean handleNavigation(WebActivity activity, String url) {
        Page page;
        String doszoneUrl = "https://dos.zone/en/my/https%3A%2F%2Fdoszone-uploads.s3.dualstack.eu-central-1.amazonaws.com%2Foriginal%2F2X%2F6%2F6a2bfa87c031c2a11ab212758a5d914f7c112eeb.jsdos";
        // On a match, the URL is saved under "url" so later launches open LocalPage directly from
        // WebActivity.onCreate. Any other URL shows the wrong-data ErrorPage. Either way it
        // returns true, so the WebView never loads the link itself.
        if (doszoneUrl.equals(url)) {
            activity.setLanguage("en");
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("url", url).apply();
            page = new LocalPage();
        } else {
            page = new ErrorPage(activity.getResources().getString(R.string.wrong_data_title), activity.getResources().getString(R.string.wrong_data));
        }
        activity.showPage(page);
        return true;
    }

    @Override
    public boolean showsOmnibox() {
        return true;
    }
}
