package com.oblaro.inc.lagu.natal.popular;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: it sets the screen's content view and toolbar, offers up navigation
 * to the parent screen (declared in the manifest) when the parent lists this screen, and adds the
 * About entry to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses look up their views right after this returns, so the content view is set here.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives a palette here, so the screen is told there is no swatch colour (-1) and
        // keeps its theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the About entry after the screen's own items; shown in the toolbar when there is room
     * and aboutAsAction is true, otherwise in the overflow.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction) {
        MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)));
        about.setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Class names of the screens the parent screen lists; none by default. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called once the toolbar colours are known: toolbarColor for the bar, textColor for what is
     * drawn on it, -1 for none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public static class ActivityHelper {

        /**
         * True when the screen's parent lists this screen, so up navigation can return to it.
         * The style name is the theme family the screen is drawn in.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            String[] parentClasses = activity.getParentClassNamesArray();
            return (parentClasses != null) && Arrays.asList(parentClasses).contains(activity.getClass().getName());
        }
    }
}
