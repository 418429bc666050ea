/*
 * Contract for objects that supply a string id and a UserContact.
 */
package com.ixlavio.global.model;

import com.ixlavio.global.usercache.UserContact;

public interface ContactDaoProvider
{
	public String getId();

	public UserContact getDao();

}
