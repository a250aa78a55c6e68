/*
 * Serves class and resource lookups for a classpath location whose contents live in a database
 * reached through a JDBC-style URL. The constructor opens the URL's connection once and keeps it
 * as a mediator. Every lookup (listing a jar's classes, finding the best single entry, collecting
 * all matching entries) is a direct call on that mediator. cleanup clears the mediator, so it must
 * be the last call made on an instance.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * Represents and provides services for a JDBC-backed classpath location
 *
 */
public class PRClasspathJDBC
    extends PRClasspathElement
{
    private static final String  VERSION = "$Id: PRClasspathJDBC.java 128996 2015-03-23 14:24:29Z AuthorA $";

    private static final AppServerBaseLogger oLog = new AppServerBaseLogger(PRClasspathJDBC.class);

    private PegaJdbcURLConnection mMediator; // the db backend access mediator
    private URL mURL;

    /**
     * Construct a JDBC location entry
     * 
     * @param aBaseURL Base info describing resource
     * @throws IOException
     */
    public PRClasspathJDBC(URL aBaseURL) throws IOException
    {
        super("JdbcReader:" + aBaseURL.toString());
        this.mURL = aBaseURL;
        // The URL's protocol handler must return a PegaJdbcURLConnection; any other connection
        // type makes this cast throw ClassCastException and construction fails.
        this.mMediator = (PegaJdbcURLConnection) aBaseURL.openConnection();
    }

    public Set<String> listClassesInJar(String jarName) throws IllegalArgumentException
    {
        if (jarName == null || jarName.equals(""))
        {
            throw new IllegalArgumentException("Cannot call listClassesInJar() with a null or empty JarName parameter");
        }

        HashSet<String> classNames = new HashSet<String>(); // HashSet will remove dups
       
        try //Load up classes
        {       
        	List<URL> listOfURL = mMediator.listEntries(jarName, null);

        	if (listOfURL != null)
        	{
        		Iterator jarContents = listOfURL.iterator(); // Get entry names.
        		while (jarContents.hasNext())
        		{
        			URL aURL = (URL) jarContents.next();
        			// Only URLs whose text contains ".class" after the first character are taken,
        			// so other resources in the jar are skipped.
        			if (aURL != null && aURL.toString().indexOf(".class") > 0)
        			{
        				// Keeps the text after "!/"; for example ".../x.jar!/com/acme/Foo.class"
        				// gives "com/acme/Foo.class".
        				String tempClass = aURL.toExternalForm().substring(aURL.toExternalForm().indexOf("!") + 2);
        				// Cuts at the first dot and turns slashes into dots, so
        				// "com/acme/Foo.class" becomes "com.acme.Foo"; the set drops names that
        				// repeat.
        				classNames.add(tempClass.substring(0, tempClass.indexOf(".")).replace('/', '.'));
        			}
        		}
        	}
        }
        catch (Exception ex)
        {
            // Any failure is logged and not rethrown, so callers get whatever names were gathered,
            // possibly an empty set.
            oLog.error("Failure to get classNames " + ex.getMessage());
        }

        return classNames;
    }

    public void cleanup()
    {
        mMediator = null;
    }

    public ResourceEntry findResource(String aPackageName, String aName, String aFSName) throws PRBootstrapIOException
    {
    	// The package and file-system names are not used; lookup type 3 is passed as the default.
    	return findResource(aPackageName, aName, 3);
    }
    
    public ResourceEntry findResource(String aPackageName, String aName, int aLookupType) throws PRBootstrapIOException{
	 return findResource(aPackageName, aName, aLookupType, false);
	   }
    
    public ResourceEntry findResource(String aPackageName, String aName, int aLookupType, boolean aAvoidDBRead)
	    throws PRBootstrapIOException{
	// Only the name, lookup type and avoid-read flag reach the mediator; aPackageName is not
	// passed on.
	ResourceEntry entry = this.mMediator.readBestEntry(aLookupType, aName, aAvoidDBRead);
	return entry;
	    }

    public void augmentResourceList(Vector aResources, String aName)
    {
    	augmentResourceList(aResources, aName, 3);
    	}

     public void augmentResourceList(Vector aResources, String aName, int aLookupType)
     {
    	List <URL> entries = null;
    	try {
    		// The quoted replacement string works as a regex matching one backslash, so
    		// "com\acme\Foo.class" becomes "com/acme/Foo.class" before the lookup.
    		aName = aName.replaceAll(Matcher.quoteReplacement("\\"), "/");
    		entries = mMediator.getAllEntries(aLookupType, aName);
    		} catch (PRBootstrapIOException e) {
    			
    			// On failure entries stays null, so the list is left unchanged.
    			e.printStackTrace();
    		}
    	
    	if (entries != null)
    	{
    		// Appends the mediator's URLs in the order it returned them, after any already in the
    		// vector.
    		aResources.addAll(entries);
    	}
    	}

    public URL getURL() throws MalformedURLException
    {
        return this.mURL;
    }
}
