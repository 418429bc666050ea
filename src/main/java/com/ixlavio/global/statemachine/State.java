package com.ixlavio.global.statemachine;

import java.io.Serializable;

/**
 * One state of a StateMachine. Its action runs when the machine enters it, on the machine's own
 * worker thread, with the arguments given to the transition.
 */
public abstract class State implements Serializable {
    private static final long serialVersionUID = 1L;

    public void execute(Object... args) {
        // no action by default
    }
}
