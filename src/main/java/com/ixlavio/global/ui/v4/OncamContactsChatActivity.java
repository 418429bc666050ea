/*
 * Builds the new-chat screen: a contacts list view made in code inside the list container, a
 * custom search bar, a back arrow and a button to pick a group, with both action bars hidden. The
 * search view feeds its query text to the list. The placeholder text and the search view's click,
 * search and close handlers switch between a compact bar and a full-width one, entering or leaving
 * the list's search mode. The back arrow closes the screen, and the group button opens the group
 * list.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.view.ContactsListView;

public class OncamContactsChatActivity extends OncamFragmentBaseActivity {

    private ContactsListView contactsView;
    private Button selectGroupButton;
    private SearchView searchView;
    private TextView searchTextView;
    private LinearLayout containerLayout;
    private ImageView backArrow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.v4_oncam_newchat_layout);
        
        backArrow = (ImageView) findViewById(R.id.backArrow);

        // The list is created in code rather than inflated, so it has to be added to listcontainer
        // before it shows.
        contactsView = new ContactsListView(this);
        contactsView.setEnableDivider(true);

        RelativeLayout listcontainer = (RelativeLayout) findViewById(R.id.listcontainer);
        listcontainer.addView(contactsView);

        selectGroupButton = (Button) findViewById(R.id.selectGroupButton);

        searchView = (SearchView) findViewById(R.id.searchView);
        // The list view itself handles query text changes.
        searchView.setOnQueryTextListener(contactsView);
        searchTextView = (TextView) findViewById(R.id.searchTextView);
        searchTextView.setOnClickListener(new SearchTextClickListener());
        
        searchView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The placeholder is hidden and the bar widened before the list enters search mode
				// and the search view expands.
				searchTextView.setVisibility(View.GONE);
				setSearchExpanded(true);
				contactsView.enterSearchMode();
				searchView.onActionViewExpanded();
				contactsView.prepareSearch();
			}
		});
        
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				// Returning false lets SearchView carry out its own closing after the placeholder
				// is restored and the bar narrowed.
				searchTextView.setVisibility(View.VISIBLE);
				setSearchExpanded(false);
				contactsView.exitSearchMode();
				return false;
			}
		});
        
        searchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setSearchExpanded(true);
				searchTextView.setVisibility(View.GONE);
			}
		});
        
       backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
       
       selectGroupButton.setOnClickListener(new SelectGroupClickListener());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both the Sherlock and the native action bar are hidden, since the layout provides its
        // own back arrow and search bar.
        getSupportActionBar().hide();
        getActionBar().hide();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * MATCH_PARENT lets the expanded bar fill its row and WRAP_CONTENT shrinks it back;
     * setLayoutParams is needed for the new width to be laid out.
     */
    private void setSearchExpanded(boolean value) {
        ViewGroup.LayoutParams searchViewParams = searchView.getLayoutParams();
        if(value)
        	searchViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        else
        	searchViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        searchView.setLayoutParams(searchViewParams);
    }

    class SelectGroupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent list = new Intent(getApplicationContext(), OncamGroupListActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing group list instead
            // of stacking a second one.
            list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(list);
        }
    }

    class SearchTextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            // Clearing the iconified state expands the search field, and requestFocusFromTouch
            // focuses it so the user can type at once.
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            // This finds the same view as searchTextView again by its id and hides it.
            findViewById(R.id.searchTextView).setVisibility(View.GONE);
            setSearchExpanded(true);
        }
    }
}
