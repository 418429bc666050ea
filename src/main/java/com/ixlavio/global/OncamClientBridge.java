/*
 * Reaches the app's main object through reflection, so callers need no compile-time dependency on
 * it. The constructor resolves the target once, choosing OncamApplication when application mode is
 * on and a class named OncamClient otherwise. enableApplicationMode therefore has to be called
 * before the first getInstance. The invoke helpers do not throw: on failure they return the caught
 * exception as the value, and getUserId and getFSM turn that into 0 or null.
 */
package com.ixlavio.global;

import java.lang.reflect.Method;

/**
 * <p>Title: OncamClientBridge</p>
 */

public class OncamClientBridge {
    
    private static OncamClientBridge instance = null;
    
    private Object target = null;
    
    /**
     * Read by the constructor and by reportException; changing it after the singleton exists does
     * not retarget the instance.
     */
    private static boolean useApplication = false;
    
    private static AppStateMachine fsm = null;
    
    public static void enableApplicationMode() {
	useApplication = true;
    }
    
    public static boolean isApplicationMode() {
        return useApplication;
    }
    
    /**
     * If the lookup fails, target stays null, so each later invoke catches a NullPointerException
     * and returns it as the value.
     */
    private OncamClientBridge() {
        if (useApplication) {
            try {
                Class<?> clazz = Class.forName("com.ixlavio.global.OncamApplication");
                Method method = clazz.getMethod("getInstance");
                target = method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Class<?> clazz = Class.forName("OncamClient");
                Method method = clazz.getMethod("getInstance");
                target = method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public int getUserId() {
    	Object session = invokeTarget("getSession");
    	Object userId = invokeMethod(session, "getUserId");
    	int id = 0;
    	try {
    		// A failed lookup yields an exception object or null, and the cast or unboxing then
    		// throws; the exception is swallowed and 0 is returned.
    		id = (Integer)userId;
    	} catch (Exception ex) {}
    	return id;
    }
    
    public static void reportException(Exception ex) {
	try {
	    // exceptionTrap is called statically on the chosen class; if the reflection fails, the
	    // original exception's stack trace is printed instead.
	    Class<?> clazz = Class.forName(useApplication ? "com.ixlavio.global.OncamApplication" : "OncamClient");
	    Method method = clazz.getMethod("exceptionTrap", Exception.class);
	    method.invoke(null, ex);
	} catch (Exception ex2) {
	    ex.printStackTrace();
	}
    }
    
    public AppStateMachine getFSM() {
    	// The result is cached in a static field. If invokeTarget returns an exception, the cast
    	// throws ClassCastException, fsm stays null, and the next call tries again.
    	if (fsm == null) {
    		try {
    			fsm = (AppStateMachine)invokeTarget("getFSM");
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	return fsm;
    }
    
    public static synchronized OncamClientBridge getInstance() {
        if (instance == null) { 
            instance = new OncamClientBridge();
        }
        return instance;
    }
    
    /**
     * Callers must check whether the returned value is an Exception, because failures are returned
     * rather than thrown.
     */
    Object invokeTarget(String methodName) {
        Object value = null;
        try {
            // getMethod finds only public methods, inherited ones included, and the lookup takes
            // no parameter types.
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            value = method.invoke(target);
        } catch (Exception e) {
            e.printStackTrace();
            value = e;
        }
        return value;
    }
    
    Object invokeTargetWithArgs(String methodName, MethodArgs methodArgs) {
        Object value = null;
        try {
            Method method = target.getClass().getMethod(methodName, methodArgs.parameterTypes);
            method.setAccessible(true);
            value = method.invoke(target, methodArgs.arguments);
        } catch (Exception e) {
            e.printStackTrace();
            value = e;
        }
        return value;
    }
    
    Object invokeMethod(Object obj, String methodName) {
        Object value = null;
        try {
            Method method = obj.getClass().getMethod(methodName);
            method.setAccessible(true);
            value = method.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
            value = e;
        }
        return value;
    }
    
    Object invokeMethodWithArgs(Object obj, String methodName, MethodArgs methodArgs) {
        Object value = null;
        try {
            Method method = obj.getClass().getMethod(methodName, methodArgs.parameterTypes);
            method.setAccessible(true);
            value = method.invoke(obj, methodArgs.arguments);
        } catch (Exception e) {
            e.printStackTrace();
            value = e;
        }
        return value;
    }
    
    /**
     * Holds matching parameter types for the getMethod lookup and argument values for invoke; the
     * two arrays must line up index by index.
     */
    private class MethodArgs {
        public Class [] parameterTypes = null;
        public Object [] arguments = null;
        MethodArgs(Class [] parameterTypes, Object [] arguments) {
            this.parameterTypes = parameterTypes;
            this.arguments = arguments;
        }
    }
}
