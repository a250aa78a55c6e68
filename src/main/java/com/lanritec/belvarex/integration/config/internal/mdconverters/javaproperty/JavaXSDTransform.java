package com.lanritec.belvarex.integration.config.internal.mdconverters.javaproperty;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.JavaPropertyTransformRegistry;
import com.lanritec.belvarex.integration.config.internal.util.PRIndexedPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convert a Java class to XML schema.
 */
public class JavaXSDTransform {

  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software Inc.";
  public static final String VERSION = ModuleVersion
      .register("$Id: JavaXSDTransform.java,v 1.5 2006/04/26 21:10:53 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper(JavaXSDTransform.class);

  /**
   * Holds complexType definitions in the order they are appended; superclass and component types
   * are appended before the types that refer to them.
   */
  private StringBuffer schemaTypes = new StringBuffer();
  /**
   * Keyed by fully qualified class name; doubles as the visited set that stops recursion on cyclic
   * types.
   */
  private Map mGeneratedClasses = new HashMap();
  protected XSDTypeNames xsdTypeNames = new XSDTypeNames();

  protected double compatability;

  public JavaXSDTransform(double compatability) {
    this.compatability = compatability;
  }

  public Map getGeneratedClasses() {
    return mGeneratedClasses;
  }

  /**
   * Builds fresh each call, so it can be called repeatedly once all types are added.
   */
  public String getSchema() {
    StringBuffer schema = new StringBuffer();
    schema.append(getSchemaHead().toString());
    schema.append(schemaTypes.toString());
    schema.append(getSchemaTail().toString());
    return schema.toString();
  }

  /**
   * Add a complex type framework for a java class.
   * <p>
   * Sets up all of the XSD entries pertaining to a java class.
   *
   * @param javaType
   *          - The java type the wrapper or complex type is generated for.
   * @param elements
   *          - A list of XSDElement types.
   *
   */
  public void addComplexType(Class javaType, List elements) {

    String name = xsdTypeNames.xsdTypeFromJavaType(javaType);
    // The wrapper name depends on the compatibility level, so it must match the one passed to
    // WrapperGenerator.
    String wrapperName = WrapperGenerator.getWrapperFullName(javaType, compatability);
    schemaTypes.append("\t<xsd:complexType name=\"" + name + "\" pega:pyJavaWrapperClassName=\""
        + wrapperName + "\"> \n");
    schemaTypes.append("\t\t<xsd:sequence> \n");

    int esize = elements.size();
    for (int indx = 0; indx < esize; indx++) {
      XSDElement el = (XSDElement) elements.get(indx);
      schemaTypes.append(el.toString());
    }

    schemaTypes.append("\t\t</xsd:sequence>\n");
    schemaTypes.append("\t</xsd:complexType>\n");

  }

  /**
   * Add a complex type framework for a class that extends a another java class.
   * <p>
   * Sets up a complexType that extends another complex type.
   *
   * @param javaType
   *          - The java type the wrapper or complex type is generated for.
   * @param superType
   *          - The java type identifying the parent type.
   * @param elements
   *          - A list of XSDElement types.
   *
   */
  public void addComplexTypeExtension(Class javaType, Class superType, List elements) {

    String name = xsdTypeNames.xsdTypeFromJavaType(javaType);
    String baseName = xsdTypeNames.xsdTypeFromJavaType(superType);
    String wrapperName = WrapperGenerator.getWrapperFullName(javaType, compatability);

    schemaTypes.append("\t<xsd:complexType name=\"" + name + "\" pega:pyJavaWrapperClassName=\""
        + wrapperName + "\"> \n");
    schemaTypes.append("\t\t<xsd:complexContent> \n");
    // The base type must be defined elsewhere in the same schema under the tns prefix for the
    // extension to resolve.
    schemaTypes.append("\t\t\t<xsd:extension base=\"tns:" + baseName + "\">\n");
    schemaTypes.append("\t\t\t\t<xsd:sequence> \n");

    int esize = elements.size();
    for (int indx = 0; indx < esize; indx++) {
      XSDElement el = (XSDElement) elements.get(indx);
      schemaTypes.append(el.toString());
    }

    schemaTypes.append("\t\t\t\t</xsd:sequence>\n");
    schemaTypes.append("\t\t\t</xsd:extension>\n");
    schemaTypes.append("\t\t</xsd:complexContent>\n");
    schemaTypes.append("\t</xsd:complexType>\n");

  }

  private StringBuffer getSchemaHead() {

    StringBuffer head = new StringBuffer();
    head.append("<?xml version=\"1.0\"?>\n");
    head.append("<xsd:schema targetNamespace=\"urn:JavaProperties\"\n");
    head.append("\txmlns:tns=\"urn:JavaProperties\"\n");
    head.append("\txmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"\n");
    head.append("\txmlns:pega=\"urn:BelvaRex:schema:modifiers\">\n");
    return head;
  }

  public StringBuffer getSchemaTail() {
    StringBuffer tail = new StringBuffer();
    tail.append("</xsd:schema>\n");
    return tail;
  }

  /**
   * Add the XSD types for a java class.
   * <p>
   * This method automatically calls itself to build out the collection of
   * complexType entries for the generated schema. This method also tracks the
   * generated classes for which wrappers need to be created.
   *
   * @param properties -
   *          List of stings representing which properties to pull out of the
   *          class. if this parameter is null it implies that all properties
   *          should be used.
   * @param javaType -
   *          The top level java type to model the XSD after.
   * @throws IntrospectionException -
   *
   */
  public void addXSDTypes(java.util.List properties, Class javaType) throws IntrospectionException {

    // Arrays are modelled by their element type; only one level is stripped, so a 2-D array still
    // reaches the checks below as an array class.
    if (javaType.isArray()) {
      javaType = javaType.getComponentType();
    }

    if (javaType.isPrimitive()) {
      return;
    }

    // Registered types map to plain properties only above COMPAT_42SP1; at 4.0201 or below they
    // still get a complex type and wrapper.
    if (compatability > JavaPropertyProcessing.COMPAT_42SP1
        && JavaPropertyTransformRegistry.isRegistered(javaType)) {
      return; // no wrappers for registered types.
    }

    String className = javaType.getName();

    // Ensure that we don't recurse forever on a self referential object.
    if (mGeneratedClasses.containsKey(className)) {
      return;
    }

    // Recorded before recursing into supertypes and properties, so a type that refers back to
    // itself returns at the check above.
    mGeneratedClasses.put(className, javaType);

    Class superClass = javaType.getSuperclass();

    if (superClass != null) {
      String superClassName = superClass.getName();
      if (!superClassName.equals("java.lang.Object")) {

        // ensure that the extended class is public
        int mods = superClass.getModifiers();
        // A non-public superclass gets no type of its own, yet the extension below still names it
        // as the base.
        if (Modifier.isPublic(mods)) {
          addXSDTypes(properties, superClass);
        } else {
          oLog.warn("Super class " + superClass.getName()
              + " is not public, nothing will be generated for this class.");
        }

        // Elements come only from methods declared directly on this class, so inherited properties
        // appear in the base type, not repeated here.
        List elements = elementsFromClass(properties, javaType);

        // now add the complex type extension
        addComplexTypeExtension(javaType, superClass, elements);

      } else {
        List elements = elementsFromClass(properties, javaType);
        addComplexType(javaType, elements);
      }

    } else { // no super class -- derive from the interface if there is exactly one.

      // Reached for interfaces and for Object; only a single superinterface becomes a base type,
      // two or more give a plain complex type.
      Class[] interfaces = javaType.getInterfaces();

      if (interfaces.length == 1) {
        addXSDTypes(properties, interfaces[0]);
        List elements = elementsFromClass(properties, javaType);
        addComplexTypeExtension(javaType, interfaces[0], elements);
      } else {
        List elements = elementsFromClass(properties, javaType);
        addComplexType(javaType, elements);

      }

    }

  }

  private List elementsFromClass(java.util.List properties, Class javaType)
      throws IntrospectionException {

    // Null means all properties; the overload collects the names and calls back with a non-null
    // list.
    if (properties == null) {
      return elementsFromClass(javaType);
    }

    List xsdElements = new ArrayList();

    PropertyDescriptor[] pda = PRIndexedPropertyDescriptor.getPropertyDescriptors(javaType);
    if (pda == null) {
      return xsdElements;
    }
    PropertyDescriptor pd = null;

    int psize = properties.size();

    for (int indx = 0; indx < psize; indx++) {

      String propertyName = (String) properties.get(indx);

      // Filters out properties that are only inherited, using a case-insensitive name match
      // against declared accessors.
      if (!isPropertyOnClass(propertyName, javaType)) {
        continue;
      }

      pd = findPropertyDescriptor(propertyName, pda);

      if (pd == null) {
        continue;
      }

      PRIndexedPropertyDescriptor ipd = PRIndexedPropertyDescriptor.getPropertyDescriptor(
          javaType, pd);

      if (ipd == null) {
        continue;
      }

      // Write-only properties are skipped because no value can be read into the element.
      if (ipd.getReadMethod() == null) {
        if (oLog.isInfoEnabled()) {
          oLog.info("No read method found for '" + propertyName + "', skipping this property.");
        }
        continue;
      }

      // element generation, for each ipd property
      XSDElement el = new XSDElement(propertyName);
      el.fromPropertyDescriptor(ipd);
      xsdElements.add(el);

      // method to dive into component classes
      addXSDTypesForComponents(ipd);

    }

    return xsdElements;
  }

  private List elementsFromClass(Class javaType) throws IntrospectionException {
    List xsdElements = null;
    PropertyDescriptor[] pda = PRIndexedPropertyDescriptor.getPropertyDescriptors(javaType);

    if (pda == null) {
      xsdElements = new ArrayList();
    } else {

      List propertyNames = new ArrayList();

      for (int indx = 0; indx < pda.length; indx++) {
        PRIndexedPropertyDescriptor pd = PRIndexedPropertyDescriptor.getPropertyDescriptor(
            javaType, pda[indx]);
        // Descriptors the helper rejects are dropped from the name list.
        if (pd != null) {
          propertyNames.add(pd.getName());
        }
      }
      xsdElements = elementsFromClass(propertyNames, javaType);
    }

    return xsdElements;
  }

  private void addXSDTypesForComponents(PRIndexedPropertyDescriptor pd)
      throws IntrospectionException {

    Class wrap = toWrap(pd);

    if (wrap != null) {
      addXSDTypes(null, wrap);
    }

  }

  private PropertyDescriptor findPropertyDescriptor(String propertyName,
      PropertyDescriptor[] propertyDescriptors) {

    for (int indx = 0; indx < propertyDescriptors.length; indx++) {
      PropertyDescriptor pd = propertyDescriptors[indx];
      if (pd.getName().equals(propertyName)) {
        return pd;
      }
    }
    return null;

  }

  /**
   * Returns true if a property is available on a class.
   *
   * Only the methods declared directly on the class are checked; a getter,
   * setter or "is" method matching the property name (ignoring case) counts.
   */
  public static boolean isPropertyOnClass(String property, Class javaType) {

    Method[] methods = javaType.getDeclaredMethods();

    String getMethod = "get" + property;
    String setMethod = "set" + property;
    String isMethod = "is" + property;

    for (int indx = 0; indx < methods.length; indx++) {

      Method method = methods[indx];
      String methodName = method.getName();

      if (methodName.equalsIgnoreCase(getMethod)) {
        return true;
      }
      if (methodName.equalsIgnoreCase(setMethod)) {
        return true;
      }
      if (methodName.equalsIgnoreCase(isMethod)) {
        return true;
      }

    }

    return false;

  }

  /**
   * Used to strip off properties that should not be added to generated class.
   * <p>
   * Primitive, boxed primitive, String and registered types get no wrapper.
   *
   */
  private Class toWrap(PRIndexedPropertyDescriptor ipd) {
    Class javaType = ipd.getPropertyType();

    // For arrays and Lists the element type decides, when the descriptor reports one; otherwise
    // the container type itself is wrapped.
    if (javaType.isArray() || List.class.isAssignableFrom(javaType)) {
      if (ipd.getIndexedPropertyType() != null) {
        return this.toWrap(ipd.getIndexedPropertyType());
      } else {
        return javaType;
      }
    } else {
      return this.toWrap(javaType);
    }
  }

  private Class toWrap(Class javaType) {

    if (javaType == null) {
      return null;
    }

    if (javaType.isPrimitive()) {
      return null;
    }

    if (compatability > JavaPropertyProcessing.COMPAT_42SP1
        && JavaPropertyTransformRegistry.isRegistered(javaType)) {
      return null; // no wrapper for registered properties.

    }

    // Interfaces are always wrapped, even when they are boxed-type or String supertypes.
    if (javaType.isInterface()) {
      return javaType;
    }

    String typeName = javaType.getName();
    if (typeName.equals("java.lang.String")) {
      return null;
    }

    if (typeName.equals("java.lang.Boolean")) {
      return null;
    }
    if (typeName.equals("java.lang.Float")) {
      return null;
    }
    if (typeName.equals("java.lang.Double")) {
      return null;
    }
    if (typeName.equals("java.lang.Long")) {
      return null;
    }
    if (typeName.equals("java.lang.Byte")) {
      return null;
    }
    if (typeName.equals("java.lang.Integer")) {
      return null;
    }
    if (typeName.equals("java.lang.Short")) {
      return null;
    }
    if (typeName.equals("java.lang.Character")) {
      return null;
    }

    return javaType;
  }

  /**
   * Inner class so it can read the outer compatibility level and type names.
   */
  class XSDElement {

    private String name;
    private String type;
    private boolean isJavaProperty = false;
    private boolean isJavaPage = false;
    private boolean isIndexed = false;

    public XSDElement() {
    }

    public XSDElement(String name) {
      this.name = name;
    }

    public String toString() {
      StringBuffer element = new StringBuffer();

      element.append("\t\t\t\t<xsd:element name=\"" + name + "\"");
      element.append(" type=\"" + type + "\"");

      if (isIndexed) {
        // For indexed elements the flags come from the component type, so a list of simple values
        // is a JavaPropertyList and a list of objects is a repeated page.
        if (isJavaProperty()) {
          element.append(" pega:PEGA_PROPERTY_MODE=\"JavaPropertyList\"");
        } else if (isJavaPage()) {
          element.append(" pega:pyIsJavaPage=\"true\"");
        }

        element.append(" maxOccurs=\"unbounded\"");
      } else {
        if (isJavaProperty()) {
          element.append(" pega:PEGA_PROPERTY_MODE=\"JavaProperty\"");
        } else if (isJavaPage()) {
          element.append(" pega:pyIsJavaPage=\"true\"");
        }

      }

      element.append(" />\n");
      return element.toString();
    }

    public void fromPropertyDescriptor(PRIndexedPropertyDescriptor pd) {

      Class javaType = pd.getPropertyType();
      Class compType = pd.getIndexedPropertyType();

      fromJavaType(javaType, compType);

    }

    private void fromJavaType(Class javaType, Class compType) {
      String javaTypeName;

      if (!javaType.isArray()) {
        javaTypeName = javaType.getName();
      } else {
        // Arrays take this name; a primitive array is not primitive, so it falls through to
        // compType or the custom-class branch.
        javaTypeName = javaType.getComponentType().getName() + "[]";
      }

      isJavaProperty = true;

      if (javaType.isPrimitive()) {
        if (javaTypeName.equals("boolean") || javaTypeName.equals("float")
            || javaTypeName.equals("double") || javaTypeName.equals("long")
            || javaTypeName.equals("byte") || javaTypeName.equals("short")
            || javaTypeName.equals("int")) {
          type = "xsd:" + javaTypeName;
        } else if (javaTypeName.equals("char")) {
          // char is emitted as string; a primitive outside both lists (void) leaves type null.
          type = "xsd:string";
        }
      } else if (javaTypeName.equals("java.lang.String")) {
        type = "xsd:string";
      } else if (javaTypeName.equals("java.lang.Boolean")) {
        type = "xsd:boolean";
      } else if (javaTypeName.equals("java.lang.Float")) {
        type = "xsd:float";
      } else if (javaTypeName.equals("java.lang.Double")) {
        type = "xsd:double";
      } else if (javaTypeName.equals("java.lang.Long")) {
        type = "xsd:long";
      } else if (javaTypeName.equals("java.lang.Byte")) {
        type = "xsd:byte";
      } else if (javaTypeName.equals("java.lang.Integer")) {
        type = "xsd:int";
      } else if (javaTypeName.equals("java.lang.Short")) {
        type = "xsd:short";
      } else if (javaTypeName.equals("java.lang.Character")) {
        type = "xsd:string";
      } else if (compType != null) {
        XSDElement componentEl = new XSDElement();
        // Takes the component's type and flags; a null second argument keeps the component from
        // being treated as indexed again.
        componentEl.fromJavaType(compType, null);
        isIndexed = true;
        type = componentEl.type;
        isJavaPage = componentEl.isJavaPage;
        isJavaProperty = componentEl.isJavaProperty;

      } else {
        JavaPropertyTransformRegistry.RegistryEntry entry = JavaPropertyTransformRegistry
            .getRegistryEntry(javaTypeName);

        // The same threshold as addXSDTypes, so a registered type never gets an element pointing
        // to a complexType that was not generated.
        if (compatability > JavaPropertyProcessing.COMPAT_42SP1 && null != entry) {
          // registered types are mapped to a plain java property
          isIndexed = false;
          isJavaPage = false;
          isJavaProperty = true;

          type = "xsd:" + XSDTypeNames.xsdTypeFromPropertyType(entry.getPropertyType());

        } else {
          // see if we can generate a schema for a custom java class.
          isIndexed = false;
          isJavaPage = true;
          isJavaProperty = false;

          // Must yield the same name as addComplexType for this class, or the tns reference will
          // not resolve.
          type = "tns:" + xsdTypeNames.xsdTypeFromJavaType(javaType);
        }

      } // end of big else of handling types.

    } // end of fromJavaType

    public boolean isJavaProperty() {
      return isJavaProperty;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public void setJavaProperty(boolean value) {
      isJavaProperty = value;
    }

    public void setName(String name) {
      this.name = name;
    }

    public boolean isJavaPage() {
      return isJavaPage;
    }

    public void setJavaPage(boolean arg) {
      isJavaPage = arg;
    }

  } // end of class

}
