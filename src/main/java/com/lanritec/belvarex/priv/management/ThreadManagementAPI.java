/*
 * Writes an XML-style ThreadStatus report of the JVM's threads into a buffer the caller supplies.
 * getThreadStatus climbs from the current thread's group to the root and enumerates every group
 * below it. For each group it lists and sorts the threads with CompareThreads, then writes one
 * Entry element for each thread that belongs directly to that group. When both a requestor list
 * and a name array are given, each entry also gets a Requestor attribute, looked up by position.
 * loadClass resolves this class during static initialisation so the logger can be bound to it.
 */
package com.lanritec.belvarex.priv.management;

import java.util.ArrayList;

/**
 * This class is the API or helper class for reporting the thread status
 * of the running system.
 */
public class ThreadManagementAPI extends ManagementAPIHelper
{
	/** The copyright statement */
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	/** The version id -- checked out revision */
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register(
							 "$Id: ThreadManagementAPI.java,v 1.4 2006/06/05 19:57:51 userone Exp $");

	/**
	 * Holds this class once it is resolved; the logger initialiser below fills it in.
	 */
	static Class ownClass;

	/**
	 * If the class cannot be resolved, loadClass throws NoClassDefFoundError and initialisation of
	 * this class fails.
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog
		= new com.lanritec.belvarex.priv.LogHelper(
			(null!=ownClass?ownClass:(ownClass=loadClass("com.lanritec.belvarex.priv.management.ThreadManagementAPI"))));

	/**
	 * Element and attribute names used in the report.
	 */
	private static final String THREAD_STATUS = "ThreadStatus";
	private static final String THREAD_INFO = "ThreadInfo";
	private static final String GROUP_NAME = "GroupName";
	private static final String THREAD_NAME = "ThreadName";
	private static final String REQUESTOR = "Requestor";
	private static final String PRIORITY = "Priority";
	private static final String DAEMON = "Daemon";
	private static final String ALIVE = "Alive";
	private static final String INTERRUPT = "Interrupt";

	/**
	 * Used as the Requestor value for a thread that is not in the requestor list.
	 */
	private static final String BLANK = "";
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	/**
	 * The caller owns sb; the method appends the whole report, including the opening and closing
	 * ThreadStatus tags, and returns nothing. aRequestorNames must run parallel to
	 * aRequestorThreadList, because a thread's name is taken from the same index the thread has in
	 * the list.
	 */
	public static void getThreadStatus( StringBuffer sb, java.util.List aRequestorThreadList, String [] aRequestorNames )
	{
		boolean haveReqInfo = false;
		// Requestor attributes are written only when both arguments are non-null; if either one is
		// null, the attribute is left out of every entry.
		if (aRequestorThreadList != null && aRequestorNames != null)
			haveReqInfo = true;

		initialize(sb, THREAD_STATUS);
		appendElementStart(sb, THREAD_INFO);

		CompareThreads comp = new CompareThreads();
		ThreadGroup curGrp = Thread.currentThread().getThreadGroup();
		ThreadGroup rootGrp = curGrp;
		ThreadGroup[] allGroups = null;
		int gcount = 0;
		int tcount = 0;
		int reqIdx = 0;
		Thread[] grpThreadA = null;
		ArrayList grpThreads = null;
		String gName = null;
		String tName = null;
		Thread theThread = null;
		String reqName = null;
		String daeName = null;
		String aliveName = null;
		String iterName = null;

		// Walks up to the top-level group so the enumeration below can reach groups outside the
		// current thread's branch.
		while (rootGrp.getParent() != null)
		{
			rootGrp = rootGrp.getParent();
		}

		// activeGroupCount is only an estimate, and enumerate fills at most the array's length and
		// returns how many groups it stored. The loops below are therefore bounded by gcount
		// rather than the array length.
		allGroups = new ThreadGroup[rootGrp.activeGroupCount()];
		gcount = rootGrp.enumerate(allGroups,true);

		for (int gidx = 0; gidx < gcount; gidx++)
		{
			ThreadGroup grp = allGroups[gidx];
			grpThreadA = new Thread[grp.activeCount()];
			// Enumerating a group also collects the threads of its subgroups, and those subgroups
			// are themselves entries in allGroups.
			tcount = grp.enumerate(grpThreadA);

			// Move Thread list to growable array list.
			grpThreads = new ArrayList();
			for (int i = 0; i < tcount; i++)
				grpThreads.add(grpThreadA[i]);

			// Use the CompareThreads comparator to sort the threads.
			java.util.Collections.sort(grpThreads, comp);

			// At this point we can start introspecting the Thread info...
			gName = grp.getName();
			for (int i = 0; i < tcount; i++)
			{
				theThread = (Thread)grpThreads.get(i);
				// Keeps only threads whose own group is grp, so a thread in a subgroup is reported
				// under that subgroup and not again under each ancestor.
				if( theThread.getThreadGroup() == grp )
				{
					tName = theThread.getName();

					if (haveReqInfo == true)
					{
						// indexOf matches by equals. For example, with the list [t1, t2] and the
						// names {"a","b"}, t2 gets "b", while a thread missing from the list gets
						// BLANK.
						reqIdx = aRequestorThreadList.indexOf(theThread);
						if( reqIdx > -1 ) reqName = aRequestorNames[reqIdx];
						else reqName = BLANK;
					}

					daeName = (theThread.isDaemon() ? TRUE : FALSE);
					aliveName = (theThread.isAlive() ? TRUE : FALSE);
					iterName = (theThread.isInterrupted() ? TRUE : FALSE);

					appendElementWithAtts(sb,"Entry");
					appendAttribute(sb,GROUP_NAME,gName);
					appendAttribute(sb,THREAD_NAME,tName);
					if (haveReqInfo == true) appendAttribute(sb,REQUESTOR,reqName);
					appendAttribute(sb,PRIORITY,theThread.getPriority());
					appendAttribute(sb,DAEMON,daeName);
					appendAttribute(sb,ALIVE,aliveName);
					appendAttribute(sb,INTERRUPT,iterName);
					appendElementWithAttsEnd(sb);
				}
			}
		}
		appendElementEnd(sb, THREAD_INFO);
		finish(sb, THREAD_STATUS);
	}

	/**
	 * Loads the named class, converting the ClassNotFoundException (checked)
	 * in to a throwable error (unchecked).
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
