/*
 * Holds one country's name, code and dial code in mutable fields that start as empty strings, so a
 * new instance never returns null until a setter stores it.
 */
package com.ixlavio.global.country;

public class Country {
	private String name = "";
	private String code = "";
	private String dialCode = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public String getDialCode() {
		return this.dialCode;
	}
	
	public void setDialCode(String dialCode) {
		this.dialCode = dialCode;
	}
}
