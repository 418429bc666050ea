/*
 * Abstract Runnable that carries a public callback, which release() drops by setting it to null.
 */
package com.ixlavio.global.util;

public abstract class DetachableRunnable implements Runnable
{
	public CommonUtils.CommonCallback callback;
	
	
	public void release()
	{
		callback = null;
	}
	
	
	public DetachableRunnable(CommonUtils.CommonCallback callback)
	{
		this.callback = callback;
	}
	
	
}
