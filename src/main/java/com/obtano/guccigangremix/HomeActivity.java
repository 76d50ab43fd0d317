/*
 * Shows a launcher list of two audio screen titles and opens the screen whose row is tapped.
 * TITLES and SCREENS are parallel arrays, so a row's position picks both its title and the screen
 * it starts.
 */
package com.obtano.guccigangremix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher screen: lists the audio screens by their titles; a tap opens one.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private static final int[] TITLES = {
            R.string.Audio283562_activity_title,
            R.string.Audio283591_activity_title,
    };
    private static final Class<?>[] SCREENS = {
            Audio283562.class,
            Audio283591.class,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // The string resources are resolved to text here because ArrayAdapter shows each element's
        // toString, not a resource id.
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        final ListView list = findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes SCREENS directly, so each TITLES entry needs a SCREENS entry at the
        // same index.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
