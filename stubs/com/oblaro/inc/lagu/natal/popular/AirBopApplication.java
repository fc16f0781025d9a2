package com.oblaro.inc.lagu.natal.popular;

import android.app.Application;

/**
 * Stand-in for the base Application that a push-notification service hands an app. The service
 * is not part of this build: this class only lets AndromoApplication start, and registers for no
 * notifications.
 */
public class AirBopApplication
  extends Application
{}
