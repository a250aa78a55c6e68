package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;

import java.util.List;
import com.lanritec.belvarex.integration.config.internal.mdconverters.javaproperty.JavaPropertyProcessing;
import com.lanritec.belvarex.integration.config.internal.mdconverters.javaproperty.WrapperGenerator;
import com.lanritec.belvarex.common.PREngineProvider;

/**
 * <p>Externally callable PRObjectWrapperGenerator.
 * </p>
 */
public class PRObjectWrapperGeneratorImpl implements PRObjectWrapperGenerator {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: PRObjectWrapperGeneratorImpl.java,v 1.6 2006/06/13 14:39:55 bjones Exp $");


  //---- public interface ----



  /**
   * <p>Converts the specified Java object type name into the wrapper class
   *    name that this generator would use for it.
   * </p>
   *
   * @defpre <code>typeName</code> is the name of a Java type that PRPC can
   *                               inspect, usually by finding one of its classes
   *                               on the PRPC class path.
   * @defpre <code>typeName</code> is a fully qualified name; in other words, must
   *                               include the package name.
   *
   * @param  typeName the type that we want to convert to a wrapper class name.
   */
  public String wrapperNameFromTypeName(String typeName)
  {
      if (typeName==null || typeName.length()==0) {
          throw new IllegalArgumentException("Must supply a fully qualified type name.");
      }

      int last = typeName.lastIndexOf('.');

      // A type in the default package maps to a wrapper inside the wrapper package itself, for
      // example Foo to prpcwrapper.Foo.
      if (last==-1) {
          return PRPC_WRAPPER_PACKAGE+'.'+typeName;
      }

      String prefix = typeName.substring(0,last);
      // The suffix keeps its leading dot, for example java.util.Date gives prefix java.util and
      // suffix .Date.
      String suffix = typeName.substring(last);

      StringBuffer buffer = StringBufferFactory.acquire(512);

      // Types whose names begin with java are moved under com.lanritec, so java.util.Date becomes
      // com.lanritec.java.util.prpcwrapper.Date; the check also matches packages such as javax.
      if (typeName.startsWith("java")) { // hard coded package prefix for class loading
          buffer.append("com.lanritec.");
      }

      buffer.append(prefix).append('.').append(PRPC_WRAPPER_PACKAGE).append(suffix);

      String wrapperName = StringBufferFactory.exchangeForString(buffer);

      return wrapperName;
  }


  /**
   * <p>Converts the specified wrapper class name into the name of the java object
   *    type that the wrapper was generated for.  It is assumed that the provided
   *    wrapper name matches the one for this class would generate -- in other
   *    words, that the wrapper was not written independently of this class.
   * </p>
   *
   * @param wrapperName the wrapper class name whose wrapped java object type we want.
   */
  public String typeNameFromWrapperName(String wrapperName)
  {
      if (wrapperName==null || wrapperName.length()==0) {
          throw new IllegalArgumentException("Must supply a fully qualified type name.");
      }

      int last = wrapperName.lastIndexOf('.');

      // A leading dot or no dot at all cannot hold the wrapper package component, so the name is
      // rejected.
      if (last<1) {
          throw new IllegalArgumentException("'"+wrapperName+"' does no appear to be a wrapper this class generated.");
      }

      // When there is only one dot, nextLast is -1 and the component starts at index 0, for
      // example prpcwrapper.Foo.
      int nextLast = wrapperName.lastIndexOf('.',last-1);

      String lastPackageComponent = wrapperName.substring(nextLast+1,last);

      if (!PRPC_WRAPPER_PACKAGE.equals(lastPackageComponent)) {
          throw new IllegalArgumentException("'"+wrapperName+"' does no appear to be a wrapper this class generated.");
      }

      String suffix = wrapperName.substring(last+1);

      // Reverses the default-package case of wrapperNameFromTypeName: prpcwrapper.Foo gives Foo.
      if (nextLast==-1) {
          return suffix;
      }
      
      String prefix = wrapperName.substring(0,nextLast);

      // Undoes the com.lanritec prefix added for java packages, so com.lanritec.java.util.prpcwrapper.Date
      // gives java.util.Date.
      if (prefix.startsWith("com.lanritec.java")) {
          prefix = prefix.substring("com.lanritec.".length());
      }

      StringBuffer buffer = StringBufferFactory.acquire(512);

      buffer.append(prefix).append('.').append(suffix);

      String typeName = StringBufferFactory.exchangeForString(buffer);

      return typeName;
  }


  /**
   *     <p>Generate the specified wrapper class.
   *     </p>
   *
   *     @defpre the outer class for <code>wrapperClassName</code> is able to be looked up by
   *             calling <code>typeNameFromWrapperName()</code>.
   *
   *     @defpre the class becomes loadable by calling
   *             <code>typeNameFromWrapperName(wrapperClassName)</code>&mdash;in other words,
   *             the class must be on the class path.
   *
   *     @param  wrapperClassName the wrapper we want generated.
   *
   *     @throws PRObjectWrapperException generation of the wrapper failed for any reason.
   */
  public Class generateWrapper(String wrapperClassName) throws PRObjectWrapperException
  {
      // A name whose last package component is not prpcwrapper is treated as custom and never
      // regenerated, so a hand-written class is not overwritten.
      if (isCustomWrapper(wrapperClassName)) {
          throw new PRObjectWrapperException(wrapperClassName+" appears to be a custom wrapper; will not overwrite.");
      }

      try {
          String wrappedClassName = typeNameFromWrapperName(wrapperClassName);

          JavaPropertyProcessing.runTime(wrapperClassName,wrappedClassName);

          return PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(wrapperClassName);
      }
      catch (PRRuntimeException pre) {
          throw pre;
      }
      catch (Throwable th) {
          throw new PRObjectWrapperException("Unexpected exception generating wrapper class '"+wrapperClassName+"'.",th);
      }
  }


  /**
   * Generates the wrapper with the Java properties of the wrapped type limited to the named ones
   * (all of them for a null list); at design time the schema of the wrapped type is generated
   * with it and kept for getSchema.
   */
  public Class generateWrapper(String wrapperClassName, List propertyNames) throws PRObjectWrapperException
  {
      return generateWrapper(wrapperClassName, propertyNames, false);
  }


  /**
   * As generateWrapper(String, List); with createParentStructure the schema also declares an
   * element of the wrapped type itself, the structure enclosing its properties.
   */
  public Class generateWrapper(String wrapperClassName, List propertyNames, boolean createParentStructure)
      throws PRObjectWrapperException
  {
      if (!designTime) {
          // at run time only a missing wrapper is generated, always with every property
          return generateWrapper(wrapperClassName);
      }
      if (isCustomWrapper(wrapperClassName)) {
          throw new PRObjectWrapperException(wrapperClassName+" appears to be a custom wrapper; will not overwrite.");
      }

      try {
          String wrappedClassName = typeNameFromWrapperName(wrapperClassName);

          String theSchema = JavaPropertyProcessing.designTime(wrappedClassName, propertyNames, compatibility);

          if (createParentStructure) {
              theSchema = addParentElement(theSchema, PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(wrappedClassName));
          }
          schema = theSchema;

          return PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(wrapperClassName);
      }
      catch (PRRuntimeException pre) {
          throw pre;
      }
      catch (Throwable th) {
          throw new PRObjectWrapperException("Unexpected exception generating wrapper class '"+wrapperClassName+"'.",th);
      }
  }


  public String wrapperNameFromType(Class type)
  {
      return wrapperNameFromTypeName(type.getName());
  }


  public double getCompatibility()
  {
      return compatibility;
  }


  public void setDesignTime(boolean aDesignTime)
  {
      designTime = aDesignTime;
  }


  public boolean getDesignTime()
  {
      return designTime;
  }


  /**
   * The schema of the last wrapper generated at design time, null before any.
   */
  public String getSchema()
  {
      return schema;
  }


  //---- helper methods ----


  /**
   * Declares, before the end of the schema, an element named after the wrapped type whose type is
   * the complexType the schema gives that type (the one naming its wrapper class).
   */
  private String addParentElement(String aSchema, Class aWrappedType)
  {
      String wrapperAttr = "pega:pyJavaWrapperClassName=\""+WrapperGenerator.getWrapperFullName(aWrappedType, compatibility)+"\"";
      int attrPos = aSchema.indexOf(wrapperAttr);
      int endPos = aSchema.lastIndexOf("</xsd:schema>");
      if (attrPos < 0 || endPos < 0) {
          throw new PRRuntimeException("Schema generated for "+aWrappedType.getName()+" declares no complexType for its wrapper.");
      }
      int namePos = aSchema.lastIndexOf("name=\"", attrPos) + "name=\"".length();
      String typeName = aSchema.substring(namePos, aSchema.indexOf('"', namePos));
      String simpleName = aWrappedType.getName().substring(aWrappedType.getName().lastIndexOf('.')+1).replace('$', '_');

      return aSchema.substring(0, endPos)
          + "\t<xsd:element name=\""+simpleName+"\" type=\"tns:"+typeName+"\"/>\n"
          + aSchema.substring(endPos);
  }




  private boolean isCustomWrapper(String wrapperClassName)
  {
      if (wrapperClassName==null || wrapperClassName.length()==0) {
          throw new IllegalArgumentException("Must supply a wrapper class name.");
      }

      int last = wrapperClassName.lastIndexOf('.');

      // Names without a usable package component count as custom, so generateWrapper refuses them.
      if (last<1) {
          return true;
      }

      int nextLast = wrapperClassName.lastIndexOf('.',last-1);

      String lastPackageComponent = wrapperClassName.substring(nextLast+1,last);

      return !PRPC_WRAPPER_PACKAGE.equals(lastPackageComponent);
  }



  //---- state ----


  /**
   * Compatibility level handed to the schema and wrapper generation; the newest behavior unless
   * set otherwise.
   */
  private double compatibility = Double.MAX_VALUE;

  private boolean designTime = false;

  private String schema = null;


  //---- constants ----



  public static final String PRPC_WRAPPER_PACKAGE = "prpcwrapper";
}
