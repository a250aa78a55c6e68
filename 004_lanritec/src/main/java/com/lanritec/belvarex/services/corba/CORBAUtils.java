package com.lanritec.belvarex.services.corba;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRCodeConstants;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PRServiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CORBAUtils
{
  // Module version identifier (constant definitions)
  public static final String COPYRIGHT = "Copyright (c) 2007  Example Systems Inc.";
  public static final String VERSION =
    ModuleVersion.register("$Id: CORBAUtils.java,v 1.1 2007/01/09 18:23:13 devuser Exp $");
  static Class corbaUtilsClass;
  // Initialize an instance of the LogHelper class for this class
  private static final LogHelper oLog =
    new LogHelper(corbaUtilsClass==null?(corbaUtilsClass=classForName("com.lanritec.belvarex.services.corba.CORBAUtils")):corbaUtilsClass);
  private static final PRCompiler gCompiler =
    ((PRNodeImpl)PREnvironment.getNodeContainer()).getCompiler();
  private static String gEnginePath = InitialConfiguration.findPathElement("com/lanritec/belvarex/engine/context/InitialConfiguration.class");

  /**
    * Creates an IDL Definition for all active services of the specified type
    * in the specified package
    * @param aThread The current PR thread object
    * @param aPackage The package key
    * @return The IDL definition as a string
    */
  public static String createPackageIDL( PRThreadImpl aThread,
                                         String aPackage)
  {
    ClipboardPage primPage = aThread.getPrimaryPage();
    if (primPage == null)
    {
      primPage = aThread.createPage("Data-Admin-ServicePackage",
                                    "deployServices");
    }

    Map classMap = ServiceHelper.getServiceClasses(aThread,
                                                   "CORBA",
                                                   aPackage);
    // A null or empty class map stops generation before any file is written; the status is put on
    // the primary page, and the message text is returned in place of IDL.
    if ((classMap == null)||
        (classMap.size() == 0))
    {
      String statusMessage =
        "No service records found for " + aPackage;
      primPage.putString("pyStatusValue",
                         "Fail");
      primPage.putString("pyStatusMessage",
                         statusMessage);
      return statusMessage;
    }

    StringBuffer buf = new StringBuffer();
    appendIDLModuleHeader(buf,
                          aPackage);

    // Pass one over every method gathers the set of array base types, so each sequence typedef is
    // emitted once and before any interface uses it, since IDL needs names declared before use.
    Set typeSet = new HashSet();
    Iterator classIter = classMap.keySet().iterator();
    while (classIter.hasNext())
    {
      String theClass = (String)classIter.next();
      List methodList = (List)classMap.get(theClass);
      int methodCount = methodList.size();
      for (int i=0 ; i<methodCount ; ++i)
      {
        ClipboardPage methodPage = (ClipboardPage)methodList.get(i);
        getSequenceTypeDefs(typeSet,
                            methodPage);
      }
    }

    appendIDLSequenceTypeDefs(buf,
                              typeSet);

    // Pass two writes one interface per service class; it starts a fresh iterator over the same
    // key set so the class order matches pass one.
    classIter = classMap.keySet().iterator();
    while (classIter.hasNext())
    {
      String theClass = (String)classIter.next();
      appendIDLInterfaceHeader(buf,
                               theClass);

      List methodList = (List)classMap.get(theClass);
      int methodCount = methodList.size();
      for (int i=0 ; i<methodCount ; ++i)
      {
        ClipboardPage methodPage = (ClipboardPage)methodList.get(i);

        PRServiceUtils.appendAuditData(buf,
                                       methodPage);

        appendIDLOperation(buf,
                           methodPage);
      }

      appendIDLInterfaceFooter(buf);
    }

    appendIDLModuleFooter(buf);

    // Write the IDL file to the service export directory
    String idlFile = buf.toString();
    char sep = File.separatorChar;

    StaticContentUtils SCUtils = StaticContentUtilsImpl.getInstance();
    String exportSubDir = "idl";
    String exportDirFullPath =
      new StringBuffer().append(SCUtils.getServiceExportRoot()).append(exportSubDir).toString();
    PRFile prExportDir = new PRFile(exportDirFullPath);
    if (!prExportDir.exists())
    {
      // A failed mkdirs returns the status message and writes no IDL file.
      if (!prExportDir.mkdirs())
      {
        String statusMessage =
          "Couldn't create Portlet export directory: " + exportDirFullPath;
        primPage.putString("pyStatusValue",
                           "Fail");
        primPage.putString("pyStatusMessage",
                           statusMessage);
        return statusMessage;
      }
    }

    // A failed file write logs a warning, sets a Fail status, and returns the status message.
    if (!PRServiceUtils.createPRFile(prExportDir,
                                     aPackage + ".idl",
                                     idlFile,
                                     "<JAVA>"))
    {
      String statusMessage =
        "Couldn't create file: " + exportDirFullPath +
        sep + aPackage + ".idl";
      primPage.putString("pyStatusValue",
                         "Fail");
      primPage.putString("pyStatusMessage",
                         statusMessage);
      oLog.warn(statusMessage);
      return statusMessage;
    }

    // Package URL points at the root of the URI space plus the export subdirectory
    ClipboardPage reqPage = aThread.getPage("pxRequestor");
    // With no requestor page the URI starts empty, so the result is a relative path such as
    // "/idl/MyPkg.idl".
    String theUri = "";
    if (reqPage != null)
    {
      theUri = reqPage.getString("pxReqExportURI");
    }
    else
    {
      oLog.warn("Could not find requestor context URI property, requestor page = null");
    }

    theUri = theUri + "/" + exportSubDir + "/" + aPackage + ".idl";

    oLog.debug("Created " + aPackage + ".idl " +
               "at directory [" + exportDirFullPath + "] " +
               "which is at URL [" + theUri + "]");

    primPage.putString("pyStatusValue",
                       "Good");
    primPage.putString("pyStatusMessage",
                       theUri);

    return idlFile;
  }

  /**
    * Creates an IDL Definition for the specified class and set of methods.
    * @param aPackage The package key
    * @param aClass The class key
    * @param aMethodList The list of service method clipboard pages
    * @return The complete IDL definition, as a string
    */
  public static String createComponentIDL( String aPackage,
                                           String aClass,
                                           List aMethodList )
  {
    StringBuffer buf = new StringBuffer();
    appendIDLModuleHeader(buf,
                          aPackage);

    Set typeSet = new HashSet();
    int methodCount = aMethodList.size();
    for (int i=0 ; i<methodCount ; ++i)
    {
      ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
      getSequenceTypeDefs(typeSet,
                          methodPage);
    }

    appendIDLSequenceTypeDefs(buf,
                              typeSet);

    appendIDLInterfaceHeader(buf,
                             aClass);

    for (int i=0 ; i<methodCount ; ++i)
    {
      ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);

      PRServiceUtils.appendAuditData(buf,
                                     methodPage);

      appendIDLOperation(buf,
                         methodPage);
    }

    appendIDLInterfaceFooter(buf);
    appendIDLModuleFooter(buf);

    return buf.toString();
  }

  /**
    * Append the module header info to the specified buffer
    * @param aBuf The buffer to append IDL to
    * @param aPackage The package key
    */
  private static void appendIDLModuleHeader( StringBuffer aBuf,
                                             String aPackage )
  {
    Date theDate = new Date();
    aBuf.append(PRCodeConstants.sCopyright.toString());
    aBuf.append( "/*\n" );
    aBuf.append( " * IDL source file generated by BelvaRex Process Commander - Example Systems, Inc.\n" );
    aBuf.append( " * Date Created: " + theDate.toString() + "\n" );
    aBuf.append( " */\n" );
    aBuf.append( "module " + aPackage + "\n" );
    aBuf.append( "{\n" );
  }

  /**
    * Append the module footer info to the specified buffer
    * @param aBuf The buffer to append IDL to
    */
  private static void appendIDLModuleFooter( StringBuffer aBuf )
  {
    aBuf.append( "};\n" );
  }

  /**
    * Append the sequence type definitions to the specified buffer
    * @param aBuf The buffer to append IDL to
    * @param aTypeSet The set of Java base types used by sequence type definitions
    */
  private static void appendIDLSequenceTypeDefs( StringBuffer aBuf,
                                                 Set aTypeSet )
  {
    Iterator typeIter = aTypeSet.iterator();
    while (typeIter.hasNext())
    {
      String baseType = (String)typeIter.next();
      aBuf.append("  typedef sequence<" + getIDLType(baseType) +
                  "> " + getSequenceType(baseType)+";\n");
    }
  }

  /**
    * Append the interface header info to the specified buffer
    * @param aBuf The buffer to append IDL to
    * @param aClass The class key
    */
  private static void appendIDLInterfaceHeader( StringBuffer aBuf,
                                                String aClass )
  {
    aBuf.append("  interface " + aClass + "\n");
    aBuf.append("  {\n");
    aBuf.append("    exception "+aClass+"Exception\n");
    aBuf.append("    {\n");
    aBuf.append("      string message;\n");
    aBuf.append("    };\n");
  }

  /**
    * Append the interface footer info to the specified buffer
    * @param aBuf The buffer to append IDL to
    */
  private static void appendIDLInterfaceFooter( StringBuffer aBuf )
  {
    aBuf.append("  };\n");
    aBuf.append("\n");
  }

  /**
    * Append the specified method info to the specified buffer
    * @param aBuf The buffer to append IDL to
    * @param aMethodPage The service instance clipboard page
    */
  private static void appendIDLOperation( StringBuffer aBuf,
                                          ClipboardPage aMethodPage )
  {
    String className = aMethodPage.getString("pyCusClass");
    String methodName = aMethodPage.getString("pyCusMethod");
    String returnsFrom = aMethodPage.getString("pyReturnsFrom");
    String returnType = aMethodPage.getString("pyReturnsType");

    aBuf.append("    ");
    // An empty pyReturnsFrom means the operation returns void, whatever pyReturnsType holds.
    if (returnsFrom.length() > 0)
    {
      // An array return type uses the typedef name from getSequenceType; for example "int[]"
      // becomes LongSeq.
      if (returnType.endsWith("[]"))
      {
        aBuf.append(getSequenceType(returnType.substring(0, returnType.length()-2)));
      }
      else
      {
        aBuf.append(getIDLType(returnType));
      }
    }
    else
    {
      aBuf.append("void");
    }
    aBuf.append(" " + methodName + "(");

    ClipboardProperty params = aMethodPage.getProperty("pyParameters");
    int paramCount = params.size();
    // Clipboard page lists are 1-based, so the index runs from 1 to size inclusive.
    for (int i=1 ; i<=paramCount ; ++i)
    {
      ClipboardPage paramPage = params.getPageValue(i);
      String paramName = paramPage.getString("pyParameterName");
      String paramType = paramPage.getString("pyDataType");
      String paramIO = paramPage.getString("pyParameterIO");

      // A blank first parameter entry means there are no parameters
      if ((i==1) && (paramType.length() == 0))
      {
        break;
      }

      // Commas are keyed on i > 1, which is correct because a blank first entry breaks out before
      // anything is written.
      if (i > 1)
      {
        aBuf.append(", ");
      }

      // Any pyParameterIO value other than "i" or "o", including "io" and blank, gives inout.
      if (paramIO.equalsIgnoreCase("i"))
      {
        aBuf.append("in ");
      }
      else if (paramIO.equalsIgnoreCase("o"))
      {
        aBuf.append("out ");
      }
      else
      {
        aBuf.append("inout ");
      }

      if (paramType.endsWith("[]"))
      {
        aBuf.append(getSequenceType(paramType.substring(0, paramType.length()-2)));
      }
      else
      {
        aBuf.append(getIDLType(paramType));
      }
      aBuf.append(" " + paramName);
    }

    aBuf.append(")\n");
    aBuf.append("      raises ("+className+"Exception);\n");
  }

  /**
    * Generates and compiles the CORBA implementation for the specified
    * service class when needed, then registers it.
    * @param aThread The current PR thread object
    * @param aServiceKey The service class instance key
    * @param aUserName The user name
    * @param aPassword The password
    * @param aJNDIName JNDI name
    * @param aRemoteHost - Remote logger host
    * @param aRemotePort - Remote logger port
    * @return The result of registering the implementation object, or null on failure
    */
  public static String activateCORBAObject( PRThreadImpl aThread,
                                            String aServiceKey,
                                            String aUserName,
                                            String aPassword,
                                            String aJNDIName,
                                            String aRemoteHost,
                                            String aRemotePort )
  {
    // The key is split at its last dot; for example "a.b.Svc" gives package "a.b" and class "Svc";
    // a key with no dot is rejected.
    int pos = aServiceKey.lastIndexOf('.');
    if (pos < 0)
    {
      oLog.error("Invalid service key: " + aServiceKey);
      return null;
    }

    String packageName = aServiceKey.substring( 0, pos );
    String className = aServiceKey.substring( pos+1 );

    List methodList =
      ServiceHelper.getServiceMethods(aThread,
                                      "CORBA",
                                      packageName,
                                      className);
    if ((methodList == null)||
        (methodList.size() == 0))
    {
      oLog.error("No service records found for " + packageName + '.' + className);
      return null;
    }

    // The package directory is under the source directory. The package name corresponds to a directory name.
    char sep = File.separatorChar;
    // A null source path becomes empty, so the package directory ends up as separator plus package
    // name.
    String javaDir = gCompiler.getSourcePath();
    if(javaDir == null)
      javaDir = "";
    // The package name is used unchanged as one directory name, and dots are not turned into
    // separators.
    String packageDir = javaDir + sep + packageName;

    // Only regenerate the Java sources if the existing IDL file is out of date.
    if (PRFileNeedsUpdate(packageDir,
                          className + ".idl",
                          methodList))
    {
      String idlFileName = packageDir + sep + className + ".idl";
      String idlFileData = createComponentIDL(packageName,
                                              className,
                                              methodList);
      if (!PRServiceUtils.createPRFile(packageDir,
                                       className + ".idl",
                                       idlFileData,
                                       "<JAVA>"))
      {
        String statusMessage =
          "Couldn't create file: " + idlFileName;
        oLog.error(statusMessage);
        return null;
      }

      // Try to get the idlj directory from the configuration, then
      // relative to Java Home.
      File idljFile = null;
      String idljPath = Settings.getSetting("initServices/idljPath", "");
      // This compares references, not contents, so an empty string that is not the same instance
      // as the "" default still counts as a value here, and " /idlj" style paths can result; the
      // existence check at line 472 then sends it to the java.home fallback.
      if ("" != idljPath)
        {
          // Found a value for the IDLJ path, but the value
          // is probably only the directory path, so we still need
          // to add the file name.
          idljPath = idljPath + sep + "idlj";

          if (! gCompiler.getUnixOsFlag())
            {
              idljPath = idljPath + ".exe";
            }
          idljFile = new File(idljPath);
        }

      // The fallback looks in java.home/../bin, the JDK bin directory when java.home points at a
      // JRE inside a JDK.
      if ( (null == idljFile) || (! idljFile.exists()))
        {
          // Couldn't find the IDLJ file in the configuration, so
          // try to find the file relative to the Java Home.
          idljPath =
            System.getProperty("java.home") + sep + ".." + sep + "bin";

          idljPath = idljPath + sep + "idlj";

          if (!gCompiler.getUnixOsFlag())
            {
              idljPath = idljPath + ".exe";
            }
          idljFile = new File(idljPath);
        }

      // If the fallback path does not exist either, activation stops here and returns null.
      if (! idljFile.exists())
        {
          oLog.error("Couldn't locate IDL compiler: " + idljPath);
          return null;
        }

      // Compile the IDL into the Java classes
      String idljCmd[] = null;
      // Release 1.3 gets 5 slots and later versions 6; the extra slot holds "-oldImplBase", and
      // the slot count is what line 511 tests, so the two checks must stay in step.
      if ( System.getProperty("java.version").startsWith("1.3") )
        {
          idljCmd = new String[5];
        }
      else
        {
          idljCmd = new String[6];
        }

      int idx = 0;
      // Paths that contain a space are wrapped in double quotes before being handed to the process
      // launcher, and the same rule is applied to every path argument below.
      if (idljPath.indexOf(' ') != -1)
        idljCmd[idx++] = '"' + idljPath + '"';
      else
        idljCmd[idx++] = idljPath;

      // With 6 slots the order is: compiler, -oldImplBase, -fall, -td, target directory, IDL file;
      // with 5 slots the same order is used without -oldImplBase, so every slot is filled exactly
      // once.
      if ( idljCmd.length == 6 )
        idljCmd[idx++] = "-oldImplBase";

      idljCmd[idx++] = "-fall";
      // Target directory for the generated Java sources
      idljCmd[idx++] = "-td";
      String javaDirAbsPath = FileStorageManager.getRealPathForFile(javaDir);
      if (javaDirAbsPath.indexOf(' ') != -1)
        idljCmd[idx++] = '"' + javaDirAbsPath + '"';
      else
        idljCmd[idx++] = javaDirAbsPath;

      // Absolute path to the IDL file
      String idlFileAbsPath = FileStorageManager.getRealPathForFile(idlFileName);
      if (idlFileAbsPath.indexOf(' ') != -1)
        idljCmd[idx++] = '"' + idlFileAbsPath + '"';
      else
        idljCmd[idx++] = idlFileAbsPath;

      // This relative name is what is handed to compileJava, while idlj gets the real absolute log
      // path.
      String logFileName =
        packageName + sep + className + ".log";
      String logFilePath = packageDir + sep + className + ".log";
      String realLogFilePath = FileStorageManager.getRealPathForFile(logFilePath);
      StringBuffer logBuf = new StringBuffer();
      if (!PRServiceUtils.invokeProcess(idljCmd,
                                        realLogFilePath,
                                        logBuf))
      {
        oLog.error("Couldn't compile IDL file: " + logBuf);
        return null;
      }

      String implFileName =
        packageDir + sep + className + "Impl.java";
      String implFileData = createComponentImpl(packageName,
                                                className,
                                                methodList);
      if (!PRServiceUtils.createPRFile(packageDir,
                                       className + "Impl.java",
                                       implFileData,
                                       "<JAVA>"))
      {
        oLog.error("Couldn't create file: " + implFileName);
        return null;
      }

      List javaFileList = new ArrayList();

      // Add all the java files to the compile list including the new implementation file itself
      PRFile packageRoot = new PRFile(packageDir);
      // idlj with -fall writes its sources under the package subdirectories, so one level of
      // subdirectories is scanned along with the package directory itself; deeper levels are not
      // scanned.
      PRFile[] fileList = packageRoot.listFiles();
      for (int i=0; i<fileList.length; ++i)
      {
        // The Java code is in subdirectories
        if (fileList[i].isDirectory() == true)
        {
          PRFile[] childFileList = fileList[i].listFiles();
          for (int j=0; j<childFileList.length; ++j)
          {
            if (childFileList[j].getName().endsWith(".java"))
            {
              String tPath = childFileList[j].getAbsolutePath();
              javaFileList.add(tPath);
            }
          }
        }
        // Check for any java files in the package directory itself just in case
        else
        {
          if (fileList[i].getName().endsWith(".java"))
          {
            String tPath = fileList[i].getAbsolutePath();
              javaFileList.add(tPath);
          }
        }
      }
      int javaFileCount = javaFileList.size();
      String[] javaFiles = new String[javaFileCount];
      for (int i=0; i<javaFileCount; ++i)
      {
        javaFiles[i] = (String)javaFileList.get(i);
      }

      // The compiler is copied so that setting the source paths and compile paths here does not
      // change the node-wide shared compiler.
      PRCompiler compilerCopy = gCompiler.copy();
      compilerCopy.setSourcePath(javaDir);
      compilerCopy.setCompileDir(javaDir);

      // Add the source directory and the engine path to the compile paths
      compilerCopy.addDefaultPaths(javaDir);
      compilerCopy.addDefaultPaths(gEnginePath);

      compilerCopy.setVerboseDiag(oLog.isInfoEnabled());
      // The buffer is cleared so that a compile failure reports only javac output and not idlj
      // output.
      logBuf.setLength(0);
      if (!PRServiceUtils.compileJava(compilerCopy,
                                      javaFiles,
                                      logFileName,
                                      logBuf))
      {
        oLog.error("Couldn't compile CORBA source files: " + logBuf);
        return null;
      }
    }

    // Register the server implementation class
    String implClass = packageName + "." + className + "Impl";
    return CORBAService.registerObject(implClass,
                                       aUserName,
                                       aPassword,
                                       aJNDIName,
                                       aRemoteHost,
                                       aRemotePort);
  }

  private static String createComponentImpl( String aPackage,
                                             String aClass,
                                             List aMethodList )
  {
    StringBuffer buf = new StringBuffer();
    appendImplClassHeader(buf,
                          aPackage,
                          aClass);

    // Append the component methods
    int methodCount = aMethodList.size();
    for (int i=0 ; i<methodCount ; ++i)
    {
      ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);
      appendImplClassMethod(buf,
                            methodPage);
    }

    PRServiceUtils.appendJavaClassFooter(buf);
    return buf.toString();
  }

  /**
    * Append the class header info to the specified buffer
    * @param aBuf The buffer to append the Java class data to
    * @param aPackage The package key
    * @param aClass The class key
    */
  private static void appendImplClassHeader( StringBuffer aBuf,
                                             String aPackage,
                                             String aClass )
  {
    Date theDate = new Date();
    aBuf.append(PRCodeConstants.sCopyright.toString());
    aBuf.append( "/**\n" );
    aBuf.append( "  * Java source file generated by BelvaRex Process Commander - Example Systems, Inc.\n" );
    aBuf.append( "  * Date Created: " + theDate.toString() + "\n" );
    aBuf.append( "  */\n\n" );

    aBuf.append("package " + aPackage + ";\n\n");
    // Import the package exception class so that we can reference it w/o the package prefix
    aBuf.append("import " + aPackage + "." + aClass + "Package." + aClass + "Exception;\n");
    aBuf.append("import com.lanritec.belvarex.priv.LogHelper;\n");
    aBuf.append("import com.lanritec.belvarex.services.ServiceAPI;\n\n");

    aBuf.append("public class " + aClass + "Impl extends ");
    // Inherits from _<class>ImplBase
    aBuf.append("_" + aClass + "ImplBase\n");
    aBuf.append("{\n");
    // The generated servant keeps the requestor id between calls so that one server-side requestor
    // is reused, and close releases it; its methods are synchronized because these fields are
    // shared.
    aBuf.append("\tprivate org.omg.CORBA.ORB mOrb = null;\n");
    aBuf.append("\tprivate String mReqID = null;\n");
    aBuf.append("\tprivate String mUserName = null;\n");
    aBuf.append("\tprivate String mPassword = null;\n\n");

    aBuf.append("\tprivate String mRemoteHost = null;\n");
    aBuf.append("\tprivate String mRemotePort = null;\n\n");

    aBuf.append("\tpublic " + aClass + "Impl(org.omg.CORBA.ORB aORB)\n");
    aBuf.append("\t{\n");
    aBuf.append("\t\tmOrb = aORB;\n");
    aBuf.append("\t}\n\n");

    aBuf.append("\tpublic synchronized void setAuthentication(String aUserName, String aPassword)\n");
    aBuf.append("\t{\n");
    aBuf.append("\t\tmUserName = aUserName;\n");
    aBuf.append("\t\tmPassword = aPassword;\n");
    aBuf.append("\t}\n\n");

    aBuf.append("\tpublic synchronized void setLogging(String aRemoteHost, String aRemotePort)\n");
    aBuf.append("\t{\n");
    aBuf.append("\t\tmRemoteHost = aRemoteHost;\n");
    aBuf.append("\t\tmRemotePort = aRemotePort;\n");
    aBuf.append("\t}\n\n");

    aBuf.append("\tpublic synchronized void close()\n");
    aBuf.append("\t{\n");
    aBuf.append("\t\t// Close the connection, if neccessary\n");
    aBuf.append("\t\tif (mReqID != null)\n");
    aBuf.append("\t\t{\n");
    aBuf.append("\t\t\tServiceAPI svc = new ServiceAPI();\n");
    aBuf.append("\t\t\tsvc.setRequestorId(mReqID);\n");
    aBuf.append("\t\t\tsvc.closeRequestor();\n");
    aBuf.append("\t\t}\n");
    aBuf.append("\t}\n\n");
  }

  /**
    * Create a method that implements a CORBA server method
    * @param aBuf The buffer to append the Java class data to
    * @param aMethodPage The Rule page object for this method
    */
  private static void appendImplClassMethod( StringBuffer aBuf,
                                             ClipboardPage aMethodPage )
  {
    String packageName = aMethodPage.getString("pyCusPackage");
    String className = aMethodPage.getString("pyCusClass");
    String methodName = aMethodPage.getString("pyCusMethod");

    String returnsFrom = aMethodPage.getString("pyReturnsFrom");
    String returnType = aMethodPage.getString("pyReturnsType");

    // Special handling for return types
    boolean hasReturnValue = false;
    boolean returnTypeIsArray = false;
    boolean hasInputParams = false;
    boolean hasOutputParams = false;
    // The count starts from the return value plus one for each out or inout parameter, and the
    // generated code checks it against the number of values the service actually returns.
    int responseParamCount = 0;

    if (returnsFrom.length() > 0)
    {
      hasReturnValue = true;
      responseParamCount++;

      // The "[]" suffix is cut off here so that later type lookups see only the base type, and
      // returnTypeIsArray remembers it.
      if (returnType.endsWith("[]") == true)
      {
        returnType = returnType.substring(0, returnType.length()-2);
        returnTypeIsArray = true;
      }
    }

    // Append the name of the return type or void
    aBuf.append("\tpublic synchronized ");
    if( hasReturnValue == true )
    {
      aBuf.append(PRServiceUtils.getJavaType(returnType));
      if (returnTypeIsArray == true)
      {
        aBuf.append("[]");
      }
    }
    else
    {
      aBuf.append("void");
    }
    aBuf.append(" " + methodName + "(");

    // Parse the parameter list and add parameter declarations
    ClipboardProperty params = aMethodPage.getProperty("pyParameters");
    int paramCount = params.size();
    for (int i=1 ; i<=paramCount ; ++i)
    {
      ClipboardPage paramPage = params.getPageValue(i);
      String paramType = paramPage.getString("pyDataType");
      String paramIO = paramPage.getString("pyParameterIO");

      boolean paramTypeIsArray = false;

      // A blank first parameter entry means there are no parameters
      if ((i==1) && (paramType.length() == 0))
      {
        break;
      }

      if (paramType.endsWith("[]") == true)
      {
        paramType = paramType.substring(0, paramType.length()-2);
        paramTypeIsArray = true;
      }

      if (i > 1)
      {
        aBuf.append(", ");
      }

      if (paramIO.equalsIgnoreCase("i"))
      {
        aBuf.append(PRServiceUtils.getJavaType(paramType));
        if (paramTypeIsArray == true)
        {
          aBuf.append("[]");
        }
        hasInputParams = true;
      }
      else if ((paramIO.equalsIgnoreCase("io"))||
               (paramIO.equalsIgnoreCase("o")))
      {
        if(paramTypeIsArray == true)
        {
          aBuf.append(packageName + "." + getSequenceType(paramType));
        }
        else
        {
          aBuf.append("org.omg.CORBA."+getHolderType(paramType));
        }
        aBuf.append("Holder");

        if (paramIO.equalsIgnoreCase("io"))
        {
          hasInputParams = true;
        }
        hasOutputParams = true;
        responseParamCount++;
      }
      // Parameters are named arg<i>, using the same 1-based index that the request and response
      // code below rely on.
      aBuf.append(" arg" + i);
    }

    aBuf.append(")\n");
    aBuf.append("\t\tthrows " + className + "Exception\n");
    aBuf.append("\t{\n");

    aBuf.append("\t\t// Create a service helper object\n");
    aBuf.append("\t\tServiceAPI svc = new ServiceAPI();\n");
    aBuf.append("\t\tsvc.setServiceType(\"CORBA\");\n");
    aBuf.append("\t\tsvc.setServicePackage(\"" + packageName + "\");\n");
    aBuf.append("\t\tsvc.setServiceClass(\"" + className + "\");\n");
    aBuf.append("\t\tsvc.setServiceMethod(\"" + methodName + "\");\n");
    aBuf.append("\t\tsvc.setRequestorId(mReqID);\n");
    aBuf.append("\t\tsvc.setCredentials(mUserName, mPassword);\n\n");

    aBuf.append("\t\tif( mRemoteHost != null && mRemotePort != null ) {\n");
    aBuf.append("\t\t\tLogHelper.addSocketAppender(mRemoteHost,mRemotePort, Thread.currentThread());\n");
    aBuf.append("\t\t}\n\n");

    aBuf.append("\t\ttry {\n");

    if (hasInputParams == true)
    {
      aBuf.append("\t\t// Set the request parameter values\n");
      // Request parameters are added in declaration order, and inout ones are read through their
      // Holder's value field.
      for (int i=1 ; i<=paramCount ; ++i)
      {
        ClipboardPage paramPage = params.getPageValue(i);
        String paramType = paramPage.getString("pyDataType");
        String paramIO = paramPage.getString("pyParameterIO");

        boolean paramTypeIsArray = false;
        if (paramType.endsWith("[]") == true)
        {
          paramType = paramType.substring(0, paramType.length()-2);
          paramTypeIsArray = true;
        }

        if (paramIO.equalsIgnoreCase("i")||
            paramIO.equalsIgnoreCase("io"))
        {
          String argName = "arg" + i;
          if (paramIO.equalsIgnoreCase("io"))
          {
            argName = argName + ".value";
          }

          aBuf.append("\t\tsvc.addRequestParameter(");
          if (paramTypeIsArray == true)
          {
            aBuf.append(argName);
          }
          else
          {
            aBuf.append(PRServiceUtils.getWrapperClassInstance(paramType,
                                                               argName));
          }
          aBuf.append( ");\n" );
        }
      }
      aBuf.append( "\n" );
    }

    aBuf.append("\t\t// Invoke the service\n");
    aBuf.append("\t\tsvc.processRequest();\n\n");

    // The socket appender is removed in finally so it does not stay attached when processRequest
    // throws.
    aBuf.append("\t\t} finally {\n");
    aBuf.append("\t\t\tif( mRemoteHost != null && mRemotePort != null ) {\n");
    aBuf.append("\t\t\t\tLogHelper.removeSocketAppender(mRemoteHost,mRemotePort);\n");
    aBuf.append("\t\t\t}\n");
    aBuf.append("\t\t}\n\n");

    aBuf.append("\t\t// Save the connection ID\n");
    // The requestor id is kept even when the status is bad, so later calls and close use the same
    // requestor.
    aBuf.append("\t\tmReqID = svc.getRequestorId();\n\n");

    aBuf.append("\t\t// Check the return status\n");
    aBuf.append("\t\tif (!svc.statusIsGood())\n");
    aBuf.append("\t\t\tthrow new " + className);
    aBuf.append("Exception(\"service failed: \" + svc.getErrorMessage());\n\n");

    if ((hasOutputParams == true)||
        (hasReturnValue == true))
    {
      // Initialize some variables that will be needed
      aBuf.append("\t\tjava.lang.Object responseValue = null;\n");
      aBuf.append("\t\tint responseIndex = 0;\n");
      aBuf.append("\t\tint responseCount = svc.getResponseParameterCount();\n");
      aBuf.append("\t\tif (responseCount != " + responseParamCount +")\n");
      aBuf.append("\t\t\tthrow new " + className);
      aBuf.append("Exception(\"expecting " + responseParamCount + " response values, got \" + responseCount);\n\n");
    }

    // The return value is always read first, at index 0, and out parameters follow in declaration
    // order; the service must produce its values in this same order.
    if (hasReturnValue == true)
    {
      aBuf.append("\t\t// Get the return value from the response parameter list\n");
      aBuf.append("\t\tresponseValue = svc.getResponseParameterValue(responseIndex++);\n\n");

      aBuf.append("\t\t// Check if it is null\n");
      aBuf.append("\t\tif (responseValue == null)\n");
      aBuf.append("\t\t\tthrow new " + className);
      aBuf.append("Exception(\"return value is null\");\n\n");

      aBuf.append("\t\t// Check if it is the wrong type\n");
      aBuf.append("\t\tif (!(responseValue instanceof ");
      if (returnTypeIsArray == true)
      {
        aBuf.append(PRServiceUtils.getJavaType(returnType) + "[]");
      }
      else
      {
        aBuf.append(PRServiceUtils.getWrapperClass(returnType));
      }
      aBuf.append("))\n");
      aBuf.append("\t\t\tthrow new " + className);
      aBuf.append("Exception(\"return value has an invalid type: \" + responseValue.getClass().getName());\n\n");

      aBuf.append("\t\t" + PRServiceUtils.getJavaType(returnType));
      if (returnTypeIsArray == true)
      {
        aBuf.append("[] retval = ("+PRServiceUtils.getJavaType(returnType));
        aBuf.append("[])responseValue");
      }
      else
      {
        aBuf.append(" retval = " + PRServiceUtils.getWrapperClassAccessor(returnType, "responseValue"));
      }
      aBuf.append(";\n\n");
    }

    if (hasOutputParams == true)
    {
      aBuf.append("\t\t// Get the response parameter values\n");
      for (int i=1 ; i<=paramCount ; ++i)
      {
        ClipboardPage paramPage = params.getPageValue(i);
        String paramType = paramPage.getString("pyDataType");
        String paramIO = paramPage.getString("pyParameterIO");

        boolean paramTypeIsArray = false;
        if (paramType.endsWith("[]") == true)
        {
          paramType = paramType.substring(0, paramType.length()-2);
          paramTypeIsArray = true;
        }

        if( paramIO.equalsIgnoreCase("io")||
            paramIO.equalsIgnoreCase("o"))
        {
          aBuf.append("\t\tresponseValue = svc.getResponseParameterValue(responseIndex++);\n\n");

          aBuf.append("\t\t// Check if it is null\n");
          aBuf.append("\t\tif (responseValue == null)\n");
          aBuf.append("\t\t\tthrow new " + className);
          aBuf.append("Exception(\"output parameter " + i + " value is null\");\n\n");

          aBuf.append("\t\t// Check if it is the wrong type\n");
          aBuf.append("\t\tif (!(responseValue instanceof ");
          if (paramTypeIsArray == true)
          {
            aBuf.append(PRServiceUtils.getJavaType(paramType) + "[]");
          }
          else
          {
            aBuf.append(PRServiceUtils.getWrapperClass(paramType));
          }
          aBuf.append( "))\n" );
          aBuf.append("\t\t\tthrow new " + className);
          aBuf.append("Exception(\"output parameter " + i + " value has an invalid type: \" + responseValue.getClass().getName());\n\n");

          aBuf.append("\t\tif (responseValue == null)\n");
          aBuf.append("\t\t\tthrow new " + className);
          aBuf.append("Exception(\"output parameter " + i + " value is null\");\n\n");

          aBuf.append("\t\targ" + i + ".value =");
          aBuf.append(" (");

          if (paramTypeIsArray == true)
          {
            aBuf.append(PRServiceUtils.getJavaType(paramType));
            aBuf.append("[])responseValue");
          }
          else
          {
            aBuf.append(PRServiceUtils.getWrapperClassAccessor(paramType, "responseValue") + ")");
          }
          aBuf.append(";\n\n");
        }
      }
      aBuf.append( "\n" );
    }

    if (hasReturnValue == true)
    {
      aBuf.append("\t\treturn retval;\n");
    }

    aBuf.append("\t}\n\n");
  }

  /**
    * Utility function that parses the input/output parameters
    * for a method and adds the array types that need to have
    * Sequence typedefs created.
    * @param aTypeSet The Set to add to
    * @param aMethodPage The service method definition clipboard page
    */
  private static void getSequenceTypeDefs( Set aTypeSet,
                                           ClipboardPage aMethodPage )
  {
    // Return and parameter array types both feed the same set, so a type used in both places gets
    // only one typedef.
    String returnsFrom = aMethodPage.getString("pyReturnsFrom");
    String returnType = aMethodPage.getString("pyReturnsType");
    if ((returnsFrom.length() > 0)&&
        (returnType.endsWith("[]")))
    {
      aTypeSet.add(returnType.substring(0, returnType.length()-2));
    }

    ClipboardProperty params = aMethodPage.getProperty("pyParameters");
    int paramCount = params.size();
    for (int i=1 ; i<=paramCount ; ++i)
    {
      ClipboardPage paramPage = params.getPageValue(i);
      String paramType = paramPage.getString("pyDataType");
      if (paramType.endsWith("[]"))
      {
        aTypeSet.add(paramType.substring(0, paramType.length()-2));
      }
    }
  }

  /**
    * Utility method that compares the date/time of the existing IDL file
    * with all of the service record clipboard pages.  If the existing
    * IDL file is newer then it returns false (doesn't need update).
    * @param aPath The file directory path
    * @param aName The file name
    * @param aPageList The service records
    * @return True if the file needs to be updated
    */
  private static boolean PRFileNeedsUpdate( String aPath,
                                            String aName,
                                            List aPageList )
  {
    // A missing file always counts as stale.
    PRFile theFile = new PRFile(aPath + File.separatorChar + aName);
    if (!theFile.exists())
    {
      return true;
    }

    long fileTimestamp = theFile.lastModified();

    int pageCount = aPageList.size();
    for (int i=0 ; i<pageCount ; ++i)
    {
      ClipboardPage thePage = (ClipboardPage)aPageList.get(i);
      String pageUpdate = thePage.getString("pxUpdateDateTime");
      // A record with an empty timestamp is skipped; a timestamp that cannot be parsed forces an
      // update.
      if (pageUpdate.length() > 0)
      {
        Date pageDate =
          PRDateTimeUtils.getInstance().parseDateTimeStamp(pageUpdate);
        if ((pageDate == null)||
            (pageDate.getTime() > fileTimestamp))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
    * Utility method that returns the CORBA Holder type for a given base type
    * @param aKey The base type
    * @return The CORBA Holder type
    */
  private static String getHolderType(String aKey)
  {
    if (aKey.equalsIgnoreCase("string"))
    {
      return "String";
    }
    else if (aKey.equalsIgnoreCase("boolean"))
    {
      return "Boolean";
    }
    else if (aKey.equalsIgnoreCase("char"))
    {
      return "Char";
    }
    else if (aKey.equalsIgnoreCase("byte"))
    {
      return "Byte";
    }
    else if (aKey.equalsIgnoreCase("int"))
    {
      return "Int";
    }
    else if (aKey.equalsIgnoreCase("short"))
    {
      return "Short";
    }
    else if (aKey.equalsIgnoreCase("long"))
    {
      return "Long";
    }
    else if (aKey.equalsIgnoreCase("float"))
    {
      return "Float";
    }
    else if (aKey.equalsIgnoreCase("double"))
    {
      return "Double";
    }
    // An unknown type returns an empty string, which leaves an invalid or empty type name in the
    // generated IDL or Java; the same holds for the two mappers below.
    return "";
  }

  /**
    * Utility method that returns the IDL type for a given base type
    * @param aKey The base type
    * @return The IDL type
    */
  private static String getIDLType(String aKey)
  {
    if (aKey.equalsIgnoreCase("string"))
    {
      return "string";
    }
    else if (aKey.equalsIgnoreCase("double"))
    {
      return "double";
    }
    else if (aKey.equalsIgnoreCase("char"))
    {
      return "char";
    }
    else if (aKey.equalsIgnoreCase("byte"))
    {
      return "octet";
    }
    else if (aKey.equalsIgnoreCase("int"))
    {
      // Java int is 32 bits, which is IDL long; Java long maps to IDL long long.
      return "long";
    }
    else if (aKey.equalsIgnoreCase("short"))
    {
      return "short";
    }
    else if (aKey.equalsIgnoreCase("long"))
    {
      return "long long";
    }
    else if (aKey.equalsIgnoreCase("float"))
    {
      return "float";
    }
    else if (aKey.equalsIgnoreCase("boolean"))
    {
      return "boolean";
    }
    return "";
  }

  /**
    * Utility method that returns the CORBA Sequence type for a given base type
    * @param aKey The base type
    * @return The CORBA sequence type
    */
  private static String getSequenceType(String aKey)
  {
    if (aKey.equalsIgnoreCase("string"))
    {
      return "StringSeq";
    }
    else if (aKey.equalsIgnoreCase("boolean"))
    {
      return "BooleanSeq";
    }
    else if (aKey.equalsIgnoreCase("char"))
    {
      return "CharSeq";
    }
    else if (aKey.equalsIgnoreCase("byte"))
    {
      return "OctetSeq";
    }
    else if (aKey.equalsIgnoreCase("int"))
    {
      return "LongSeq";
    }
    else if (aKey.equalsIgnoreCase("short"))
    {
      return "ShortSeq";
    }
    else if (aKey.equalsIgnoreCase("long"))
    {
      return "LongLongSeq";
    }
    else if (aKey.equalsIgnoreCase("float"))
    {
      return "FloatSeq";
    }
    else if (aKey.equalsIgnoreCase("double"))
    {
      return "DoubleSeq";
    }
    return "";
  }

  // Looks up the Class object for the given name
  // Throws NoClassDefFoundError instead of ClassNotFoundException
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
