package com.ixlavio.global.statemachine;

import com.ixlavio.global.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A state machine whose state actions run one after another, in the order the transitions were
 * requested, on the machine's own worker thread (started by start()). The caller of transitionTo
 * never runs a state's action itself, so an action may block (e.g. wait for a service binding
 * that arrives on the main looper).
 * Before start(), transitionTo(state) only declares a state that may be entered from any state;
 * addTransition(to, from) declares the other allowed transitions. A transition that was not
 * declared is logged and still taken.
 */
public class StateMachine {
    private final String name;
    private final Set<State> states = new HashSet<State>();
    private final Set<State> fromAnyState = new HashSet<State>();
    private final Map<State, Set<State>> allowedFrom = new HashMap<State, Set<State>>();
    private final LinkedBlockingQueue<Runnable> actions = new LinkedBlockingQueue<Runnable>();
    private State currentState;
    private State nextState;
    private volatile Thread worker;
    private volatile boolean running;

    public StateMachine(String name) {
        this.name = name;
    }

    /** The first state added is the machine's initial state. */
    public synchronized void addState(State state) {
        if (states.add(state) && currentState == null) {
            currentState = state;
        }
    }

    public synchronized void addTransition(State to, State from) {
        addState(from);
        addState(to);
        Set<State> froms = allowedFrom.get(to);
        if (froms == null) {
            froms = new HashSet<State>();
            allowedFrom.put(to, froms);
        }
        froms.add(from);
    }

    /**
     * Requests the transition to state: it becomes nextState() and its action is queued for the
     * worker with args. Before start() it declares a state reachable from any state instead.
     */
    public synchronized void transitionTo(final State state, final Object... args) {
        if (worker == null) {
            addState(state);
            fromAnyState.add(state);
            return;
        }
        Set<State> froms = allowedFrom.get(state);
        if (!fromAnyState.contains(state) && (froms == null || !froms.contains(currentState))) {
            Log.WARNING(name, "undeclared transition " + describe(currentState) + " -> " + describe(state));
        }
        nextState = state;
        actions.add(new Runnable() {
            @Override
            public void run() {
                state.execute(args == null ? new Object[0] : args);
            }
        });
    }

    public synchronized void setState(State state) {
        currentState = state;
    }

    public synchronized State nextState() {
        return nextState;
    }

    public synchronized State currentState() {
        return currentState;
    }

    /** Starts the worker thread that runs the state actions. */
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && worker == Thread.currentThread()) {
                    try {
                        actions.take().run();
                    } catch (InterruptedException e) {
                        // reset() stops the loop
                    } catch (Throwable t) {
                        Log.ERROR(name, "state action failed", t);
                    }
                }
            }
        }, name);
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops the worker, drops the queued actions and forgets all states and transitions. */
    public synchronized void reset() {
        running = false;
        actions.clear();
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
        }
        worker = null;
        states.clear();
        fromAnyState.clear();
        allowedFrom.clear();
        currentState = null;
        nextState = null;
    }

    private static String describe(State state) {
        return state == null ? "null" : state.getClass().getName();
    }
}
