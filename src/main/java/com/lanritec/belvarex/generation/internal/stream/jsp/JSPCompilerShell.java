package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Runtime shell around the JSP parser and compilation implementation.
 * 
 */
public final class JSPCompilerShell {

  private static final String VERSION = ModuleVersion
      .register("$Id: JSPCompilerShell.java 69724 2013-09-24 19:19:02Z DevUserA $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

  private static final LogHelper oLog = new LogHelper(JSPCompilerShell.class);

  /**
   * The servlet context for the current Java package.
   */
  private static final JSPServletContext oContext = new JSPServletContext();

  /**
   * A cache of tag library descriptor (.tld) locations based on the tag library
   * URIs used in the current Java package
   */
  private static final TLDLocationsCache oLocationsCache = new TLDLocationsCache();

  private final StreamBuilderAssembler mAssembler;

  /**
   * Initializes the conversion service.
   * 
   * @param aCompileTimePath the compile time path
   * @param aWebRootPath the web root, as a VFS path or a local directory
   */
  public static void init(List aCompileTimePath, String aWebRootPath) {

    // A VFS path is used as a URL directly. A local path becomes a file URL with forward slashes
    // and a trailing '/', so it resolves as a directory. For example, "C:\web" becomes
    // "file:C:/web/".
    try {
      URL urlWebRoot = null;
      if (FileStorageManager.isVFSPath(aWebRootPath)) {
        urlWebRoot = new URL(aWebRootPath);
      } else {
        urlWebRoot = new URL("file:" + aWebRootPath.replace('\\', '/') + '/');
      }
      oContext.initialize(urlWebRoot);
      oLocationsCache.initialize(oContext, aCompileTimePath);
    } catch (MalformedURLException me) {
      // A malformed root is only logged. The context and the cache stay uninitialized, and init
      // returns normally.
      oLog.error(me);
    }
  }

  /**
   * Creates a new <code>JSPCompilerShell</code> object.
   * 
   * @param aAssembler the StreamBuilder assembler to compile
   */
  public JSPCompilerShell(StreamBuilderAssembler aAssembler) {
    mAssembler = aAssembler;
  }

  /**
   * Compiles the JSP stored in the given generator to Java.
   * 
   * @throws JSPException if the JSP cannot be successfully parsed and
   *             converted to Java
   */
  public void execute() throws JSPException {
    // Each execute builds a new context and compiler, so nothing carries over between
    // compilations.
    JSPCompilationContext context = new JSPCompilationContext(this);
    JSPCompiler compiler = context.createCompiler();
    compiler.generateJava();
  }

  /**
   * Gets the StreamBuilder that is being compiled.
   * 
   * @return the StreamBuilder assembler being compiled
   */
  StreamBuilderAssembler getAssembler() {
    return mAssembler;
  }

  TLDLocationsCache getTLDLocationsCache() {
    return oLocationsCache;
  }

  /**
   * Adds a local file that has a URI that points to a tld to the tld cache.
   * 
   * @param aChild the file to add
   */
  public static void addLocalFileToTLDLocationsCache(File aChild) {
    oLocationsCache.addLocalFile(aChild);
  }

  /**
   * This shuts down the shared cache for every shell, not only this one.
   */
  public static void shutdown() {
    oLocationsCache.shutdown();
  }
}
