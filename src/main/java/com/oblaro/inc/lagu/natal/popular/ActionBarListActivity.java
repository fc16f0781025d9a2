/*
 * Abstract base adding list-item click handling to AndromoActivity; it declares no members itself.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
  extends AndromoActivity
  implements AdapterView.OnItemClickListener
{}
