/*
 * Launcher list built in code from string resources, with no layout file. It shows one title per
 * audio screen and appends the store title last. A tap either starts that screen's activity or
 * runs the store action.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher ("activity 000"): lists the audio screens and the store entry.
 */
public class Dashboard extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Must keep the same length and order as SCREEN_TITLES, because one list position indexes both
     * arrays.
     */
    private static final Class<?>[] SCREENS = {
            Audio160738.class,
            Audio160739.class,
            Audio160741.class,
            Audio160744.class,
            Audio160750.class,
    };
    private static final int[] SCREEN_TITLES = {
            R.string.Audio160738_activity_title,
            R.string.Audio160739_activity_title,
            R.string.Audio160741_activity_title,
            R.string.Audio160744_activity_title,
            R.string.Audio160750_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        List<String> entries = new ArrayList<String>();
        for (int title : SCREEN_TITLES) {
            entries.add(getString(title));
        }
        // Appended after every screen title, so its position equals SCREENS.length.
        entries.add(getString(R.string.Market113713_title));

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With five screens, positions 0 to 4 open an activity and position 5 runs Market113713's
        // runIntent.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market113713().runIntent(this);
        }
    }
}
