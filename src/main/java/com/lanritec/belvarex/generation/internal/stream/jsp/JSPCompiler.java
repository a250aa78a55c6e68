package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Main entry point of the JSP compiler.
 * 
 */
final class JSPCompiler {

  private static final String VERSION = ModuleVersion
      .register("$Id: JSPCompiler.java 69724 2013-09-24 19:19:02Z DevUserA $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

  /**
   * A cache of tag library descriptor (.tld) locations based on the tag library
   * URIs used in the current Java package
   */
  private static final TLDLocationsCache oLocationsCache = new TLDLocationsCache();

  /**
   * The compilation context for this compilation unit
   */
  private final JSPCompilationContext mContext;

  /**
   * The nodes of the page being compiled
   */
  JSPNode.Nodes mPageNodes;

  private JSPPageInfo mPageInfo;

  /**
   * Constructs new JSPCompiler with given compilation context
   * 
   * @param aContext context for the page to compile
   */
  JSPCompiler(JSPCompilationContext aContext) {
    mContext = aContext;
  }

  /**
   * Executes all phases of the JSP compilation
   * 
   * @throws JSPException
   */
  void generateJava() throws JSPException {

    // Every run builds fresh page info and a fresh bean repository, so beans from an earlier run
    // are dropped. Bean classes are loaded through the context's loader.
    mPageInfo = new JSPPageInfo(new JSPBeanRepository(mContext.getClassLoader()));
    JSPParserController parserController = new JSPParserController(mContext, this);
    JSPNode.Nodes pageNodes = parserController.parse(mContext.getAssembler().getSource(), null);
    mPageNodes = pageNodes;

    // Validate and process attributes
    JSPValidator.validate(this, pageNodes);

    // Collect page info
    JSPCollector.collect(this, mPageNodes);

    // Generate code.
    if (System.getSecurityManager() == null) {
      // Validation and collection always finish before generation. Collection fills the page info
      // and the per-tag flags.
      JSPGenerator.generate(this, mPageNodes);
    } else {
      try {
        // With a security manager installed, generation runs with this code's own permissions
        // rather than those of every caller on the stack.
        AccessController.doPrivileged(new PrivilegedExceptionAction() {

          public Object run() throws JSPException {
            JSPGenerator.generate(JSPCompiler.this, mPageNodes);
            return null;
          }
        });
      } catch (PrivilegedActionException ex) {
        // run() can throw only JSPException as a checked exception, so this cast holds.
        throw (JSPException) ex.getException();
      }
    }
  }

  /**
   * Get the compilation page information
   * 
   * @return the page information
   */
  JSPPageInfo getPageInfo() {
    return mPageInfo;
  }

  /**
   * Gets the StreamBuilder that is being compiled.
   * 
   * @return the StreamBuilder assembler being compiled
   */
  StreamBuilderAssembler getAssembler() {
    return mContext.getAssembler();
  }

}
