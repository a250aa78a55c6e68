/*
 * Declares no fields or methods of its own: all data and behaviour come from StackFrameReport, and
 * only its distinct type sets this report apart.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Report of the thread-local factory of declarative execution links: the totals and per-thread
 * entries of a thread-local factory report, published under its own name in the factory reports.
 */
@SuppressWarnings("nls")
public class ExecutionLinkReport extends StackFrameReport
{
	private static final long serialVersionUID = 4217598826098658555L;

	public static final String VERSION = ModuleVersion.register("$Id: ExecutionLinkReport.java $");
}
