/*
 * Builds HTTP response headers from the properties of the pyHTTPResponseHeaders page under the
 * requestor page. Each readable property is turned into a header and put into the caller's map,
 * except pxResultStatus, which sets the returned status code instead. Processed properties are
 * then removed from that page.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers for building custom HTTP response headers
 *
 *  */

public class HttpOutputSupport                  
{
    private static final String VERSION = ModuleVersion.register("$Id: HttpOutputSupport.java 183785 2016-03-25 16:47:42Z bjones $");
    private final static LogHelper oLog = new LogHelper(HttpOutputSupport.class);

    public static final String TERMNIDENTIFIER = "termsgIdentifier";

    
    /**
     * Returns 200 and leaves the map unchanged when the requestor page or its headers page is
     * null; a header whose name is already in the map overwrites its value.
     */
    public static int buildCustomHeaders(ClipboardPage aRequestorPage, Map aResultHeaders)
    {
       int resultStatus = 200; 
       if (aRequestorPage != null)
        {
        	ClipboardPage headers = aRequestorPage.getPage("pyHTTPResponseHeaders");
        	if (headers != null)
        	{
        		// Removal waits until the iteration ends, so the page is not changed while its
        		// values are being iterated.
        		ArrayList removalList = new ArrayList();
        		Collection values = headers.values();
        		Iterator propIter = values.iterator();
        		while (propIter.hasNext())
        		{
        			ClipboardProperty header = (ClipboardProperty) propIter.next();
        			String name = header.getName();
        			String value=null;
                    try
                    {
                        value = header.getStringValue();
                    }
                    catch(WrongModeException ex)
                    {
                        // A property whose value can't be read as a string is removed from the
                        // page without becoming a header.
                        removalList.add(name);
                        continue;
                    }
        			String headerName = name;
        			// Known property names map to standard header names; for example cacheControl
        			// becomes Content-Type's sibling Cache-Control.
        			if ("contentType".equals(name))
        			{
        			    headerName = "Content-Type";
        			}
        			else if("ContentDisposition".equals(name))
        			{
        				headerName = "Content-Disposition";
        			}
                    else if("cacheControl".equals(name))
                    {
                        headerName = "Cache-Control";
                    }
                    else if("ETag".equals(name))
                    {
                        headerName = "ETag";
                    }
                    else if(name.equals("LastModified"))
                    {
                    	headerName = "Last-Modified";
                    }
                    else if("REPORT_ONLY_CSP".equals(name))
                    {
                        headerName = "Content-Security-Policy-Report-Only";
                    }
                    else if("VIOLATION_CSP".equals(name))
                    {
                        headerName = "Content-Security-Policy";
                    }
                    else if("pxResultStatus".equals(name))
                    {
                    	// An empty header name means no header is emitted. For example, "404"
                    	// gives status 404, "abc" gives 500, and an empty value keeps 200.
                    	headerName = "";
                        if (value.length() > 0)
                        {
                            try
                            {
                                resultStatus = Integer.parseInt(value);
                            }
                            catch (NumberFormatException ex)
                            {
                                resultStatus = 500;                                
                            }
                        }
                    }
        			else
        			{
                        // Any other name has its underscores replaced, so X_Frame_Options becomes
                        // X-Frame-Options.
                        if(name.indexOf('_') != -1)
                        {
                   	        headerName = StringUtils.replaceAll(name, "_", "-");
                        }
        			}
					// Also skip "pxObjClass" header because it is set in every property page
        			if( !"pxObjClass".equals(name) )
					{
            			// pxObjClass is neither emitted nor removed. Other properties are removed
            			// from the page even when they emit no header.
            			if (headerName.length() > 0)
            			{
            			    aResultHeaders.put(headerName, value);
            			}
            			removalList.add(name);
	        		}
        		}        				
        		Iterator nameIter = removalList.iterator();
        		while (nameIter.hasNext())
        		{
        			String name = (String) nameIter.next();
        			headers.remove(name);
        		}        	        	
        	}
        }	
        return resultStatus;           
	}	
}
