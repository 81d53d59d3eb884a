package com.renmevia.almuslim;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base, which is not rebuilt here: a
 * plain Application, so the app starts without the push service.
 */
public class AirBopApplication extends Application {
}
