/*
 * Handles an incoming link by showing the splash layout and splitting the link's data string into
 * parts with CommonUtils.extractURIData. One part is taken as a user id and relaunches the app
 * with a "profile" source. Three parts are taken as user id, call id and username: they relaunch
 * the app with a "share" source, and a copy of the values is also stored on the application
 * instance. Whatever the outcome, including a parse failure or any other part count, the activity
 * closes itself half a second later.
 */
package com.ixlavio.global.ui.v5.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.UiUtils;

import java.util.List;

public class AcceptInvitation extends Activity
{
        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);

                // The splash layout stays on screen during the short time before the delayed
                // finish.
                this.setContentView(R.layout.splash);

                Intent intent = getIntent();
                Uri uri = intent.getData();

                // An absent URI, or an opaque one whose scheme-specific part does not start with a
                // slash, skips parsing; the activity then just schedules its finish.
                if( null != uri && uri.isHierarchical() )
                {
                        String incomingURI = getIntent().getDataString();
                        UiUtils.logLn("PG: SMS_JOIN: URI: "+ incomingURI);

                        if ( null != incomingURI )
                        {
                                try
                                {
                                        // The number of extracted parts selects the case. Any
                                        // count other than 1 or 3 launches nothing.
                                        List<String> list = CommonUtils.extractURIData(incomingURI);
                                        if ( list.size() == 1 )
                                        {
                                                String userid = list.get(0);
                                                
                                                UiUtils.logLn("PG: ShareProfile: userid: "+ list.get(0));
                                                
                                                // A user id made only of whitespace counts as empty,
                                                // because it is trimmed before the length check.
                                                if( null != userid && userid.trim().length() != 0 )
                                                {
                                                        PackageManager manager = getPackageManager();
                                                        // The launcher intent for this app's own package
                                                        // carries the extras to the app's entry activity.
                                                        Intent i = manager.getLaunchIntentForPackage(getPackageName());
                                                        i.putExtra("gcm_parameter", true);
                                                        i.putExtra("push_notification_clicked", true);
                                                        i.putExtra("userid", userid);
                                                        i.putExtra("source", "profile");
                                                        startActivity(i);                                       
                                                }
                                        }
                                        else if ( list.size() == 3 )
                                        {
                                                // The three parts are read in the order user id,
                                                // call id, username.
                                                String userid = list.get(0);
                                                String callid = list.get(1);
                                                String username = list.get(2);
                                                
                                                UiUtils.logLn("PG: SMS_JOIN: AcceptInvitation: hostid   : "+ userid);
                                                UiUtils.logLn("PG: SMS_JOIN: AcceptInvitation: username : "+ username);
                                                UiUtils.logLn("PG: SMS_JOIN: AcceptInvitation: callId   : "+ callid);

                                                // User id and call id must be non-blank after
                                                // trimming. The username is only checked for zero
                                                // length, so a whitespace-only username passes.
                                                if( null != userid && userid.trim().length() != 0
                                                                && null != callid && callid.trim().length() != 0
                                                                && null != username && username.length() != 0 )
                                                {                       
                                                        PackageManager manager = getPackageManager();
                                                        Intent i = manager.getLaunchIntentForPackage(getPackageName());
                                                        i.putExtra("gcm_parameter", true);
                                                        i.putExtra("push_notification_clicked", true);
                                                        i.putExtra("userid", userid);
                                                        i.putExtra("username", username);
                                                        i.putExtra("callid", callid);
                                                        i.putExtra("source", "share");
                                                        
                                                        // This second intent holds the same call values
                                                        // without being launched; it is left on the
                                                        // application instance for other code to read.
                                                        Intent inviteIntent = new Intent();
                                                        inviteIntent.putExtra("userid", userid);
                                                        inviteIntent.putExtra("username", username);
                                                        inviteIntent.putExtra("callid", callid);
                                                        inviteIntent.putExtra("source", "share");
                                                        
                                                        // Stored before startActivity, so the value is
                                                        // already in place when the launched activity runs.
                                                        OncamApplication.getInstance().inviteIntent = inviteIntent;
                                                        
                                                        startActivity(i);                                       
                                                }
                                        }
                                }
                                catch(Exception e)
                                {
                                        e.printStackTrace();
                                }
                        }
                }

                scheduleFinish();
        }

        /**
         * Finishes this activity after a short delay.
         */
        private void scheduleFinish()
        {
                // The Handler is created on the thread running onCreate, so finish runs on that
                // thread after 500 ms.
                new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                                finish();
                        }
                }, 500);
        }
}
