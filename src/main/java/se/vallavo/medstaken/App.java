/*
 * Keeps the Application in a static field from onCreate onward; getAppContext returns null until
 * onCreate has run.
 */
package se.vallavo.medstaken;

import android.app.Application;
import android.content.Context;

/**
 * Gives static access to the application context
 */
public class App extends Application{
    private static Context appContext;
    public static Context getAppContext(){
        return appContext;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        appContext = this;
    }
}
