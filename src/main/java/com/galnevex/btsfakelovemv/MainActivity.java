/*
 * Shows one list row per screen title and opens the matching screen when a row is tapped.
 */
package com.galnevex.btsfakelovemv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel arrays: entry i of TITLES labels the screen in entry i of
     * SCREENS, so both must keep the same order and length.
     */
    static final Class<?>[] SCREENS = {
        Audio353997.class,
        Audio354676.class,
        Audio352967.class,
        Audio354674.class,
        Audio354665.class,
        Audio354667.class,
        AndromoAboutActivity.class,
        SettingsActivity.class,
    };
    static final int[] TITLES = {
        R.string.Audio353997_activity_title,
        R.string.Audio354676_activity_title,
        R.string.Audio352967_activity_title,
        R.string.Audio354674_activity_title,
        R.string.Audio354665_activity_title,
        R.string.Audio354667_activity_title,
        R.string.about_title,
        R.string.settings_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The titles are resolved from string resources in TITLES order, so row i of the list is
        // entry i of both arrays.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView entries = (ListView) findViewById(R.id.entries);
        entries.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        entries.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly; this works because the adapter was filled in
        // the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
