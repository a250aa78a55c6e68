package com.lanritec.belvarex.storage;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.storage.StorageUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.db.DataSourceStorage;
import com.lanritec.belvarex.storage.fs.direct.FilesystemFileImpl;
import com.lanritec.belvarex.storage.fs.direct.FilesystemStorage;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFileImpl;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFileStorage;
import com.lanritec.belvarex.storage.jfrog.ArtifactoryStorage;
import com.lanritec.platform.physicaldatalayer.internal.cloud.AbstractExternalTimer;
import com.lanritec.platform.physicaldatalayer.internal.cloud.aws.s3.S3Factory;
import com.lanritec.platform.physicaldatalayer.internal.cloud.azure.storage.AzureStorageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager for the file storage mechanisms implemented under this package.
 * <P>
 *    This provides a single point for initializing the storage mechanisms, as well as "storage class" naming
 * so that files can be addressed through the configured storage for a given storage class.  The naming
 * strategy employed here is as follows:
 * <pre><CODE>
 *    file://&lt;Storage-Class-Token&gt;:&lt;Virtual-File-Specification&gt;
 * </CODE></pre>
 * For example, a Virtual File Specification denoting a file in the web storage class is in the following form:
 * <PRE><CODE>
 *    file://web:/file.txt
 * </CODE></PRE>
 * Specifications that are not qualified with a known storage class are resolved against the default storage.
 * </P>
 * <BR>
 * <P>
 *    The reserved storage classes (default:, web:, llc:, runtime:, diagnostic:, passivation:) are set up by
 * {@link #init(HashMap, String, boolean)}; the storage type of each is read from
 * "storage/class/&lt;Storage-Class-Token&gt;/type", and additional settings for the storage are read from below
 * "storage/class/&lt;Storage-Class-Token&gt;".  Further storage classes can be registered dynamically via
 * {@link #registerStorageClasses(Map, String, boolean, boolean)}.
 * </P>
 */
public class FileStorageManager
{
  private static final String VERSION = ModuleVersion.register("$Id: FileStorageManager.java 125306 2015-02-24 05:40:29Z JaneDeveloper $");

  private static final LogHelper oLog = new LogHelper(FileStorageManager.class);

  private static final FileStorageManager oInstance = new FileStorageManager();

  private static final String URL_PREFIX = "file://";
  private static final String URL_STORAGE_DEFAULT = "default:";
  private static final String URL_STORAGE_WEB = "web:";
  private static final String URL_STORAGE_LOOKUPLISTCACHE = "llc:";
  private static final String URL_STORAGE_RUNTIME = "runtime:";
  private static final String URL_STORAGE_DIAGNOSTIC = "diagnostic:";
  private static final String URL_STORAGE_PASSIVATION = "passivation:";
  private static final String URL_STORAGE_UPLOADS = "uploads:";
  static final String SOCKETTIMEOUT = "sockettimeout";

  /* Recognized storage type tokens */
  static final String STORAGE_TYPE_FILESYSTEM = "filesystem";
  static final String STORAGE_TYPE_DERBYEMBEDDED = "embedded";
  static final String STORAGE_TYPE_DATASOURCE = "datasource";
  static final String STORAGE_TYPE_DATASTORE = "datastore";
  static final String STORAGE_TYPE_RESOURCEADAPTOR = "resadaptor";
  static final String STORAGE_TYPE_AWS_S3 = "aws-s3";
  static final String STORAGE_TYPE_AZUREBLOB = "azureblob";
  static final String STORAGE_TYPE_ARTIFACTORY = "artifactory";

  // The position of the token that tells the storage class for the current storage in split array (after "/")
  // (for example, "storage/class/default:/type".split("/")[2] = "default:")
  public static final int STORAGE_CLASS_TOKEN_POSITION = 2;


  /**
   * Set of well-known storage classes for local, static files
   */
  private static final String[] oStorageClasses =
    {
      URL_STORAGE_DEFAULT, URL_STORAGE_WEB, URL_STORAGE_LOOKUPLISTCACHE,
      URL_STORAGE_RUNTIME, URL_STORAGE_DIAGNOSTIC, URL_STORAGE_PASSIVATION
    };

  private boolean mInitialized = false;

  private boolean mDynamicStorageUrlsInitialized = false;

  private Map<String, FileStorage> mStorageMap = new HashMap<String, FileStorage>();

  private boolean mIsDefaultStorageTypeRA = false;
  private Set<String> mDynamicStorageUrls = new HashSet<String>();

  private Set<String> mNonOverridableStorageUrls = new HashSet<String>();

  private FileStorageManager()
  {
    // no action
  }

  public static boolean isInitialized()
  {
    synchronized(oInstance)
    {
      return oInstance.mInitialized;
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

  public static void init(HashMap aSettings, String aTempPath, boolean aISMultiTenant)
  {
    synchronized(oInstance)
    {
      // init runs only once. Later calls are no-ops, even with different settings, until a new
      // process starts.
      if (!oInstance.mInitialized)
      {
        FileStorage fsImplementation = null;

        /* Get system-wide default storage... */
        String sDefaultStorageType = (String)aSettings.get("storage/class/default:/type");
        if ((sDefaultStorageType != null) && (!sDefaultStorageType.trim().equals("")))
        {
          if (sDefaultStorageType.equals(STORAGE_TYPE_RESOURCEADAPTOR))
          {
            oInstance.mIsDefaultStorageTypeRA = true;
          }
          fsImplementation = getStorageImplementation(URL_STORAGE_DEFAULT, sDefaultStorageType,
              "storage/class/" + URL_STORAGE_DEFAULT, aSettings, aTempPath, aISMultiTenant);
        }

        // If the configured default type is missing or fails, for example "embedded" or a resource
        // adaptor outside a web tier, the default storage falls back to the filesystem.
        // sDefaultStorageType is then rewritten so that the other reserved classes fall back to
        // the filesystem too.
        if (fsImplementation == null)
        {
          /* Fall back to filesystem access, which uses the configured rootpath or, if none, the temp path.
           */
          fsImplementation = getStorageImplementation(URL_STORAGE_DEFAULT, STORAGE_TYPE_FILESYSTEM,
              "storage/class/" + URL_STORAGE_DEFAULT, aSettings, aTempPath, aISMultiTenant);
          if (fsImplementation == null)
          {
            // Without a usable default storage no unqualified path can resolve, so startup fails
            // here.
            throw new PRRuntimeException("Unable to initialize raw filesystem access");
          }
          oInstance.mIsDefaultStorageTypeRA = false;
          sDefaultStorageType = STORAGE_TYPE_FILESYSTEM;
        }

        oInstance.mStorageMap.put(URL_STORAGE_DEFAULT, fsImplementation);

        /* Initialize the other reserved storage classes:
         *   1. diagnostic: and passivation: always use the filesystem
         *   2. If a storage type is specified and can be instantiated, use it, otherwise...
         *   3. Use the default storage type (as set above)
         */
        for(int i = 1; i < oStorageClasses.length; i++)
        {
          if (URL_STORAGE_DIAGNOSTIC.equals(oStorageClasses[i]))
          {
            oInstance.mStorageMap.put(oStorageClasses[i],
              getStorageImplementation(oStorageClasses[i],
                STORAGE_TYPE_FILESYSTEM, "storage/class/" + oStorageClasses[i],
                  aSettings, aTempPath, aISMultiTenant));
          }
          else if (URL_STORAGE_PASSIVATION.equals(oStorageClasses[i]))
          {
            oInstance.mStorageMap.put(oStorageClasses[i],
              getStorageImplementation(oStorageClasses[i],
                STORAGE_TYPE_FILESYSTEM, "storage/class/" + oStorageClasses[i],
                  aSettings, aTempPath, aISMultiTenant));
          }
          else
          {
            String sStorageType = (String)aSettings.get("storage/class/" + oStorageClasses[i] + "/type");
            fsImplementation = null;
            // The assignment inside the condition runs only when a non-blank type is given,
            // because || short-circuits. A blank type, or a type that yields null, falls back to
            // the default storage type.
            if ((sStorageType == null) || (sStorageType.trim().equals("")) ||
                  ((fsImplementation = getStorageImplementation(oStorageClasses[i], sStorageType,
                  "storage/class/" + oStorageClasses[i], aSettings, aTempPath, aISMultiTenant)) == null)
               )
            {
              oInstance.mStorageMap.put(oStorageClasses[i],
                getStorageImplementation(oStorageClasses[i], sDefaultStorageType,
                  "storage/class/" + oStorageClasses[i], aSettings, aTempPath, aISMultiTenant));
            }
            else
            {
              oInstance.mStorageMap.put(oStorageClasses[i], fsImplementation);
            }
          }
        }

        oInstance.mInitialized = true;
      }
    }
  }

  /**
   * The set of known "reserved" storage classes (these cannot be overridden); Note
   * that this is neither confirmation that these are initialized nor that they can be referenced.
   *
   * @return set of storage classes
   */
  public static Set<String> getReservedStorageClasses()
  {
    // A new set is returned each time, so callers cannot change the reserved list.
    return new HashSet<String>(Arrays.asList(oStorageClasses));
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
    Map<String, String> storageDetail = FileStorageManager.getStorageDetail(aStorageClass);
    if (storageDetail == null)
    {
      return false;
    }
    String storageClass = aStorageClass.toLowerCase();

    synchronized(oInstance)
    {
      oInstance.mDynamicStorageUrls.remove(storageClass);
      // deregister is called on the storage before its entry leaves the map.
      oInstance.mStorageMap.get(storageClass).deregister();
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
   */
  public static void registerStorageClasses(Map<String, String> aSettings, String aTempPath, boolean aISMultiTenant, boolean skipInvalidRepos)
  {
    registerStorageClasses(aSettings, aTempPath, aISMultiTenant, skipInvalidRepos, null);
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
   * Initializes storage classes, optionally skipping invalid repositories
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

          String storageToken = tokens[STORAGE_CLASS_TOKEN_POSITION];
          // Map keys are always lowercase and end with ':', so "Repo1" and "repo1:" both register
          // as "repo1:". Lookups in getFileStorageFromMapByKey lowercase their key to match.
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
            oLog.warn("Storage %s cannot be overridden", storageUrl);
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
            // type specified!", and the check below leaves the map untouched. Exceptions thrown
            // here, such as the S3 or Azure argument checks, land in the catch below.
            FileStorage fsImplementation = getStorageImplementation(storageUrl, sStorageType, "storage/class/" + storageToken, aSettings, aTempPath, aISMultiTenant, aTimer);

            if ( (sStorageType != null) && (!sStorageType.trim().equals("")) )
            {
              if (fsImplementation != null)
              {
                oInstance.mDynamicStorageUrls.add(storageUrl);
                oInstance.mStorageMap.put(storageUrl, fsImplementation);

                if(isNonOverridable)
                {
                  oLog.info("Storage %s is considered to be non-overridable", storageUrl);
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

        String storageToken = tokens[STORAGE_CLASS_TOKEN_POSITION];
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
   * Spawns new storage manager map objects to storage urls mapping from the passed
   * in name-value pairs managed by the caller.
   *
   * @param aSettings     Map object populated by caller
   * @param aTempPath     Rootpath path to be applied to storage where applicable
   * @param aISMultiTenant Flag having significance for multi-tenant impl of filesystem storage impl
   */
  @Deprecated
  public static void initializeDynamicStorageUrls(Map<String, String> aSettings, String aTempPath, boolean aISMultiTenant)
  {
    registerStorageClasses(aSettings, aTempPath, aISMultiTenant, true);
  }

  /**
   * Invokes the proper Storage implementation; returns null if the storage type is missing,
   * unknown or could not be instantiated.
   *
   * @param aStorageClass
   * @param aStorageType
   * @param aSettingsRoot   Root path for storage implementation-specific settings
   * @param aSettings       Map object populated by caller
   * @param aTempPath       Rootpath path to be applied to storage where applicable
   * @param aISMultiTenant  Flag having significance for multi-tenant impl of filesystem storage impl
   *
   * @return file storage instance
   */
  private static FileStorage getStorageImplementation(String aStorageClass, String aStorageType,
    String aSettingsRoot, Map<String, String> aSettings, String aTempPath, boolean aISMultiTenant)
  {
    return getStorageImplementation(aStorageClass, aStorageType, aSettingsRoot, aSettings, aTempPath, aISMultiTenant, null);
  }

  private static FileStorage getStorageImplementation(String aStorageClass, String aStorageType,
    String aSettingsRoot, Map<String, String> aSettings, String aTempPath, boolean aISMultiTenant, AbstractExternalTimer aTimer)
  {
    String urlPrefix;

    if ((aStorageType != null) && (!"".equals(aStorageType.trim())))
    {
      urlPrefix = URL_PREFIX + aStorageClass;

      if (aStorageType.equals(STORAGE_TYPE_FILESYSTEM))
      {
        return getFileStorageForFilesystem(aSettingsRoot, aSettings, aTempPath, aISMultiTenant, urlPrefix);
      }
      else if (aStorageType.equals(STORAGE_TYPE_DERBYEMBEDDED))
      {
        // Returning null lets reserved classes fall back to the default type. A dynamic class of
        // this type is simply not registered.
        oLog.warnForced("Storage type 'embedded' is no longer supported. Using default.");
        return null;
      }
      else if (aStorageType.equals(STORAGE_TYPE_DATASOURCE))
      {
        return getFileStorageForLegacyDataSource(aStorageClass, aSettingsRoot, aSettings, urlPrefix);
      }
      else if (aStorageType.equals(STORAGE_TYPE_DATASTORE))
      {
        return getFileStorageForDataStore(aStorageClass, urlPrefix);
      }
      else if (aStorageType.equals(STORAGE_TYPE_RESOURCEADAPTOR))
      {
        return getFileStorageForResourceAdapter(aStorageClass, aSettingsRoot, aSettings, aTempPath, urlPrefix);
      }
      else if(aStorageType.equals(STORAGE_TYPE_AWS_S3))
      {
        return getFileStorageForS3(aSettingsRoot, aSettings, urlPrefix, aTimer);
      }
      else if(aStorageType.equals(STORAGE_TYPE_AZUREBLOB))
      {
        return getFileStorageForAzureBlob(aSettingsRoot, aSettings, urlPrefix);
      }
      else if (aStorageType.equalsIgnoreCase(STORAGE_TYPE_ARTIFACTORY))
      {
        return getFileStorageForArtifactory(aSettingsRoot, aSettings, urlPrefix);
      }
      else
      {
        oLog.error("Invalid storage type \"" + aStorageType + "\"");
        return null;
      }
    }
    else
    {
      oLog.error("No storage type specified!");
      return null;
    }
  }

  private static FileStorage getFileStorageForLegacyDataSource(String aStorageClass, String aSettingsRoot,
    Map<String, String> aSettings, String urlPrefix)
  {
    String sDataSourceLocation = (String)aSettings.get(aSettingsRoot + "/datasource");
    String sUser = (String)aSettings.get(aSettingsRoot + "/username");
    String sPassword = (String)aSettings.get(aSettingsRoot + "/password");
    if (sPassword == null)
    {
      sPassword = "";
    }

    try
    {
      return DataSourceStorage.createInstance(urlPrefix, sDataSourceLocation, sUser, sPassword);
    }
    catch(FileStorageException fsEx)
    {
      oLog.warnForced("Unable to initialize storage class '" + aStorageClass +
        "' from datasource JNDI reference '" + sDataSourceLocation +"' -- enable debug logging for "+
        "com.lanritec.belvarex.storage.FileStorageManager for more information.");
      if (oLog.isDebugEnabled())
      {
        oLog.error("Error initializing network database configuration", fsEx);
      }
      return null;
    }
  }

  private static FileStorage getFileStorageForDataStore(String storageClass, String urlPrefix)
  {
    try
    {
      // DataStoreStorage is loaded by name. Any reflection or constructor failure is logged and
      // returns null.
      Class impl = Class.forName("com.lanritec.belvarex.data.internal.file.DataStoreStorage");
      Constructor constructor = impl.getDeclaredConstructor(String.class, String.class);

      return (FileStorage)constructor.newInstance("Data-UploadFile", urlPrefix);
    }
    catch(Exception e)
    {
      oLog.error("Error initializing data-store-based file mechanism", e);
      return null;
    }
  }

  private static FileStorage getFileStorageForArtifactory(String aSettingsRoot, Map<String, String> aSettings, String urlPrefix)
  {
    String repoUrl = (String)aSettings.get(aSettingsRoot + "/url");
    String repoName = (String)aSettings.get(aSettingsRoot + "/bucket");
    String user = (String)aSettings.get(aSettingsRoot + "/user");
    String password = (String)aSettings.get(aSettingsRoot + "/password");
    String contextRoot = (String)aSettings.get(aSettingsRoot + "/contextRoot");
    // Boolean.valueOf returns false for a missing or unrecognized value, so customRoot defaults to
    // false.
    Boolean customRoot = Boolean.valueOf((String)aSettings.get(aSettingsRoot + "/customRoot"));

    return new ArtifactoryStorage(repoUrl, user, password, repoName, urlPrefix, contextRoot, customRoot);
  }

  private static FileStorage getFileStorageForAzureBlob(String aSettingsRoot,
    Map<String, String> aSettings, String urlPrefix)
  {
    String bucket = aSettings.get(aSettingsRoot + "/" + "bucket");
    String rootPath = aSettings.get(aSettingsRoot + "/" + "rootpath");
    String accessKeyId = aSettings.get(aSettingsRoot + "/" + "username");
    String secretAccessKey = aSettings.get(aSettingsRoot + "/" + "secretaccesskey");
    String endpointProtocol = aSettings.get(aSettingsRoot + "/" + "endpointprotocol");

    // A blank container throws. The throw propagates from init and is caught by the handler in
    // registerStorageClasses.
    if(bucket == null || bucket.trim().isEmpty())
    {
      throw new IllegalArgumentException("Azure Container is a required parameter for registering Azure file storage.");
    }

    if(accessKeyId != null && !accessKeyId.isEmpty() &&
       secretAccessKey != null && !secretAccessKey.isEmpty())
    {
      return new AzureStorageFactory(urlPrefix,
                                     accessKeyId, secretAccessKey, bucket, rootPath, endpointProtocol);  
    }

    // Only account name and key are accepted. If either is missing or empty, this throws instead
    // of returning null.
    throw new UnsupportedOperationException("RoleEnvironment configuration is not presently supported for Azure storage. Provide account name and account key.");
  }

  private static FileStorage getFileStorageForS3(String aSettingsRoot,
    Map<String, String> aSettings, String urlPrefix, AbstractExternalTimer aTimer)
  {
    String bucket = aSettings.get(aSettingsRoot + "/" + "bucket");
    String rootPath = aSettings.get(aSettingsRoot + "/" + "rootpath");
    String kmsEncryptionKeyId = aSettings.get(aSettingsRoot + "/" + "kmsencryptionkeyid");
    String accessKeyId = aSettings.get(aSettingsRoot + "/" + "accesskeyid");
    String secretAccessKey = aSettings.get(aSettingsRoot + "/" + "secretaccesskey");
    String socketTimeout = aSettings.get(aSettingsRoot + "/" + SOCKETTIMEOUT);
    Map<String,String> connectionSettings = getS3ConnectionSettings(aSettingsRoot+"/", aSettings);

    if(bucket == null || bucket.trim().isEmpty())
    {
      throw new IllegalArgumentException("S3 bucket is a required parameter for registering S3 file storage.");
    }

    // The socket timeout is added only when it is configured. Other connection settings may be
    // present with null values.
    if (socketTimeout != null)  
    {
        connectionSettings.put(SOCKETTIMEOUT, socketTimeout);
    }

    if(accessKeyId != null && !accessKeyId.isEmpty() &&
       secretAccessKey != null && !secretAccessKey.isEmpty())
    {
      return new S3Factory(urlPrefix, accessKeyId, secretAccessKey, rootPath, bucket, kmsEncryptionKeyId, connectionSettings, aTimer);
    }

    // Without both an access key id and a secret, the factory is built without explicit
    // credentials.
    return new S3Factory(urlPrefix, bucket, rootPath, kmsEncryptionKeyId, connectionSettings, aTimer);
  }

  private static Map<String, String> getS3ConnectionSettings(String aRoot, Map<String, String> aSettings){
    Map<String,String> ret = new HashMap<>();
    ret.put("connectionMaxIdleMillis", aSettings.get(aRoot + "connectionMaxIdleMillis"));
    ret.put("connectionPoolMax", aSettings.get(aRoot + "connectionPoolMax"));
    ret.put("connectionTimeoutMillis", aSettings.get(aRoot + "connectionTimeoutMillis"));
    ret.put("connectionTTLMillis", aSettings.get(aRoot + "connectionTTLMillis"));
    ret.put("requestTimeoutMillis", aSettings.get(aRoot + "requestTimeoutMillis"));
    ret.put("enableMetrics", aSettings.get(aRoot + "enableMetrics"));
    // These two metric settings are read from the global "storage/AWSSDK/" root, not from the
    // per-class root.
    ret.put("metricReportingInterval",  aSettings.get("storage/AWSSDK/" + "metricReportingInterval"));
    ret.put("enableSDKMetrics", aSettings.get("storage/AWSSDK/" + "enableSDKMetrics"));
    return ret;
  }

  private static FileStorage getFileStorageForResourceAdapter(String aStorageClass,
    String aSettingsRoot, Map<String, String> aSettings, String aTempPath, String urlPrefix)
  {
    WebEnvironment weCheck = WebEnvironment.getInstance();
    // Without a WebEnvironment, or without the setting, the deployment counts as web-tier-only.
    // The adaptor is then refused and null is returned, so init falls back to the filesystem.
    String webTierOnly = ((weCheck == null) ? "true" : weCheck.getEnvironmentString("com.lanritec.web.web_tier_only"));
    boolean bWebTierOnly = ((webTierOnly == null) ? true : webTierOnly.equals("true"));
    if (bWebTierOnly)
    {
      oLog.error("The configuration for storage class \"" + aStorageClass +
        "\" is invalid; the Resource Adaptor cannot be used in a POJO deployment");
      oLog.error("Falling back to Direct Filesystem Access...");
      return null;
    }

    // If no rootpath is configured, the temp path is used.
    String sRootPath = (String)aSettings.get(aSettingsRoot + "/rootpath");
    if (sRootPath == null)
    {
      sRootPath = aTempPath;
    }
    try
    {
      return new RAFileStorage(urlPrefix, sRootPath);
    }
    catch(Throwable thr)
    {
      oLog.error("Error initializing Resource Adaptor configuration", thr);
      return null;
    }
  }

  private static FileStorage getFileStorageForFilesystem(String aSettingsRoot,
    Map<String, String> aSettings , String aTempPath, boolean aISMultiTenant, String urlPrefix)
  {
    // The temp path is used only when rootpath is absent. An empty configured rootpath is kept and
    // then rejected by the check below.
    String sRootPath = (String)aSettings.get(aSettingsRoot + "/rootpath");
    if (sRootPath == null)
    {
      sRootPath = aTempPath;
    }

    // This throws instead of returning null, so init fails when neither a rootpath nor a temp path
    // is set.
    if(sRootPath == null || sRootPath.trim().isEmpty())
    {
      throw new IllegalArgumentException("Either rootpath or a temp directory is required for creating file system storage.");
    }
    try
    {
      if (aISMultiTenant)
      {
        try
        {
          // MultiTenantFilesystemStorage is loaded by name at runtime. Any failure to load or
          // construct it returns null and does not fall back to the plain FilesystemStorage.
          Class oClass = Class.forName("com.lanritec.belvarex.storage.fs.direct.MultiTenantFilesystemStorage");
          Constructor con = oClass.getDeclaredConstructor(new java.lang.Class[]{String.class, String.class});
          return (FileStorage)con.newInstance(urlPrefix, sRootPath);
        }
        catch(Exception e)
        {
          oLog.error("Unable to instantiate MultiTenantFilesystemStorage", e);
          return null;
        }
      }
      return new FilesystemStorage(urlPrefix, sRootPath);
    }
    catch(FileStorageException fsEx)
    {
      oLog.error("Error initializing raw filesystem configuration", fsEx);
      return null;
    }
  }

  /**
   * Returns a file storage object associated with the given file specification.
   *
   * Specifications that are not qualified with a known storage class resolve to the
   * default storage; an IllegalArgumentException is thrown if no storage is found.
   *
   * @param aFileSpecification  file specification
   * @return                    associated file storage object
   */
  public static FileStorage getFileStorage(String aFileSpecification)
  {
    FileStorage fsResult = null;

    String sKey = getStorageType(aFileSpecification);
    if ( sKey == null )
    {
      sKey = URL_STORAGE_DEFAULT;
    }

    fsResult = getFileStorageFromMapByKey(sKey);

    if (fsResult == null)
    {
      throw new IllegalArgumentException("Unable to obtain storage for URL: " + aFileSpecification);
    }

    return fsResult;
  }

  /**
   * Returns the storage class token of the given file specification, or null if the
   * specification is not qualified with a known storage class.
   */
  public static String getStorageType(String aFileSpec)
  {
    if (aFileSpec.startsWith(URL_PREFIX))
    {
      String filePath = fileSpecAfterURLPrefix(aFileSpec);
      int nTypeSep = filePath.indexOf(':');
      if (nTypeSep != -1)
      {
        String sTypeQualifier = filePath.substring(0, nTypeSep + 1);
        if (sTypeQualifier.equals(URL_STORAGE_DEFAULT))
        {
          return URL_STORAGE_DEFAULT;
        }
        else if (sTypeQualifier.equals(URL_STORAGE_LOOKUPLISTCACHE))
        {
          return URL_STORAGE_LOOKUPLISTCACHE;
        }
        else if (sTypeQualifier.equals(URL_STORAGE_RUNTIME))
        {
          return URL_STORAGE_RUNTIME;
        }
        else if (sTypeQualifier.equals(URL_STORAGE_WEB))
        {
          return URL_STORAGE_WEB;
        }
        else if (sTypeQualifier.equals(URL_STORAGE_DIAGNOSTIC))
        {
          return URL_STORAGE_DIAGNOSTIC;
        }
        else if (sTypeQualifier.equals(URL_STORAGE_PASSIVATION))
        {
          return URL_STORAGE_PASSIVATION;
        }
        else if(oInstance.mDynamicStorageUrls.contains(sTypeQualifier.toLowerCase()))
        {
          return sTypeQualifier;
        }
      }
    }

    // not qualified with a known storage class (treated as default by callers)
    return null;
  }

  private static String fileSpecAfterURLPrefix(String aFileSpec)
  {
    if (aFileSpec.startsWith(URL_PREFIX))
    {
      return aFileSpec.substring(URL_PREFIX.length());
    }

    return aFileSpec;
  }

  private static String fileSpecAfterStorageType(String aFileSpec, String sStorageType)
  {
    String filePath = fileSpecAfterURLPrefix(aFileSpec);
    // The path starts after the first occurrence of the qualifier. For example, "web:/a.txt" with
    // "web:" gives "/a.txt".
    String justPath = filePath.substring(filePath.indexOf(sStorageType) + sStorageType.length());
    return justPath;
  }

  /**
   * Returns flag pertaining to whether the given path denotes the virtual filesystem or not
   * @param aPath
   * @return true if the path is qualified with a known storage class
   */
  public static boolean isVFSPath(String aPath)
  {
    return (getStorageType(aPath) != null);
  }

  /**
   * Retrieves an IFile reference for the given file specification -- note that the
   * reserved storage classes are checked prior to the dynamically registered ones.
   *
   * @param aFileSpec
   * @param aISInternal
   *
   * @return file handle, or null if no storage is found
   */
  public static IFile getFile(String aFileSpec, boolean aISInternal)
  {
    if ( aFileSpec == null )
    {
      throw new IllegalArgumentException("Null File Specification");
    }

    String sStorageType = getStorageType(aFileSpec);
    String sRelativePath = null;

    boolean defaultedStorageType = false;
    if ( sStorageType == null )
    {
      sStorageType = URL_STORAGE_DEFAULT;
      defaultedStorageType = true;
    }

    FileStorage fsAccess = null;
    fsAccess = getFileStorageFromMapByKey(sStorageType);
    if (fsAccess == null)
    {
      oLog.error("Failed to find file storage for storage type \"" + sStorageType +
        "\" when looking up file specification \"" + aFileSpec +
        "\"; FileStorageManager may not having been initialized correctly.");
      return null;
    }

    if ( defaultedStorageType )
    {
      sRelativePath = StorageUtils.evaluateRelativePath("",
          StorageUtils.normalizeRelativePath(aFileSpec));
    }
    else
    {
      sRelativePath = StorageUtils.evaluateRelativePath("",
          StorageUtils.normalizeRelativePath(fileSpecAfterStorageType(aFileSpec, sStorageType),
          fsAccess.getStoreType()));
    }

    if ( sRelativePath.charAt(0) != '/' )
    {
      sRelativePath = StringUtils.concat(0, "/", sRelativePath);
    }

    // FilesystemStorage takes the internal flag. Other storages use the plain interface call, so
    // the flag has no effect for them.
    if (fsAccess instanceof FilesystemStorage)
    {
      return ((FilesystemStorage)fsAccess).getFile(sRelativePath, aISInternal);
    }
    else
    {
      return fsAccess.getFile(sRelativePath);
    }
  }

  /**
   * Retrieves an input stream for the given path
   *
   * @param aFileSpec
   * @param aISInternal
   *
   * @return input stream, or null if no storage is found
   */
  public static InputStream getInputStream(String aFileSpec, boolean aISInternal)
    throws IOException
  {
    if ( aFileSpec == null )
    {
      throw new IllegalArgumentException("Null File Specification");
    }

    String sStorageType = getStorageType(aFileSpec);
    String sRelativePath = null;

    if ( sStorageType == null )
    {
      // Unlike getFile, a qualified spec is passed on here without normalization.
      sRelativePath = StorageUtils.evaluateRelativePath("",
          StorageUtils.normalizeRelativePath(aFileSpec));
      sStorageType = URL_STORAGE_DEFAULT;
    }
    else
    {
      sRelativePath = fileSpecAfterStorageType(aFileSpec, sStorageType);
    }

    if ( sRelativePath.charAt(0) != '/' )
    {
      sRelativePath = StringUtils.concat(0, "/", sRelativePath);
    }

    FileStorage fsAccess = null;
    fsAccess = getFileStorageFromMapByKey(sStorageType);
    if (fsAccess == null)
    {
      oLog.error("Failed to find file storage for storage type \"" + sStorageType +
        "\" when looking up InputStream for file specification \"" + aFileSpec +
        "\"; FileStorageManager may not having been initialized correctly.");
      return null;
    }

    if (fsAccess instanceof FilesystemStorage)
    {
      return ((FilesystemStorage)fsAccess).getInputStream(sRelativePath, aISInternal);
    }
    else
    {
      return fsAccess.getInputStream(sRelativePath);
    }
  }

  /**
   * Retrieves an output stream for the given path
   *
   * @param aFileSpec
   * @param aAppend
   * @param aISInternal
   *
   * @return output stream, or null if no storage is found
   */
  public static OutputStream getOutputStream(String aFileSpec, boolean aAppend, boolean aISInternal)
    throws IOException
  {
    if ( aFileSpec == null )
    {
      throw new IllegalArgumentException("Null File Specification");
    }

    String sStorageType = getStorageType(aFileSpec);
    String sRelativePath = null;

    if ( sStorageType == null )
    {
      // Unqualified specs are only normalized here, not evaluated as they are in getInputStream.
      sRelativePath = StorageUtils.normalizeRelativePath(aFileSpec);
      sStorageType = URL_STORAGE_DEFAULT;
    }
    else
    {
      sRelativePath = fileSpecAfterStorageType(aFileSpec, sStorageType);
    }

    if ( sRelativePath.charAt(0) != '/' )
    {
      sRelativePath = StringUtils.concat(0, "/", sRelativePath);
    }

    FileStorage fsAccess = getFileStorageFromMapByKey(sStorageType);
    if (fsAccess == null)
    {
      oLog.error("Failed to find file storage for storage type \"" + sStorageType +
        "\" when looking up OutputStream for file specification \"" + aFileSpec +
        "\"; FileStorageManager may not having been initialized correctly.");
      return null;
    }

    if (fsAccess instanceof FilesystemStorage)
    {
      return ((FilesystemStorage)fsAccess).getOutputStream(sRelativePath, aAppend, aISInternal);
    }
    else
    {
      return fsAccess.getOutputStream(sRelativePath, aAppend);
    }
  }

  /**
   * Gets the raw path associated with the given abstract entity; note that this returns null
   * for abstract paths not backed by the filesystem or the Resource Adaptor!
   *
   * @param aAbstractFile
   *
   * @return raw absolute path, or null
   */
  public static String getRealPathForFile(String aAbstractFile)
  {
    return getRealPathForFile(aAbstractFile, true);
  }

  static String getRealPathForFile(String aAbstractFile, boolean aISInternal)
  {
    IFile ifHandle = getFile(aAbstractFile, aISInternal);

    if (ifHandle instanceof FilesystemFileImpl)
    {
      return ((FilesystemFileImpl)ifHandle).getRawAbsolutePath();
    }
    else if (ifHandle instanceof RAFileImpl)
    {
      return ((RAFileImpl)ifHandle).getRawAbsolutePath();
    }

    // was not backed by local f/s
    return null;
  }

  public static List getLocalFSAccessPoints()
  {
    List alResults = new ArrayList();

    // Entries are copied to an array first. A root shared by several classes is listed once.
    FileStorage[] fsHandles = (FileStorage[])oInstance.mStorageMap.values().toArray(new FileStorage[oInstance.mStorageMap.size()]);

    for(int i=0; i < fsHandles.length; i++)
    {
      if (fsHandles[i] instanceof FilesystemStorage)
      {
        String sEntry = ((FilesystemFileImpl)fsHandles[i].getFile("/")).getRawAbsolutePath();
        if (!alResults.contains(sEntry))
        {
          alResults.add(sEntry);
        }
      }
    }

    return (alResults);
  }

  public static Set<String> getStorageKeys()
  {
    synchronized(oInstance)
    {
      // An immutable copy is taken under the lock, so callers can iterate it without holding the
      // lock.
      return ImmutableSet.copyOf(oInstance.mStorageMap.keySet());
    }
  }

  public static Map<String, String> getStorageDetail(String key)
  {
    synchronized(oInstance)
    {
      FileStorage fs = getFileStorageFromMapByKey(key);
      if (fs == null)
      {
        return null;
      }
      // KEY holds the name as passed in, not the lowercased map key.
      Map<String, String> spec = new HashStringMap();
      spec.put("KEY", key);
      spec.put("TYPE", fs.getType());
      spec.put("PATH", fs.getPath());
      return spec;
    }
  }

  public static boolean isDefaultStorageTypeRA()
  {
    synchronized(oInstance)
    {
      return oInstance.mIsDefaultStorageTypeRA;
    }
  }

  private static FileStorage getFileStorageFromMapByKey(String sKey)
  {
    FileStorage fsResult;
    synchronized(oInstance)
    {
      // Keys are lowercased here, so every lookup is case-insensitive against the lowercase map
      // keys.
      fsResult = oInstance.mStorageMap.get(sKey.toLowerCase());
    }
    return fsResult;
  }
}
