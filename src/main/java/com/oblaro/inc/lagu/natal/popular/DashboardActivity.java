package com.oblaro.inc.lagu.natal.popular;

/**
 * Base of the screens that list other screens.
 */
public abstract class DashboardActivity
  extends AndromoActivity
{}
