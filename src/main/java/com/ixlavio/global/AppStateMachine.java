/*
 * Drives the app's start-up, sign-in, log-off and exit flow as FinalState objects held in one
 * static StateMachine, which initStateMachine builds when the class loads and rebuilds after a
 * log-off reset. Callers move between states with changeState (or the goTo and transition
 * wrappers) and pass the arguments that the target state's execute reads from args, usually a
 * Context or Activity first. The usual start path runs showTutorialState, then
 * ensureServiceBoundState, which binds the remote service and waits for it, then
 * serviceBoundState, which registers the service callback and opens the signup, live or splash
 * screen. The static gcmIntent carries the extras of an Intent that has a gcm_parameter extra from
 * showTutorialState into the screens opened later. logOffState signs out on a background thread,
 * wipes app files and preferences except a few kept values, and restarts the process;
 * clearAndRestart does the wipe and restart without the sign-out calls.
 */
package com.ixlavio.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.service.OncamBackgroundService;
import com.ixlavio.global.statemachine.FinalState;
import com.ixlavio.global.statemachine.State;
import com.ixlavio.global.statemachine.StateMachine;
import com.ixlavio.global.ui.OncamSplash;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.ui.v5.signin.ExistingUserFragment;
import com.ixlavio.global.ui.v5.signin.OncamLoginActivity;
import com.ixlavio.global.ui.v5.signin.OncamSignupActivity;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.PreferenceStore;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.xmpp.CommandQueueManager;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class AppStateMachine {
	private static final String logTag = AppStateMachine.class.getSimpleName();

	/*
	 * Define states here
	 */
	private static StateMachine stateMachine = null;
	/**
	 * Set by showTutorialState only when its first argument is an Intent with a gcm_parameter
	 * extra, and cleared at the start of that state and on the signup path; its extras are copied
	 * into the activity intents started by serviceBoundState and by the two Facebook session
	 * failure states.
	 */
	private static Intent gcmIntent = null;

	// starting state; it has no action of its own
	public static final FinalState initialState = new FinalState() {
		private static final long serialVersionUID = 3890584890349853490L;
	};

	/**
	 * Takes an optional Intent as args[0]; any other argument is ignored and leaves gcmIntent
	 * null.
	 */
	public static final FinalState showTutorialState = new FinalState() {
		private static final long serialVersionUID = 3116320343994378029L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_ShowTutorial");

			// Cleared first, so extras from an earlier run are not forwarded when this call brings
			// no qualifying Intent.
			gcmIntent = null;

			if (args != null && args.length > 0 && args[0] != null) {
				if (args[0] instanceof Intent) {
					if (((Intent) args[0]).hasExtra("gcm_parameter")) {
						gcmIntent = (Intent) args[0];
					}

				}
			}

			PreferenceStore ps = new PreferenceStore();

			ps.edit()
					.putBoolean(
							"showStarterKitTutorialOverlay",
							false).commit();

			// The flag was committed as false just above, so whenever the store returns the value
			// it just committed this read gives false, and the else branch that moves on to
			// ensureServiceBoundState is the one taken.
			if (ps.getBoolean(
					"showStarterKitTutorialOverlay",
					true)) {
				Log.DEBUG(logTag, "Showing intro slides");
			} else {
				Log.DEBUG(logTag, "No need to show intro slides");
				// The application instance is passed along, but ensureServiceBoundState does not
				// read its args.
				changeState(ensureServiceBoundState,
						OncamApplication.getInstance());
			}

		}
	};

	/**
	 * Binds the remote service with BIND_NOT_FOREGROUND and returns once it is connected, without
	 * requesting any further state.
	 */
	public static final FinalState bindServiceState = new FinalState() {
		private static final long serialVersionUID = 1470721878335165373L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_BindService");

			if (OncamApplication.getInstance().getService() != null) {
				// Service already bound.
				// no need to do anything
				Log.DEBUG(logTag, "Service already bound");
			} else {
				Log.DEBUG(logTag, "Binding service");
				Context context = OncamApplication.getInstance();
				Intent serviceIntent = new Intent(
						"com.ixlavio.global.service.OncamService.BIND");
				// a service intent must be explicit (API 21+): name this app's package
				serviceIntent.setPackage(context.getPackageName());

				// Starting the service before binding makes it a started service, so it keeps
				// running after the later unbindService calls until stopService is called or it
				// stops itself.
				context.startService(serviceIntent);

				// res only tells whether the bind request was accepted; the connection arrives
				// later through the application's service connection, and the loop below waits for
				// that rather than trusting res.
				boolean res = context.bindService(serviceIntent,
						OncamApplication.getInstance().getServiceConnection(),
						Context.BIND_NOT_FOREGROUND);
				Log.DEBUG(
						logTag,
						"service "
								+ (res ? "" : "NOT ")
								+ "registered for connection "
								+ OncamApplication.getInstance()
										.getServiceConnection()
								+ " / Thread: " + Thread.currentThread()
								+ "; context:" + context);

				// Polls every 200 ms with no time limit, so this call blocks its thread until
				// getService() is non-null and never returns if the bind does not complete; an
				// interrupted sleep is reported and polling goes on.
				while (OncamApplication.getInstance().getService() == null) {
					Log.DEBUG(logTag, "Waiting service to be bound");

					try {
						Thread.sleep(200);
					} catch (Exception e2) {
						Log.ERROR(logTag, "Thread.sleep exception");
						OncamApplication.exceptionTrap(e2);
					}
				}

				Log.DEBUG(logTag, "Service bound");

				Log.DEBUG(
						logTag,
						"service "
								+ (res ? "" : "NOT ")
								+ "registered for connection "
								+ OncamApplication.getInstance()
										.getServiceConnection()
								+ " / Thread: " + Thread.currentThread()
								+ "; context:" + context);
			}
		}
	};

	// does the same thing as "State_BindService", but moves on to
	// "State_ServiceBound" when the service is already bound
	public static final FinalState ensureServiceBoundState = new FinalState() {
		private static final long serialVersionUID = 1470721878335165373L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_BindService");

			// Only the already-bound branch moves on to serviceBoundState; after a fresh bind in
			// the else branch, execute returns once the service is connected and requests no
			// further state.
			if (OncamApplication.getInstance().getService() != null) {
				Log.DEBUG(logTag, "Service already bound");
				changeState(serviceBoundState);
			} else {
				Log.DEBUG(logTag, "Binding service");
				Context context = OncamApplication.getInstance();
				Intent serviceIntent = new Intent(
						"com.ixlavio.global.service.OncamService.BIND");
				// a service intent must be explicit (API 21+): name this app's package
				serviceIntent.setPackage(context.getPackageName());

				context.startService(serviceIntent);

				// Unlike bindServiceState, this binds with BIND_AUTO_CREATE, which creates the
				// service for the binding, plus BIND_DEBUG_UNBIND, which records debugging
				// information about unbind calls.
				boolean res = context.bindService(serviceIntent,
						OncamApplication.getInstance().getServiceConnection(),
						Context.BIND_AUTO_CREATE
								| Context.BIND_DEBUG_UNBIND);
				Log.DEBUG(
						logTag,
						"service "
								+ (res ? "" : "NOT ")
								+ "registered for connection "
								+ OncamApplication.getInstance()
										.getServiceConnection()
								+ " / Thread: " + Thread.currentThread()
								+ "; context:" + context);

				// Same unbounded 200 ms poll as in bindServiceState; the calling thread is held
				// here until the connection is set.
				while (OncamApplication.getInstance().getService() == null) {
					Log.DEBUG(logTag, "Waiting service to be bound");

					try {
						Thread.sleep(200);
					} catch (Exception e2) {
						Log.ERROR(logTag, "Thread.sleep exception");
						OncamApplication.exceptionTrap(e2);
					}
				}

				Log.DEBUG(logTag, "Service bound");

				Log.DEBUG(
						logTag,
						"service "
								+ (res ? "" : "NOT ")
								+ "registered for connection "
								+ OncamApplication.getInstance()
										.getServiceConnection()
								+ " / Thread: " + Thread.currentThread()
								+ "; context:" + context);
			}
		}
	};

	/**
	 * Chooses the first screen once the service is connected. Each screen is started from the
	 * application context, which is why every intent here carries FLAG_ACTIVITY_NEW_TASK.
	 */
	public static final FinalState serviceBoundState = new FinalState() {
		private static final long serialVersionUID = 2460973250462717333L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_ServiceBound");

			try {
				// If registering the callback throws RemoteException, the catch at the end logs it
				// and no screen is started.
				OncamApplication.getInstance()
						.getService()
						.registerCallback(
								OncamApplication.getInstance()
										.getServiceCallback());

				Log.DEBUG(logTag, "service callback registered");

				
				// finishLogOff and clearAndRestart write signupAttempt from their second argument
				// just before they restart the app. So a restart requested with {activity,
				// Boolean.TRUE} arrives here and opens the signup screen, and the flag is reset at
				// once so the next start takes the normal path.
				PreferenceStore ps = new PreferenceStore();

				// check if user is attempting sign up
				if (ps.getBoolean("signupAttempt", false)) {
					Log.DEBUG(logTag, "Signup attempt");
					// Extras from gcmIntent are dropped on the signup path.
					gcmIntent = null;

					// reset flag
					ps.edit()
							.putBoolean("signupAttempt",
									false).commit();

					OncamApplication
							.getInstance()
							.startActivity(
									new Intent(OncamApplication.getInstance(),
											OncamSignupActivity.class)
											.addFlags(
													Intent.FLAG_ACTIVITY_NEW_TASK
															| Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					// first check the session to see if there is the user logged in
					if (OncamApplication.getInstance().getSession().getUserId() != 0) {	
						// A non-zero user id in the in-memory session counts as logged in:
						// OncamGoLive opens with loggedIn=true plus any gcm_parameter extras.
						Intent i = new Intent(OncamApplication.getInstance(), OncamGoLive.class);
						i.putExtra("loggedIn", true);
						if (gcmIntent != null
								&& gcmIntent.hasExtra("gcm_parameter")) {
							i.putExtras(gcmIntent.getExtras());
						}

						// setFlags replaces any existing flags, but the intent is new, so here it
						// has the same effect as addFlags.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						OncamApplication.getInstance().startActivity(i);
					}
					else {	
						Log.DEBUG(logTag, "Login attempt and no session is active in RAM memory");
						
						// With user id 0, the splash screen opens with loginAttempt=true and any
						// gcm_parameter extras.
						Intent i = new Intent(OncamApplication.getInstance(), OncamSplash.class);
						i.putExtra("loginAttempt", true);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if (gcmIntent != null
								&& gcmIntent.hasExtra("gcm_parameter")) {
							i.putExtras(gcmIntent.getExtras());
						}
						OncamApplication.getInstance().startActivity(i);	
					}
					
				}
			} catch (RemoteException e) {
				Log.ERROR(logTag, "Error trying to register service callback.");
				OncamApplication.exceptionTrap(e);
			}
		}
	};

	/**
	 * Has no action; initStateMachine pairs it with ensureServiceBoundState.
	 */
	public static final FinalState idleState = new FinalState() {
		private static final long serialVersionUID = 351531272839291668L;

		@Override
		public void execute(Object... args) {
			// do nothing
		}
	};

	/**
	 * Asks the session to create a Facebook session. Nothing in this class moves to the three
	 * Facebook outcome states that follow.
	 */
	public static final FinalState createFacebookSessionState = new FinalState() {
		private static final long serialVersionUID = 2917704558559316146L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_CreateFacebookLoginSession");
			OncamApplication.getInstance().getSession().createFacebookSession();
		}
	};

	/**
	 * Opens OncamLoginActivity in the same way as facebookSessionMissingState. The loggedIn extra
	 * holds the result of ExistingUserFragment.isSignedInByEmail() at the moment the state runs,
	 * and gcm_parameter extras are forwarded when present.
	 */
	public static final FinalState facebookSessionFailedState = new FinalState() {
		private static final long serialVersionUID = 6376249023301584348L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_FacebookLoginSessionFailed");

			Log.DEBUG(
					logTag,
					"user is not logged in to the oncam app via fb, but he may be logged in via email.");

			Intent i = new Intent(OncamApplication.getInstance(),
					OncamLoginActivity.class);

			// does the actual check here
			i.putExtra("loggedIn",
					ExistingUserFragment.isSignedInByEmail());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (gcmIntent != null
					&& gcmIntent.hasExtra("gcm_parameter")) {
				i.putExtras(gcmIntent.getExtras());
			}
			OncamApplication.getInstance().startActivity(i);
		}
	};
	
	public static final FinalState facebookSessionMissingState = new FinalState() {
		private static final long serialVersionUID = -6858853116630283468L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_FacebookLoginSessionNotExist");

			Log.DEBUG(
					logTag,
					"user is not logged in to the oncam app via fb, but he may be logged in via email.");

			Intent i = new Intent(OncamApplication.getInstance(),
					OncamLoginActivity.class);

			// does the actual check here
			i.putExtra("loggedIn",
					ExistingUserFragment.isSignedInByEmail());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (gcmIntent != null
					&& gcmIntent.hasExtra("gcm_parameter")) {
				i.putExtras(gcmIntent.getExtras());
			}
			OncamApplication.getInstance().startActivity(i);
		}
	};

	/**
	 * Requests a session token for the current user id. If the service is gone, it switches to
	 * reOpenState instead, which tears down and relaunches the app.
	 */
	public static final FinalState facebookSessionSucceededState = new FinalState() {
		private static final long serialVersionUID = 4302984332891109682L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_FacebookLoginSessionSucceeded");
			if (OncamApplication.getInstance().getService() == null) {
				Log.ERROR(
						logTag,
						"The webservices process has not been initialized properly or has been killed");
				changeState(reOpenState);
			} else {
				// A RemoteException goes to exceptionTrap, and no state change follows.
				try {
					OncamApplication.getInstance()
							.getService()
							.requestSessionToken(
									OncamApplication.getInstance()
											.getSession().getUserId());
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
				}
			}
		}
	};

	public static final FinalState sessionTokenReceivedState = new FinalState() {
		private static final long serialVersionUID = -6635090798833087216L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_OncamSessionTokenReceived");
		}
	};

	/**
	 * Queues a CAUSE_FSM_RECONNECT command only when the application, its session and the
	 * session's user info all exist; otherwise it does nothing.
	 */
	public static final FinalState bindBackgroundServiceState = new FinalState() {
		private static final long serialVersionUID = 1L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_BindOncamBackgroundService");
			OncamApplication application = OncamApplication.getInstance();
			if (application != null
					&& OncamApplication.getInstance().getSession() != null
					&& OncamApplication.getInstance().getSession().getUserInfo() != null) {
				CommandQueueManager commandQueueManager = CommandQueueManager
						.getInstance(application);
				commandQueueManager
						.enqueueCommand(CommandQueueManager.CAUSE_FSM_RECONNECT);
			}
		}
	};

	/**
	 * Fetches the current user's profile through the service and, on success, stores it in the
	 * session; service errors are only logged.
	 */
	public static final FinalState syncUserInfoState = new FinalState() {
		private static final long serialVersionUID = 100L;

		@Override
		public void execute(Object... args) {
		    Log.TRACE(logTag, "State_SyncUserInfo");
		    
		    try {
		        OncamApplication app = OncamApplication.getInstance();
		        app.getService().getProfileUserInfo(true, app.getSession().getUserId(), new IOncamHTTPResponse.Stub() {		      
                    @Override
                    public void onResult(final boolean refreshRequestRequired, final HTTPObject result, final Bundle reqDataBundle) throws RemoteException {
                        // onResult only posts the work; the cast, preference read and session
                        // update run later on the BACKGROUND AsyncNetworkThread.
                        AsyncNetworkThread.NetworkTask<Object> task = new AsyncNetworkThread.NetworkTask<Object>() {
                            public Object call() throws Exception {
                                Log.TRACE(logTag, "State_SyncUserInfo : call()");
                                // Expects the result to be a UserInfo. It receives the jabber
                                // password saved under signedInByEmailJabber (an empty string when
                                // absent) before it replaces the session's user info, so the
                                // stored password carries over into the refreshed object.
                                UserInfo ui = (UserInfo) result;
                                
                                // save former jabber password to the UserInfo object
                                PreferenceStore ps = new PreferenceStore();
                                String jabberPass = ps.getString("signedInByEmailJabber", "");
                                ui.setJabberPassword(jabberPass);
                                
                                OncamApplication.getInstance().getSession().setUserInfo(ui);
                                return null;
                            }
                       };

                       AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BACKGROUND).post(task);               
                    }

                    @Override
                    public void onBulkResult(boolean refreshRequestRequired, HTTPObject[] results,
                            Bundle reqDataBundle) throws RemoteException {
                        Log.TRACE(logTag, "State_SyncUserInfo : onBulkResult");
                    }
                              
                    @Override
                    public void onError(ParcelableException e) throws RemoteException {
                        Log.ERROR(logTag, "State_SyncUserInfo : onError");
                        e.getException().printStackTrace();
                    }
		        });
		    } catch (Exception e) {
		        // Catches anything thrown while starting the request, including a
		        // NullPointerException when the service or session is null, and only logs it.
		        Log.ERROR(logTag, "State_SyncUserInfo : Error");
		        e.printStackTrace();
            }
		}
	};

	/**
	 * Expects a UserInfo as args[0] and stores it in the session; with no check, a missing or
	 * wrong argument makes execute throw.
	 */
	public static final FinalState loginSucceededState = new FinalState() {
		private static final long serialVersionUID = -5773261181715857402L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_OncamLoginSucceeded");

			OncamApplication.getInstance()
					.getSession()
					.setUserInfo((UserInfo) args[0]);
		}
	};

	public static final FinalState loginFailedState = new FinalState() {
		private static final long serialVersionUID = 4620070043539966399L;

		@Override
		public void execute(Object... args) {
			Log.ERROR(logTag, "State_OncamLoginFailed");
		}
	};

	/**
	 * Signs out with up to two service calls, one per stored GCM token, then wipes local data and
	 * restarts the process. All of this needs args[0] to be a Context, and the optional Booleans
	 * in args[1] and args[2] become the signupAttempt and timeoutFBLogin preferences that survive
	 * the restart.
	 */
	public static final FinalState logOffState = new FinalState() {
		private static final long serialVersionUID = -6854772396522066554L;

		// Depth-first delete: children go first, so a directory is empty by the time it is
		// deleted. The first child that fails stops the walk and returns false. Example: directory
		// a holding x and y deletes x, then y, then a and returns a.delete(); if x fails, false is
		// returned and y and a remain.
		boolean deleteRecursively(File theFileOrDir) {
			boolean retVal = false;
			if (theFileOrDir != null && theFileOrDir.isDirectory()) {
				String[] children = theFileOrDir.list();
				for (int i = 0; i < children.length; i++) {
					boolean delRet = deleteRecursively(new File(theFileOrDir,
							children[i]));
					if (!delRet) {
						return retVal;
					}
				}
			}
			retVal = theFileOrDir.delete();
			return retVal;
		}

		// Builds and shows the dialog on the activity's UI thread and waits for it there.
		private ProgressDialog showProgress(final Activity activity) {
			FutureTask<ProgressDialog> task = new FutureTask<ProgressDialog>(new Callable<ProgressDialog>() {
				@Override
				public ProgressDialog call() {
					ProgressDialog dialog = new ProgressDialog(activity);
					dialog.setMessage(activity.getString(R.string.please_wait));
					dialog.show();
					return dialog;
				}
			});
			activity.runOnUiThread(task);
			try {
				// get() blocks the calling background thread until the UI thread has run the
				// callable, so the dialog exists before the sign-out calls start.
				return task.get();
			} catch (Exception e) {
				Log.ERROR(logTag, "");
				e.printStackTrace();
				// Returns null on failure; each later use checks progress for null before
				// dismissing it.
				return null;
			}
		}

		// Runs on the background thread and does nothing unless args[0] is a Context. A plain
		// Context gets no dialog; an Activity gets one and is also the thread later used to
		// dismiss it and finish.
		private void clearUserData(final Object... args) {
			final ProgressDialog progress;
			final Activity activityRef;
			if (args != null && args.length > 0 && args[0] != null) {
				if (args[0] instanceof Context) {
					if (args[0] instanceof Activity) {
						activityRef = (Activity) args[0];
						progress = showProgress(activityRef);
					} else {
						activityRef = null;
						progress = null;
					}

					PreferenceStore ps = new PreferenceStore();
					// Read with a non-null placeholder default, so the first sign-out call is made
					// even when no token is stored.
					String gcmToken = ps.getString(
							"gcmRegisteredId",
							"unable to retrieve GCM token");

					UiUtils.logLn("PG: Token: removing first token");
					try {
						// Every outcome of this first call (a result, a service error, or an
						// exception thrown by the call) leads to signOutThenContinue, so a failed
						// first sign-out never stops the log-off; only onBulkResult does nothing.
						OncamApplication.getInstance()
								.getService()
								.signOutWithGCM(
										OncamApplication.getInstance()
												.getSession(),
										gcmToken, new IOncamHTTPResponse.Stub() {

											@Override
											public void onBulkResult(
													boolean refreshRequestRequired,
													HTTPObject[] results,
													Bundle reqDataBundle)
													throws RemoteException {
											    
											}

											@Override
											public void onError(
													ParcelableException e)
													throws RemoteException {
												
												signOutThenContinue(activityRef, progress, args);

											}

											@Override
											public void onResult(
													boolean refreshRequestRequired,
													HTTPObject result,
													Bundle reqDataBundle)
													throws RemoteException {

												signOutThenContinue(activityRef, progress, args);
										         
											}

										});
					} catch (RemoteException e) {
						Log.ERROR(logTag, "");
						e.printStackTrace();
						
						signOutThenContinue(activityRef, progress, args);
					} catch (Exception e) {
						Log.ERROR(logTag, "");
						e.printStackTrace();
						
						signOutThenContinue(activityRef, progress, args);
					}
				}
			}
		}

		// Reads the second token with a null default; null means there is nothing more to sign
		// out, so the finish runs at once. With an Activity, the dialog dismissal and finishLogOff
		// run on its UI thread; without one, finishLogOff runs on the calling thread.
		private void signOutThenContinue(final Activity activity, final ProgressDialog progress, 
				final Object... args) {
			
			PreferenceStore ps = new PreferenceStore();
			String gcmToken = ps.getString(
					"gcmSecondRegisteredId",
					null);

			UiUtils.logLn("PG: Token: removing second token");

			if (gcmToken == null) {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.TRACE(logTag, "");
							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}

							finishLogOff(args);
						}
					});
				} else {
					finishLogOff(args);
				}
			} else {
				// Success and error both end in finishLogOff, so log-off completes whether or not
				// the second sign-out was accepted.
				try {
					OncamApplication.getInstance().getService()
							.signOutWithGCM(OncamApplication.getInstance().getSession(),
											gcmToken, new IOncamHTTPResponse.Stub() {
												@Override
												public void onError(ParcelableException e) throws RemoteException {
													if (activity != null) {
														activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																Log.ERROR(logTag, "");
																if (progress != null && progress.isShowing()) {
																	progress.dismiss();
																}
																finishLogOff(args);
															}
														});
													} else {
														finishLogOff(args);
													}
												}

												@Override
												public void onResult(boolean refreshRequestRequired, HTTPObject result,
														Bundle reqDataBundle) throws RemoteException {
													UiUtils.logLn("PG: Token: second token removed");
													if (activity != null) {
														activity.runOnUiThread(new Runnable() {															
															@Override
															public void run() {
																Log.TRACE(logTag, "");
																if (progress != null && progress.isShowing()) {
																	progress.dismiss();
																}
		
																finishLogOff(args);
															}
														});
													} else {
														finishLogOff(args);
													}
												}

												@Override
												public void onBulkResult(boolean refreshRequestRequired, HTTPObject[] results,
														Bundle reqDataBundle) throws RemoteException {
												}
											});
				} catch (Exception e) {
					// If the call itself throws, finishLogOff runs directly on this thread, and
					// the dialog is not dismissed here.
					e.printStackTrace();
					finishLogOff(args);
				}
			}			
		}
		
		// Clears the session and the ghost and blocked list caches in every case; the file wipe,
		// service teardown, preference reset and restart run only when args[0] is a Context.
		private void finishLogOff(final Object... args) {
			Log.TRACE(logTag, "");
			OncamApplication.getInstance().getSession().clearSession();

			HashSet<String> excludes = new HashSet<String>();
			excludes.add("lib");
			excludes.add("cache");
			excludes.add("databases");
			
			HashSet<String> whitelists = new HashSet<String>();

			OncamApplication.getInstance()
					.getSession()
					.getListCache().updateGhostListCache(new HashSet<String>());

			OncamApplication.getInstance()
					.getSession()
					.getListCache().updateBlockedListCache(new HashSet<String>());

			// remove the app data files, except the excluded folders
			if (args != null && args.length > 0 && args[0] != null
					&& args[0] instanceof Context) {
				Context context = (Context) args[0];
				File cacheDir = context.getCacheDir();
				// The parent of the cache directory is the app's data directory, so its children
				// are the top-level data folders; each one except lib, cache and databases is
				// deleted.
				File dataDir = new File(cacheDir.getParent());
				if (dataDir.exists()) {
					String[] children = dataDir.list();
					
					for (String file : children) {
						if (!excludes.contains(file)) {
							deleteRecursively(new File(dataDir, file));
						}
					}
				}

				Log.DEBUG(logTag, "cache files cleared");

				OncamApplication appRef = OncamApplication.getInstance();

				// Cancels the mute drop-in timer and removes the service callback before
				// unbinding; errors from unregistering are only printed, so the teardown goes on.
				if (appRef.getMuteDropinTimer() != null) {
					appRef.getMuteDropinTimer().cancel();
				}

				try {
					appRef.getService().unregisterCallback(
							appRef.getServiceCallback());
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				Log.DEBUG(
						logTag,
						"unbinding service " + appRef.getServiceConnection()
								+ " / Thread: " + Thread.currentThread()
								+ "; context:" + appRef);

				appRef.unbindService(appRef.getServiceConnection());
				Log.TRACE(logTag, "unbindService called");

				// destroy state machine
				stateMachine.reset();
				// After reset(), this replaces the static machine with a fresh one built from the
				// same state objects, so the next use starts from initialState again.
				initStateMachine();

				boolean signupAttempt = false;
				// args[1] and args[2] are cast to Boolean without a check whenever present.
				// Example: {activity, Boolean.TRUE} gives signupAttempt true and timeoutFBLogin
				// false.
				if (args.length>=2){
					signupAttempt = ((Boolean)args[1]).booleanValue();
				}
				boolean timeoutFBLogin=false;
				if (args.length>=3){
					timeoutFBLogin = ((Boolean)args[2]).booleanValue();
				}
				
				// The two coach mark values are read before clear() wipes the store, then written
				// back in the same commit.
				PreferenceStore ps = new PreferenceStore();		
				
				// keep the coach mark states across the reset
				int coachCameraView=ps.getInt("coachCameraView", 0);
				boolean coachDropins=ps.getBoolean("coachDropins", false);
				
				ps = new PreferenceStore();

				// After this commit the store holds only these five keys, plus whatever later
				// calls write.
				ps.edit()
						.clear()
						.putBoolean(
								"showStarterKitTutorialOverlay",
								false)
						.putBoolean("signupAttempt",
								signupAttempt)
						.putBoolean("timeoutFBLogin",
								timeoutFBLogin)
						.putInt("coachCameraView",
								coachCameraView)
						.putBoolean("coachDropins",
								coachDropins)
						.commit();


				Log.DEBUG(logTag, "cleared some of the PersonalPreferences");

				UiUtils.setChinaMobileInstructionFlag(true);

				// restart the app
				Intent mStartActivity = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				// NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task,
				// replacing the app's existing activities.
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				context.startActivity(mStartActivity);
				// System.exit ends the process right after the launch request, so the relaunched
				// app starts with freshly loaded static state, including this class's machine and
				// gcmIntent.
				System.exit(0);
			}
		}

		@Override
		public void execute(final Object... args) {
			Log.TRACE(logTag, "State_LogOff");

			 // The whole log-off is posted to the BACKGROUND AsyncNetworkThread, so execute
			 // returns at once, and the blocking showProgress wait and the service calls stay off
			 // the caller's thread.
			 AsyncNetworkThread.NetworkTask<Object> logOffThread = new AsyncNetworkThread.NetworkTask<Object>() {			 
				 public Object call() throws Exception {
					 Log.TRACE(logTag, "call()");
					 
					 clearUserData(args);
					 
					 return args;
				 }
			 };
			 
			 // execute thread
			 AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BACKGROUND).post(logOffThread);			
		}
	};

	/**
	 * Expects an Activity as args[0] and builds and shows the dialog on it directly, so it has to
	 * run on that activity's UI thread; No only dismisses, Yes moves to exitState with the same
	 * activity.
	 */
	public static final FinalState exitAttemptState = new FinalState() {
		private static final long serialVersionUID = 626102668291601489L;

		@Override
		public void execute(Object... args) {

			Log.TRACE(logTag, "State_ExitAttempt");

			final Activity activity = (Activity) args[0];
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					activity);
			alertDialogBuilder.setTitle("");
			alertDialogBuilder.setMessage(R.string.msg_exit_attempt);
			alertDialogBuilder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			alertDialogBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							changeState(exitState, activity);
						}
					});
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	};

	/**
	 * Exit from app. Expects the current activity as first argument.
	 */
	public static final FinalState exitState = new FinalState() {

		private static final long serialVersionUID = -4822820755214288546L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_Exit");

			Activity activity = (Activity) args[0];
			OncamApplication appRef = OncamApplication.getInstance();

			// The teardown steps share one try block, so the first failure skips the steps after
			// it. The failure goes to exceptionTrap, and the activity is still finished and the
			// process ended.
			try {
				appRef.stopService(
						new Intent(appRef, OncamBackgroundService.class));

				appRef.getSession().closeSession();

				appRef.getService().unregisterCallback(
						appRef.getServiceCallback());
				Log.TRACE(logTag, "unregisterCallback called");

				appRef.unbindService(appRef.getServiceConnection());
				Log.TRACE(logTag, "unbindService called");

			} catch (Exception e) {
				OncamApplication.exceptionTrap(e);
			}
			activity.finish();
			System.exit(0);
		}
	};

	/**
	 * Re-open app
	 */
	public static final FinalState reOpenState = new FinalState() {

		private static final long serialVersionUID = -4811520755214323546L;

		@Override
		public void execute(Object... args) {
			Log.TRACE(logTag, "State_ReOpen");

			// Same teardown as exitState, but instead of exiting it starts the launch activity of
			// the com.ixlavio.global package with FLAG_ACTIVITY_CLEAR_TOP and leaves the process
			// running.
			OncamApplication appRef = OncamApplication.getInstance();
			try {

				appRef.stopService(
						new Intent(appRef, OncamBackgroundService.class));

				appRef.getSession().closeSession();

				appRef.getService().unregisterCallback(
						appRef.getServiceCallback());
				Log.TRACE(logTag, "unregisterCallback called");

				appRef.unbindService(appRef.getServiceConnection());
				Log.TRACE(logTag, "unbindService called");

			} catch (Exception e) {
				OncamApplication.exceptionTrap(e);
			}

			// when you need to init the app, just restarts the application
			Intent mStartActivity = OncamApplication
					.getInstance()
					.getApplicationContext()
					.getPackageManager()
					.getLaunchIntentForPackage("com.ixlavio.global");
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			OncamApplication.getInstance().getApplicationContext()
					.startActivity(mStartActivity);
		}
	};

	public static final FinalState serviceErrorState = new FinalState() {
		private static final long serialVersionUID = -3573809938013958604L;

		@Override
		public void execute(Object... args) {
			Log.ERROR(logTag, "State_OnServiceError");
			// Expects a ParcelableException as args[0]; shows a debug toast and logs the wrapped
			// exception's stack trace.
			ParcelableException e = (ParcelableException) args[0];
			OncamApplication.debugToast("Got service exception: " + e);
			String stackTrace = android.util.Log.getStackTraceString(e
					.getException());
			Log.ERROR(logTag, stackTrace);
		}
	};

	/**
	 * Instance wrapper around the static changeState.
	 */
	public void goTo(State nextState, Object... args) {
		changeState(nextState, args);
	}

	// same as goTo; OncamIntroSlidesActivity calls it by this name
	public void transition(State nextState, Object... args) {
		changeState(nextState, args);
	}

	/**
	 * Reads from whichever machine the static field holds at call time; a log-off reset replaces
	 * that machine.
	 */
	public State getState() {
		return stateMachine.currentState();
	}

	/**
	 * Hands the target and its arguments to transitionTo, then makes the machine's current state
	 * whatever nextState() reports. Both calls use the static field, which the static block fills
	 * before any state can call this.
	 */
	public static void changeState(State nextState, Object... args) {
		stateMachine.transitionTo(nextState, args);
		stateMachine.setState(stateMachine.nextState());
	}

	static {
		// Runs once when the class loads, so stateMachine is set before any state object calls
		// changeState.
		initStateMachine();
	}

	/**
	 * Clears the user data and restarts the app, without the sign-out calls
	 * done by logOffState.
	 * 
	 * @param args
	 *            a Context first, then optionally the sign-up attempt and
	 *            Facebook login timeout flags
	 */
	public void clearAndRestart(final Object... args) {
		Log.TRACE(logTag, "");
		// Matches finishLogOff step for step, except that it leaves the ghost and blocked list
		// caches alone and makes no UiUtils flag call at the end.
		OncamApplication.getInstance().getSession().clearSession();

		HashSet<String> excludes = new HashSet<String>();
		excludes.add("lib");
		excludes.add("cache");
		excludes.add("databases");

		// remove the app data files, except the excluded folders
		if (args != null && args.length > 0 && args[0] != null
				&& args[0] instanceof Context) {
			// Everything below needs args[0] to be a Context; otherwise only the session is
			// cleared.
			Context context = (Context) args[0];
			File cacheDir = context.getCacheDir();
			File dataDir = new File(cacheDir.getParent());
			if (dataDir.exists()) {
				String[] children = dataDir.list();

				for (String file : children) {
					if (!excludes.contains(file)) {
						deleteRecursively(new File(dataDir, file));
					}
				}
			}

			Log.DEBUG(logTag, "cache files cleared");

			OncamApplication appRef = OncamApplication.getInstance();

			if (appRef.getMuteDropinTimer() != null) {
				appRef.getMuteDropinTimer().cancel();
			}

			try {
				appRef.getService().unregisterCallback(
						appRef.getServiceCallback());
			} catch (RemoteException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Log.DEBUG(logTag, "unbinding service " + appRef.getServiceConnection()
					+ " / Thread: " + Thread.currentThread() + "; context:"
					+ appRef);

			appRef.unbindService(appRef.getServiceConnection());
			Log.TRACE(logTag, "unbindService called");

			// destroy state machine
			stateMachine.reset();
			initStateMachine();

			boolean signupAttempt = false;
			if (args.length >= 2) {
				signupAttempt = ((Boolean) args[1]).booleanValue();
			}
			boolean timeoutFBLogin = false;
			if (args.length >= 3) {
				timeoutFBLogin = ((Boolean) args[2]).booleanValue();
			}

			PreferenceStore ps = new PreferenceStore();		
			
			// keep the coach mark states across the reset
			int coachCameraView=ps.getInt("coachCameraView", 0);
			boolean coachDropins=ps.getBoolean("coachDropins", false);
			
			ps = new PreferenceStore();

			ps.edit()
					.clear()
					.putBoolean(
							"showStarterKitTutorialOverlay",
							false)
					.putBoolean("signupAttempt",
							signupAttempt)
					.putBoolean("timeoutFBLogin",
							timeoutFBLogin)
					.putInt("coachCameraView",
							coachCameraView)
					.putBoolean("coachDropins",
							coachDropins)
					.commit();

			Log.DEBUG(logTag, "cleared some of the PersonalPreferences");

			// restart the app
			Intent mStartActivity = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.startActivity(mStartActivity);
			System.exit(0);
		}
	}

	/**
	 * Same recursive delete as the one inside logOffState, used by clearAndRestart: children
	 * first, stopping at the first failure.
	 */
	boolean deleteRecursively(File theFileOrDir) {
		boolean retVal = false;
		if (theFileOrDir != null && theFileOrDir.isDirectory()) {
			String[] children = theFileOrDir.list();
			for (int i = 0; i < children.length; i++) {
				boolean delRet = deleteRecursively(new File(theFileOrDir,
						children[i]));
				if (!delRet) {
					return retVal;
				}
			}
		}
		retVal = theFileOrDir.delete();
		return retVal;
	}

	/**
	 * Builds a new machine and assigns it to the static field; it is called from the static block
	 * and again after each reset in finishLogOff and clearAndRestart.
	 */
	final static void initStateMachine() {
		stateMachine = new StateMachine(logTag);

		stateMachine.addState(initialState);

		// Each addTransition call pairs its first state with a second state already named here,
		// following the start path from initialState through showTutorialState,
		// ensureServiceBoundState and serviceBoundState to the Facebook and login states.
		stateMachine.addTransition(showTutorialState, initialState);

		// States passed to transitionTo here get no second state: bindServiceState, and further
		// down the background, reopen, sync, error, log-off, exit attempt and exit states.
		stateMachine.transitionTo(bindServiceState);

		stateMachine.addTransition(ensureServiceBoundState, showTutorialState);

		stateMachine.addTransition(serviceBoundState, ensureServiceBoundState);

		stateMachine.addTransition(idleState, ensureServiceBoundState);

		stateMachine.addTransition(createFacebookSessionState, serviceBoundState);

		stateMachine.addTransition(facebookSessionMissingState,
				createFacebookSessionState);

		stateMachine.addTransition(facebookSessionFailedState,
				createFacebookSessionState);

		stateMachine.addTransition(facebookSessionSucceededState,
				createFacebookSessionState);

		stateMachine.addTransition(sessionTokenReceivedState,
				facebookSessionSucceededState);

		stateMachine.addTransition(loginSucceededState, sessionTokenReceivedState);

		stateMachine.addTransition(loginFailedState, sessionTokenReceivedState);

		stateMachine.transitionTo(bindBackgroundServiceState);

		stateMachine.transitionTo(reOpenState);

		stateMachine.transitionTo(syncUserInfoState);

		stateMachine.transitionTo(serviceErrorState);

		stateMachine.transitionTo(logOffState);

		stateMachine.transitionTo(exitAttemptState);

		stateMachine.transitionTo(exitState);

		// start() comes last, after every state has been handed to the machine.
		stateMachine.start();
	}
}
