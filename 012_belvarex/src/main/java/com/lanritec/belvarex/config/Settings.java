package com.lanritec.belvarex.config;

import com.lanritec.apache.lucene.store.FSDirectory;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.SystemSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class Settings 
{

	/** Identifying string for copyrights, etc. */
	public static final String COPYRIGHT = "Copyright (c) 2003-2005  Acme Software Ltd.";



	/** Version identifier. */
	public static final String VERSION = ModuleVersion.register ("$Id: Settings.java,v 1.24 2006/05/23 19:11:36 devuser Exp $");



	/**
	 * The logger is created while the class is being initialized, before the static block below.
	 * The class reference is filled in lazily here because the static block already calls
	 * initialize(), which logs through oLog.
	 */
	static final LogHelper oLog = new LogHelper( Settings.settingsClassRef == null ? (Settings.settingsClassRef = classForName("com.lanritec.belvarex.config.Settings")) : Settings.settingsClassRef );
    
    static String gConfigurationPath = null;

	/**
	 * The current temporary directory - assumed to be dedicated to Pega.
	 */
	static String gTempPath = null;

	/**
	 * The current root directory after accounting for possible legacy
	 * deployments
	 */
	private static String gRealRootPath = null;

	/**
	 * The current root directory (after accounting for possible legacy
	 * deployments)
	 */
	static String gEffectiveRootPath = null;

	/**
	 * Cache of configuration information. Note that this cache is primararily
	 * accessed by methods that are synchronized on the cache itself, so don't
	 * make this object statically wired into any particular Map implementation,
	 * and make sure that the cache remains entirely contained by this class.
	 */
	private static Map gConfigMap = new HashMap();

	static Class settingsClassRef;

    /**
     * Loading the class reads the configuration file and sets the paths, so a first call to any
     * accessor already sees a filled gConfigMap.
     */
    static 
	{ 
        pzInitializeSelf(); 
    }

	public static void pzInitializeSelf()
	{
		initialize();
	}
    

	/**
	 * Force the class to reload on it's next access.  For testing or re-initialization.
	 *
	 **/
	public static void shutdown() 
	{
		gConfigMap.clear();
        gConfigurationPath = null;

        gTempPath = null;

		gRealRootPath = null;

		gEffectiveRootPath = null;
	}

	/**
	 * Read in any configuration information from the preferences file
	 * and cache it.
	 *
	 **/

	public static void initialize() 
	{
		oLog.info ("\n****************** Start BelvaRex resource manager initialization ******************");

		// The file is read only when no configuration path is recorded yet. A repeat call skips
		// the file search and only registers the shutdown handler, re-runs path defaulting and
		// logs the environment again. shutdown() clears the path so that the next initialize()
		// reads the file again.
		if (gConfigurationPath == null) 
		{
          Map gPreferences = null;
		  boolean     isV5xFile  = true;
		  URL         prefFile   = ConfigFinder.searchURL ("belvarex.config",
				 											   "prconfig",
				 											   "xml",
				 											   "BelvaRex (V5.x) configuration");

		  // The V5.x "prconfig" file takes precedence. The legacy "belvarex" file is searched
		  // only when no V5.x file is found, and isV5xFile picks the matching reader.
		  if (prefFile == null) 
		  {
		      isV5xFile = false;
		      prefFile = ConfigFinder.searchURL ("belvarex.configuration",
						                         "belvarex",
						                         "xml",
						                         "BelvaRex (legacy) configuration");
	      }

	      // If found, initialize configuration info using the found file.

	      if (prefFile != null) 
	      {
              final boolean fIsV5xFile = isV5xFile;
              final URL     fPrefFile = prefFile;

              // With no SecurityManager the file is read directly. Otherwise it is read inside
              // doPrivileged, so the URL is opened with this class's permissions rather than those
              // of its callers.
              if (System.getSecurityManager() == null) {
                   gPreferences = _loadConfig_privact( fIsV5xFile, fPrefFile );
              } else {
                  gPreferences = (Map) AccessController.doPrivileged
                      (new PrivilegedAction()
                           {
                               public Object run() { 
                                   return _loadConfig_privact( fIsV5xFile, fPrefFile ); 
                               }
                           }
                      );
              }

	      }
	      else 
	      {
		      oLog.error ("Cannot find any BelvaRex configuration file.");
	      }

	      // If reading fails, the map is not replaced, so earlier entries such as those set by
	      // setSetting stay in place.
	      if (gPreferences != null) 
	      {
		      gConfigMap = gPreferences;
	      }

	  }

	  // Registers shutdown() and pzInitializeSelf as the handler pair, so the registry can clear
	  // this cache and later rebuild it.
	  ShutdownHandlerRegistry.register (ShutdownHandlerRegistry.getHandlerMethod ((settingsClassRef == null ? (settingsClassRef = classForName("com.lanritec.belvarex.config.Settings")) : settingsClassRef), "shutdown"),null,"pzInitializeSelf");

	  // Determine the real root and temporary directories (first round of property
	  // defaulting).

	  setPaths (null, null, false);

	  // Display information about the current environment that is likely
	  // to affect Rules processing.

  	  displayCurrentEnvironment();

	  oLog.info ("\n******************* End BelvaRex resource manager initialization *******************");
	}

	protected static Map _loadConfig_privact( boolean aIsV5xFile, URL aPrefFile )
	{
		Map preferences = null;
		      try 
		      {
				  if(aIsV5xFile)
					  preferences = (Map) ConfigReader.getConfig (aPrefFile.openStream());
				  else
					  preferences = (Map) ConfigReaderLegacy.getConfig (aPrefFile.openStream());
		    	  // The path is recorded only after the reader returns. An open or read failure
		    	  // leaves it null, so the next initialize() searches again and
		    	  // displayCurrentEnvironment reports no source.
		    	  gConfigurationPath = aPrefFile.toExternalForm();
		      } catch (FileNotFoundException fnfe) {
		          oLog.error ("Cannot open BelvaRex configuration file '" + aPrefFile + "': " + fnfe.toString());
		      } catch (IOException ioe) {
				  oLog.error ("Cannot get cannonical path for BelvaRex configuration file '" + aPrefFile + "': " + ioe.toString());
		      }
			  
		return preferences;
	}

	/**
	 * Accept a Settings path and return a normalized version of it
	 * for lookups in the Settings hash table.
	 *
	 * @param   aPath	The Settings path to be normalized
	 *
	 * @return	The normalized form of the path.
	 *
	 **/

	private static final String normalizeKey (String aPath) 
	{

		// Keys are case-insensitive and ignore one leading '/': "/Database/URL" and "database/url"
		// both give "database/url". A null name becomes "", which is a prefix of every key.
		String checkPath = (aPath == null ? "" : StringUtils.toLowerCase (null, aPath));
		if (checkPath.length () > 0 && checkPath.charAt (0) == '/') 
		{
			checkPath = checkPath.substring (1);
		}
		return checkPath;
	}

	/**
	 * Copy the indexing settings from the dynamic system settings
	 * into the configuration cache.
	 *
	 **/
	public static void setIndexingSettings () {
	    PRSystemSettings systemSettings = SystemSettings.getInstance();
	    // These values go straight into the map, bypassing setSetting and its lock, so a null
	    // value from getDynamic is stored as is. getSetting then returns null for that key, which
	    // reads the same as a missing entry.
	    gConfigMap.put("indexing/enabled",systemSettings.getDynamic("Pega-RULES","indexing/enabled"));
	    gConfigMap.put("indexing/hostname",systemSettings.getDynamic("Pega-RULES","indexing/hostname"));
	    gConfigMap.put("indexing/ruleenabled",systemSettings.getDynamic("Pega-RULES","indexing/ruleenabled"));
	    gConfigMap.put("indexing/workenabled",systemSettings.getDynamic("Pega-RULES","indexing/workenabled"));
	    gConfigMap.put("indexing/dataenabled",systemSettings.getDynamic("Pega-RULES","indexing/dataenabled"));
	    gConfigMap.put("indexing/explicitindexdir",systemSettings.getDynamic("Pega-RULES","indexing/explicitindexdir"));
	}

	/**
	 * Accept a name and return it value as a boolean.
	 *
	 * @param   aName	The name of the boolean to access.
	 *
	 * @return	Boolean value equivalent of the setting found, or the default
	 * 				if none found.
	 *
	 **/

	public static boolean getAsBoolean (String aName, boolean aDefaultValue) 
	{
		String value = getSetting (aName, aDefaultValue ? "true" : "false");
		return StringUtils.interpretBoolean (value);
	}

	/**
	 * Accept a name and return it value as an integer.
	 *
	 * @param   aName	The name of the integer to access.
	 *
	 * @return	Integer value equivalent of the setting found, or the default
	 * 				if none found.
	 *
	 **/

	public static int getAsInt (String aName, int aDefaultValue) 
	{
    	// aMessage is always non-null here, but the range covers every int, so only text that
    	// fails to parse is logged.
    	return getAsInt (aName, aDefaultValue, aName, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Accept a name and return it value as an integer, complaining about
	 * bad values and/or using the given limits to test.
	 *
	 * @param	aName	The name of the integer to access.
	 * @param	aDefaultValue	The default value if unable to resolve aName.
	 * @param   aMessage	Message for error if aName is bad, or null to
	 *							suppress error messages.
	 * @param   aMinVal		The minimum acceptable value (inclusive).
	 * @param   aMaxVal		The maximum acceptable value (inclusive).
	 *
	 * @return	Interger value equivalent of the setting found, or the default
	 * 				if none found.
	 *
	 **/

	 public static int getAsInt (String aName, int aDefaultValue, String aMessage, int aMinVal, int aMaxVal) 
	 {

		int iValue        = aDefaultValue;
		String option = getSetting (aName);
		     if (option != null) 
			 {

		        try 
				{

		           iValue = Integer.parseInt (option);
		           // The range check runs only when aMessage is non-null. With a null message any
		           // parsed value is returned, even one outside [aMinVal, aMaxVal].
		           if (aMessage != null && (iValue < aMinVal || iValue > aMaxVal)) 
				   {
				      oLog.error (("Unacceptable " + aMessage + " - ignoring \"" + option + "\""));
		  	          iValue = aDefaultValue;
		           }
		        } catch (NumberFormatException e) {
	                if (aMessage != null) 
					{
					   oLog.error ("Invalid " + aMessage + " - ignoring \"" + option + "\"");
					}
		        }

			 }
			 return iValue;
	}

	/**
	 * Accept a name and return its raw cached value.
	 *
	 * @param	aName	The name of the resource.
	 *
	 * @return	The value of the setting found, or null if none
	 * 				found.
	 *
	 **/

	public static Object getResource (String aName) 
	{

		String name = normalizeKey (aName);
		Object value = null;
		// Lookups synchronize on the map object, so a lock taken on an older map does not cover a
		// map swapped in later by initialize().
		synchronized (gConfigMap) 
		{ // See comments on gConfigMap field declaration.
			value = gConfigMap.get (name);
		}
		return value;

	}

	/**
	 * Accept a path name and return it value as a directory, verifying that
	 * the directory is defined appropriately on the server. The following
	 * search algorithm is used:
	 *
	 * <OL>
	 *		<LI>Try looking up 'java:comp/env/url/&lt;aName&gt;' if a
	 *			JNDI environment is available. The resource found by JNDI must be
	 *			either a URL or a String.
	 *
	 *		<LI>If a directory is not found in (1), normalize the name by converting
	 *			to lower case and removing any leading '/', and see whether
	 *			a Java system property is defined using that name.
	 *
	 *		<LI>If a directory is not found in (2), try to find the name as a setting.
	 * </OL>
	 *
	 * @param	aName the name of the directory to access.
	 * @param   aDefault The default value to return if the directory can't be found.
	 * @param   aCheckIsDir If true and the first setting found is not a directory,
	 *                      then skip it and continue looking for the next setting.
	 * @param   aCheckIsFile If true and the first setting found is not a file,
	 *                      then skip it and continue looking for the next setting.
	 *
	 * @return	Path name of the directory, or the default if none found.
	 *
	 **/

	public static String getFSSetting (String aName, String aDefault, boolean aCheckIsDir, boolean aCheckIsFile) 
	{

		String name = normalizeKey (aName);
		JNDIEnvironment env = EtierEnvironment.getInstance();
		File theFile = null;
		String path = null;

		// See if a URL is defined for the path in the current context.

		if (env != null) 
		{
  		  String useName = StringUtils.concat (0, "java:comp/env/url/", name);
  		  Object theResource = env.lookupInLocalContext (useName);
  		  if (theResource != null) 
		  {
    		  if (theResource instanceof URL) 
			  {
      		    URL fileResource = (URL)theResource;
      		    path = fileResource.getPath();
			  	path = replaceProperties (path, true);
			// A path ending in "/nul" or equal to "/dev/null" names a null device. It is not
			// probed, so theFile stays null and the search moves on to the next source.
			if (path.endsWith("/nul") || path.equals("/dev/null"))
			{
			    fileResource = null;
			}
			else
			{
			      try 
			      {
  	  			    File testFile = new File (path);
				    theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
			      } 
			      catch (SecurityException se) 
			      {
				    if (oLog.isWarnEnabled()) 
					{
                        oLog.warn("SecurityException probing for " + name, se);
				    }
			      }
			}
		      } 
		      else if (theResource instanceof String) 
		      {
			    	path = (String)theResource;
			    	path = replaceProperties (path, true);
			    	// Null devices are not probed.
			    	if (!path.endsWith("/nul") && !path.equals("/dev/null"))
			    	{
				    try 
				    {
					    File testFile         = new File (path);
					    theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
				    } 
				    catch (SecurityException se) 
				    {
					    if (oLog.isWarnEnabled()) 
						{
        		          oLog.warn ("SecurityException probing for " + name, se);
					    }
				    }
			    	}
			    }
			    else
			    {
		            oLog.error ("Found spec for " + name + " using JNDI, but is neither a URL nor String: " + theResource.toString());
			    }
            }
			
		}

		// If not defined in URL, try Java system property.

		String fname;
		// JNDI wins only when it yields a file that passes checkFile. A missing or rejected entry
		// falls through to a system property and then to the settings.
		if (theFile == null) 
		{
			// name is already normalized, so this call leaves it unchanged.
			path = normalizeKey (name);
			try 
			{
			   fname = System.getProperty (path);
			   fname = replaceProperties (fname, true);
			   if (fname != null && fname.length () > 0) 
				{
				   File testFile = new File (fname);
				   theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
				}
			} 
			catch (SecurityException se) 
			{
				if (oLog.isWarnEnabled()) 
				{
				  oLog.warn ("SecurityException probing for " + name, se);
			   }
			}
		}

		// If not defined in Java system property, try directly via settings.

		if (theFile == null) 
		{
			  fname = getSetting (name);
			  fname = replaceProperties (fname, true);
			  if (fname != null && fname.length () > 0) 
			  {
				  try 
				  {
		              File testFile = new File (fname);
				      theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
				  } 
				  catch (SecurityException se) 
				  {
				      if (oLog.isWarnEnabled()) 
				      {
		                oLog.warn ("SecurityException probing for " + name, se);
                      }
		  		  }
			  }
        }

		// Return what we found.

		if (theFile == null) 
		{
			return aDefault;
		} 
	    else 
		{
			// When nothing matches, aDefault is returned as given, without normalization.
			String result = ConfigFinder.normalizeFile(theFile);
			return result;
		}
	}

	/**
	 * Check the specified path to see if it represents a file.
	 * 
	 * @param aSpec The specification to check.
	 * @param aNeedDir Whether the file must be a directory.
	 * @param aNeedFile Whether the file must be a real file.
	 * @return The file object if it checks out, null if not.
	 */
	private static File checkFile(File aSpec, boolean aNeedDir, boolean aNeedFile) 
	{
		if (aSpec == null) 
		{
			return null;
		}

		File theFile = aSpec;

		// With neither check requested, any spec is accepted, even a path that does not exist.
		if (!aNeedDir && !aNeedFile) 
		{
			return theFile;
		}

		if (aNeedDir && theFile.isDirectory()) 
		{
			return theFile;
		}

		// A plain file is accepted only if it can also be opened for reading. The stream is closed
		// in the finally block and open failures are ignored, so an unreadable file yields null.
		if (aNeedFile && theFile.isFile()) 
		{

		    InputStream theStream = null;
		    try 
		    {
			    theStream = new FileInputStream(aSpec);
			    if (theStream != null) 
			    {
				   return theFile;
    		    }
		    } 
		    catch (IOException e) 
		    { 
		    } 
		    finally	
		    {
			    if (theStream != null) 
			    {
    			   try 
				   { 
    				  theStream.close(); 
    			   } 
    			   catch (IOException e) 
				   { 
    			    } 
    			}
    		}
    	}

		return null;
    }

	/**
	 * Get a setting, without explicitly providing a default value.
	 *
	 * @param	aName	The name of the setting to access.
	 *
	 * @return	The value of the setting, or null if none found.
	 *
	 **/

	public static String getSetting (String aName) 
	{
		String name = normalizeKey (aName);
		String value = null;
		synchronized (gConfigMap) 
		{ // See comments on gConfigMap field declaration.
			// The cast assumes that any value stored under a name is a String. getResource returns
			// values of other types without casting.
			value = (String)gConfigMap.get (name);
		}
		return value;
	}

	/**
	 * Accept a name and return it value as a String, if not defined, return
	 * the default.
	 *
	 * @param   aName	The name of the String to access.
	 *
	 * @return	String valueof the setting found, or the default if none found.
	 *
	 **/

	public static String getSetting (String aName, String aDefaultValue) 
	{
		String aValue = getSetting (aName);
		     if (aValue == null) 
			 {
			   return aDefaultValue;
			 } 
			 else 
			 {
			   return aValue;
			 }
	}

	/**
	 * Return all settings that have paths that start with the given String.
	 * This is a fairly slow operation, so it is best used only for temporary
	 * processing of multiple settings.
	 *
	 * @param	aPath	The path to search for.  If zero-length or null, then
	 *			all paths will be retrieved.
	 *
	 * @return	A SortedMap containing all settings that start with the give
	 *			String.  The SortedMap will be normalized for lookups by
	 *			Settings methods.
	 *
	 **/
	public static final SortedMap getSettingsStartingWith (String aPath) 
	{

		String checkPath = normalizeKey (aPath);

		SortedMap results = new TreeMap();

		synchronized (gConfigMap) 
		{ // See comments on gConfigMap field declaration.
			Iterator itr = gConfigMap.keySet().iterator ();
			while (itr.hasNext ()) 
			{
				String key = (String)itr.next ();
				if (key != null && key.startsWith (checkPath)) 
				{
					Object value = gConfigMap.get (key);
					   // Only String values are copied, so non-String resources never show up
					   // through this method or getNextLevelKeys.
					   if (value instanceof String) { // Only export Strings.
						  results.put (key, (String)gConfigMap.get (key));
					   }
				}
			}
		}

		return results;
	}

	/**
	 * Return all the keys that are immediate children of the given path.
	 *
	 * @param	aPath	The path to search for.  If zero-length or null, then
	 *			all next-level paths will be retrieved.
	 *
	 * @return	A SortedSet containing only those keys that are one level below
	 *			the path name.  For example, given the entries 'foo/bar'
	 *			'baz/blott' and 'foo/baz', a search for 'Foo' would return
	 *			'bar' and 'baz'.
	 *
	 **/
	public static final SortedSet getNextLevelKeys (String aPath) 
	{

		String checkPath = normalizeKey (aPath);
        // The trailing '/' keeps "foo" from matching "foobar/x" and marks where the child name
        // starts. With "foo/bar/x" and checkPath "foo/", epos is 4 and the child is "bar".
        if (checkPath.length() > 0 && !checkPath.endsWith("/")) 
		{
		   checkPath = checkPath + "/";
		}

		int epos = checkPath.length();

		SortedMap dbInfo = getSettingsStartingWith (checkPath);
		SortedSet dbNames = new TreeSet();

		Iterator itr = dbInfo.keySet().iterator();
		while (itr.hasNext()) 
		{

			String key = ((String)itr.next()).substring (epos);
			int spos = key.indexOf("/");
			key = spos < 0 ? key : key.substring (0, spos);
			dbNames.add (key);

		}
		return dbNames;
	}

	/**
	 * Set an environment setting to the given String value.  If the value
	 * is currently set, it will be replaced.
	 *
	 * @param	aName	The name of the setting to set value for; e,g,
	 *			         pr_reporting_instance. The name is assumed to
	 *		     	    be absolute and not relative.
	 * @param	aValue	The value of the setting.  Prior value, if any,
	 *			         will be replaced.
	 *
	 **/
 	public static void setSetting (String aName, String aValue) 
	{
		// Null names or values and names that normalize to "" are ignored silently, so a setting
		// can never be deleted through this method.
		if (aName == null || aValue == null) 
		{
			return;
		}

		String name = normalizeKey (aName);
		if (name.length () == 0) 
		{
			return;
		}

		synchronized (gConfigMap) 
		{ // See comments on gConfigMap field declaration.
			gConfigMap.put (name, aValue);
		}
	}

	/**
	 * Accept a root path and a temporary directory value, defaulting them
	 * from 'java.io.tmpdir' when not given, and optionally creating the
	 * temporary directory. The provided values override whatever settings
	 * have already been done.
	 *
	 * @param   aRootPath the root path, or null to keep or default the
	 *		    current root path
	 * @param   aTempPath the temporary directory, or null to keep or default
	 *		     the current temporary directory; a path separator is appended
	 * @param   aCreateTemp Whether to actually create a temporary directory
	 *          for use by Pega.
	 *
	 **/
	public static synchronized void setPaths( String aRootPath, String aTempPath, boolean aCreateTemp ) 
	{
		// Determine actual root path.

		String rootPath = null;
		String tempPath = null;

		// A null root keeps the current root when one exists. Otherwise the root defaults to
		// <java.io.tmpdir>/pr_bogus_root_directory/, and the result is published as pr_real_root.
		if (aRootPath == null) 
		{

			// Default the root to the location of the temp directory.

			if (gRealRootPath == null) 
			{

				rootPath = System.getProperty("java.io.tmpdir");
				if (rootPath == null) 
				{
					oLog.error("java.io.tmpdir not set -- using '/pr_bogus_root_directory/' as root directory");
					rootPath = "/pr_bogus_root_directory/";
				}
				else
				{
					rootPath = rootPath + "/pr_bogus_root_directory/";
				}
			}
		} 
		else 
		{
			rootPath = aRootPath;
		}

		if( rootPath != null )
		{
			gRealRootPath = ConfigFinder.normalizeFileSpec( rootPath );
			setSetting( "pr_real_root", gRealRootPath );
		}

		// If no temp directory defined, use 'java.io.tmpdir' with
		// 'pr_temp' on the end.

		if( aTempPath == null ) 
		{
			if ( gTempPath == null ) 
			{

				tempPath = System.getProperty("java.io.tmpdir");
        		if (tempPath == null) 
				{
					oLog.error("java.io.tmpdir not set -- using '/pr_temp' as temp directory");
					tempPath = "/pr_temp";
           		}
				else
				{
					tempPath = tempPath + "/pr_temp";
				}
			}
		}
		else 
		{
			tempPath = replaceProperties (aTempPath, true);
		}

		if( tempPath != null )
		{

			// A bare "/" is turned into "/pr_temp", so the temp directory is never the filesystem
			// root.
			if (tempPath.equals("/"))
			{
		    	tempPath = tempPath + "pr_temp";
			}

			// The temp path always gets a trailing '/' before normalization, so callers can append
			// file names straight to it.
			tempPath = tempPath + '/';

			gTempPath = ConfigFinder.normalizeFileSpec( tempPath );
			setSetting( "pr_temp", gTempPath );
    	}

        // Update the dependencies of other systems that require File System locations
    	// in the temporary space

    	FSDirectory.setExternalLockDirectory( gTempPath );

		// Set the effective root path.

        gEffectiveRootPath = "file://default:/";

		setSetting( "pr_root", gEffectiveRootPath );

		setSetting("initialization/pxserviceexportpath", "file://web:/StaticContent/global/ServiceExport/" );

      // Create temp directory if requested.

	if( aCreateTemp ) 
	{
        // Directory creation runs under doPrivileged when a SecurityManager is present. A mkdirs
        // failure is not reported.
        if (System.getSecurityManager() == null) {
             _createTempPath_privact();
        } else {
            AccessController.doPrivileged
                (new PrivilegedAction()
                     {
                         public Object run() { 
                             _createTempPath_privact();
                             return null;
                         }
                     }
                );
        }
	}
  }

    protected static void _createTempPath_privact() 
    {
        File tempFile = new File( gTempPath );
	      tempFile.mkdirs();
    }

	/**
	 * Get the root directory, initializing the paths if they have not
	 * yet been set.
	 *
	 * @return	Path to root.
	 *
	 **/
	public static String getRootPath() 
	{
		// These getters default the paths lazily if shutdown() has cleared them. setPaths is
		// synchronized, but the check here is not.
		if (gEffectiveRootPath == null) 
		{
			setPaths (null, null, false);
		}
		return gEffectiveRootPath;
	}

	/**
	 * Returning the current temporary directory, defaulting it if it hasn't
	 * yet been initialized.
	 *
	 * @return	The current temporary directory.
	 *
	 **/

	 public static String getTempPath() 
	 {
		if (gTempPath == null) 
		{
			setPaths( null, null, false );
		}

		return gTempPath;
	}
	
   /**
    * Returning the path and filename of the configuration file being used,
    * or null if a configuration file could not be located.
    *
    * @return The full pathname of the configuration file.
    *
    **/

   public static String getConfigurationPath()
   {
	  return gConfigurationPath;
   }

  /**
   * Display information about the current environment that is likely
   * to affect Rules processing (where configuration files are located, 
   * where the database(s) come from, etc).
   **/

  private static void displayCurrentEnvironment()
  {
      boolean haveSource = false;

      StringBuffer status = StringBufferFactory.acquire( 512 );
      status.append( "Configuration sources:" );

      if (gConfigurationPath != null) 
      {
         haveSource = true;
         status.append( "\n\tBelvaRex configuation file: " ).append( gConfigurationPath );
      }

      if( haveSource )
      {
          oLog.info( StringBufferFactory.exchangeForString(status));
          displayDatabaseInformation();
      }
      else
      {
          oLog.fatal( "No configuration source found." );
      }
  }

  /**
   * Display the database settings found in the configuration.
   **/
  private static void displayDatabaseInformation()
  {
		// gConfigMap is never null in this class, since initialize() only assigns it a non-null
		// map, so the database settings are always listed or reported missing.
		if( gConfigMap != null ) 
		{
		   if(oLog.isInfoEnabled())
		   {
		   oLog.info( "Using BelvaRex configuation file to define database connection information." );
		   }
		   Map dbInfo = new TreeMap( getSettingsStartingWith( "database" ));
		   if( dbInfo.size() > 0 )
		   {
		       if(oLog.isInfoEnabled())
		    {
		        oLog.info( "Database settings: " + dbInfo.toString() );
		    }
		   }
		   else
		   {
		       oLog.error( "'database' node not defined in preference file." );
		   }
		}
  }

    /**
     * Attempt to replace any containing property variables with their values.
     * 
     * @param origString
     *            The original string possibly containing properties.
     * @param aBlankDefault
     *            If true, replace an undefined property with nothing, otherwise
     *            leave the property variable in place.
     * @return The new string with the property replacements having taking
     *         place.
     **/

    private static final String replaceProperties( String origString, boolean aBlankDefault ) 
    {
       String value = null;
       if( origString != null ) 
       {
          int index;
          int i = 0;
          String key = null;
          StringBuffer finalString = StringBufferFactory.acquire( origString.length() * 2 );
          // Simply loop through the code until we can't find a match
          while( (index = origString.indexOf( "${", i )) > -1) 
          {
             //Get value
             key = origString.substring( index + 2, origString.indexOf( "}", index + 3 ));
             // Append everything up to here
             finalString.append( origString.substring( i, index ));
             // Append the value, if one is defined
             String theValue = System.getProperty( key );
             if( theValue != null ) 
             {
                finalString.append( theValue );
             } 
             else if( !aBlankDefault )
             {
                finalString.append( "${" );
                finalString.append( key );
                finalString.append( "}" );
             }
             // Now set i to the end
             i = index + 3 + key.length();
          }
          // Append the remainder of the string
          finalString.append( origString.substring( i ));
          // The buffer is copied into a String before it goes back to StringBufferFactory, so the
          // result does not depend on a buffer that may be reused.
          value = finalString.substring( 0, finalString.length() );
          StringBufferFactory.release( finalString );
       }
       return value;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException cnfe )
        {
            // A missing class is turned into an Error, so a failure during static initialization
            // stops the class from loading instead of leaving a null class reference.
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }
}
