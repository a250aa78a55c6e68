/*
 * A SecureClassLoader used during startup that defines classes under one package prefix, taken
 * from the package of a validation class. It reads their bytes either from rows of a database
 * table or from a JAR file on disk, and delegates other names to its parent. The constructor first
 * tries to load the validation class from the database; if that fails, database access is switched
 * off and the loader opens a JAR resolved against its own code location. loadClass, findClass and
 * findResource then send each lookup to getMiniResource when a JAR is open, otherwise to
 * getBaseResource, whose stored bytes inflate decompresses.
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
import java.sql.Statement;
import java.sql.Timestamp;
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
 * A class loader for use during bootstrap that loads from the database.
 */
public class PRMiniLoader extends SecureClassLoader implements IMiniLoaderInfo{

  public static final String COPYRIGHT = "Copyright (c) 2009  Example Corp.";

  public static final String VERSION = "$Id: PRMiniLoader.java 0 2019-10-10 14:58:19Z - $";

  private static final AppServerBaseLogger log = new AppServerBaseLogger(PRMiniLoader.class);

  public static final String PATCH_DATE_FORMAT_STRING = "yyyy-MM-dd HH.mm zz";

  public static final int RESOURCE_STATE_NORMAL = 0;
  /**
   * Value of the pzstate column that marks a row as withdrawn; getBaseResource returns null for
   * such a row instead of its bytes.
   */
  public static final int RESOURCE_STATE_WITHDRAWN = RESOURCE_STATE_NORMAL + 1;

  private static final boolean bShowPermissionInfo = false;

  Thread connectionManagerThread;

  /** Inner class to hold result information, the byte content of the resource and it's URL. */
  public static class ResourceEntry {

    /**
     * Raw class or resource bytes, already decompressed when they come from the database; a null
     * value makes findClass throw ClassNotFoundException.
     */
    public byte[] binaryContent = null;

    /**
     * URL reported by findResource, built as jar:file:/ plus the phase 2 JAR name, then !/, the
     * slash-separated package and the simple file name.
     */
    public URL source = null;

    /**
     * Always set to the location this loader class itself was loaded from, whichever source
     * supplied the bytes.
     */
    public URL codeBase = null;
  }

  // Database access
  private DataSource mDataSource;

  /**
   * Query built once in the constructor; it takes a fifth bind parameter only when a patch date
   * was supplied, and getBaseResource binds parameters to match.
   */
  private final String STMT_READCLASS;

  /**
   * 1-based column index of pzbinarycontent in the select list; the next index, 2, is pzstate.
   */
  private static final int STMT_READCLASS_STREAMPOS = 1 + 0;

  // Settings
  private final String gPackagePrefix;

  /**
   * Same prefix as gPackagePrefix with dots turned into slashes, so it can be matched against
   * resource paths such as a/b/C.class.
   */
  private final String gPackagePrefixResource;

  /**
   * Location of the code source that loaded this class; the fallback JAR name is resolved relative
   * to it.
   */
  private final URL mCodeSourceURL;

  private final SecurityManager mSecurityManager;

  private final ProtectionDomain mReferenceDomain;

  /**
   * Only built when a security manager is present; it stays null otherwise.
   */
  private PermissionCollection mPermissionsBootstrap;

  /**
   * Domain handed to defineClass; it is null when there is no security manager, so classes then
   * get the default domain.
   */
  private ProtectionDomain mProtectionDomain;

  private String mSchemaName;

  private String mTableName = null;

  /**
   * Table name, prefixed with the schema and a dot when a schema is given, used in every SQL
   * string.
   */
  private String mQualifiedTableName = null;

  private String mEngineCodeVersion = null;

  private String mPhase2JarName = null;

  /**
   * Open phase 2 JAR; non-null only when the database probe failed and the file could be opened,
   * and then it takes priority over the database in every lookup.
   */
  private JarFile mJarFile = null;

  private String mJARFileLocation = null;

  private Timestamp mEnginePatchDate;
  
  /**
   * Static, so the last constructed loader's setting is what avoidDbForGetResource reports to
   * every caller.
   */
  private static boolean mAvoidDBForGetResource=false;
  
  public static boolean avoidDbForGetResource() {
    return mAvoidDBForGetResource;
  }

  private boolean mPrintGetResource_All = false;
  
  private boolean mPrintGetResource_InConnection = false;
  
  /**
   * Set to true by the current thread while getBaseResource holds a database connection and reset
   * to false afterwards, so findResource can tell whether it was called from inside that work.
   */
  private ThreadLocal<Boolean> mTLConnection = new ThreadLocal<Boolean>();
  
  /**
   * Only created when the avoid-database switch is on and a data source is given; getConnection
   * uses it only in that same case.
   */
  private JdbcJarReaderConnectionManager connectionManager;

  public PRMiniLoader(DataSource aDataSource, String aSchemaName, String aTableName,
      String aEngineCodeVersion, java.sql.Timestamp aEnginePatchDate, String aValidationClassName,
      String aPhase2JarName, ClassLoader aParent, String aTempDir, boolean aIsOSGiActive) {

    super(aParent);

    // Captured once; later changes to the system security manager do not affect this loader's
    // permissions.
    mSecurityManager = System.getSecurityManager();

    mReferenceDomain = PRMiniLoader.class.getProtectionDomain();

    final CodeSource referenceCodeSource = mReferenceDomain.getCodeSource();

    final URL bootAppPath = referenceCodeSource.getLocation();

    mCodeSourceURL = bootAppPath;

    // Without a security manager mPermissionsBootstrap and mProtectionDomain stay null.
    if (mSecurityManager == null) {
      // no security actions required.
    }
    else { // there is a security manager in use
      mPermissionsBootstrap = new Permissions();

      // addPermission skips any permission the collection already implies, so the fixed grants
      // below and the policy grants do not duplicate one another.
      addPermission(mPermissionsBootstrap, new PropertyPermission("*", "read"));

      addPermission(mPermissionsBootstrap, new NetPermission("specifyStreamHandler"));
      addPermission(mPermissionsBootstrap, new RuntimePermission(
          "accessClassInPackage.sun.util.logging.resources"));
      addPermission(mPermissionsBootstrap, new RuntimePermission("defineClassInPackage.java.lang"));

      final String javaHome = System.getProperty("java.home");

      addPermission(mPermissionsBootstrap, new FilePermission(javaHome, "read"));
      addPermission(mPermissionsBootstrap, new FilePermission(javaHome + File.separator + "-",
          "read"));

      // read access to the files directly in user.home
      final String userHome = System.getProperty("user.home");

      addPermission(mPermissionsBootstrap, new FilePermission(userHome + File.separator + "*",
          "read"));

      // A trailing separator plus "-" covers every file below the directory recursively, and only
      // these files also get delete rights.
      if (aTempDir != null) {
        Permission tempDirPermissions = new FilePermission(aTempDir, "read,write");
        addPermission(mPermissionsBootstrap, tempDirPermissions);

        tempDirPermissions = new FilePermission(aTempDir + File.separator + "-",
            "read,write,delete");
        addPermission(mPermissionsBootstrap, tempDirPermissions);
      }

      // add the permissions declared in the policy file
      final Policy securityPolicy = Policy.getPolicy();

      // Grants both what the installed policy gives this class's domain and the domain's own
      // static permissions, so phase 2 classes keep at least the rights of this loader.
      final PermissionCollection pcDomain = securityPolicy.getPermissions(mReferenceDomain);
      for (Enumeration eitr = pcDomain.elements(); eitr.hasMoreElements();) {
        final Permission p = (Permission) eitr.nextElement();
        addPermission(mPermissionsBootstrap, p);
      }

      final PermissionCollection pcStatic = mReferenceDomain.getPermissions();
      for (Enumeration eitr = pcStatic.elements(); eitr.hasMoreElements();) {
        final Permission p = (Permission) eitr.nextElement();
        addPermission(mPermissionsBootstrap, p);
      }

      // Passing this loader as the domain's class loader ties the domain to classes defined here;
      // a null principal array is given.
      mProtectionDomain = new ProtectionDomain(referenceCodeSource, mPermissionsBootstrap, this,
          null);

      System.out
          .println("Augmented permissions to be applied to Pega bootstrap phase 2 classes:\n"
              + mPermissionsBootstrap);
    }
    
    // Diagnostic switches for resource lookups
    String SRA5853Diag = System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource","false"); 
    // Each switch is on only when its system property equals exactly "true"; any other value,
    // including the default, leaves it off.
    mAvoidDBForGetResource = "true".equals(SRA5853Diag);
    if(mAvoidDBForGetResource)
      System.out.println("WARN: Avoiding database for getting classpath information");
    SRA5853Diag = System.getProperty("com.lanritec.prminiloader.printgetresourceall","false");
    mPrintGetResource_All = "true".equals(SRA5853Diag);
    SRA5853Diag = System.getProperty("com.lanritec.prminiloader.printgetresourceinconnection","false");
    mPrintGetResource_InConnection = "true".equals(SRA5853Diag);
    // The connection manager exists only in avoid-database mode, matching the branch in
    // getConnection that uses it.
    if(avoidDbForGetResource())
      connectionManager = (aDataSource==null) ? null : new JdbcJarReaderConnectionManager(aDataSource);
    mDataSource = aDataSource;
    mSchemaName = aSchemaName;
    mTableName = aTableName;
    // Example: schema "S" and table "T" give "S.T"; with a null schema the bare table name is
    // used.
    mQualifiedTableName = (mSchemaName == null) ? aTableName : (aSchemaName + "." + aTableName);
    mEngineCodeVersion = aEngineCodeVersion;
    mEnginePatchDate = aEnginePatchDate;
    mPhase2JarName = aPhase2JarName;

    // This assignment, the other database fields and the package prefix must all be set before the
    // getBaseResource probe below, because that call reads them.
    STMT_READCLASS = "select pzbinarycontent, pzstate from "
        + mQualifiedTableName
        + " where pzpackage = ? and pzclass = ? and pzjar = ? and pzcodeset = 'pega-enginecode' and pzcodesetversion = ? "
        + ((aEnginePatchDate != null) ? "and pzpatchdate <= ? ORDER BY pzpatchdate DESC"
            : "ORDER BY pzpatchdate DESC");

    // Example: "a.b.Validate" gives pos 3, prefix "a.b." and resource prefix "a/b/"; a name with
    // no dot gives pos -1 and an empty prefix, which every name matches.
    int pos = aValidationClassName.lastIndexOf('.');
    gPackagePrefix = aValidationClassName.substring(0, pos + 1);
    gPackagePrefixResource = gPackagePrefix.replace('.', '/');

    URL phase2jar = null;
    ResourceEntry entry = null;

    // Probes the database with the validation class; passing true makes a miss print a report of
    // the table's contents.
    if (mEngineCodeVersion != null) {
      log.infoForced("Will load phase 2 bootstrap from Pega-EngineCode:" + mEngineCodeVersion);

      // validate that class is available
      String validateUsing = aValidationClassName.replace('.', '/') + ".class";
      entry = getBaseResource(validateUsing, true);
    } else {
      log.warnForced("Classes will NOT be loaded from the database; "
          + "no version specified for Pega-EngineCode.");
    }

    // A null entry here covers a missing version, a missing or withdrawn row, and any database
    // error, since getBaseResource returns null for all of them.
    if (entry == null) {
      // since null, disable database access
      mDataSource = null;

      try {
        // prepare the URL to the JAR file on the file system by
        // first resolving the URL where we were loaded from... mCodeSourceURL....
        phase2jar = new URL(mCodeSourceURL, mPhase2JarName);

        // Example: file:/opt/app/lib/x.jar becomes /opt/app/lib/x.jar after the five-character
        // "file:" prefix is stripped.
        String jarFile = phase2jar.toExternalForm();

        if (jarFile.startsWith("file:")) {
          // The normal case ...
          jarFile = jarFile.substring(5);
        } else {
          System.out
              .println(">>>>>>>>>>>> Need to handle alternate url protocol in PRMiniLoader for: "
                  + jarFile);
        }

        // mJARFileLocation is set only after the JAR opens without error, so getJARLocation
        // returns null whenever this step fails.
        mJarFile = new JarFile(jarFile);
        mJARFileLocation = jarFile;

      } catch (FileNotFoundException e) {
        // When opening fails, mJarFile stays null and mDataSource is already null, so findClass
        // throws for prefix classes and loadClass falls back to the parent loaders.
        System.out.println(e.getLocalizedMessage());
        if (aIsOSGiActive) {
          // Expected, can't get the url to the JAR as it's been intelligently abstracted...
          System.out
              .println("Running under an OSGi framework, loading will be done by OSGi loaders");
        } else {
          System.out.println("Perhaps executing with a non-standard classpath (e.g. JUnit tests)?");
        }
      } catch (ZipException zEx) {
        log.debug("Unable to load JAR from filesystem", zEx);
      } catch (MalformedURLException muEx) {
        log.error("Unable to prepare URL to JAR on filsystem", muEx);
      } catch (IOException ioEx) {
        log.error("Unable to access code through filesystem", ioEx);
      }
    } // end of file system loading block

  } // constructor
  
  /////////////////////////////////////
  // ############ IMiniLoaderInfo Interface ############
  /////////////////////////////////////

  /** Indicates whether or not classes have been loaded from the database using this class loader */
  public boolean isUsingDatabase() {
    // True only when the constructor's probe found the validation class, because a failed probe
    // nulls the data source.
    return (mDataSource != null);
  }

  /** Indicates whether or not classes are being managed by OSGi */
  public boolean isUsingOSGi() {
    return false;
  }

  public String getJARLocation() {
    return mJARFileLocation;
  }

  public String getEngineCodeVersion() {
    return mEngineCodeVersion;
  }

  /**
   * Adding only permissions not already implied keeps the collection free of redundant entries.
   */
  private static void addPermission(PermissionCollection pc, Permission p) {
    if (!pc.implies(p)) {
      pc.add(p);
    }
  }

  /**
   * Started lazily on the first getConnection call in avoid-database mode; as a daemon it does not
   * keep the JVM running after the other threads finish.
   */
  private void initializeConnectionManagerThread() {
    connectionManagerThread = new Thread(connectionManager);
    connectionManagerThread.setDaemon(true);
    connectionManagerThread.setName("ConnectionManager-" + PRMiniLoader.class.getSimpleName());
    connectionManagerThread.start();
  }

  /* From interface java.lang.ClassLoader */
  @Override protected synchronized Class loadClass(String aClassName, boolean aResolve)
      throws ClassNotFoundException {

    // First, check if the class has already been loaded ... good practice in any class loader
    Class c = findLoadedClass(aClassName);

    // Array class names starting with "[" are rejected before any lookup.
    if (c == null) {
      // not loaded yet

      if (aClassName.startsWith("[")) {
        // array classes are not loaded here
        throw new ClassNotFoundException(aClassName);
      }

      // optimization, only pass to mini loader if class is from the
      // intended package, otherwise pass to base loader
      final boolean handledByMiniLoader = aClassName.startsWith(gPackagePrefix);

      // Classes under the prefix are tried here before the parent, child first; a
      // ClassNotFoundException is swallowed so the parent gets the next try.
      if (handledByMiniLoader) {
        try {
          c = findClass(aClassName);

          if (aResolve) {
            resolveClass(c);
          }
        } catch (ClassNotFoundException e) {
        }
      } // if the class is ours

      // if not found (not part of our Pega namespace, or not in the database), then try the base
      // loaders
      if (c == null) {
        try {
          // Parent lookup failures, including linkage errors, leave c null so the code below
          // reports them as one ClassNotFoundException.
          c = super.loadClass(aClassName, aResolve);
        } catch (NoClassDefFoundError | ClassNotFoundException | UnsupportedClassVersionError ex) {
          // not found in the inherited loaders
        } catch (LinkageError linkEx) {
          // reported by throwing CNFE below
        }
      }

      // Reached only when neither this loader nor the parent chain produced the class.
      if (c == null) {
        throw new ClassNotFoundException(aClassName);
      }
    }

    return (c);
  } // loadClass

  /**
   * Also called from the superclass loadClass for names outside the prefix; those never get an
   * entry, so the method throws for them.
   */
  public Class findClass(String name) throws ClassNotFoundException {
    Class clazz = null;
    ResourceEntry entry = null;

    // Example: "a.b.C" becomes the path a/b/C.class, read from the JAR when one is open and from
    // the database otherwise.
    final boolean handledByMiniLoader = name.startsWith(gPackagePrefix);

    if (handledByMiniLoader) {
      final String tempPath = name.replace('.', '/');
      final String classPath = tempPath + ".class";

      if (mJarFile != null) {
        entry = getMiniResource(classPath);
      } else {
        entry = getBaseResource(classPath);
      }
    }

    // Covers names outside the prefix, missing or withdrawn rows, and rows whose content was null.
    if (entry == null || entry.binaryContent == null) {
      throw new ClassNotFoundException(name);
    }

    String packageName = null;
    int pos = name.lastIndexOf('.');
    // Classes in the default package have no dot, and no package is defined for them.
    if (pos != -1) {
      packageName = name.substring(0, pos);
    }

    Package pkg = null;
    if (packageName != null) {
      // The check and the define run under the loader lock, and a concurrent define is still
      // tolerated through the caught IllegalArgumentException.
      synchronized (this) {
        pkg = getPackage(packageName);

        if (pkg == null) {
          try {
            definePackage(packageName, null, null, null, null, null, null, null);
          } catch (IllegalArgumentException e) {
            // Even though we check for the package above, another thread
            // might have defined the package in-between
          }
        }
      }
    }

    // mProtectionDomain carries the augmented permissions when a security manager is active.
    clazz = defineClass(name, entry.binaryContent, 0, entry.binaryContent.length, mProtectionDomain);

    return (clazz);
  } // findClass

  /**
   * Only resource paths under the slash form of the package prefix are looked up here; others
   * return null.
   */
  public URL findResource(String name) {
    URL url = null;
    ResourceEntry entry = null;

    // Resource names use slashes, so this uses gPackagePrefixResource rather than gPackagePrefix.
    final boolean handledByMiniLoader = name.startsWith(gPackagePrefixResource);

    if (handledByMiniLoader) {
      if (mJarFile != null) {
        entry = getMiniResource(name);
      } else {
        // In avoid-database mode a .class path gets a synthetic jar URL and the database is not
        // queried; other resource types still go to getBaseResource.
        if(mAvoidDBForGetResource && name.endsWith(".class")) {
          int last = name.lastIndexOf('/');
          String aPackageName = (last > -1) ? name.substring(0, last) : "";
          String aClassName = (last > -1) ? name.substring(last + 1) : name;
          String aJarName = mPhase2JarName;

          try {
            // Example: a/b/C.class with JAR name x.jar gives jar:file:/x.jar!/a/b/C.class.
            url = new URL("jar:file:/" + aJarName + "!/" + aPackageName + "/" + aClassName);
          } catch (MalformedURLException e) {
            System.out.println("Problem generating URL for resource");
            e.printStackTrace();
          } finally {
            // When the current thread is inside a database lookup and the in-connection switch is
            // on, the URL is discarded and null is returned.
            boolean hasConnection = (mTLConnection.get() != null) ? mTLConnection.get().booleanValue() : false;
            if (mPrintGetResource_InConnection && hasConnection) {
              System.out.println("PRMiniLoader: getResource(): " + name + " in dbconnection: "+ hasConnection);
              System.out.println("PRMiniLoader: getResource() resetting url to null to try to break recursion.");
              url = null;
            } else if(mPrintGetResource_All)
              System.out.println("PRMiniLoader: getResource(): " + name + " in dbconnection: "+ hasConnection);
          }
        } else {
          // The database source URL is returned only when a row exists and is not withdrawn.
          entry = getBaseResource(name);
        }
      }
    }

    // The entry's bytes are not needed here, only its URL.
    if (entry != null) {
      url = entry.source;
    }

    return (url);
  } // findResource

  /**
   * Always returns an empty enumeration, whatever the name.
   */
  public Enumeration findResources(String aName) {
    final Vector result = new Vector();

    // No resources are enumerated by this loader.

    return (result.elements());
  } // findResources

  /**
   * Loads the named resource from the BLOB table of the configured data source.
   */
  protected ResourceEntry getBaseResource(String aName) {
    // Passes false, so a missing resource does not print the table report.
    return (this.getBaseResource(aName, false));
  }

  /**
   * Loads the named resource from the BLOB table of the configured data source; when aFirst is set
   * and the resource is missing, the contents of the table are reported.
   */
  protected ResourceEntry getBaseResource(String aName, boolean aFirst) {
    // A null data source means database loading was never configured or was switched off after a
    // failed probe.
    if(mDataSource == null)
      return(null);

    // Example: a/b/C.class splits into package "a/b" and class "C.class", which are matched
    // against pzpackage and pzclass.
    int last = aName.lastIndexOf('/');
    String aPackageName = (last > -1) ? aName.substring(0, last) : "";
    String aClassName = (last > -1) ? aName.substring(last + 1) : aName;
    String aJarName = mPhase2JarName;

    ResourceEntry entry = null;

    Connection theConnection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    // Do not log here: logging from within the db connection breaks the bootstrap log
    
    try {
      // The flag is set before the connection is opened and cleared in the finally block, so it
      // covers every path out of this method.
      mTLConnection.set(true);

      theConnection = getConnection();
      ps = theConnection.prepareStatement(STMT_READCLASS);

      // Parameter positions follow STMT_READCLASS: package, class, JAR name, codeset version, then
      // the patch date when present.
      ps.setString(1, (aPackageName == null) ? "" : aPackageName);
      ps.setString(2, aClassName);
      ps.setString(3, aJarName);
      ps.setString(4, mEngineCodeVersion);

      // Only bound when the constructor put "pzpatchdate <= ?" into the query; otherwise the
      // statement has four parameters.
      if (mEnginePatchDate != null) {
        ps.setTimestamp(5, mEnginePatchDate);
      }

      // With ORDER BY pzpatchdate DESC, the single row kept is the newest one, or the newest not
      // later than the configured patch date.
      ps.setMaxRows(1);

      boolean found = false;
      rs = ps.executeQuery();

      // The column's JDBC type decides whether the bytes are read through a Blob or with getBytes.
      int streamType = rs.getMetaData().getColumnType(STMT_READCLASS_STREAMPOS);

      if (rs.next()) {
        found = true;
        int state = rs.getInt(STMT_READCLASS_STREAMPOS + 1);
        // A withdrawn newest row hides any older row for the same class; the finally block still
        // closes the resources.
        if (state == RESOURCE_STATE_WITHDRAWN) {
          return (null);
        }

        byte[] streamBytes = null;

        // Blob.getBytes counts positions from 1, so this reads the whole value from its first
        // byte.
        if (streamType == java.sql.Types.BLOB) { // use BLOB operations on a BLOB column
          Blob streamBlob = rs.getBlob(STMT_READCLASS_STREAMPOS);

          long streamLength = streamBlob.length();

          // If the Blob is longer than Integer.MAX_VALUE, streamBytes stays null and the entry is
          // created without content.
          if (streamLength <= Integer.MAX_VALUE) { // must be true, else blob too huge?!
            streamBytes = streamBlob.getBytes(1, (int) streamLength);
          }
        } // end of BLOB retrieval block
        else {
          streamBytes = rs.getBytes(STMT_READCLASS_STREAMPOS);
        }

        entry = new ResourceEntry();
        // Stored content is compressed; inflate throws a RuntimeException on bad data, which the
        // catch below turns into a warning and a null result.
        entry.binaryContent = (streamBytes == null) ? null : inflate(streamBytes);

        // use jar entry from db load
        entry.source = new URL("jar:file:/" + aJarName + "!/" + aPackageName + "/" + aClassName);
        entry.codeBase = mCodeSourceURL;
      }

      // Only runs for the constructor's probe, and only when no row matched; a withdrawn row has
      // already returned.
      if (aFirst && !found) {
        log.error("");
        log.error("============================= Failed to bootstrap BelvaRex =============================");
        log.error("");
        log.error("Could not load the java class '" + aName
            + "' from the database table '" + mQualifiedTableName + "'");
        log.error("This is usually due to an empty '" + mQualifiedTableName
            + "' table, or possibly it does not contain the configured codeset version.");
        log.error("In this run the prbootstrap.properties specified 'pega-enginecode:"
            + mEngineCodeVersion + "', checking database...");
        log.error("");

        int classesFound = 0;
        // Counts rows whose pzclass ends in .class to tell an empty table apart from one that
        // lacks the configured version.
        try (Statement s = theConnection.createStatement()) {
          try (ResultSet otherRs = s.executeQuery("select count(*) from " + mQualifiedTableName
              + " where pzclass like '%.class'")) {
            otherRs.next();
            classesFound = otherRs.getInt(1);
            if (classesFound == 0) {
              log.error("'"
                  + mQualifiedTableName
                  + "' is empty, the database being used is not correctly loaded - check your installation.");
              log.error("");
            } else {
              log.error("'"
                  + mQualifiedTableName + "' contains a total of "+ classesFound +" classes, searching for available codesets...");
              log.error("");

              try (ResultSet codeSetsRs = s
                  .executeQuery("select pzcodeset, pzcodesetversion from "+ mQualifiedTableName
                      + " group by pzcodeset, pzcodesetversion order by pzcodeset, pzcodesetversion")) {
                log.error("  Codeset                  |Version");
                while (codeSetsRs.next()) {
                  String codeset = codeSetsRs.getString(1);
                  String version = codeSetsRs.getString(2);
                  // log.error using self-formatted buffer output
                  StringBuilder buf = new StringBuilder(256);
                  buf.append(codeset);
                  // The codeset name is padded with spaces to 27 characters so the bar lines up
                  // under the header; longer names are left as they are.
                  while (buf.length() < 27) {
                    buf.append(' ');
                  }
                  buf.append('|');
                  buf.append(version);
                  log.error(buf.toString());
                }
              }
            }
          }
        }

        log.error("");
        log.error("Subsequent exceptions relating to class not being found are all related to this root cause...");
        log.error("Check to make sure the database is correctly configured and that the codeset version specified was correct and is present in that database.");
        log.error("=========================================================================================");
        log.error("");
      } // end of explaining DB issue block
    } catch (Exception e) {
      // Any failure, SQL or otherwise, is logged and the method returns whatever entry was built,
      // usually null.
      log.warnForced("PRMiniLoader - unable to load classes from the database: "
          + e.getLocalizedMessage());
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException sqlEx) {}
      }

      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException sqlEx) {}
      }

      if (theConnection != null) {
        try {
          theConnection.close();
        } catch (SQLException sqlEx) {}
      }
      
      // Marks this thread as no longer inside a database connection for findResource.
      mTLConnection.set(false);
    }

    return (entry);
  }

  /**
   * In avoid-database mode connections come from the connection manager, whose thread is started
   * on first use; otherwise each call asks the data source directly.
   */
  private Connection getConnection() throws SQLException {
    if(avoidDbForGetResource()){
      if (connectionManagerThread == null) {
        initializeConnectionManagerThread();
      }
      return connectionManager.getConnection();
    }
    else
      return(mDataSource.getConnection());
  }

  /**
   * Checks only that the entry exists in the open JAR and builds the same synthetic jar URL as the
   * other lookups, without reading any bytes.
   */
  private URL findMiniResource(String aName) {
    if(mJarFile == null)
      return(null);
    JarEntry resource = mJarFile.getJarEntry(aName);

    if (resource != null) {
      try {
        int last = aName.lastIndexOf('/');
        String aPackageName = (last > -1) ? aName.substring(0, last) : "";
        String aClassName = (last > -1) ? aName.substring(last + 1) : aName;
        String aJarName = mPhase2JarName;

        return new URL("jar:file:/" + aJarName + "!/" + aPackageName + "/" + aClassName);
      }
      catch (MalformedURLException e) {
        log.warnForced("PRMiniLoader - unable to load classes from jar file: "
            + e.getLocalizedMessage());
        return (null);
      }
    }
    else {
      return(null);
    }
  }

  /**
   * Reads a JAR entry fully into memory; any read error gives null so no partial class is defined.
   */
  private ResourceEntry getMiniResource(String aName) {
    if(mJarFile == null)
      return(null);

    int last = aName.lastIndexOf('/');
    String aPackageName = (last > -1) ? aName.substring(0, last) : "";
    String aClassName = (last > -1) ? aName.substring(last + 1) : aName;
    String aJarName = mPhase2JarName;

    ResourceEntry entry = null;
    // Resource names here are JAR entry paths such as a/b/C.class.
    JarEntry resource = mJarFile.getJarEntry(aName);

    byte[] binaryContent = null;

    if (resource != null) {
      InputStream binaryStream = null;

      try {
        binaryStream = mJarFile.getInputStream(resource);

        if (binaryStream != null) {
          // The buffer is sized from the uncompressed size recorded for the entry.
          final int contentLength = (int) resource.getSize();

          binaryContent = new byte[contentLength];
          int pos = 0;
          int n;

          try {
            // The loop ends when read returns 0 or less; once pos reaches the buffer length the
            // requested length is 0, so a full buffer also ends it.
            while ((n = binaryStream.read(binaryContent, pos, binaryContent.length - pos)) > 0) {
              pos += n;
            }
          } catch (IOException e) {
            e.printStackTrace();
            return (null);
          } catch (Exception e) {
            e.printStackTrace();

            // opps, something happened, a read error or just not able to load the jar-entry
            // completely, if
            // we return not-null, then it does not add the class to the classloader

            return (null);
          }
        }
      } catch (IOException e) {
        return (null);
      } finally {
        if (binaryStream != null) {
          try {
            binaryStream.close();
          } catch (IOException ioEx) {
            // ignored
          }
        }
      } // end try/catch/finally block

      // An entry is built only when the JAR contains the name; a missing entry returns null.
      entry = new ResourceEntry();
      entry.binaryContent = binaryContent;

      try {
        entry.source = new URL("jar:file:/" + aJarName + "!/" + aPackageName + "/" + aClassName);
      } catch (MalformedURLException e) {
        log.warnForced("PRMiniLoader - unable to load classes from jar file: "
            + e.getLocalizedMessage());
      }
      entry.codeBase = mCodeSourceURL;
    }

    return (entry);
  }

  private final static byte[] sig7 = new byte[] { 90, 108, 66, 55 };

  /**
   * Expects an 8-byte header, a 4-byte signature then a 4-byte size, followed by data for
   * java.util.zip.Inflater with its default settings.
   */
  public static byte[] inflate(byte[] in) {

    // Anything shorter cannot hold both the signature and the size field.
    if (in.length < 8) {
      throw new IllegalArgumentException("Input byte array must be at least 8 bytes.");
    }

    // Only the fourth signature byte is compared; the first three are not checked.
    if (in[3] != sig7[3]) {
      // In this case, since sig7[3] will always be < 128, we can avoid all signed byte issues...
      // Nonetheless, it's important to be aware of where we are...
      throw new IllegalArgumentException("Input byte array is not recognized as a supported version.");
    }

    Inflater inflater = null;

    try {

      /* The decompressed size is a 4-byte integer in network byte order following the signature. */
      int nExpectedSize = ((in[4] & 0xFF) << 24) + ((in[5] & 0xFF) << 16) + ((in[6] & 0xFF) << 8)
          + ((in[7] & 0xFF));

      // Example: size bytes 0, 0, 1, 0 give 256, so a 256-byte output buffer is allocated.
      byte[] out = new byte[nExpectedSize];

      inflater = new Inflater();
      // Compressed data starts at offset 8, right after the header.
      inflater.setInput(in, 8, in.length - 8);

      int size = inflater.inflate(out);
      // A single inflate call must fill the buffer and end the stream; a short result or an
      // unfinished stream is logged and thrown as a RuntimeException.
      if ((size < nExpectedSize) || (!inflater.finished())) {
        log.error("Truncated binary stream encountered; expected one of size " + nExpectedSize
            + ", but actually got " + size);
        log.error("Read "+ (inflater.getTotalIn() + 8) +" of the total "+ in.length +" bytes of compressed input ("+ inflater.getRemaining() +" remaining); "+ (inflater.needsInput() ? "more input is required" : "input is available, but was not processed due to an unknown condition"));
        if (inflater.needsDictionary()) {
          log.error("Inflate dictionary is required");
        }
        throw new RuntimeException("Truncated binary stream encountered; expected decompressed size of "+ nExpectedSize +", but actually got "+ size);
      }
      return out;

    } catch (DataFormatException dfEx) {
      throw new RuntimeException("Problem decompressing binary stream data", dfEx);
    } finally {
      // Runs on success and on failure, so the Inflater is always ended.
      if (inflater != null) {
        // free the native buffers promptly rather than waiting for finalization
        inflater.end();
      }
    }
  }

}
