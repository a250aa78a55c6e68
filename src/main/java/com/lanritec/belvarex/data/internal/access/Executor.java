/*
 * Contract for running a database statement in two steps, prepare and execute, each of which may
 * throw SQLException.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;

public interface Executor
{
  String VERSION = ModuleVersion.register("$Id: Executor.java 151027 2015-08-28 09:13:55Z asmith $");
  void prepare() throws SQLException;
  void execute() throws SQLException;
}
