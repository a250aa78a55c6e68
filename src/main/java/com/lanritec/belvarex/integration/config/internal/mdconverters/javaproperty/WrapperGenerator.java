package com.lanritec.belvarex.integration.config.internal.mdconverters.javaproperty;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.JavaPropertyTransformRegistry;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.integration.config.internal.mdconverters.util.BeanUtils;
import com.lanritec.belvarex.integration.config.internal.util.PRIndexedPropertyDescriptor;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class generates the PRObjectWrapper classes.  It does this by "visiting"
 *  each of the bean properties of the java bean, in order, for the generated
 *  wrapper's methods (add, clear, copy, get, etc.).
 * For newer compatibility levels the wrapper of com.foo.FooBean is com.foo.prpcwrapper.FooBean;
 * for older ones it is com.foo.FooBeanPRPCWrapper.
 */
public class WrapperGenerator {
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Inc.";
  public static final String VERSION =
    ModuleVersion.register("$Id: WrapperGenerator.java,v 1.16 2007/04/05 19:48:28 devuser Exp $");

  private static final String CLASS_SUFFIX = "PRPCWrapper";
  private static final String DEFAULT_PACKAGE = "com.lanritec.placeholder";


  protected static LogHelper oLog = new LogHelper(WrapperGenerator.class);

  protected static final char SEP = File.separatorChar;

  //
  // The java bean has this class signature
  //
  private Class sourceBeanType;
  private String sourceBeanFullTypeName;

  // Java bean properties of the Java bean
  private PropertyDescriptor[] pds;

  // These are the parts of the generate wrapper class declaration
  protected String targetWrapperName;
  protected String targetPackageName;
    private String targetWrapperFullName;

  // Does the java bean object we're wrapping implement java.io.Serializable?
  // If so, the wrappers will implement it as well.
  private boolean implementsSerializable = false;

    // special case where we only want to generate objects wrappers for specific classes
    private Map desiredClassTypes;

    private double compatability;

  public WrapperGenerator(Class sourceBean, double compatability) throws IntrospectionException {
    this.sourceBeanType = sourceBean;
    this.pds = PRIndexedPropertyDescriptor.getPropertyDescriptors(sourceBean);

    this.compatability = compatability;

    sourceBeanFullTypeName = getBeanTypeDeclaration(sourceBeanType);

    targetPackageName = getWrapperPackageName(sourceBeanType, compatability);
    targetWrapperName = getWrapperName(sourceBeanType, compatability);
    targetWrapperFullName = getWrapperFullName(sourceBean, compatability);

    implementsSerializable = java.io.Serializable.class.
      isAssignableFrom(sourceBeanType);
  }



    public Map getDesiredClassTypes()
    {
        return desiredClassTypes;
    }
    public void setDesiredClassTypes(Map desiredClassTypes)
    {
        this.desiredClassTypes = desiredClassTypes;
    }

  /**
   * Get the java type name of the bean
   * @param bean
   * @return the name of the bean
   */
  private static String getBeanTypeDeclaration(Class bean) {
    String name = null;
    if (bean.isArray()) {
      name = new StringBuffer(bean.getComponentType().getName()).append("[]").toString();
    } else {
      name = bean.getName();
    }
    // Nested classes have 'X$Y', we want 'X.Y'
    name = name.replace('$','.');
    return name;
  }

  /**
   * Get the name of the package in which the wrapper would reside
   * @param bean
   * @return String containing the package
   */
  private static String getWrapperPackageName(Class bean, double compatability) {
    String wrapperPackageName = "";

    String beanFullTypeName;
    if (bean.isArray()) {
      beanFullTypeName = bean.getComponentType().getName();
    } else {
      beanFullTypeName = bean.getName();
    }

    int pos = beanFullTypeName.lastIndexOf('.');
    if (pos!=-1) {
      wrapperPackageName = beanFullTypeName.substring(0,pos);
    }

    // Below this level an empty package becomes DEFAULT_PACKAGE; at 4.0202 and above a
    // default-package bean keeps the empty package and only the "prpcwrapper" suffix is added.
    if (compatability < 4.0202) {
      // Ensure that there is a valid package name
      wrapperPackageName = wrapperPackageName.trim();
      if (wrapperPackageName.length()==0) {
        wrapperPackageName = DEFAULT_PACKAGE;
      }
    }

    // A package starting with "java" is prefixed, e.g. java.util gives com.lanritec.java.util, because
    // classes cannot be defined in java.* packages.
    if (wrapperPackageName.startsWith("java")) {
      // Can't use a java.* package.
      wrapperPackageName = "com.lanritec."+wrapperPackageName;
    }

    // The two thresholds 4.0201 and 4.0202 leave a gap; a level strictly between them gets neither
    // the default package nor the prpcwrapper suffix.
    if (compatability > 4.0201) {
      // All wrapper classes reside in packages ending with "prpcwrapper"
      return wrapperPackageName + "." + CLASS_SUFFIX.toLowerCase();
    } else {

      return wrapperPackageName;
    }
  }

  /**
   * Get the name of the wrapper class
   * @param bean
   * @return java.lang.String containing the packageless name of the wrapper class
   */
  private static String getWrapperName(Class bean, double compatability) {
    String wrapperName;

    if (bean.isArray()) {
        // At newer levels the array wrapper has the component's simple name; it does not collide
        // with the component's own wrapper only if other code keeps them apart, since both land in
        // the same package.
        if (compatability > 4.0201)  {
            wrapperName = bean.getComponentType().getName();
        } else {
            wrapperName = bean.getComponentType().getName()+"Array";
        }
    } else {
      wrapperName = bean.getName();
    }

    // Remove package portion of name
    int pos = wrapperName.lastIndexOf('.');
    if (pos != -1) {
      wrapperName = wrapperName.substring(pos+1);
    }

    // Get name prepared for inclusion within a source file
    wrapperName = wrapperName.replace('$','_');

      // Example: com.foo.FooBean gives FooBean at newer levels and FooBeanPRPCWrapper at older
      // levels.
      if (compatability > 4.0201)
         return wrapperName;
      else
          return wrapperName+CLASS_SUFFIX;
  }

  public static String getWrapperFullName(Class bean, double compatability) {
    String wrapperPackage = getWrapperPackageName(bean, compatability);
    // With an empty package the simple name alone is the full name, so no leading dot is emitted.
    if (wrapperPackage.length() > 0) {
      return new StringBuffer(wrapperPackage).
          append('.').append(getWrapperName(bean, compatability)).toString();
    } else {
      return getWrapperName(bean, compatability);
    }
  }

  /**
   * Generate java wrapper class from a java bean
   * @return Java source that can be compiled to a java class
   */
  public String genPRObjectWrapper() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    // Add header
    sb.append(genClassHeader());
    sb.append("\n");

    // Add constructor(s)
    sb.append(genConstructors());
    sb.append("\n");

    // Add prAdd() -- Object form
    sb.append(genAddObject());
    sb.append("\n");

    // Add prAdd() -- String form
    sb.append(genAddString());
    sb.append("\n");

    // Add prClear()
    sb.append(genClear());
    sb.append("\n");

    // Add prCopy()
    sb.append(genCopy());
    sb.append("\n");

    // Add prGetObject() -- Object non-indexed
    sb.append(genGetObject());
    sb.append("\n");

    // Add prGetObject() -- Object indexed
    sb.append(genGetObjectIndexed());
    sb.append("\n");

    // Add prGet() -- String non-indexed
    sb.append(genGetString());
    sb.append("\n");

    // Add prGet() -- String indexed
    sb.append(genGetStringIndexed());
    sb.append("\n");

    // Add prGetWrappedObject()
    sb.append(genGetWrappedObject());
    sb.append("\n");

    // Add prRemove()
    sb.append(genRemove());
    sb.append("\n");

    // Add prSetObject() -- Object non-indexed
    sb.append(genSetObject());
    sb.append("\n");

    // Add prSetObject() -- Object indexed
    sb.append(genSetObjectIndexed());
    sb.append("\n");

    // Add prSet() -- String non-indexed
    sb.append(genSetString());
    sb.append("\n");

    // Add prSet() -- String indexed
    sb.append(genSetStringIndexed());
    sb.append("\n");

    // Add prSize()
    sb.append(genSize());
    sb.append("\n");

    // Add prGetNew()
    sb.append(genGetNew());

    // Add trailing close-bracket
    sb.append("}\n");
    return sb.toString();
  }

  /**
   * @param packageName
   * @return A directory where java source lives of a given logical package.
   */
  protected static String getPackageDir(String packageName) {
    StringBuffer packageDirName = new StringBuffer();
    // Converts dots to the platform separator, e.g. com.foo.prpcwrapper gives com/foo/prpcwrapper
    // on Unix.
    int epos = packageName.indexOf(".");
    if (epos == -1) {
      packageDirName.append(packageName);
    } else {
      int spos = 0;
      while (epos != -1) {
        packageDirName.append(packageName.substring(spos, epos));
        packageDirName.append(SEP);
        spos = epos + 1;
        epos = packageName.indexOf(".",spos);
      }
      packageDirName.append(packageName.substring(spos));
    }
    return packageDirName.toString();
  }

  /**
   * Generate the header portion of the generated class including
   * - package declaration
   * - copyright notice
   * - import
   * - class declaration
   * - class constants and variables
   * @return String for The java source header.
   */
  private String genClassHeader() {
    StringBuffer sb = new StringBuffer();
    Date theDate = new Date();
    sb.append(PRCodeConstants.sCopyright.toString());
    sb.append("/**\n");
    sb.append(" * Notice: This is a generated java class; do not modify this source\n");
    sb.append(" * directly.  Custom wrappers should not be written in a package with\n");
    sb.append(" * a name that ends with 'prpcwrapper'.\n");
    sb.append(" *\n");
    sb.append(" * Date Created: ").append(theDate.toString()).append('\n');
    sb.append(" */\n\n");
    // A default-package wrapper must not emit an empty package statement, which would not compile.
    if (targetPackageName.trim().length()!=0) {
      sb.append("package ").append(targetPackageName).append(";\n\n");
    }
    sb.append("import com.lanritec.belvarex.priv.LogHelper;\n");
    sb.append("import com.lanritec.belvarex.priv.util.JavaPropertyTransformRegistry;\n");
    sb.append("import com.lanritec.belvarex.pub.PRRuntimeException;\n");
    sb.append("import com.lanritec.belvarex.pub.clipboard.ClipboardPage;\n");
    sb.append("import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;\n");
    sb.append("import com.lanritec.belvarex.pub.clipboard.JavaPropertyTransform;\n");
    sb.append("import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;\n");
    sb.append("import com.lanritec.belvarex.pub.runtime.PublicAPI;\n\n");
    sb.append("\n");
    // Serializable is only declared when the wrapped bean is Serializable, so serializing a
    // wrapper does not fail on theBean.
    if (implementsSerializable) {
    sb.append("public class ").append(targetWrapperName).append(
        " implements PRObjectWrapper, java.io.Serializable {\n");
    sb.append("static final long serialVersionUID = -456123893L;\n");
    } else {
      sb.append("public class ").append(targetWrapperName).append(
          " implements PRObjectWrapper {\n");
    }
    sb.append("\tprivate static final LogHelper oLog = new LogHelper(").
        append(sourceBeanFullTypeName).append(".class);\n");
    sb.append("\tprivate ").append(sourceBeanFullTypeName).append(" theBean;\n");
    return sb.toString();
  }

  /**
   * Generate constructor(s).  The no-argument forms are generated only when
   * the bean can be no-arg constructed.  The forms taking a ClipboardPage
   * also attach the wrapper to that page.
   * @return String java source to constructor the class
   */
  private String genConstructors() {
    StringBuffer sb = new StringBuffer();
    //
    // If the class can no-arg construct the default constructor exists.
    //
    if (canNoArgConstruct(sourceBeanType)) {
      //
      // We can construct an instance
      //
      sb.append("public ").append(targetWrapperName).append("() {\n");
      sb.append("\ttheBean = new ").append(sourceBeanFullTypeName).append("();\n");
      sb.append("}\n");

      //
      // New bean, attached to the given page
      //
      sb.append("public ").append(targetWrapperName).append("(ClipboardPage javaPage) {\n");
      sb.append("\ttheBean = new ").append(sourceBeanFullTypeName).append("();\n");
      sb.append("\tjavaPage.attachJavaObject(this);\n");
      sb.append("}\n");
    }

    // One-arg version of the bean
    sb.append("public ").append(targetWrapperName).append("(");
    sb.append(sourceBeanFullTypeName).append(" theBean) {\n");
    sb.append("\tthis.theBean = theBean;\n");
    sb.append("}\n");

    // Two-arg version of the bean
    sb.append("public ").append(targetWrapperName).append("(");
    sb.append("ClipboardPage javaPage, ");
    sb.append(sourceBeanFullTypeName).append(" theBean) {\n");
    sb.append("\tthis.theBean = theBean;\n");
    sb.append("\tjavaPage.attachJavaObject(this);\n");
    sb.append("}\n");
    return sb.toString();
  }

  /**
   * Generate prClear() method.  Removes all elements from an index property.
   * @return String java source code of the prClear() method of the wrapper.
   */
  private String genClear() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public void prClear(PublicAPI aTools, ClipboardProperty aProperty, ").
      append("String aMethodName) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("prClear"));

    // Every generated dispatch method is an if/else-if chain on aMethodName, one branch per
    // property, ending in an else that throws; with no matching properties only the throw is
    // emitted.
    List theList = filterIndexedProperties();
    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }
        String readMethodCode = getReadMethod(pd);
        if (readMethodCode != null) {
          Class propertyType = pd.getReadMethod().getReturnType();
          // Arrays are left as they are
          if (!propertyType.isArray()) {
            // Read methods requires no method arguments
            sb.append("\t\tjava.util.List theList = theBean.").append(
              readMethodCode).append(";\n");
            sb.append("\t\ttheList.clear();\n");
          }
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate prCopy() method.  This method returns a shallow copy of the
   * PRObjectWrapper.
   * @return String java source code of the prCopy() method of the wrapper.
   */
  private String genCopy() {
    StringBuffer sb = new StringBuffer();

    sb.append("public PRObjectWrapper prCopy() {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineNoArg("prCopy"));
    sb.append("\t\t// NOTICE: this is a shallow copy!\n");
    sb.append("\t\treturn new ").append(targetWrapperName).append("(theBean);\n");
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate prGetWrappedObject() method.  This method returns the java
   * object that is being wrapped.  The wrapper is a 'marker' class unifying the
   * many unique possible java objects.
   * @return String java source code of the prGetWrappedObject() method.
   */
  private String genGetWrappedObject() {
    StringBuffer sb = new StringBuffer();
    sb.append("public java.lang.Object prGetWrappedObject() {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineNoArg("prGetWrappedObject"));
    sb.append("\t\treturn theBean;\n");
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate prRemove() method.  This removes an item from an list.
   * @return String java source code to remove an item form an object.
   */
  private String genRemove() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();
    sb.append("public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("prRemove"));
    List theList = filterIndexedProperties();
    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }
        String readMethodCode = getReadMethod(pd);
        if (readMethodCode != null) {
          Class propertyType = pd.getReadMethod().getReturnType();
          // Arrays are left as they are
          if (!propertyType.isArray()) {
            sb.append("\t\tjava.util.List theList = theBean.").append(
              readMethodCode).append(";\n");
            sb.append("\t\ttheList.remove(aIndex);\n");
          }
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate the prSize() method.  Returns the number of items in a list.
   * @return String java soruce code of the prSize() method.
   */
  private String genSize() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public int prSize(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("prSize"));
    List theList = filterIndexedProperties();
    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }
        String readMethodCode = getReadMethod(pd);
        if (readMethodCode != null) {
          Class propertyType = pd.getReadMethod().getReturnType();
          if (propertyType.isArray()) {
            // Read methods requires no method arguments
            sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
              readMethodCode).append(";\n");
            sb.append("\t\treturn theArray==null?0:theArray.length;\n");
          } else {
            sb.append("\t\tjava.util.List theList = theBean.").append(
              readMethodCode).append(";\n");
            sb.append("\t\treturn theList==null?0:theList.size();\n");
          }
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate the prAdd() *String* method (used when the target bean is an
   * array or java.util.List).
   * @return String containing the java code of the prAdd() *String* method.
   */
  private String genAddString() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("String prAdd"));

    List theList = filterStringableIndexedProperties();
    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        String propertyName = pd.getName();
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(propertyName)).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(propertyName)).append(")) {\n");
        }

        // Arrays cannot grow in place, so a copy one element longer is built and passed to the
        // setter; the new element goes at aIndex.
        if (pd.isArray()) {
          String readMethod = getReadMethod(pd);
          // The setter argument is named newArray here because the converted element itself is
          // held in theValue.
          String writeMethod = getWriteMethod(pd, "newArray");
          if (readMethod == null || writeMethod == null) {
            sb.append("\t\tthrow new PRRuntimeException(\"Can't add to a ").append(
              "array '").append(propertyName).append("', requires bean to provide both a read and setter method for the array.\");\n");
          } else {
            Class propertyType = pd.getReadMethod().getReturnType();
            sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
      readMethod).append(";\n");
            sb.append("\t\tint size = theArray==null?0:theArray.length;\n");
            sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] newArray;\n");
            // Example: size 3, aIndex 1 copies element 0, puts the new value at 1, and shifts
            // elements 1 and 2 to 2 and 3.
            sb.append("\t\tif (aIndex<size) {\n");
            sb.append("\t\tnewArray = new ").append(propertyType.getComponentType().getName().replace('$','.')).append("[size+1]").append(";\n");
            sb.append("\t\tfor( int idx=0; idx<aIndex; idx++) {\n");
            sb.append("\t\t\tnewArray[idx] = theArray[idx];\n");
            sb.append("\t\t}\n");
            // Convert the incoming string value
            sb.append(typeConversion(pd.getName(), pd.getIndexedPropertyType()));
            sb.append("\t\tnewArray[aIndex] = theValue;\n");
            sb.append("\t\tfor( int idx=aIndex; idx<size; idx++) {\n");
            sb.append("\t\t\tnewArray[idx+1] = theArray[idx];\n");
            sb.append("\t\t}\n");
            // Appending at aIndex == size is allowed; any larger index throws rather than leaving
            // gaps in the array.
            sb.append("\t\t} else if (aIndex==size) {\n");
            sb.append("\t\tnewArray = new ").append(propertyType.getComponentType().getName().replace('$','.')).append("[size+1]").append(";\n");
            sb.append("\t\tfor( int idx=0; idx<size; idx++) {\n");
            sb.append("\t\t\tnewArray[idx] = theArray[idx];\n");
            sb.append("\t\t}\n");
            // Convert the incoming string value
            sb.append(typeConversion(pd.getName(), pd.getIndexedPropertyType()));
            sb.append("\t\tnewArray[size] = theValue;\n");
            sb.append("\t\t} else {\n");
            sb.append("\t\t\tthrow new PRRuntimeException(\"Index must be less than or equal to size of array, can't grow array by more than 1.  Property '").append(propertyName).append("'.\");\n");
            sb.append("\t\t}\n");
            // Replace this target in the bean instance.
            sb.append("\t\ttheBean.").append(writeMethod).append(";\n");
          }
        } else if (pd.isList()) {
          String readMethod = getReadMethod(pd);
          if (readMethod != null) {
            // Read method requires no method arguments
            sb.append("\t\tjava.util.List theList = theBean.").append(
               readMethod).append(";\n");
            Class indexedType = pd.getIndexedPropertyType();
            String indexedTypeName = indexedType.getName();
            if ( indexedTypeName.equals("java.lang.String")) {
              sb.append("\t\ttheList.add(aIndex,aValue);\n");
            } else
            if ( indexedTypeName.equals("java.lang.Boolean")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Boolean(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Float")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Float(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Double")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Double(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Long")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Long(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Byte")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Byte(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Integer")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Integer(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Short")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Short(aValue));\n");
            } else
            if ( indexedTypeName.equals("java.lang.Character")) {
              sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Character(aValue.charAt(0)));\n");
            } else {
              // Only these wrapper types are accepted for String-form list elements; any other
              // element type fails at generation time, not at run time.
              throw new PRRuntimeException("Indexed property type '"+indexedTypeName+"' for property "
                +propertyName+" is not expected.");
            }
          } else {
            sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
          }
        } else {
          // An indexed property is expected to be either an array or a List; anything else stops
          // generation.
          throw new PRRuntimeException("Indexed property '"+propertyName+
                "' is neither array or list?");
        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate the prAdd() *OBJECT* method (used when the target bean is an
   * array or java.util.List).
   * @return String containing the java code of the prAdd() *OBJECT* method.
   */
  private String genAddObject() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("Object prAdd"));

    List theList = filterNonStringableIndexedProperties();
    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        String propertyName = pd.getName();
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(propertyName)).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(propertyName)).append(")) {\n");
        }

        if (pd.isArray()) {
          String readMethod = getReadMethod(pd);
          String writeMethod = getWriteMethod(pd);
          if (readMethod == null || writeMethod == null) {
            sb.append("\t\tthrow new PRRuntimeException(\"Can't add to a ").append(
              "array '").append(propertyName).append("', requires bean to provide both a read and setter method for the array.\");\n");
          } else {
            Class propertyType = pd.getReadMethod().getReturnType();
            // Array types require no method args
            sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
              readMethod).append(";\n");
            sb.append("\t\tint size = theArray==null?0:theArray.length;\n");
            sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] theValue;\n");
            sb.append("\t\tif (aIndex<size) {\n");
            sb.append("\t\t\t").append("theValue = new ").append(propertyType.getComponentType().getName().replace('$','.')).append("[size+1]").append(";\n");
            sb.append("\t\t\tfor( int idx=0; idx<aIndex; idx++) {\n");
            sb.append("\t\t\t\ttheValue[idx] = theArray[idx];\n");
            sb.append("\t\t\t}\n");

            // Add the incoming element
            sb.append("\t\t\ttheValue[aIndex] = (").append(propertyType.getComponentType().getName().replace('$','.')).append(")aValue.prGetWrappedObject();\n");

            sb.append("\t\t\tfor( int idx=aIndex; idx<size; idx++) {\n");
            sb.append("\t\t\t\ttheValue[idx+1] = theArray[idx];\n");
            sb.append("\t\t\t}\n");
            sb.append("\t\t} else if (aIndex==size) {\n");
            sb.append("\t\t\t").append("theValue = new ").append(propertyType.getComponentType().getName().replace('$','.')).append("[size+1]").append(";\n");
            sb.append("\t\t\tfor( int idx=0; idx<size; idx++) {\n");
            sb.append("\t\t\t\ttheValue[idx] = theArray[idx];\n");
            sb.append("\t\t\t}\n");

            // Add the incoming element
            sb.append("\t\t\ttheValue[size] = (").append(propertyType.getComponentType().getName().replace('$','.')).append(")aValue.prGetWrappedObject();\n");
            sb.append("\t\t} else {\n");
            sb.append("\t\t\tthrow new PRRuntimeException(\"Index must be less than or equal to size of array, can't grow array by more than 1.  Property '").append(propertyName).append("'.\");\n");
            sb.append("\t\t}\n");
            // Replace this target in the bean instance.
            sb.append("\t\ttheBean.").append(writeMethod).append(";\n");
          }
        } else if (pd.isList()) {
          String readMethod = getReadMethod(pd);
          if (readMethod != null) {
            // Read method requires no method arguments
            sb.append("\t\tjava.util.List theList = theBean.").append(
               getReadMethod(pd)).append(";\n");
            // A null wrapper adds a null element to the list rather than failing.
            sb.append("\t\ttheList.add(aIndex,aValue==null?null:aValue.prGetWrappedObject());\n");
          } else {
            sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
          }
        } else {
          throw new PRRuntimeException("Indexed property '"+propertyName+
                "' is neither array or list?");
        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate *non-indexed* prGet() (*String* form) for the generated wrapper.
   * @return String java source code the *non-indexed* *String* form of prGet()
   */
  private String genGetString() throws IntrospectionException {

    StringBuffer sb = new StringBuffer();
    sb.append("public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("String prGet"));
    List theList = filterStringableProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        Class propType = pd.getPropertyType();
        String propTypeName = pd.getPropertyType().getName().replace('$','.');
        String readMethod = getReadMethod(pd);
        if (readMethod != null) {
          sb.append("\t\t").append(propTypeName).append(" theValue = theBean.").append(
            readMethod).append(";\n");

          // String counts as a primitive wrapper here and is returned as is; other wrappers return
          // null for a null value.
          if (BeanUtils.isPrimitiveWrapper(propType)) {
            if ( propTypeName.equals("java.lang.String")) {
              sb.append("\t\treturn theValue;\n");
            } else {
              sb.append("\t\treturn theValue==null?null:theValue.toString();\n");
            }
          } else if (propType.isPrimitive()) {
            if ( propTypeName.equals("boolean")) {
              sb.append("\t\treturn theValue?\"true\":\"false\";\n");
            } else
            if ( propTypeName.equals("float")) {
              sb.append("\t\treturn Float.toString(theValue);\n");
            } else
            if ( propTypeName.equals("double")) {
              sb.append("\t\treturn Double.toString(theValue);\n");
            } else
            if ( propTypeName.equals("long")) {
              sb.append("\t\treturn Long.toString(theValue);\n");
            } else
            if ( propTypeName.equals("byte")) {
              sb.append("\t\treturn Byte.toString(theValue);\n");
            } else
            if ( propTypeName.equals("int")) {
              sb.append("\t\treturn Integer.toString(theValue);\n");
            } else
            if ( propTypeName.equals("short")) {
              sb.append("\t\treturn Short.toString(theValue);\n");
            } else
            if ( propTypeName.equals("char")) {
              sb.append("\t\treturn (new Character(theValue)).toString();\n");
            } else {
              throw new PRRuntimeException("Indexed property type '"+propTypeName+"' for property "
                +pd.getName()+" is not expected.");
            }
          } else {
            // Otherwise it must have a registered java property transform
            JavaPropertyTransformRegistry.RegistryEntry entry = getTransform(propTypeName);
            if (entry == null) {
              throw new PRRuntimeException("Unexpected exception, "+pd.getName()+" was expected to be a primitive type, primitive wrapper, or registered with a transform, but it actually was "+propTypeName);
            }
            String transformClassName = entry.getTransformClassName();
            sb.append("JavaPropertyTransform jpTransform = JavaPropertyTransformRegistry.getTransformInstance(\"").append(transformClassName).append("\");\n");
            sb.append("return jpTransform.instanceToString(aProperty,theValue);\n");
          }
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate *indexed* prGet() (*String* form) for the generated wrapper.
   * @return String java source code the *indexed* *String* form of prGet()
   */
  private String genGetStringIndexed() throws IntrospectionException {

    StringBuffer sb = new StringBuffer();
    sb.append("public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("String prGet"));
    List theList = filterStringableIndexedProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        Class indexedType = pd.getIndexedPropertyType();
        // The indexed type can be null; in that case the fallback below emits a method-not-found
        // throw and moves to the next property.
        String indexedTypeName = indexedType==null?null:indexedType.getName().replace('$','.');

        String indexedReadMethodCode = getReadMethodIndexed(pd);
        if (indexedReadMethodCode != null) {
          sb.append("\t\t").append(indexedTypeName).append(" theValue = ").append(
            "theBean.").append(indexedReadMethodCode).append(";\n");
        } else {
          //
          // No indexed getter, fall back to reading the whole array or list
          //
          Class propType = pd.getPropertyType();
          if (indexedType==null||propType==null) {
            sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "indexed getter method"));
            // The branch is closed before continue because the common closing brace at the end of
            // the loop is skipped.
            sb.append("\t}");
            continue;
          }
          String readMethodCode = getReadMethod(pd);
          if (readMethodCode==null) {
            sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "indexed getter method"));
            sb.append("\t}");
            continue;
          }
          if (propType.isArray()) {
            sb.append("\t\t").append(propType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
              readMethodCode).append(";\n");
          } else {
            sb.append("\t\tjava.util.List theList = ").append("theBean.").append(
              readMethodCode).append(";\n");
          }
          if (propType.isArray()) {
            sb.append("\t\t").append(indexedTypeName).append(" theValue = theArray[aIndex];\n");
          } else {
            sb.append("\t\t").append(indexedTypeName).append(" theValue = (").
              append(indexedTypeName).append(")theList.").append(
              "get(aIndex)").append(";\n");
          }
        }
        // This is reached only once theValue has been declared by one of the paths above.
        if (BeanUtils.isPrimitiveWrapper(indexedType)) {
          if ( indexedTypeName.equals("java.lang.String")) {
            sb.append("\t\treturn theValue;\n");
          } else {
            sb.append("\t\treturn theValue==null?null:theValue.toString();\n");
          }
        } else if (indexedType.isPrimitive()) {
          if ( indexedTypeName.equals("boolean")) {
            sb.append("\t\treturn theValue?\"true\":\"false\";\n");
          } else
          if ( indexedTypeName.equals("float")) {
            sb.append("\t\treturn Float.toString(theValue);\n");
          } else
          if ( indexedTypeName.equals("double")) {
            sb.append("\t\treturn Double.toString(theValue);\n");
          } else
          if ( indexedTypeName.equals("long")) {
            sb.append("\t\treturn Long.toString(theValue);\n");
          } else
          if ( indexedTypeName.equals("byte")) {
            sb.append("\t\treturn Byte.toString(theValue);\n");
          } else
          if ( indexedTypeName.equals("int")) {
            sb.append("\t\treturn Integer.toString(theValue);\n");
          } else
          if ( indexedTypeName.equals("short")) {
            sb.append("\t\treturn Short.toString(theValue);\n");
          } else
          if ( indexedTypeName.equals("char")) {
            sb.append("\t\treturn (new Character(theValue)).toString();\n");
          } else {
            throw new PRRuntimeException("Indexed property type '"+indexedTypeName+"' for property "
              +pd.getName()+" is not expected.");
          }
        } else {
          // Otherwise it must have a registered java property transform
          JavaPropertyTransformRegistry.RegistryEntry entry = getTransform(indexedTypeName);
          if (entry == null) {
            throw new PRRuntimeException("Unexpected exception, "+pd.getName()+" was expected to be a primitive type, primitive wrapper, or registered with a transform, but it actually was "+indexedTypeName);
          }
          String transformClassName = entry.getTransformClassName();
          sb.append("JavaPropertyTransform jpTransform = JavaPropertyTransformRegistry.getTransformInstance(\"").append(transformClassName).append("\");\n");
          sb.append("return jpTransform.instanceToString(aProperty,theValue);\n");

        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate non-indexed prGetObject() -- Object form
   * @return String  java source code for non-indexed prGetObject() -- Object form.
   */
  private String genGetObject() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();
    sb.append("public PRObjectWrapper prGetObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("Object prGet"));
    List theList = filterNonStringableProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        Class propType = pd.getPropertyType();
        String propTypeName = getBeanTypeDeclaration(propType).replace('$','.');
        String readMethod = getReadMethod(pd);
        if (readMethod != null) {
          String wrapperName = getWrapperFullName(propType, compatability);
          sb.append("\t\t").append(propTypeName).append(" theValue = theBean.").append(readMethod).append(";\n");
          // A null property returns null rather than a wrapper around null.
          sb.append("\t\t").append("return theValue==null?null:new ").append(wrapperName).append("(theValue);\n");
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "getter method"));
        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate indexed prGetObject() -- Object form
   * @return String  java source code for indexed prGetObject() -- Object form.
   */
  private String genGetObjectIndexed() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();
    sb.append("public PRObjectWrapper prGetObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {\n");
    sb.append("\t// We will not attempt to grow an *array*.  *Lists* we will grow when a\n");
    sb.append("\t// no-arg constructor is available for the lists component type.\n");
    sb.append("\t//\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("Object prGet"));
    List theList = filterNonStringableIndexedProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        String indexedReadMethodCode = getReadMethodIndexed(pd);
        if (indexedReadMethodCode != null) {
          Class indexedType = pd.getIndexedPropertyType();
          String wrapperName = getWrapperFullName(indexedType, compatability);
          // Unlike the fallback, the indexed-getter path wraps the result without a null check.
          sb.append("\t\t").append("return new ").append(wrapperName).append("(theBean.").
            append(indexedReadMethodCode).append(");\n");
        } else {
          // No indexed getter, fall back to reading the whole array or list.
          Class propType = pd.getPropertyType();
          Class indexedType = pd.getIndexedPropertyType();
          if (indexedType==null||propType==null) {
            sb.append("\t\t").append(genMethodNotFoundException("aMethodName","indexed getter method"));
          } else {
            String readMethodCode = getReadMethod(pd);
            if (readMethodCode != null) {
              String indexedTypeName = indexedType.getName().replace('$','.');
              String wrapperName = getWrapperFullName(indexedType, compatability);
              if (propType.isArray()) {
                sb.append("\t\t").append(propType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
                  readMethodCode).append(";\n");
                // Array elements are wrapped without a null check, while list elements below
                // return null for a null element.
                sb.append("\t\t").append(indexedTypeName).append(" theValue = theArray[aIndex];\n");
                sb.append("\t\t").append("return new ").append(wrapperName).append("(theValue);\n");
              } else {
                sb.append("\t\tjava.util.List theList = ").append("theBean.").append(
                  readMethodCode).append(";\n");
                sb.append("\t\t").append(indexedTypeName).append(" theValue = (").
                  append(indexedTypeName).append(")theList.").append(
                  "get(aIndex)").append(";\n");
                sb.append("\t\t").append("return theValue==null?null:new ").append(wrapperName).append("(theValue);\n");
              }
            } else {
              sb.append("\t\t").append(genMethodNotFoundException("aMethodName", "indexed getter method"));
            }
          }
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");

    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }

    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate prSet() -- *String* form method (non-indexed)
   * @return String containing java source code for non-indexed prSet() -- *String* form.
   */
  private String genSetString() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aValue) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("String prSet"));

    List theList = filterStringableProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(
          indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        String writeMethod = getWriteMethod(pd);
        if (writeMethod != null) {
          sb.append(typeConversion(pd.getName(), pd.getPropertyType()));
          sb.append("\t\ttheBean.").append(writeMethod).append(";\n");
          sb.append("\t\treturn true;\n");
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "setter method"));
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate prSet() -- *String* form method (indexed)
   * @return String containing java source code for indexed prSet() -- *String* form.
   */
  private String genSetStringIndexed() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append(
      "public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("String prSet"));

    List theList = filterStringableIndexedProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(
          indx);
        String propertyName = pd.getName();
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(propertyName)).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(propertyName)).append(")) {\n");
        }

        Class indexedPropertyType = pd.getIndexedPropertyType();
        if (indexedPropertyType != null) {
          // The converted value is declared before the setter is chosen, so every path below can
          // use theValue.
          sb.append(typeConversion(pd.getName(), indexedPropertyType));

          String indexedWriteMethod = getWriteMethodIndexed(pd);
          if (indexedWriteMethod != null) {
            sb.append("\t\ttheBean.").append(indexedWriteMethod).append(";\n");
            sb.append("\t\treturn true;\n");
          } else {
            String readMethod = getReadMethod(pd);
            if (readMethod != null) {
              if (pd.isArray()) {
                Class propertyType = pd.getReadMethod().getReturnType();
                // Array types require no method args
                sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
                   readMethod).append(";\n");
                sb.append("\t\ttheArray[aIndex] = theValue;\n");
                sb.append("\t\treturn true;\n");
              } else if (pd.isList()) {
                // Read method requires no method arguments
                sb.append("\t\tjava.util.List theList = theBean.").append(
                  readMethod).append(";\n");
                Class indexedType = pd.getIndexedPropertyType();
                String indexedTypeName = indexedType.getName();
                if ( indexedTypeName.equals("java.lang.String")) {
                  // With no indexed setter, the list path inserts at aIndex instead of replacing,
                  // so the list grows by one.
                  sb.append("\t\ttheList.add(aIndex,aValue);\n");
                } else
                if ( indexedTypeName.equals("java.lang.Boolean")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Boolean(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Float")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Float(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Double")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Double(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Long")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Long(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Byte")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Byte(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Integer")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Integer(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Short")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Short(aValue));\n");
                } else
                if ( indexedTypeName.equals("java.lang.Character")) {
                  sb.append("\t\ttheList.add(aIndex,aValue==null||aValue.length()==0?null:new Character(aValue.charAt(0)));\n");
                } else {
                  throw new PRRuntimeException("Indexed property type '"+indexedTypeName+"' for property "
                    +propertyName+" is not expected.");
                }
                sb.append("\t\treturn true;\n");
              }
            } else {
              sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
                "getter method"));
            }
          }
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "indexed setter method"));
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }


  /**
   * Generate prSet() -- *Object* form, non-indexed.
   * @return String containing java source code for non-indexed prSet() -- *Object* form.
   */
  private String genSetObject() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, PRObjectWrapper aValue) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("Object prSet"));

    List theList = filterNonStringableProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(
          indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        Class propType = pd.getPropertyType();
        String propTypeName = getBeanTypeDeclaration(propType);

        String writeMethod = getWriteMethod(pd);
        if (writeMethod != null) {
          // The wrapped object is cast to the property type; a wrapper of another type causes a
          // ClassCastException, which the suffix wraps in a PRRuntimeException.
          sb.append("\t\t").append(propTypeName).append(" theValue = (").append(propTypeName).append(")aValue.prGetWrappedObject();\n");
          sb.append("\t\ttheBean.").append(writeMethod).append(";\n");
          sb.append("\t\treturn true;\n");
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "setter method"));
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   * Generate indexed prSet() -- *Object* form.
   * @return String containing java source code for indexed prSet() -- *Object* form.
   */
  private String genSetObjectIndexed() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append(
      "public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLineIndexed("Object prSet"));

    List theList = filterNonStringableIndexedProperties();

    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(
          indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        Class indexedPropType = pd.getIndexedPropertyType();
        if (indexedPropType != null) {
          String indexedPropTypeName = getBeanTypeDeclaration(indexedPropType);
          String writeMethod = getWriteMethodIndexed(pd);
          if (writeMethod != null) {
            sb.append("\t\t").append(indexedPropTypeName).append(" theValue = (").append(indexedPropTypeName).append(")aValue.prGetWrappedObject();\n");
            sb.append("\t\ttheBean.").append(writeMethod).append(";\n");
            sb.append("\t\treturn true;\n");
          } else {
            String readMethod = getReadMethod(pd);
            if (readMethod != null) {
              if (pd.isArray()) {
                Class propertyType = pd.getReadMethod().getReturnType();
                sb.append("\t\t").append(propertyType.getComponentType().getName().replace('$','.')).append("[] theArray = ").append("theBean.").append(
                   readMethod).append(";\n");
                // Replace this target in the bean instance.
                sb.append("\t\ttheArray[aIndex] = (").append(propertyType.getComponentType().getName().replace('$','.')).append(")aValue.prGetWrappedObject();\n");
                sb.append("\t\treturn true;\n");
              } else if (pd.isList()) {
                // Read method requires no method arguments
                sb.append("\t\tjava.util.List theList = theBean.").append(
                   getReadMethod(pd)).append(";\n");
                // Replace this target in the bean instance.
                sb.append("\t\ttheList.set(aIndex,aValue==null?null:aValue.prGetWrappedObject());\n");
                sb.append("\t\treturn true;\n");
              }
            } else {
              sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
                "getter method"));
            }
          }
        } else {
          sb.append("\t\t").append(genMethodNotFoundException("aMethodName",
              "indexed setter method"));
        }

        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }
    sb.append(genMethodSuffix());
    return sb.toString();
  }


  /**
   * Generate prGetNew() method.  Gets a new java wrapped object of the the same type of the
   * indexed property.
   * @return String containing java source code for prGetNew() for wrapped object.
   */
  private String genGetNew() throws IntrospectionException {
    StringBuffer sb = new StringBuffer();

    sb.append("public PRObjectWrapper prGetNew(PublicAPI arg0, ClipboardProperty arg1, String aMethodName) {\n");
    sb.append("\ttry {\n");
    sb.append(genDebugLine("prGetNew"));

    List theList = filterIndexedProperties();
    int size = theList.size();
    if (size > 0) {
      for (int indx = 0; indx < size; indx++) {
        PRIndexedPropertyDescriptor pd = (PRIndexedPropertyDescriptor) theList.get(indx);
        if (indx == 0) {
          sb.append("\tif (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        } else {
          sb.append(" else if (aMethodName.equals(").append(quote(pd.getName())).append(")) {\n");
        }

        //
        // Only element types that can be no-arg constructed (other than String)
        // get a new wrapper; otherwise null is returned.
        //
        Class indexedType = pd.getIndexedPropertyType();
        // String elements are excluded even though String has a public no-arg constructor, so
        // prGetNew returns null for them.
        if (indexedType != null && canNoArgConstruct(indexedType) && !indexedType.getName().equals("java.lang.String")) {
          String wrapperName = getWrapperFullName(indexedType, compatability);
          sb.append("\t\treturn new ").append(wrapperName).append("();\n");
        } else {
          sb.append("\t\treturn null;\n");
        }
        sb.append("\t}");
      }
      sb.append(" else {\n");
      sb.append("\t\t").append(genPropertyNotFoundException("aMethodName"));
      sb.append("\t}\n");
    } else {
      sb.append("\t").append(genPropertyNotFoundException("aMethodName"));
    }

    sb.append(genMethodSuffix());
    return sb.toString();
  }

  /**
   *
   * @return String containing java source code of the suffix portion of every generated pr method.
   */
  private String genMethodSuffix() {
    StringBuffer sb = new StringBuffer();
    // PRRuntimeExceptions pass through unchanged; any other Throwable is wrapped so that callers
    // only ever see PRRuntimeException.
    sb.append("\t} catch(java.lang.Throwable th) {\n");
    sb.append("\t\tif (th instanceof PRRuntimeException) {\n");
    sb.append("\t\t\tthrow (PRRuntimeException)th;\n");
    sb.append("\t\t}\n");
    sb.append(
        "\t\tthrow new PRRuntimeException(\"Exception in java property wrapper method.\",th);\n");
    sb.append("\t}\n");
    sb.append("}\n");
    return sb.toString();
  }

  /**
   * Genereate the code to reference the getter method that will return the non-indexed property of
   * a given java bean property (e.g. for a foo:bar java property, code to call getBar() will be returned.).
   * @param pd The java bean property descriptor
   * @return String containing code to refence the non-indexed read (getter) method for a bean.
   */
  private String getReadMethod(PRIndexedPropertyDescriptor pd) {
    Method readMethod = pd.getReadMethod();
    if (readMethod != null) {
      StringBuffer sb = new StringBuffer();

      Class propertyType = pd.getPropertyType();
      Class returnType = readMethod.getReturnType();
      // The getter's return type must accept the property type; otherwise a PRRuntimeException
      // stops generation of the whole wrapper rather than emitting code that would not compile.
      if (!returnType.isAssignableFrom(propertyType)) {
        throw new PRRuntimeException("Return type of getter method "+readMethod.getName()
          +" '"+returnType.getName()+"' is not assignable from property of type '"+
          propertyType.getName()+"'.");
      }

      Class[] parameterTypes = readMethod.getParameterTypes();
      if (parameterTypes.length!=0) {
        throw new PRRuntimeException("getter method "+readMethod.getName()+" takes "
          +parameterTypes.length
          +" parameters, expecting 0.");
      }

      sb.append(readMethod.getName()).append("()");
      return sb.toString();
    }

    return null;
  }

  /**
   * Genereate the code to reference the indexed getter method that will return the indexed property of
   * a given java bean property (e.g. for a foo:bar java property, code to call getBar(aIndex) will be returned.).
   * @param pd The java bean property descriptor
   * @return String containing code to call the index getter method for a given bean property.  Null if method not found
   */
  private String getReadMethodIndexed(PRIndexedPropertyDescriptor pd) {
    Method indexedReadMethod = pd.getIndexedReadMethod();

    Class indexedPropertyType = pd.getIndexedPropertyType();

    // Unlike the non-indexed lookups, a missing or mismatched indexed getter is only logged and
    // null is returned, so callers fall back to reading the whole array or list.
    if (indexedReadMethod == null) {
      oLog.warn("Property "+pd.getName()+" does not have an indexed getter method.");
      return null;
    }

    StringBuffer sb = new StringBuffer();

    Class returnType = indexedReadMethod.getReturnType();
    if (!returnType.isAssignableFrom(indexedPropertyType)) {
      oLog.warn("Return type of getter method "+indexedReadMethod.getName()
        +" '"+returnType.getName()+"' is not assignable from property of type '"+
        indexedPropertyType.getName()+"'.");
      return null;
    }

    Class[] parameterTypes = indexedReadMethod.getParameterTypes();
    if (parameterTypes.length != 1) {
      oLog.warn("Indexed getter method "+indexedReadMethod.getName()
        +" takes "
        +parameterTypes.length
        +" parameters, expecting 1.");
      return null;
    }
    if (!parameterTypes[0].getName().equals("int")) {
      oLog.warn("Indexed getter method "+indexedReadMethod.getName()
        +" does not take integer index as its only parameter.");
      return null;
    }
    sb.append(indexedReadMethod.getName()).append("(aIndex)");
    return sb.toString();
  }

  /**
   * Generate a call to the setter method for a non-indexed property
   * @param pd
   * @return String containing call to the setter method for a given java property.
   */
  private String getWriteMethod(PRIndexedPropertyDescriptor pd) {
    return getWriteMethod(pd, "theValue");
  }

  private String getWriteMethod(PRIndexedPropertyDescriptor pd, String argumentName) {
    Method writeMethod = pd.getWriteMethod();
    if (writeMethod != null) {
      StringBuffer sb = new StringBuffer();

      Class[] parameterTypes = writeMethod.getParameterTypes();
      if (parameterTypes.length!=1) {
        throw new PRRuntimeException("setter method "+writeMethod.getName()+" takes "
          +parameterTypes.length
          +" parameters, expecting 1.");
      }
      Class parm1 = parameterTypes[0];
      // The parameter type must match the property type by exact name, so a setter taking a
      // supertype or subtype of the property type is rejected with an exception instead of being
      // used.
      if (!parm1.getName().equals(pd.getPropertyType().getName())) {
        throw new PRRuntimeException("setter method "+writeMethod.getName()+" parameter type "
          +parm1.getName()
          +" does not match property type "+pd.getPropertyType().getName());
      }

      sb.append(writeMethod.getName()).append("(").append(argumentName).append(")");
      return sb.toString();
    }

    return null;
  }

  private String getWriteMethodIndexed(PRIndexedPropertyDescriptor pd) {
    Method indexedWriteMethod = pd.getIndexedWriteMethod();
    if (indexedWriteMethod == null) {
      oLog.warn("Property "+pd.getName()+" does not have an indexed setter method.");
      return null;
    }

    Class indexedPropertyType = pd.getIndexedPropertyType();

    StringBuffer sb = new StringBuffer();

    Class[] parameterTypes = indexedWriteMethod.getParameterTypes();
    // The indexed setter must be (int, elementType); anything else returns null and callers fall
    // back to writing through the array or list from the getter.
    if (parameterTypes.length!=2) {
      oLog.info("setter method "+indexedWriteMethod.getName()+" takes "
        +parameterTypes.length
        +" parameters, expecting 2.");
      return null;
    }
    Class parm1 = parameterTypes[0];
    if (!parm1.getName().equals("int")) {
      oLog.info("setter method "+indexedWriteMethod.getName()+" parameter 1 type "
        +parm1.getName()
        +" does not match property type "+pd.getPropertyType().getName());
      return null;
    }
    Class parm2 = parameterTypes[1];
    // The element type is compared by class name, so for an element type of java.lang.Integer a
    // setter declared as set(int, int) does not match and the fallback path is taken.
    if (!parm2.getName().equals(indexedPropertyType.getName())) {
      oLog.info("setter method "+indexedWriteMethod.getName()+" parameter 2 type "
        +parm2.getName()
        +" does not match property type "+pd.getPropertyType().getName());
      return null;
    }
    sb.append(indexedWriteMethod.getName()).append("(aIndex,theValue)");
    return sb.toString();
  }

  /**
   * Return an item as a quoted literal (e.g. veto -> "veto") for use within java source file
   * @param toQuote
   * @return String containing toQuote portion as quoted javat source
   */
  private String quote(String toQuote) {
    StringBuffer sb = new StringBuffer();
    sb.append("\"").append(toQuote).append("\"");
    return sb.toString();
  }

  /**
   * If the incoming (non-indexed) java property cannot be found, code to throw a PRRuntimeException is generated.
   * @param propertyVariableName variable name of the the unknown java property name
   * @return String containing code to throw a PRRuntimeException if a property can't be found.
   */
  private String genPropertyNotFoundException(String propertyVariableName) {
    StringBuffer sb = new StringBuffer();
    sb.append("throw new PRRuntimeException(\"Java Property '\"+").append(
        propertyVariableName).append("+\"' not recognized in object wrapper.\");\n");
    return sb.toString();
  }

  /**
   * If a setter method is missing, a PRRuntimeException will be thrown.
   * @param propertyVariableName Variable name of the incoming java property.
   * @param methodName Name of the setter/getter java method
   * @return String containing code to throw a PRRuntimeException if a getter/setter method is expected, but cannot be found.
   */
  private String genMethodNotFoundException(String propertyVariableName,
      String methodName) {
    StringBuffer sb = new StringBuffer();
    sb.append("throw new PRRuntimeException(\"Java Property '\"+").append(
        propertyVariableName).append("+\"' is known, but method '").append(
        methodName).append("' was not found.\");\n");
    return sb.toString();
  }

  private String genDebugLine(String methodName) {
    StringBuffer sb = new StringBuffer();
    sb.append("\tif (oLog.isDebugEnabled())\n");
    sb.append("\t\toLog.debug(\"Wrapper call: ").append(methodName).append(
        "(\" + aMethodName + \")\");\n");
    return sb.toString();
  }

  private String genDebugLineIndexed(String methodName) {
    StringBuffer sb = new StringBuffer();
    sb.append("\tif (oLog.isDebugEnabled())\n");
    sb.append("\t\toLog.debug(\"Wrapper call: ").append(methodName).append(
        "(\" + aMethodName + \"[\"+ aIndex+\"])\");\n");

    return sb.toString();
  }

  private String genDebugLineNoArg(String methodName) {
    StringBuffer sb = new StringBuffer();
    sb.append("\tif (oLog.isDebugEnabled())\n");
    sb.append("\t\toLog.debug(\"Wrapper call: ").append(methodName).append(
        "()\");\n");

    return sb.toString();
  }

  /**
   * Scan the java bean's properties and filter out indexed properties
   * @return List of indexed properties
   */
  private List filterIndexedProperties() throws IntrospectionException {
    List theList = new ArrayList();
    for (int indx = 0; indx < pds.length; indx++) {
      PRIndexedPropertyDescriptor ipd = PRIndexedPropertyDescriptor.
        getPropertyDescriptor(sourceBeanType, pds[indx]);
      if (ipd != null && ipd.isIndexed()) {
        Class indexedType = ipd.getIndexedPropertyType();
          if (desiredClassTypes!=null && indexedType!=null)
          {
              // With a desired-types map, indexed properties whose element type is neither desired
              // nor stringable are left out of the indexed methods entirely.
              if (desiredClassTypes.containsKey(indexedType.getName()))
                  theList.add(ipd);
              else
              if (BeanUtils.isStringable(indexedType))
                  theList.add(ipd);
          }
          else
              theList.add(ipd);
      }
    }

    return theList;
  }

  /**
   * Filter the java bean properties, removing those that aren't String form indexed properties
   * @return List of indexed properties
   */
  private List filterStringableIndexedProperties() throws IntrospectionException {
    List theList = new ArrayList();
    for (int indx = 0; indx < pds.length; indx++) {
      PRIndexedPropertyDescriptor ipd = PRIndexedPropertyDescriptor.
        getPropertyDescriptor(sourceBeanType, pds[indx]);
      if (ipd != null && ipd.isIndexed() &&
          BeanUtils.isStringable(ipd.getIndexedPropertyType())) {
        theList.add(ipd);
      }
    }

    return theList;
  }

  /**
   * Filter the java bean properties, removing those that aren't Object form indexed properties
   * @return List of indexed properties
   */
  private List filterNonStringableIndexedProperties() throws
      IntrospectionException {
    List theList = new ArrayList();
    for (int indx = 0; indx < pds.length; indx++) {
      PRIndexedPropertyDescriptor ipd = PRIndexedPropertyDescriptor.
        getPropertyDescriptor(sourceBeanType, pds[indx]);
      if (ipd != null && ipd.isIndexed()) {
          Class indexedType = ipd.getIndexedPropertyType();
          // Stringable element types belong to the String-form methods and are excluded from the
          // Object-form ones, so each indexed property is in exactly one of the two add paths.
          if (indexedType != null
              && !BeanUtils.isStringable(indexedType))
          {
              if (desiredClassTypes!=null)
              {
                  if (desiredClassTypes.containsKey(indexedType.getName()))
                      theList.add(ipd);
              }
              else
                  theList.add(ipd);
          }
      }
    }

    return theList;
  }

  /**
   * Filter the java bean properties, removing those that aren't String form properties
   * @return List of non-indexed properties
   */
  private List filterStringableProperties() throws IntrospectionException {
    List theList = new ArrayList();
    for (int indx = 0; indx < pds.length; indx++) {
      PRIndexedPropertyDescriptor ipd = PRIndexedPropertyDescriptor.
        getPropertyDescriptor(sourceBeanType, pds[indx]);
      // This list is not narrowed by desiredClassTypes, unlike the Object-form lists.
      if (ipd != null && BeanUtils.isStringable(ipd.getPropertyType())) {
        theList.add(ipd);
      }
    }

    return theList;
  }

  /**
   * Filter the java bean properties, removing those that aren't Object form properties
   * @return List of indexed properties
   */
  private List filterNonStringableProperties() throws IntrospectionException {
    List theList = new ArrayList();
    for (int indx = 0; indx < pds.length; indx++) {
      PRIndexedPropertyDescriptor ipd = PRIndexedPropertyDescriptor.
        getPropertyDescriptor(sourceBeanType, pds[indx]);
      if (ipd != null) {
        Class javaType = ipd.getPropertyType();
        if (!BeanUtils.isStringable(javaType)) {
            if (desiredClassTypes!=null)
            {
                if (desiredClassTypes.containsKey(javaType.getName()))
                    theList.add(ipd);
            }
            else
                theList.add(ipd);
        }
      }
    }

    return theList;
  }

  /**
   * Determine if the given java bean can be constructed via the no-arg constructor.
   * This determines whether the wrapper's no-arg constructors are generated and
   * whether prGetNew() returns a new wrapper instance.
   *
   * @param bean
   * @return boolean true if the bean can be no-arg constructed. false, otherwise.
   */
  private boolean canNoArgConstruct(Class bean) {
    Constructor ctor;
    if (bean == null)
      return false;

    // Beans with a registered transform are not no-arg constructed.
    if (hasTransform(bean)) {
      return false;
    }

    int mods = bean.getModifiers();
    if (Modifier.isAbstract(mods)) {
      return false;
    }

    try {
      // getConstructor only finds public constructors, so the isPublic check is always true when
      // it is reached.
      ctor = bean.getConstructor();
      mods = ctor.getModifiers();
      if (!Modifier.isPublic(mods)) {
        return false;
      }
    }
    catch (SecurityException e) {
        return false;
    }
    catch (NoSuchMethodException e) {
        return false;
    }

    return true;
  }

  /**
  * Return whether the bean has a registered transform or not
   *
  * @param bean
  * @return boolean true if the bean has a transform registered, false, otherwise.
  */
 private boolean hasTransform(Class bean) {
   // Transforms are only used at compatibility 4.0202 and above.
   if ( compatability < 4.0202 ) {

     // Transforms are not supported below this compatibility level.
     return false;
   }
   return JavaPropertyTransformRegistry.isRegistered(bean);
 }

  /**
   * Returns the registryEntry for the given bean, or null if the
   * bean hasn't been registered.
   * @param beanName
   * @return
   */
  private JavaPropertyTransformRegistry.RegistryEntry getTransform(String beanName) {
    if ( compatability < 4.0202 ) {

      // Transforms are not supported below this compatibility level.
      return null;
    }
    return JavaPropertyTransformRegistry.getRegistryEntry(beanName);
  }

  public String getTargetWrapperFullName() {
        return targetWrapperFullName;
    }


  /**
   * Emits code that converts the incoming String 'aValue' into a variable
   * 'theValue' of the given property type.
   * @param propertyName name of the property, used in error messages
   * @param propertyType target type of 'theValue'
   * @return String containing the conversion code
   */
   private String typeConversion(String propertyName, Class propertyType) {
     StringBuffer sb = new StringBuffer(128);

     String propertyTypeName = propertyType.getName().replace('$','.');
       if (BeanUtils.isPrimitiveWrapper(propertyType)) {
         if ( propertyTypeName.equals("java.lang.String")) {
           // The non-String wrappers use valueOf, so an empty or malformed aValue throws
           // NumberFormatException at run time, except Boolean, which yields false.
           sb.append("\t\tString theValue = aValue;\n");
         } else if ( propertyTypeName.equals("java.lang.Character")) {
           sb.append("\t\tCharacter theValue = null;\n");
           sb.append("\t\tif (aValue!=null&&aValue.length()>0) {\n");
           sb.append("\t\t\ttheValue = new Character(aValue.charAt(0));\n");
           sb.append("\t\t}\n");
         } else {
           sb.append("\t\t").append(propertyTypeName).append(" theValue = ").append(propertyTypeName).append(".valueOf(aValue);\n");
         }
       } else
       if (propertyType.isPrimitive()) {
         if ( propertyTypeName.equals("boolean")) {
           // Only the exact lowercase string "true" gives true; a null aValue throws
           // NullPointerException.
           sb.append("\t\tboolean theValue = aValue.equals(\"true\")?true:false;\n");
         } else
         if ( propertyTypeName.equals("float")) {
           // An empty string parses as "0", e.g. "" gives 0.0f.
           sb.append("\t\tfloat theValue = java.lang.Float.parseFloat(((aValue.length() > 0) ? aValue : \"0\"));\n");
         } else
         if ( propertyTypeName.equals("double")) {
           sb.append("\t\tdouble theValue = java.lang.Double.parseDouble(((aValue.length() > 0) ? aValue : \"0\"));\n");
         } else
         if ( propertyTypeName.equals("long")) {
           sb.append("\t\tlong theValue = java.lang.Long.parseLong(((aValue.length() > 0) ? aValue : \"0\"));\n");
         } else
         if ( propertyTypeName.equals("byte")) {
           // Unlike the other numeric primitives, byte has no empty-string default, so "" throws
           // NumberFormatException.
           sb.append("\t\tbyte theValue = java.lang.Byte.parseByte(aValue);\n");
         } else
         if ( propertyTypeName.equals("int")) {
           sb.append("\t\tint theValue = java.lang.Integer.parseInt(((aValue.length() > 0) ? aValue : \"0\"));\n");
         } else
         if ( propertyTypeName.equals("short")) {
           sb.append("\t\tshort theValue = java.lang.Short.parseShort(((aValue.length() > 0) ? aValue : \"0\"));\n");
         } else
         if ( propertyTypeName.equals("char")) {

           // An empty string gives a space character rather than failing.
           sb.append("\t\tchar theValue = (aValue.length() > 0) ? aValue.charAt(0) : ' ';\n");
         } else {
           throw new PRRuntimeException("Property type '"+propertyTypeName+"' for property "+propertyName+" is not expected.");
         }
       } else {
         // Otherwise it must have a registered java property transform
         JavaPropertyTransformRegistry.RegistryEntry entry = getTransform(propertyTypeName);
         if (entry == null) {
           throw new PRRuntimeException("Unexpected exception, "+propertyName+" was expected to be a primitive type, primitive wrapper, or registered with a transform, but it actually was "+propertyTypeName);
         }
         String transformClassName = entry.getTransformClassName();
         sb.append("\t\tJavaPropertyTransform jpTransform = JavaPropertyTransformRegistry.getTransformInstance(\"").append(transformClassName).append("\");\n");
         // The cast uses the class name stored in the registry entry, not the descriptor's type
         // name.
         sb.append("\t\t").append(entry.getJavaClassName()).append(" theValue = (").append(entry.getJavaClassName()).append(")");
         sb.append("jpTransform.stringToInstance(aProperty,aValue);\n");
       }
       return sb.toString();
   }

/**
 * Writes generated wrapper sources to the compiler's source path, compiles
 * them together and invalidates the wrapper classes in the class loader.
 */
  public static class PRObjWrapperCompiler {
    // External source files
    private List sources = new ArrayList();
    // We'll store packagedname.classname.
    private List classes = new ArrayList();

    private PRCompiler compilerCopy;

    /**
     * A copy of a compiler of the node's pool; the pooled compiler is borrowed only for the copy.
     */
    private static PRCompiler copyNodeCompiler() {
        IPRNode node = (IPRNode)PREngineProvider.getSession().getNodeContainer();
        PRCompiler theCompiler = null;
        try {
            theCompiler = node.getCompilerPool().borrowCompiler();
            return theCompiler.copy();
        }
        finally {
            node.getCompilerPool().returnCompiler(theCompiler);
        }
    }

    public PRObjWrapperCompiler() {
        // Each generator works on its own copy of the node compiler so that setting options here
        // does not change the shared compiler.
        compilerCopy = copyNodeCompiler();
        if (oLog.isDebugEnabled()) {
            oLog.debug("Compiling object wrappers...");
            oLog.debug("Source Path Name: " + compilerCopy.getSourcePath());
            oLog.debug("Destination Path Name: " + compilerCopy.getDestPath());
            oLog.debug("Compile Directory: " + compilerCopy.getCompileDir());
        }
    }

    /**
     * Write source to a File/PRFile to the appropriate directory for the
     * target wrapper class.
     * @param generator The WrapperGenerator for the target wrapper
     * @param source The text of the java source.
     */
    public void writeObjectWrapperImpl(WrapperGenerator generator, String source) {
         String extSrcName = compilerCopy.getSourcePath(); // External (to database) source path name.
            extSrcName = new StringBuffer().append(extSrcName).append(SEP).
              append(getPackageDir(generator.targetPackageName)).toString();

            // Get a file for the the target compilation source file
            Writer writer = null;
            String filePath = null;

            // Paths on the virtual file store are written through PRFile, and ordinary paths
            // through java.io.File.
            if (FileStorageManager.isVFSPath(extSrcName))
            {
                PRFile extSrc = new PRFile(extSrcName);
                if (!extSrc.exists()) {
                    if (!extSrc.mkdirs()) {
                        throw new PRRuntimeException("Package directory '" +extSrcName+"' does not exist and cannot be created.");
                    }
                }
                PRFile theFile = new PRFile(extSrc, new StringBuffer(generator.targetWrapperName).append(".java").toString());
                filePath = theFile.getAbsolutePath();
                try {
                    writer = new OutputStreamWriter(new PROutputStream(theFile));
                } catch (IOException ioe) {
                    throw new PRRuntimeException("Unable to create output stream writer for file '"+filePath+"'.",ioe);
                }
            } else {
              File extSrc = new File(extSrcName);
              if (!extSrc.exists()) {
                if (!extSrc.mkdirs()) {
                  throw new PRRuntimeException("Package directory '" + extSrcName + "' does not exist and cannot be created.");
                }
              }
              File theFile = new File(extSrc, new StringBuffer(generator.targetWrapperName).append(".java").toString());
              filePath = theFile.getAbsolutePath();
              try {
                writer = new FileWriter(theFile);
              }
              catch (IOException ioe) {
                throw new PRRuntimeException("Unable to create file writer for file '" + filePath + "'.", ioe);
              }

            }

            // Write the file to it!
            try {
                writer.write(source);
                writer.flush();
                // The writer is only closed on success; if write or flush throws, it is left open.
                writer.close();
            } catch (IOException ioe) {
                throw new PRRuntimeException("Unable to write source to file '"+filePath+"'.",ioe);
            }

            // Sources and class names are only recorded after a successful write, so a failed
            // write is not compiled.
            sources.add(filePath);
            classes.add(generator.getTargetWrapperFullName());
    }


    public void compileObjectWrapperImpl()  {
       // Compiling with no written sources does nothing.
       if ( sources.size()>0) {
         String logFile = new StringBuffer("objwrapper_").append(PRDateTimeUtils.getCurrentTimeUnique()).append(".log").toString();
         // This local copy hides the field, so settings made on the field's compiler do not apply
         // here.
         PRCompiler compilerCopy = copyNodeCompiler();

         compilerCopy.setVerboseDiag(oLog.isInfoEnabled());

         StringBuffer logBuf = new StringBuffer();
         int rc;
         try {
             rc = compilerCopy.compile((String[])sources.toArray(new String[0]),logFile,logBuf,null);
         }
         catch ( Throwable ex ) {
           throw new PRRuntimeException("Unexpected exception during wrapper compilation.",ex);
         }
         // Only -1 is treated as failure; the log file named in the message is resolved against
         // the source path.
         if (rc==-1) {
           oLog.warn("Compilation failed during PRObjectWrapper generation:\n"+logBuf);
           throw new PRRuntimeException("Compilation failed.  See " + compilerCopy.getSourcePath() +SEP+ logFile + " for details.");
         }

         // Ensure the classes are invalidated.
         PRClassLoader theLoader = (PRClassLoader)((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();
         // The new class names are invalidated after compiling so that the loader does not keep
         // serving previously loaded versions.
         for (int indx=0; indx<classes.size(); indx++) {
            theLoader.invalidate((String)classes.get(indx));
         }
         try
         {
             theLoader.rebuildInterestPackages();
         }
         catch(IOException ioEx)
         {
             throw new PRRuntimeException("Unable to refresh classloader",ioEx);
         }
       }
     } // compileObjectWrapperImpl()
  }

}
