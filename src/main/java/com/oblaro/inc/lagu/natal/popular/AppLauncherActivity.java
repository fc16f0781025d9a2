/*
 * Builds the launcher list once in onCreate and keeps the class-name array in a field, so
 * onItemClick can turn a row position back into a class name; titles and classes share indices, so
 * row i starts screenClasses[i].
 */
package com.oblaro.inc.lagu.natal.popular;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes under their manifest
 * titles and opens the one tapped.
 */
public class AppLauncherActivity extends ActionBarListDashboardActivity {

    private String[] screenClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenClasses = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < screenClasses.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screenClasses[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class the package manager can't resolve is listed under its raw class name, so
                // every array entry still gets a row and positions stay aligned.
                titles[i] = screenClasses[i];
            }
        }

        // Looked up after super.onCreate, by which point the dashboard_list layout from
        // setContentView must already be in place.
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
