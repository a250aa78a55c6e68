/*
 * Reads a comma-separated profiler trace line by line and totals allocations and frees per class,
 * per traceback site and per site/class pair, then writes an optional text summary and a CSV
 * report. main calls reset and setup, then loops: readProfileData sends each line to a constructor
 * or handler that fills the shared static maps, and generateSummaryOutput and generateCSVOutput
 * report from them. Counts first go into per-session Counts objects. handleStopProfile folds them
 * into the totals the reports read, and handleStartProfile flushes CSV rows and zeroes totals when
 * the interaction name changes. Class and method lines must come before the allocation and
 * traceback lines that refer to them, because lookups happen when each record is built.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ProfileAgentAnalysis
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ProfileAgentAnalysis.java,v 1.22 2006/04/26 21:10:42 devuser Exp $");

	protected static final LogHelper oLog = new LogHelper(ProfileAgentAnalysis.class);

	/**
	 * Eighty blanks used to pad class names into a column in the grand-totals table; the padding
	 * length is at most 49, so the array is always long enough.
	 */
	private static char[] spacer = new char[80];

	protected static String gLineSeparator = System.getProperty("line.separator");	// cache line separator

	/**
	 * Set by setup from -out, -csv and the final bare argument.
	 */
	private static String sTraceFileName = null;
	private static String sCSVFileName = null;
	private static String sOutputFileName = null;

	/**
	 * gWriter stays null unless -out was given, and then generateSummaryOutput does nothing;
	 * gCSVWriter is always opened because setup requires -csv.
	 */
	private static BufferedReader gReader = null;
	private static BufferedWriter gWriter = null;
	private static BufferedWriter gCSVWriter = null;

	/**
	 *  Maps class unique ID to class info
	 */
	protected static Map gClassMap = new HashMap();

	/**
	 *  Maps class name to class info (returns same object as above)
	 */
	protected static Map gClassByName = new TreeMap();

	/**
	 * Method id to MethodInfo, filled by the MethodInfo constructor and read when tracebacks are
	 * resolved or printed.
	 */
	protected static Map gMethodMap = new HashMap();
	protected static Map gTraceMap = new HashMap();	// maps traceback id to track info

	/**
	 * Keys are traceback ids compared as strings, so site "10" is reported before site "9".
	 */
	protected static Map gTraceByName = new TreeMap();	// maps traceback id to track info, sorted

	/**
	 * Values are serial strings, not ObjectInfo instances; an ObjectMove line re-keys an entry so
	 * the same serial can be found under the new id.
	 */
	protected static StringMap gObjectIdMap = new HashStringMap();	// maps JVMPI objectIds to internal serial #'s
	protected static Map gObjectMap = new HashMap();	// maps serial # to object info
	/**
	 * Shared by both ObjectInfo constructors, so class objects and allocated objects draw serials
	 * from one sequence starting at 1.
	 */
	protected static long gNextObjectSerial = 1L;	// next object serial #

	private static int gNumGCs = 0;
	private static int gProfileNumber = 0;
	/**
	 * Start comes from the first EnableProfile in a read and end from the last DisableProfile;
	 * both are cleared at the start of each readProfileData call.
	 */
	private static String gProfileStart = null;
	private static String gProfileEnd = null;

	private static boolean gHaveDetailAlloc = false;
	private static boolean gTrackClassInfo = false;

	/**
	 * Printed by main after each read; gNumSiteClassCombo counts per-site class entries created in
	 * SiteInfo.mByClass.
	 */
	protected static long gNumClasses = 0;
	protected static long gNumSites = 0;
	protected static long gNumSiteClassCombo = 0;

	/**
	 * A default of -1 lets every pair with non-negative counts pass the CSV threshold checks.
	 */
	private static long gThreshholdAlloc = -1L;
	private static long gThreshholdFree = -1L;
	private static long gThreshholdFreeSameGC = -1L;
	/**
	 * Not cleared between generateCSVOutput calls, so the printed number is cumulative across
	 * interactions.
	 */
	private static long gNumSuppressedByThreshhold = 0L;
	/**
	 * Set by -gt: adds the per-class table to the summary, drops the Interaction CSV column, and
	 * stops interaction changes from flushing and zeroing totals.
	 */
	private static boolean gGrandTotals = false;

	/**
	 * Prefix lists from -xlist and -ilist; setup lets at most one of them be non-null.
	 */
	protected static ArrayList gExcludeList = null;
	protected static ArrayList gIncludeList = null;

	/**
	 * Guards the CSV header, because generateCSVOutput runs once per interaction change as well as
	 * from main.
	 */
	private static boolean gWrittenHeaderLine = false;

	/**
	 * Current interaction name from StartProfile lines; null until the first one, and its presence
	 * changes the CSV column layout.
	 */
	private static String gInteraction = null;

	static
	{
		Arrays.fill(spacer, ' ');
	}

	/**
	 * Puts every listed static back to its starting value so the tool can be run again in the same
	 * JVM.
	 */
	static void reset()
	{
		spacer = new char[80];
		Arrays.fill(spacer, ' ');

		gLineSeparator = System.getProperty("line.separator");	// cache line separator

		sTraceFileName = null;
		sCSVFileName = null;
		sOutputFileName = null;

		gReader = null;
		gWriter = null;
		gCSVWriter = null;

		gClassMap = new HashMap();
		gClassByName = new TreeMap();
		gMethodMap = new HashMap();
		gTraceMap = new HashMap();	// maps traceback id to track info

		gTraceByName = new TreeMap();	// maps traceback id to track info, sorted

		gObjectIdMap = new HashStringMap();	// maps JVMPI objectIds to internal serial #'s
		gObjectMap = new HashMap();	// maps serial # to object info
		gNextObjectSerial = 1L;	// next object serial #

		gNumGCs = 0;
		gProfileNumber = 0;
		gProfileStart = null;
		gProfileEnd = null;

		gHaveDetailAlloc = false;
		gTrackClassInfo = false;

		gNumClasses = 0;
		gNumSites = 0;
		gNumSiteClassCombo = 0;

		gThreshholdAlloc = -1L;
		gThreshholdFree = -1L;
		gThreshholdFreeSameGC = -1L;
		gNumSuppressedByThreshhold = 0L;
		gGrandTotals = false;

		gWrittenHeaderLine = false;

		gExcludeList = null;
		gIncludeList = null;
	}

	/**
	 * Runs the whole tool: reset, parse arguments and open files, then read and report while
	 * readProfileData says an EnableProfile line was seen, and finally close the reader and
	 * writers.
	 */
	public static void main(String[] args)
	{
		try
		{
			// Must run before setup, whose -xlist/-ilist checks rely on both lists starting out
			// null.
			reset();
			setup(args);

			// The first read normally consumes the whole file; a later call finds end of input,
			// returns false and ends the loop, unless a malformed line stopped the previous read
			// early.
			while (true)
			{
				if ( !readProfileData())
				{
					break;
				}

				System.out.print("Found ");
				System.out.print(gNumClasses);
				System.out.println(" class definitions");

				System.out.print("Found ");
				System.out.print(gNumSites);
				System.out.println(" allocation sites");

				System.out.print("Found ");
				System.out.print(gNumSiteClassCombo);
				System.out.println(" site/class pairs");

				// Gives the summary a printable end stamp, since writing a null String to a Writer
				// throws.
				if (gProfileEnd == null)
				{
					gProfileEnd = "<missing>";
				}

				generateSummaryOutput();
				generateCSVOutput();
			}
		}
		catch (IllegalArgumentException iae)
		{
			if (gReader != null)
			{
				try
				{
					gReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (gWriter != null)
			{
				try
				{
					gWriter.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (gCSVWriter != null)
			{
				try
				{
					gCSVWriter.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			return;
		}
		catch (Throwable e)
		{
			if (gReader != null)
			{
				try
				{
					gReader.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}

			if (gWriter != null)
			{
				try
				{
					gWriter.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}

			if (gCSVWriter != null)
			{
				try
				{
					gCSVWriter.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}

			throw e;
		}

		// Closing flushes the buffered writers; without this the tail of both output files could
		// be lost.
		if (gReader != null)
		{
			try
			{
				gReader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (gWriter != null)
		{
			try
			{
				gWriter.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (gCSVWriter != null)
		{
			try
			{
				gCSVWriter.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the segment header, the GC count, an optional per-class table (with -gt), then the
	 * resolved traceback of every included site. It reads mTotals, so it gives correct figures
	 * only after handleStopProfile has folded the session counts in; readProfileData does that at
	 * end of input.
	 */
	private static void generateSummaryOutput()
	{
		long totalAllocs = 0L;
		long totalFreed = 0L;
		long totalFreedSameGC = 0L;
		long sizeAlloc = 0L;
		long sizeFreed = 0L;
		long sizeFreedSameGC = 0L;

		if (gWriter == null)
		{
			return;
		}

		StringBuffer buf = new StringBuffer(32768);

		try
		{
			gWriter.write("Profile segment starting at ");
			gWriter.write(gProfileStart);
			gWriter.write(" and ending at ");
			gWriter.write(gProfileEnd);
			gWriter.newLine();

			gWriter.write("Number of garbage collections: ");
			gWriter.write(String.valueOf(gNumGCs));
			gWriter.newLine();

			if (gGrandTotals)
			{
				Iterator classItr = gClassByName.keySet().iterator();

				while (classItr.hasNext())
				{
					String className = (String)classItr.next();

					ClassInfo ci = (ClassInfo)gClassByName.get(className);

					// Classes whose three counts sum to zero are left out of the table and of the
					// class summary.
					long num = ci.mTotals.mCountAllocs + ci.mTotals.mCountFrees + ci.mTotals.mCountFreesSameGC;

					if (num == 0L)
					{
						continue;	// skip classes with no recorded info
					}

					buf.setLength(0);

					// Only the printed name changes; the map key stays empty.
					if (className.length() == 0)
					{
						className = "<unknown>";
					}

					int nlen = className.length();
					// Pads the name to column 50, for example a 16-character name gets 34 blanks;
					// names of 49 characters or more still get one blank.
					int spacerLen = Math.max(1, 50 - nlen);

					buf
						.append('\t')
						.append(className)
						.append(spacer, 0, spacerLen)
						.append("(A) ")
						.append(ci.mTotals.mCountAllocs)
						.append(", ")
						.append(ci.mTotals.mSizeAllocs)
						.append(" bytes,\t\t")
						.append("(F) ")
						.append(ci.mTotals.mCountFrees)
						.append(", ")
						.append(ci.mTotals.mSizeFrees)
						.append(" bytes,\t\t")
						.append("(SameGC) ")
						.append(ci.mTotals.mCountFreesSameGC)
						.append(", ")
						.append(ci.mTotals.mSizeFreesSameGC)
						.append(" bytes")
						.append(gLineSeparator);

					gWriter.write(buf.toString());

					totalAllocs += ci.mTotals.mCountAllocs;
					totalFreed += ci.mTotals.mCountFrees;
					totalFreedSameGC += ci.mTotals.mCountFreesSameGC;
					sizeAlloc += ci.mTotals.mSizeAllocs;
					sizeFreed += ci.mTotals.mSizeFrees;
					sizeFreedSameGC += ci.mTotals.mSizeFreesSameGC;
				}

				buf.setLength(0);

				buf
					.append("Class summary: ")
					.append(totalAllocs)
					.append(" allocations totaling ")
					.append(sizeAlloc)
					.append(" bytes, ")
					.append(totalFreed)
					.append(" freed (GARBAGE) totaling ")
					.append(sizeFreed)
					.append(" bytes,\t\t")
					.append("(SameGC) ")
					.append(totalFreedSameGC)
					.append(", ")
					.append(sizeFreedSameGC)
					.append(" bytes")
					.append(gLineSeparator);

				gWriter.write(buf.toString());

				gWriter.newLine();
				gWriter.newLine();
			}

			// Sites whose include/exclude check failed are left out; each included site prints its
			// id line and then its frames with a tab prefix.
			Iterator siteItr = gTraceByName.keySet().iterator();

			while (siteItr.hasNext())
			{
				String traceName = (String)siteItr.next();

				SiteInfo si = (SiteInfo)gTraceByName.get(traceName);

				if (si.mInclude)
				{
					gWriter.write(si.mSiteId);
					gWriter.newLine();

					gWriter.write(si.getTraceback(gLineSeparator, "\t"));
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("(generateSummaryOutput) Error writing output file: " + e.getMessage());
		}
	}

	/**
	 * Writes one CSV row per site/class pair of each included site that passes the thresholds,
	 * using the pair's mTotals. Called from main after each read and from handleStartProfile
	 * before totals are zeroed, so rows accumulate in one file per interaction.
	 */
	private static void generateCSVOutput()
	{
		int skipped = 0;
		int taken = 0;
		long totalAllocs = 0L;
		long totalFreed = 0L;
		long totalFreedSameGC = 0L;
		long sizeAlloc = 0L;
		long sizeFreed = 0L;
		long sizeFreedSameGC = 0L;
		long numSiteClassPairsWritten = 0L;

		if (gCSVWriter == null)
		{
			return;
		}

		StringBuffer buf = new StringBuffer(32768);

		try
		{
			if (gWrittenHeaderLine == false)
			{
				// The header shape must match the row shape chosen at the same test below, which
				// adds the interaction name after the empty Notes field.
				if (gInteraction != null && !gGrandTotals)
				{
					gCSVWriter.write("Notes,Interaction,AllocCount,AllocSize,FreeCount,FreeSize,FreeCountSameGC,FreeSizeSameGC,ClassName,AllocSite,AllocClass,AllocMethod,AllocLine,PegaSite,PegaClass,PegaMethod,PegaLine,TracebackId");
				}
				else
				{
					gCSVWriter.write("Notes,AllocCount,AllocSize,FreeCount,FreeSize,FreeCountSameGC,FreeSizeSameGC,ClassName,AllocSite,AllocClass,AllocMethod,AllocLine,PegaSite,PegaClass,PegaMethod,PegaLine,TracebackId");
				}
				gCSVWriter.newLine();

				gWrittenHeaderLine = true;
			}

			Iterator siteItr = gTraceByName.keySet().iterator();

			while (siteItr.hasNext())
			{
				String traceName = (String)siteItr.next();

				SiteInfo si = (SiteInfo)gTraceByName.get(traceName);

				if (si.mInclude)
				{
					++taken;

					Iterator citr = si.mByClass.keySet().iterator();

					while (citr.hasNext())
					{
						String className = (String)citr.next();

						ClassInfo ci = (ClassInfo)si.mByClass.get(className);

						// threshhold checks

						if (ci.mTotals.mCountAllocs < gThreshholdAlloc)
						{
							++gNumSuppressedByThreshhold;
							continue;
						}

						if (ci.mTotals.mCountFrees < gThreshholdFree)
						{
							++gNumSuppressedByThreshhold;
							continue;
						}

						if (ci.mTotals.mCountFreesSameGC < gThreshholdFreeSameGC)
						{
							++gNumSuppressedByThreshhold;
							continue;
						}

						buf.setLength(0);

						// Pairs with neither allocations nor frees are dropped silently, even if
						// their same-GC count is nonzero, and are not counted as suppressed.
						if (ci.mTotals.mCountAllocs > 0L || ci.mTotals.mCountFrees > 0L)
						{
							// The leading comma leaves the Notes column empty.
							buf.append(',');
							if (gInteraction != null && !gGrandTotals)
							{
								buf.append(gInteraction).append(',');
							}
							// Numbers are written bare and each text field is wrapped in double
							// quotes, with the traceback id in the last column.
							buf
								.append(ci.mTotals.mCountAllocs)
								.append(',')
								.append(ci.mTotals.mSizeAllocs)
								.append(',')
								.append(ci.mTotals.mCountFrees)
								.append(',')
								.append(ci.mTotals.mSizeFrees)
								.append(',')
								.append(ci.mTotals.mCountFreesSameGC)
								.append(',')
								.append(ci.mTotals.mSizeFreesSameGC)
								.append(",\"")
								.append(className)
								.append("\",\"")
								.append(si.mAllocSite)
								.append("\",\"")
								.append(si.mAllocClass)
								.append("\",\"")
								.append(si.mAllocMethod)
								.append("\",\"")
								.append(si.mAllocLine)
								.append("\",\"")
								.append(si.mPegaSite)
								.append("\",\"")
								.append(si.mPegaClass)
								.append("\",\"")
								.append(si.mPegaMethod)
								.append("\",\"")
								.append(si.mPegaLine)
								.append("\",\"")
								.append(si.mSiteId);
							buf.append("\"").append(gLineSeparator);
							gCSVWriter.write(buf.toString());

							++numSiteClassPairsWritten;
						}
					}

					totalAllocs += si.mTotals.mCountAllocs;
					totalFreed += si.mTotals.mCountFrees;
					totalFreedSameGC += si.mTotals.mCountFreesSameGC;
					sizeAlloc += si.mTotals.mSizeAllocs;
					sizeFreed += si.mTotals.mSizeFrees;
					sizeFreedSameGC += si.mTotals.mSizeFreesSameGC;
				}
				else
				{
					++skipped;
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("(generateCSVOutput) Error writing output file: " + e.getMessage());
		}

		System.out.print(numSiteClassPairsWritten);
		System.out.println(" site/class pairs were written to CSV file");
		if (gNumSuppressedByThreshhold > 0L)
		{
			System.out.print(gNumSuppressedByThreshhold);
			System.out
				.println(" site/class pairs were suppressed due to threshhold values");
		}
	}

	/**
	 * Two-step lookup, JVMPI id to serial to ObjectInfo; a miss at either step prints a message
	 * and returns null, which the caller checks.
	 */
	private static ObjectInfo findObject(String aJvmpiId)
	{
		ObjectInfo info = null;

		String theSerial = gObjectIdMap.getString(aJvmpiId);

		if (theSerial == null)
		{
			System.out.println("(findObject) Could not find object mapping for id: " + aJvmpiId);
		}
		else
		{
			info = (ObjectInfo)gObjectMap.get(theSerial);

			if (info == null)
			{
				System.out.println("(findObject) Could not find object for serial: " + theSerial);
			}
		}

		return info;
	}

	/**
	 * For every registered class, every site and every site/class pair, adds the session counts
	 * into the totals and zeroes the session. Because the session is cleared, a second call with
	 * no new events adds nothing.
	 */
	private static void handleStopProfile()
	{
		Iterator itr = gClassByName.values().iterator();
		ClassInfo ci = null;

		while (itr.hasNext())
		{
			ci = (ClassInfo)itr.next();
			ci.mTotals.mergeCounts(ci.mSession);
			ci.mSession.clearCounts();
		}

		SiteInfo si = null;
		itr = gTraceByName.values().iterator();

		while (itr.hasNext())
		{
			si = (SiteInfo)itr.next();
			si.mTotals.mergeCounts(si.mSession);
			si.mSession.clearCounts();

			Iterator citr = si.mByClass.keySet().iterator();

			while (citr.hasNext())
			{
				String className = (String)citr.next();
				ci = (ClassInfo)si.mByClass.get(className);
				ci.mTotals.mergeCounts(ci.mSession);
				ci.mSession.clearCounts();
			}
		}
	}

	/**
	 * The first StartProfile only records the name. With -gt, or when the name repeats, nothing
	 * happens, so totals keep accumulating across StartProfile lines.
	 */
	private static void handleStartProfile(String aInteraction)
	{
		if (gInteraction != null)
		{
			// A new interaction name writes out the CSV rows for the previous interaction, then
			// zeroes all totals. gInteraction is set afterwards, so those rows carry the previous name.
			// Session counts are not cleared here.
			if (!gGrandTotals && !gInteraction.equals(aInteraction))
			{
				generateCSVOutput();
				gInteraction = aInteraction;
				Iterator itr = gClassByName.values().iterator();
				ClassInfo ci = null;

				while (itr.hasNext())
				{
					ci = (ClassInfo)itr.next();
					ci.mTotals.clearCounts();
				}

				SiteInfo si = null;
				itr = gTraceByName.values().iterator();

				while (itr.hasNext())
				{
					si = (SiteInfo)itr.next();
					si.mTotals.clearCounts();

					Iterator citr = si.mByClass.keySet().iterator();

					while (citr.hasNext())
					{
						String className = (String)citr.next();
						ci = (ClassInfo)si.mByClass.get(className);
						ci.mTotals.clearCounts();
					}
				}
			}
		}
		else
		{
			gInteraction = aInteraction;
		}
	}

	/**
	 * Handles a pre-aggregated record for one class at one site. The class name comes from the
	 * JVMPI class id through gObjectIdMap and gClassMap; if that fails, the array-type field is
	 * used as the class key. Malformed numbers count as 0, and a record whose site id is unknown
	 * is dropped.
	 */
	private static void handleSummary
	(
		String aClassId, String aSiteId, String aArrayType,
		String aCountAllocs, String aCountFrees, String aCountFreesSameGC,
		String aSizeAllocs, String aSizeFrees, String aSizeFreesSameGC
	)
	{
		long countAllocs = parseLong(aCountAllocs);
		long countFrees = parseLong(aCountFrees);
		long countFreesSameGC = parseLong(aCountFreesSameGC);
		long sizeAllocs = parseLong(aSizeAllocs);
		long sizeFrees = parseLong(aSizeFrees);
		long sizeFreesSameGC = parseLong(aSizeFreesSameGC);

		String theClassName = "";

		String theClassId = gObjectIdMap.getString(aClassId);

		ClassInfo ci = (theClassId == null ? null : (ClassInfo)gClassMap.get(theClassId));

		if (ci == null)
		{
			// A class id of "0" falls back without a message; any other unresolved id prints one.
			if ( !"0".equals(aClassId))
			{
				System.out.println("(ObjectInfo) Could not find class mapping for: " + aClassId);
			}
			theClassName = aArrayType;

			ci = (ClassInfo)gClassByName.get(theClassName);

			if (ci == null)
			{
				// A ClassInfo with id "0" registers itself under its name (but not by id), so
				// later summaries with the same array type reuse it at the lookup above.
				ci = new ClassInfo("0", theClassName);
			}
		}
		else
		{
			theClassName = (ci.mClassName == null ? "" : ci.mClassName);
		}

		SiteInfo si = (SiteInfo)gTraceMap.get(aSiteId);

		if (si == null)
		{
			System.out.println("Discarding data -- cannot locate site for: " + aSiteId);
		}
		else
		{
			si.noteSummary
			(
				theClassName, countAllocs, countFrees, countFreesSameGC,
				sizeAllocs, sizeFrees, sizeFreesSameGC
			);
		}
	}

	/**
	 * Any value Long.parseLong rejects, including null or "12x", becomes 0; the command-line
	 * thresholds use this too, so "-ta abc" sets the threshold to 0.
	 */
	protected static long parseLong(String aNumber)
	{
		try
		{
			return (Long.parseLong(aNumber));
		}
		catch (NumberFormatException nfe)
		{
			return (0L);
		}
	}

	/**
	 * Reads lines until end of input or until a line lacks a field its handler needs. Each
	 * non-blank line is split on commas and its first token selects the handler. Returns whether
	 * an EnableProfile line was seen, which decides whether main reports. StringTokenizer skips
	 * empty fields, so "a,,b" yields two tokens and an empty field shifts every later field left.
	 */
	private static boolean readProfileData()
	{
		String nextLine = null;
		StringTokenizer st = null;
		String lineType = null;
		gProfileEnd = null;
		gProfileStart = null;

		boolean validSegment = false;

		try
		{
			while (true)
			{
				nextLine = gReader.readLine();

				// Folds the last session into totals so the reports that follow see every count.
				if (nextLine == null)
				{
					handleStopProfile();
					break;
				}

				// Whitespace-only lines are skipped; a line made only of commas has no tokens and
				// throws NoSuchElementException here, which ends the read.
				if (nextLine.trim().length() == 0)
				{
					continue;
				}

				st = new StringTokenizer(nextLine, ",");
				lineType = st.nextToken();

				if ("ObjectAlloc".equals(lineType))
				{
					/* ObjectAlloc,
					 * 		jvmpi objectId
					 * 		size
					 * 		array type
					 * 		jvmpi classId
					 * 		traceback id
					 */

					new ObjectInfo
					(
						st.nextToken(), st.nextToken(), st.nextToken(),
						st.nextToken(), st.nextToken()
					);

					gHaveDetailAlloc = true;
				}
				else if ("AllocSummary".equals(lineType))
				{
					// Nine fields, in order: class id, site id, array type, then the counts of
					// allocations, frees and same-GC frees, then their sizes.
					handleSummary
					(
						st.nextToken(), st.nextToken(), st.nextToken(),
						st.nextToken(), st.nextToken(), st.nextToken(),
						st.nextToken(), st.nextToken(), st.nextToken()
					);
				}
				else if ("ObjectFree".equals(lineType))
				{
					/* ObjectFree,
					 * 		jvmpi objectId
					 */

					ObjectInfo info = findObject(st.nextToken());

					if (info != null)
					{
						info.noteFree();
					}
				}
				else if ("ObjectMove".equals(lineType))
				{
					/*
					 * ObjectMove, oldId, newId
					 *
					 * We need to swap out the old object ID with the new one so when the object
					 * is eventually freed, we locate the object-serial with the proper key.
					 */

					String oldId = st.nextToken();
					String newId = st.nextToken();

					// If the old id is unknown, nothing is stored for the new id, so a later
					// ObjectFree for it will also fail its lookup.
					String theSerial = gObjectIdMap.getString(oldId);

					if (theSerial == null)
					{
						System.out.println("(ObjectMove) Could not find object mapping for id: " + oldId);
					}
					else
					{
						gObjectIdMap.remove(oldId);
						gObjectIdMap.putString(newId, theSerial);
					}
				}
				else if ("Traceback".equals(lineType))
				{
					/* Traceback,
					 * 		traceback id
					 * 		list of <method id>/<line> tuples
					 */

					String traceID = st.nextToken();
					String traceInfo = st.nextToken();

					// The whole traceback must be one comma field of "methodId/line" pairs joined
					// by ';'; frames are resolved now, so the MethodID lines must come earlier.
					SiteInfo.getInstance(traceID, traceInfo);
				}
				else if ("ClassInfo".equals(lineType))
				{
					/* ClassInfo,
					 * 		jvmpi objectId
					 * 		class name
					 */

					new ObjectInfo(st.nextToken(), st.nextToken());
				}
				else if ("MethodID".equals(lineType))
				{
					/* MethodID,
					 * 		method id
					 * 		class/method signature
					 */

					String methodId = st.nextToken();
					String methodSignature = st.nextToken();

					// Registers itself in gMethodMap; a repeated method id replaces the earlier
					// entry.
					new MethodInfo(methodId, methodSignature);
				}
				else if ("GCStart".equals(lineType))
				{
					++gNumGCs;

					System.out.print("Reading GCStart number ");
					System.out.println(gNumGCs);
				}
				else if ("GCFinish".equals(lineType))
				{
					// ignore this
				}
				else if ("StopProfile".equals(lineType))
				{
					handleStopProfile();
				}
				else if ("EnableProfile".equals(lineType))
				{
					// Only the first EnableProfile of a read sets the start stamp, and any one of
					// them makes this read count as a segment for main.
					++gProfileNumber;

					if (gProfileStart == null)
					{
						gProfileStart = st.nextToken();
					}

					validSegment = true;
				}
				else if ("DisableProfile".equals(lineType))
				{
					// Each DisableProfile overwrites the end stamp and folds session counts into
					// totals.
					gProfileEnd = st.nextToken();
					handleStopProfile();
				}
				else if ("StartProfile".equals(lineType))
				{
					// Fields are type, an ignored value, then the interaction name.
					st.nextToken(); // skip first field
					String interaction = st.nextToken();
					handleStartProfile(interaction);
				}
				else
				{
					System.out.println("Ignoring unrecognized line type: " + lineType);
				}
			}
		}
		catch (java.io.IOException ioe)
		{
			if (gProfileStart != null)
			{
				System.out.println("Premature end of input file, or I/O error: " + ioe.getMessage());
			}
		}
		catch (NoSuchElementException nse)
		{
			if (gProfileStart != null)
			{
				System.out.println("Premature end of input file (incomplete trace element)");
			}
		}

		if (validSegment)
		{
			System.out.println("Completed reading data from input file");
		}

		return (validSegment);
	}

	/**
	 * Parses options, checks them and opens the input and output files, using usage() to abort on
	 * any problem. Value options take the next argument; the input file name is accepted only as
	 * the final argument.
	 */
	private static void setup(String[] args)
	{
		// With no arguments the usage text is printed and the run ends.
		if (args.length <= 0)
		{
			usage();
		}

		int idx = 0;
		String oneArg;

		while (idx < args.length)
		{
			oneArg = args[idx++];

			if ("-out".equals(oneArg))
			{
				if (idx < args.length)
				{
					sOutputFileName = args[idx++];
				}
				else
				{
					usage();
				}
			}
			else if ("-csv".equals(oneArg))
			{
				if (idx < args.length)
				{
					sCSVFileName = args[idx++];
				}
				else
				{
					usage();
				}
			}
			else if ("-ta".equals(oneArg))
			{
				if (idx < args.length)
				{
					gThreshholdAlloc = parseLong(args[idx++]);
				}
				else
				{
					usage();
				}
			}
			else if ("-tf".equals(oneArg))
			{
				if (idx < args.length)
				{
					gThreshholdFree = parseLong(args[idx++]);
				}
				else
				{
					usage();
				}
			}
			else if ("-ts".equals(oneArg))
			{
				if (idx < args.length)
				{
					gThreshholdFreeSameGC = parseLong(args[idx++]);
				}
				else
				{
					usage();
				}
			}
			else if ("-gt".equals(oneArg))
			{
				gGrandTotals = true;
			}
			else if ("-xlist".equals(oneArg))
			{
				// The option given first wins; the other then triggers usage.
				if (gIncludeList != null)
				{
					System.out.println("Only one of -xlist and -xilist may be specified.");
					usage();
				}
				else if (idx < args.length)
				{
					gExcludeList = buildList(args[idx++]);
				}
				else
				{
					usage();
				}
			}
			else if ("-ilist".equals(oneArg))
			{
				if (gExcludeList != null)
				{
					System.out.println("Only one of -xlist and -xilist may be specified.");
					usage();
				}
				else if (idx < args.length)
				{
					gIncludeList = buildList(args[idx++]);
				}
				else
				{
					usage();
				}
			}
			else
			{
				// A bare word is taken as the input file only when it is the last argument, so "x
				// -csv out.csv" is rejected as unrecognized.
				if ((idx == args.length) && !oneArg.startsWith("-"))
				{
					sTraceFileName = oneArg;
				}
				else
				{
					System.out.println("unrecognized argument: '" + oneArg + "'");
					usage();
				}
			}
		}

		// A CSV file is mandatory.
		if (sCSVFileName == null)
		{
			usage();
		}

		try
		{
			// The input is opened before any output file, so a missing input leaves no empty
			// output files behind.
			gReader = new BufferedReader(new FileReader(sTraceFileName));
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Input file not found: " + e.getMessage());
			usage();
		}

		if (sOutputFileName != null)
		{
			try
			{
				gWriter = new BufferedWriter(new FileWriter(sOutputFileName));
				gTrackClassInfo = true;
			}
			catch (IOException e1)
			{
				System.out.println("Output file could not be created: "
					+ e1.getMessage());
				usage();
			}
		}

		if (sCSVFileName != null)
		{
			try
			{
				gCSVWriter = new BufferedWriter(new FileWriter(sCSVFileName));
			}
			catch (IOException e1)
			{
				System.out.println("CSV Output file could not be created: "
					+ e1.getMessage());
				usage();
			}
		}
	}

	/**
	 * Splits on ';' and drops empty items, for example "java.;;com.x" gives ["java.", "com.x"].
	 */
	private static ArrayList buildList(String string)
	{
		StringTokenizer tokenizer = new StringTokenizer(string, ";");

		ArrayList list = new ArrayList();

		while (tokenizer.hasMoreTokens())
		{
			list.add(tokenizer.nextToken());
		}

		return list;
	}

	/**
	 * Prints the help text and always throws, so code after a usage() call never runs; main
	 * catches the exception and closes any open files.
	 */
	private static void usage()
	{
		System.out
			.println("Usage: ProfileAgentAnalysis [-ta number] [-tf number] [-ts number] [-bl] [-gt] [-sc] [-xlist | -ilist] [-out filename] -csv filename fileToAnalyze");
		System.out
			.println("\t-ta number: Only show sites with allocations greater than this threshhold");
		System.out
			.println("\t-tf number: Only show sites with frees (garbage) greater than this threshhold");
		System.out
			.println("\t-ts number: Only show sites with frees in same GC interval greater than this threshhold");
		System.out
			.println("\t-gt: Only show grand totals, do not to total by interaction");
		System.out
			.println("\t-xlist: exclude sites where any stack entry matches an item in this ';' seperated list");
		System.out
			.println("\t-ilist: *only* include sites where any stack entry matches an item in this ';' seperated list");
		System.out
			.println("\t-out filename: specifies an output file to which full traceback data is written");
		System.out
			.println("\t-csv filename: specifies an output file to which comma-delimited analysis data is written");
		System.out
			.println("\nNote: -xlist and -ilist items can specify any portion of a fully qualified class.method reference.");

		throw new IllegalArgumentException();
	}

	/**
	 * Holds ObjectInfo info lists for a specific traceback site
	 */
	static class SiteInfo
	{
		/**
		 * Traceback id from the Traceback line; key in gTraceMap and gTraceByName.
		 */
		public String mSiteId;	// the traceback id
		public String mTraceback;	// the traceback path (original)
		/**
		 * First resolved frame whose name does not start with "<unknown"; set to "<unknown>" with
		 * an empty line number when no frame qualifies.
		 */
		public String mAllocSite = null;
		public String mAllocClass;
		public String mAllocMethod;
		public String mAllocLine;
		/**
		 * First frame whose MethodInfo has mIsPega set, with the same "<unknown>" fallback.
		 */
		public String mPegaSite = null;
		public String mPegaClass;
		public String mPegaMethod;
		public String mPegaLine;
		/**
		 * Totals feed the reports; session counts collect events until handleStopProfile merges
		 * them in.
		 */
		public Counts mTotals;	// overall counts
		public Counts mSession;	// per-session counts
		/**
		 * Filled lazily by addObject.
		 */
		public List mObjectList;
		/**
		 * Class key to an unregistered ClassInfo (id "-1") holding this site's counts for that
		 * class; a TreeMap, so CSV rows come out in name order.
		 */
		public Map mByClass;
		/**
		 * Result of the include/exclude check; both report methods skip sites where it is false.
		 */
		public boolean mInclude;

		private SiteInfo()
		{
			super();
		}

		/**
		 * Builds and registers the SiteInfo for one Traceback line. The traceback is split on '/'
		 * and ';' into alternating method id and line tokens, and frames with an unknown method id
		 * are skipped. With an include list the site starts excluded and any frame whose method
		 * name starts with a list item includes it; with an exclude list it starts included and
		 * any match excludes it. For example, "-ilist java.util" includes a site that has a frame
		 * java.util.HashMap.put. A repeated traceback id replaces the earlier site in both maps.
		 */
		public static SiteInfo getInstance(String aSiteId, String aTraceback)
		{
			String sAllocSite = null;
			String sAllocClass = null;
			String sAllocMethod = null;
			String sAllocLine = "";
			String sPegaSite = null;
			String sPegaClass = null;
			String sPegaMethod = null;
			String sPegaLine = "";
			
			boolean bInclude = gIncludeList == null;

			SiteInfo si;

			StringTokenizer st = new StringTokenizer(aTraceback, "/;");
			String methodId;
			String lineNum;
			MethodInfo mi;

			while (st.hasMoreTokens())
			{
				methodId = st.nextToken();
				// Tokens are consumed in pairs; an odd count throws NoSuchElementException, which
				// ends the current readProfileData call.
				lineNum = st.nextToken();

				mi = (MethodInfo)gMethodMap.get(methodId);

				if (mi == null)
				{
					continue;	// ignore unrecognized
				}

				String methodName = (mi.mName == null ? "<unknown>" : mi.mName);

				if (gIncludeList != null)
				{
					String entry;
					
					for (int indx = 0; indx < gIncludeList.size(); indx++)
					{
						entry = (String)gIncludeList.get(indx);
						
						if (methodName.startsWith(entry))
						{
							bInclude = true;
							break;
						}
					}
				}
				else if (gExcludeList != null)
				{
					String entry;
					
					for (int indx = 0; indx < gExcludeList.size(); indx++)
					{
						entry = (String)gExcludeList.get(indx);
						
						if (methodName.startsWith(entry))
						{
							bInclude = false;
							break;
						}
					}
				}
				
				if (sAllocSite == null && !methodName.startsWith("<unknown"))
				{
					sAllocSite = methodName;
					sAllocClass = mi.mClass;
					sAllocMethod = mi.mMethod;
					// Negative line numbers such as "-1" are stored as an empty string.
					sAllocLine = ( lineNum.startsWith("-") ? "" : lineNum );
				}

				if
				(
					sPegaSite == null
					&& mi.mIsPega
				)
				{
					sPegaSite = methodName;
					sPegaClass = mi.mClass;
					sPegaMethod = mi.mMethod;
					sPegaLine = ( lineNum.startsWith("-") ? "" : lineNum );
					// The scan stops at the first "com.lanritec" frame unless an include or exclude
					// list still needs the deeper frames to be checked.
					if (gIncludeList == null && gExcludeList == null)
					{
						break;
					}
				}
			}

			if (sAllocSite == null)
			{
				sAllocMethod
					= sAllocClass
					= sAllocSite
					= "<unknown>";
				sAllocLine = "";
			}

			if (sPegaSite == null)
			{
				sPegaMethod
					= sPegaClass
					= sPegaSite
					= "<unknown>";
				sPegaLine = "";
			}

			si = null;
			si = new SiteInfo();
			si.mSiteId = aSiteId;
			si.mTraceback = aTraceback;
			si.mTotals = new Counts();
			si.mSession = new Counts();
			si.mByClass = new TreeMap();

			si.mAllocSite = sAllocSite;
			si.mAllocClass = sAllocClass;
			si.mAllocMethod = sAllocMethod;
			si.mAllocLine = sAllocLine;
			si.mPegaSite = sPegaSite;
			si.mPegaClass = sPegaClass;
			si.mPegaMethod = sPegaMethod;
			si.mPegaLine = sPegaLine;
			si.mInclude = bInclude;

			gTraceMap.put(si.mSiteId, si);
			gTraceByName.put(si.mSiteId, si);

			// Counted on every call, including repeated ids.
			++gNumSites;

			return (si);
		}

		/**
		 * Records an allocation in this site's session counts and in the per-class entry for the
		 * object's class key. The entry is created with id "-1" on first sight so the ClassInfo
		 * constructor does not register it globally.
		 */
		public void addObject(ObjectInfo aObject)
		{
			if (this.mObjectList == null)
			{
				this.mObjectList = new ArrayList();
			}

			this.mObjectList.add(aObject);

			this.mSession.mCountAllocs += 1L;
			this.mSession.mSizeAllocs += aObject.mSize;

			ClassInfo ci = (ClassInfo)this.mByClass.get(aObject.mClassKey);

			if (ci == null)
			{
				ci = new ClassInfo("-1", aObject.mClassKey);
				this.mByClass.put(ci.mClassName, ci);
				++gNumSiteClassCombo;
			}

			ci.addObject(aObject);
		}

		/**
		 * Same as addObject for a free; the same-GC counters are not touched here and change only
		 * through summary records.
		 */
		public void noteFree(ObjectInfo aObject)
		{
			this.mSession.mCountFrees += 1L;
			this.mSession.mSizeFrees += aObject.mSize;

			ClassInfo ci = (ClassInfo)this.mByClass.get(aObject.mClassKey);

			if (ci == null)
			{
				ci = new ClassInfo("-1", aObject.mClassKey);
				this.mByClass.put(ci.mClassName, ci);
				++gNumSiteClassCombo;
			}

			ci.noteFree(aObject);
		}

		/**
		 * Overwrites this site's session with the summary values. It then adds to the global class
		 * the difference between the new values and the pair's current session, and finally
		 * overwrites the pair. For example, if the pair holds 10 allocations and the summary says
		 * 15, the global class gains 5 and the pair becomes 15, so repeating the same summary is
		 * not counted twice. The global update must read the pair before it is overwritten.
		 */
		public void noteSummary
		(
			String aClassKey,
			long aCountAllocs, long aCountFrees, long aCountFreesSameGC,	
			long aSizeAllocs, long aSizeFrees, long aSizeFreesSameGC
		)
		{
			this.mSession.mCountAllocs = aCountAllocs;
			this.mSession.mCountFrees = aCountFrees;
			this.mSession.mCountFreesSameGC = aCountFreesSameGC;
			this.mSession.mSizeAllocs = aSizeAllocs;
			this.mSession.mSizeFrees = aSizeFrees;
			this.mSession.mSizeFreesSameGC = aSizeFreesSameGC;

			// Null when no ClassInfo was registered under this name; then only the site and pair
			// are updated.
			ClassInfo allci = (ClassInfo)gClassByName.get(aClassKey);
			ClassInfo ci = (ClassInfo)this.mByClass.get(aClassKey);

			if (ci == null)
			{
				ci = new ClassInfo("-1", aClassKey);
				this.mByClass.put(ci.mClassName, ci);
				++gNumSiteClassCombo;
			}

			if (allci != null)
			{
				allci.noteSummaryBySite
				(
					ci.mSession,
					aCountAllocs, aCountFrees, aCountFreesSameGC,
					aSizeAllocs, aSizeFrees, aSizeFreesSameGC
				);
			}

			ci.noteSummary
			(
				aCountAllocs, aCountFrees, aCountFreesSameGC,
				aSizeAllocs, aSizeFrees, aSizeFreesSameGC
			);
		}

		/**
		 * Renders one line per frame: prefix, method name or "<unknown (id)>", and " (line)"
		 * unless the line number starts with '-'. For example "12/34;13/-1", with 12 resolving to
		 * a.B.c and 13 unknown, gives "\ta.B.c (34)" then "\t<unknown (13)>", each followed by
		 * aDelim.
		 */
		public String getTraceback(String aDelim, String aPrefix)
		{
			StringBuffer buf = new StringBuffer(1024);
			StringBuffer oneLine = new StringBuffer(80);
			StringTokenizer st = new StringTokenizer(this.mTraceback, "/;");
			String methodId;
			String lineNum;
			MethodInfo mi;
			String methodName;

			while (st.hasMoreTokens())
			{
				oneLine.setLength(0);

				methodId = st.nextToken();
				lineNum = st.nextToken();

				mi = (MethodInfo)gMethodMap.get(methodId);

				methodName = null;
				if (mi != null)
				{
					methodName = mi.mName;
				}

				if (methodName == null)
				{
					oneLine.append("<unknown (")
						.append(methodId)
						.append(")>");
				}
				else
				{
					oneLine.append(methodName);
				}

				if (lineNum != null && !lineNum.startsWith("-"))
				{
					oneLine.append(" (")
						.append(lineNum)
						.append(")");
				}

				buf.append(aPrefix).append(oneLine).append(aDelim);
			}

			return (buf.toString());
		}
	}

	/**
	 * Holds values for a single allocated object
	 */
	static class ObjectInfo
	{
		/**
		 * Serial from gNextObjectSerial; key in gObjectMap and value in gObjectIdMap.
		 */
		public String mId;	// internal serial #
		public long mSize;
		public String mArrayType;
		public String mClassId;
		public String mJvmpiClassId;
		public String mTraceId;

		public boolean mWasFreed = false;	// true when this object was deleted

		public boolean mIsClass = false;	// true if this object is a class
		public ClassInfo mClassInfo = null;
		public SiteInfo mSiteInfo = null;

		/**
		 * Empty array type when the field was "s", otherwise the field as given, followed by the
		 * resolved class name, which is empty when the class could not be found.
		 */
		public String mClassKey;		// array type + classname

		private ObjectInfo()
		{
			super();
		}

		/**
		 * Records one allocated object. The JVMPI class id is mapped through gObjectIdMap to the
		 * serial of the class's ObjectInfo, which is the key the class's ClassInfo has in
		 * gClassMap. After taking a serial and storing itself, the object updates the session
		 * allocation counts of its site and class when both are found; an unknown traceback id
		 * leaves it out of every site.
		 */
		public ObjectInfo
		(
			String aJvmpiId, String aSize,
			String aArrayType, String aJvmpiClassId, String aTraceId
		)
		{
			// lookup class
			// note that this will fail if ClassInfo follows ObjectAlloc
			// for the same object...

			String theClassId = gObjectIdMap.getString(aJvmpiClassId);

			String theClassName = "";

			if (theClassId == null)
			{
				// A class id of "0" is treated as having no class and prints nothing.
				if ( !"0".equals(aJvmpiClassId))
				{
					System.out.println("(ObjectInfo) Could not find object mapping for class id: " + aJvmpiClassId);
				}
				theClassId = "";
			}
			else
			{
				mClassInfo = (ClassInfo)gClassMap.get(theClassId);

				if (mClassInfo == null)
				{
					System.out.println("(ObjectInfo) Could not find class mapping for: " + theClassId);
					theClassName = "";
				}
				else
				{
					theClassName = (mClassInfo.mClassName == null ? "" : mClassInfo.mClassName);
				}
			}

			mId = String.valueOf(gNextObjectSerial++);

			gObjectIdMap.putString(aJvmpiId, mId);

			this.mSize = parseLong(aSize);

			// "s" means no array prefix, so the class key is just the class name.
			this.mArrayType = ("s".equals(aArrayType) ? "" : aArrayType);

			this.mClassId = theClassId;
			this.mJvmpiClassId = aJvmpiClassId;

			this.mTraceId = aTraceId;

			this.mSiteInfo = (SiteInfo)gTraceMap.get(this.mTraceId);

			this.mClassKey = this.mArrayType + theClassName;

			gObjectMap.put(this.mId, this);	// save for later lookups

			if (this.mSiteInfo != null)
			{
				this.mSiteInfo.addObject(this);
			}

			if (this.mClassInfo != null)
			{
				this.mClassInfo.addObject(this);
			}
		}

		/**
		 *  Convenience constructor to build ObjectInfo for class objects
		 */
		public ObjectInfo(String aJvmpiId, String aClassName)
		{
			// No associated class; create a ClassInfo object for the class
			// and save it as mClassInfo.

			mId = String.valueOf(gNextObjectSerial++);

			// Class objects get serials from the same sequence, and gObjectIdMap maps the class's
			// JVMPI id to this serial.
			gObjectIdMap.putString(aJvmpiId, mId);

			this.mSize = 0L;

			this.mArrayType = "";

			this.mClassId = "";
			this.mJvmpiClassId = "";

			this.mTraceId = "";

			this.mIsClass = true;

			// Keyed by this object's serial, so later allocation and summary lines that map a
			// class id through gObjectIdMap reach this ClassInfo in gClassMap.
			this.mClassInfo = new ClassInfo(this.mId, aClassName);

			gObjectMap.put(this.mId, this);	// save for later lookups

			++gNumClasses;
		}

		/**
		 * Marks the object freed and adds its size to the session free counts of its site and
		 * class, when present.
		 */
		public void noteFree()
		{
			this.mWasFreed = true;

			if (this.mSiteInfo != null)
			{
				this.mSiteInfo.noteFree(this);
			}

			if (this.mClassInfo != null)
			{
				this.mClassInfo.noteFree(this);
			}
		}

		/**
		 * Appends the prefix, "(F) " or "(A) ", array type and class name, and the size, for
		 * example "(A) java.lang.String (24 bytes)" followed by the line separator; returns the
		 * same buffer for chaining.
		 */
		public StringBuffer format(String aPrefix, StringBuffer aBuf)
		{
			aBuf.append(aPrefix);

			aBuf.append(this.mWasFreed ? "(F) " : "(A) ");

			String className = "";

			if (this.mClassInfo != null)
			{
				className = mClassInfo.mClassName;
				if (className == null)
				{
					className = "<unknown>";
				}
			}

			aBuf.append(this.mArrayType)
				.append(className)
				.append(" (")
				.append(this.mSize)
				.append(" bytes)")
				.append(gLineSeparator);

			return (aBuf);
		}
	}

	/**
	 * Holds values for a single method
	 */
	static class MethodInfo
	{
		public String mMethodId;
		public String mName;	// fully-qualified class/method
		public String mSignature;	// method signature

		public String mClass;	// just the class part of the fqh
		public String mMethod;	// just the method part of the fqh
		/**
		 * Set when the dotted name starts with the package prefix tested in the constructor; marks
		 * the frame SiteInfo records as the mPega* site.
		 */
		public boolean mIsPega;

		private MethodInfo()
		{
			super();
		}

		/**
		 * Parses a MethodID field after replacing every '/' with '.', which also affects the
		 * descriptor. For example "java/lang/String.valueOf(I)Ljava/lang/String;" gives name
		 * java.lang.String.valueOf, signature "(I)Ljava.lang.String;", class java.lang.String and
		 * method valueOf. Without '(' the whole text is both name and signature, and without '.'
		 * it is both class and method.
		 */
		public MethodInfo(String aId, String aFull)
		{
			// MethodID, <id>, <Class>.<methodName>(<args>)<returnType>
			// <args> and <returnType> are type descriptors:
			//
			// 	B		byte
			// 	C		char
			// 	D		double
			// 	F		float
			// 	I		int
			// 	J		long
			// 	Ljava/lang/Object;	object
			// 	S		short
			// 	V		void
			// 	Z		boolean
			// [		array

			int idx;

			this.mMethodId = aId;

			aFull = aFull.replace('/', '.');

			idx = aFull.indexOf('(');
			if (idx >= 0)
			{
				this.mName = aFull.substring(0, idx);
				this.mSignature = aFull.substring(idx);
			}
			else
			{
				this.mName = aFull;
				this.mSignature = aFull;
			}

			idx = this.mName.lastIndexOf('.');

			if (idx >= 0)
			{
				this.mClass = this.mName.substring(0, idx);
				this.mMethod = this.mName.substring(idx + 1);
			}
			else
			{
				this.mClass = this.mName;
				this.mMethod = this.mName;
			}

			// Any name starting with "com.lanritec" counts, including packages such as "com.pegasus".
			if (this.mName.startsWith("com.lanritec"))
			{
				this.mIsPega = true;	// good enough!
			}
			else
			{
				this.mIsPega = false;
			}

			gMethodMap.put(this.mMethodId, this);
		}
	}

	/**
	 * Holds values for a single class
	 */
	static class ClassInfo
	{
		public String mClassId;
		public String mClassName;
		public Counts mTotals;	// overall counts
		public Counts mSession;	// per-session counts
		public List mObjectList;

		private ClassInfo()
		{
			super();
		}

		/**
		 * Ids starting with '-' mark per-site entries and are not registered. Id "0" is registered
		 * by name only, and any other id in both gClassMap and gClassByName. A later class with
		 * the same dotted name replaces the earlier one in gClassByName.
		 */
		public ClassInfo(String aClassId, String aClassName)
		{
			this.mClassId = aClassId;
			// Slash-separated names become dotted, for example "java/util/List" becomes
			// "java.util.List".
			this.mClassName = aClassName.replace('/', '.');
			this.mTotals = new Counts();
			this.mSession = new Counts();
			this.mObjectList = null; // defer instantiation

			// we don't need to add synthetic classes (as created when a summary data processed for a new site)
			if (!this.mClassId.startsWith("-"))
			{
				if ( !"0".equals(this.mClassId))
				{
					gClassMap.put(this.mClassId, this);
				}

				gClassByName.put(this.mClassName, this);
			}
		}

		/**
		 * Adds one allocation and its size to the session counts and keeps the object in a lazily
		 * created list.
		 */
		public void addObject(ObjectInfo aObject)
		{
			if (this.mObjectList == null)
			{
				this.mObjectList = new ArrayList();
			}

			this.mObjectList.add(aObject);

			this.mSession.mCountAllocs += 1L;
			this.mSession.mSizeAllocs += aObject.mSize;
		}

		public void noteFree(ObjectInfo aObject)
		{
			this.mSession.mCountFrees += 1L;
			this.mSession.mSizeFrees += aObject.mSize;
		}

		/**
		 *  noteSummaryBySite adds totals to mSession, so noteSummaryBySite
		 * 	must be called before noteSummary
		 */
		public void noteSummaryBySite
		(
			Counts aOldSite,
			long aCountAllocs, long aCountFrees, long aCountFreesSameGC,
			long aSizeAllocs, long aSizeFrees, long aSizeFreesSameGC
		)
		{
			this.mSession.mCountAllocs += (aCountAllocs - aOldSite.mCountAllocs);
			this.mSession.mCountFrees += (aCountFrees - aOldSite.mCountFrees);
			this.mSession.mCountFreesSameGC += (aCountFreesSameGC - aOldSite.mCountFreesSameGC);
			this.mSession.mSizeAllocs += (aSizeAllocs - aOldSite.mSizeAllocs);
			this.mSession.mSizeFrees += (aSizeFrees - aOldSite.mSizeFrees);
			this.mSession.mSizeFreesSameGC += (aSizeFreesSameGC - aOldSite.mSizeFreesSameGC);
		}

		/**
		 * Replaces, rather than adds to, the session counts with the latest summary values.
		 */
		public void noteSummary
		(
			long aCountAllocs, long aCountFrees, long aCountFreesSameGC,
			long aSizeAllocs, long aSizeFrees, long aSizeFreesSameGC
		)
		{
			this.mSession.mCountAllocs = aCountAllocs;
			this.mSession.mCountFrees = aCountFrees;
			this.mSession.mCountFreesSameGC = aCountFreesSameGC;
			this.mSession.mSizeAllocs = aSizeAllocs;
			this.mSession.mSizeFrees = aSizeFrees;
			this.mSession.mSizeFreesSameGC = aSizeFreesSameGC;
		}
	}

	/**
	 * Holds allocation counts for a given class or traceback site
	 */
	static class Counts
	{
		public long mCountAllocs;
		public long mCountFrees;
		public long mCountFreesSameGC;
		public long mSizeAllocs;
		public long mSizeFrees;
		public long mSizeFreesSameGC;

		public Counts()
		{
		}

		public void clearCounts()
		{
			this.mCountAllocs = 0L;
			this.mCountFrees = 0L;
			this.mCountFreesSameGC = 0L;
			this.mSizeAllocs = 0L;
			this.mSizeFrees = 0L;
			this.mSizeFreesSameGC = 0L;
		}

		/**
		 * Field-wise addition; handleStopProfile uses it to fold a session into the totals before
		 * clearing the session.
		 */
		public void mergeCounts(Counts aSource)
		{
			this.mCountAllocs += aSource.mCountAllocs;
			this.mCountFrees += aSource.mCountFrees;
			this.mCountFreesSameGC += aSource.mCountFreesSameGC;
			this.mSizeAllocs += aSource.mSizeAllocs;
			this.mSizeFrees += aSource.mSizeFrees;
			this.mSizeFreesSameGC += aSource.mSizeFreesSameGC;
		}
	}
}
