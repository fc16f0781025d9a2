package com.oblaro.inc.lagu.natal.popular;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity
  extends AppCompatActivity
{
  protected Toolbar toolbar;
  
  /**
   * Home is the Up arrow enabled in onCreate; it finishes the activity, yet the item still goes to
   * super, whose result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_layout);
    this.toolbar = ((Toolbar)findViewById(R.id.toolbar));
    // Without the toolbar, the action bar comes from the theme if it has one, and may be null.
    if (this.toolbar != null) {
      setSupportActionBar(this.toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      // The title is the about title format filled with the app name.
      actionBar.setTitle(getString(R.string.about_dialog_title, new Object[] { getString(R.string.app_name) }));
    }
    TextView versionView = (TextView)findViewById(R.id.app_version);
    if (versionView != null) {
      // The version name from AppInfo is formatted in, and the result is parsed as HTML so markup
      // in the resource renders.
      versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, new Object[] { AppInfo.getVersionName(this) })));
    }
    TextView developerView = (TextView)findViewById(R.id.app_developer);
    if (developerView != null)
    {
      // The developer name is wrapped in b tags, so Html.fromHtml shows it bold.
      developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, new Object[] { "<b>sample-dev</b>" })));
      // Shown even if the layout hides it by default.
      developerView.setVisibility(View.VISIBLE);
    }
    TextView buildView = (TextView)findViewById(R.id.build_version);
    if (buildView != null) {
      buildView.setText(getString(R.string.about_dialog_build_version, new Object[] { "5.0.9/431" }));
    }
    TextView copyrightView = (TextView)findViewById(R.id.copyright);
    if (copyrightView != null) {
      copyrightView.setText(getString(R.string.about_dialog_copyright, new Object[] { "2017" }));
    }
    // These views are GONE and take no space at all. The separator alone is forced VISIBLE.
    View analyticsNotice = findViewById(R.id.analytics_notice);
    if (analyticsNotice != null) {
      analyticsNotice.setVisibility(View.GONE);
    }
    View separator = findViewById(R.id.about_separator);
    if (separator != null) {
      separator.setVisibility(View.VISIBLE);
    }
    View aboutAndromo = findViewById(R.id.about_andromo);
    if (aboutAndromo != null) {
      aboutAndromo.setVisibility(View.GONE);
    }
    View andromoLogo = findViewById(R.id.andromo_logo);
    if (andromoLogo != null) {
      andromoLogo.setVisibility(View.GONE);
    }
    View andromoBanner = findViewById(R.id.andromo_banner);
    if (andromoBanner != null) {
      andromoBanner.setVisibility(View.GONE);
    }
    TextView customText = (TextView)findViewById(R.id.custom_text);
    if (customText != null) {
      customText.setVisibility(View.GONE);
    }
  }
}
