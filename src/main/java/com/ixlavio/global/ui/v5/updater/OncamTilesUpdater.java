/*
 * Runs the native updateTiles on a dedicated display-priority HandlerThread about every 66 ms,
 * roughly 15 times a second. start creates the thread, waits on a latch until its Handler exists,
 * and then schedules the first run. Each run reschedules itself while the handler's looper is the
 * current one, and stop quits the looper, which ends the loop. The singleton's started flag,
 * guarded by its monitor, makes repeated start or stop calls do nothing.
 */
package com.ixlavio.global.ui.v5.updater;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class OncamTilesUpdater implements Runnable{

	private static final String TAG = "OncamTilesUpdater";

	private static final int INTERVAL_MS = 66;
	
	private static OncamTilesUpdater instance  = null;
	public static boolean LOGGING_ENABLED = true;
	
	private HandlerThread thread = null;
	private Handler handler = null;
	
	private boolean started = false;
	
	private OncamTilesUpdater()
	{
		
	}
	
	public static synchronized OncamTilesUpdater getInstance()
	{
		if(instance == null)
		{
			instance = new OncamTilesUpdater();
		}
		return instance;
	}
	
	public boolean start()
	{
		boolean executed = true;
		try
		{
			synchronized(this)
			{
				if(started == false)
				{
					final CountDownLatch latch = new CountDownLatch(1);
					
					thread = new HandlerThread("", android.os.Process.THREAD_PRIORITY_DISPLAY) {
						@Override
						protected void onLooperPrepared() {	
							handler = new Handler(this.getLooper());
							latch.countDown();
						}
					}; 

					thread.start();
					// The latch ensures handler is assigned before postDelayed uses it. An
					// interrupted wait makes start return false with started left false.
					latch.await();
					if(LOGGING_ENABLED)
					{
						Log.d(TAG, "Updater started!");
					}
					handler.postDelayed(this, INTERVAL_MS);
					started = true;
				}
			}
		}
		catch(Exception e)
		{
			executed = false;
		}
		return executed;
	}
	
	public void stop()
	{
		synchronized(this)
		{
			if(started == true)
			{
				thread.quit();
				started = false;
				if(LOGGING_ENABLED)
				{
					Log.d(TAG, "Updater stopped!");
				}
			}
		}
	}
	
	@Override
	public void run() {			
		updateTiles();
		synchronized(this)
		{
			if(handler.getLooper() == Looper.myLooper())
			{
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	}
	
	private native void updateTiles();
}
