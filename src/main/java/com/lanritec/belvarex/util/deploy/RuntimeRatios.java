/*
 * Reads timing property files from a folder and writes a plain-text runtime summary plus a
 * test-report style XML file. main scans each file for YVALUE (minutes) and RECORDS lines and
 * stores each result as a TaskRuntime keyed by file name. It keeps one running total for ordinary
 * build steps and one for imports. Archive files (.zip, .jar and index-reference generation) may
 * hold several YVALUE lines, and each is kept as its own numbered copy. A second pass turns the
 * collected entries into aligned text rows and escaped measurement entries, and both outputs are
 * written at the end.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 ***********************************************************************************
 * Runtime Ratios helper for Ant. Writes a text summary of the task runtimes
 * and an XML version of it.
 *
 */
public class RuntimeRatios
{
  private static final String VERSION        = "$Id: RuntimeRatios.java 148554 2015-08-12 16:03:40Z JaneRoe $";
  private static final String SEP            = "************************************************************************\n";
  /**
   * The time="0" placeholder is replaced in main with the ant-step total times 60, and the
   * measurement entries go inside the system-out block.
   */
  private static final String XMLBEGIN       = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuites>\n<testsuite name=\"package\">\n<testcase name=\"runtimes\" time=\"0\" />\n<system-out>\n";
  private static final String XMLEND		 = "</system-out>\n</testsuite>\n</testsuites>\n";
  /**
   * Prints at least one and at most two decimals: 3 gives "3.0" and 2.456 gives "2.46".
   */
  private static final String DOUBLE_FORMAT  = "####0.0#";
  
  	/**
	 * 
	 * Main method for calculating runtime ratios.
	 * Looks in the given folder for task runtimes and generates a summary file for the user.
	 */
	public static void main(String args[]) 
	{	
		System.out.println("Computing Runtime Ratios...");
		File runtimesFolder = new File(args[0]);
		File summary = new File(args[1]);
		// The XML report always goes inside the runtimes folder itself, not next to the summary
		// file.
		File summaryXML = new File(args[0]+"/TEST-runtime.xml");
		
		boolean isResume = false;
		try{
			// With no third argument the index exception is swallowed and isResume stays false;
			// only the exact string "true" turns it on.
			isResume = args[2].equals("true")? true:false; // OPTIONAL param
		}catch(Exception e){}

		Hashtable<String, TaskRuntime> taskRuntimeObj = new Hashtable<String, TaskRuntime>();
		String key;
		double totalRuntime = 0;
		double totalImportRuntime = 0;
		File fileList[] = runtimesFolder.listFiles(); // make a list of the runtime files
		DecimalFormat df = new DecimalFormat(DOUBLE_FORMAT); //at least 1 and at most 2 decimal places
		
		for (File f : fileList)
		{
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			String currentLine = null;
			String timingId = f.getName();
			key = null;
			int copyCount=0; // distinguishes multiple jar or zip transfers/imports
			
			try 
			{
				fileReader = new FileReader(f);
				bufferedReader = new BufferedReader(fileReader);
				TaskRuntime taskRuntime = new TaskRuntime();
				double partialRuntime;
				
				while ( (currentLine = bufferedReader.readLine()) != null )
				{	
					// A file may have several YVALUE lines; for ordinary steps each one adds to
					// totalRuntime but overwrites the same TaskRuntime, so the row shows the last
					// value while the total holds the sum.
					if (currentLine.trim().startsWith("YVALUE"))
					{
						partialRuntime=0;
						try{
							// The value is the text after the first "=", so "YVALUE=4.5" yields
							// 4.5; a line without "=" raises the index exception caught below and
							// is skipped.
							partialRuntime = Double.parseDouble( currentLine.split("=")[1]);
								
							boolean isAntStepTime = true;
							// An .appbundle file matches neither the archive test nor the ant-step
							// path, so its time counts toward the import total but key stays null
							// and no row is stored for it.
							if(	timingId.endsWith(".appbundle.properties") || timingId.contains("IndexReferenceGeneration.properties")){
								totalImportRuntime += partialRuntime; // calculate total time for just imports
								isAntStepTime = false;
							}
							if(	timingId.endsWith(".zip.properties")||timingId.endsWith(".jar.properties") || timingId.contains("IndexReferenceGeneration.properties"))
							{	
								copyCount++;
								// Before a new copy starts, the one built from the previous
								// YVALUE, including any RECORDS read since, is stored under its
								// own key.
								if(key!=null){
									taskRuntimeObj.put(key, taskRuntime); // store the previous copy
									taskRuntime = new TaskRuntime();
								}
								taskRuntime.setRuntime(partialRuntime);
								// Each YVALUE line in an archive file increments copyCount, and
								// each copy is stored under its own key. With three YVALUE lines, the
								// keys run up to "x.jar.properties-bundle_3" with the third runtime.
								key = timingId+"-bundle_"+copyCount;
								isAntStepTime = false;	
							}
								
							if(isAntStepTime){
								//calculate total time for general build steps minus imports
								totalRuntime += partialRuntime; 
								taskRuntime.setRuntime(partialRuntime);
								key = timingId;
							}
							
						}catch (NumberFormatException nfe){
							System.out.println("NumberFormatException: Could not compute runtime for "+timingId.split("\\.")[0]);
						}catch (ArrayIndexOutOfBoundsException ae){
							System.out.println("ArrayIndexOutOfBoundsException: Could not compute runtime for "+timingId.split("\\.")[0]);
						}
						continue;
					}
					else if (currentLine.trim().startsWith("RECORDS"))
					{
						int recordsMoved=0;
						try{
							// RECORDS applies to the TaskRuntime being built; for archives that is
							// the copy from the most recent YVALUE.
							recordsMoved = Integer.parseInt( currentLine.split("=")[1]);
							taskRuntime.setRecordsMoved(recordsMoved);
							
						}catch (NumberFormatException nfe){
							System.out.println("NumberFormatException: Could not compute runtime for "+timingId.split("\\.")[0]);
						}catch (ArrayIndexOutOfBoundsException ae){
							System.out.println("ArrayIndexOutOfBoundsException: Could not compute runtime for "+timingId.split("\\.")[0]);
						}
					}
				}
				// Stores the last copy or the single step entry; a file with no usable YVALUE
				// leaves key null and adds nothing.
				if(key!=null){
					taskRuntimeObj.put(key, taskRuntime);
				}
	
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				try 
		        {
		            if (bufferedReader != null) 
		            {
		            	bufferedReader.close();
		            }
		            
		            if (fileReader != null) 
		            {
		            	fileReader.close();
		            }
		        } 
		        catch (IOException e) 
		        {
		        }				
			}		
		}	// end of file list
		
		StringBuilder summaryString = new StringBuilder(SEP);
		StringBuilder importSummaryString = new StringBuilder(SEP);
		// Total minutes times 60 fills the testcase time attribute, so 2.5 minutes becomes
		// "150.0".
		StringBuilder xmlRuntimes= new StringBuilder(XMLBEGIN.replace("\"0\"", "\""+df.format(totalRuntime*60)+"\""));
		
		if(isResume)
		{
			summaryString.append("The Ant tasks below may not reflect imports that happened before the resume.\n")
			.append("Check the Import Summary for the complete import details.\n\n");
		}
		
		summaryString.append("Runtime Ratio Summary:\n")
		.append("Total runtime: " + df.format(totalRuntime) + " minutes\n")
		.append(SEP)
		.append("Ant Task Breakdown:\n\n");
			
		xmlRuntimes.append(buildXmlTestCase("Total runtime", df.format(totalRuntime)));
		
		// Length after the fixed header; if no ant-step row is appended later, the summary keeps
		// this length and the output becomes "No runtimes were taken!".
		int initLength = summaryString.length();

		importSummaryString.append("Import Summary:\n")
		.append("Total import time (Rules Load, Data Load and System Template Archives): " + df.format(totalImportRuntime) + " minutes\n\n");
		xmlRuntimes.append(buildXmlTestCase("Total import time (Rules Load, Data Load and System Template Archives):", df.format(totalImportRuntime)));
		
		// Hashtable keys come back in hash order, so rows are not sorted by name or time.
		for (String timingId : taskRuntimeObj.keySet())
		{
			//build a proper number of spaces
			StringBuilder spaces = new StringBuilder("");
			StringBuilder spacesRec = new StringBuilder("");
			TaskRuntime taskRuntime = taskRuntimeObj.get(timingId);
			String mins = df.format(taskRuntime.getRuntime());
			// Records are formatted here only to size their padding: 40 becomes "40.0", four
			// characters, so four spaces follow the raw count printed later.
			String records= df.format(taskRuntime.getRecordsMoved());
			
			// Pads each value to eight characters so the columns line up: "12.5" gets four spaces.
			for(int i = 0; i<8-mins.length();i++){
				spaces.append(" ");
			}
			for(int i = 0; i<8-records.length();i++){
				spacesRec.append(" ");
			}
			
			if(	timingId.contains(".zip.properties")||timingId.contains(".jar.properties") || timingId.contains("IndexReferenceGeneration.properties"))
			{
				int copyNum =1;
				if( timingId.contains("-bundle_")){
					// The copy number comes from the key's last character, so
					// "x.jar.properties-bundle_3" gives 3 and the label " (3)"; copy 1 gets no
					// suffix.
					copyNum = Integer.decode(timingId.substring(timingId.length()-1));
				}
				
				String copy="";
				if(copyNum >1){
					copy =" ("+copyNum+")";
				}
				
				//imports
				importSummaryString.append(df.format(taskRuntime.getRuntime()) + spaces.toString() + "minutes, or\t" +(df.format((taskRuntime.getRuntime()/totalImportRuntime)*100)) + "% \tof the total time can be attributed to ");
				// recordsMoved stays -1 when the file had no valid RECORDS line, which leaves out
				// the load clause.
				if(taskRuntime.getRecordsMoved()>=0){
					importSummaryString.append(" load "+taskRuntime.getRecordsMoved() + spacesRec.toString() + " records from ");
				}
				importSummaryString.append(timingId.split("\\.properties")[0]+copy+"\n");
				
				xmlRuntimes.append(buildXmlTestCase(timingId.split("\\.properties")[0]+copy, df.format(taskRuntime.getRuntime())));
			}
			else
			{	
				//regular ant tasks
				summaryString.append(df.format(taskRuntime.getRuntime()) + spaces.toString()  + "minutes, or\t" +(df.format((taskRuntime.getRuntime()/totalRuntime)*100)) + "% \tof the total runtime can be attributed to " +timingId.split("\\.properties")[0]+ "\n");
				
				xmlRuntimes.append(buildXmlTestCase(timingId.split("\\.properties")[0], df.format(taskRuntime.getRuntime())));
			}			
		}
		xmlRuntimes.append(XMLEND);
		
		PrintWriter pw = null;
		PrintWriter XMLpw = null;
		try 
		{
			pw = new PrintWriter( summary);
			StringBuilder outputString = new StringBuilder();
			if (!(summaryString.length() == initLength))
			{
				outputString.append(summaryString).append("\n");
				// When nothing was added to the import total, the import section is replaced by
				// "No archives imported!".
				if(totalImportRuntime > 0)
				{					
					outputString.append(importSummaryString+"\n").append(SEP);
				}
				else
				{
					outputString.append("No archives imported!\n").append(SEP);
				}
			}
			else
			{
				outputString.append("No runtimes were taken!");
			}
			System.out.println(outputString);
			pw.println(outputString);
			XMLpw =  new PrintWriter(summaryXML);
			XMLpw.println(xmlRuntimes);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			// If the summary file could not be opened, neither writer exists and there is nothing
			// to close.
			if (pw == null) 
			{
				return;
			}
			pw.close();
			if(XMLpw != null){
				XMLpw.close();
			}
		}
	}
	private static String buildXmlTestCase(String name, String time)
	{
		// Angle brackets are escaped so each measurement appears as text inside system-out rather
		// than as child elements.
		return "&lt;measurement&gt;&lt;name&gt;"+name+" (minutes)&lt;/name&gt;&lt;value&gt;"+time+"&lt;/value&gt;&lt;/measurement&gt;\n";
	}
	
	/**
	 * Holds one row's values; recordsMoved starts at -1, meaning no record count was read.
	 */
	public static class TaskRuntime
	{
		double runtime;
		int recordsMoved = -1;
		
		public TaskRuntime()
		{
			
		}
		
		public void setRuntime(double aRuntime)
		{
			runtime = aRuntime;
		}

		public void setRecordsMoved(int aRecordsMoved) 
		{
			recordsMoved = aRecordsMoved;
		}
		
		public double getRuntime()
		{
			return runtime;
		}

		public int getRecordsMoved() 
		{
			return recordsMoved;
		}
	}
	
}
