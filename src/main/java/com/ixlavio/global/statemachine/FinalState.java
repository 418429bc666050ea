package com.ixlavio.global.statemachine;

/**
 * A state whose action is complete in itself: after it runs, the machine stays in it until the
 * next transition is requested.
 */
public abstract class FinalState extends State {
    private static final long serialVersionUID = 1L;
}
