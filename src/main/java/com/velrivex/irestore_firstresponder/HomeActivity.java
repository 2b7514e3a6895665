/*
 * Builds the damage menu: six category names, each mapped to three subtypes and a Close row, feed
 * an ExpandableListAdapter. onCreate also divides the screen height below the status and action
 * bars evenly among the categories and stores the result in Utils.menuItemsHeight. Picking a
 * subtype writes the category and the row's text into Utils.damageType and Utils.damageSubtype,
 * then opens the camera step; Close only folds its group. The options menu's single item opens the
 * report list.
 */
package com.velrivex.irestore_firstresponder;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The damage menu: a category opens its subtypes, a subtype starts a report with the camera.
 */
public class HomeActivity extends BaseActivity {

    /**
     * These strings are also the keys of listDataChild; onChildClick looks up children by header
     * text, so the two must match exactly.
     */
    List<String> listDataHeader = Arrays.asList("TREE", "WIRE", "POLE", "ELECTRIC EQUIPMENT", "FIRE", "GAS EQUIPMENT");
    HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Each list ends with a Close row, found by its text in onChildClick. Renaming it in one
        // list would turn it into a damage subtype.
        listDataChild.put("TREE", Arrays.asList("Tree On Wire Burning", "Tree Took Wire Down", "Tree On Wires", "Close"));
        listDataChild.put("WIRE", Arrays.asList("Wire Arcing", "Wire Down/Damage", "Low Hanging Wire", "Close"));
        listDataChild.put("POLE", Arrays.asList("Pole MVA", "Pole Down/Damage", "Pole Leaning", "Close"));
        listDataChild.put("ELECTRIC EQUIPMENT", Arrays.asList("EE Meter Damage", "Transformer Damage", "EE Other Damage", "Close"));
        listDataChild.put("FIRE", Arrays.asList("Fire", "Fire Damage", "Fire Hazard", "Close"));
        listDataChild.put("GAS EQUIPMENT", Arrays.asList("Meter Damage", "Gas Line Damage", "Other Damage", "Close"));

        // The groups share the screen below the status bar and the action bar.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1920 px screen with a 72 px status bar and a 168 px action bar leaves 1680
        // px, which is 280 px for each of the six groups.
        int screenHeight = metrics.heightPixels;
        // getIdentifier returns 0 when the system has no such dimension, and then nothing is
        // subtracted.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            screenHeight -= getResources().getDimensionPixelSize(resourceId);
        }
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            screenHeight -= getResources().getDimensionPixelSize(tv.resourceId);
        // Integer division drops the remainder, so 1681 px also gives 280 px per group.
        Utils.menuItemsHeight = screenHeight / listDataHeader.size();

        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.lvExp);
        expListView.setAdapter(new ExpandableListAdapter(this, listDataHeader, listDataChild));
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String group = listDataHeader.get(groupPosition);
                // Close is detected from the list value, ignoring case, before any report state is
                // written.
                if (listDataChild.get(group).get(childPosition).equalsIgnoreCase("Close")) {
                    parent.collapseGroup(groupPosition);
                    return true;
                }
                Utils.damageType = group;
                // The subtype comes from the text the adapter put in the row, not from
                // listDataChild.
                Utils.damageSubtype = ((TextView) v.findViewById(R.id.lblListItem)).getText().toString();
                startActivity(new Intent(HomeActivity.this, AndroidCameraApi_pinchZoom.class));
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.my_reports).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one item is added in onCreateOptionsMenu, so any selection opens the report list.
        startActivity(new Intent(this, ViewDamageReport.class));
        return true;
    }
}
