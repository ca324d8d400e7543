/*
 * Shows a list whose titles come from R.array.home_titles. R.array.home_classes holds, at the same
 * index, the class to open. A click starts that activity by name, except for the Email30048 entry,
 * which is run through its own runIntent.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start of the app: lists every podcast screen, the e-mail action and the settings. Every
 * screen names this class as its parent in R.array.activity_000_classes.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // home_classes and home_titles must match in order and length, because a clicked position
        // is used directly as an index into classNames.
        classNames = getResources().getStringArray(R.array.home_classes);
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = classNames[position];
        if (className.equals(Email30048.class.getName())) {
            new Email30048().runIntent(this);
        } else {
            // The activity is named by a string in this app's package, so each name must be an
            // activity declared in the manifest, or startActivity throws.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
