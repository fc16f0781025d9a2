package com.oblaro.inc.lagu.natal.popular;

/**
 * The app's one manager instance, created the first time AndromoApplication reads its holder.
 */
public final class AppManager
{
  private AppManager() {}

  public static final class Holder
  {
    public static final AppManager INSTANCE = new AppManager();
  }
}
