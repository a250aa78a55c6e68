package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

import javax.servlet.ServletContext;

/**
 *
 * Keeps a cache of all known URIs where URIs may be available JSP taglib
 * directives. Very conservative - all URIs specified in the <uri> element of
 * all packaged TLDs will be available, and uri elements from ANY TLD under
 * /WEB-INF will be merged in.
 */
final class TLDLocationsCache
{
	private static final String VERSION =
		ModuleVersion.register("$Id: TLDLocationsCache.java 139075 2015-06-05 16:07:35Z SamRivera $");

    private static final LogHelper oLog = new LogHelper(TLDLocationsCache.class);

	/**
	 * Keeps track of all of the open resources in the form of Jar files
	 */
	private final Set<JarFile> mOpenResources = new HashSet<JarFile>();
    /**
     * Classification result of getURIType. Any ':' makes a URI absolute; otherwise a leading '/'
     * makes it root-relative.
     */
    static final int ABS_URI= 0;
    static final int ROOT_REL_URI= 1;
    static final int NOROOT_REL_URI= 2;

    /**
     * Maps taglib URIs to TLD locations as Strings.
     * Uses two String objects to maintain package information for content located in a JAR/ZIP.
     * 
     */
    private final Map<String, String[]> mMappings = new HashMap<String, String[]>();
    /**
     * Filled only from pegajdbc resources; getLocationURL returns null for all other TLDs.
     */
    private final Map<String, URL> mURLMappings = new HashMap<String, URL>();
    private ServletContext mContext;
    private boolean mInitialized= false;

    /**
     * Initialization routine to find taglib descriptors accessible to this webapp.
     * This takes a List of library path entries, each either a String path or a URL.
     *
     * @param aContext the ServletContext of the current webapp.
     * @param aLibPath the library path entries, as String paths or URLs.
     */
    void initialize(ServletContext aContext, List aLibPath) {
        // Initialization runs only once; mInitialized is reset only by shutdown.
        if (mInitialized) {
            throw new IllegalStateException("TLD Cache has already been initialized");
        }

        mContext= aContext;
        try {
            processLibPathJars(aLibPath);
            // Lib path jars are scanned before /WEB-INF/. Since the first mapping for a URI wins,
            // a jar TLD takes precedence over a file-system TLD with the same uri.
            processTLDsInFileSystem("/WEB-INF/");
            mInitialized= true;
        } catch (JSPException ex) {
            throw new RuntimeException("Failed to initialize the JSP subsystem", ex);
        }

        if (oLog.isDebugEnabled()) {
            StringBuilder sbMappingContent = new StringBuilder();
            sbMappingContent.append("TLD Location Cache Config Dump:\n[=== Location Mappings ===]\n");
            for (Map.Entry<String, String[]> mePair : mMappings.entrySet()) {
                String[] sArray= mePair.getValue();
                // sArray[1] is null only for TLDs found directly in the file system. Those print
                // just the path.
                sbMappingContent.append(mePair.getKey()).append(" => ").append(sArray[0]).append(sArray[1] == null ? "\n" : " (" + sArray[1] + ")\n");
            }

            sbMappingContent.append("\n[=== URL Mappings ===]\n");
            Iterator<Map.Entry<String, URL>> iterURLs= mURLMappings.entrySet().iterator();
            while (iterURLs.hasNext()) {
                Map.Entry<String, URL> mePair= iterURLs.next();
                sbMappingContent.append(mePair.getKey()).append(" => ").append(mePair.getValue()).append("\n");
            }

            oLog.debug(sbMappingContent.toString());
        }
    }

    static int getURIType(String aURI)
    {
        if (aURI.indexOf(':') != -1)
        {
            return ABS_URI;
        }
        else if (aURI.startsWith("/"))
        {
            return ROOT_REL_URI;
        }
        else
        {
            return NOROOT_REL_URI;
        }
    }

    /*
     * Parse the TLD to get the URI. Returns null if the TLD does not have a uri element.
     */
    private String getURIFromTLD(String resourcePath, InputStream in) throws JSPException
    {
        JSPParserUtilities ppu = new JSPParserUtilities();
        JSPTreeNode tld = ppu.parseXMLDocument(resourcePath, in);
        JSPTreeNode uri = tld.findChild("uri");

        if (uri != null)
        {
            String body = uri.getBody();
            if (body != null)
            {
                return body;
            }
        }

        return null;
    }

    private void processTLDsInJar(URL aResource) throws JSPException
    {
        JarFile jarFile= null;
        InputStream stream= null;

        //pega jdbc
        if(aResource.getProtocol().equals("pegajdbc"))
        {
        	try {
				PegaJdbcURLConnection conn = (PegaJdbcURLConnection)aResource.openConnection();
				List entries = conn.listEntries(null, "META-INF");
		    	if (entries != null) {
		    		Iterator itr = entries.iterator();
		    		while (itr.hasNext()) {
		    			URL source = (URL) itr.next();
		        		if (source.getFile().endsWith(".tld"))
		                {
		        			// These paths 'around' the URL may not be 100% applicable...
		                    String fullName = source.toString();
		                    String entryName = fullName;
		                    // entryName keeps the part from the '/' after "!" onward, so it starts
		                    // with "/". If there is no "!/", it is the full URL.
		                    int pos = fullName.indexOf("!/");
		                    if (pos > -1) {
		                    	entryName = entryName.substring(pos +1);
		                    }
		                    stream= source.openStream();
		                    String uri= getURIFromTLD(fullName, stream);
		                    // The first TLD seen for a uri is kept; later duplicates are ignored
		                    // in both maps.
		                    if ((uri != null) && (mMappings.get(uri) == null) )
		                    {
		                        mMappings.put(uri, new String[]{fullName, entryName});
		                    }

		                    // store urls to help with external dependencies
		                    if ((uri != null) && (mURLMappings.get(uri) == null))
		                    {
		                        mURLMappings.put(uri, source);
		                    }
		                }
		    		}
		    	}

			} catch (Exception e) {
				throw new JSPException (e);
			}
        }
        else //non pega jdbc
        {
	        try
	        {
		    	if ("file".equals(aResource.getProtocol())) {
		    		String fname = aResource.getPath();
		    		File testForFile = new File(fname);
		    		// For a file URL, a directory (a class path folder) gives the TLDs in its META-INF,
		    		// as a jar does. A file that is not a zip is logged and skipped rather than failing.
		    		if (testForFile.isFile()) {
			    		try {
			    			jarFile = new JarFile(fname);
			    		} catch (ZipException e) {
			    			oLog.error("Encountered non-zip file on classpath when searching for TLDs: %s", fname);
			    		}
		    		} else if (testForFile.isDirectory()) {
		    			File[] children = new File(testForFile, "META-INF").listFiles();
		    			for (int childIdx = 0; children != null && childIdx < children.length; childIdx++) {
		    				if (children[childIdx].getName().endsWith(".tld")) {
		    					addLocalFile(children[childIdx]);
		    				}
		    			}
		    		}
		    	} else {
		            URL url= new URL("jar:" + aResource.toString() + "!/");
		            JarURLConnection conn= (JarURLConnection)url.openConnection();
		            // Caching is turned off so the JarFile returned here is not shared; it is
		            // tracked in mOpenResources and closed at shutdown.
		            conn.setUseCaches(false);

		            jarFile= conn.getJarFile();
		    	}

	            if (jarFile != null) {

		                // The jar stays open after scanning; only shutdown closes it, and only in
		                // some cases.
		                mOpenResources.add(jarFile);
		                for (Enumeration entries= jarFile.entries(); entries.hasMoreElements();)
		                {
		                    JarEntry entry= (JarEntry)entries.nextElement();
		                    String name= entry.getName();
		                    if (name.startsWith("META-INF/") && name.endsWith(".tld"))
		                    {
		                        // On success these per-entry streams are not closed here. Only the
		                        // error path below closes the last stream and the jar.
		                        stream= jarFile.getInputStream(entry);
		                        String uri= getURIFromTLD(aResource.toString(), stream);
		                        if ((uri != null) && (mMappings.get(uri) == null) )
		                        {
		                            mMappings.put(uri, new String[]{aResource.toString(), name});
		                        }
		                    }
		                }
	            }
	        }
	        catch (Exception ex)
	        {
	            try
	            {
	                if (stream != null) {stream.close();}
	            }
	            catch (Throwable t) {}

	            try
	            {
	                if (jarFile != null) {jarFile.close();}
	            }
	            catch (Throwable t) {}

	            throw new JSPException("Problem processing TLDs in jar \"" + aResource + "\"", ex);
	        }
        }
    }

    /**
     * Iterates through specified libPath resources and retrieves included TLD descriptors.
     * 
     * Entries may be String file paths or URLs; each existing entry is scanned for TLDs.
     */
    private void processLibPathJars(List aLibPath) throws JSPException
    {
        for (int entryIdx= 0; entryIdx < aLibPath.size(); entryIdx++)
        {
            Object entry= aLibPath.get(entryIdx);
            URL url= null;

            if (entry instanceof String) {
                String sEntry= (String)entry;
                if (sEntry.endsWith(".jar")) {
                    try {
                        File jarEntry= new File(sEntry);
                        if (jarEntry.exists()) {
                            url= jarEntry.toURL();
                        } else if (jarEntry.isFile()) {
                            oLog.error("Jar file " + sEntry + " not found");
                        }
                    } catch (MalformedURLException muEx) {
                        throw new JSPException("Unable to obtain " + sEntry + " as a URL", muEx);
                    }
                } else {
                    try {
                        File jarEntry= new File(sEntry);
                        if (jarEntry.exists()) {
                            url= jarEntry.toURL();
                        } else if (jarEntry.isFile()) {
                            oLog.error("Jar file " + sEntry + " not found");
                        }
                    } catch (MalformedURLException muEx) {
                        throw new JSPException("Unable to obtain " + sEntry + " as a URL", muEx);
                    } catch (SecurityException sEx) {
                        // entries that cannot be accessed are skipped
                    }
                }
            } else {
                // Any entry that is not a String is assumed to be a URL; other types throw
                // ClassCastException.
                url= (URL)entry;
            }

            if (url != null) {
                processTLDsInJar(url);
            }
        }
    }

    /*
     * Recursively searches the given resource path of the servlet context and its
     * subdirectories for TLDs, and maps their URIs to their paths.
     */
    void processTLDsInFileSystem(String aStartPath) throws JSPException
    {
        Set<String> dirList= mContext.getResourcePaths(aStartPath);
        if (dirList != null)
        {
            for (String path: dirList)
            {
                // Directories, whose paths end with "/", are searched recursively. The order of
                // getResourcePaths decides which TLD claims a duplicate uri first.
                if (path.endsWith("/")) {
                    processTLDsInFileSystem(path);
                }
                if (path.endsWith(".tld")) {
                    InputStream stream= mContext.getResourceAsStream(path);
                    String uri = null;
                    try {
                        uri= getURIFromTLD(path, stream);
                    }
                    finally {
                        try
                        {
                            if (stream != null) {stream.close();}
                        }
                        catch (Throwable t) {}
                    }

                    if ((uri != null) && (mMappings.get(uri) == null)) {
                        mMappings.put(uri, new String[]{path, null});
                    }
                }
            }
        }
    }

    /**
     * Retrieves the location of a specified TLD from our cache.
     *
     * @param aURI the URI string describing the TLD
     * @return a String array whose first element is the TLD path or the location containing it, and whose
     * second element, if not null, is the path of the TLD within that location; null if the URI is unknown.
     */
    String[] getLocation(String aURI)
    {
        if (!mInitialized) {
            throw new IllegalStateException("TLD Cache not properly initialized");
        }

        return mMappings.get(aURI);
    }
    
    /**
     * Retrieves the URL of a specified TLD from our cache.
     * 
     * Only TLDs found through pegajdbc resources have a URL recorded.
     * 
     * @param aURI the URI of the TLD.
     * @return the URL of the TLD.
     */
    URL getLocationURL(String aURI)
    {
        if (!mInitialized) {
            throw new IllegalStateException("TLD Cache not properly initialized");
        }

        return mURLMappings.get(aURI);
    }

    void addLocalFile(File aTLDFile) {
        try {
            InputStream stream= new FileInputStream(aTLDFile);
            String uri= getURIFromTLD(aTLDFile.getPath(), stream);
            if ((uri != null) && (mMappings.get(uri) == null) ) {
                // "$META-INF" marks the entry in place of a location; the second element holds the
                // actual file path.
                mMappings.put(uri, new String[]{"$META-INF", aTLDFile.getPath()});
            }
        } catch (FileNotFoundException fnfEx) {
            throw new PRRuntimeException("Problem adding local TLD", fnfEx);
        } catch (JSPException jspEx) {
            throw new PRRuntimeException("Problem adding local TLD", jspEx);
        }
    }

    public void shutdown()
    {
        for (java.util.jar.JarFile jf : mOpenResources)
        {
            String name = jf.getName();
            if
            (
                name.indexOf("/WEB-INF/lib") <= 0 &&
                name.indexOf("/APP-INF/lib") <= 0 &&
                name.indexOf("\\WEB-INF\\lib") <= 0 &&
                name.indexOf("\\APP-INF\\lib") <= 0
            )
            {
                /** 
                 * Only jars under WEB-INF/lib or APP-INF/lib folders are closed.
                 */
                continue;
            }
            try
            {
                jf.close();
            }
            catch (IOException ioEx)
            {
                // NOP
            }
        }
        mOpenResources.clear();
        // mURLMappings is not cleared, so after a new initialize, entries from before shutdown
        // remain.
        mMappings.clear();
        mContext = null;
        mInitialized = false;
    }
}
