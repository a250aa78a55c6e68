/*
 * Loads the classes and resources of one package, the package of the validation class, from rows
 * of a jar table read through a JDBC data source or from a jar file beside this loader's own code
 * source; every other name goes to the parent loader. The constructor picks the source once. With
 * a codeset version it tries the validation class in the database, and on failure it clears the
 * data source and opens the jar file, so mDataSource and mJarFile decide every later lookup. Under
 * a security manager, classes are defined with a protection domain that merges fixed bootstrap
 * permissions with this loader's own grants. Database rows hold compressed bytes that inflate
 * unpacks before defineClass sees them.
 */
package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.NetPermission;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.NoSuchFileException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * A Class Loader for internal Pega Rules Process Engine classes that may be loaded directly from the database as required.
 * <p>This implementation will load classes and resources as required by
 * <ul>
 * <li> reading them from a jar table through a client provided jdbc data source, when a codeset version is given and the validation class is found there
 * <li> otherwise reading them from a jar file on the filesystem relative to this JAR's location
 * </ul>
 * 
 */
public class PRMiniLoader extends SecureClassLoader implements IMiniLoaderInfo
{
  private static final String VERSION = "$Id: PRMiniLoader.java 0 2024-03-15 20:42:06Z - $";

  private static final AppServerBaseLogger log = new AppServerBaseLogger(PRMiniLoader.class);
  
  public static final String PATCH_DATE_FORMAT_STRING = "yyyy-MM-dd HH.mm zz";

  public static final int RESOURCE_STATE_NORMAL = 0;
  public static final int RESOURCE_STATE_WITHDRAWN = 1;

  /**
   * Holds one found resource: its bytes, the jar URL reported as its source, and the code base it
   * is attributed to.
   */
  public static class ResourceEntry
  {
    public byte[] binaryContent = null;
    public URL source = null;
    public URL codeBase = null;
  }
  
  private final SecurityManager mSecurityManager;
  private String mTableName = null;
  private String mQualifiedTableName = null;
  private String mEngineCodeVersion = null;
  private String mPhase2JarName = null;
  private JarFile mJarFile = null;
  private final URL mCodeSourceURL;
  private String mJARFileLocation = null;
  private Timestamp mEnginePatchDate;

  private static final boolean bShowPermissionInfo = false;
  
  Thread connectionManagerThread;

  private DataSource mDataSource;

  private String mSchemaName;
  /**
   * Built once in the constructor; parameter 5 exists only when a patch date was given, and
   * getBaseResource binds it under the same condition.
   */
  private final String STMT_READCLASS;
  /**
   * Column index of pzbinarycontent in STMT_READCLASS; pzstate is read as column 2.
   */
  private static final int STMT_READCLASS_STREAMPOS = 1;
  /**
   * Package of the validation class with its trailing dot, e.g. a.b.C gives "a.b."; only class
   * names with this prefix are looked up by this loader.
   */
  private final String gPackagePrefix;
  /**
   * Same prefix in slash form, e.g. "a/b/", matched against resource names in findResource.
   */
  private final String gPackagePrefixResource;
  private final ProtectionDomain mReferenceDomain;
  /**
   * Built only when a security manager is installed.
   */
  private PermissionCollection mPermissionsBootstrap;

  /**
   * Stays null without a security manager, and then defineClass falls back to the default domain.
   */
  private ProtectionDomain mProtectionDomain;

  /**
   * The PRMiniLoader constructor.
   * <p>
   * The constructor will check whether classes can be loaded from the database and otherwise open the phase 2 jar file from the file system. 
   * @param aDataSource The data source to use for obtaining database connections.
   * @param aSchemaName The schema qualifying the table name, or null.
   * @param aTableName The name of the table to read from in the database.
   * @param aEngineCodeVersion The codeset version to attempt to load from the database.
   * @param aEnginePatchDate The latest codeset patch date to load, or null.
   * @param aValidationClassName The fully qualified class name used to check that classes can be loaded from the database; its package is the one handled by this loader.
   * @param aPhase2JarName The jar containing all code for the phase 2 bootstrap.
   */
  public PRMiniLoader(
    DataSource aDataSource, String aSchemaName, String aTableName, 
    String aEngineCodeVersion, Timestamp aEnginePatchDate, 
    String aValidationClassName, String aPhase2JarName, 
    ClassLoader aParent, String aTempDir, boolean aIsOSGiActive
  )
  {
    super(aParent);
    mSecurityManager =
      System.getSecurityManager();
    mReferenceDomain =
      (PRMiniLoader.class).getProtectionDomain();
    CodeSource referenceCodeSource =
      mReferenceDomain.getCodeSource();
    URL bootAppPath =
      referenceCodeSource.getLocation();
    // Location of the code containing this class; the phase 2 jar name is later resolved against
    // it.
    mCodeSourceURL = bootAppPath; 
    // Permissions are gathered only under a security manager; addPermission skips any that the
    // collection already implies.
    if ( mSecurityManager != null )
    {
      mPermissionsBootstrap =
        new Permissions();
      addPermission
      (
        mPermissionsBootstrap,
        new PropertyPermission("*", "read")
      );
      addPermission
      (
        mPermissionsBootstrap,
        new NetPermission("specifyStreamHandler"));
      addPermission
      (
        mPermissionsBootstrap,
        new RuntimePermission
          ("accessClassInPackage.sun.util.logging.resources")
      );
      addPermission
      (
        mPermissionsBootstrap,
        new RuntimePermission("defineClassInPackage.java.lang"));
      addPermission
      (
        mPermissionsBootstrap,
        new FilePermission(System.getProperty("java.home"), "read")
      );
      addPermission
      (
        mPermissionsBootstrap,
        new FilePermission
        (
          System.getProperty("java.home")
            + File.separator + "-", "read"
        )
      );
      addPermission
      (
        mPermissionsBootstrap,
        new FilePermission
        (
          System.getProperty("user.home") + File.separator + "*", "read"
        )
      );
      // The directory itself gets read and write, and everything beneath it (the "-" suffix) also
      // gets delete.
      if ( aTempDir != null )
      {
        Permission tempDirPermissions = 
          new FilePermission(aTempDir, "read,write");
        addPermission
        (
          mPermissionsBootstrap,
          tempDirPermissions
        );
        tempDirPermissions = 
          new FilePermission(aTempDir + File.separator + "-", 
            "read,write,delete");
        addPermission(mPermissionsBootstrap,
            tempDirPermissions);
      }
      // Adds what the installed policy grants this class's own domain, then that domain's static
      // permissions, so loaded classes hold at least the grants of this loader's code.
      Policy securityPolicy =
        Policy.getPolicy();
      PermissionCollection pcDomain =
        securityPolicy.getPermissions(mReferenceDomain);
      Enumeration eitr = pcDomain.elements();
      while ( eitr.hasMoreElements() )
      {
        Permission p = (Permission)eitr.nextElement();
        addPermission(mPermissionsBootstrap, p);
      }
      PermissionCollection pcStatic =
        mReferenceDomain.getPermissions();
      eitr = pcStatic.elements();
      while ( eitr.hasMoreElements() )
      {
        Permission p = (Permission)eitr.nextElement();
        addPermission(mPermissionsBootstrap, p);
      }
      // Reuses this class's code source but names this loader as the domain's class loader and
      // carries no principals.
      mProtectionDomain =
        new ProtectionDomain
        (
          referenceCodeSource,
          mPermissionsBootstrap,
          this, 
          null
        );
      // Printed to standard out so the merged set can be checked at startup.
      System.out.println
      (
        "Augmented permissions to be applied to Pega bootstrap phase 2 classes:" +
        "\n"+mPermissionsBootstrap
      );
    }
    // Diagnostic flags for findResource; only the exact string "true" turns each one on.
    String SRA5853Diag =
      System.getProperty("com.lanritec.prminiloader.printgetresourceall", "false");
    mPrintGetResource_All = "true".equals(SRA5853Diag);
    SRA5853Diag =
      System.getProperty("com.lanritec.prminiloader.printgetresourceinconnection", "false");
      mPrintGetResource_InConnection = "true".equals(SRA5853Diag);
    // With the avoid flag, connections come from a JdbcJarReaderConnectionManager whose thread
    // getConnection starts on first use; a null data source leaves the manager null.
    if ( mAvoidDBForGetResource )
    {
      System.out.println("WARN: Avoiding database for getting classpath information");
      connectionManager = aDataSource == null ? null : new JdbcJarReaderConnectionManager(aDataSource);
    }
    mDataSource = aDataSource;
    mSchemaName = aSchemaName;
    mTableName = aTableName;
    // E.g. schema S and table T give "S.T"; a null schema leaves the bare table name.
    mQualifiedTableName = mSchemaName == null ? aTableName : aSchemaName + "." + aTableName;
    mEngineCodeVersion = aEngineCodeVersion;
    mEnginePatchDate = aEnginePatchDate;
    mPhase2JarName = aPhase2JarName;
    // With a patch date, rows newer than it are excluded; either way the newest remaining patch
    // comes first.
    STMT_READCLASS = "select pzbinarycontent, pzstate from "+mQualifiedTableName+" where pzpackage = ? and pzclass = ? and pzjar = ? and pzcodeset = 'pega-enginecode' and pzcodesetversion = ? "+(aEnginePatchDate != null ? "and pzpatchdate <= ? ORDER BY pzpatchdate DESC" : "ORDER BY pzpatchdate DESC");
    // With no dot, pos is -1 and the prefix is empty, so every class name would match startsWith.
    int pos = aValidationClassName.lastIndexOf('.');
    gPackagePrefix = aValidationClassName.substring(0,pos+1);
    gPackagePrefixResource = gPackagePrefix.replace('.','/');
    ResourceEntry entry = null;
    if ( mEngineCodeVersion != null )
    {
      log.infoForced("Will load phase 2 bootstrap from Pega-EngineCode:"+mEngineCodeVersion);

      // check that the validation class can be read from the database by its resource path
      String validateUsing = aValidationClassName.replace('.','/') + ".class";
      // aFirst true makes getBaseResource log a warning when no row matches.
      entry = getBaseResource(validateUsing, true);
    }
    else
    {
      log.warnForced("Classes will NOT be loaded from the database; no version specified for Pega-EngineCode.");
    }
    // Reached when no version was given, or when the validation class was missing, withdrawn or
    // could not be read.
    if ( entry == null ) // try loading phase 2 bootstrap classes from the file system
    {
      // Clearing the data source makes isUsingDatabase false and makes getBaseResource return null
      // from now on.
      mDataSource = null;
      try
      {
        // Resolved relative to the code source, e.g. location file:/opt/app/boot.jar with name
        // p2.jar gives file:/opt/app/p2.jar.
        URL phase2jar = 
          new URL(mCodeSourceURL, mPhase2JarName);
        String jarFile = phase2jar.toExternalForm();
        if ( jarFile.startsWith("file:") )
        {
          // Strips "file:" and percent-decodes the path; plus signs are first escaped as %2B so
          // URLDecoder keeps them instead of turning them into spaces.
          jarFile = URLDecoder.decode(jarFile.substring(5).replace("+", "%2B"), "UTF-8");
        }
        else
        {
          log.infoForced(">>>>>>>>>>>> Need to handle alternate url protocol in PRMiniLoader for: "+jarFile);
        }
        // mJarFile is set only when the open succeeds; after any exception below it stays null, so
        // findClass falls through to getBaseResource, which now returns null.
        mJarFile = new JarFile(jarFile);
        mJARFileLocation = jarFile;
      }
      catch ( FileNotFoundException e )
      {
        log.infoForced("Could not find "+mCodeSourceURL);
        if ( aIsOSGiActive )
        {
          log.infoForced("Running under an OSGi framework, loading will be done by OSGi loaders");
        }
        else
        {
          log.infoForced("Perhaps executing with a non-standard classpath (e.g. JUnit tests)?");
        }
      }
      catch (ZipException zEx)
      {
    	  log.debug("Unable to load JAR from filesystem", zEx);
      } 
      catch (MalformedURLException muEx)
      {
    	  log.error("Unable to prepare URL to JAR on filsystem", muEx);
      } 
      catch (NoSuchFileException e)
      {
          log.warnForced("Could not find "+mCodeSourceURL);
      } 
      catch (IOException ioEx)
      {
    	  log.error("Unable to access code through filesystem", ioEx);
      }
    }  
  }
  
  /**
   * True only while the database is the class source; the constructor clears the data source when
   * it falls back.
   */
  public boolean isUsingDatabase()
  {
    return mDataSource != null;
  }

  public boolean isUsingOSGi()
  {
    return false;
  }
  
  /**
   * Null unless the constructor opened the phase 2 jar.
   */
  public String getJARLocation()
  {
    return mJARFileLocation;
  }
  
  public String getEngineCodeVersion()
  {
	  return mEngineCodeVersion;
  }

  /**
   * Adds aProvider unless the collection already implies it, so the collection gains no entries it
   * already covers.
   */
  private static void addPermission
  (
    PermissionCollection aReceiver,
    Permission aProvider
  )
  {
    if ( !aReceiver.implies(aProvider) )
    {
      aReceiver.add(aProvider);
    }
  }

  /**
   * Runs the manager on a daemon thread so it does not keep the JVM alive.
   */
  private void initializeConnectionManagerThread() 
  {
	connectionManagerThread = new Thread(connectionManager); 
	connectionManagerThread.setDaemon(true);
	connectionManagerThread.setName("ConnectionManager-PRMiniLoader");
	connectionManagerThread.start();
  }

  /**
   * Child-first for the handled package: names under gPackagePrefix go to findClass before the
   * parent, and other names go straight to super.loadClass. Array names starting with "[" are
   * rejected at once. Errors from the parent, linkage errors included, are swallowed and end in a
   * ClassNotFoundException. Being synchronized, it lets one thread load through this loader at a
   * time.
   */
  protected synchronized Class loadClass
  (
    String aClassName,
    boolean aResolve
  ) throws ClassNotFoundException
  {
    // Returns a class this loader already defined, so a repeat request does not call defineClass
    // again, which would throw a LinkageError.
    Class c = findLoadedClass(aClassName);
    if ( c == null )
    {
      if ( aClassName.startsWith("[") )
      {
        throw new ClassNotFoundException(aClassName);
      }
      boolean handledByMiniLoader = aClassName.startsWith(gPackagePrefix);
      if ( handledByMiniLoader )
      {
          try
          {
            c = findClass(aClassName);
            if ( aResolve )
            {
              resolveClass(c);
            }
          }
          catch (ClassNotFoundException e)
          {
      //  do nothing, this will be handled below 
          }
      }
      // Reached for names outside the package and for package classes findClass could not find,
      // which then get a chance from the parent chain.
      if ( c == null )
      {
        try
        {
          c = super.loadClass(aClassName, aResolve);
        }
        // failures fall through to the ClassNotFoundException below
        catch(NoClassDefFoundError e){}
        catch(ClassNotFoundException e){}
        catch(UnsupportedClassVersionError e){}
        catch(LinkageError e)
        {
        }
      }
      if ( c == null )
      {
        throw new ClassNotFoundException(aClassName);
      }
    }
    return c;
  }

  /**
   * Find a Pega core engine class that is loaded from the database or the phase 2 jar file.
   * @param name The class to attempt to load.
   * @return The class or an exception is thrown if the class cannot be found.
   */
  public Class findClass(String name) throws ClassNotFoundException
  {
    Class clazz = null;
    ResourceEntry entry = null;
    boolean handledByMiniLoader = name.startsWith(gPackagePrefix); 
    if ( handledByMiniLoader )
    {
      String tempPath = name.replace('.','/');
      String classPath = tempPath+".class";
      // An open jar file wins; otherwise the database is queried.
      if ( mJarFile != null ) 
      {
        entry = getMiniResource(classPath);
      }
      else
      {
        entry = getBaseResource(classPath);
      }
    } 
    // An entry with null bytes, such as a blob longer than Integer.MAX_VALUE, counts as not found.
    if ( entry != null && entry.binaryContent != null )
    {
      String packageName = null;
      int pos = name.lastIndexOf('.');
      if ( pos != -1 )
      {
          packageName = name.substring(0, pos);
      }
      Package pkg = null;
      if ( packageName != null )
      {
        // Check and define run under the loader lock; definePackage throws
        // IllegalArgumentException if the package already exists, which is ignored.
        synchronized (this)
        {
          pkg = getPackage(packageName);
          if ( pkg == null )
          {
            try
            {
              definePackage(packageName, null, null, null, null, null, null, null);
            }
            catch ( IllegalArgumentException e )
            {
              // the package is already defined; ignore
            }
          }
        }
      }
      // Defined with mProtectionDomain, which is null when no security manager was present at
      // construction.
      clazz =
        defineClass
        (
          name,
          entry.binaryContent,
          0,
          entry.binaryContent.length,
          mProtectionDomain
        );
    }
    else
    {
      throw new ClassNotFoundException(name);
    }
    return clazz;
  }

  /**
   * Returns URLs only for names under the package's slash prefix; any other name gets null here.
   */
  public URL findResource(String name)
  {
    URL url = null;
    ResourceEntry entry = null;
    boolean handledByMiniLoader = name.startsWith(gPackagePrefixResource); 
    if ( handledByMiniLoader )
    {
      if ( mJarFile != null )
      {
        entry = getMiniResource(name);
      }
      else if (mAvoidDBForGetResource && name.endsWith(".class")) {
	      int last = name.lastIndexOf('/');
	      String aPackageName = last > -1 ? name.substring(0, last) : "";
	      String aClassName = last > -1 ? name.substring(last+1) : name;
	      String aJarName = mPhase2JarName; 
	      try {
	    	  url = new URL("jar:file:/"+aJarName+"!/"+aPackageName+"/"+aClassName);
	      } catch (MalformedURLException e) {
	    	  System.out.println("Problem generating URL for resource");
	    	  e.printStackTrace();
	      } finally {
			  // mTLConnection is true only while getBaseResource on this thread holds a
			  // connection; with the in-connection flag set, a URL requested then is dropped to
			  // null.
			  boolean hasConnection = mTLConnection.get() != null && mTLConnection.get().booleanValue();
		      if ( mPrintGetResource_InConnection && hasConnection) 
		      {
		    	  System.out.println("PRMiniLoader: getResource(): "+name+" in dbconnection: "+hasConnection);
		    	  System.out.println("PRMiniLoader: getResource() resetting url to null to try to break recursion.");
		    	  url = null;
		      }
		      else if ( mPrintGetResource_All ) 
		      {
		    	  System.out.println("PRMiniLoader: getResource(): "+name+" in dbconnection: "+hasConnection);
		      }
		}
      }
      else
      {
        entry = getBaseResource(name);
      }
      if ( entry != null )
      {
        // Only the entry's source URL is returned; its bytes are discarded.
        url = entry.source; 
      }
    } 
    return url;
  }


  /**
   * Returns an empty enumeration, so this loader adds no entries to getResources results.
   */
  public Enumeration findResources(String aName)
  {
    Vector result = new Vector();
    return result.elements();
  }



  /**
   * Plain lookup that does not warn when no row matches.
   */
  protected ResourceEntry getBaseResource(String aName)
  {
    return getBaseResource(aName, false);
  }
  
  private boolean mPrintGetResource_All = false;
  private boolean mPrintGetResource_InConnection = false;
  /**
   * Per-thread marker set true around each database lookup in getBaseResource and reset to false
   * in its finally block.
   */
  private ThreadLocal<Boolean> mTLConnection = new ThreadLocal<>();;
  

  /**
   * Static, so the property is read once when the class is initialized.
   */
  private static final boolean mAvoidDBForGetResource = 
      "true".equals(System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource", "false"));

  private JdbcJarReaderConnectionManager connectionManager;
  /**
   * Splits the resource path at its last slash into package and class name, e.g. a/b/C.class gives
   * "a/b" and "C.class". It binds them with the jar name and codeset version and reads at most one
   * row, the newest patch. A withdrawn row returns null; otherwise the content, read as a BLOB or
   * as plain bytes depending on the column type, is inflated. Any exception is logged and yields
   * null, and the result set, statement and connection are closed on every path.
   */
  protected ResourceEntry getBaseResource(String aName, boolean aFirst)
  {
    if ( mDataSource == null ) 
    {  return null;
    }
	int last = aName.lastIndexOf('/');
    String aPackageName = last > -1 ? aName.substring(0, last) : "";
    String aClassName = last > -1 ? aName.substring(last+1) : aName;
    String aJarName = mPhase2JarName; 

    ResourceEntry entry = null;
    Connection theConnection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      mTLConnection.set(Boolean.TRUE); 
      theConnection = getConnection();
      ps = theConnection.prepareStatement(STMT_READCLASS);
      ps.setString(1, aPackageName == null ? "" : aPackageName);
      ps.setString(2, aClassName);
      ps.setString(3, aJarName);
      ps.setString(4, mEngineCodeVersion); 
      if ( mEnginePatchDate != null )
      {
        ps.setTimestamp(5, mEnginePatchDate);
      }
      // Only the first row under ORDER BY pzpatchdate DESC is needed.
      ps.setMaxRows(1);
      boolean found = false;
      rs = ps.executeQuery();
      int streamType = Types.BINARY;
      // The column's JDBC type decides whether the bytes are read through a Blob or with getBytes.
      streamType =
        rs.getMetaData().getColumnType(STMT_READCLASS_STREAMPOS);
      if ( rs.next() )
      {
        found = true;
        // A withdrawn newest row hides any older patch of the same resource; the finally block
        // still closes everything.
        if ( rs.getInt(2) == RESOURCE_STATE_WITHDRAWN )
        {
          return null;
        }
        byte[] streamBytes = null;
        if ( streamType == Types.BLOB )
        {
          Blob streamBlob =
            rs.getBlob(STMT_READCLASS_STREAMPOS);
          long streamLength = streamBlob.length();
          // Blob positions start at 1; content longer than Integer.MAX_VALUE leaves the bytes
          // null.
          if ( streamLength <= Integer.MAX_VALUE )
          {
            streamBytes = streamBlob.getBytes(1, (int)streamLength);
          }
          streamBlob.free();
        }
        else
        {
          streamBytes = rs.getBytes(STMT_READCLASS_STREAMPOS);
        }
        entry = new ResourceEntry();
        entry.binaryContent = streamBytes == null ? null : inflate(streamBytes);
        // Built from the names alone, e.g. jar:file:/p2.jar!/a/b/C.class.
        entry.source = new URL("jar:file:/"+aJarName+"!/"+aPackageName+"/"+aClassName);
        entry.codeBase = mCodeSourceURL;
      }
      if ( aFirst && !found )
      {
        log.warn(aName+" could not be loaded from "+mQualifiedTableName+" for '"+mEngineCodeVersion+
                 "' codeset.");
      }
    }
    catch ( Exception e )
    {
      log.warnForced("PRMiniLoader - unable to load classes from the database: "+e.getLocalizedMessage());
    }
    finally
    {
      if ( rs != null ) 
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
          // ignore
        }
      }
      if ( ps != null )
      {
        try
        {
          ps.close();
        }
        catch (SQLException e)
        {
          // ignore
        }
      }
      if ( theConnection != null )
      {
        try
        {
         theConnection.close();
        }
        catch (SQLException e)
        {
          // ignore
        }
      }
      // Reset in finally so later findResource calls on this thread are not treated as inside a
      // connection.
      mTLConnection.set(Boolean.FALSE); 
    }
    return entry;
  }
  
	/**
	 * With the avoid flag, the manager supplies connections and its thread is started on the first
	 * call; otherwise each call asks the data source directly.
	 */
	private Connection getConnection() throws SQLException
	{
		if (mAvoidDBForGetResource)
		{
			if (connectionManagerThread == null)
			{
				initializeConnectionManagerThread();
			}
			return connectionManager.getConnection(); 
		}
		return mDataSource.getConnection();
	}

  private URL findMiniResource(String aName)
  {
    if ( mJarFile == null )
    {
      return null;
    }
    JarEntry resource = mJarFile.getJarEntry(aName);
    if ( resource != null )
    {
      try
      {
        int last = aName.lastIndexOf('/');
        String aPackageName = last > -1 ? aName.substring(0, last) : "";
        String aClassName = last > -1 ? aName.substring(last+1) : aName;
        String aJarName = mPhase2JarName; 
        URL url = new URL("jar:file:/"+aJarName+"!/"+aPackageName+"/"+aClassName);
        return url;
      }
      catch (MalformedURLException e)
      {
        log.warnForced("PRMiniLoader - unable to load classes from jar file: "+e.getLocalizedMessage());
      }
    }
    return null;
  }

  /**
   * Reads the whole jar entry into an array sized from the entry's recorded size. It loops because
   * read may return fewer bytes than asked, and stops at end of stream or once the array is full.
   * Read errors return null. The source URL is the jar's location resolved against the code
   * source, in jar: URL form.
   */
  private ResourceEntry getMiniResource(String aName)
  {
    if ( mJarFile == null )
    {
      return null;
    }

    int last = aName.lastIndexOf('/');
    String aPackageName = last > -1 ? aName.substring(0, last) : "";
    String aClassName = last > -1 ? aName.substring(last+1) : aName;
    String aJarName = mPhase2JarName; 

    ResourceEntry entry = null;
    JarEntry resource = mJarFile.getJarEntry(aName);
    byte[] binaryContent = null;
    if ( resource != null )
    {
      InputStream binaryStream = null;
      try
      {
        binaryStream = mJarFile.getInputStream(resource);
        if ( binaryStream != null )
        {
          int contentLength = (int)resource.getSize();
          binaryContent = new byte[contentLength];
          int n = 0;
          int pos = 0;
          try
          {
            while ( (n = binaryStream.read(binaryContent, pos, (binaryContent.length - (pos))) ) > 0 )
            {
              pos += n;
            }
            
          }
          catch (IOException e)
          {
            e.printStackTrace();
            return null;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            return null;
          }
        }
      }
      catch (IOException e)
      {
        return null;
      }
      finally
      {
        if ( binaryStream != null )
        {
          try
          {
            binaryStream.close();
          }
          catch (IOException e)
          {
            // ignore
          }
        }
      }
      entry = new ResourceEntry();
      entry.binaryContent = binaryContent;
      try
      {
        // E.g. code source file:/opt/app/boot.jar and jar p2.jar give
        // jar:file:/opt/app/p2.jar!/a/b/C.class.
        entry.source = new URL("jar:"+new URL(mCodeSourceURL, aJarName).toExternalForm()+"!/"+aName);
      }
      catch (MalformedURLException e)
      {
        log.warnForced("PRMiniLoader - unable to load classes from jar file: "+e.getLocalizedMessage());
      }
      entry.codeBase = mCodeSourceURL;
    }	
    return entry;
  }

  /**
   * inflate compares only the last byte of this signature, against byte 3 of the input.
   */
  private static final byte[] sig7 = { 'Z', 'l', 'B', '7' };  // compressed

  /**
   * Inflate compressed binary data that starts with an 8 byte header: a 4 byte
   * signature followed by the expected inflated size.
   *
   * @param in The data to be inflated
   * @throws IllegalArgumentException if the input is too short or its signature
   *              version is not supported
   * @throws RuntimeException used to report compression problems, such as a truncated
   *              stream or inconsistencies in size.
   * @return the inflated data
   */ 
  public static byte [] inflate(byte[] in)
  {
    if (in.length < 8)
    {
      throw new IllegalArgumentException("Input byte array must be at least 8 bytes.");
    }

    if ((in[3] != sig7[3]))
    {
      throw new IllegalArgumentException("Input byte array is not recognized as a supported version.");
    }
    Inflater inflater = null;
    try
    {   
        // Get the expected size
      int nExpectedSize = ((in[4] & 0xFF) << 24) + ((in[5] & 0xFF) << 16) + ((in[6] & 0xFF) << 8) + (in[7] & 0xFF);
                                                          
        // create array large enough to hold the decompressed data.
      byte[] out = new byte[nExpectedSize];                     
            
      // The deflate stream starts after the 8 byte header; bytes 4 to 7 give the size big-endian,
      // e.g. 00 00 01 00 is 256.
      inflater = new Inflater();
      inflater.setInput(in, 8, in.length - 8);
      // A single inflate call must fill the whole array. finished() must also be true, so
      // compressed data left beyond the expected size is treated as a failure.
      int size= inflater.inflate(out);
            
        //  Make sure the produced output is the same size as the expected, so that
        //  truncated data is detected.
      if ((size < nExpectedSize) || (!inflater.finished()) )
      {
        log.error("Truncated binary stream encountered; expected one of size "+nExpectedSize+
                  ", but actually got "+size);
        log.error("Read "+(inflater.getTotalIn()+8)+" of the total "+(in.length)+" bytes of compressed input" + " ("+inflater.getRemaining()+" remaining); " + (inflater.needsInput() ? "more input is required" : "input is available, but was not processed due to an unknown condition"));
        if ( inflater.needsDictionary() )
        {
          log.error("Inflate dictionary is required");
        }
        throw new RuntimeException("Truncated binary stream encountered; expected decompressed size of " +
                       nExpectedSize + ", but actually got " + size);
      }
      return out;
    }
    catch (DataFormatException dfEx)
    {
      throw new RuntimeException("Problem decompressing binary stream data", dfEx);
    }
    finally
    {
      if (inflater != null)
      { 
        // end releases the native inflater memory on every path, exceptions included.
        inflater.end();
      }
    }
  }
}
