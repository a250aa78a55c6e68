/*
 * Declares a watch list of user names that can be added, removed singly or all at once, and read
 * back as a raw Set.
 */
package com.lanritec.belvarex.pub.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface TracerUserWatchList
{
	public static final String VERSION = ModuleVersion.register("$Id: TracerUserWatchList.java 0 2019-10-10 14:59:56Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	
	public void addUser(String aUserName);
	public boolean removeUser(String aUserName);
	public void removeAllUsers();
	public Set getUsers();
}
