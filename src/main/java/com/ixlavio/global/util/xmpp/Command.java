/*
 * Mutable, serializable record of one reconnect request, held in the command queue manager's map
 * under its type; its status goes from queued to active to done, and back to queued when the same
 * cause is enqueued again.
 */
package com.ixlavio.global.util.xmpp;

import java.io.Serializable;

public class Command implements Serializable {

	private long id;
	private String name;
	private int type;
	/**
	 * Boxed so it stays null when a cause has no entry in the manager's priority table.
	 */
	private Integer priority;
	private Long timestamp;
	private boolean background;
	private int status;

	public Command() {

	}

	@Override
	public String toString() {
		// The manager logs its whole queue map, which prints each entry through this method.
		return "Command{" + "id=" + id + ", name='" + name + '\'' + ", type="
				+ type + ", priority=" + priority + ", timestamp=" + timestamp
				+ ", isBackground=" + background + ", status=" + status + '}';
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	// Status values
	public static final int STATUS_QUEUED = 300;
	public static final int STATUS_ACTIVE = 302;
	public static final int STATUS_DONE = 303;
}
