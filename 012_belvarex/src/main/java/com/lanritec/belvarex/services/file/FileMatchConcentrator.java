/*
 * Keeps one shared instance per directory-and-mask pair and hands out the files in that directory
 * that match the mask, one at a time. getFileMatchConcentrator caches instances in a static map,
 * and construction fails unless the location is an existing directory. getNextFile takes from a
 * queue and, when the queue is empty and refill is true, lists the directory again to fill it.
 * Both methods are synchronized, so callers sharing an instance take turns on its queue.
 */
package com.lanritec.belvarex.services.file;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

public class FileMatchConcentrator{

    public static final String COPYRIGHT =
     "Copyright (c) 2003  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: FileMatchConcentrator.java,v 1.2 2006/04/26 21:10:57 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(FileMatchConcentrator.class);
    
	/**
	 * Keyed by location, a colon, then mask: location "/in" with mask "*.dat" gives "/in:*.dat".
	 */
	private static Map activeConcentrators = new HashMap();
    
    private RAFile inputDir;
    private String location, mask;
    private LinkedList fileQueue = new LinkedList();
	
	private FileMatchConcentrator() {
    }

    private FileMatchConcentrator(String location, String mask) {
		try {
			inputDir = new RAFile(location);
		} catch (IOException ioe) {
			throw new PRRuntimeException("Unexpected exception encountered in constructor.",ioe);
		}
    
		// The exists check only picks the error message; any non-directory location is rejected.
		if (!inputDir.isDirectory()) {
			if (inputDir.exists()) {
				throw new PRRuntimeException("[" + inputDir.getAbsolutePath() + "] exists, but " +
											"it is not a directory.");
			} else {
				throw new PRRuntimeException("[" + inputDir.getAbsolutePath() + "] " +
											 "does not exist.");
			}
		}
		this.mask = mask;
		this.location = location;
	}
	
	public static synchronized FileMatchConcentrator getFileMatchConcentrator(String location, String mask) {
		String key = location + ":" + mask;
		FileMatchConcentrator concentrator = (FileMatchConcentrator)activeConcentrators.get(key);
		if ( concentrator == null ) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Constructing new object ["+key+"]");
			}
			concentrator = new FileMatchConcentrator(location,mask);
			activeConcentrators.put(key,concentrator);
		}
		return concentrator;   
	}
    
	/**
	 * Returns null when the queue is empty and refill is false, no file matches, or filtering
	 * throws IOException.
	 */
	public synchronized RAFile getNextFile(boolean refill) {
		RAFile nextFile=null;
		try {
			nextFile = (RAFile)fileQueue.removeFirst(); 
		} catch ( NoSuchElementException nsee ) {
			// The LinkedList is now empty, try to refill it
			try {
				if (refill) {
					RAFile[] matchingFiles = inputDir.filterFiles(inputDir, mask);
					if (matchingFiles!=null && matchingFiles.length > 0) {
						// addFirst reverses the listing: for matches [A, B, C] the queue becomes
						// C, B, A, so C is returned first.
						for (int indx=0 ; indx < matchingFiles.length; indx++) {
							fileQueue.addFirst(matchingFiles[indx]);
						}
						nextFile = (RAFile)fileQueue.removeFirst();
					}
				} else if (oLog.isDebugEnabled()) {
					oLog.debug("List is empty and we were told not to try and refill it.");
				}
			} catch ( IOException ioe ) {
                oLog.warn("Unexpected exception trying to filter directory [" + location + "] for input files.",ioe);
                nextFile=null;
			}
		}
		return nextFile;
	}
   
} /* End FileMatchConcentrator class */
