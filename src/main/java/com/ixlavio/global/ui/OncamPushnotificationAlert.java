/*
 * Shows a pushed message with two buttons: Go on opens OncamLiveChat for the sender and closes
 * this screen, and Cancel only closes it. The intent extras are read in onCreate, and the views
 * are bound and filled in onPostCreate after the layout is set.
 */
package com.ixlavio.global.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.util.CommonUtils;

public class OncamPushnotificationAlert extends BaseCallActivity {

    public static final String LOG_TAG = OncamPushnotificationAlert.class.getSimpleName();
    private Button cancelButton, goOnButton;
    private TextView messageText;
    private String userId;
    private String userName;
    private String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oncampushalert);  
        // These extra keys must match those set by whatever starts this screen; a missing extra
        // leaves its field null.
        Intent passedIntent = getIntent();
        userId =  passedIntent.getStringExtra("push_user_id");
        userName = passedIntent.getStringExtra("push_user_name");
        message=passedIntent.getStringExtra("push_msg");
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {        
        super.onPostCreate(savedInstanceState);
        
        cancelButton = (Button) findViewById(R.id.cancel);
        goOnButton = (Button) findViewById(R.id.goon);
        messageText = (TextView) findViewById(R.id.msg);
        
        messageText.setText(message);
        
        goOnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                
                try {
                    Intent chatIntent = new Intent(OncamPushnotificationAlert.this, OncamLiveChat.class);
                    // The user ID is parsed to an int. A null or non-numeric ID throws, which is
                    // logged; no chat opens, but finish still runs and the alert closes.
                    chatIntent.putExtra("host_userId", Integer.parseInt(userId));
                    startActivity(chatIntent);                    
                } catch (Exception e) {
                    CommonUtils.printStackTrace(e);
                }
                
                finish();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }
    
}
