/*
 * Lists each activity the app's own package declares, except this one, by its label, and starts
 * the one tapped. screens and titles are filled in the same loop, so a row's position picks its
 * ActivityInfo.
 */
package com.lorviDor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: lists the app's screens by their titles and starts the one tapped.
 */
public class HomeActivity extends Activity {
    private final List<ActivityInfo> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Comparing class names leaves this screen out of its own list.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package should always be found, so a failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An explicit intent by class name, taken from the entry at the tapped position.
                startActivity(new Intent().setClassName(HomeActivity.this, screens.get(position).name));
            }
        });
        setContentView(list);
    }
}
