package com.lanritec.belvarex.integration.config.internal.mdconverters.javaproperty;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.common.PREngineProvider;

import java.beans.IntrospectionException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Support for Java Property mode.
 */

public class JavaPropertyProcessing {

  public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software Inc.";
  public static final String VERSION = ModuleVersion
      .register("$Id: JavaPropertyProcessing.java,v 1.5 2006/04/26 21:10:54 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper(JavaPropertyProcessing.class);

  private String xsdDocument = null;
  private List mTargetProperties = null;
  private String mTargetClassName;
  private Class mTargetClass;
  private JavaXSDTransform javaXsdTransform;

  /**
   * Mark that the converter is being called from design time.
   */
  protected boolean designTime = true;

  /**
   * Compared against COMPAT_42SP1 by the transform; the public entry points pass Double.MAX_VALUE
   * when no level is given, which enables every compatibility-gated behavior.
   */
  protected double compatability;

  public static final double COMPAT_42SP2 = 4.0202;

  public static final double COMPAT_42SP1 = 4.0201;

  /**
   * Loads the target class eagerly, so an unknown class name fails here with
   * ClassNotFoundException before any schema work starts.
   */
  protected JavaPropertyProcessing(String className) throws ClassNotFoundException {
    mTargetClassName = className;
    mTargetClass = PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(mTargetClassName);
  }

  /**
   * Get the generated schema document.
   * <p>
   * The schema is generated totally in memory during the conversion. The
   * generated schema will point to dynamically generated java object wrappers.
   * 
   * @return the schema document
   */
  private String getXsdDocument() {
    return xsdDocument;
  }

  /**
   * Set the target variables for this class. The target variables are the
   * variables that will be added to the schema document.
   * <p>
   * Using this method for define which properties of the underlying properties
   * are translated into the schema.
   * 
   * @param value - A list of string that represent the properties to be
   *          included into the schema.
   */
  private void setTargetProperties(List value) {
    mTargetProperties = value;
  }

  private void convert() {
    // Order matters: constructXSD creates javaXsdTransform and fills its generated-class map,
    // which writeObjectWrappers reads; reversing these would dereference a null transform.
    xsdDocument = constructXSD();
    writeObjectWrappers();
  }

  /**
   * Construct the XSD document.
   * <p>
   * The XSD string is generated dynamically from the target class.
   * 
   * @return - A String representing the contents of the XSD document.
   */
  protected String constructXSD() {

    // IntrospectionException is checked, so it is rethrown unchecked with the target class name
    // for context.
    try {

      // construct types creates all of the complex and complex extension types
      // for the java class and its dependent classes.

      javaXsdTransform = new JavaXSDTransform(compatability);

      // A null property list means every readable property of the class is included.
      javaXsdTransform.addXSDTypes(mTargetProperties, mTargetClass);

      return javaXsdTransform.getSchema();

    } catch (IntrospectionException ie) {
      throw new PRRuntimeException("Unexpected exception while introspecting '" + mTargetClassName
          + "'", ie);
    }
  }

  /**
   * Writes a wrapper source for each class recorded during schema construction, then compiles them
   * all in one pass at the end.
   */
  private void writeObjectWrappers() {

    try {

      WrapperGenerator.PRObjWrapperCompiler compiler = new WrapperGenerator.PRObjWrapperCompiler();

      Map generatedClasses = javaXsdTransform.getGeneratedClasses();
      Iterator it = generatedClasses.entrySet().iterator();
      while (it.hasNext()) {

        Map.Entry el = (Map.Entry) it.next();

        java.lang.Class javaClass = (java.lang.Class) el.getValue();

        WrapperGenerator wrapperGenerator = new WrapperGenerator(javaClass, compatability);

        // At design time every wrapper is regenerated; at runtime wrappers that already load are
        // skipped.
        if (!designTime) {
          // at runtime check and see if the wrapper class exists, if it doesn't
          // then we can generate it.
          String wrapperClassName = wrapperGenerator.getTargetWrapperFullName();
          try {
            PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(wrapperClassName);
            // Wrapper already loadable, so nothing is written for this class.
            continue;
          } catch (ClassNotFoundException cnfe) {
            if (oLog.isDebugEnabled()) {
              oLog.debug(wrapperClassName + " was not found, we will generate for it.");
            }
          }
        }

        // Gives the generator the full set of generated classes, keyed by class name.
        wrapperGenerator.setDesiredClassTypes(generatedClasses);
        String objWrapperSource = wrapperGenerator.genPRObjectWrapper();

        compiler.writeObjectWrapperImpl(wrapperGenerator, objWrapperSource);
      }

      // Runs once even when every class was skipped, in which case nothing was written.
      compiler.compileObjectWrapperImpl();

    } catch (IntrospectionException ie) {
      throw new PRRuntimeException("Unexpected exception while introspecting '" + mTargetClassName
          + "'", ie);
    }

  }

  /**
   * Synchronized on the class, so only one conversion runs at a time across both entry points.
   */
  public synchronized static String designTime(String className) throws ClassNotFoundException {
    return designTime(className, null, Double.MAX_VALUE);
  }

  public synchronized static String designTime(String className, java.util.List requiredPropertyNames,
      double compatability) throws ClassNotFoundException {
    JavaPropertyProcessing jpp = new JavaPropertyProcessing(className);
    jpp.setTargetProperties(requiredPropertyNames);
    jpp.designTime = true;
    jpp.compatability = compatability;
    jpp.convert();
    return jpp.getXsdDocument();
  }

  /**
   * Generates wrappers only if wrapperName cannot be loaded; an already present wrapper makes this
   * a no-op.
   */
  public synchronized static void runTime(String wrapperName, String wrappedName) {
    try {
      PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(wrapperName);
    } catch (ClassNotFoundException cnfe1) {

      try {
        JavaPropertyProcessing jpp = new JavaPropertyProcessing(wrappedName);
        jpp.designTime = false;
        // Runtime always uses the newest compatibility level.
        jpp.compatability = Double.MAX_VALUE;
        jpp.convert();
      } catch (ClassNotFoundException cnfe2) {

        // Only a missing wrapped class is reported here; introspection failures surface from
        // convert as PRRuntimeException.
        throw new PRRuntimeException("Unexpected issue attempting to generate wrapper class "
            + wrapperName + ".", cnfe2);
      }

    }
  }
}
