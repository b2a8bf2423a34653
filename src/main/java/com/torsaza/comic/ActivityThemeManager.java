/*
 * Sets the activity_boolshelf layout when created, then runs the view, list and adapter setup
 * steps in that order.
 */
package com.torsaza.comic;

import android.os.Bundle;

public class ActivityThemeManager extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boolshelf);

        initViews();
        initList();
        initAdapter();
    }

    private void initAdapter() {
    }

    private void initList() {
    }

    private void initViews() {
    }
}
