/*
 * Application class that sets up multidex before startup, then keeps the resources and application
 * context in static fields and creates the app's singletons in a fixed order.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication
  extends AirBopApplication
{
  private static Resources resources;
  private static Context appContext;
  private RefWatcher appWatcher;
  
  @Override
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Runs here, before onCreate, so classes in secondary dex files can load.
    MultiDex.install(this);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.appWatcher = RefWatcher.DISABLED;
    resources = getResources();
    appContext = getApplicationContext();
    // Reading the holder instances creates the singletons at startup
    AppManager appManager = AppManager.Holder.INSTANCE;
    AppInitializer.initialize();
    AppRegistry appRegistry = AppRegistry.Holder.INSTANCE;
  }
}
