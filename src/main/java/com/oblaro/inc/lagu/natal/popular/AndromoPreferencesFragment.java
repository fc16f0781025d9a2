/*
 * Preference fragment whose onCreatePreferences is empty, so it adds no preferences of its own.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
  extends PreferenceFragmentCompat
{
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
