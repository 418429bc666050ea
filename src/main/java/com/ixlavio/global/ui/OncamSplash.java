/*
 * Launch screen. If a call is already running, it resumes it and closes. Otherwise it picks Pushy
 * or GCM registration from the detected country code, reads the GL maximum texture size through a
 * throwaway surface view, and restores any stored user as the session owner. onPostCreate then
 * runs config setup on a network thread and hands control to the app state machine; a later intent
 * carrying loginAttempt restarts the login flow instead.
 */
package com.ixlavio.global.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.global.AppStateMachine;
import com.ixlavio.global.MMSessionInfo;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.AbstractActivity;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.NotificationBadgeStore;
import com.ixlavio.global.util.PreferenceStore;
import com.ixlavio.global.util.UiUtils;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import me.pushy.sdk.Pushy;

public class OncamSplash extends AbstractActivity {

    private UserInfo mUserInfo;
    private NotificationBadgeStore mUserInfoPref;
    private final String TAG = OncamSplash.class.getSimpleName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run even on this early exit, because Android requires it before an
        // activity may finish.
        if ( OncamApplication.getInstance().resumeCallIfRunning() ) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        setContentView(R.layout.splash);
        // Clears the passed-login flag so that each launch begins the login flow afresh.
        OncamApplication.getInstance().setPassedLoginFlow(false);
        
        new CountryCodeDetector(getApplicationContext(), new CountryCodeDetector.CountryCodeListener() {
			
			@Override
			public void onResult(String countryCode, int accuracy, int netType) {
				
				// The country code is compared with "cn" ignoring case; a null code takes the GCM
				// branch. If Pushy registration throws, the token stays an empty string and only a
				// log line records it.
				if(countryCode != null && countryCode.equalsIgnoreCase("cn")) {
					// Devices in China register with Pushy instead of GCM
					String pushyAppDeviceToken = "";
					try {
					    pushyAppDeviceToken = Pushy.register(OncamApplication.getInstance());
		            } catch ( Exception e ) {
		                e.printStackTrace();
		                UiUtils.logLn("PG: PUSHY_GCM: unable to check device for GCM: "+e);  
		            }
					
					UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamSplash: OnCreate: "+pushyAppDeviceToken);	
				} else {
				    // Each GCM check has its own try, so a failing device check does not skip the
				    // manifest check. Registration is requested only when no registration ID is
				    // stored yet.
				    try {
	                    GCMRegistrar.checkDevice(OncamApplication.getInstance());
				    }
	                catch ( Exception e ) {
	                    e.printStackTrace();
	                    UiUtils.logLn("PG: PUSHY_GCM: unable to check device for GCM: "+e);  
	                }
	                
	                try {
	                    GCMRegistrar.checkManifest(OncamApplication.getInstance());
	                }
	                catch ( Exception e ) {
	                    e.printStackTrace();
	                    UiUtils.logLn("PG: PUSHY_GCM: unable to check manifest for GCM");   
	                }
					
					String regId = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
					UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamSplash: OnCreate: "+regId);	
					if (regId.equals("")) {
	                    Log.DEBUG(TAG,"regId is empty");
	                    GCMRegistrar.register(OncamApplication.getInstance(), "YOUR_GCM_SENDER_ID");
	                }
				}
				
			}
		}).detect();
        
        try {
	        Log.TRACE(TAG, "Registering device gcm");
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.ERROR(TAG, "The device not supported SCAN registration " + e);
        }
        
        // Adding the surface view makes surfaceCreated fire once the surface exists, which is when
        // the texture-size query runs.
        LinearLayout surfaceLayout = (LinearLayout) findViewById(R.id.view_surface);
        //Add Surface View into the layout
        SplashGlView  splashGlView = new SplashGlView(this); //Max texture thing
        surfaceLayout.addView(splashGlView);
        CacheHelper.getInstance(getApplicationContext());
        
        // A non-null stored user becomes the session owner; with none, the session keeps its owner
        // unchanged.
        mUserInfoPref = new NotificationBadgeStore(this);
        
        mUserInfo = mUserInfoPref.getUserInfo();
        if (mUserInfo != null) {
            Log.DEBUG(TAG, "email session stored in preferences");
            OncamApplication.getInstance().getSession().setSessionOwner(mUserInfo);
            
        } else {
            Log.DEBUG(TAG, "no email session stored in preferences");
        }
    }
    
    /**
     * Registers itself as its own holder callback; only surfaceCreated does any work, and the
     * other two callbacks are empty.
     */
    class SplashGlView extends SurfaceView implements SurfaceHolder.Callback {
        public SplashGlView(Context context) {
            super(context);
            getHolder().addCallback(SplashGlView.this);                        
        }
        
        public void surfaceCreated(SurfaceHolder holder) {
            readMaxTextureSize();
        }    

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	
        }
        
        public void surfaceDestroyed(SurfaceHolder holder) { }
        
                /**
                 * Reads from a temporary EGL context made current on this thread. The single-int buffer is read at
                 * position 0 into MMSessionInfo.defaultCounter.
                 */
                private void readMaxTextureSize() {
                    //retrive the gl context                    
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                    egl.eglInitialize(display, new int[2]);
                    EGLConfig[] configs = new EGLConfig[1];
                    // Asks only for pbuffer support and takes the first config returned; the
                    // config count is written to a throwaway array.
                    egl.eglChooseConfig(display, new int[] { EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE }, configs, 1, new int[1]);
                    EGLContext eglContext = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
                    // A 1x1 pbuffer is enough, since the surface only lets the context be made
                    // current for a query; glGetIntegerv needs a current context.
                    EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0], new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
                    egl.eglMakeCurrent(display, surface, surface, eglContext);
                    GL10 gl = (GL10) eglContext.getGL();
                    IntBuffer p = IntBuffer.allocate(1);
                    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, p);
                    MMSessionInfo.defaultCounter = p.get();
                    // Unbinds the context before destroying the surface and context, so neither is
                    // still current while it is being released.
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    egl.eglDestroySurface(display, surface);
                    egl.eglDestroyContext(display, eglContext);
                }
    }
    
    static {
        // Loads the native library when the class is first loaded, before any instance is created.
        System.loadLibrary("oncam");
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.TRACE(TAG, "onPostCreate");

        // Config setup is posted to the shared "_netsvc" thread so it stays off the UI thread.
        AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
            public void run() {
                CommonUtils.setUpConfig();
            }
        });
        
        //Adds a delay for starter kit tutorial
        PreferenceStore preferenceStoreInstance = new PreferenceStore();
        // The tutorial flag defaults to true when unset; then the splash closes itself after 1000
        // ms. When false, nothing here closes it.
        if(preferenceStoreInstance.getBoolean("showStarterKitTutorialOverlay",true))
        {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 1000);
        }
        // Runs whatever the flag says, passing the tutorial state a copy of the launching intent.
        OncamApplication.getInstance().getFSM().goTo(AppStateMachine.showTutorialState, new Object[] { new Intent(this.getIntent()) });
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.TRACE(TAG, "onNewIntent");
        // A loginAttempt extra resets the session and checks connectivity, then moves the state
        // machine to createFacebookSessionState with this activity and closes the splash.
        if (intent.hasExtra("loginAttempt")) {
            Log.DEBUG(TAG, "loginAttempt Intent");
            OncamApplication.getInstance().getSession().resetState();
            new ConnectionDetector(this).checkConnectionWithFailureMessage();
            OncamApplication.getInstance().getFSM().goTo(AppStateMachine.createFacebookSessionState, new Object[] { this });
            finish();
        } else {
            Log.DEBUG(TAG, "No loginAttempt Intent");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.TRACE(TAG, "");
    }
}
