/*
 * Tracks the app's activities through the platform's activity lifecycle callbacks. It keeps a
 * foreground flag and a list of existing activity classes, and it forwards create and destroy
 * counts to OncamApplication. On each resume after the login flow has passed, it restores a
 * running dropin service to the foreground. When the activity was opened from a push notification
 * without a gcm_parameter extra, it detects the country and marks the push read on the server. It
 * uses Pushy in China and GCM elsewhere to get the device token for that call.
 */
package com.ixlavio.global;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.CountryCodeDetector;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import me.pushy.sdk.Pushy;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = AppLifecycleTracker.class.getSimpleName();

    /**
     * Set to true on every resume and to false on every pause, so it reflects whichever of those
     * two events happened last across all activities.
     */
    public static boolean appOpened = false;

    /** Class names of the activities that exist now (created and not yet destroyed). */
    private static final java.util.List<String> openActivities = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** Whether an activity of that class (simple or full name) exists now. */
    public static boolean isActivityOpen(String name) {
        // Matches either the full class name or a simple-name suffix after a dot, so
        // "MainActivity" matches "com.x.MainActivity". Each created instance adds its own entry,
        // so two live instances of one class leave the class open until both are destroyed.
        for (String open : openActivities) {
            if (open.equals(name) || open.endsWith("." + name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The application counter is updated before the list so both stay in step;
        // onActivityDestroyed undoes both in the same order.
        OncamApplication.getInstance().activityCreated();
        openActivities.add(activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // The flag is set before the login check, so it is tracked even before the user has logged
        // in.
        appOpened = true;
        Log.TRACE(TAG, "is app opened:" + AppLifecycleTracker.appOpened);
        
        // Nothing below runs until the login flow has passed, including dropin restoration and
        // push mark-read.
        if (!OncamApplication.getInstance().passedLoginFlow()) {
            return;
        }
        
        if (activity == null) {
        	Log.ERROR(TAG, "null activity");
        	return;
        }
        
        if (OncamApplication.getInstance().isInDropinService()) {
            Log.DEBUG(TAG, "dropin Service active and app might be going to foreground now. Starting dropin Activity (if not yet started).");
            // The broadcast is sent on every qualifying resume; the receiver has to cope with
            // repeats while the dropin activity is already started.
            activity.sendBroadcast(new Intent("maximized_dropin_with_service"));
        }

        // Only activities launched from a notification carry this extra; the follow notification
        // built by PushNotifier sets it.
        if (activity.getIntent() != null && activity.getIntent().hasExtra("push_notification_clicked")) {
            String actName = "";
            if (null != activity.getClass()) {
                actName = activity.getClass().getSimpleName();
            }
            Log.DEBUG(TAG, "Activity " + actName + " was started from click in Push Notification");

            // Intents that also carry gcm_parameter skip the call here; the log says it is made
            // once that parameter is parsed.
            if (activity.getIntent().hasExtra("gcm_parameter")) {
                Log.DEBUG(TAG, "pn_mark_read webservice will get called once GCM_Parameter is parsed");
            } else {
                Log.DEBUG(TAG, "calling pn_mark_read webservice");

                // The detector reports asynchronously, so the token lookup and the server call
                // happen inside onResult, not before start() returns.
                CountryCodeDetector countryCodeDetector = new CountryCodeDetector(activity.getApplicationContext(), new CountryCodeDetector.CountryCodeListener() {
                    @Override
                    public void onResult(String countryCode, int requestCode, int responseCode) {

                        UiUtils.logLn("PG: PUSHY_GCM: result: " + countryCode + " : requestCode: " + requestCode
                                + " : responseCode: " + responseCode);

                        String token = "";
                        // Pushy is used in China, GCM elsewhere
                        if (null != countryCode && countryCode.equalsIgnoreCase("cn")) {
                            try {
                                // If registration throws, token stays "" and the mark-read call
                                // below is still made with the empty token.
                                token = Pushy.register(OncamApplication.getInstance());
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiUtils.logLn("PG: PUSHY_GCM: unable to register Pushy PN: " + e.getMessage());
                            }
                            UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamActivityLifecycleCallbacks: "
                                    + token);
                        } else {
                            try {
                                token = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM PN: " + e.getMessage());
                            }
                            UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamActivityLifecycleCallbacks: "
                                    + token);
                        }

                        try {
                            // The call goes through the application's service binder; both the
                            // result and the error callbacks only log, so a failed mark-read has
                            // no further effect.
                            OncamApplication.getInstance().getService().v4_pnMarkRead(token, 1, new IOncamHTTPResponse.Stub() {

                                @Override
                                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) throws RemoteException {
                                }

                                @Override
                                public void onError(ParcelableException e) throws RemoteException {
                                    Log.ERROR(TAG,"ParcelableException thrown while calling pn_mark_read.");
                                    e.getException().printStackTrace();
                                }

                                @Override
                                public void onResult(boolean success, HTTPObject result, Bundle extra)
                                        throws RemoteException {
                                    Log.DEBUG(TAG, "pn_mark_read returned successfully");
                                }

                            });
                        } catch (RemoteException e) {
                            Log.ERROR(TAG,"RemoteException thrown while calling pn_mark_read.");
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.ERROR(TAG,"Exception thrown while calling pn_mark_read.");
                            e.printStackTrace();
                        }
                    }
                });
                // Nothing happens until start() is called; the listener above does all the work.
                countryCodeDetector.start();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLifecycleTracker.appOpened = false;
        Log.TRACE(TAG, "is app opened:" + AppLifecycleTracker.appOpened);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes one occurrence of the class name, matching the single add made in
        // onActivityCreated.
        OncamApplication.getInstance().activityDestroyed();
        openActivities.remove(activity.getClass().getName());
    }

}
