/*
 * Adds per-thread profiling to the session thread state: an on/off flag, a PrintWriter for profile
 * output, and a sequence counter read through getNextProfileSequenceCounter.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.io.PrintWriter;

public interface PRMonThreadState extends PRThreadState {

	public static final String VERSION = ModuleVersion.register("$Id: PRMonThreadState.java 53114 2013-04-26 06:34:31Z DrewParker $");

	public int getNextProfileSequenceCounter();

	public boolean getProfileThisThread();

	public PrintWriter getProfileWriter();

	public void setProfileThisThread(boolean bProfileThisThread);

}
