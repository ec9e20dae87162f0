/*
 * Installs MultiDex when the base context attaches. In onCreate it stores the resources and the
 * application context in static fields and initialises AdManager. configureAnalytics starts or
 * stops AnalyticsHelper with that stored context, so it only passes a real context after onCreate
 * has run; before that, appContext is null.
 */
package com.galnevex.btsfakelovemv;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    
    private static Resources resources;
    private static Context appContext;
    
    public static Context getAppContext() {
        return appContext;
    }
    
    static void configureAnalytics(boolean analyticsDisabled) {
        if (analyticsDisabled) {
            AnalyticsHelper.stop();
            return;
        }
        AnalyticsHelper.start(appContext);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AdManager.init(this);
    }
}
