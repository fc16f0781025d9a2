package com.oblaro.inc.lagu.natal.popular;

/**
 * Start-up step AndromoApplication runs between creating the manager and the registry. Both are
 * created by their holders, so there is nothing left to set up; a second call does nothing either.
 */
public final class AppInitializer
{
  private AppInitializer() {}

  public static void initialize() {}
}
