/*
 * Hosts the private-group editor fragment, which does the creation work. The activity supplies the
 * action bar and menu, sends the menu's send tap to createGroup, and passes Callback.onDone to
 * completeGroupCreation. While resumed, it listens for "privateRoomAdded" and
 * "privateRoomSetPrivate" broadcasts. It hands each broadcast's pending id to the fragment and
 * fetches room info for any room id the broadcast carries.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.callbacks.Callback;
import com.ixlavio.global.ui.v4.fragments.OncamAddPrivateGroupFragment;
import com.ixlavio.global.util.OncamXmppConnection;

import java.util.Arrays;

public class OncamAddPrivateGroupActivity extends OncamFragmentBaseActivity implements Callback {

    /**
     * One receiver instance is registered for both actions, so a single unregister removes both
     * registrations.
     */
    private PrivateGroupBroadCastReceiver roomReceiver = new PrivateGroupBroadCastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v4_oncam_privategroup_add_layout);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.create_an_privategroup));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		// The event menu is reused here; its send_event item is what triggers createGroup.
		inflater.inflate(R.menu.create_event_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onResume() {
        super.onResume();
        OncamApplication app = (OncamApplication) getApplication();
        boolean isState = app.isAppNullState();

        // In the app's null state the screen closes without registering, which is why onPause
        // guards its unregister with a catch.
        if (isState) {
            finish();
        } else {
            registerReceiver(roomReceiver, new IntentFilter("privateRoomAdded"));
            registerReceiver(roomReceiver, new IntentFilter("privateRoomSetPrivate"));
        }
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws for a receiver that is not registered, as happens after
            // the null-state path in onResume.
            unregisterReceiver(roomReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.send_event:
                // The fragment is looked up by its layout id each time, so this relies on the
                // layout containing it.
                OncamAddPrivateGroupFragment eventEditorFragment = (OncamAddPrivateGroupFragment)
                        getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                eventEditorFragment.createGroup();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDone() {
        OncamAddPrivateGroupFragment eventEditorFragment = (OncamAddPrivateGroupFragment)
                getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
		eventEditorFragment.completeGroupCreation();
    }

	public class PrivateGroupBroadCastReceiver extends BroadcastReceiver{
        /**
         * Extra keys read from the incoming broadcasts.
         */
        public static final String ROOM_ID = "Room_Id";
        public static final String GROUP_ADD_PENDING_ID = "GroupAddPendingId";
        public static final String PRIVATE_SET_PENDING_ID = "PrivateSetPendingId";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            OncamAddPrivateGroupFragment eventEditorFragment = (OncamAddPrivateGroupFragment)
                    getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
            if(action.equalsIgnoreCase("privateRoomAdded"))
                eventEditorFragment.onRoomAdded(intent.getStringExtra(GROUP_ADD_PENDING_ID));
            else if(action.equalsIgnoreCase("privateRoomSetPrivate"))
                eventEditorFragment.onRoomSetPrivate(intent.getStringExtra(PRIVATE_SET_PENDING_ID), intent.getStringExtra(ROOM_ID));
            // For either action, any room id present triggers a room info fetch, after the
            // fragment has been told.
            if(intent.getStringExtra(ROOM_ID)!=null){
                OncamXmppConnection.getInstance().fetchRoomInfoByIds(Arrays.asList(intent.getStringExtra(ROOM_ID)));
            }
		} 
	}
}
