/*
 * Receives calls from the app's service over the binder and turns each one into a state-machine
 * transition. The FSM is fetched once in the constructor, so the application's FSM must already
 * exist when this object is built.
 */
package com.ixlavio.global;

import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamServiceCallback;
import com.ixlavio.global.util.ParcelableException;

/**
 * <p>Title: OncamServiceCallback</p>
 */

public class OncamServiceCallback extends IOncamServiceCallback.Stub {

    private final OncamApplication app;
    private final AppStateMachine fsm;

    public OncamServiceCallback(OncamApplication app) {
        this.app = app;
        this.fsm = this.app.getFSM();
    }

    @Override
    public void onLogin(HTTPObject data) throws RemoteException {
        fsm.goTo(AppStateMachine.loginSucceededState, new Object[] { data });
    }

    @Override
    public void onOncamToken(String sessionToken) throws RemoteException {
    	// The token is stored on every call, but the FSM moves to sessionTokenReceivedState only
    	// when it is currently in facebookSessionSucceededState; in any other state the arrival
    	// causes no transition.
    	app.getSession().sessionToken = sessionToken;
        if (fsm.getState() == AppStateMachine.facebookSessionSucceededState) {
            fsm.goTo(AppStateMachine.sessionTokenReceivedState, new Object[] { sessionToken });
        }
    }

    @Override
    public void onError(ParcelableException exception) throws RemoteException {
        fsm.goTo(AppStateMachine.serviceErrorState, new Object[] { exception });
    }

}
