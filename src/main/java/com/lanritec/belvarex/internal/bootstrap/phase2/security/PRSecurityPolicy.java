package com.lanritec.belvarex.internal.bootstrap.phase2.security;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapUtil;
import com.lanritec.belvarex.internal.util.PRProtectionDomainCache;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PRSecurityPolicy
{
  private static final String VERSION = "$Id: PRSecurityPolicy.java 207693 2016-08-11 23:17:59Z JaneDoe $";

  private static final boolean bShowPermissionInfo = false;

  private static final PRSecurityPolicy gInstance = new PRSecurityPolicy();

  // Set once via setWebTempDir
  private String mWebTempDir = null;

  protected SecurityManager mSecurityManager = null;

  private PRSecurityPolicy()
  {
    mSecurityManager = System.getSecurityManager();
  }

  public static synchronized PRSecurityPolicy getInstance()
  {
    return gInstance;
  }

  // For each class loader, cache the ProtectionDomains by codebase URL
  private Map pdcache = new WeakHashMap(11);
  
  public ProtectionDomain getProtectionDomain(CodeSource cs, PermissionCollection aUsePermissions, ClassLoader loader)
  {
    if (cs == null)
    {
      return null;
    }
    else
    {
      return getProtectionDomain(cs, aUsePermissions, loader, true);
    }
  }
  
  public ProtectionDomain getProtectionDomain(CodeSource cs, PermissionCollection aUsePermissions, ClassLoader loader, boolean augmentPermissions)
  {
    ProtectionDomain pd = null;
    
    if (cs == null)
    {
        return null;
    }
    else
    {
      // Class.forName runs on every call. When the class resolves, all caching is delegated to it,
      // and the local maps stay unused.
      if (PRProtectionDomainClassExist())
      {
        // If available, use PRProtectionDomainCache class
        pd = PRProtectionDomainCache.get(loader, cs);
        // A cached domain is returned as is. Its augmentPermissions mode is whatever was used when
        // it was first created.
        if(pd != null)
        {
          return pd;
        }
        
        if (augmentPermissions)
        {
          // The four-argument constructor leaves the domain dynamic, so the Policy is also
          // consulted when access is checked. The two-argument form limits the domain to
          // aUsePermissions alone.
          pd = new ProtectionDomain(cs, aUsePermissions, loader, null);
        }
        else
        {
          pd = new ProtectionDomain(cs, aUsePermissions);
        }
        PRProtectionDomainCache.put(loader, cs, pd);
      }
      else
      {
        // Else, use default mechanism
        Map loaderCache = null;
        // The outer map is weak on the class loader, so a loader's entries can go once the loader
        // is collected. pdcache is locked only to fetch or create the per-loader map. Lookups then
        // lock that map alone, so different loaders do not contend.
        synchronized(pdcache)
        {
          loaderCache = (Map)pdcache.get(loader);
          if(loaderCache == null)
          {
            loaderCache = new HashMap();
            pdcache.put(loader, loaderCache);
          }
        }

        // Key by the location string rather than the URL or CodeSource,
        // whose equals() may resolve host addresses or compare signers.
        String oKey = cs.getLocation().toString();
        synchronized(loaderCache)
        {
          pd = (ProtectionDomain)loaderCache.get(oKey);
          if (pd == null)
          {
            if (augmentPermissions)
            {
              pd = new ProtectionDomain(cs, aUsePermissions, loader, null);
            }
            else
            {
              pd = new ProtectionDomain(cs, aUsePermissions);
            }
            
            if(pd != null)
            {
              loaderCache.put(oKey, pd);
            }
          }
        }
      }

    }
    return pd;
  }
  
/**
 * Private helper method to check for existence of PRProtectionDomainCache.
 * @return true if exists, else returns false. 
 */
private boolean PRProtectionDomainClassExist() 
{
  try 
  {
    Class clazz = Class.forName("com.lanritec.belvarex.internal.util.PRProtectionDomainCache");
    return clazz != null;
  } 
  catch (ClassNotFoundException e) 
  {
    return false;
  }         
}

  public boolean isPackageSealed(String name, Manifest man)
  {
    // Manifest entries use '/' separated package paths
    String path = name.replace('.','/') + '/';
    String sealed = null;
    Attributes attr = null;
    // Get the attribute corresponding to this package if there is one, to decide that package's sealed status
    if ((attr = man.getAttributes(path)) != null)
    {
      sealed = attr.getValue(Attributes.Name.SEALED);
    }
    // If sealed value is not present in per-package attributes, check the manifest's main attributes.
    if(sealed == null && ((attr = man.getMainAttributes()) != null))
    {
      sealed = attr.getValue(Attributes.Name.SEALED);
    }
    // Only "true" in any letter case counts as sealed. A per-package Sealed value takes precedence
    // over the main one; for example, a package "false" overrides a main "true".
    return "true".equalsIgnoreCase(sealed);
  }

  public void setWebTempDir(String aFile)
  {
    // The first value set wins. Later calls, including those after a null was stored, change
    // nothing only once a value is present.
    if (mWebTempDir == null)
    {
      mWebTempDir = aFile;
    }
  }

  public String getWebTempDir()
  {
    return mWebTempDir;
  }

  private void addPermission(PermissionCollection pc, Permission p)
  {
    // Avoids adding entries the collection already implies, which keeps the printed permission
    // list short.
    if(!pc.implies(p))
    {
      pc.add(p);
    }
  }

  private final void getPathComponents(String path, ArrayList list)
  {
    String name;
    if (path != null)
    {
       // The string is split on the platform path separator. Empty segments, such as "a::b",
       // produce no entry. A null path adds nothing.
       StringTokenizer tok = new StringTokenizer(path, File.pathSeparator);
       while (tok.hasMoreTokens())
       {
          name = tok.nextToken();
          list.add(name);
       }
    }
  }

  private PermissionCollection mEnginePermissions;
  private PermissionCollection mAssembledRulePermissions, mAssembledRuleRestrictedPermissions;

  /***************************************************************************************************
  *  Method:       computeEnginePermissions
  *  Purpose:      Create permissions for the Pega engine code based on the reference protection domain
  **************************************************************************************************/
  public PermissionCollection computeEnginePermissions(ProtectionDomain aReferenceDomain, String aWebTempDir, URL aAddPolicy)
  {
    PermissionCollection permissionsEngine = null;

    // The security manager is captured when the singleton is built. Without one, this returns null
    // and grants nothing.
    if(mSecurityManager != null)
    {
      // The permissions are built once and then reused. On later calls the arguments are ignored
      // and the first result is returned.
      if(mEnginePermissions == null)
      {
        permissionsEngine = new Permissions();

        CodeSource cs = aReferenceDomain.getCodeSource();
        // augment the permissions for the Pega engine classes from the code source

        // 1. Collect permissions from the policy for the ProtectionDomain
        Policy securityPolicy = Policy.getPolicy();
        // These are the permissions the installed Policy grants to the reference domain. They are
        // merged below with the domain's own static permissions.
        PermissionCollection pcDomain = securityPolicy.getPermissions(aReferenceDomain);

        Set uniquePermissions = new HashSet();
        
        // allow loading native libraries
        uniquePermissions.add(new RuntimePermission("loadLibrary.*"));
        
        Permission p = null;
        Enumeration eitr = pcDomain.elements();
        while(eitr.hasMoreElements())
        {
            p = (Permission)eitr.nextElement();
            uniquePermissions.add(p);
        }

        // 2. Get permissions from static permission collection of ProtectionDomain
        PermissionCollection pcStatic = aReferenceDomain.getPermissions();
        eitr = pcStatic.elements();
        while(eitr.hasMoreElements())
        {
            p = (Permission)eitr.nextElement();
            uniquePermissions.add(p);
        }

        // 3. Ensure that ProtectionDomain has a way of reading system properties
        permissionsEngine.add(new PropertyPermission("*", "read"));

        // 4. Go through all the permissions and ensure that only permissions which are not already implied are added
        Iterator itr = uniquePermissions.iterator();
        Iterator inn;
        Permission p1;
        boolean add = true;
        // Keep a permission only if no other entry in the set implies it. For example,
        // FilePermission("/a/-","read") implies FilePermission("/a/b","read"), so the second one
        // is dropped. This is a pairwise scan, so it costs n squared implies() calls.
        while(itr.hasNext())
        {
            p = (Permission)itr.next();
            inn = uniquePermissions.iterator();
            while(inn.hasNext())
            {
                p1 = (Permission)inn.next();
                // Compare by identity so that a permission is not measured against itself. Without
                // this check, every permission would imply itself and nothing would be added.
                if (p1 == p)
                {
                    continue;
                }
                if (p1.implies(p))
                {
                    add = false;
                    break;
                }
            }
            if (add)
            {
                addPermission(permissionsEngine, p);
            }
            // Reset the flag for the next outer element. Otherwise one dropped permission would
            // suppress every permission after it.
            add = true;
        }

        // add code source permission with a directory spec
        String cspec = cs.getLocation().toString();
        cspec = getPathElement(cspec, "/", true);
        if (cspec != null)
        {
          addPermission(permissionsEngine, new FilePermission(cspec, "read"));
          // "-" makes the read grant recursive over everything below the directory. The previous
          // line covers the directory itself.
          addPermission(permissionsEngine, new FilePermission(cspec + File.separator + "-", "read"));
        }

        ArrayList list = new ArrayList();
        // add on class java.class.path property entries
        String path = System.getProperty("java.class.path");
        getPathComponents(path, list);

        // add on class boot path property entries
        path = System.getProperty("sun.boot.class.path");
        getPathComponents(path, list);
        
        // add on extension directory entries
        path = System.getProperty("java.ext.dirs");
        getPathComponents(path, list);
        
        //group classpath elements together and iterate. 
        Iterator itr1 = list.iterator();
        while(itr1.hasNext())
        {
          path = (String)itr1.next();
          addPermission(permissionsEngine, new FilePermission(path, "read"));
        }

        // add on WEB-INF/temp directory
        if (aWebTempDir != null)
        {
          // The recursive spec allows create and delete beneath the temp directory. The directory
          // itself gets only read and write.
          Permission webTempDirPermissions = new FilePermission(aWebTempDir + File.separator + "-", "read,write,delete");
          addPermission(permissionsEngine, webTempDirPermissions);
          webTempDirPermissions = new FilePermission(aWebTempDir, "read,write");
          addPermission(permissionsEngine, webTempDirPermissions);
        }

        // add on the security policy entries form the add policy url, if set
        if (aAddPolicy != null)
        {
            String theFile = aAddPolicy.toString();
            Map perms = null;

            try
            {
              // The stream is parsed with no keystore. On any failure the error is logged, and the
              // engine keeps the permissions gathered so far.
              perms = (new DefaultPolicyParser()).parse(aAddPolicy.openStream(), null);
            }
            catch (Exception e)
            {
              System.err.println("Problem parsing engine classes policy file: " + e);
            }
            if (perms != null)
            {
                // Only the "<<ENGINE CLASSES>>" entry of the parsed map applies to engine code.
                PermissionCollection pc = (PermissionCollection)perms.get("<<ENGINE CLASSES>>");
                if (pc != null)
                {
                    System.out.println("Augmenting engine classes with permissions from: " + theFile);

                    Enumeration   litr = pc.elements();
                    while(litr.hasMoreElements())
                    {
                        p = (Permission)litr.nextElement();
                        addPermission(permissionsEngine, p);
                    }
                }
            }
        }

        mEnginePermissions = permissionsEngine;

        System.out.println("Augmented permissions to be applied to Pega engine classes:\n" + permissionsEngine);
      }
      else
      {
        permissionsEngine = mEnginePermissions;
      }
    }
    return permissionsEngine;
  }

  /***************************************************************************************************
  *  Method:       computeAssembledRuleRestrictedPermissions
  **************************************************************************************************/
  public PermissionCollection computeAssembledRuleRestrictedPermissions(String[] aRuntimeArchiveLocations, List aFSAccessPoints, String aTempPath, URL aAddPolicy)
  {
      PermissionCollection permissions = null;

      if(mSecurityManager != null)
      {
          if(mAssembledRuleRestrictedPermissions == null)
          {
              // This draws solely on the policy file's "<<ALL RULES>>" entry. None of the static
              // temp, archive or path grants are included.
              permissions = new Permissions();

              loadPermissionsFromPolicyFile(aAddPolicy, permissions);
          }
          else
          {
              permissions = mAssembledRuleRestrictedPermissions;
          }
      }
      return permissions;
  }

  /***************************************************************************************************
  *  Method:       computeAssembledRulePermissions
  **************************************************************************************************/
  public PermissionCollection computeAssembledRulePermissions(String[] aRuntimeArchiveLocations, List aFSAccessPoints, String aTempPath, URL aAddPolicy)
  {
    PermissionCollection permissionsAssembledRules = null;

    if(mSecurityManager != null)
    {
      if(mAssembledRulePermissions == null)
      {
        permissionsAssembledRules = new Permissions();

        // set permissions that should be common for all assembled rule classes
        setStaticAssembledRulePermissions( aRuntimeArchiveLocations, aFSAccessPoints, aTempPath, permissionsAssembledRules, getWebTempDir() );

        loadPermissionsFromPolicyFile(aAddPolicy, permissionsAssembledRules);
        mAssembledRulePermissions = permissionsAssembledRules;

        System.out.println("Permissions to be applied to Pega assembled rule classes:\n" + permissionsAssembledRules);
      }
      else
      {
        permissionsAssembledRules = mAssembledRulePermissions;
      }
    }
    return permissionsAssembledRules;
  }

  private void setStaticAssembledRulePermissions(String[] aRuntimeArchiveLocations, List aFSAccessPoints, String aTempPath, PermissionCollection permissionsAssembledRules, String aWebTempDir)
  {
    // add WEB-INF temp directory permissions
    Permission webTempDirPermissions = new FilePermission(aWebTempDir + File.separator + "-", "read,write,delete");
    addPermission(permissionsAssembledRules, webTempDirPermissions);

    // add the standard Java temp directory permissions
    String javaIoTempDir = System.getProperty("java.io.tmpdir");
    if (javaIoTempDir != null)
    {
      Permission javaTempDirPermissions = new FilePermission(javaIoTempDir + File.separator + "-", "read,write,delete");
      addPermission(permissionsAssembledRules, javaTempDirPermissions);
    }

    // add the temp path permissions
    Permission tempDirPermissions = new FilePermission(aTempPath + File.separator + "-", "read,write,delete");
    addPermission(permissionsAssembledRules, tempDirPermissions);

    // add the engine deployment directory permissions
    String[] sRuntimeLocations = aRuntimeArchiveLocations;
    if (sRuntimeLocations != null)
    {
       for (int i = 0; i < sRuntimeLocations.length; i++)
       {
          // This appends a separator in place, which changes the caller's array. "-" is then
          // appended directly to form the recursive spec.
          if (!sRuntimeLocations[i].endsWith(File.separator))
            sRuntimeLocations[i] = sRuntimeLocations[i] + File.separator;
          addPermission(permissionsAssembledRules, new FilePermission(sRuntimeLocations[i], "read"));
          addPermission(permissionsAssembledRules, new FilePermission(sRuntimeLocations[i] + "-", "read"));
       }
    }

    // add the file system access point permissions
    List lstRealPathsRequired = aFSAccessPoints;
    // aFSAccessPoints must not be null, because its size is read without a check.
    for (int i = 0; i < lstRealPathsRequired.size(); i++)
    {
       String sJustDir = (String)lstRealPathsRequired.get(i);
       if (sJustDir.endsWith(File.separator))
         sJustDir = sJustDir.substring(0, sJustDir.length() - 1);   // strip off last char since it's a path separator
       String sSubDirs = sJustDir + File.separator + "-";

       FilePermission fpathPermissions = new FilePermission(sJustDir, "read");
       addPermission(permissionsAssembledRules, fpathPermissions);

       fpathPermissions = new FilePermission(sSubDirs, "read,write,delete");
       addPermission(permissionsAssembledRules, fpathPermissions);
    }

    // add permission to read all properties
    PropertyPermission supportedProperties = new PropertyPermission("*", "read");
    addPermission(permissionsAssembledRules, supportedProperties);

    // add java.home read permission
    String path = System.getProperty("java.home");
    // If java.home is unset, this still builds a spec starting with "null".
    addPermission(permissionsAssembledRules, new FilePermission(path + File.separator+"-", "read"));

    ArrayList list = new ArrayList();
    // add on class java.class.path property entries
    path = System.getProperty("java.class.path");
    getPathComponents(path, list);

    // add on class boot path property entries
    path = System.getProperty("sun.boot.class.path");
    getPathComponents(path, list);
    
    // add on extension directory entries
    path = System.getProperty("java.ext.dirs");
    getPathComponents(path, list);
    
    Iterator itr1 = list.iterator();
    while(itr1.hasNext())
    {
      path = (String)itr1.next();
      addPermission(permissionsAssembledRules, new FilePermission(path, "read"));
    }
  }

  public URL findEnginePolicy()
  {
     URL enginePolicy = null;
     String location = null;

     // 1st, try via jndi, fail fast if it's found to be the WebSphere reserved /dev/null name
     try
     {
       // The policy URL is looked up in this order: JNDI, then the system property, then
       // "<user>-prenginesecurity.policy", then "<host>-prenginesecurity.policy", then
       // "prenginesecurity.policy" from the web app loader. The first hit wins.
       Context localContext = new InitialContext();
       Object theResource = localContext.lookup("java:comp/env/url/PegaEnginePolicy");
       if (theResource instanceof URL)
       {
         enginePolicy = (URL)theResource;
         String path = enginePolicy.getPath();
         if (!path.endsWith("/nul") && !path.equals("/dev/null"))
         {
           // okay for our purposes
         }
         else
         {
           // fail fast :-)
           enginePolicy = null;
         }
       }
      }
      catch (NamingException e)
      {
        // do nothing and move on to the next case
      }

      if (enginePolicy == null)
      {
         // 2nd, try via system property, fail fast if it's found to be the WebSphere reserved /dev/null name
         String sysPropValue = System.getProperty("com.lanritec.belvarex.engine.policy.url");
         if (sysPropValue != null)
         {
           sysPropValue = sysPropValue.trim();
           if ("file:///".equalsIgnoreCase(sysPropValue) ||
               sysPropValue.endsWith("/nul") || sysPropValue.equals("/dev/null"))
           {
              sysPropValue = null;
           }
         }
         location = sysPropValue;
         if (location != null && location.length() > 0)
         {
           try
           {
             // A malformed URL is only logged, and the later fallbacks still run.
             enginePolicy = new URL(location);
           }
           catch (MalformedURLException e)
           {
              // Log the problem and move on without any policy file
              System.err.println("Invalid bootstrap property URL \"" + location +
                                  "\": " + e.getLocalizedMessage());
           }
         }
      }
      if (enginePolicy == null)
      {
         // 3rd, try by user name
         location = "/" + System.getProperty("user.name") + "-prenginesecurity.policy";
         enginePolicy = PRBootstrapUtil.getResourceFromWebAppLoader(location);

         if (enginePolicy == null)
         {
             // 4th, try with local host name
            try
            {
               location = "/" + InetAddress.getLocalHost().getHostName() + "-prenginesecurity.policy";
               enginePolicy = PRBootstrapUtil.getResourceFromWebAppLoader(location);
            }
            catch (UnknownHostException e)
            {
               // host name not available; fall through to the default
            }
         }
         if (enginePolicy == null)
         {
            // Use default policy name to be loaded from WEB-INF
            location = "/prenginesecurity.policy";
            enginePolicy = PRBootstrapUtil.getResourceFromWebAppLoader(location);
         }
      }

      return enginePolicy;
    }

    /**
     * This does nothing without a security manager or a URL. Only the "<<ALL RULES>>" entry is
     * copied into the given collection.
     */
    public void loadPermissionsFromPolicyFile(URL aAddPolicy, PermissionCollection permissionsAssembledRules)
    {
      if(mSecurityManager == null)
      {
          return;
      }
      // add on the security policy entries from the add policy url, if set
      if (aAddPolicy != null)
      {
        String theFile = aAddPolicy.toString();

        Map perms = null;

        try
        {
          perms = (new DefaultPolicyParser()).parse(aAddPolicy.openStream(), null);
        }
        catch (Exception e)
        {
          // A parse failure is logged, and the collection is left unchanged.
          System.err.println("Problem parsing assembled rule policy file: " + e);
        }
        if (perms != null)
        {
          PermissionCollection pc = (PermissionCollection)perms.get("<<ALL RULES>>");
          if (pc != null)
          {
            System.out.println("Augmenting assembled rule classes with permissions from: " + theFile);
            Enumeration   litr = pc.elements();
            while(litr.hasMoreElements())
            {
              Permission p = (Permission)litr.nextElement();
              addPermission(permissionsAssembledRules, p);
            }
          }
        }
      }
    }

    /**
      * @desc decodes the file spec and returns its normalized path, or null if empty.
      */
     private String normalizeFileSpec(String aFileSpec)
     {
         String normalizedSpec = null;

         if ( aFileSpec != null && aFileSpec.length() != 0)
         {
             // decode turns each %XY into a byte
             final String decodedPath = decode(aFileSpec, "utf-8");

             normalizedSpec = normalizeFile(new File(decodedPath));
         }

         return normalizedSpec;
     }

     /**
      * @desc returns the canonical path of the file, the absolute path on a security
      * exception, or null on an I/O error.
      */
     private String normalizeFile(File aHandle)
     {
         try
         {
             // The canonical form resolves ".." and links, so that FilePermission specs match the
             // real paths that are checked later.
             return aHandle.getCanonicalPath();
         }
         catch (SecurityException ex)
         {
            final String absPath = aHandle.getAbsolutePath();
            System.err.println("Security exception normalizing filespec (" + absPath + "), " + ex.getMessage());

            return absPath;
         }
         catch (IOException ioe)
         {
         }

         return null;
     }

    // Decodes '+' and %XY escapes of a URL-encoded path
    private String decode(String aValue, String aEncoding)
    {
       StringBuilder result = new StringBuilder();
       // '+' is replaced before the escapes are decoded, so an encoded "%2B" still comes out as
       // '+'.
       String value = aValue.replace('+', ' ');
       byte bytes[] = new byte[1];
       int start = 0;

       // Each pass copies the text before a '%' and then decodes the two hex digits after it, so
       // start advances 3 characters past the '%'. For example, "a%20b" gives "a b".
       for (int i; (i = value.indexOf('%', start)) >= 0; start += 3)
       {
              result.append(value.substring(start, i));

              start = i;

              String encPart = value.substring(start + 1, start + 3);
              try
              {
                 bytes[0] = (byte) Integer.parseInt(encPart, 16);
              }
              catch (NumberFormatException nfe)
              {
                 // Non-hex digits decode as byte 0 rather than failing.
                 bytes[0] = 0;
              }
              try
              {
                 // Each escape is decoded as a single byte on its own.
                 result.append(new String(bytes, 0, 1, aEncoding));
             }
              catch (UnsupportedEncodingException uee)
             {
                 // If the encoding is unknown, the two hex digits are kept in place of the decoded
                 // character.
                 result.append(encPart);
             }
       }
       // This appends any text after the last escape.
       if (start < value.length())
              result.append(value.substring(start));

       return result.toString();
    }


  /**
   * @desc returns the normalized file path named by the spec (its directory when aDirOnly is set).
   *
   * Jar URL's are of the form:
   *             <Protocol>:<filename>!<path-portion>
   *
   * e.g.,:
   *    jar:file:///home/localhost/myjar.jar!/belvarex/testpkg/config
   */
  private String getPathElement(String aSpec, String aResource, boolean aDirOnly)
  {
      if (aSpec == null)
      {
          return null;
      }

      int pos = -1;
      int beg = -1;
      String stripPrefix = "";

      // Backslashes become '/' so that Windows-style specs are searched the same way as URLs.
      aSpec = aSpec.replace('\\', '/');

      if (aSpec.startsWith("jar:") || aSpec.startsWith("wsjar:") )
      {
          // Use only the part before the '!'
          stripPrefix = "file:";
          // Without aDirOnly, the path ends at '!', which names the archive file itself.
          pos = aSpec.indexOf('!');
          if (pos < 0)
          {
              return null;
          }
          else
          if (aDirOnly)
          {
              pos = aSpec.lastIndexOf('/', pos);
              if (pos < 0)
                  return null;
          }
      }
      else if (aSpec.startsWith("zip:") || aSpec.startsWith("code-source:") )
      {
          // system property class loader for IBM JRE
          // form: zip:/bla/noodle/foo.jar!/blabby/blacky.class
          pos = aSpec.indexOf(':');
          // The scheme itself, such as "zip:", is what gets stripped, so "zip:/a/b.jar!/c" yields
          // "/a" when aDirOnly is set.
          stripPrefix = aSpec.substring(0, pos + 1);
          pos = aSpec.indexOf('!');
          if (pos < 0)
          {
              return null;
          }
          else
          if (aDirOnly)
          {
              pos = aSpec.lastIndexOf('/', pos);
              if (pos < 0)
                  return null;
          }
      }
      else if (aSpec.startsWith("file:"))
      {
          stripPrefix = "file:";
          // For file: specs, the cut is at the last occurrence of aResource.
          pos = aSpec.lastIndexOf(aResource);
          if (pos < 0)
          {
              return null;
          }
      }
      else if (aSpec.startsWith("classloader:"))
      {
        // don't know what to do with this yet
        return null;
      }
      else
      {
          return null;
      }

      if( stripPrefix.length() > 0)
      {
          beg = aSpec.indexOf(stripPrefix);
          // The prefix must come before the cut point. Otherwise no usable path lies between them.
          if (beg < 0 || beg >= pos)
              return null;
          beg += stripPrefix.length();
      }

      final String tempPath = normalizeFileSpec(aSpec.substring(beg,pos));

      return tempPath;
  }
}
