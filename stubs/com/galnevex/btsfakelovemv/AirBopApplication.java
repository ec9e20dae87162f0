package com.galnevex.btsfakelovemv;

import android.app.Application;

/**
 * Stand-in for the push-service SDK's base Application class. The real SDK registers the device
 * for push messages; this stand-in registers nothing and adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
