package com.oblaro.inc.lagu.natal.popular;

/**
 * The app's one registry instance, created the first time AndromoApplication reads its holder.
 */
public final class AppRegistry
{
  private AppRegistry() {}

  public static final class Holder
  {
    public static final AppRegistry INSTANCE = new AppRegistry();
  }
}
