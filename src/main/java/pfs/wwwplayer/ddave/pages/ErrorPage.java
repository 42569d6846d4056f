/*
 * Page that loads the bundled red-page.html and gives its script a title and subtitle through
 * getString. Any navigation from it returns to DefaultPage. MessageErrorPage takes its title from
 * a resource through WebApplication's static context, so it can only be built after the
 * application's onCreate.
 */
package pfs.wwwplayer.ddave.pages;

import android.content.Context;

import pfs.wwwplayer.ddave.R;
import pfs.wwwplayer.ddave.WebActivity;
import pfs.wwwplayer.ddave.WebApplication;

public class ErrorPage implements Page {
    private final String title;
    private final String subtitle;

    public ErrorPage(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public String getUrl() {
        return "file:///android_asset/red-page.html";
    }

    @Override
    public String getString(Context context, String key) {
        if (key.equals("title")) return title;
        if (key.equals("subtitle")) return subtitle;
        // The "href" key answers with the googleit string resource, and any other unknown key
        // yields "".
        if (key.equals("href")) return context.getString(R.string.googleit);
        return "";
    }

    @Override
    public boolean handleNavigation(WebActivity activity, String url) {
        activity.showPage(new DefaultPage());
        return true;
    }

    @Override
    public boolean showsOmnibox() {
        return false;
    }

    public static class MessageErrorPage extends ErrorPage {
        public MessageErrorPage(String message) {
            super(WebApplication.getAppContext().getString(R.string.error), message);
        }
    }
}
