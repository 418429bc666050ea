/*
 * Mutable holder of one int priority and four free-text strings, with plain getters and setters
 * and Java serialization support.
 */
package com.ixlavio.global.base;

import java.io.Serializable;

public class StringRecord implements Serializable {
	
	/**
	 * Defaults to 0, and the strings stay null until a setter runs; no setter checks for null.
	 */
	private int priority;
	private String label;
	private String summary;
	private String detail;
	private String extra;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
