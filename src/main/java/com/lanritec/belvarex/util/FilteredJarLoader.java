/*
 * A command-line entry point that validates its arguments and fills a FilteredJarLoader instance
 * through private setters. It then hands the jar directory, the lowercased code set, the version,
 * the current time as patch date and an MPResourceFilter to JarLoaderTool.patch. main must run the
 * setters before doImport, since doImport passes the fields as they are. main prints the usage
 * text and returns early on too few arguments or a badly formed version.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a utility class which will filter the resources of
 * the jars in a directory and then import them into
 * the Pega DB.
 * 
 *
 */
public class FilteredJarLoader {
	private static final String VERSION = "$Id: FilteredJarLoader.java 69730 2013-09-24 20:45:58Z CaseyMorgan $";

	private MPResourceFilter mResourceFilter = null;
	private JarLoaderTool mJarLoaderTool = null;
	private String mPath = null;
	private String mCodeSet = null;
	private String mCodeSetVersion = null;
	private String mPatchDate = null;
	private boolean bDebugEnabled = false; // debug is turned off by default
	/**
	 * The pattern gives year-month-day, then hours.minutes and a zone abbreviation; this formatter
	 * is shared static state.
	 */
	private static final SimpleDateFormat gSDF = new SimpleDateFormat("yyyy-MM-dd HH.mm zz");
	
	private static String mUsageMessage =
	"Usage: com.lanritec.belvarex.internal.bootstrap.phase2.util.FilteredJarLoader <path to jars> <codeset> <codesetversion> | <patchdate> \n" +
	"where\n" +
	"\t<path to jars>\t\t\tThe path to the directory containing the jars to import.\n" +
	"\t\t\t\t\t\t\t\tExample: '\"C:\\SomeDir\\SomeOtherDir\"\n" + 
	"\n" +
	"\t<codeset>\t\t\t\tThe CodeSet to use.\n" +
	"\t\t\t\t\t\t\t\tExample: 'Pega-EngineCode' or 'Customer'.\n"+
	"\n" +
	"\t<codesetversion>\t\tThe CodeSetVersion to use.\n" +
	"\t\t\t\t\t\t\t\tExample: 06-02-25\n";
	
	
	public FilteredJarLoader() {
		mResourceFilter = new MPResourceFilter();
	}
	
	
	private void setDebug(boolean debugEnabled)
	{
		// Debug output lives in the filter, which prints its store decisions when enabled.
		mResourceFilter.setDebug( debugEnabled );
	}
	
	
	private void setPath(String aPath) {
		mPath = aPath;
	}
	
	private void setCodeSet(String aCodeSet) {
		mCodeSet = aCodeSet;
	}
	
	private boolean setCodeSetVersion(String aCodeSetVersion) {		
		// Requires exactly two digits, a dash, two digits, a dash and two digits; 12-34-56 passes,
		// while 1-2-3 fails and leaves mCodeSetVersion null.
		Pattern p = Pattern.compile("\\d\\d-\\d\\d-\\d\\d");
		Matcher m = p.matcher(aCodeSetVersion);
		if( m.matches() )
		{
			mCodeSetVersion = aCodeSetVersion;
			return true;
		}
		return false;
	}
	
	
	private void setPatchDate() {
		Date aPatchDate = new Date();
		mPatchDate = gSDF.format(aPatchDate);		
	}
	
	
	private boolean doImport()
	{
		try
		{
			// Any exception from the patch call is printed with its stack trace and turned into a
			// false return.
			JarLoaderTool.patch(mResourceFilter,mPath,mCodeSet,mCodeSetVersion,mPatchDate);
		} catch (Exception e) {			
			System.err.println(e.getMessage());
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) 
	{		
		// check length
		if( args.length < 3 )
		{
			System.err.println(mUsageMessage);
			return;
		}
		// grab basic arguments
		FilteredJarLoader filteredJarLoader = new FilteredJarLoader();
		filteredJarLoader.setPath(args[0]);
		filteredJarLoader.setCodeSet(args[1].toLowerCase());
		// check codesetversion pattern
		if( ! filteredJarLoader.setCodeSetVersion(args[2]) )
		{
			System.err.println("Bad CodeSetVersion.  Pattern should match [0-9][0-9]-[0-9][0-9]-[0-9][0-9]: " + args[2] );
			System.err.println(mUsageMessage);
			return;
		}
		// grab debug arguments
		if( args.length > 3 )
		{
			// Boolean.parseBoolean gives true only for true in any letter case; any other text
			// turns debug off.
			filteredJarLoader.setDebug(Boolean.parseBoolean(args[3]));
		}
		// set patch date
		filteredJarLoader.setPatchDate();
		// time to do the import
		if( filteredJarLoader.doImport() )
		{
			System.out.println("Import complete.");
		}
		else
		{
			System.err.println("Import failed.");
		}
	}
	
}
