package com.ixlavio.global.billing.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	
    int response;
    String message;
    
    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.describeResponse(response);
        }
        else {
        	this.message = message + " (response: " + IabHelper.describeResponse(response) + ")";
        }
    }
    
    /** Returns the numeric (integer) response code represented by this result */
    public int getResponse() { return response; }
    
    /** Returns the message associated with this result. */
    public String getMessage() { return message; }
    
    /** Returns whether this result represents successful completion of the operation. */
    public boolean isSuccess() { return response == 0; }
    
    /** Returns whether this result represents a failure of the operation. */
    public boolean isFailure() { return !isSuccess(); }

    /** For convenience only. Returns a human-readable string describing this IabResult. */
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
