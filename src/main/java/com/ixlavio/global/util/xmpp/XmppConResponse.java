/*
 * Holds a response code and the time it was created, together with its own copy of the request
 * command. The constructor copies the request's fields into a new Command, so setter calls on the
 * request object afterwards do not change this copy.
 */
package com.ixlavio.global.util.xmpp;

import com.ixlavio.global.util.UiUtils;

public class XmppConResponse {

	/**
	 * These are named codes, but the class stores whatever int it is given and never checks it
	 * against them.
	 */
	public static final int RESPONSE_CODE_3 = 3;
	public static final int RESPONSE_CODE_4 = 4;
	public static final int RESPONSE_CODE_5 = 5;
	public static final int RESPONSE_CODE_6 = 6;

	private Command command;
	private int response;
	private long resTimestamp;

	/**
	 * Leaves command null and resTimestamp zero; it can only be called from inside this class.
	 */
	private XmppConResponse() {
	}

	public XmppConResponse(Command request, final int response) {
		super();
		this.response = response;
		// Records wall-clock millis when the response object is built; the request's own timestamp
		// is copied separately below.
		resTimestamp = System.currentTimeMillis();

		// A Command is made even for a null request, so getCommand returns an empty Command rather
		// than null.
		command = new Command();

		if (request != null) {
			command.setId(request.getId());
			command.setName(request.getName());
			command.setType(request.getType());
			command.setPriority(request.getPriority());
			command.setTimestamp(request.getTimestamp());
			command.setBackground(request.isBackground());
			command.setStatus(request.getStatus());
		}

		// Logged after every field is set, so the line shows the copied command.
		UiUtils.logLn("RTM: Last : XmppConResponse : " + this);
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public int getResponse() {
		return response;
	}

	public void setResponse(int response) {
		this.response = response;
	}

	public long getResTimestamp() {
		return resTimestamp;
	}

	public void setResTimestamp(long resTimestamp) {
		this.resTimestamp = resTimestamp;
	}

	@Override
	public String toString() {
		return "XmppConResponse{" +
				"command=" + command +
				", response=" + response +
				", resTimestamp=" + resTimestamp +
				'}';
	}
}
