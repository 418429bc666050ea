/*
 * Hosts a five-tab main screen for a signed-in user. onCreate takes the user id from the launching
 * intent or the session. With no user it sends the app state machine to the Facebook session state
 * and finishes; otherwise it posts push-token registration to the network thread, then builds the
 * TabItem list. onPostCreate wraps each TabItem in an OncamActivityGroup tab, selects tab 0 and
 * seeds navigationHistory, then either prompts for phone verification or shows the one-time
 * tutorial overlay. Tab changes push onto navigationHistory and back presses pop it, so the back
 * key walks through earlier tabs before signalling an exit attempt, and a static push flag in
 * MobileClientAPI decides whether a push warning appears.
 */
package com.ixlavio.global.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.service.MobileClientAPI;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.NavigationHistory;
import com.ixlavio.global.util.OncamPreferences;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import me.pushy.sdk.Pushy;

public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Request code for the phone-verification screen. onActivityResult shows the tutorial overlay
	 * for it whatever the result code, so cancelling verification still leads to the overlay.
	 */
	private static final int REQUEST_PHONE_VERIFY = 1; 
	/**
	 * Selected in onPostCreate before the listener is attached; it must stay in step with the
	 * first entry of tabItems, which is pushed by hand as the initial history entry.
	 */
	private static final int DEFAULT_TAB = 0;
	private static final List<String> PUBLISH_PERMISSIONS =
        Arrays.asList("publish_stream");
	
	private TabHost tabHost;
	private TabWidget tabWidget;
	Stack<OncamActivityGroup> activityStack = new Stack<OncamActivityGroup>();
	
	/**
	 * History of visited TabItems: onTabChanged pushes, onBackPressed pops, and onPostCreate
	 * clears it and seeds it with the first tab.
	 */
	NavigationHistory navigationHistory = new NavigationHistory();
	/**
	 * Filled in onCreate in index order 0 to 4, and onPostCreate adds tabs in that same iteration
	 * order, so each item's position in the list must equal its tabIndex for onBackPressed's
	 * setCurrentTab(getTabIndex()) to land on the right tab.
	 */
	private Collection<TabItem> tabItems = new ArrayList<TabItem>();
	/**
	 * registerPushToken posts its country lookup and token registration to this thread.
	 */
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_netsvc");
	
	
	/**
	 * Inflates one tabviewitem layout and sets the icon as the background of its TabImage; the
	 * returned view becomes that tab's indicator.
	 */
	private View createTabView(int imageResId) {
		LinearLayout osIconTabItem = (LinearLayout)getLayoutInflater().inflate(R.layout.tabviewitem, null);
		ImageView image = (ImageView)osIconTabItem.findViewById(R.id.TabImage);
		image.setBackgroundResource(imageResId);

		return osIconTabItem;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this comes first; the
		// full-screen flag hides the status bar as well.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.main); 
		
		final TelephonyManager tm = (TelephonyManager)
                MainTabActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        // Read here and captured by registerPushToken's task; getDeviceId needs the phone-state
        // permission.
        final String deviceID = tm.getDeviceId();

        OncamApplication app = OncamApplication.getInstance();

        // The intent's "userId" extra wins; without it the session's user id is used, or 0 when
        // there is no session.
        int userId = getIntent().getIntExtra("userId", (app.getSession()!=null) ? app.getSession().getUserId() : 0 );
        
        // 0 means no signed-in user, so control passes to the state machine and the activity
        // finishes; there is no return, so the tab list below is still built.
        if ( userId == 0 ) {
			app.getFSM().goTo(AppStateMachine.createFacebookSessionState, new Object[]{ MainTabActivity.this });
			finish();
		} else {	
			if ( app.getSession().getFacebookSession() != null ) {
			}
			
			// Reached only with a nonzero id; the check above dereferences getSession(), so a
			// session must exist here even when the id came from the intent.
			registerPushToken(MainTabActivity.this, userId, deviceID);
		}

		// compile the list of tabs and add to the list
		tabItems.add(
			new TabItem(0, R.drawable.tab_1, getString(R.string.maintab_label1), createTabView(R.drawable.tab_1),
						new Intent(MainTabActivity.this, OncamLiveChat.class)) );

		// Same screen as the first tab, but told through extras to show its tutorial and hide its
		// back button.
		tabItems.add(
			new TabItem(1, R.drawable.tab_2, getString(R.string.maintab_label2), createTabView(R.drawable.tab_2),
						new Intent(MainTabActivity.this, OncamLiveChat.class)
						.putExtra("showTutorial", true)
						.putExtra("hideBackButton", true)) );
		
		tabItems.add(
			new TabItem(2, R.drawable.tab_3, getString(R.string.maintab_label3), createTabView(R.drawable.tab_3),
						new Intent(MainTabActivity.this, OncamLiveChat.class) ));
		
		tabItems.add(
			new TabItem(3, R.drawable.tab_4, getString(R.string.maintab_label4), createTabView(R.drawable.tab_4),
						new Intent(MainTabActivity.this, OncamLiveChat.class) ));
		
		// Index 4 is the tab showPushAlert's fix button jumps to; CLEAR_TOP drops any activities
		// above the settings screen.
		tabItems.add(
			new TabItem(4, R.drawable.tab_5, getString(R.string.maintab_label5), createTabView(R.drawable.tab_5),
						new Intent(MainTabActivity.this, OncamLiveChat.class)
						.putExtra("showMySettings", true)
						// close the activities above the settings screen
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) 
			);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the verification request is handled; resultCode and data are ignored.
		switch ( requestCode ) {
		case REQUEST_PHONE_VERIFY:
			showTutorialOverlay();
			break;
		}
	}
	
	/**
	 * Picks the push provider by the detected country. "cn" in any case registers with Pushy;
	 * anything else, including a null code, reads the GCM registration id. A failed lookup leaves
	 * the token empty, and an empty token is not sent. PushnotificationStatus becomes true only
	 * when reg_gcm returns without a RemoteException; onTabChanged reads that flag.
	 */
	private void registerPushToken(final Context context, final int userId, final String deviceID) { 
    	// The task itself only starts country detection; the listener picks the provider and sends
    	// the token, so the task has no result and returns null.
    	networkThread.post(new AsyncNetworkThread.NetworkTask<Object>() {
			@Override public Object call() throws Exception {
	        	CountryCodeDetector countCodeDetector = new CountryCodeDetector(context, new CountryCodeDetector.CountryCodeListener() {
					@Override public void onResult(String countryCode, int mcc, int mnc) {
							String PUSH_TOKEN = "";
							
				            if (null != countryCode && countryCode.equalsIgnoreCase("cn") ) {
				            	// register with Pushy
            					try {
									PUSH_TOKEN = Pushy.register(OncamApplication.getInstance());
								} catch (Exception e) {
									e.printStackTrace();
									UiUtils.logLn("PG: PUSHY_GCM: unable to register pushy: " + e);
								}
            					UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamMain: " + PUSH_TOKEN);
				            } else {
								try {
									PUSH_TOKEN = GCMRegistrar.getRegistrationId(context);
								}
								catch (Exception e) {
									e.printStackTrace();
									UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM: " + e);
								}
								UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamMain: " + PUSH_TOKEN);
			                }

							final String token = PUSH_TOKEN;
							if (token == null || token.length() == 0) return;

								try {
									OncamApplication.getInstance().getService().reg_gcm(userId, deviceID, token, "Android");
									MobileClientAPI.PushnotificationStatus = true;
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
					});
	        	
	        	countCodeDetector.detect();
                return null;
          	}
    	});
    }

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	
		// setup the tabhost
		tabHost = getTabHost();
		tabWidget = getTabWidget();

		// re-apply the tab widget layout params
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tabWidget.getLayoutParams());
		tabWidget.setLayoutParams(params);
		
		// re-apply the bottom layout params
		RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.bottomlayout);
		RelativeLayout.LayoutParams layoutparam = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		layout.setLayoutParams(layoutparam);

		// add all of the tabs
		for ( TabItem item : tabItems ) {
			// Each tab hosts an OncamActivityGroup rather than the screen itself. The real launch
			// intent travels as "embed" and its class name as "embedId"; all five tabs launch
			// OncamLiveChat, so embedId is the same for each.
			Intent intent = new Intent(MainTabActivity.this, OncamActivityGroup.class)
					.putExtra("embed", item.getLaunchIntent() )
					.putExtra("embedId", item.getLaunchIntent().getComponent().getClassName() );
			
			// The tab tag is the localized label string, so onTabChanged matches tabs by these
			// labels.
			tabHost.addTab(tabHost.newTabSpec(item.getTabTag())
										.setIndicator(item.getIndicatorView())
										.setContent(intent));
		}
		
		// reset the navigation history
		navigationHistory.clearHistoryStack();

		// reset tabs to default and add a listener
		tabHost.setCurrentTab(DEFAULT_TAB);
		// Attached only after the default tab is selected, so that selection never reaches
		// onTabChanged; the next line pushes the first tab explicitly instead.
		tabHost.setOnTabChangedListener(this);
		
		navigationHistory.pushActivityToHistoryStack(tabItems.iterator().next());
		
		// Needs tabWidget and the added tabs, so it must run after the loop above.
		setupChatShortcut();

		// Needs a session with a user. OK opens verification for a result, and Cancel shows the
		// overlay at once, so the overlay is reached on both paths; OK reaches it through
		// onActivityResult.
		if ( !OncamApplication.getInstance().getSession().getUser().getPhoneRegistered() ) { 
			new AlertDialog.Builder(this)
			.setTitle(R.string.oncam_title)
			.setMessage(R.string.mobile_verification_prompt)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					startActivityForResult(new Intent(MainTabActivity.this, OncamLiveChat.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
							REQUEST_PHONE_VERIFY);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Action for 'NO' Button
					dialog.cancel();	
					showTutorialOverlay();	
				}
			})
			.create().show();
		} 
		else
			showTutorialOverlay();	
	}
	
	/**
	 * The preference defaults to true, so the first call ever shows the overlay. It is set to
	 * false and committed before the delayed launch, so later calls skip it even if the overlay
	 * never opened, for example if the activity went away within the delay.
	 */
	private void showTutorialOverlay() {
		OncamPreferences oncamPref = new OncamPreferences();
		
		if ( oncamPref.getBoolean("showONButtonTutorialOverlay", true) ) {
			oncamPref.edit().putBoolean("showONButtonTutorialOverlay", false).commit();
			
			// The Handler is created on the thread that called this method, which is the UI thread
			// for every caller here, and OncamOverlay starts 2000 ms later with the tutorial
			// layout passed as "resource".
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					startActivity(
						new Intent(MainTabActivity.this, OncamOverlay.class)
								.putExtra("resource", R.layout.tutorial_oncam_main)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
					);
				}
			}, 2000);
		}
	}
	
	/**
	 * A view holds one click listener, so this replaces whatever the tab widget set on the third
	 * tab's indicator. A tap then starts the chat directly instead of selecting tab 2 through the
	 * tab host.
	 */
	private void setupChatShortcut() {
		// grab the intent
    	final Intent chatIntent = new Intent(this, OncamLiveChat.class);
		// The user id is read once, when onPostCreate runs.
		chatIntent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
				
	    // open the chat directly when the third tab is clicked
		tabWidget.getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(chatIntent);
			}
		});
	}
	
	/**
	 * Tab-Change Listener 
	 */
	@Override
	public void onTabChanged(String tabId) {
		// warn when push notifications are not registered
		if (!MobileClientAPI.PushnotificationStatus) {
			// The warning fires only while registration has not succeeded and only for a tab whose
			// tag, which is its label string, equals "TopEvent".
			if (tabId.equals("TopEvent")) {
			
				showPushAlert(getResources().getString(R.string.pushnotification_alert_title),
						getResources().getString(R.string.pushnotification_alert_mesg));
			}
		}
		
		// fetch the activity off the local list of tabs and link it in the navigation history
		for ( TabItem tab : tabItems ) {
			// Linear search by tag. The first match is pushed, and an unknown tag pushes nothing.
			if ( tabId.equals(tab.getTabTag()) ) {
				navigationHistory.pushActivityToHistoryStack(tab);
				break;
			}
		}
	}
	
	/**
	 * Builds on the parent activity when this one is embedded, otherwise on itself, and the dialog
	 * can't be cancelled. Fix sets PushnotificationFixStatus and jumps to tab 4, and Ignore opens
	 * showPushConfirm. Because that dialog's Cancel reopens this one, the pair loops until the
	 * user picks Fix or the confirm dialog's positive button.
	 */
	public void showPushAlert(String title, String mesg) {
		AlertDialog.Builder alertDialog;
    	if (this.getParent() == null) 
    		alertDialog = new AlertDialog.Builder(this); 
    	else 
    		alertDialog = new AlertDialog.Builder(this.getParent());
    	
        alertDialog.setCancelable(false); 
    	alertDialog.setMessage(mesg);
        alertDialog.setTitle(title);

       	alertDialog.setPositiveButton(getResources().getString(R.string.pushnotification_alert_fix), 
        						new DialogInterface.OnClickListener() { 
            						public void onClick(DialogInterface dialog, int which) { 
            							MobileClientAPI.PushnotificationFixStatus = true;
            							// The tab listener is attached, so this switch runs
            							// onTabChanged and pushes tab 4 onto the navigation
            							// history.
            							tabHost.setCurrentTab(4);
            							dialog.dismiss();
            						} 
        						}); 

        alertDialog.setNegativeButton(getResources().getString(R.string.pushnotification_alert_ignore), 
						new DialogInterface.OnClickListener() {
        							 public void onClick(DialogInterface dialog, int which) { 
        								String confirmTitle = getResources().getString(R.string.pushnotification_alert_title);
        								String confirmMesg = getResources().getString(R.string.pushnotification_alert_msg);
        								showPushConfirm(confirmTitle, confirmMesg);
        	         					dialog.dismiss();
        	         				}
        						});
    
        alertDialog.create().show();
	}
	
	/**
	 * The counterpart of showPushAlert. Its positive button just closes the dialog, leaving the
	 * push flags unchanged, and its negative button reopens the alert.
	 */
	public void showPushConfirm(String title, String mesg) {
    	AlertDialog.Builder alertDialog;
    	if (this.getParent() == null) 
    		alertDialog = new AlertDialog.Builder(this); 
    	else 
    		alertDialog = new AlertDialog.Builder(this.getParent());
    	
        alertDialog.setCancelable(false); 
    	alertDialog.setMessage(mesg);
        alertDialog.setTitle(title);

       	alertDialog.setPositiveButton(getResources().getString(R.string.pushnotification_alert_imsure), 
        						new DialogInterface.OnClickListener() { 
            						public void onClick(DialogInterface dialog, int which) { 
            							dialog.dismiss();
            						} 
        						}); 

        alertDialog.setNegativeButton(getResources().getString(R.string.pushnotification_alert_cancel), 
						new DialogInterface.OnClickListener() {
        							 public void onClick(DialogInterface dialog, int which) { 
        								String alertTitle = getResources().getString(R.string.pushnotification_alert_title);
        								String alertMesg = getResources().getString(R.string.pushnotification_alert_mesg);
        								showPushAlert(alertTitle, alertMesg);
        	         					dialog.dismiss();
        	         				}
        						});
    
        alertDialog.create().show();
	}

	/**
	 * A history entry whose data array holds tabIndex, icon id, tag and indicator view at
	 * positions 0 to 3. The getters cast by position, so the array order in the constructor and
	 * the getters must change together.
	 */
	public class TabItem extends NavigationHistory.HistoryEntry<Activity> {
		protected TabItem(int tabIndex, int tabIconResId, String tabTag, View indicatorView, Intent launchIntent) {
			super(tabIndex, null, launchIntent, new Object[] { tabIndex, tabIconResId, tabTag, indicatorView });
		}
		/**
		 * Unboxes the Integer stored in data[0].
		 */
		public final int getTabIndex() { return (Integer)data[0]; }
		public final int getIconResId() { return (Integer)data[1]; }
		public final String getTabTag() { return (String)data[2]; }
		public final View getIndicatorView() { return (View)data[3]; }
		public final Intent getLaunchIntent() { return intent; }
	}
	
	@Override
	public void onBackPressed() {
		// pop activity from the activity stack
		// if no other activity is found the back stack has been exhausted
		// and the parent activity should receive the signal
		
		// pop the activity off the activity stack
		TabItem prevTabItem = (TabItem)navigationHistory.popActivityFromHistoryStack();
		// if the previous activity is null then
		// we have exhausted the history stack
		if ( prevTabItem == null ) {
			// exhausted history stack - signal an exit attempt
			OncamApplication.getInstance().getFSM().goTo(AppStateMachine.exitAttemptState, new Object[] { this });
		} else {
			// set the current activity to the active activity
			tabHost.setOnTabChangedListener(null);
			// The listener is detached around this call so the switch isn't pushed back onto the
			// history, which would undo the pop.
			tabHost.setCurrentTab(prevTabItem.getTabIndex());
			tabHost.setOnTabChangedListener(this);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = false;
		
		// The back key is consumed and routed to onBackPressed, so the default back handling never
		// runs; other keys go to the superclass.
		if ( KeyEvent.KEYCODE_BACK == keyCode ) {
			onBackPressed();
			success = true;
		} else
			success = super.onKeyDown(keyCode, event);
		
		return success;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A NullPointerException thrown while the superclass saves state is printed and swallowed
		// instead of crashing the activity.
		try {
			super.onSaveInstanceState(outState);
		} catch ( NullPointerException npe ) {
			npe.printStackTrace();
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Passes each resume of this screen on to the application object.
		OncamApplication.getInstance().onResume();
	}
	
}
