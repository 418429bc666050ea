package com.ixlavio.global.util.xmpp;

import android.content.Context;

import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the command queue about once per second. It starts the highest-priority command with
 * status 300 when nothing is active or the active command has status 303. It stops the active
 * command when a strictly higher-priority one is waiting.
 */
public class XmppQueueRunner extends Thread {

	private Context context;
	CommandQueueManager queue;

	private boolean running, quitRequested;

	private int waitingCounter;

	private int maxWaitingTime;

	private long timeoutMillis;

	public XmppQueueRunner(Context context, CommandQueueManager queue,
			long timeoutMillis) {
		super();
		this.queue = queue;
		this.context = context;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public void start() {
		running = true;
		super.start();
	}

	public void setMaxWaitingTime(int maxWaitingTime) {
		this.maxWaitingTime = maxWaitingTime;
	}

	@Override
	public void run() {

		// quit() can be called from another thread, so the flag is read through the synchronized
		// getter.
		while (!isQuitRequested()) {

			Command current = queue.getActiveCommand();

			UiUtils.logLn("RTM: QueueRunner : run : maxWaitingTime: " + maxWaitingTime + " : waitingCounter: " + waitingCounter);
			
			UiUtils.logLn("RTM: QueueRunner : run : Loop:Start : "
					+ queue.getCommandQueue());

			CopyOnWriteArrayList<Command> currentQueue = queue
					.getCommandsSnapshot();

			if (currentQueue != null && !currentQueue.isEmpty()) {

				// collect the commands with status 300
				List<Command> queuedCommands = new ArrayList<Command>();
				for (Command c : currentQueue) {
					if (c.getStatus() == Command.STATUS_QUEUED) {
						queuedCommands.add(c);
					}
				}

				if (!queuedCommands.isEmpty()) {

					// sort by priority, highest first
					UiUtils.logLn("RTM: QueueRunner : run : before sort : " + queuedCommands);

					Collections.sort(queuedCommands, new Comparator() {
						@Override
						public int compare(Object o, Object o1) {
							return compareCommands((Command) o,
									(Command) o1);
						}

						public int compareCommands(Command a1, Command a2) {
							// The arguments are reversed (a2 before a1), so the list sorts in
							// descending order and index 0 holds the highest priority.
							return  a2.getPriority().compareTo(a1.getPriority());
						}
					});

					UiUtils.logLn("RTM: QueueRunner : run : after sort : " + queuedCommands);
					//get highest priority command
					Command nextInPriorityList = queuedCommands.get(0);

					//if there is no current command or its status is 303
					if (current == null
							|| current.getStatus() == Command.STATUS_DONE) {
						// The counter restarts only when a command is actually started.
						waitingCounter = 0;
						//mark current
						queue.markActive(nextInPriorityList);
						//process it
						queue.processCommand(nextInPriorityList);
					} else {

						// An equal priority never preempts the current command.
						if (nextInPriorityList.getPriority() > (current
								.getPriority())) {

							//STOP current
							queue.stopCurrentCommand();

						}
					}

				} else {
					//if max waiting time is specified and waiting time is passed the limit
					if (maxWaitingTime != 0 && waitingCounter > maxWaitingTime) {
						quit();
					}
				}

			}
			//increase waiting counter
			waitingCounter++;

			//check waiting count with max waiting count
			if (maxWaitingTime != 0 && waitingCounter > maxWaitingTime) {
				// waitingCounter counts loop passes (about seconds) since the last start, and 0
				// disables the limit. With maxWaitingTime 5, the runner quits on the sixth pass
				// without a start.
				quit();
			}


			UiUtils.logLn("RTM: QueueRunner : run : Loop:End : "
					+ queue.getCommandQueue());

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}

		}
		// Commands still pending when the loop ends are dropped, unless a newer runner has
		// started meanwhile (quit() lets one start while this one sleeps): the queue is its now.
		running = false;
		//QUIT
		if (queue.isCurrentRunner(this)) {
			queue.clearQueue();
		}
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void quit() {
		running = false;
		quitRequested = true;
		UiUtils.logLn("RTM: QueueRunner : quit : " + quitRequested);
	}

	public synchronized boolean isQuitRequested() {
		return quitRequested;
	}

}
