/*
 * Computes garbage collection statistics for a time window, which defaults to the span from node
 * start to now. It first settles the log file, the JVM start time and the window bounds, falling
 * back to the node's process start time or the current time. It then cuts the window into
 * hour-aligned segments and pulls events from a parser chosen by JVM vendor. Each event is added
 * to the segment whose time range holds it. Each segment then gets percentages and cumulative
 * totals, and the results are returned as a map of formatted dates and segment arrays. The parser
 * and any temporary merged log are released in a finally block.
 */
package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.gc.IGCLogAnalyzer;
import com.lanritec.belvarex.exec.internal.util.gc.ibm.IBM150DocumentMerger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.GCStat;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GCLogAnalyzerImpl implements IGCLogAnalyzer
{
    public static final String VERSION = ModuleVersion.register
        ("$Id: GCLogAnalyzerImpl.java 0 2019-10-10 14:59:04Z - $");
    private static final LogHelper oLog = new LogHelper( GCLogAnalyzerImpl.class );
    
    private static final int JVM_UNKNOWN = 1;
    private static final int JVM_SUN = 1;
    private static final int JVM_IBM = 2;

    private static final int GC_CYCLE_NONE = 0;
    private static final int GC_CYCLE_STARTED = 1;
    private static final int GC_CYCLE_BREAKDOWN = 2;
    
    /**
     * Fetched once, when the class loads, from the current session's node container; getGCStats
     * reads the process start time from it on every call.
     */
    private static final IPRNode oNode = (IPRNode)PREngineProvider.getSession().getNodeContainer(); 
    
    // --------------------------------------------------------------
    // ---------- CLASS MEMBERS -------------------------------------
    // --------------------------------------------------------------

    private static final IGCLogAnalyzer gInstance = new GCLogAnalyzerImpl();

    /**
     * Returns the single shared analyzer; the private constructor keeps other code from creating
     * more.
     */
    public static final IGCLogAnalyzer getInstance()
    {
        return gInstance;
    }

    private GCLogAnalyzerImpl()
    {
    }

    public Map getGCStats(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime) throws PRException
    {

        long stopTimeSec = 0;
        long startTimeSec = 0;
        long jvmStartTimeSec = 0;
        long currentTimeSec = 0;
        long startNodeTimeSec = 0;
        
        Map gcStats = new HashMap();
        List totalGCStats = new ArrayList();
        Date currentTime  = new Date();
        // All three time arguments must use this compact pattern: a month abbreviation, day,
        // four-digit year, hour and minute, with no separators, so parsed times are exact only to
        // the minute.
        String pattern = "MMMddyyyyHHmm"; 
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        
    	// The node's process start time is the fallback both for the JVM start time and for the
    	// window start when either is missing or fails to parse.
    	String startedTimeStamp = oNode.getPage( "pxProcess" ).getString( "pxProcessStartedWall" );
    	Date startedTime = PRDateFormat.parseInternalDateTime(startedTimeStamp);
        
        // An empty or null log file name falls back to the garbagecollection/logfile setting; if
        // that is also empty, the call fails before any parsing.
        if (aLogFile == null || aLogFile.length() == 0)
        {
            aLogFile = PREngineProvider.getExec().getSettings().getFSSetting("garbagecollection/logfile", null, false, true);
            if ( aLogFile == null || aLogFile.length() == 0 )
            {
            	PRException oPR = new PRException("Log file name not specified");
            	throw oPR;
            }
        }
        Date jvmStartTime, startTime, stopTime;
        if (aJVMStartTime == null || aJVMStartTime.length() == 0)
        {
        	jvmStartTime = startedTime;
        } else
        {
        	// A parse failure is logged and replaced by the node start time instead of failing the
        	// call; the start and stop times below follow the same rule.
        	try {
				jvmStartTime = df.parse(aJVMStartTime); 
			} catch (Exception e) {
	            oLog.error("Failed to parse JVM start time: " + aJVMStartTime + ", using node start time");
				jvmStartTime = startedTime;
			}
        }
        if (aStartTime == null || aStartTime.length() == 0)
        {
        	startTime = startedTime;
        } else
        {
        	try {
        		startTime = df.parse(aStartTime); 
			} catch (Exception e) {
	            oLog.error("Failed to parse start time: " + aStartTime + ", using node start time");
	            startTime = startedTime;
			}
        }
        if (aStopTime == null || aStopTime.length() == 0)
        {
        	stopTime = currentTime;
        } else
        {
        	try {
        		stopTime = df.parse(aStopTime); 
			} catch (Exception e) {
	            oLog.error("Failed to parse stop time: " + aStopTime + ", using current time");
	            stopTime = currentTime;
			}
        }
        
    	Date mNodeStartTime = startedTime, mCompareTime;
    	jvmStartTimeSec = jvmStartTime.getTime() / 1000;
    	// mCompareTime ends up holding the node start time cut to whole minutes, expressed in
    	// seconds rather than milliseconds. For a node start at 10:15:42, 10:15:42 becomes 615
    	// minutes, then 36900 seconds, which stands for 10:15:00. A given JVM start time parses
    	// only to the minute, so it can equal this value; in that case the node's exact start
    	// second replaces it.
    	long temp = mNodeStartTime.getTime();
    	mCompareTime = new Date(temp / 60000);
    	mCompareTime.setTime(mCompareTime.getTime() * 60);
    	if (mCompareTime.getTime() == jvmStartTimeSec)
    	{
    		jvmStartTimeSec = mNodeStartTime.getTime() /1000;
    	}
    	startNodeTimeSec = startedTime.getTime() /1000;
		if (startTime != null) {
			startTimeSec = startTime.getTime() /1000;
		}
		currentTimeSec = currentTime.getTime() / 1000;
		if (stopTime != null) {
			stopTimeSec = stopTime.getTime() / 1000;
		}
    	
		if (startTime == null)
		{
			startTimeSec = startNodeTimeSec;
		}
    	if (stopTime == null)
    	{
    		stopTimeSec = currentTimeSec;
    	}
    			
		// Segments hold times in epoch milliseconds, which is the scale event times are compared
		// against below.
		ArrayList statList = constructGCSegments(startTime, stopTime);

        GCParser parser = null;
        PRFile f = null;
        PRReader reader = null;

        try
        {
	        // On IBM 1.5 or later JVMs, the log is first merged into a temporary file, which is
	        // read with the platform default encoding and deleted in the finally block.
	        if (GCParser.isIBM15JVMOrHigher())
	        {
	            IBM150DocumentMerger dm = new IBM150DocumentMerger(aLogFile);
	            f = dm.transform();
	            reader = new PRReader(f, System.getProperty("file.encoding"));
	            
	            parser = GCParser.getParserInstance(reader);
	        }
	        else
	        {
	            parser = GCParser.getParserInstance(aLogFile);
	        }
            
	        GCDetail gc = null;	
	        int statCount = statList.size();
	        GCStat previousSegment = null;
	        for (int i = 0;i < statCount; i++) {
	            GCStat currentSegment = (GCStat) statList.get(i);
	            long csStartTime = currentSegment.getSegmentStartTime();
	            long csEndTime = currentSegment.getSegmentEndTime();
	            // gc carries over between segments: an event read past one segment's end stays
	            // pending and is tested against the next segment. A segment whose end comes before
	            // the pending event is skipped without reading, so events must arrive in ascending
	            // time order.
	            if ((gc == null) || (gc.getEventTime(jvmStartTime).getTime() <= csEndTime)) {
	                if (gc != null) {
	                    // The pending event is counted here without a start-time check, because
	                    // the previous segment already rejected it as later than its end.
	                    updateGCStat(currentSegment, gc);
	                    parser.recycleGCEvent(gc);
	                }
	                while (((gc = parser.getNextEvent()) != null) && (gc.getEventTime(jvmStartTime).getTime() <= csEndTime)) {
	                    // An event at or before the segment start is passed over without being
	                    // counted.
	                    if (gc.getEventTime(jvmStartTime).getTime() > csStartTime) {
	                        updateGCStat(currentSegment, gc);
	                        parser.recycleGCEvent(gc);
	                    }
	                }
	                previousSegment = currentSegment;
	            }
	        }
	        
	        totalGCStats.clear();
	        // For each pair of neighbours, the earlier segment is closed out. Its length becomes
	        // its net time in seconds, its percentages are computed, and its running totals are
	        // folded into the following segment, so cumulative values build up in time order.
	        for (int i = 1; i < statList.size(); i++) { 
	            previousSegment = (GCStat) statList.get(i - 1);
	            GCStat currentSegment = (GCStat) statList.get(i);
	            float segDuration = (float) (previousSegment.getSegmentEndTime() - previousSegment.getSegmentStartTime());
	            segDuration /= 1000;
	            previousSegment.addNetSegmentTime(segDuration);
	            previousSegment.updatePercent();
	            currentSegment.aggregateCumStats(previousSegment);
	            totalGCStats.add((Object) previousSegment);
	
	            if (i == statList.size() - 1) {
	                previousSegment = currentSegment;
	            }
	        }
	
	        // The last segment still needs its length and percentages. With one segment, the first
	        // loop already left it in previousSegment; with none, nothing is added.
	        if (previousSegment != null) {
	            float segDuration = (float) (previousSegment.getSegmentEndTime() - previousSegment.getSegmentStartTime());
	            segDuration /= 1000;
	            previousSegment.addNetSegmentTime(segDuration);
	            previousSegment.updatePercent();
	            totalGCStats.add((Object) previousSegment);
	        }
	
	        // A final summary entry copies the cumulative totals of the last segment. It becomes
	        // the last array element and is also returned on its own under mGCFinalGCStats.
	        GCStat newGCSegment = new GCStat();
	
	        if (previousSegment != null) {
	            newGCSegment.setCumStats(previousSegment);
	        }
	
	        newGCSegment.updatePercent();
	        totalGCStats.add(newGCSegment);
	
	        // The finish date treats the cumulative segment time as seconds. A window starting at
	        // 10:20 with 5400 cumulative seconds finishes at 11:50.
	        Date finishDate = new Date(startTimeSec * 1000 +
	                ((long)(newGCSegment.getCumSegmentTime() * 1000)));
	        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss z");
	        gcStats.put( "mFinishDate", sdf.format(finishDate) );     
	        gcStats.put( "mGCStatsArray", totalGCStats.toArray() );
	        gcStats.put( "mGCFinalGCStats", newGCSegment );        
	        
	        Date dispStartDate = new Date(startTimeSec * 1000);
	        Date dispStopDate = new Date(stopTimeSec *1000);
	        gcStats.put( "mGCStartTime", sdf.format(dispStartDate) );        
	        gcStats.put( "mGCStopTime", sdf.format(dispStopDate) );        
	        gcStats.put( "mJVMStartTime", sdf.format(new Date(jvmStartTimeSec * 1000)) );        
        }

        catch (Exception e)
        {
        	// Any failure reaches the caller as a PRException carrying the message and the
        	// original exception's cause.
        	throw new PRException (e.getMessage(), e.getCause());
        }
        
        finally
        {
        	// Runs on both success and failure, so the parser is cleaned up and the temporary
        	// merged file is removed.
        	if ( parser != null )
        	{
        		parser.cleanup();
        	}
        	if ( f != null )
        	{
        		f.delete();
        	}
        }
        
        return gcStats;
    }


	/**
	 * The first segment runs from the start to the next whole hour, middle segments cover whole
	 * clock hours, and the last ends at the stop time. From 10:20 to 12:05 this gives 10:20 to
	 * 11:00, 11:00 to 12:00 and 12:00 to 12:05. A stop time exactly on the hour adds no empty
	 * segment, and a stop time not after the start yields an empty list.
	 */
	private ArrayList constructGCSegments(Date aStartDate, Date aEndDate) {
		ArrayList result = new ArrayList();
		Date currentDate = aStartDate;
		// Calendar uses the default time zone, so hour boundaries follow local clock hours.
		Calendar c = Calendar.getInstance();
		c.setTime(currentDate);  			
		while(aEndDate.after(currentDate)) {
			GCStat stat = new GCStat();
			stat.setSegmentStartTime(currentDate.getTime());

			c.set(Calendar.MINUTE, 0); 
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.HOUR, 1);
			currentDate = c.getTime();
			result.add(stat);
			
			if (currentDate.after(aEndDate)) {
				stat.setSegmentEndTime(aEndDate.getTime());
				stat.setSegmentLength(stat.getSegmentEndTime() - stat.getSegmentStartTime());
				break;
			}
			
			stat.setSegmentEndTime(currentDate.getTime());
			stat.setSegmentLength(stat.getSegmentEndTime() - stat.getSegmentStartTime());
		}
		
		return result;
	}
	
    /**
     * Adds the GC detail amount and time to a segment.
	 */
	private void updateGCStat(GCStat aSegment, GCDetail aGC) {
		// Every event adds to the overall totals. Only a collection type of "major" or
		// "concurrent" goes to the major bucket; any other type, including null, counts as minor.
		aSegment.addNetAmount(aGC.getGarbageAmount());
		aSegment.addNetCount(1);
		aSegment.addNetTime((float)aGC.getDuration());
        
		aSegment.addNetMarkTime((float)aGC.getMarkTime());
		aSegment.addNetSweepTime((float)aGC.getSweepTime());
		aSegment.addNetCompactionTime((float)aGC.getCompactTime());
		
		String collectionType = aGC.getCollectionType();
	    if ("major".equals(collectionType) || "concurrent".equals(collectionType)) {
	        aSegment.addNetMajorAmount(aGC.getGarbageAmount());
	        aSegment.addNetMajorCollectCount(1);
	        aSegment.addNetMajorCollectTime((float)aGC.getDuration());
	    } else {
	        aSegment.addNetMinorAmount(aGC.getGarbageAmount());
	        aSegment.addNetMinorCollectCount(1);
	        aSegment.addNetMinorCollectTime((float)aGC.getDuration());
	    }
	}
}
