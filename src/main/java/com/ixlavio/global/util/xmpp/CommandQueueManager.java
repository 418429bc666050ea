/*
 * Coordinates XMPP reconnection. Callers enqueue a cause code, which creates or re-arms one
 * Command per cause in a synchronized map and then starts an XmppQueueRunner if none is running.
 * processCommand marks a command active and either finishes it at once (already logged in, or a
 * ping failure soon after a result-6 completion) or broadcasts ConnectionLost and starts waiting
 * timer 4 with a 45-tick budget. ReconnectTimerListener reacts to that timer: progress restarts
 * XmppConService, completion marks the active command done and broadcasts the result, and an abort
 * re-enqueues the command while still disconnected. Runners are quit once no command is queued or
 * active.
 */
package com.ixlavio.global.util.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ixlavio.global.base.XmppManager;
import com.ixlavio.global.OncamClientBridge;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.ConnectionDetector;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.UiUtils;
import com.ixlavio.global.util.WaitingTimerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandQueueManager {

	/**
	 * Cause codes double as Command types and as keys of both cause maps; priorityByCause assigns
	 * 0 for FSM_RECONNECT up to 9 for NET_BACK.
	 */
	public static final int CAUSE_FSM_RECONNECT = 4000;
	public static final int CAUSE_BACKGROUND_SERVICE = 4001;
	public static final int CAUSE_MAIN_ACTIVITY = 4002;
	public static final int CAUSE_RECONNECT_TIMEOUT = 4003;
	public static final int CAUSE_CON_CLOSED = 4004;
	public static final int CAUSE_CON_CLOSED_ON_ERROR = 4005;
	public static final int CAUSE_CONNECT_EXCEPTION = 4006;
	public static final int CAUSE_LOGIN_EXCEPTION = 4007;
	public static final int CAUSE_PING_FAILED = 4008;
	public static final int CAUSE_NET_BACK = 4009;

	private Map<Integer, Integer> priorityByCause;
	private Map<Integer, String> nameByCause;
	/**
	 * One Command per cause code; enqueueing a cause again reuses its entry instead of adding a
	 * duplicate.
	 */
	private Map<Integer, Command> commandQueue;
	/**
	 * Every runner started, keyed by its start time in milliseconds, so cancelAllRunners can quit
	 * each one.
	 */
	private Map<Long, XmppQueueRunner> runnerById;

	// Singleton
	private static volatile CommandQueueManager instance = null;
	private ConnectionDetector connectionDetector;
	private Context context;
	private XmppQueueRunner queueRunner;
	public static final int TIMEOUT_SECONDS = 45;
	/**
	 * Result of the last completed reconnect timer; processCommand reads it to skip early ping
	 * failures and clears it before each new wait.
	 */
	private XmppConResponse reconnectState;

	private CommandQueueManager() {
		commandQueue = Collections.synchronizedMap(new HashMap<Integer, Command>());
		priorityByCause = Collections.synchronizedMap(new HashMap<Integer, Integer>());
		nameByCause = Collections.synchronizedMap(new HashMap<Integer, String>());
		runnerById = Collections.synchronizedMap(new HashMap<Long, XmppQueueRunner>());
		initMaps();
	}

	/**
	 * Double-checked locking builds the instance once, but the context field is overwritten on
	 * every call, so broadcasts and service starts use whichever context was passed last.
	 */
	public static CommandQueueManager getInstance(Context context) {
		if (instance == null) {
			synchronized (CommandQueueManager.class) {
				if (instance == null) {
					CommandQueueManager created = new CommandQueueManager();
					created.connectionDetector = new ConnectionDetector(context);
					instance = created;
				}
			}
		}
		instance.context = context;
		return instance;
	}

	public static CommandQueueManager peekInstance() {
		return instance;
	}

	/**
	 * Listener for waiting timer 4; the completion and cancel callbacks return early for any other
	 * timer type, and onProgress acts only when the type is 4.
	 */
	class ReconnectTimerListener implements WaitingTimerManager.TimerListener {

		@Override
		public void onProgressTimed(int waitingType, int waitingCounter, long timeElapse,
				Map<String, Integer> progressState, Map<String, String> progressText) {

			// 4 is the reconnect timer
			if (waitingType != 4) {
				return;
			}

			// The counter at completion is stored with the active command as the reconnect result,
			// which processCommand later compares against 6.
			if (queueRunner != null) {
				reconnectState = new XmppConResponse(getActiveCommand(), waitingCounter);
			}
			UiUtils.logLn("RTM: GenericWaitingTimer : complete : start : isRunning(QR) : "
					+ queueRunner.isRunning());

			UiUtils.logLn("RTM: GenericWaitingTimer : complete : start : " + commandQueue);

			UiUtils.logLn("RTM: WT:C: requestCode: " + waitingType);
			UiUtils.logLn("RTM: WT:C: timerResponse: " + waitingCounter);
			UiUtils.logLn("RTM: WT:C: status: " + progressState);
			UiUtils.logLn("RTM: WT:C: message: " + progressText);

			// Marked done before the idle check below, so the command that just finished does not
			// keep the runners alive.
			if (getActiveCommand() != null) {
				getActiveCommand().setStatus(Command.STATUS_DONE);
			}
			// 6 means the reconnect succeeded
			if (waitingCounter == 6) {
				// On result 6 every runner is quit and the whole queue is emptied, so the next
				// enqueue of any cause creates a fresh Command.
				cancelAllRunners();
				synchronized (commandQueue) {
					commandQueue.clear();
				}
				UiUtils.logLn("RTM: *************************** SUCCESS ************************");
			} else {
				// Any other result stops the runners only when no queued or active command
				// remains.
				stopRunnerIfIdle();
			}

			UiUtils.logLn("RTM: GenericWaitingTimer : complete : start : isRunning(QR) : "
					+ queueRunner.isRunning());

			UiUtils.logLn("RTM: GenericWaitingTimer : complete : stop : " + commandQueue);

			final int timerResponse = waitingCounter;
			final int requestCode = waitingType;

			// Broadcast the result to any interested receiver
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BROADCAST).post(new Runnable() {
				@Override
				public void run() {
					UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamReconnectionManager: complete: timerResponse: "
							+ timerResponse);
					Intent broadcastIntent = new Intent("xmpp_reconnect");
					broadcastIntent.putExtra("RequestCode", requestCode);
					broadcastIntent.putExtra("TimerResponse", timerResponse);
					context.sendBroadcast(broadcastIntent);
				}
			});

			// The listener is unregistered before the retry is scheduled, so the next
			// processCommand has to register a new one.
			cancelWaitingTimer();

			// 5 means the reconnect failed; retry after a short delay
			if (waitingCounter == 5) {
				// new Handler() binds to the calling thread's Looper; the retry runs 2000 ms later
				// on that thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						retryReconnect();
					}
				}, 2000L);
			}

		}

		/**
		 * Reports success if already connected, otherwise queues a reconnect-timeout command,
		 * as long as no command is pending or active.
		 */
		private void retryReconnect() {
			// Does nothing while another command is queued or active, so a retry never competes
			// with a reconnect already under way.
			if (!hasPendingOrActive()) {
				boolean isConnected = false;
				// Outside application mode the login state comes from XmppManager, inside it from
				// the shared OncamXmppConnection.
				if (!OncamClientBridge.isApplicationMode()) {
					isConnected = XmppManager.getInstance().isLoggedIn();
				} else {
					isConnected = OncamXmppConnection.getInstance().isConnectedAndAuthenticated();

				}
				if (isConnected)
					AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BROADCAST).post(new Runnable() {
						@Override
						public void run() {
							UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamReconnectionManager: timeoutHandler: ALL_SUCCESS");
							Intent broadcastIntent = new Intent("xmpp_reconnect");
							// Same request code 4 and response 6 that a successful timer
							// completion sends, so receivers handle both alike.
							broadcastIntent.putExtra("RequestCode", 4);
							broadcastIntent.putExtra("TimerResponse", 6);
							context.sendBroadcast(broadcastIntent);
						}
					});
				else {
					CommandQueueManager.getInstance(context)
							.enqueueCommand(CAUSE_RECONNECT_TIMEOUT);
				}
			}
		}

		@Override
		public void onProgress(int waitingType, int waitingCounter, boolean isNetworkChecking,
				Map<String, Integer> progressState, Map<String, String> progressText) {

			UiUtils.logLn("RTM: WT:P: requestCode: " + waitingType);
			UiUtils.logLn("RTM: WT:P: waitingCounter: " + waitingCounter);
			UiUtils.logLn("RTM: WT:P: status: " + progressState);
			UiUtils.logLn("RTM: WT:P: message: " + progressText);
			// processCommand sets status 1 for the command's type when the timer starts and
			// restartXmpp moves it to 2, so the service is restarted only while it is still 1;
			// with no internet the status stays 1 and the next progress tick tries again.
			Command activeCommand = getActiveCommand();
			// Restart the connection service while the active command is still in its initial state
			if (waitingType == 4 && !isNetworkChecking && progressState != null
					&& activeCommand != null) {
				String commandType = activeCommand.getType() + "";
				if (progressState.get(commandType) != null
						&& progressState.get(commandType) == 1) {
					restartXmpp(activeCommand.getType());
				}
			}
		}

		@Override
		public void onCancelled(int waitingType, long id) {
			UiUtils.logLn("RTM: WT: Abort : requestCode: " + waitingType);

			if (waitingType != 4) {
				return;
			}

			Command activeCommand = getActiveCommand();
			// Only handle the abort of the active command
			if (activeCommand == null || activeCommand.getId() != id) {
				return;
			}

			activeCommand.setStatus(Command.STATUS_DONE);
			stopRunnerIfIdle();
			cancelWaitingTimer();

			boolean isConnected = false;
			if (!OncamClientBridge.isApplicationMode()) {
				isConnected = XmppManager.getInstance().isLoggedIn();
			} else {
				isConnected = OncamXmppConnection.getInstance().isConnectedAndAuthenticated();
			}
			// The aborted command was just marked done, so when nothing else is pending and the
			// link is still down its cause is enqueued again, which gives the entry a new id and
			// queued status.
			if (!hasPendingOrActive() && !isConnected) {
				if (UiUtils.loadUserInfo(context) == null) {
					UiUtils.logLn("PG: XMPP: Unable to find UserInfo, so aborted command ignored");
				} else {
					// Queue the aborted command again
					CommandQueueManager.getInstance(context).enqueueCommand(
							activeCommand.getType());
				}
			}
		}
	}

	/**
	 * Returns the live synchronized map; anyone iterating it must hold its lock, as the methods
	 * here do.
	 */
	public Map<Integer, Command> getCommandQueue() {
		return commandQueue;
	}

	public CopyOnWriteArrayList<Command> getCommandsSnapshot() {
		synchronized (commandQueue) {
			return new CopyOnWriteArrayList<Command>(commandQueue.values());
		}
	}

	/**
	 * Returns the first active command in hash-map iteration order, or null when none is active.
	 */
	public Command getActiveCommand() {
		synchronized (commandQueue) {
			for (Command command : commandQueue.values()) {
				if (command.getStatus() == Command.STATUS_ACTIVE) {
					return command;
				}
			}
		}
		return null;
	}

	/**
	 * Looks the entry up by the argument's type, so the map's Command is marked even if a
	 * different object is passed.
	 */
	public void markActive(Command command) {
		synchronized (commandQueue) {
			commandQueue.get(command.getType()).setStatus(Command.STATUS_ACTIVE);
		}
	}

	private void initMaps() {
		synchronized (priorityByCause) {
			priorityByCause.put(CAUSE_FSM_RECONNECT, 0);
			priorityByCause.put(CAUSE_BACKGROUND_SERVICE, 1);
			priorityByCause.put(CAUSE_MAIN_ACTIVITY, 2);
			priorityByCause.put(CAUSE_RECONNECT_TIMEOUT, 3);
			priorityByCause.put(CAUSE_CON_CLOSED, 4);
			priorityByCause.put(CAUSE_CON_CLOSED_ON_ERROR, 5);
			priorityByCause.put(CAUSE_CONNECT_EXCEPTION, 6);
			priorityByCause.put(CAUSE_LOGIN_EXCEPTION, 7);
			priorityByCause.put(CAUSE_PING_FAILED, 8);
			priorityByCause.put(CAUSE_NET_BACK, 9);
		}
		synchronized (nameByCause) {
			nameByCause.put(CAUSE_CON_CLOSED, "CON_CLOSED");
			nameByCause.put(CAUSE_CON_CLOSED_ON_ERROR, "CON_CLOSED_ON_ERROR");
			nameByCause.put(CAUSE_NET_BACK, "NET_BACK");
			nameByCause.put(CAUSE_MAIN_ACTIVITY, "MAIN_ACTIVITY");
			nameByCause.put(CAUSE_FSM_RECONNECT, "FSM_RECONNECT");
			nameByCause.put(CAUSE_CONNECT_EXCEPTION, "CONNECT_EXCEPTION");
			nameByCause.put(CAUSE_LOGIN_EXCEPTION, "LOGIN_EXCEPTION");
			nameByCause.put(CAUSE_PING_FAILED, "PING_FAILED");
			nameByCause.put(CAUSE_RECONNECT_TIMEOUT, "RECONNECT_TIMEOUT");
			nameByCause.put(CAUSE_BACKGROUND_SERVICE, "BACKGROUND_SERVICE");
		}
	}

	/**
	 * A done entry for the cause is re-armed with queued status and a new id, a queued or active
	 * entry is left as it is, and a missing one is built from the name and priority maps; its
	 * timestamp and background flag keep their first values on later re-arms. The runner is
	 * started in every case.
	 */
	public void enqueueCommand(int cause) {
		UiUtils.logLn("RTM: queue : commandName : " + cause);
		UiUtils.logLn("RTM: queue : before : queueMap : " + commandQueue);
		// Taken before locking: the command counts as background when the app is not open at
		// enqueue time.
		boolean isBackground = !CommonUtils.isAppOpened();

		Command command = null;
		synchronized (commandQueue) {
			command = commandQueue.get(cause);
			if (command != null) {
				if (command.getStatus() == Command.STATUS_DONE) {
					command.setStatus(Command.STATUS_QUEUED);
					// The fresh id lets onCancelled tell this run of the cause from an abort of an
					// older timer.
					command.setId(System.currentTimeMillis());
				}
			}
		}
		if (command == null) {
			command = new Command();
			command.setId(System.currentTimeMillis());
			synchronized (nameByCause) {
				// A cause with no map entry gets a null name and a null priority.
				command.setName(nameByCause.get(cause));
			}
			command.setType(cause);
			synchronized (priorityByCause) {
				command.setPriority(priorityByCause.get(cause));
			}
			command.setTimestamp(System.currentTimeMillis());
			command.setBackground(isBackground);
			command.setStatus(Command.STATUS_QUEUED);
			synchronized (commandQueue) {
				commandQueue.put(cause, command);
			}
		}

		UiUtils.logLn("RTM: queue : after : queueMap : " + commandQueue);

		startQueueRunner();
	}

	/**
	 * A new runner is created only when none exists or the last one has stopped, and each is also
	 * recorded in runnerById for cancelAllRunners.
	 */
	private void startQueueRunner() {
		final long key = System.currentTimeMillis();

		if (queueRunner != null && queueRunner.isRunning()) {
			UiUtils.logLn("RTM: trigger: QueueRunner : already running");
		} else {
			// The runner gets the singleton and a 45-second maximum wait, the same value used as
			// the timer's tick count.
			queueRunner = new XmppQueueRunner(context, instance, key);
			queueRunner.setMaxWaitingTime(TIMEOUT_SECONDS);
			synchronized (runnerById) {
				runnerById.put(key, queueRunner);
			}
			queueRunner.start();
			UiUtils.logLn("RTM: trigger: QueueRunner : start new");
		}
	}

	boolean isCurrentRunner(XmppQueueRunner runner) {
		return queueRunner == runner;
	}

	private void pauseQueueRunner() {
		if (queueRunner != null) {
			queueRunner.quit();
		}
	}

	public void stopCurrentCommand() {
		UiUtils.logLn("RTM: stopCurrentCommand : " + getActiveCommand());
		WaitingTimerManager.getInstance().cancel(4);
	}

	/*
	 * If there is no PENDING or ACTIVE command then the command queue should stop
	 */
	private void stopRunnerIfIdle() {
		synchronized (commandQueue) {
			if (commandQueue.isEmpty()) {
				cancelAllRunners();

			} else {
				List<Command> commands = new CopyOnWriteArrayList<Command>(
						commandQueue.values());
				boolean isNotIdle = false;
				for (Command c : commands) {
					if (c.getStatus() == Command.STATUS_QUEUED
							|| c.getStatus() == Command.STATUS_ACTIVE) {
						isNotIdle = true;
						break;
					}
				}
				if (!isNotIdle) {
					cancelAllRunners();
				}
			}
		}
	}

	/**
	 * Quits each registered runner, then empties the registry; queueRunner still points at the
	 * last one, and startQueueRunner checks isRunning before replacing it.
	 */
	private void cancelAllRunners() {
		synchronized (runnerById) {
			if (!runnerById.isEmpty()) {
				Set<Long> interrupterSet = runnerById.keySet();
				Iterator<Long> it = interrupterSet.iterator();
				while (it.hasNext()) {
					Long key = it.next();
					XmppQueueRunner vr = runnerById.get(key);
					if (vr != null) {
						vr.quit();
					}
				}
			}
		}
		synchronized (runnerById) {
			runnerById.clear();
		}
	}

	/**
	 * For MAIN_ACTIVITY, FSM_RECONNECT and BACKGROUND_SERVICE the command finishes at once when
	 * already logged in. For PING_FAILED it finishes at once within one ping interval of a
	 * result-6 completion. Every other case broadcasts ConnectionLost and starts timer 4 with the
	 * command's id.
	 */
	public void processCommand(final Command command) {
		UiUtils.logLn("RTM: processCommand : " + command);
		synchronized (commandQueue) {
			Command queued = commandQueue.get(command.getType());
			if (queued != null) {
				queued.setStatus(Command.STATUS_ACTIVE);
			}
			if (getActiveCommand() != null) {
				getActiveCommand().setStatus(Command.STATUS_ACTIVE);
			}
		}

		if (command.getType() == CAUSE_MAIN_ACTIVITY
				|| command.getType() == CAUSE_FSM_RECONNECT
				|| command.getType() == CAUSE_BACKGROUND_SERVICE) {
			boolean isLoggedIn = false;
			if (!OncamClientBridge.isApplicationMode()) {
				isLoggedIn = XmppManager.getInstance().isLoggedIn();
			} else {
				isLoggedIn = OncamXmppConnection.getInstance().isConnectedAndAuthenticated();
			}
			if (isLoggedIn) {
				synchronized (commandQueue) {
					commandQueue.get(command.getType()).setStatus(Command.STATUS_DONE);
					if (getActiveCommand() != null) {
						getActiveCommand().setStatus(Command.STATUS_DONE);
					}
				}
				stopRunnerIfIdle();
				AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BROADCAST).post(new Runnable() {
					@Override
					public void run() {

						UiUtils.logLn("PG: XMPP_LOADER_BUG: OncamReconnectionManager: processCommand: ALL_SUCCESS");
						Intent broadcastIntent = new Intent("xmpp_reconnect");
						broadcastIntent.putExtra("RequestCode", 4);
						broadcastIntent.putExtra("TimerResponse", 6);
						// Tells receivers that the success came from an existing connection rather
						// than a completed wait.
						broadcastIntent.putExtra("IsAlreadyConnected", true);
						context.sendBroadcast(broadcastIntent);
					}
				});
				return;
			}
		} else if (command.getType() == CAUSE_PING_FAILED) {
			// Skip a ping failure that arrives within one ping interval of a successful reconnect
			if (reconnectState != null
					&& reconnectState.getResponse() == 6) {
				int timeout = 0;
				if (!OncamClientBridge.isApplicationMode()) {
					timeout = XmppManager.getInstance().getPingInterval();
				} else {
					timeout = OncamXmppConnection.getInstance().getPingInterval();
				}
				// The interval is multiplied by 1000 into milliseconds: with 30 and a result
				// stamped at T, a ping failure before T+30000 is marked done without reconnecting.
				if (System.currentTimeMillis() < timeout * 1000 + reconnectState.getResTimestamp()) {
					synchronized (commandQueue) {
						commandQueue.get(command.getType()).setStatus(Command.STATUS_DONE);
						if (getActiveCommand() != null) {
							getActiveCommand().setStatus(Command.STATUS_DONE);
						}
					}
					stopRunnerIfIdle();
					return;
				}
			}

		}
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.BROADCAST).post(new Runnable() {
			@Override
			public void run() {
				Intent broadcastIntent = new Intent("xmpp_reconnect");
				broadcastIntent.putExtra("RequestCode", 4);
				broadcastIntent.putExtra("msg", "ConnectionLost");
				context.sendBroadcast(broadcastIntent);
			}
		});
		// Cleared first, so a ping failure during this new wait is not skipped.
		reconnectState = null;
		startReconnectWaiting();
		// The listener is registered before the timer starts; status 1 for this command's type is
		// what onProgress checks before restarting the service.
		WaitingTimerManager.getInstance().startTimerWithDuration(4,
				command.getId());
		WaitingTimerManager.getInstance().putStatus(4, "" + command.getType(), 1);

	}

	private void startReconnectWaiting() {
		ReconnectTimerListener reconnectTmrListener = new ReconnectTimerListener();
		try {
			WaitingTimerManager.getInstance().register(4,
					reconnectTmrListener);
		} catch (IllegalArgumentException e) {
			WaitingTimerManager.getInstance().unregister(4);
			WaitingTimerManager.getInstance().register(4,
					reconnectTmrListener);
		}
		WaitingTimerManager.TimerConfig timerConfig = WaitingTimerManager.getInstance()
				.getConfig(4);
		timerConfig.showDialog = false;
		timerConfig.tickCount = TIMEOUT_SECONDS;
	}

	/**
	 * True when any entry is queued or active; false for an empty queue or one that holds only
	 * done entries.
	 */
	public boolean hasPendingOrActive() {
		synchronized (commandQueue) {
			if (commandQueue.isEmpty())
				return false;

			List<Command> commands = new CopyOnWriteArrayList<Command>(commandQueue.values());
			Iterator<Command> it = commands.iterator();
			while (it.hasNext()) {
				Command c = it.next();
				if (c.getStatus() == Command.STATUS_QUEUED
						|| c.getStatus() == Command.STATUS_ACTIVE) {
					return true;
				}
			}
		}
		return false;
	}

	private void cancelWaitingTimer() {
		WaitingTimerManager.getInstance().unregister(4);
	}

	/**
	 * Receives the active command's type. Without internet it returns before changing anything;
	 * otherwise status 2 stops further restarts during this wait, and then XmppConService is
	 * started.
	 */
	private void restartXmpp(int waitingType) {
		final String commandLabel = "" + waitingType;
		if (!connectionDetector.isConnectingToInternet())
			return;
		WaitingTimerManager.getInstance().putStatus(4, commandLabel, 2);

		context.startService(new Intent(context, XmppConService.class));
	}

	/**
	 * Empties the map without stopping runners or the waiting timer.
	 */
	public void clearQueue() {
		synchronized (commandQueue) {
			commandQueue.clear();
		}

	}
}
