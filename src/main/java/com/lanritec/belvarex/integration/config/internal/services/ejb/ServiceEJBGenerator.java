/*
 * Generates, compiles and packages proxy components for one service package and class. The output
 * is either an EJB session bean, with home, remote and optional local interfaces and an
 * ejb-jar.xml descriptor, or a single plain Java class. createEJBComponent turns the kind string
 * into the instance flags, loads the method pages, and builds each source text with the create*
 * builders, which call the static append* writers. It then writes the sources to a timestamped
 * working directory and to the export area, compiles them with a copy of a pooled node compiler,
 * and jars the results. The builders read the flags from fields rather than taking them as
 * arguments, so they must run after createEJBComponent has set them. generateEJBTestClient
 * separately writes the source of a runnable test client from a bindings map.
 */
package com.lanritec.belvarex.integration.config.internal.services.ejb;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PRCompilerPool;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtils;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

public class ServiceEJBGenerator
{

 public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
 /**
  * ModuleVersion.register receives the revision-control id string, and its return value is kept as
  * the public version constant.
  */
 public static final String VERSION = ModuleVersion.register("$Id: ServiceEJBGenerator.java,v 1.39 2007/03/15 20:48:27 devuser Exp $");

 // Logging variables

 private static final LogHelper oLog = new LogHelper (ServiceEJBGenerator.class);

 // Compiler


 // Helper classes

 private IPRThread mThread = null;
 private PRServiceUtils mUtils = null;

 // Flags

 private boolean useNativeInterface = false;
 /**
  * Set by createEJBComponent for the LocalJavaClass and RemoteJavaClass kinds. When true, only a
  * plain Java class and a properties file are produced: no interfaces and no descriptor. It also
  * takes precedence over useNativeInterface when createBeanClass chooses the header and method
  * writers.
  */
 private boolean useJavaInterface = false;
 /**
  * Becomes true when the service package's pyProcessingMode equals stateful in any case. It
  * switches generated code to initStateful with a class URI and bare method URIs, adds the HashMap
  * create and ejbCreate forms, and makes native descriptors declare a Stateful session.
  */
 private boolean statefulSession = false;
 /**
  * Chooses local over remote. It sets the PRInterfaceType line of the properties file, the
  * manifest Class-Path, the Java-class jar name (LocalProxy versus Proxy), and whether the native
  * descriptor gets an ejb-local-ref.
  */
 private boolean useLocalInterface = false;


/**
 * A copy of one of the node's compilers, which the node keeps in a pool.
 */
private static PRCompiler copyNodeCompiler()
{
  // Each call borrows from the pool of the node that owns the current session; the cast requires
  // the session's node container to be an IPRNode.
  PRCompilerPool compilerPool = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool();
  PRCompiler pooledCompiler = compilerPool.borrowCompiler();
  // The finally block hands the borrowed compiler back even when copy throws, so each successful
  // borrow is matched by a return. Callers then configure only the object copy returned.
  try {
    return pooledCompiler.copy();
  } finally {
    compilerPool.returnCompiler(pooledCompiler);
  }
}

/**
 * Stores the helper and the requestor thread. The thread supplies the primary, requestor and newly
 * created clipboard pages that createEJBComponent reads and writes.
 */
public ServiceEJBGenerator (PRServiceUtils aUtils, IPRThread aThread)
{
  mUtils = aUtils;
  mThread = aThread;
}


/**
 * Always returns a human-readable status string. At the first failing step it returns a failure
 * message, also written as pyStatusValue Fail plus pyStatusMessage on the primary page; otherwise
 * it returns a success sentence naming the jar, with the jar URI stored in pyStatusMessage. The
 * steps run in a fixed order: parse the kind, load the methods and package, build sources, write
 * working copies, write export copies, compile, jar, then delete the working directory.
 */
public final String createEJBComponent (String aPackage, String aClass, String aEjbVersionOrJavaClassType)
{

    // aEjbVersionOrJavaClassType values:
    //             1.1, 2.0 --> EJB of that version
    //             2.0L --> means that user wants to use EJB 2.0 with Local interfaces
    //             2.0R --> means that user wants to use EJB 2.0 with Remote interfaces
    //             RemoteJavaClass  --> we're dealing with a Java component with a Remote interface
    //             LocalJavaClass   --> we're dealing with a Java component with a Local interface

    useNativeInterface = false;

    // useNativeInterface was cleared just above, but useJavaInterface and useLocalInterface are
    // assigned only by these branches and statefulSession only when a package is stateful. A plain
    // 1.1 or 2.0 kind therefore keeps whatever earlier calls on this instance left in them. The
    // 2.0L and 2.0R tests are case-sensitive while the Java-class tests ignore case, and a null
    // kind throws NullPointerException here.
    if(aEjbVersionOrJavaClassType.equals("2.0L")){
        // Normalizing to 2.0 lets the later exact 2.0 checks include the local home and local
        // interfaces for both native variants. For example, 2.0R yields native true, local false
        // and version 2.0.
        aEjbVersionOrJavaClassType = "2.0";
        useNativeInterface = true;
        useLocalInterface = true;
    } else if(aEjbVersionOrJavaClassType.equals("2.0R")){
        aEjbVersionOrJavaClassType = "2.0";
        useNativeInterface = true;
        useLocalInterface = false;
    } else if(aEjbVersionOrJavaClassType.equalsIgnoreCase("LocalJavaClass")){
        // The kind string keeps its Java-class value, so every later 2.0 test is false and only
        // the bean source is built for it.
        useJavaInterface = true;
        useLocalInterface = true;
    } else if(aEjbVersionOrJavaClassType.equalsIgnoreCase("RemoteJavaClass")){
        useJavaInterface = true;
        useLocalInterface = false;
    }

    // Initialize the Primary Page

    ClipboardPage primPage = mThread.getPrimaryPage();
    
    // When the thread has no primary page, a new deployServices page is created so that the status
    // properties always have a page to go to.
    if (primPage == null) primPage = mThread.createPage("Data-Admin-ServicePackage", "deployServices");

    // Get all service methods

    List methodList = null;

    // The Java or EJB label selects which service records getServiceMethods returns for the
    // package and class. Each list element is later cast to a ClipboardPage describing one method.
    if(useJavaInterface){
        methodList = ServiceDeploymentUtils.getServiceMethods(mThread, "Java", aPackage, aClass);
    } else {
        methodList = ServiceDeploymentUtils.getServiceMethods(mThread, "EJB", aPackage, aClass);
    }

    // Get Service Package

    ClipboardPage packagePage = null;

    try {

	// Any exception while fetching or reading the package, including a null page, lands in the
	// catch below and is reported as a missing package record.
	packagePage = ServiceDeploymentUtils.getServicePackage(mThread, aPackage);

        if(packagePage.getString("pyProcessingMode").equalsIgnoreCase("stateful")){
            statefulSession = true;
        }

    }
    catch (Exception ex) {

      // The caught exception's detail is dropped; only the package name reaches the message.
      String statusMessage = "No Service Package record found for " + aPackage;

      primPage.putString("pyStatusValue", "Fail");
      primPage.putString("pyStatusMessage", statusMessage);

      return statusMessage;
    }

    // This check runs after the package lookup, so a missing package is reported before an empty
    // or null method list.
    if (methodList == null || methodList.size() == 0) {

      String statusMessage = "No service records found for " + aPackage + '.' + aClass;

      primPage.putString("pyStatusValue", "Fail");
      primPage.putString("pyStatusMessage", statusMessage);

      return statusMessage;
    }

    // Context URI

    String baseURL = mThread.getRequestorPage().getString("pxReqContextURI");

    // Generated sources

    String localSrc = "";
    String localHomeSrc = "";
    String homeSrc = "";
    String remoteSrc = "";
    String beanSrc = "";
    String xmlData = "";
    // Stays null for Java-class kinds. Only the 2.0 jar call passes the manifest on.
    String manifest = null;
    String propertyFileData = "";

    // Java-class kinds skip the home, remote, local and descriptor sources; those strings stay
    // empty and are never written.
    if(!useJavaInterface){

        // Create kit

        homeSrc = createHomeClass(aPackage, aClass);
        // Every method page goes into the remote interface in list order, the same order the bean
        // uses.
        remoteSrc = createRemoteClass(aPackage, aClass, methodList);

        // Only the exact string 2.0, after normalization, adds local interfaces; 1.1 and any other
        // EJB kind get remote interfaces only.
        if("2.0".equals(aEjbVersionOrJavaClassType)){
            localHomeSrc = createLocalHomeClass(aPackage, aClass);
            localSrc = createLocalClass(aPackage, aClass, methodList);
        }

        // baseURL is the requestor's context URI. Only the non-native descriptor uses it, for its
        // server URL environment entry.
        xmlData = createXMLDescriptor(aPackage, aClass, baseURL, aEjbVersionOrJavaClassType);

        manifest = createManifest(useNativeInterface, useLocalInterface);

    }

    // The bean source is built for every kind; createBeanClass picks the Java-class, native or
    // SOAP form from the flags.
    beanSrc = createBeanClass(aPackage, aClass, methodList);

    // Plain SOAP beans carry no properties file; they read their server URL from the descriptor's
    // environment entry instead.
    if(useNativeInterface || useJavaInterface){
        propertyFileData = appendPropertyFile(useLocalInterface);
    }

    // Build working files locally

    final char sep = '/';

    // The working directory sits under the node compiler's source path. A null path becomes empty,
    // so workDir then starts at the separator, for example /Temp123.
    String javaDir = copyNodeCompiler().getSourcePath();

    if (javaDir == null) javaDir = "";

    // A millisecond timestamp keeps separate runs in separate directories, unless two runs start
    // in the same millisecond.
    String tempDirName = "Temp" + System.currentTimeMillis();
    String workDir = javaDir + sep + tempDirName;

    PRFile prOutDir = new PRFile (workDir);

    // An existing directory is reused as is. A mkdirs failure stops the run before any file is
    // written.
    if (prOutDir.exists() == false) {
      if (prOutDir.mkdirs() == false) {

        String statusMessage = "Couldn't create temporary directory: " + workDir;

        primPage.putString("pyStatusValue", "Fail");
        primPage.putString("pyStatusMessage", statusMessage);

        return statusMessage;
      }
    }

    // aPackage is used as a single path segment exactly as given. For package p, the sources and
    // classes live in workDir/p and the jar entries start with p/.
    String packageDir = workDir + sep + aPackage;
    String metaInfDir = workDir + sep + "META-INF";
    // For class Foo the EJB files are FooHome, Foo (remote), FooLocalHome, FooLocal and FooBean;
    // the Java-class kind uses Foo itself for its only class.
    String homeName = aClass + "Home";
    String remoteName = aClass;
    String localHomeName = aClass + "LocalHome";
    String localName = aClass + "Local";
    String beanName = "";
    String propertyFileName = "BelvaRexSession";

    if(useJavaInterface){
        beanName = aClass;
    }else{
        beanName = aClass + "Bean";
    }

    // The descriptor is written under META-INF, which is the folder name the jar entries expect.
    String descName = "ejb-jar.xml";

    // Working copies are written in a fixed order: home, remote, local home, local, descriptor.
    // Each failed write stops the run and reports that file's path.
    if(!useJavaInterface){
        if (PRServiceUtils.createPRFile(packageDir, homeName + ".java", homeSrc, "<JAVA>") == false) {

          String statusMessage = "Couldn't create file: " + packageDir + sep + homeName + ".java";

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }

        if (PRServiceUtils.createPRFile(packageDir, remoteName + ".java", remoteSrc, "<JAVA>") == false) {

          String statusMessage = "Couldn't create file: " + packageDir + sep + remoteName + ".java";

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }

        // Local interface sources are written only for exact 2.0, matching the sources that were
        // built above.
        if("2.0".equals(aEjbVersionOrJavaClassType)){
            if (PRServiceUtils.createPRFile(packageDir, localHomeName + ".java", localHomeSrc, "<JAVA>") == false) {

              String statusMessage = "Couldn't create file: " + packageDir + sep + localHomeName + ".java";

              primPage.putString("pyStatusValue", "Fail");
              primPage.putString("pyStatusMessage", statusMessage);

              return statusMessage;
            }

            if (PRServiceUtils.createPRFile(packageDir, localName + ".java", localSrc, "<JAVA>") == false) {

              String statusMessage = "Couldn't create file: " + packageDir + sep + localName + ".java";

              primPage.putString("pyStatusValue", "Fail");
              primPage.putString("pyStatusMessage", statusMessage);

              return statusMessage;
            }
        }

        if (PRServiceUtils.createPRFile(metaInfDir, descName, xmlData, "<JAVA>") == false) {

          String statusMessage = "Couldn't create file: " + metaInfDir + sep + descName;

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }
    }

    // The bean or plain class source is written for every kind, after the interfaces.
    if (PRServiceUtils.createPRFile(packageDir, beanName + ".java", beanSrc, "<JAVA>") == false) {

      String statusMessage = "Couldn't create file: " + packageDir + sep + beanName + ".java";

      primPage.putString("pyStatusValue", "Fail");
      primPage.putString("pyStatusMessage", statusMessage);

      return statusMessage;
    }

    // The properties file sits at the workDir root, which matches its bare entry name in the jars.
    if(useJavaInterface || useNativeInterface){
        if(PRServiceUtils.createPRFile(workDir, propertyFileName + ".properties", propertyFileData, "<JAVA>") == false){
            String statusMessage = "Couldn't create file: " + workDir + sep + propertyFileName + ".properties";

            primPage.putString("pyStatusValue", "Fail");
            primPage.putString("pyStatusMessage", statusMessage);
            return statusMessage;
        }
    }

    // Put on export directory

    String theUri = "";

    // The export URI becomes the prefix of the URI reported on success. With no requestor page it
    // stays empty and only a warning is logged.
    ClipboardPage reqPage = mThread.getRequestorPage();
    if (reqPage != null) {
      theUri = reqPage.getString("pxReqExportURI");
    } else {
      oLog.warn("Could not find requestor context URI properties, requestor page = null");
    }

    String exportSubDir = "";

    // Java-class and EJB outputs are published under separate subdirectories, RSJava and RSEJB.
    if(useJavaInterface){
        exportSubDir = "RSJava";
    } else {
        exportSubDir = "RSEJB";
    }

    // e.g. <exportSubDir, probably RSEJB>/aPackage
    String exportDirPathWithPrefix = exportSubDir + sep + aPackage;

    StaticContentUtils SCUtils = PREngineProvider.getExec().getStaticContentUtils();
    // This is plain concatenation, so the export root string must end in its own separator for the
    // subdirectory to land inside it.
    String exportDirFullPath = SCUtils.getServiceExportRoot() + exportDirPathWithPrefix;
    PRFile exportDir = new PRFile(exportDirFullPath);

    // The export directory gets the same sources as the working directory, which lets the compile
    // and jar failure messages point users to them.
    if (exportDir.exists() == false){
      if (exportDir.mkdirs() == false) {

        String statusMessage = "Couldn't create EJB export directory: " + exportDir;

        primPage.putString("pyStatusValue", "Fail");
        primPage.putString("pyStatusMessage", statusMessage);

        return statusMessage;
      }
    }

    // Export copies follow the same order and conditions as the working copies above.
    if(!useJavaInterface){
        if (PRServiceUtils.createPRFile(exportDir, homeName + ".java", homeSrc, "<JAVA>") == false) {

          String statusMessage = "Couldn't create file: " + exportDir + sep + homeName + ".java";

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }

        if (PRServiceUtils.createPRFile(exportDir, remoteName + ".java", remoteSrc, "<JAVA>") == false) {

          String statusMessage = "Couldn't create file: " + exportDir + sep + remoteName + ".java";

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }

        if("2.0".equals(aEjbVersionOrJavaClassType)){
            if (PRServiceUtils.createPRFile(exportDir, localHomeName + ".java", localHomeSrc, "<JAVA>") == false) {

              String statusMessage = "Couldn't create file: " + exportDir + sep + localHomeName + ".java";

              primPage.putString("pyStatusValue", "Fail");
              primPage.putString("pyStatusMessage", statusMessage);

              return statusMessage;
            }

            if (PRServiceUtils.createPRFile(exportDir, localName + ".java", localSrc, "<JAVA>") == false) {

              String statusMessage = "Couldn't create file: " + exportDir + sep + localName + ".java";

              primPage.putString("pyStatusValue", "Fail");
              primPage.putString("pyStatusMessage", statusMessage);

              return statusMessage;
            }
        }

        if (PRServiceUtils.createPRFile(exportDir, descName, xmlData, "<JAVA>") == false) {

          String statusMessage = "Couldn't create file: " + exportDir + sep + descName;

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }
    }

    // The bean source is copied to the export area for every kind.
    if (PRServiceUtils.createPRFile(exportDir, beanName + ".java", beanSrc, "<JAVA>") == false) {

      String statusMessage = "Couldn't create file: " + exportDir + sep + beanName + ".java";

      primPage.putString("pyStatusValue", "Fail");
      primPage.putString("pyStatusMessage", statusMessage);

      return statusMessage;
    }

    // The properties file goes to the export area only for native and Java-class kinds, as it does
    // in the working directory.
    if(useJavaInterface || useNativeInterface){
        if(PRServiceUtils.createPRFile(exportDir, propertyFileName + ".properties", propertyFileData, "<JAVA>") == false){
            String statusMessage = "Couldn't create file: " + exportDir + sep + propertyFileName + ".properties";

            primPage.putString("pyStatusValue", "Fail");
            primPage.putString("pyStatusMessage", statusMessage);
            return statusMessage;
        }
    }

    // Compile EJB classes

    PRCompiler compilerCopy = copyNodeCompiler();

    // The source, destination and compile paths all point at workDir, so the classes land beside
    // their sources under workDir/package, which is where the jar entry names look.
    compilerCopy.setSourcePath(workDir);
    compilerCopy.setDestPath(workDir);
    compilerCopy.setCompileDir(workDir);
    compilerCopy.addDefaultPaths(workDir);
    // Compiler diagnostics are verbose only while info logging is enabled for this class.
    compilerCopy.setVerboseDiag(oLog.isInfoEnabled());

    // The build log name is relative: package/build.log.
    String logFile = aPackage + sep + "build.log";

    // A single buffer collects compile and jar output. It is cleared before each jar step, so a
    // failure message carries only that step's output.
    StringBuffer logBuf = new StringBuffer();

    // Now build JAR file

    String ejbJarFile = "";
    String ejbJarFileName = "";

    if(useJavaInterface){

        String[] javaFiles = new String[1];

        // For this kind only the class source is compiled.
        javaFiles[0] = packageDir + sep + beanName + ".java";

        if (PRServiceUtils.compileJava(compilerCopy, javaFiles, logFile, logBuf) == false) {

          String statusMessage = "Couldn't compile EJB source files: " + logBuf + "\nSource files can be found in " + exportDir;

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }

        // For class Foo the jar is FooLocalProxy.jar for a local interface and FooProxy.jar for a
        // remote one.
        if(useLocalInterface){
            ejbJarFileName = aClass + "LocalProxy.jar";
        }else{
            ejbJarFileName = aClass + "Proxy.jar";
        }

        ejbJarFile = exportDirFullPath + sep + ejbJarFileName;
        // Three entries, all relative to workDir: the compiled class, its source, and the
        // properties file.
        String[] ejbEntries = new String[3];
        ejbEntries[0] = aPackage + sep + beanName + ".class";
        ejbEntries[1] = aPackage + sep + beanName + ".java";
        ejbEntries[2] = propertyFileName + ".properties";

        logBuf.setLength(0);

        if (PRServiceUtils.createPRJarFile(ejbJarFile, workDir, ejbEntries, logBuf) == false) {

          String statusMessage = "Couldn't create Java class JAR file: " + logBuf + "\nSource files can be found in " + exportDir;

          primPage.putString("pyStatusValue", "Fail");
          primPage.putString("pyStatusMessage", statusMessage);

          return statusMessage;
        }

    } else {
        // The 2.0 path compiles five sources in one compileJava call: home, remote, bean, local
        // home and local.
        if ("2.0".equals(aEjbVersionOrJavaClassType)) {

          String[] javaFiles = new String[5];

          javaFiles[0] = packageDir + sep + homeName + ".java";
          javaFiles[1] = packageDir + sep + remoteName + ".java";
          javaFiles[2] = packageDir + sep + beanName + ".java";
          javaFiles[3] = packageDir + sep + localHomeName + ".java";
          javaFiles[4] = packageDir + sep + localName + ".java";

          if (PRServiceUtils.compileJava(compilerCopy, javaFiles, logFile, logBuf) == false) {

            String statusMessage = "Couldn't compile EJB source files: " + logBuf + "\nSource files can be found in " + exportDir;

            primPage.putString("pyStatusValue", "Fail");
            primPage.putString("pyStatusMessage", statusMessage);

            return statusMessage;
          }

          ejbJarFileName = aClass + "ProxyEJB.jar";
          ejbJarFile = exportDirFullPath + sep + ejbJarFileName;


          String[] ejbEntries = null;

          // Native 2.0 jars need one more slot for the properties file, 12 entries against 11.
          // Every slot is filled below, so the array size must track the entry list.
          if (useNativeInterface) {
            ejbEntries = new String[12];
          } else {
            ejbEntries = new String[11];
          }

          // Entries are paths relative to workDir: five classes, then the matching five sources,
          // then the descriptor.
          ejbEntries[0] = aPackage + sep + homeName + ".class";
          ejbEntries[1] = aPackage + sep + remoteName + ".class";
          ejbEntries[2] = aPackage + sep + beanName + ".class";
          ejbEntries[3] = aPackage + sep + localHomeName + ".class";
          ejbEntries[4] = aPackage + sep + localName + ".class";
          ejbEntries[5] = aPackage + sep + homeName + ".java";
          ejbEntries[6] = aPackage + sep + remoteName + ".java";
          ejbEntries[7] = aPackage + sep + beanName + ".java";
          ejbEntries[8] = aPackage + sep + localHomeName + ".java";
          ejbEntries[9] = aPackage + sep + localName + ".java";
          ejbEntries[10] = "META-INF" + sep + descName;

          if (useNativeInterface) {
            ejbEntries[11] = propertyFileName + ".properties";
          }

          logBuf.setLength(0);

          // Only this 2.0 jar receives the manifest built earlier; the call for other EJB kinds
          // below passes none.
          if (PRServiceUtils.createPRJarFile(ejbJarFile, workDir, ejbEntries, logBuf, manifest) == false) {

            String statusMessage = "Couldn't create EJB JAR file: " + logBuf + "\nSource files can be found in " + exportDir;

            primPage.putString("pyStatusValue", "Fail");
            primPage.putString("pyStatusMessage", statusMessage);

            return statusMessage;
          }
        } else {

          // Any EJB kind other than exact 2.0, such as 1.1, compiles only the home, remote and
          // bean sources.
          String[] javaFiles = new String[3];

          javaFiles[0] = packageDir + sep + homeName + ".java";
          javaFiles[1] = packageDir + sep + remoteName + ".java";
          javaFiles[2] = packageDir + sep + beanName + ".java";

          if (PRServiceUtils.compileJava(compilerCopy, javaFiles, logFile, logBuf) == false) {

            String statusMessage = "Couldn't compile EJB source files: " + logBuf + "\nSource files can be found in " + exportDir;

            primPage.putString("pyStatusValue", "Fail");
            primPage.putString("pyStatusMessage", statusMessage);

            return statusMessage;
          }

          ejbJarFileName = aClass + "ProxyEJB.jar";
          ejbJarFile = exportDirFullPath + sep + ejbJarFileName;

          // Seven entries: three classes, three sources and the descriptor; this path never
          // includes a properties file.
          String[] ejbEntries = new String[7];

          ejbEntries[0] = aPackage + sep + homeName + ".class";
          ejbEntries[1] = aPackage + sep + remoteName + ".class";
          ejbEntries[2] = aPackage + sep + beanName + ".class";
          ejbEntries[3] = aPackage + sep + homeName + ".java";
          ejbEntries[4] = aPackage + sep + remoteName + ".java";
          ejbEntries[5] = aPackage + sep + beanName + ".java";
          ejbEntries[6] = "META-INF" + sep + descName;

          logBuf.setLength(0);

          if (PRServiceUtils.createPRJarFile(ejbJarFile, workDir, ejbEntries, logBuf) == false) {

            String statusMessage = "Couldn't create EJB JAR file: " + logBuf + "\nSource files can be found in " + exportDir;

            primPage.putString("pyStatusValue", "Fail");
            primPage.putString("pyStatusMessage", statusMessage);

            return statusMessage;
          }
        }

        // This test is always true inside the else branch, so every EJB kind also gets
        // FooProxyEJBClient.jar, holding just the home and remote classes.
        if(!useJavaInterface){
            String clientJarFile = exportDirFullPath + sep + aClass + "ProxyEJBClient.jar";

            String[] clientEntries = new String[2];

            clientEntries[0] = aPackage + sep + homeName + ".class";
            clientEntries[1] = aPackage + sep + remoteName + ".class";

            logBuf.setLength(0);

            if(!PRServiceUtils.createPRJarFile(clientJarFile, workDir, clientEntries, logBuf)){
                String statusMessage = "Couldn't create client JAR file: " + logBuf + "\nSource files can be found in " + exportDir;

                primPage.putString("pyStatusValue", "Fail");
                primPage.putString("pyStatusMessage", statusMessage);

                return statusMessage;
            }
        }
    }

    // Only the success path reaches this cleanup. Every failure return above leaves the working
    // directory on disk.
    PRServiceUtils.deleteDir(packageDir);
    PRServiceUtils.deleteDir(workDir);

    // Report URI of the deployed JAR

    PRFile exportFile = new PRFile(exportDir, ejbJarFileName);
    // Only the main jar's absolute path is logged, not the path of the client jar.
    String absPath = exportFile.getAbsolutePath();
    oLog.info("Wrote Jar into: " + absPath);

    // Forward slashes are used because this builds a URI, not a file path.
    String subdirWithPackage = exportSubDir + "/" + aPackage;

    // Example: export URI /exp, kind 2.0R, package pkg and class Foo give
    // /exp/RSEJB/pkg/FooProxyEJB.jar.
    theUri = theUri + "/" + subdirWithPackage + "/" + ejbJarFileName;
    oLog.debug("Created " + ejbJarFileName
      + " at directory [" + subdirWithPackage + "] which is at URL [" + theUri + "]");

    // On success pyStatusMessage carries the jar URI, while the return value is a sentence naming
    // the files.
    primPage.putString("pyStatusValue", "Good");
    primPage.putString("pyStatusMessage", theUri);

    // The Java-class message names one jar; the EJB message also names the client jar built above.
    if(useJavaInterface){
        return new StringBuffer("Successfully created ")
            .append(ejbJarFileName)
            .append(" in ").append(subdirWithPackage)
            .toString();
    } else {
	        return new StringBuffer("Successfully created ")
            .append(ejbJarFileName)
            .append(" and ")
            .append(aClass)
            .append("ProxyEJBClient.jar in ").append(subdirWithPackage)
            .toString();
    }

  }



/**
 * Writes the source of a command-line tester that fills a bindings map and type and value lists,
 * then calls EJBCommunicator.invoke. The file is named pyClassName_pyServiceName_Tester.java, is
 * placed under RCEJBTestClient in the export root, and its path is stored back into aBindings
 * under pyGeneratedFile. Both parameter lists must hold Class objects, and pyReturnType must map
 * to a Class. Unlike createEJBComponent, failures throw PRRuntimeException instead of returning a
 * status.
 */
public final void generateEJBTestClient(HashMap aBindings, List aCreateParamClasses, List aRemoteParamClasses)
{
  // Maps primitive names to wrapper class names, so sample declarations and the return cast use a
  // class type; int becomes Integer, for example.
  final HashMap gWrapperTypes = new HashMap();
  gWrapperTypes.put("boolean", "Boolean");
  gWrapperTypes.put("byte", "Byte");
  gWrapperTypes.put("char", "Character");
  gWrapperTypes.put("short", "Short");
  gWrapperTypes.put("int", "Integer");
  gWrapperTypes.put("long", "Long");
  gWrapperTypes.put("float", "Float");
  gWrapperTypes.put("double", "Double");

  // Generate client code

  StringBuffer buff = new StringBuffer();

  // Example: pyClassName Acct and pyServiceName Get give Acct_Get_Tester. A missing key
  // contributes the text null through string concatenation.
  String clientName = aBindings.get("pyClassName") + "_" + aBindings.get("pyServiceName") + "_Tester";

  buff.append(PRCodeConstants.sCopyright.toString());

  buff.append("import java.util.HashMap;\n");
  buff.append("import java.util.ArrayList;\n");
  buff.append("\n");
  buff.append("import com.lanritec.belvarex.services.connectclients.*;\n");
  buff.append("public class " + clientName + " {\n");
  buff.append("\n");

  buff.append("\tpublic static void main(String args[]) {\n");
  buff.append("\n");

  buff.append("\tHashMap Bindings = new HashMap();\n");
  buff.append("\tArrayList CreateParamTypes = new ArrayList();\n");
  buff.append("\tArrayList CreateParamValues = new ArrayList();\n");
  buff.append("\tArrayList RemoteParamTypes = new ArrayList();\n");
  buff.append("\tArrayList RemoteParamValues = new ArrayList();\n");
  buff.append("\tArrayList ReturnValues = new ArrayList();\n");

  buff.append("\n");
  // Each binding value is written between quotes exactly as its toString gives it; a missing key
  // yields the literal text null inside the quotes.
  buff.append("\tBindings.put(\"pyJNDIProviderURL\", \"" + aBindings.get("pyJNDIProviderURL") + "\");\n");
  buff.append("\tBindings.put(\"pyJNDIInitialContextFactory\", \"" + aBindings.get("pyJNDIInitialContextFactory") + "\");\n");
  buff.append("\tBindings.put(\"pyJNDIName\", \"" + aBindings.get("pyJNDIName") + "\");\n");
  buff.append("\tBindings.put(\"pyJNDISecurityPrincipal\", \"" + aBindings.get("pyJNDISecurityPrincipal") + "\");\n");
  buff.append("\tBindings.put(\"pyJNDISecurityCredentials\", \"" + aBindings.get("pyJNDISecurityCredentials") + "\");\n");
  buff.append("\tBindings.put(\"pyEJBRemoteMethod\", \"" + aBindings.get("pyEJBRemoteMethod") + "\");\n");
  buff.append("\tBindings.put(\"pyEJBHomeClass\", \"" + aBindings.get("pyEJBHomeClass") + "\");\n");
  buff.append("\tBindings.put(\"localEJBs\", \"" + aBindings.get("localEJBs") + "\");\n");
  buff.append("\tBindings.put(\"remoteEJBrefs\", \"" + aBindings.get("remoteEJBrefs") + "\");\n");

  buff.append("\n");

  buff.append("\n try {");

  // For each create parameter the tester gets a type entry, a commented-out sample declaration for
  // the user to complete, and a line adding createParamN to the value list.
  int createParamCount = aCreateParamClasses.size();
  if (createParamCount > 0) {
    for (int idx = 0; idx < createParamCount; idx++) {
      // JVM names of array classes start with [; decodeArrayType turns them into the name the
      // generated source uses.
      String className = ((Class)aCreateParamClasses.get(idx)).getName();
      if (className.startsWith("[")) {
        className = FunctionExecutionUtils.decodeArrayType(className);
      }
      buff.append("\t\tCreateParamTypes.add(EJBCommunicator.getJavaClass(\"" + className + "\"));\n");
      buff.append("\t\t// Enter 'create' method parameter " + (idx + 1) + " here, uncomment and modify statement in the line below \n");
      // The wrapper swap happens after the type line is written, so getJavaClass still receives
      // the primitive name, such as int, while the sample declaration says Integer.
      if (gWrapperTypes.containsKey(className)) {
        className = (String)gWrapperTypes.get(className);
      }
      buff.append("\t\t//" + className + " createParam" + (idx + 1) + " = new " + className + "(\"\");\n");
      buff.append("\t\t CreateParamValues.add(createParam" + (idx + 1) + "); \n");
    }
  }

  buff.append("\n");

  // Remote parameters follow the same pattern, producing remoteParamN variables and the
  // RemoteParamTypes and RemoteParamValues lists.
  int remoteParamCount = aRemoteParamClasses.size();
  if (remoteParamCount > 0) {
    for (int idx = 0; idx < remoteParamCount; idx++) {
      String className = ((Class)aRemoteParamClasses.get(idx)).getName();
      if (className.startsWith("[")) {
        className = FunctionExecutionUtils.decodeArrayType(className);
      }
      buff.append("\t\tRemoteParamTypes.add(EJBCommunicator.getJavaClass(\"" + className + "\"));\n");
      buff.append("\t\t// Enter 'remote' method parameter " + (idx + 1) + " here, uncomment and modify statement in the line below \n");
      if (gWrapperTypes.containsKey(className)) {
        className = (String)gWrapperTypes.get(className);
      }
      buff.append("\t\t//" + className + " remoteParam" + (idx + 1) + " = new " + className + "(\"\");\n");
      buff.append("\t\t RemoteParamValues.add(remoteParam" + (idx + 1) + "); \n");
    }
  }

  buff.append("\n");
  // The generated call passes the five lists and the bindings. Its boolean result is stored in ok
  // and not checked further.
  buff.append("\t\tboolean ok = EJBCommunicator.invoke (Bindings,\n");
  buff.append("\t\t\t\tCreateParamTypes,\n");
  buff.append("\t\t\t\tCreateParamValues,\n");
  buff.append("\t\t\t\tRemoteParamTypes,\n");
  buff.append("\t\t\t\tRemoteParamValues,\n");
  buff.append("\t\t\t\tReturnValues);\n");
  buff.append("\n");

  // Process return type

  String className = ((Class)aBindings.get("pyReturnType")).getName();
  if (className.startsWith("[")) {
    className = FunctionExecutionUtils.decodeArrayType(className);
  }

  if (! className.equals("void")) {
    if (gWrapperTypes.containsKey(className)) className = (String)gWrapperTypes.get(className);

    buff.append("\t\t" + className + " returnValue =(" + className + ")ReturnValues.get(0);\n");
    buff.append("\t\t//Review result value here results here\n");
  }

  buff.append("\n");

  buff.append("\t\t}\n");
  buff.append("\tcatch(Exception ex) {ex.printStackTrace();}\n");
  buff.append("\t}\n");
  buff.append("}\n");

  String clientSource = buff.toString();

  // Put on export directory

  ClipboardPage reqPage = mThread.getRequestorPage();

  if (reqPage != null) {
    reqPage.getString("pxReqExportURI");
  } else {
    oLog.warn("Could not find requestor context URI properties, requestor page = null");
  }

  // The test client uses a fixed export subdirectory shared by every service.
  String exportSubDir = "RCEJBTestClient";

  StaticContentUtils SCUtils = PREngineProvider.getExec().getStaticContentUtils();

  // The export root is again joined by plain concatenation, without adding a separator.
  String exportDirFullPath = SCUtils.getServiceExportRoot() + exportSubDir;

  PRFile exportDir = new PRFile(exportDirFullPath);

  // Failures here throw instead of returning a status, so callers must handle PRRuntimeException.
  if (exportDir.exists() == false){
    if (exportDir.mkdirs() == false) {
      throw new PRRuntimeException ("Couldn't create EJB test client export directory: " + exportDirFullPath);
    }
  }

  if (PRServiceUtils.createPRFile(exportDir, clientName + ".java", clientSource, "<JAVA>") == false) {
    throw new PRRuntimeException ("Couldn't create file: " + exportDirFullPath + "/" + clientName + ".java");
  }

  // The recorded path joins the directory and file name with /.
  aBindings.put("pyGeneratedFile", exportDirFullPath + "/" + clientName + ".java");

}

/**
 * Assembles the bean or plain class source in four parts: package header, one of three headers
 * chosen by the flags, an audit block plus a method per page, then the closing footer. Headers and
 * methods are chosen by the same order (Java class, then native, then SOAP), so each method body
 * refers to the client field its header declares.
 */
private String createBeanClass (String aPackage, String aClass, List aMethodList)
{
  StringBuffer buf = new StringBuffer();

  int methodCount = aMethodList.size();

  PRServiceUtils.appendPackageHeader(buf, aPackage);

  if(useJavaInterface){
    ServiceEJBGenerator.appendJavaClassHeader(buf, aPackage, aClass, statefulSession, useLocalInterface);
  } else if(useNativeInterface){
    ServiceEJBGenerator.appendNativeBeanHeader(buf, aPackage, aClass, statefulSession, useLocalInterface);
  }else{
    ServiceEJBGenerator.appendBeanHeader(buf, aPackage, aClass);
  }


  // Methods keep the list order, the same order the interfaces use.
  for (int i=0; i<methodCount; i++) {

    ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);

    PRServiceUtils.appendAuditData(buf, methodPage);

    if(useJavaInterface){
        // Java classes reuse the native method writer; in both forms each method calls a
        // PRServiceClient field named client.
        ServiceEJBGenerator.appendNativeBeanMethod(buf, methodPage, statefulSession, true);
    }else if(useNativeInterface){
        ServiceEJBGenerator.appendNativeBeanMethod(buf, methodPage, statefulSession, false);
    }else{
        // SOAP methods rely on the serviceURN constant and the SOAP client field that
        // appendBeanHeader declares.
        ServiceEJBGenerator.appendBeanMethod(buf, methodPage);
    }

  }

  PRServiceUtils.appendJavaClassFooter(buf);

  return buf.toString();
}


/**
 * Picks the Class-Path entry: native local gives APP-INF/lib/prserviceclient.jar, native remote
 * gives prserviceclient.jar, and any non-native bean gives prsoapclient.jar. Only the 2.0 jar
 * carries this manifest.
 */
private String createManifest (boolean aUseNativeInterface, boolean aUseLocalInterface)
{
  StringBuffer buf = new StringBuffer();

  buf.append("Manifest-Version: 1.0\n");

  if (aUseNativeInterface) {
    if (aUseLocalInterface) {
      buf.append("Class-Path: APP-INF/lib/prserviceclient.jar\n");
    }
    else {
      buf.append("Class-Path: prserviceclient.jar\n");
    }
  } else {
    buf.append("Class-Path: prsoapclient.jar\n");
  }

  return buf.toString();
}



/**
 * Builds the remote home, FooHome extending EJBHome, choosing the native or SOAP form from the
 * flag.
 */
private String createHomeClass (String aPackage, String aClass)
{
  StringBuffer buf = new StringBuffer();

  PRServiceUtils.appendPackageHeader(buf, aPackage);

  if (useNativeInterface) {
    appendNativeEJBHomeInterface(buf, aClass, true, statefulSession);
  }
  else {
    appendEJBHomeInterface(buf, aClass, true);
  }

  return buf.toString();
}


/**
 * Builds the local home, FooLocalHome extending EJBLocalHome, whose create methods return
 * FooLocal.
 */
private String createLocalHomeClass (String aPackage, String aClass)
{
  StringBuffer buf = new StringBuffer();

  PRServiceUtils.appendPackageHeader(buf, aPackage);

  if (useNativeInterface) {
    appendNativeEJBHomeInterface(buf, aClass, false, statefulSession);
  }
  else {
    appendEJBHomeInterface(buf, aClass, false);
  }

  return buf.toString();
}

/**
 * Builds the remote interface: a header opening the interface, one declaration per method page,
 * then the footer that closes it.
 */
private String createRemoteClass (String aPackage, String aClass, List aMethodList)
{
  StringBuffer buf = new StringBuffer();

  int methodCount = aMethodList.size();

  PRServiceUtils.appendPackageHeader(buf, aPackage);

  appendRemoteHeader(buf, aClass, useNativeInterface);

  for (int i=0; i<methodCount; i++) {

    ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);

    PRServiceUtils.appendAuditData(buf, methodPage);

    appendEJBMethod(buf, methodPage, true, statefulSession, useNativeInterface);
  }

  PRServiceUtils.appendJavaClassFooter(buf);

  return buf.toString();
}


/**
 * Builds the local interface in the same way, but the declarations omit RemoteException.
 */
private String createLocalClass (String aPackage, String aClass, List aMethodList)
{
  StringBuffer buf = new StringBuffer();

  int methodCount = aMethodList.size();

  PRServiceUtils.appendPackageHeader(buf, aPackage);

  appendLocalHeader(buf, aClass, useNativeInterface);

  for (int i=0; i<methodCount; i++) {

    ClipboardPage methodPage = (ClipboardPage)aMethodList.get(i);

    PRServiceUtils.appendAuditData(buf, methodPage);

    appendEJBMethod(buf, methodPage, false, statefulSession, useNativeInterface);
  }

  PRServiceUtils.appendJavaClassFooter(buf);

  return buf.toString();
}

/**
 * Native beans get a descriptor whose session type follows the package mode. SOAP beans get one
 * that always says Stateful and carries the server URL entry.
 */
private String createXMLDescriptor (String aPackage, String aClass, String aBaseURL, String aEjbVersion)
{
  StringBuffer buf = new StringBuffer();

  if (useNativeInterface) {

    if (statefulSession) {
      appendNativeXMLDescriptor(buf, aPackage, aClass, aBaseURL, aEjbVersion, "Stateful", useLocalInterface);
    }
    else {
      appendNativeXMLDescriptor(buf, aPackage, aClass, aBaseURL, aEjbVersion, "Stateless", useLocalInterface);
    }
  }
  else {
    ServiceEJBGenerator.appendXMLDescriptor(buf, aPackage, aClass, aBaseURL, aEjbVersion);
  }

  return buf.toString();
}


/**
 * Appends the header of a session bean that forwards calls through a SOAP client.
 */
private static void appendBeanHeader (StringBuffer aBuf, String aPackage, String aClass)
{
  // The URN built from EJB, the package and the class is embedded as a constant and prefixes every
  // SOAP action URI that appendBeanMethod generates.
  String serviceURN = SOAPUtils.createServiceURN ("EJB", aPackage, aClass);

  aBuf.append("import java.net.*;\n");
  aBuf.append("import java.rmi.*;\n");
  aBuf.append("import java.util.*;\n");
  aBuf.append("import javax.ejb.*;\n");
  aBuf.append("import javax.naming.*;\n");
  aBuf.append("import com.lanritec.belvarex.services.soapclient.*;\n\n");

  // Eight ejbCreate overloads follow, one for each create signature appendEJBHomeInterface
  // declares. The container pairs create and ejbCreate by parameter list, so the two lists must
  // change together.
  aBuf.append("public class " + aClass + "Bean implements SessionBean\n");
  aBuf.append("{\n");
  aBuf.append("\tprivate final static String serviceURN = \"" + serviceURN + "\";\n");
  aBuf.append("\tprivate PegaSOAPClient client = null;\n\n");
  aBuf.append("\tpublic " + aClass + "Bean()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
  // Overloads that take a server URL build the client directly and declare no CreateException.
  aBuf.append("\tpublic void ejbCreate(String serverURL, String userName, String password)\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\tclient = new PegaSOAPClient(serverURL, userName, password);\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbCreate(String serverURL)\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\tclient = new PegaSOAPClient(serverURL);\n");
  aBuf.append("\t}\n\n");
  // Overloads without a server URL wrap any lookup or construction failure in a CreateException
  // carrying the exception text.
  aBuf.append("\tpublic void ejbCreate(String userName, String password)\n");
  aBuf.append("\t\tthrows CreateException\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\ttry\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\t// get the host name and port values from the environment\n");
  aBuf.append("\t\t\tContext initCtx = new InitialContext();\n");
  // The overloads without a server URL read it from the env-entry "BelvaRex/ServerURL" that
  // appendXMLDescriptor writes into the descriptor.
  aBuf.append("\t\t\tString serverURL = (String)initCtx.lookup(\"java:comp/env/BelvaRex/ServerURL\");\n\n");
  aBuf.append("\t\t\tclient = new PegaSOAPClient(serverURL, userName, password);\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch (Exception ex)\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\tthrow new CreateException(ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbCreate()\n");
  aBuf.append("\t\tthrows CreateException\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\ttry\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\t// get the host name and port values from the environment\n");
  aBuf.append("\t\t\tContext initCtx = new InitialContext();\n");
  aBuf.append("\t\t\tString serverURL = (String)initCtx.lookup(\"java:comp/env/BelvaRex/ServerURL\");\n\n");
  aBuf.append("\t\t\tclient = new PegaSOAPClient(serverURL);\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch (Exception ex)\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\tthrow new CreateException(ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  // The remoteHost and remotePort overloads pass the two extra values through to the client
  // constructor.
  aBuf.append("\tpublic void ejbCreate(String serverURL, String userName, String password, String remoteHost, int remotePort)\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\tclient = new PegaSOAPClient(serverURL, userName, password, remoteHost, remotePort);\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbCreate(String serverURL, String remoteHost, int remotePort)\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\tclient = new PegaSOAPClient(serverURL, remoteHost, remotePort);\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbCreate(String userName, String password, String remoteHost, int remotePort)\n");
  aBuf.append("\t\tthrows CreateException\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\ttry\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\t// get the host name and port values from the environment\n");
  aBuf.append("\t\t\tContext initCtx = new InitialContext();\n");
  aBuf.append("\t\t\tString serverURL = (String)initCtx.lookup(\"java:comp/env/BelvaRex/ServerURL\");\n\n");
  aBuf.append("\t\t\tclient = new PegaSOAPClient(serverURL, userName, password, remoteHost, remotePort);\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch (Exception ex)\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\tthrow new CreateException(ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbCreate(String remoteHost, int remotePort)\n");
  aBuf.append("\t\tthrows CreateException\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\ttry\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\t// get the host name and port values from the environment\n");
  aBuf.append("\t\t\tContext initCtx = new InitialContext();\n");
  aBuf.append("\t\t\tString serverURL = (String)initCtx.lookup(\"java:comp/env/BelvaRex/ServerURL\");\n\n");
  aBuf.append("\t\t\tclient = new PegaSOAPClient(serverURL, remoteHost, remotePort);\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch (Exception ex)\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\tthrow new CreateException(ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  // The lifecycle callbacks are empty; the client is only ever created in ejbCreate.
  aBuf.append("\tpublic void ejbRemove()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbActivate()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbPassivate()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void setSessionContext(SessionContext sc)\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
}

/**
 * Appends the header of a plain Java class that calls the services through a PRServiceClient.
 */
private static void appendJavaClassHeader (StringBuffer aBuf, String aPackage, String aClass, boolean aStatefulSession, boolean aUseLocalInterface)
{

  // The generated class gets its PRServiceClient from the factory as either the local or the
  // remote Java-class type. Stateful classes call initStateful with class URI pkg.Foo.* and a
  // property map; stateless classes call initStateless.
  aBuf.append("import java.util.*;\n");
  aBuf.append("import com.lanritec.belvarex.services.client.*;\n");
  aBuf.append("import com.lanritec.belvarex.pub.services.PRApplicationException;\n");
  aBuf.append("public class " + aClass + "\n");
  aBuf.append("{\n");
  aBuf.append("\t// Session property types \n");
  // The USERNAME and PASSWORD key constants exist only for stateful classes, whose constructor
  // accepts a property map.
  if(aStatefulSession){
  aBuf.append("\tpublic static final String USERNAME = \"UserName\";\n");
  aBuf.append("\tpublic static final String PASSWORD = \"Password\";\n");
  }
  aBuf.append("\tpublic static final String REMOTELOGHOST = \"RemoteLogHost\";\n");
  aBuf.append("\tpublic static final String REMOTELOGPORT = \"RemoteLogPort\";\n");
  aBuf.append("\n");
  aBuf.append("\tprivate PRServiceClient client = null;\n\n");

  if(aStatefulSession){
  aBuf.append("\tpublic " + aClass + "(java.util.HashMap aSessionProperties)throws Exception\n");
  aBuf.append("\t{\n");
  // For package pkg and class Foo the generated URI is pkg.Foo.*.
  aBuf.append("\t\t\tString classURI = \"" + aPackage + "." + aClass + ".*\";\n");
  if(aUseLocalInterface){
  aBuf.append("\t\tclient = PRServiceClientFactory.getClient(PRServiceClient.LOCAL_JAVA_CLASS);\n");
  }else{
  aBuf.append("\t\tclient = PRServiceClientFactory.getClient(PRServiceClient.REMOTE_JAVA_CLASS);\n");
  }
  aBuf.append("\t\t\tclient.initStateful(classURI, aSessionProperties);\n");
  aBuf.append("\t}\n\n");
  }

  // The no-argument constructor passes null properties when stateful.
  aBuf.append("\tpublic " + aClass + "()throws Exception\n");
  aBuf.append("\t{\n");
  // classURI is declared only when stateful, matching its only use in initStateful below.
  if(aStatefulSession){
  aBuf.append("\t\t\tString classURI = \"" + aPackage + "." + aClass + ".*\";\n");
  }
  if(aUseLocalInterface){
  aBuf.append("\t\tclient = PRServiceClientFactory.getClient(PRServiceClient.LOCAL_JAVA_CLASS);\n");
  }else{
  aBuf.append("\t\tclient = PRServiceClientFactory.getClient(PRServiceClient.REMOTE_JAVA_CLASS);\n");
  }
  if(aStatefulSession){
  aBuf.append("\t\t\tclient.initStateful(classURI, null);\n");
  }else{
  aBuf.append("\t\t\tclient.initStateless();\n");
  }
  aBuf.append("\t}\n\n");
  // release() simply forwards to client.release().
  aBuf.append("\tpublic void release () throws Exception\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\t\tclient.release();\n");
  aBuf.append("\t}\n\n");

}

/**
 * Appends the header of a session bean that calls the services through a PRServiceClient.
 */
private static void appendNativeBeanHeader (StringBuffer aBuf, String aPackage, String aClass, boolean aStatefulSession, boolean aUseLocalInterface)
{
  // The native bean gets its client from the factory as the EJB_COMPONENT type and initializes it
  // inside ejbCreate.
  aBuf.append("import java.util.*;\n");
  aBuf.append("import java.util.logging.*;\n");
  aBuf.append("import javax.ejb.*;\n");
  aBuf.append("import com.lanritec.belvarex.services.client.*;\n");
  aBuf.append("import com.lanritec.belvarex.pub.services.PRApplicationException;\n");
  aBuf.append("public class " + aClass + "Bean implements SessionBean\n");
  aBuf.append("{\n");
  aBuf.append("\tprivate PRServiceClient client = null;\n\n");
  // The generated bean logs through java.util.logging under the name pkg.FooBean.
  aBuf.append("\tprivate static final Logger oLog = Logger.getLogger(\"" + aPackage + "." + aClass + "Bean\");\n\n");
  aBuf.append("\tpublic " + aClass + "Bean()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");

  // This HashMap ejbCreate pairs with the create(HashMap) that appendNativeEJBHomeInterface adds
  // for stateful homes.
  if(aStatefulSession){
  aBuf.append("\tpublic void ejbCreate(java.util.HashMap aSessionProperties)\n");
  aBuf.append("\t\t\t\t\t\t\t\t\tthrows CreateException\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\tString classURI = \"" + aPackage + "." + aClass + ".*\";\n");
  // The client is obtained before the try, so only initialization failures become CreateException.
  aBuf.append("\t\tclient = PRServiceClientFactory.getClient(PRServiceClient.EJB_COMPONENT);\n");
  aBuf.append("\t\ttry{\n");
  aBuf.append("\t\t\tclient.initStateful(classURI, aSessionProperties);\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch(Exception ex){\n");
  aBuf.append("\t\t\tthrow new CreateException(\"Failed to create PRServiceClient client, \" + ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  }

  aBuf.append("\tpublic void ejbCreate()\n");
  aBuf.append("\t\t\t\t\t\t\t\t\tthrows CreateException\n");
  aBuf.append("\t{\n");
  if(aStatefulSession){
  aBuf.append("\t\tString classURI = \"" + aPackage + "." + aClass + ".*\";\n");
  }
  aBuf.append("\t\tclient = PRServiceClientFactory.getClient(PRServiceClient.EJB_COMPONENT);\n");
  aBuf.append("\t\ttry{\n");
  if(aStatefulSession){
  aBuf.append("\t\t\tclient.initStateful(classURI, null);\n");
  }else{
  aBuf.append("\t\t\tclient.initStateless();\n");
  }
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch(Exception ex){\n");
  aBuf.append("\t\t\tthrow new CreateException(\"Failed to create PRServiceClient client, \" + ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  // ejbRemove releases the client and only logs a warning if that fails.
  aBuf.append("\tpublic void ejbRemove()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t\ttry{\n");
  aBuf.append("\t\t\tclient.release();\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch(Exception ex){\n");
  aBuf.append("\t\t\toLog.warning(\"Failed to remove PRServiceClient client, \" + ex.toString());\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbActivate()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void ejbPassivate()\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
  aBuf.append("\tpublic void setSessionContext(SessionContext sc)\n");
  aBuf.append("\t{\n");
  aBuf.append("\t}\n\n");
}

/**
 * Writes one public method whose body packs its arguments into a list, calls
 * client.invoke(methodURI, null, list), and unwraps element 0 of the returned list as the result.
 * It reads pyCusPackage, pyCusClass, pyCusMethod, the pyReturns fields and the pyParameters page
 * list.
 */
private static void appendNativeBeanMethod (StringBuffer aBuf, ClipboardPage aMethodPage, boolean isStateful, boolean useJavaInterface)
{
  String packageName = aMethodPage.getString("pyCusPackage");
  String className = aMethodPage.getString("pyCusClass");
  String methodName = aMethodPage.getString("pyCusMethod");

  String returnsFrom = aMethodPage.getString("pyReturnsFrom");
  String returns = aMethodPage.getString("pyReturns");
  String returnType = aMethodPage.getString("pyReturnsType");
  boolean hasReturnValue = false;
  boolean returnTypeIsArray = false;

  // Check return type

  if (returnsFrom.length() > 0 && returns.length() > 0) {
    // A return value exists only when both pyReturnsFrom and pyReturns are non-empty; otherwise
    // pyReturnsType is ignored and the method is void.
    hasReturnValue = true;

    // A trailing [] is stripped so getJavaType sees the element type; int[], for example, becomes
    // int with returnTypeIsArray set.
    if (returnType.endsWith("[]")) {
      returnType = returnType.substring(0, returnType.length()-2);
      returnTypeIsArray = true;
    }
  }

  // Generate method header

  aBuf.append("\tpublic ");

  if (hasReturnValue) {
    aBuf.append(PRServiceUtils.getJavaType(returnType));

    if (returnTypeIsArray) {
      aBuf.append("[]");
    }
  }
  else {
    aBuf.append("void");
  }

  aBuf.append(" ").append(methodName).append("(");

  ClipboardProperty params = aMethodPage.getProperty("pyParameters");
  int paramCount = params.size();

  // Parameter pages are read from index 1 through size. An empty pyDataType on the first page
  // means no parameters, while empty types on later pages are not skipped.
  for (int i=1; i<=paramCount; i++) {

    ClipboardPage paramPage = params.getPageValue(i);

    String paramType = paramPage.getString("pyDataType");
    boolean paramTypeIsArray = false;

    if (i == 1 && paramType.length() == 0) {
      break;
    }

    if (paramType.endsWith("[]")) {
      paramType = paramType.substring(0, paramType.length()-2);
      paramTypeIsArray = true;
    }

    // Parameters are named arg1, arg2 and so on by position; the body below refers to them by
    // those names.
    if (i > 1) {
      aBuf.append(", ");
    }

    aBuf.append(PRServiceUtils.getJavaType(paramType));

    if (paramTypeIsArray) {
      aBuf.append("[]");
    }

    aBuf.append(" arg").append(i);
  }

  aBuf.append(") throws Exception, PRApplicationException {\n");

    // Stateful methods use the bare method name as URI. Stateless ones use pkg.Class.method, so
    // Acct, Svc and get give Acct.Svc.get.
    if(isStateful){
      aBuf.append("\t\tString methodURI = \"").append(methodName).append("\";\n");
    }else{
      aBuf.append("\t\tString methodURI = \"").append(packageName).append(".").append(className).append(".").append(methodName).append("\";\n");
    }
    // The capacity is the page count, even when the first page is empty and nothing is added.
    aBuf.append("\t\tArrayList reqParams = new ArrayList(").append(paramCount).append(");\n");

  for (int i=1; i<=paramCount; i++) {

    ClipboardPage paramPage = params.getPageValue(i);

    String paramType = paramPage.getString("pyDataType");

    // The raw type still ends in [] here, which the test below relies on to pass arrays through
    // unchanged.
    if (i == 1 && paramType.length() == 0) {
      break;
    }

    aBuf.append("\t\treqParams.add(");

    // Non-array, non-class types go through getWrapperClassInstance; arrays and Java class types
    // are added as the argument itself.
    if (!paramType.endsWith("[]") && !MiscServiceUtils.isJavaClassType(paramType)) {
      aBuf.append(PRServiceUtils.getWrapperClassInstance(paramType, "arg" + i));
    }
    else {
      aBuf.append("arg").append(i);
    }

    aBuf.append(");\n");
  }

  aBuf.append("\t\tArrayList resList = null;\n");

  aBuf.append("\t\t// Invoke the EJB Service method\n");
   // The null middle argument is passed on every call; only the URI and the list vary.
   aBuf.append("\t\tresList = (ArrayList)client.invoke(methodURI, null, reqParams);\n");

  if (hasReturnValue) {

    String returnTypeStr = PRServiceUtils.getJavaType(returnType);

    aBuf.append("\t\t// Get returned value\n\n");
    // The generated code expects the returned list to hold the return value at index 0.
    aBuf.append("\t\tObject returnParam = resList.get(0);\n\n");

    if (returnTypeIsArray) {
      aBuf.append("\t\t").append(returnTypeStr).append(" [] retval = ");
    }
    else {
      aBuf.append("\t\t").append(returnTypeStr).append(" retval = ");
    }

    // The byte[] case tests the mapped Java type of the already de-arrayed return type; the
    // returned value is cast to String and its getBytes result goes through the accessor.
    if (PRServiceUtils.getJavaType(returnType).equals("byte[]")) {
      aBuf.append(PRServiceUtils.getWrapperClassAccessor(returnType, "((String)returnParam).getBytes();\n\n"));
    }
    else if (returnTypeIsArray || MiscServiceUtils.isJavaClassType(returnTypeStr)) {

      // Arrays and Java class types are cast directly from the returned object.
      if (returnTypeIsArray) {
        aBuf.append("(").append(returnTypeStr).append(" []) returnParam;\n\n");
      }
      else {
        aBuf.append("(").append(returnTypeStr).append(") returnParam;\n\n");
      }
    }
    else {
      // Any other type is unwrapped from the returned object by the wrapper accessor.
      aBuf.append(PRServiceUtils.getWrapperClassAccessor(returnType, "returnParam")).append(";\n\n");
    }

    aBuf.append("\t\treturn retval;\n");
  }

  aBuf.append("\t}\n\n");
}


/**
 * Writes a SOAP-backed bean method. It builds a request message of typed parameter objects named
 * after pyParameterName and a response message shaped like the expected result, then invokes the
 * client with action URI serviceURN#method and reads the result back from the response parameter.
 */
private static void appendBeanMethod (StringBuffer aBuf, ClipboardPage aMethodPage)
{
  String methodName = aMethodPage.getString("pyCusMethod");

  String returnsFrom = aMethodPage.getString("pyReturnsFrom");
  String returns = aMethodPage.getString("pyReturns");
  String returnType = aMethodPage.getString("pyReturnsType");
  boolean hasReturnValue = false;
  boolean returnTypeIsArray = false;

  // Check return type

  if (returnsFrom.length() > 0 && returns.length() > 0) {
    hasReturnValue = true;

    if (returnType.endsWith("[]")) {
      returnType = returnType.substring(0, returnType.length()-2);
      returnTypeIsArray = true;
    }
  }

  // Generate method header

  aBuf.append("\tpublic ");

  if (hasReturnValue) {
    aBuf.append(PRServiceUtils.getJavaType(returnType));

    if (returnTypeIsArray) {
      aBuf.append("[]");
    }
  }
  else {
    aBuf.append("void");
  }

  aBuf.append(" ").append(methodName).append("(");

  ClipboardProperty params = aMethodPage.getProperty("pyParameters");
  int paramCount = params.size();

  for (int i=1; i<=paramCount; i++) {

    ClipboardPage paramPage = params.getPageValue(i);

    String paramType = paramPage.getString("pyDataType");
    boolean paramTypeIsArray = false;

    if (i == 1 && paramType.length() == 0) {
      break;
    }

    if (paramType.endsWith("[]")) {
      paramType = paramType.substring(0, paramType.length()-2);
      paramTypeIsArray = true;
    }

    if (i > 1) {
      aBuf.append(", ");
    }

    aBuf.append(PRServiceUtils.getJavaType(paramType));

    if (paramTypeIsArray) {
      aBuf.append("[]");
    }

    aBuf.append(" arg").append(i);
  }

  aBuf.append(") throws Exception {\n");

  // serviceURN is the constant that appendBeanHeader writes, so this writer only fits classes with
  // that header.
  aBuf.append("\t\tString methodName = \"").append(methodName).append("\";\n");
  aBuf.append("\t\tString actionURI = serviceURN + \"#").append(methodName).append("\";\n\n");

  // Generate request message

  aBuf.append("\t\t// Build the SOAP request message\n");
  // The request list capacity is the page count; an empty first type still leaves the list empty.
  aBuf.append("\t\tArrayList reqParams = new ArrayList(").append(paramCount).append(");\n");

  for (int i=1; i<=paramCount; i++) {

    ClipboardPage paramPage = params.getPageValue(i);

    String paramName = paramPage.getString("pyParameterName");
    String paramType = paramPage.getString("pyDataType");

    if (i == 1 && paramType.length() == 0) {
      break;
    }

    // An array argument argN is first copied into argNList with each element passed through
    // getWrapperClassInstance, then sent as one array parameter typed by its element type; int[]
    // arg2 becomes arg2List tagged TYPE_INT.
    if (paramType.endsWith("[]")) {
      paramType = paramType.substring(0, paramType.length()-2);

      aBuf.append("\t\tList arg").append(i);
      aBuf.append("List = new ArrayList(arg").append(i).append(".length);\n");
      aBuf.append("\t\tfor (int i=0; i<arg").append(i).append(".length; i++)\n");
      aBuf.append("\t\t\targ").append(i).append("List.add(");
      aBuf.append(PRServiceUtils.getWrapperClassInstance(paramType, "arg" + i + "[i]"));
      aBuf.append(");\n");
      aBuf.append("\t\treqParams.add(new PegaSOAPArray(\"");
      aBuf.append(paramName);
      aBuf.append("\", PegaSOAPParameterBase.");
      aBuf.append(ServiceEJBGenerator.getSOAPParamType(paramType));
      aBuf.append(", arg").append(i).append("List));\n");
    }
    else {
      // Java class types and scalars use different parameter classes, but both carry the name, the
      // SOAP type constant and the wrapped value.
      if (MiscServiceUtils.isJavaClassType(paramType)) {
        aBuf.append("\t\treqParams.add(new PegaSOAPJavaClass(\"");
      } else {
        aBuf.append("\t\treqParams.add(new PegaSOAPScalar(\"");
      }

      aBuf.append(paramName);
      aBuf.append("\", PegaSOAPParameterBase.");
      aBuf.append(ServiceEJBGenerator.getSOAPParamType(paramType));
      aBuf.append(", ");
      aBuf.append(PRServiceUtils.getWrapperClassInstance(paramType, "arg" + i));
      aBuf.append("));\n");
    }
  }

  aBuf.append("\t\tPegaSOAPMessage reqMsg = new PegaSOAPMessage(serviceURN, methodName, reqParams);\n\n");

  // Generate response message

  aBuf.append("\t\t// Build the SOAP response message\n");

  // The response carries a placeholder parameter named pyReturnValue whose class and SOAP type
  // match the declared return; the value is read from it after invoke.
  if (hasReturnValue) {
    if (returnTypeIsArray) {
      aBuf.append("\t\tPegaSOAPArray returnParam = new PegaSOAPArray");
    }
    else if (MiscServiceUtils.isJavaClassType(returnType)){
	    aBuf.append("\t\tPegaSOAPJavaClass returnParam = new PegaSOAPJavaClass");
    }
    else {
      aBuf.append("\t\tPegaSOAPScalar returnParam = new PegaSOAPScalar");
    }

    aBuf.append("(\"pyReturnValue\", PegaSOAPParameterBase.");
    aBuf.append(ServiceEJBGenerator.getSOAPParamType(returnType)).append(");\n");
    aBuf.append("\t\tList resParams = new ArrayList(1);\n");
    aBuf.append("\t\tresParams.add(returnParam);\n");
  }
  else {
    // Void methods send an empty response parameter list.
    aBuf.append("\t\tList resParams = new ArrayList(0);\n;");
  }

  aBuf.append("\t\tPegaSOAPMessage resMsg = new PegaSOAPMessage(serviceURN, methodName, resParams);\n\n");

  // Invoke the service

  aBuf.append("\t\t// Invoke the remote SOAP service\n");
  aBuf.append("\t\ttry\n");
  aBuf.append("\t\t{\n");
  // SOAP failures are rethrown as plain Exception with the original as cause, matching the throws
  // Exception clause the interfaces declare.
  aBuf.append("\t\t\tclient.invoke(actionURI, reqMsg, resMsg);\n");
  aBuf.append("\t\t}\n");
  aBuf.append("\t\tcatch(PegaSOAPException ex)\n");
  aBuf.append("\t\t{\n");
  aBuf.append("\t\t\tthrow new Exception(\"PegaSOAPClient invoke method failed: \" + ex.toString(), ex);\n");
  aBuf.append("\t\t}\n\n");

  // Get returned value

  if (hasReturnValue) {
    aBuf.append("\t\t// Get the return value\n");

    // Array results are copied element by element from getArrayValues into a new typed array
    // through the accessor.
    if (returnTypeIsArray) {
      aBuf.append("\t\tList retvalList = returnParam.getArrayValues();\n");
      aBuf.append("\t\tint retvalCount = retvalList.size();\n");
      aBuf.append("\t\t").append(PRServiceUtils.getJavaType(returnType)).append("[] retval = new ");
      aBuf.append(PRServiceUtils.getJavaType(returnType)).append("[retvalCount];\n");
      aBuf.append("\t\tfor (int i=0; i<retvalCount; i++)\n");
      aBuf.append("\t\t\tretval[i] = ");
      aBuf.append(PRServiceUtils.getWrapperClassAccessor(returnType, "retvalList.get(i)"));
      aBuf.append(";\n\n");
    }
    else {
      aBuf.append("\t\t").append(PRServiceUtils.getJavaType(returnType)).append(" retval = ");

      // As in the native writer, a byte[] mapping converts the returned String with getBytes.
      if (PRServiceUtils.getJavaType(returnType).equals("byte[]")) {
        aBuf.append(PRServiceUtils.getWrapperClassAccessor(returnType, "((String)returnParam.getValue()).getBytes()"));
      }
      else {
        aBuf.append(PRServiceUtils.getWrapperClassAccessor(returnType, "returnParam.getValue()"));
      }

      aBuf.append(";\n\n");
    }

    aBuf.append("\t\treturn retval;\n");
  }

  aBuf.append("\t}\n\n");
}


/**
 * Appends a method declaration of the remote or local EJB interface.
 */
private static void appendEJBMethod (StringBuffer aBuf, ClipboardPage aMethodPage, boolean aRemote, boolean aIsStateful, boolean aIsNative)
{
  // Reads the same method-page fields as the bean writers, so interface and bean signatures agree
  // in name, return type and parameter types.
  String methodName = aMethodPage.getString("pyCusMethod");

  String returnsFrom = aMethodPage.getString("pyReturnsFrom");
  String returns = aMethodPage.getString("pyReturns");
  String returnType = aMethodPage.getString("pyReturnsType");
  boolean hasReturnValue = false;
  boolean returnTypeIsArray = false;

  // Check return type

  if (returnsFrom.length() > 0 && returns.length() > 0) {
    hasReturnValue = true;

    if (returnType.endsWith("[]")) {
      returnType = returnType.substring(0, returnType.length()-2);
      returnTypeIsArray = true;
    }
  }

  // Generate method header

  aBuf.append("\tpublic ");

  if (hasReturnValue) {
    aBuf.append(PRServiceUtils.getJavaType(returnType));

    if (returnTypeIsArray) {
      aBuf.append("[]");
    }
  }
  else {
    aBuf.append("void");
  }

  aBuf.append(" ").append(methodName).append("(");

  ClipboardProperty params = aMethodPage.getProperty("pyParameters");
  int paramCount = params.size();

  // Unlike the bean writers, interface parameters take their names from pyParameterName; the same
  // first-page empty-type rule ends the list.
  for (int i=1; i<=paramCount; i++) {

    ClipboardPage paramPage = params.getPageValue(i);

    String paramName = paramPage.getString("pyParameterName");
    String paramType = paramPage.getString("pyDataType");
    boolean paramTypeIsArray = false;

    if (i == 1 && paramType.length() == 0) {
      break;
    }

    if (paramType.endsWith("[]")) {
      paramType = paramType.substring(0, paramType.length()-2);
      paramTypeIsArray = true;
    }

    if (i > 1) {
      aBuf.append(", ");
    }

    aBuf.append(PRServiceUtils.getJavaType(paramType));

    if (paramTypeIsArray) {
      aBuf.append("[]");
    }

    aBuf.append(" ").append(paramName);
  }

  // The throws clause depends on the kind: remote adds RemoteException and native adds
  // PRApplicationException. A native local method, for example, declares throws Exception,
  // PRApplicationException.
  if (aRemote) {
    if (aIsNative) {
      aBuf.append(") throws Exception, PRApplicationException, RemoteException;\n\n");
    }
    else {
      aBuf.append(") throws Exception, RemoteException;\n\n");
    }
  }
  else {
    if (aIsNative) {
      aBuf.append(") throws Exception, PRApplicationException;\n\n");
    }
    else {
      aBuf.append(") throws Exception;\n\n");
    }
  }
}


/**
 * Writes a complete home interface, including its closing brace, declaring eight create methods.
 * They return the remote type Foo, or FooLocal for local homes, and must mirror the ejbCreate
 * overloads in appendBeanHeader.
 */
private static void appendEJBHomeInterface (StringBuffer aBuf, String aClass, boolean aRemote)
{
  aBuf.append("import javax.ejb.*;\n");
  String remoteException;

  if(aRemote){
      remoteException = "RemoteException, ";
      aBuf.append("import java.rmi.*;\n");
      aBuf.append("public interface " + aClass + "Home extends EJBHome\n");
  }else{
      // Local homes drop RemoteException from every throws clause.
      remoteException = "";
      aBuf.append("public interface " + aClass + "LocalHome extends EJBLocalHome\n");
      // aClass is reassigned so the create methods below return the local interface type.
      aClass = aClass + "Local";
  }
  aBuf.append("{\n");
  aBuf.append("\t" + aClass + " create(String serverURL, String userName, String password)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create(String serverURL)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create(String userName, String password)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create()\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create(String serverURL, String userName, String password, String remoteHost, int remotePort)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create(String serverURL, String remoteHost, int remotePort)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create(String userName, String password, String remoteHost, int remotePort)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("\t" + aClass + " create(String remoteHost, int remotePort)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("}\n");
}

/**
 * Native homes declare only create() and, when stateful, create(HashMap), matching the native
 * bean's ejbCreate forms. The constants name the session property keys, as in the Java-class
 * header.
 */
private static void appendNativeEJBHomeInterface (StringBuffer aBuf, String aClass, boolean aRemote, boolean aStatefulSession)
{
  aBuf.append("import javax.ejb.*;\n");
  String remoteException;

  if(aRemote){
      remoteException = "RemoteException, ";
      aBuf.append("import java.rmi.*;\n");
      aBuf.append("public interface " + aClass + "Home extends EJBHome\n");
  }else{
      remoteException = "";
      aBuf.append("public interface " + aClass + "LocalHome extends EJBLocalHome\n");
      aClass = aClass + "Local";
  }

  aBuf.append("{\n");
  aBuf.append("\t// Session property types \n");
  if(aStatefulSession){
  aBuf.append("\tpublic static final String USERNAME = \"UserName\";\n");
  aBuf.append("\tpublic static final String PASSWORD = \"Password\";\n");
  }
  aBuf.append("\tpublic static final String REMOTELOGHOST = \"RemoteLogHost\";\n");
  aBuf.append("\tpublic static final String REMOTELOGPORT = \"RemoteLogPort\";\n");
  aBuf.append("\n");

  // The HashMap form appears only for stateful sessions, mirroring the bean header.
  if(aStatefulSession){
  aBuf.append("\t" + aClass + " create(java.util.HashMap aSessionProperties)\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  }

  aBuf.append("\t" + aClass + " create()\n");
  aBuf.append("\t\tthrows " + remoteException + "CreateException;\n");
  aBuf.append("}\n");
}


/**
 * Writes the imports and the opening of the remote interface only; createRemoteClass adds the
 * methods and the footer closes it. The native variant imports PRApplicationException, which
 * native declarations throw.
 */
private static void appendRemoteHeader (StringBuffer aBuf, String aClass, boolean aUseNative)
{
    aBuf.append("import java.rmi.*;\n");
    aBuf.append("import java.util.*;\n");
    aBuf.append("import javax.ejb.*;\n\n");
    if (aUseNative) {
      aBuf.append("import com.lanritec.belvarex.services.client.*;\n");
      aBuf.append("import com.lanritec.belvarex.pub.services.PRApplicationException;\n");
    }
    else {
      aBuf.append("import com.lanritec.belvarex.services.soapclient.*;\n");
    }
    aBuf.append("public interface " + aClass + " extends EJBObject\n");
    aBuf.append("{\n");
}




/**
 * The same as the remote header, but the interface is FooLocal extending EJBLocalObject, and
 * java.rmi is not imported since local methods omit RemoteException.
 */
private static void appendLocalHeader (StringBuffer aBuf, String aClass, boolean aUseNative)
{
    aBuf.append("import java.util.*;\n");
    aBuf.append("import javax.ejb.*;\n\n");
    if (aUseNative) {
      aBuf.append("import com.lanritec.belvarex.services.client.*;\n");
      aBuf.append("import com.lanritec.belvarex.pub.services.PRApplicationException;\n");
    }
    else {
      aBuf.append("import com.lanritec.belvarex.services.soapclient.*;\n");
    }
    aBuf.append("public interface " + aClass + "Local extends EJBLocalObject\n");
    aBuf.append("{\n");
}

private static void appendXMLDescriptor (StringBuffer aBuf, String aPackage, String aClass, String aBaseURL, String aEjbVersion)
{
  aBuf.append("<?xml version=\"1.0\" ?>\n\n");

  // Only the exact string 1.1 gets the 1.1 DTD; every other value gets the 2.0 DTD.
  if (aEjbVersion.equals("1.1")) {
    aBuf.append("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");
  }
  else {
    aBuf.append("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
  }

  aBuf.append("\n");
  aBuf.append("<ejb-jar id=\"ejb-jar_" + aClass + "\">\n");
  aBuf.append("\t<description>EJB descriptor file generated by BelvaRex Process Commander - Pegasystems, Inc.</description>\n");
  aBuf.append("\t<enterprise-beans>\n");
  aBuf.append("\t\t<session id=\"Session_" + aClass + "\">\n");
  aBuf.append("\t\t\t<description>Session Bean " + aClass + "</description>\n");
  aBuf.append("\t\t\t<ejb-name>" + aClass + "</ejb-name>\n");
  aBuf.append("\t\t\t<home>" + aPackage + "." + aClass + "Home</home>\n");
  aBuf.append("\t\t\t<remote>" + aPackage + "." + aClass + "</remote>\n");
  // Local home and local elements are added only for exact 2.0, matching the sources that were
  // compiled.
  if ("2.0".equals(aEjbVersion)) {
    aBuf.append("\t\t\t<local-home>" + aPackage + "." + aClass + "LocalHome</local-home>\n");
    aBuf.append("\t\t\t<local>" + aPackage + "." + aClass + "Local</local>\n");
  }
  aBuf.append("\t\t\t<ejb-class>" + aPackage + "." + aClass + "Bean</ejb-class>\n");
  // SOAP beans always declare a Stateful session type regardless of the package's processing mode,
  // and use bean-managed transactions.
  aBuf.append("\t\t\t<session-type>Stateful</session-type>\n");
  aBuf.append("\t\t\t<transaction-type>Bean</transaction-type>\n");
  aBuf.append("\t\t\t<env-entry>\n");
  aBuf.append("\t\t\t\t<env-entry-name>BelvaRex/ServerURL</env-entry-name>\n");
  aBuf.append("\t\t\t\t<env-entry-type>java.lang.String</env-entry-type>\n");
  // A base URL ending in /app gives the entry value /app/PRSOAPServlet.
  aBuf.append("\t\t\t\t<env-entry-value>" + aBaseURL + "/PRSOAPServlet</env-entry-value>\n");
  aBuf.append("\t\t\t</env-entry>\n");
  aBuf.append("\t\t</session>\n");
  aBuf.append("\t</enterprise-beans>\n");
  aBuf.append("</ejb-jar>\n");
}



/**
 * Builds the contents of the session properties file used by the generated client.
 */
private String appendPropertyFile(boolean aUseLocalInterface){
    StringBuffer buf = new StringBuffer();

    // The properties file states local or remote from the flag passed in.
    String localInterface = aUseLocalInterface ? "local": "remote";

    // Set up default properties
    // Specify JNDI context factory based on JVM parameter or installed supported classes.

    String initCtxFactory = System.getProperty("java.naming.factory.initial");
    final String [] className = {
        "com.ibm.websphere.naming.WsnInitialContextFactory",
        "weblogic.jndi.WLInitialContextFactory",
        "org.jnp.interfaces.NamingContextFactory"
      };

    // With no system property, the three names are tried in order and the first one that loads
    // wins; a failed load just moves on to the next.
    if(initCtxFactory == null){

        Class cl = null;

        for (int idx=0;(idx < className.length && cl == null); idx++){
            try{
                cl = Class.forName(className [idx]);
            }catch(Exception ex){
                //Ignore, atempt the load on the next iteration.
            }
        }

        if(cl != null){
            initCtxFactory = cl.getName();
        }
    }

    // If nothing was found, the factory becomes empty, and that empty value drives the
    // commenting-out below.
    if(initCtxFactory == null) initCtxFactory = "";

    // Get hostname of local machine
    String hostName = "localhost";
    String providerURL = "";

    // The host name and provider URL are computed only when a factory is known; a failing
    // local-host lookup leaves localhost.
    if (initCtxFactory.equals("") == false){
        try {
            InetAddress     inetAddr        = InetAddress.getLocalHost();
            String          host            = inetAddr.getHostName();
            // A leading / is removed, then anything up to the first remaining /, so x/y becomes y.
            if (host.startsWith("/")) host = host.substring(1);
            // Strip any prefix up to the first '/'
            int idx = host.indexOf ("/");
            if (idx > 0) host = host.substring (idx+1);
            hostName = host;
        }
        catch (Exception ex) {
            /* ignore */
        }

        providerURL = hostName;

        if(initCtxFactory.startsWith("com.ibm")){
            providerURL = "iiop://" + hostName + ":2809";
        }else if (initCtxFactory.startsWith("weblogic")){
            providerURL = "t3://" + hostName + ":7001" ;
        }
    }

    // Without a factory, the factory and URL lines are written behind a leading # so they stay
    // inactive.
    String comment = initCtxFactory.equals("") ? "#" : "";

    buf.append("#-- PRPC server JNDI properties\n");
    buf.append(comment + "java.naming.factory.initial=" + initCtxFactory + "\n");
    buf.append(comment + "java.naming.provider.url=" + providerURL + "\n");
    buf.append("#java.naming.security.principal=\n");
    buf.append("#java.naming.security.credentials=\n");
    buf.append("#\n");
    buf.append("#-- JNDI names of PRService EJBs\n");
    buf.append("PRServiceStatefulName=ejb/PRServiceStateful\n");
    buf.append("PRServiceStatelessName=ejb/PRServiceStateless\n");
    buf.append("#\n");
    buf.append("#-- InterfaceType: 'local' or 'remote'\n");
    // The interface type line is always active, set to local or remote.
    buf.append("PRInterfaceType=" + localInterface + "\n");
    buf.append("#\n");
    buf.append("#-- Optional BelvaRex Service properties\n");
    buf.append("#   These properties can be also specified as application client input parameters\n");
    buf.append("#   Note that input parameter values will take precedent over the values specified in this file\n");
    buf.append("#UserName=\n");
    buf.append("#Password=\n");
    buf.append("#RemoteLogHost=\n");
    buf.append("#RemoteLogPort=\n");

    return buf.toString();
  }


/**
 * Like appendXMLDescriptor, but the session type comes from the caller and there is no server URL
 * entry.
 */
private static void appendNativeXMLDescriptor (StringBuffer aBuf, String aPackage, String aClass, String aBaseURL, String aEjbVersion, String aSessionType, boolean aUseLocalInterface)
{
  aBuf.append("<?xml version=\"1.0\" ?>\n\n");

  if (aEjbVersion.equals("1.1")) {
    aBuf.append("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");
  }
  else {
    aBuf.append("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
  }

  aBuf.append("\n");
  aBuf.append("<ejb-jar id=\"ejb-jar_" + aClass + "\">\n");
  aBuf.append("\t<description>EJB descriptor file generated by BelvaRex Process Commander - Pegasystems, Inc.</description>\n");
  aBuf.append("\t<enterprise-beans>\n");
  aBuf.append("\t\t<session id=\"Session_" + aClass + "\">\n");
  aBuf.append("\t\t\t<description>Session Bean " + aClass + "</description>\n");
  aBuf.append("\t\t\t<ejb-name>" + aClass + "</ejb-name>\n");
  aBuf.append("\t\t\t<home>" + aPackage + "." + aClass + "Home</home>\n");
  aBuf.append("\t\t\t<remote>" + aPackage + "." + aClass + "</remote>\n");
  if ("2.0".equals(aEjbVersion)) {
    aBuf.append("\t\t\t<local-home>" + aPackage + "." + aClass + "LocalHome</local-home>\n");
    aBuf.append("\t\t\t<local>" + aPackage + "." + aClass + "Local</local>\n");
  }
  aBuf.append("\t\t\t<ejb-class>" + aPackage + "." + aClass + "Bean</ejb-class>\n");
  // The session type is Stateful or Stateless, as createXMLDescriptor chooses from the package
  // mode.
  aBuf.append("\t\t\t<session-type>" + aSessionType + "</session-type>\n");
  aBuf.append("\t\t\t<transaction-type>Bean</transaction-type>\n");

  // Local native beans declare a local EJB reference; for Stateless it is ejb/PRServiceStateless,
  // linked to pr3beans.jar#PRServiceStateless.
  if (aUseLocalInterface) {
    aBuf.append("\t\t\t<ejb-local-ref id=\"EJBLocalRef_PRService"  + aSessionType + "\">\n");
    aBuf.append("\t\t\t\t<ejb-ref-name>ejb/PRService"  + aSessionType + "</ejb-ref-name>\n");
    aBuf.append("\t\t\t\t<ejb-ref-type>Session</ejb-ref-type>\n");
    aBuf.append("\t\t\t\t<local-home>com.lanritec.pegarulesejb.PRService"  + aSessionType + "LocalHome</local-home>\n");
    aBuf.append("\t\t\t\t<local>com.lanritec.pegarulesejb.PRService"  + aSessionType + "Local</local>\n");
    aBuf.append("\t\t\t\t<ejb-link>pr3beans.jar#PRService"  + aSessionType + "</ejb-link>\n");
    aBuf.append("\t\t\t</ejb-local-ref>\n");
  }

  aBuf.append("\t\t</session>\n");
  aBuf.append("\t</enterprise-beans>\n");
  aBuf.append("</ejb-jar>\n");
}

/**
 * Returns the constant name that generated code appends after the SOAP parameter base class,
 * matched without regard to case; Int gives TYPE_INT, for example. Anything unrecognised yields an
 * empty string.
 */
private static String getSOAPParamType (String aKey)
{
  if (aKey.equalsIgnoreCase("string")) return "TYPE_STRING";
  if (aKey.equalsIgnoreCase("boolean")) return "TYPE_BOOLEAN";
  if (aKey.equalsIgnoreCase("byte")) return "TYPE_BYTE";
  if (aKey.equalsIgnoreCase("int")) return "TYPE_INT";
  if (aKey.equalsIgnoreCase("short")) return "TYPE_SHORT";
  if (aKey.equalsIgnoreCase("long")) return "TYPE_LONG";
  if (aKey.equalsIgnoreCase("float")) return "TYPE_FLOAT";
  if (aKey.equalsIgnoreCase("double")) return "TYPE_DOUBLE";
  if (aKey.equalsIgnoreCase("datetime")) return "TYPE_DATETIME";
  if (aKey.equalsIgnoreCase("base64binary")) return "TYPE_BASE64BINARY";
  // Java class types are checked after all the fixed names, so a fixed name always wins.
  if (MiscServiceUtils.isJavaClassType(aKey)) return "TYPE_JAVACLASS";

  return "";
}

}
