/*
 * Stores the application context statically at startup so code without a Context, such as
 * MessageErrorPage, can read resources; it is null before onCreate.
 */
package pfs.wwwplayer.ddave;

import android.app.Application;
import android.content.Context;

/**
 * Singleton access to application context
 */

public class WebApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
