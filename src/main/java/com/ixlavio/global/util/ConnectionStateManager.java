/*
 * Runs polling timers, one per request code, that tick on a background thread until every status
 * the caller has put is complete or failed, the tick budget runs out, or the timer is cancelled. A
 * caller first calls register with a listener, which also creates a default TimerConfig unless one
 * was already set. It may then replace the config with setConfig and call startTimer or
 * startTimerWithDuration, and while the timer runs, putStatus or putStatusAndText update its maps
 * from any thread. Each tick, the final result, and the optional ProgressDialog's show and dismiss
 * are posted to the main looper, so listener callbacks run on the UI thread.
 */
package com.ixlavio.global.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.global.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionStateManager
{
	/**
	 * waitForStatuses treats COMPLETE and FAILED as finished and every other value as pending;
	 * CANCELLED, ERROR and TIMED_OUT are only produced as the timer's final result.
	 */
	public static final int STATUS_CANCELLED = 7;
	public static final int STATUS_ERROR = 6;
	public static final int STATUS_TIMED_OUT = 5;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_COMPLETE = 3;
	public static final int STATUS_WAITING = 2;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_IDLE = 0;
	
	public static final String TIMER_BEGUN_EVENT = "TIMER_BEGUN";
	public static final String TIMER_COMPLETED_EVENT = "TIMER_COMPLETED";
	
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ConnectionStateManager instance;
	/**
	 * All three maps are keyed by request code and are also locked explicitly on the map object
	 * itself around each access.
	 */
	private Map<Integer, TimerListener> listeners = Collections.synchronizedMap(new HashMap<Integer, ConnectionStateManager.TimerListener>());
	private Map<Integer, TimerConfig> configs = Collections.synchronizedMap(new HashMap<Integer, ConnectionStateManager.TimerConfig>());
	private Map<Integer, WaitingTimer> timers = Collections.synchronizedMap(new HashMap<Integer, ConnectionStateManager.WaitingTimer>());
	
	public static ConnectionStateManager getInstance()
	{
		if(instance == null)
		{
			synchronized(ConnectionStateManager.class) 
			{
				if(instance == null)
					instance = new ConnectionStateManager();
			}
		}
		return instance;
	}
	
	/**
	 * Throws if the code already has a listener. An existing config is kept, so setConfig may be
	 * called before register without being overwritten.
	 */
	public void register(int requestCode, TimerListener listener) 
			throws IllegalArgumentException
	{
		TimerListener l = null;
		synchronized (listeners) 
		{
			l = listeners.get(requestCode);
		}
		
		if(l != null)
			throw new IllegalArgumentException("Request code (" + requestCode + ") already registered.");
		else
		{
			synchronized (listeners) 
			{
				listeners.put(requestCode, listener);
			}
			
			TimerConfig config = null;
			synchronized (configs)
			{
				config = configs.get(requestCode);	
			}
			
			if(config == null)
			{
				config = new TimerConfig();
				synchronized (configs) 
				{
					configs.put(requestCode, config);	
				}
			}
		}
	}
	
	/**
	 * Returns the stored object itself, so changing its fields affects the next timer started for
	 * this code; returns null after unregister.
	 */
	public TimerConfig getConfig(int requestCode)
	{
		synchronized (configs) 
		{
			return configs.get(requestCode);
		}
	}
	
	/**
	 * A null config is replaced by the defaults, so a registered code always keeps a config to
	 * start from.
	 */
	public void setConfig(int requestCode, TimerConfig config)
	{
		if(config == null)
			config = new TimerConfig();
		
		synchronized (configs) 
		{
			configs.put(requestCode, config);
		}
	}
	
	/**
	 * Requires a prior register, else throws IllegalArgumentException. The new timer starts with
	 * empty status and text maps, so statuses put before this call are not carried over.
	 */
	public void startTimer(int requestCode)
	{
		TimerListener listener = null;
		
		synchronized (listeners) 
		{
			listener = listeners.get(requestCode);	
		}
		
		if(listener == null)
		{
			throw new IllegalArgumentException("Callback not registered for request code (" + requestCode + ").");
		}
		else
		{
			WaitingTimer timer = null;
			synchronized (timers) 
			{
				timer = timers.get(requestCode);
			}
			
			// Only sets the old timer's flag; its thread still finishes the current sleep and then
			// reports onCancelled.
			if(timer != null)
				timer.cancel();
			
			TimerConfig config = null;
			
			synchronized (configs) 
			{
				config = configs.get(requestCode);
			}
			
			timer = new WaitingTimer(config, requestCode);
			
			// The timer becomes reachable through putStatus only once it is stored below, so
			// statuses should be put after this method returns.
			timer.launch();
			
			synchronized (timers) 
			{
				timers.put(requestCode, timer);
			}
		}
	}
	
	/**
	 * Same as startTimer, except that durationMs is only echoed back in onCancelled and
	 * onProgressTimed; tick count and interval still come from the config.
	 */
	public void startTimerWithDuration(int requestCode, long durationMs)
	{
		TimerListener listener = null;
		
		synchronized (listeners) 
		{
			listener = listeners.get(requestCode);	
		}
		
		if(listener == null)
		{
			throw new IllegalArgumentException("Callback not registered for request code (" + requestCode + ").");
		}
		else
		{
			WaitingTimer timer = null;
			synchronized (timers) 
			{
				timer = timers.get(requestCode);
			}
			
			if(timer != null)
				timer.cancel();
			
			TimerConfig config = null;
			
			synchronized (configs) 
			{
				config = configs.get(requestCode);
			}
			
			timer = new WaitingTimer(config, requestCode, durationMs);
			
			timer.launch();
			
			synchronized (timers) 
			{
				timers.put(requestCode, timer);
			}
		}
	}
	
	/**
	 * Does nothing when no timer was started for the code; the key is any caller-chosen name for
	 * one piece of pending work.
	 */
	public void putStatus(int requestCode, String key, int status)
	{
		synchronized (timers) 
		{
			WaitingTimer timer = timers.get(requestCode);
			if(timer != null)
				timer.getStatusMap().put(key, status);
		}
	}
	
	/**
	 * Only overwrites keys already present and adds none. Replacing the value of an existing
	 * HashMap key is not a structural change, so iterating the key set while doing it does not
	 * throw.
	 */
	public void setAllStatuses(int requestCode, int status)
	{
		synchronized (timers) 
		{
			WaitingTimer timer = timers.get(requestCode);
			if(timer != null)
			{
				Map<String, Integer> statuses = timer.getStatusMap();
				if(!statuses.isEmpty())
				{
					Set<String> keys = statuses.keySet();
					for (String key : keys) 
					{
						statuses.put(key, status);
					}
				}
			}
		}
	}
	
	/**
	 * The text is stored under the same key as the status and reaches the listener alongside it.
	 */
	public void putStatusAndText(int requestCode, String statusKey, int status, String text)
	{
		synchronized (timers) 
		{
			WaitingTimer timer = timers.get(requestCode);
			if(timer != null)
			{
				timer.getStatusMap().put(statusKey, status);
				timer.getTextMap().put(statusKey, text);
			}
		}
	}
	
	public boolean isRegistered(int requestCode) 
	{
		TimerListener l = null;
		synchronized (listeners) 
		{
			l = listeners.get(requestCode);
		}
		
		return (l != null);
	}

	
	/**
	 * A timer that is still running is not cancelled; its later progress and result dispatches
	 * find no listener and report nothing.
	 */
	public void unregister(int requestCode) 
	{
		synchronized (listeners)
		{
			listeners.remove(Integer.valueOf(requestCode));
		}
		
		synchronized (configs) 
		{
			configs.remove(Integer.valueOf(requestCode));
		}
		
		synchronized (timers) 
		{
			timers.remove(Integer.valueOf(requestCode));
		}
	}
	
	/**
	 * Only raises the flag; the worker notices it after its current sleep, so onCancelled arrives
	 * up to one tickIntervalMs later.
	 */
	public void cancel(int requestCode)
	{
		WaitingTimer timer = null;
		synchronized (timers) 
		{
			timer = timers.get(requestCode);
		}
		
		if(timer != null)
		{
			timer.cancel();
		}
	}
	
	/**
	 * One instance per start call: it owns a worker thread and its own status and text maps, which
	 * callers fill through the manager.
	 */
	private class WaitingTimer implements Runnable
	{
		private TimerConfig config;
		private Thread thread;
		private int requestCode;
		private long durationMs;
		private boolean cancelled;
		private Map<String, Integer> statusMap;
		private Map<String, String> textMap;
		/**
		 * Created in showDialog and dismissed in dispatchResult, both of which run on the main
		 * looper.
		 */
		ProgressDialog progressDialog;
		
		public WaitingTimer(TimerConfig config, int requestCode)
		{
			this.config = config;
			this.requestCode = requestCode;
			
			statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());
			textMap = Collections.synchronizedMap(new HashMap<String, String>());
			
			// The thread is only created here; it is started in launch.
			thread = new Thread(this);
		}
		
		public WaitingTimer(TimerConfig config, int requestCode, long durationMs)
		{
			this.config = config;
			this.requestCode = requestCode;
			this.durationMs = durationMs;
			
			statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());
			textMap = Collections.synchronizedMap(new HashMap<String, String>());
			
			thread = new Thread(this);
		}
		
		public void cancel()
		{
			cancelled = true;
		}
		
		public synchronized Map<String, Integer> getStatusMap()
		{
			return statusMap;
		}
		
		public synchronized Map<String, String> getTextMap()
		{
			return textMap;
		}
		
		/**
		 * Blocks on the worker thread inside waitForStatuses, then hands the result to the main
		 * looper so that the dialog dismissal and the listener run on the UI thread.
		 */
		@Override
		public void run() 
		{ 
			final Integer result = waitForStatuses();
			
			new Handler(Looper.getMainLooper()).post(new Runnable() 
			{			
				@Override
				public void run() 
				{
					dispatchResult(result);
				}
			});		
		}
		
		/**
		 * Shows a dialog only when the config exists, has showDialog set and has a context. The
		 * back-press override never calls super, so back never closes the dialog on its own; with
		 * cancelOnBackPressed it cancels the timer, and the dialog closes when the result is
		 * dispatched.
		 */
		private void showDialog()
		{
			if(config != null && config.showDialog && config.context != null)
			{
				progressDialog = new ProgressDialog(config.context) 
				{
					@Override
					public void onBackPressed() 
					{
						if(config.cancelOnBackPressed)
							ConnectionStateManager.this.cancel(WaitingTimer.this.requestCode);				
					}
				};
				
				if(config.title != null)
					progressDialog.setTitle(config.title);
				else
					progressDialog.setTitle(config.context.getString(R.string.loading_));
				if(config.message != null)
					progressDialog.setMessage(config.message);
				else
					progressDialog.setMessage(config.context.getString(R.string.please_wait_));
				// When cancelable is true the ProgressDialog keeps its default cancel behaviour.
				if(!config.cancelable)
				{
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
				}
				
				// show can throw when the context can no longer host a window; the timer keeps
				// running without a dialog.
				try 
				{
					progressDialog.show();
				}
				catch (Exception e) 
				{
					Log.ERROR("", "GenericWaitingTimer: Unable to display progress dialog");
				}
			}
		}
		
		// Ticks until timeout, cancellation or every status is complete or failed
		protected Integer waitForStatuses(String... keys) 
		{						
			// With the defaults of 45 ticks at 1000 ms, this gives up after about 45 seconds. tick
			// counts down, so progress reports 45, 44, … down to 1. A tickCount of 0 returns
			// TIMED_OUT at once, and a negative one only reaches 0 after wrapping, so only
			// cancellation or finished statuses end the loop in practice.
			int tick = config.tickCount;
			Integer result = STATUS_TIMED_OUT;
			
			while(tick != 0)
			{
				UiUtils.logLn("\n\n");
				
				try
				{
					// Sleeping comes before any check, so the earliest result arrives one interval
					// after launch; an interrupted sleep is ignored and the tick proceeds.
					Thread.sleep(config.tickIntervalMs); 	
				}
				catch (Exception e) {}
				
				// Cancellation is checked before progress is posted, so the tick on which it is
				// seen reports no progress.
				if(this.cancelled)
				{
					result = STATUS_CANCELLED;
					break;
				}
				
				final int tickFinal = tick;
				new Handler(Looper.getMainLooper()).post(new Runnable() 
				{			
					@Override
					public void run() 
					{
						dispatchProgress(tickFinal);
					}
				});
				
				// An empty map never finishes the loop: without any putStatus call, the timer
				// always runs until it times out or is cancelled.
				if(statusMap != null && !statusMap.isEmpty())
				{
					UiUtils.logLn("PG: GenericWaitingTimer: AsyncTimer: StatusMap : " + statusMap);
			        // Copies the values so that the scan below sees a fixed snapshot while other
			        // threads keep putting statuses.
			        List<Integer> values = new CopyOnWriteArrayList<Integer>(statusMap.values()); 
			        UiUtils.logLn("PG: GenericWaitingTimer: AsyncTimer: StatusValues : " + values);
			        
			        if(values != null && !values.isEmpty())
			        {
			        	boolean allProcessSucceeded = true;
			        	for (Integer stateValue : values) 
		        		{
			        		// For example, {a=3, b=2} keeps ticking, while {a=3, b=4} ends the
			        		// loop with STATUS_ERROR as the result.
			        		if(stateValue == STATUS_COMPLETE || stateValue == STATUS_FAILED)
			        			continue;
			        		else
			        		{
			        			allProcessSucceeded = false;
			        			break;
			        		}
		        		}
			        	
			        	if(allProcessSucceeded)
			        	{
			        		result = STATUS_ERROR;
			        		break;
			        	}
			        }
				}
				tick--;
			}
			
			// Every break happens while tick is still above 0, so only running out of ticks lands
			// here.
			if(tick == 0)
				result = STATUS_TIMED_OUT;
			
			return result;
		}
		
		/**
		 * values[0] is the remaining tick count. The listener is looked up at dispatch time, and
		 * the live maps are passed, not copies.
		 */
		protected void dispatchProgress(Integer... values)
		{
			TimerListener listener = null;
			synchronized (listeners) 
			{
				listener = listeners.get(requestCode);
			}
			
			if(listener != null)
				listener.onProgress(requestCode, values[0].intValue(), 
						cancelled, statusMap, textMap);
		}
		
		/**
		 * The cancelled flag wins over statusCode, so a cancel that arrives after the loop has
		 * ended but before this runs still yields onCancelled.
		 */
		protected void dispatchResult(Integer statusCode)
		{
			if(progressDialog != null)
			{
				try 
				{
					progressDialog.dismiss();	
				} 
				catch (Exception e)
				{
					Log.ERROR("", "GenericWaitingTimer: Unable to dismiss progress dialog");
				}
			}
			
			TimerListener listener = null;
			synchronized (listeners) 
			{
				listener = listeners.get(requestCode);
			}
			
			if(listener != null)
			{
				if(cancelled)
					listener.onCancelled(requestCode, durationMs);
				else
					listener.onProgressTimed(requestCode, statusCode.intValue(), 
						durationMs, statusMap, textMap);
			}
		}
		
		/**
		 * The dialog is posted while the thread starts at once, so the first tick can begin before
		 * the dialog is on screen.
		 */
		private void launch() 
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() 
			{			
				@Override
				public void run() 
				{
					showDialog();
				}
			});
			thread.start();
		}
	}
	
	/**
	 * A non-static inner class, so an instance needs an enclosing manager, for example
	 * getInstance().new TimerConfig().
	 */
	public class TimerConfig
	{
		public Context context;
		public int tickCount = 45;
		public long tickIntervalMs = 1000L;
		public boolean showDialog = false;
		public boolean cancelable = false;
		public String title = null;
		public String message = null;
		public boolean cancelOnBackPressed = false;
	}
	
	/**
	 * The shown code calls every method on the main looper.
	 */
	public interface TimerListener
	{
		void onProgressTimed(int requestCode, int statusCode, long durationMs, 
				Map<String, Integer> statusMap, Map<String, String> textMap);
		void onCancelled(int requestCode, long durationMs);
		void onProgress(int requestCode, int tick, boolean cancelled, Map<String, Integer> statusMap, 
				Map<String, String> textMap);
	}
}
