/*
 * Contract for the set of user names the tracer watches: add one, remove one with a boolean
 * result, clear all, and read them back as a raw Set.
 */
package com.lanritec.belvarex.pub.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public abstract interface TracerUserWatchList
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerUserWatchList.java 69724 2013-09-24 19:19:02Z CaseyHart $");

  public abstract void addUser(String userName);

  public abstract boolean removeUser(String userName);

  public abstract void removeAllUsers();

  public abstract Set getUsers();
}
