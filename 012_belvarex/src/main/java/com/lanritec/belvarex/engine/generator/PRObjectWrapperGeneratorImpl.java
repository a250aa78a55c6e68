/*
 * Maps Java type names to wrapper class names and back, and produces wrapper classes on demand. A
 * wrapper name is the type name with a prpcwrapper package segment inserted before the simple
 * name. typeNameFromWrapperName removes that segment again and rejects names without it.
 * generateWrapper refuses names not in that form, hands the wrapper and wrapped names to
 * JavaPropertyProcessing, then loads the wrapper through PRClassLoaderUtils.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;
import com.lanritec.belvarex.services.mdconverters.javaproperty.JavaPropertyProcessing;
import com.lanritec.belvarex.util.PRClassLoaderUtils;

public class PRObjectWrapperGeneratorImpl implements PRObjectWrapperGenerator {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperGeneratorImpl.java,v 1.5 2006/04/26 21:10:19 devuser Exp $");


  public static final String PRPC_WRAPPER_PACKAGE = "prpcwrapper";


  public String wrapperNameFromTypeName(String typeName) {

    String wrapperName;

    if ( (typeName == null) || (typeName.length() == 0)) {
      throw new IllegalArgumentException("Must supply a fully qualified type name.");
    }
    else {
      // The suffix keeps its leading dot, so a.b.C splits into prefix a.b and suffix .C, giving
      // a.b.prpcwrapper.C. A name without a dot, such as C, gives prpcwrapper.C.
      int last = typeName.lastIndexOf('.');
      if (last == -1) {
        wrapperName = PRPC_WRAPPER_PACKAGE + "." + typeName;
      }
      else {
        String prefix = typeName.substring(0, last);
        String suffix = typeName.substring(last);

        StringBuffer buffer = StringBufferFactory.acquire(512);

        buffer.append(prefix);
        buffer.append('.');
        buffer.append(PRPC_WRAPPER_PACKAGE);
        buffer.append(suffix);

        wrapperName = StringBufferFactory.exchangeForString(buffer);


      }
    }
    return wrapperName;
  }

  public String typeNameFromWrapperName(String wrapperName) {

    String typeName;

    if ( (wrapperName == null) || (wrapperName.length() == 0)) {
      throw new IllegalArgumentException("Must supply a fully qualified type name.");
    }
    else {
      int last = wrapperName.lastIndexOf('.');

      // A value below 1 means there is no dot or only a leading one, so there is no package
      // segment to check.
      if (last < 1) {
          throw new IllegalArgumentException("'" + wrapperName + "' does no appear to be a wrapper this class generated.");
      }

      // For a.b.prpcwrapper.C, last points at the dot before C and nextLast at the dot after b.
      // The segment between them is prpcwrapper, the suffix is C and the prefix is a.b, giving
      // a.b.C. For prpcwrapper.C, nextLast is -1 and the result is just C.
      int nextLast = wrapperName.lastIndexOf('.', last - 1);
      String lastPackageComponent = wrapperName.substring(nextLast + 1, last);

      if (!PRPC_WRAPPER_PACKAGE.equals(lastPackageComponent)) {
        throw new IllegalArgumentException("'" + wrapperName + "' does no appear to be a wrapper this class generated.");
      }

      String suffix = wrapperName.substring(last + 1);
      if (nextLast == -1) {
        typeName = suffix;
      }
      else {
        String prefix = wrapperName.substring(0, nextLast);
        StringBuffer buffer = StringBufferFactory.acquire(512);

        buffer.append(prefix);
        buffer.append('.');
        buffer.append(suffix);

        typeName = StringBufferFactory.exchangeForString(buffer);

      }


    }

    return typeName;
  }

  
  public Class generateWrapper(String wrapperClassName) throws PRObjectWrapperException {

      // This check runs before the try, so a null or empty name reaches the caller as an
      // IllegalArgumentException rather than being wrapped.
      if (isCustomWrapper(wrapperClassName)) {
          throw new PRObjectWrapperException(wrapperClassName + " appears to be a custom wrapper; will not overwrite.");
      }

      try {
        
          // This cannot reject the name here, because isCustomWrapper has already required the
          // prpcwrapper segment.
          String wrappedClassName = typeNameFromWrapperName(wrapperClassName);

          JavaPropertyProcessing.runTime(wrapperClassName, wrappedClassName);

          return PRClassLoaderUtils.loadClass(wrapperClassName);

      }
      catch(PRRuntimeException pre) {
          // A PRRuntimeException passes through unchanged; any other failure, including errors
          // from generating or loading, becomes a PRObjectWrapperException naming the wrapper.
          throw pre;
      }
      catch (Throwable th) {
          throw new PRObjectWrapperException("Unexpected exception generating wrapper class '" + wrapperClassName + "'.", th);
      }
      
  }


  private boolean isCustomWrapper(String wrapperClassName) {

      if ( (wrapperClassName == null) || (wrapperClassName.length() == 0)) {
          throw new IllegalArgumentException("Must supply a wrapper class name.");
      }

      // Consider any class name without a package prefix, or whose last package
      // component is not the wrapper package, custom.

      int last = wrapperClassName.lastIndexOf('.');
      // Applies the same segment test as typeNameFromWrapperName, but answers true where that
      // method would throw.
      if (last < 1) {
          return true;
      }
      int nextLast = wrapperClassName.lastIndexOf('.', last - 1);
      String lastPackageComponent = wrapperClassName.substring(nextLast + 1, last);
      if (!PRPC_WRAPPER_PACKAGE.equals(lastPackageComponent)) {
          return true;
      }

      return false;
  }

}
