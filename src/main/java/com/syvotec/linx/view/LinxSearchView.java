package com.syvotec.linx.view;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.widget.SearchView;

/**
 * The search action view of the list screens' action bars. reset() brings it back to a blank
 * state before a screen sets it up again.
 */
public class LinxSearchView extends SearchView {

    public LinxSearchView(Context context) {
        super(context);
    }

    public LinxSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the query and focus listeners and then clears the query, so the clearing reaches no
     * old listener and a new setup does not add to an earlier one.
     */
    public void reset() {
        setOnQueryTextListener(null);
        setOnQueryTextFocusChangeListener(null);
        setQuery("", false);
    }
}
