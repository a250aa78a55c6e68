package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.storage.StorageUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.storage.db.DataSourceStorage;
import com.lanritec.belvarex.storage.db.EmbeddedStorage;
import com.lanritec.belvarex.storage.fs.direct.FilesystemFileImpl;
import com.lanritec.belvarex.storage.fs.direct.FilesystemStorage;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFileImpl;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFileStorage;
import com.lanritec.platform.physicaldatalayer.internal.cloud.AbstractExternalTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.List;
import java.util.Map;

/**
 * Defines an access class for the management of the various VFS resources available
 * in the system.  Clients should access this class statically to obtain VFS information
 * based on logical filenames.
 */
public class FileStorageManager
{

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: FileStorageManager.java,v 1.17 2006/04/26 21:05:51 devuser Exp $");
	
    private static final LogHelper oLog = new LogHelper( FileStorageManager.class );

    /**
     * All state lives on this one instance, and it is also the lock guarding mStorageMap and
     * mInitialized.
     */
    private static final FileStorageManager oInstance = new FileStorageManager();			// internal shared singleton

    private static final String URL_PREFIX = "file://";										// VFS logical filename prefix
    private static final String URL_STORAGE_DEFAULT = "default:";							// Default Storage URL Fragment
    private static final String URL_STORAGE_WEB = "web:";									// Web Storage URL Fragment
    private static final String URL_STORAGE_LOOKUPLISTCACHE = "llc:";						// Lookup List Cache Storage URL Fragment
    private static final String URL_STORAGE_RUNTIME = "runtime:";							// Runtime Storage URL Fragment
    private static final String URL_STORAGE_DIAGNOSTIC = "diagnostic:";						// Diagnostic Storage URL Fragment

    private static final String STORAGE_TYPE_FILESYSTEM = "filesystem";						// Raw filesystem storage
    private static final String STORAGE_TYPE_DERBYEMBEDDED = "embedded";					// Embedded Derby storage
    private static final String STORAGE_TYPE_DATASOURCE = "datasource";						// Network Database storage
    private static final String STORAGE_TYPE_RESOURCEADAPTOR = "resadaptor";				// Generic Resource Adaptor storage
    
    /**
     * The default entry must stay at index 0: init sets it up first and its loop starts at 1.
     */
    private static final String[] oStorageClasses = { URL_STORAGE_DEFAULT,
    											 	  URL_STORAGE_WEB,
									    		 	  URL_STORAGE_LOOKUPLISTCACHE,
									    		 	  URL_STORAGE_RUNTIME,
									    		 	  URL_STORAGE_DIAGNOSTIC };

    public static java.util.Set<String> getReservedStorageClasses() { return new java.util.HashSet<String>(java.util.Arrays.asList(oStorageClasses)); }

    private boolean mInitialized = false;

    /**
     * Set by the first init: whether file system storage is kept per tenant.
     */
    private boolean mMultiTenant = false;
    
    private HashMap mStorageMap = new HashMap();

    private boolean mDynamicStorageUrlsInitialized = false;

    private Set<String> mDynamicStorageUrls = new HashSet<String>();

    private Set<String> mNonOverridableStorageUrls = new HashSet<String>();

    /**
     * Private singleton constructor
     */
    private FileStorageManager() {}
    
    /**
     * Returns the state of the singleton VFS worker
     * @return true if the VFS has been initialized
     */
    public static boolean isInitialized()
    {
    	synchronized ( oInstance )
    	{
    		return oInstance.mInitialized;
    	}
    }
    
	/**
	 * Creates the storage implementation for each storage class listed in oStorageClasses, based
	 * on the given settings.  Storage classes without a usable configuration fall back to the
	 * default storage type.  Only the first call has an effect.
	 * @param aSettings The storage settings, keyed by setting path
	 * @param aTempPath The temporary path, used as a default root path for the storage areas
	 */
    public static void init( HashMap aSettings, String aTempPath )
    {
    	init(aSettings, aTempPath, false);
    }

	/**
	 * As init(HashMap, String); in a multi-tenant system the file system storage keeps each
	 * tenant's files under a root of its own (MultiTenantFilesystemStorage).
	 */
    public static void init( HashMap aSettings, String aTempPath, boolean aISMultiTenant )
    {
    	
    	synchronized ( oInstance )
    	{
	    	// Only the first call builds the map; later calls return without looking at their
	    	// settings.
	    	if (!oInstance.mInitialized)
	    		oInstance.mMultiTenant = aISMultiTenant;
	    	if (!oInstance.mInitialized)
	    	{	
	    		FileStorage fsImplementation = null;
	    		
	    		String sDefaultStorageType = (String)aSettings.get("storage/class/default:/type");
	    		if ((sDefaultStorageType != null) && !(sDefaultStorageType.trim().equals("")))
	    			fsImplementation = getStorageImplementation(URL_STORAGE_DEFAULT,sDefaultStorageType, 
	    					"storage/class/" + URL_STORAGE_DEFAULT, 
	    					aSettings, aTempPath);
	    		
	    		// With no usable default type, the default storage becomes the raw filesystem
	    		// under aTempPath, and the other classes then fall back to that type too.
	    		if (fsImplementation == null)
	    		{
	    			try
	    			{
	    				fsImplementation = new FilesystemStorage(URL_PREFIX + URL_STORAGE_DEFAULT,aTempPath);		    				
	    				sDefaultStorageType = STORAGE_TYPE_FILESYSTEM;
	    			}
	    			catch (FileStorageException fsEx)
	    			{
	    				throw new PRRuntimeException("Unable to initialize raw filesystem access",fsEx);
	    			}
	    		}	    		
	    		oInstance.mStorageMap.put(URL_STORAGE_DEFAULT,fsImplementation);
	    		
	    		//	Ensure that there is an entry for each storage path, defaulting to the default storage type if needed
	    		for(int i=1; i < oStorageClasses.length; i++)
	    		{
	    			// Reference comparison works here because both sides are the same interned
	    			// constant from this class.
	    			if (oStorageClasses[i] == URL_STORAGE_DIAGNOSTIC)
	    			{
	        			// Diagnostic storage always uses the raw filesystem
	        			oInstance.mStorageMap.put(oStorageClasses[i],getStorageImplementation(oStorageClasses[i],
	    										  										      STORAGE_TYPE_FILESYSTEM,
	    										  										      "storage/class/" + oStorageClasses[i],
	    										  										      aSettings,
	    										  										      aTempPath));
	    			}  
	    			else
	    			{
		    			String sStorageType = (String)aSettings.get("storage/class/" + oStorageClasses[i]+ "/type");
		    			
		    			fsImplementation = null;
		    			if ((sStorageType != null) && !(sStorageType.trim().equals("")))
		    			{
		    				if ( (fsImplementation = getStorageImplementation(oStorageClasses[i],
		    										  										      sStorageType,
		    										  										      "storage/class/" + oStorageClasses[i],
		    										  										      aSettings,
		    										  										      aTempPath)) != null)
		    				{
		    					oInstance.mStorageMap.put(oStorageClasses[i],fsImplementation);
		    				}
		    				else
		    				{
		    					// Configured with class-specific storage but that configuration could not be initialized - fall back to default
		    					oInstance.mStorageMap.put(oStorageClasses[i],getStorageImplementation(oStorageClasses[i],
				    										  										      sDefaultStorageType,
				    										  										      "storage/class/" + oStorageClasses[i],
				    										  										      aSettings,
				    										  										      aTempPath));		    					
		    				}
		    			}
		    			else
		    				oInstance.mStorageMap.put(oStorageClasses[i],getStorageImplementation(oStorageClasses[i],
																							      sDefaultStorageType,
																							      "storage/class/" + oStorageClasses[i],
																							      aSettings,
																							      aTempPath));		    				
	    			}
	    		}   		
				// Set only after every class has an entry; if an exception escapes above, the
				// manager stays uninitialised and a later call retries from the start.
				oInstance.mInitialized = true;
	    	}
    	}
    }
    
    /**
     * Returns null rather than throwing on any failure, so the caller can fall back to the default
     * type.
     */
    private final static FileStorage getStorageImplementation(String aStorageClass, String aStorageType, 
    								   						  String aSettingsRoot,HashMap aSettings,String aTempPath)
    {
    	if ((aStorageType == null) || (aStorageType.trim().equals("")))
    	{
    		oLog.error("No storage type specified!");
    		return(null);
    	}
    	else if (aStorageType.equals(STORAGE_TYPE_FILESYSTEM))
    	{    		
    		String sRootPath = (String)aSettings.get(aSettingsRoot + "/rootpath");
    		// A rootpath that is set to an empty string is used as given; only a missing key falls
    		// back to aTempPath.
    		if (sRootPath == null)
    			sRootPath = aTempPath;
			if (oInstance.mMultiTenant)
			{
				try
				{
					// Loaded by name, as the multi-tenant storage needs the engine's tenants; a
					// failure leaves the storage class without an implementation.
					Class oClass = Class.forName("com.lanritec.belvarex.storage.fs.direct.MultiTenantFilesystemStorage");
					return((FileStorage)oClass.getDeclaredConstructor(new Class[] {String.class, String.class})
							.newInstance(URL_PREFIX+aStorageClass, sRootPath));
				}
				catch (Exception e)
				{
					oLog.error("Unable to instantiate MultiTenantFilesystemStorage", e);
					return(null);
				}
			}
			try 
			{
				return(new FilesystemStorage(URL_PREFIX+aStorageClass,sRootPath));
			} catch (FileStorageException fsEx) 
			{
				oLog.error("Error initializing raw filesystem configuration",fsEx);
				return(null);
			}    				    				
    	}
    	else if (aStorageType.equals(STORAGE_TYPE_DERBYEMBEDDED))
    	{
    		try
    		{
    			return( EmbeddedStorage.createInstance(URL_PREFIX+aStorageClass,
    												   aTempPath,
    												   (String)aSettings.get(aSettingsRoot + "/derbyhome")));
    		} catch (FileStorageException fsEx) 
    		{
    			oLog.error("Error initializing embedded database configuration",fsEx);
    			return(null);
    		}
    	}
    	else if (aStorageType.equals(STORAGE_TYPE_DATASOURCE))
    	{
    		String sDataSourceLocation = (String)aSettings.get(aSettingsRoot + "/datasource");
    		String sUser = (String)aSettings.get(aSettingsRoot + "/username");
    		String sPassword = (String)aSettings.get(aSettingsRoot + "/password");
    		// A missing password is sent as an empty string, while a missing username or
    		// datasource is passed on as null.
    		if (sPassword == null)
    			sPassword = "";
    		
    		try
    		{
	    		return( DataSourceStorage.createInstance(URL_PREFIX+aStorageClass,sDataSourceLocation,
	    												sUser, sPassword));
	    	} catch (FileStorageException fsEx) 
			{
				oLog.error("Error initializing network database configuration",fsEx);
				return(null);
			}
    	}
    	else if (aStorageType.equals(STORAGE_TYPE_RESOURCEADAPTOR))
    	{
    		// Ensure that we have a JEE Environment to work with
    		WebEnvironment weCheck = WebEnvironment.getInstance();
    		// Without a WebEnvironment the deployment counts as web-tier only, so the resource
    		// adaptor is refused.
    		String webTierOnly = 
    			weCheck == null ? "true" : weCheck.getEnvironmentString("com.lanritec.web.web_tier_only");  

    		// Default to POJO when the setting is absent
    		boolean bWebTierOnly = (webTierOnly == null) ? true : webTierOnly.equals("true");
    		
    		if (bWebTierOnly)
    		{
    			oLog.error("The configuration for storage class \"" + aStorageClass + "\" is invalid; the Resource Adaptor cannot be used in a POJO deployment");
    			oLog.error("Falling back to Direct Filesystem Access...");
    			return(null);
    		}
    		else
    		{
    			String sRootPath = (String)aSettings.get(aSettingsRoot + "/rootpath");
    			if (sRootPath == null)
    				sRootPath = aTempPath;
    			
    			try
    			{
    				return(new RAFileStorage(URL_PREFIX+aStorageClass,sRootPath));
    			} 
    			catch (Throwable thr)
    			{
    				oLog.error("Error initializing Resource Adaptor configuration",thr);
    				return(null);
    			}    			
    		}    		
    	}
    	else
    	{
    		oLog.error("Invalid storage type \"" + aStorageType + "\"");
    		return(null);
    	}
    		
    }
    
  /**
   * Tells if the dynamic storage urls have initialized or not.
   * @return true once dynamic storage classes have been registered
   */
  public static boolean areDynamicStorageUrlsInitialized()
  {
    synchronized(oInstance)
    {
      return oInstance.mDynamicStorageUrlsInitialized;
    }
  }

  /**
   * Dynamic initialization API
   *
   * Removes a storage class
   *
   * @param aStorageClass  storage class name
   *
   * @return true if successful, otherwise false
   */
  public static boolean deregisterStorageClass(String aStorageClass)
  {
    // Returns false when no storage is mapped under the key in any case. The key is lowercased
    // before the sets and map are changed, so mixed-case names work.
    Map<String, String> storageDetail = FileStorageManager.getStorageDetail(aStorageClass.toLowerCase());
    if (storageDetail.isEmpty())
    {
      return false;
    }
    String storageClass = aStorageClass.toLowerCase();

    synchronized(oInstance)
    {
      oInstance.mDynamicStorageUrls.remove(storageClass);
      // deregister is called on the storage before its entry leaves the map.
      ((FileStorage)oInstance.mStorageMap.get(storageClass)).deregister();
      oInstance.mStorageMap.remove(storageClass);

      oLog.info("Successfully removed dynamic storage class = " + storageClass);
    }

    return true;
  }

  /**
   * Dynamic initialization API
   *
   * Initializes storage classes, optionally skipping invalid repositories
   *
   * @param aSettings
   * @param aTempPath
   * @param aISMultiTenant
   * @param skipInvalidRepos
   * @param aTimer  AbstractExternalTimer object to record metrics
   */
  public static void registerStorageClasses(Map<String, String> aSettings, String aTempPath, boolean aISMultiTenant, boolean skipInvalidRepos, AbstractExternalTimer aTimer)
  {
    registerStorageClasses(aSettings, aTempPath, aISMultiTenant, skipInvalidRepos, aTimer, false);
  }

  /**
   * Dynamic initialization API
   *
   * Initializes storage classes, optionally skipping invalid repositories. The storage types are
   * those of the reserved classes (filesystem, embedded, datasource, resadaptor); the timer
   * records the metrics of cloud storage types, which this manager does not create, and the
   * multi-tenant flag of the file system storage is the one init was given.
   *
   * @param aSettings
   * @param aTempPath
   * @param aISMultiTenant
   * @param skipInvalidRepos
   * @param aTimer  AbstractExternalTimer object to record metrics
   * @param isNonOverridable determines if the new repo can be overridden
   */
  public static void registerStorageClasses(Map<String, String> aSettings, String aTempPath, boolean aISMultiTenant, boolean skipInvalidRepos, AbstractExternalTimer aTimer, boolean isNonOverridable)
  {
    synchronized(oInstance)
    {
      oLog.debug("Initializing dynamic storage classes.");
      Set<String> oStorageClassesAsSet = new HashSet(Arrays.asList(oStorageClasses));
      for(Map.Entry<String, String> entry : aSettings.entrySet())
      {
        String key = entry.getKey();
        if (key.endsWith("/type"))
        {
          // Keys are split on "/", so "storage/class/repo1/type" gives tokens[2] = "repo1". Keys
          // with fewer than three tokens have no class token and are skipped.
          String[] tokens = key.split("/");
          if (tokens.length < 3)
          {
            continue;
          }

          String storageToken = tokens[2];
          // Map keys are always lowercase and end with ':', so "Repo1" and "repo1:" both register
          // as "repo1:".
          String storageUrl = storageToken.toLowerCase();

          // check if there were "new repository name" clashes with known defaults
          if (!storageUrl.endsWith(":"))
          {
            storageUrl = storageUrl + ":";
          }
          // Reserved names can never be replaced through this path. Depending on skipInvalidRepos,
          // a clash is either skipped or rejects the whole call. When it rejects the call, classes
          // already handled earlier in the same loop stay registered.
          if (oStorageClassesAsSet.contains(storageUrl))
          {
            if (skipInvalidRepos)
            {
              continue;
            }
            else
            {
              throw new IllegalArgumentException("Provided storage url is invalid. Specify a different name.");
            }
          }
          // A url registered with isNonOverridable stays bound for the life of this manager.
          // Deregistering it does not clear this set, so the name cannot be registered again.
          if (oInstance.mNonOverridableStorageUrls.contains(storageUrl))
          {
            oLog.warn("Storage " + storageUrl + " cannot be overridden");
            if (skipInvalidRepos)
            {
              continue;
            }
            else
            {
              throw new IllegalArgumentException("Provided storage url cannot be overridden. Specify a different name.");
            }
          }

          // The settings are read with the token exactly as written in the key, not the lowercased
          // url. The type and sub-settings must therefore be spelled the same way as the "/type"
          // key that was found.
          String sStorageType = aSettings.get("storage/class/" + storageToken + "/type");
          try
          {
            // This runs even when the type is blank. It then returns null and logs "No storage
            // type specified!", and the check below leaves the map untouched.
            FileStorage fsImplementation = getStorageImplementation(storageUrl, sStorageType, "storage/class/" + storageToken, new HashMap(aSettings), aTempPath);

            if ( (sStorageType != null) && (!sStorageType.trim().equals("")) )
            {
              if (fsImplementation != null)
              {
                oInstance.mDynamicStorageUrls.add(storageUrl);
                oInstance.mStorageMap.put(storageUrl, fsImplementation);

                if(isNonOverridable)
                {
                  oLog.info("Storage " + storageUrl + " is considered to be non-overridable");
                  oInstance.mNonOverridableStorageUrls.add(storageUrl);
                }

                oLog.info("Successfully instantiated dynamic storage class = " + storageUrl);
              }
              else
              {
                //clean up a previous registration under this name, as the new one could not be created
                FileStorageManager.deregisterStorageClass(storageUrl);
              }
            }
          }
          catch(Exception e)
          {
            String message = "Unable to initialize dynamic storage class = " + storageUrl;
            oLog.error(message, e);

            // When skipInvalidRepos is true, a failing class is only logged and the loop goes on.
            // Otherwise the first failure aborts the call, and mDynamicStorageUrlsInitialized
            // stays unchanged.
            if(!skipInvalidRepos)
            {
              throw new PRRuntimeException(message, e);
            }
          }
        }
      }

      // This is set after any completed pass, even when no class was registered.
      oInstance.mDynamicStorageUrlsInitialized = true;
    }
  }

  /**
   * Returns the set of repository names defined in the given settings, excluding
   * the reserved storage classes
   *
   * @param aSettings
   *
   * @return set of repository names (without trailing ':')
   */
  public static Set<String> getValidStorageClassNames(Map<String, String> aSettings)
  {
    Set<String> repoNames = new HashSet<String>();
    Set<String> oStorageClassesAsSet = new HashSet(Arrays.asList(oStorageClasses));
    for(Map.Entry<String, String> entry : aSettings.entrySet())
    {
      String key = entry.getKey();
      if (key.endsWith("/type"))
      {
        String[] tokens = key.split("/");
        if (tokens.length < 3)
        {
          continue;
        }

        String storageToken = tokens[2];
        String storageUrl = storageToken;

        if (!storageUrl.endsWith(":"))
        {
          storageUrl = storageUrl + ":";
        }
        if (oStorageClassesAsSet.contains(storageUrl))
        {
          continue;
        }
        else
        {
          // Unlike registerStorageClasses, this keeps the name's case and strips the trailing ':'.
          // For example, "storage/class/Repo1:/type" gives "Repo1".
          repoNames.add(storageUrl.substring(0, storageUrl.length() - 1));
        }
      }
    }

    return repoNames;
  }

	/**
     * The storage classes of the VFS ("default:", "web:", ...); empty before init.
     */
    public static Set<String> getStorageKeys()
    {
    	synchronized( oInstance )
    	{
    		return new TreeSet<String>(oInstance.mStorageMap.keySet());
    	}
    }

    /**
     * What serves a storage class: its VFS URL, the kind of storage that serves it and, for one
     * that maps to the file system, the physical path of its root; empty for an unknown class.
     */
    public static Map<String, String> getStorageDetail(String aStorageClass)
    {
    	FileStorage fsAccess;
    	synchronized( oInstance )
    	{
    		fsAccess = (FileStorage)oInstance.mStorageMap.get(aStorageClass);
    	}
    	Map<String, String> detail = new LinkedHashMap<String, String>();
    	if (fsAccess != null)
    	{
    		detail.put("storageClass", aStorageClass);
    		detail.put("url", URL_PREFIX + aStorageClass);
    		detail.put("implementation", fsAccess.getClass().getName());
    		String realPath = getRealPathForFile(URL_PREFIX + aStorageClass + "/");
    		if (realPath != null)
    			detail.put("realPath", realPath);
    	}
    	return detail;
    }

    /**
	 * Obtain a {@link FileStorage FileStorage} implementation matching a VFS URL; this class's init method must
	 * be run prior to using this function.  URLs without a known storage prefix map to the default storage.
	 * @param aFileSpecification VFS URL
	 * @return FileStorage implementation; an IllegalArgumentException is thrown if no storage is available for the URL.
	 */
    public static FileStorage getFileStorage( String aFileSpecification )
    {
    	FileStorage fsResult = null;
    	String sKey = getStorageType(aFileSpecification);
    	
    	if (sKey == null)
    		sKey = URL_STORAGE_DEFAULT;
    	synchronized ( oInstance )
    	{
    		fsResult = (FileStorage)(oInstance.mStorageMap.get(sKey));
    	}
    	if (fsResult == null)
    		throw new IllegalArgumentException("Unable to obtain storage for URL: " + aFileSpecification);
    	else
    		return(fsResult);
    }

    private static String getStorageType( String aFileSpec)
    {
    	if (aFileSpec.startsWith(URL_PREFIX))
    	{	
    		int nTypeSep = aFileSpec.indexOf(':',URL_PREFIX.length());
    		
    		if (nTypeSep != -1)
    		{
	    		// The end index is nTypeSep+1 so the colon stays in the qualifier, matching the
	    		// URL_STORAGE_* constants that end with ":".
	    		String sTypeQualifier = aFileSpec.substring(URL_PREFIX.length(),nTypeSep+1);
	    		if (sTypeQualifier.equals(URL_STORAGE_DEFAULT))
	    			return(URL_STORAGE_DEFAULT);
	    		else if (sTypeQualifier.equals(URL_STORAGE_LOOKUPLISTCACHE))
	    			return(URL_STORAGE_LOOKUPLISTCACHE);
	    		else if (sTypeQualifier.equals(URL_STORAGE_RUNTIME))
	    			return(URL_STORAGE_RUNTIME);
	    		else if (sTypeQualifier.equals(URL_STORAGE_WEB))
	    			return(URL_STORAGE_WEB);
	    		else if (sTypeQualifier.equals(URL_STORAGE_DIAGNOSTIC))
	    			return(URL_STORAGE_DIAGNOSTIC);
	    		else
	    		{
	    			// A storage class registered at run time (registerStorageClasses), by its lowercase key
	    			synchronized ( oInstance )
	    			{
	    				if (oInstance.mDynamicStorageUrls.contains(sTypeQualifier.toLowerCase()))
	    					return(sTypeQualifier.toLowerCase());
	    			}
	    		}
    		}
    	}
    	// Anything without the prefix or with an unknown qualifier gives null, which callers read
    	// as default storage.
    	return(null);    	
    }
    
    public static boolean isVFSPath(String aPath)
    {
    	return(getStorageType(aPath) != null);
    }
    	
    
    /**
     * Obtain an IFile reference to an entry in the applicable VFS
     * @param aFileSpec VFS URL
     * @return IFile reference of the VFS entry referenced.
     */
    public static IFile getFile(String aFileSpec)
    {
    	if (aFileSpec == null)
    		throw new IllegalArgumentException("Null File Specification");
    	
    	String sStorageType = getStorageType(aFileSpec);
    	String sRelativePath = null;
    	
    	if (sStorageType == null)
    	{
    		// A spec without a storage prefix is treated in full as a path in the default storage.
    		sRelativePath = StorageUtils.evaluateRelativePath("",StorageUtils.normalizeRelativePath(aFileSpec));
    		sStorageType = URL_STORAGE_DEFAULT;
    	}
    	else
    		sRelativePath = StorageUtils.evaluateRelativePath("",StorageUtils.normalizeRelativePath(aFileSpec.substring(URL_PREFIX.length()+sStorageType.length())));
    	
    	if (!sRelativePath.startsWith("/"))
    		sRelativePath = "/" + sRelativePath;
    	
    	FileStorage fsAccess = null;
    	
    	synchronized( oInstance )
    	{
    		fsAccess = (FileStorage)(oInstance.mStorageMap.get(sStorageType));
    	}
    	return( fsAccess.getFile(sRelativePath) );
    }
   
    /**
     * As getFile(String); no storage here tells internal from other access.
     */
    public static IFile getFile(String aFileSpec, boolean aISInternal)
    {
    	return getFile(aFileSpec);
    }

    /**
     * As getInputStream(String); no storage here tells internal from other access.
     */
    public static InputStream getInputStream(String aFileSpec, boolean aISInternal) throws IOException
    {
    	return getInputStream(aFileSpec);
    }

    /**
     * Obtain an InputStream to from an entry in the applicable VFS
     * @param aFileSpec VFS URL
     * @return InputStream of the requested VFS element
     * @throws IOException if there is a problem reading the requested file or if no file could
     * 	       be located using the input path.
     */
    public static InputStream getInputStream(String aFileSpec) throws IOException
    {
    	if (aFileSpec == null)
    		throw new IllegalArgumentException("Null File Specification");
    	
    	String sStorageType = getStorageType(aFileSpec);
    	String sRelativePath = null;
    		
    	if (sStorageType == null)
    	{
    		sRelativePath = StorageUtils.evaluateRelativePath("",StorageUtils.normalizeRelativePath(aFileSpec));
    		sStorageType = URL_STORAGE_DEFAULT;
    	}
    	else
    		sRelativePath = 
    			aFileSpec.substring(URL_PREFIX.length()+sStorageType.length());
    	if (!sRelativePath.startsWith("/"))
    		sRelativePath = "/" + sRelativePath;
    	
    	FileStorage fsAccess = null;
    	
    	synchronized( oInstance )
    	{
    		fsAccess = (FileStorage)(oInstance.mStorageMap.get(sStorageType));
    	}
    	
    	return( fsAccess.getInputStream(sRelativePath) );
     }   

    /**
     * Obtain an OutputStream to a specified element in the applicable VFS
     * @param aFileSpec VFS URL
     * @return OutputStream of the specified VFS element
     * @throws IOException if there is a problem creating an OutputStream corresponding to the input URL
     */
    public static OutputStream getOutputStream(String aFileSpec) throws IOException
    {
    	return getOutputStream(aFileSpec, false, true);
    }

    /**
     * Obtain an OutputStream to a specified element in the applicable VFS
     * @param aFileSpec VFS URL
     * @param aAppend true to write at the end of an existing element
     * @param aISInternal not used: no storage here tells internal from other access
     * @return OutputStream of the specified VFS element
     * @throws IOException if there is a problem creating an OutputStream corresponding to the input URL
     */
    public static OutputStream getOutputStream(String aFileSpec, boolean aAppend, boolean aISInternal) throws IOException
    {
    	if (aFileSpec == null)
    		throw new IllegalArgumentException("Null File Specification");

    	String sStorageType = getStorageType(aFileSpec);
    	String sRelativePath = null;

    	if (sStorageType == null)
    	{
    		// In the unprefixed case this normalizes but skips evaluateRelativePath, which getFile
    		// and getInputStream apply.
    		sRelativePath = StorageUtils.normalizeRelativePath(aFileSpec);
    		sStorageType = URL_STORAGE_DEFAULT;
    	}
    	else
    		sRelativePath = aFileSpec.substring(URL_PREFIX.length()+sStorageType.length());
    	
    	if (!sRelativePath.startsWith("/"))
    		sRelativePath = "/" + sRelativePath;
    	
    	FileStorage fsAccess = null;
    	
    	synchronized( oInstance )
    	{
    		fsAccess = (FileStorage)(oInstance.mStorageMap.get(sStorageType));
    	}
    	
    	return( aAppend ? fsAccess.getOutputStream(sRelativePath, true) : fsAccess.getOutputStream(sRelativePath) );
    }

    /**
     * Retrieve the physical access path corresponding to a virtual file reference.
     * @param aAbstractFile The input pseudo-relative path to be mapped
     * @return The corresponding physical access path if the requested VFS resolves as a filesystem
     * 	       or Resource Adaptor reference, null otherwise.
     */
    public static String getRealPathForFile(String aAbstractFile)
    {
    	return getRealPathForFile(aAbstractFile, true);
    }

    /**
     * As getRealPathForFile(String); no storage here tells internal from other access.
     */
    static String getRealPathForFile(String aAbstractFile, boolean aISInternal)
    {
    	IFile ifHandle = getFile(aAbstractFile, aISInternal);
    	
    	if (ifHandle instanceof FilesystemFileImpl)
    		return(((FilesystemFileImpl)ifHandle).getRawAbsolutePath());
    	else if (ifHandle instanceof RAFileImpl)
    		return(((RAFileImpl)ifHandle).getRawAbsolutePath());
    	else
    		return(null);
    } 
    
    public static List getLocalFSAccessPoints()
    {
    	ArrayList alResults = new ArrayList();
    	FileStorage[] fsHandles = (FileStorage[])(oInstance.mStorageMap.values().toArray(new FileStorage[oInstance.mStorageMap.size()]));
    	
    	for(int i=0; i<fsHandles.length; i++)
    	{
    		if (fsHandles[i] instanceof FilesystemStorage)
    		{
    			// Relies on each FilesystemStorage returning a FilesystemFileImpl for its root;
    			// several classes may share one root, so duplicates are dropped.
    			String sEntry = ((FilesystemFileImpl)(fsHandles[i].getFile("/"))).getRawAbsolutePath();
    			if (!alResults.contains(sEntry))
    				alResults.add(sEntry);
    		}
    	}
    	
    	return(alResults);
    }

}
