/*
 * Turns names taken from schemas, WSDL and JSON samples into class and property names, finds the
 * built-in XML Schema type behind a type, and decides whether schema facets or dictionary
 * properties match a generated property. normalizeClassName, normalizePropertyName,
 * generatePropertyName and getUniqueNames all run through the private character filter
 * normalizeTypeName, so a change there alters every generated name. The resolveXSDBaseType
 * overloads walk base-type chains and stop if a chain loops back on itself. facetsAreCompatible
 * and propertyIsCompatible both read a MappingPropertyInfo's facetMap. The other helpers read
 * source content, ask the database for derived classes, cut names to length and classify JSON
 * sample values. The only shared state is the static type-code map, filled once when the class
 * loads.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Naming helpers of the rule generators and the schema import: names taken from schemas, WSDL
 * and JSON samples become generated class and property names. The naming rules are those the
 * older engine's service helper (ServiceHelper.normalizeClassName / normalizePropertyName)
 * applied.
 */
public final class RuleGeneratorUtils
{
  /**
   * Used only by hasChildClasses, to record a failed class listing.
   */
  private static final LogHelper oLog = new LogHelper(RuleGeneratorUtils.class);

  /**
   * Every member is static, so the class is never instantiated.
   */
  private RuleGeneratorUtils()
  {
  }

  /** The name as a class name: normalized as a property name, first letter upper case. */
  public static String normalizeClassName(String aTypeName)
  {
    // Null or empty input returns "" here, because normalizeTypeName would throw on null.
    if (aTypeName == null || aTypeName.length() == 0)
    {
      return "";
    }

    String className = normalizeTypeName(aTypeName);
    // The filter can leave nothing, for example for "123-" or "$#", because digits and underscores
    // before the first letter are dropped; charAt(0) would then throw.
    if (className.length() == 0)
    {
      return "";
    }
    // Example: "purchase-order" is filtered to "purchaseOrder", and its first letter is raised to
    // give "PurchaseOrder".
    className = Character.toUpperCase(className.charAt(0)) + className.substring(1);

    return className;
  }

  /**
   * The name as a property name: letters kept, digits and underscores kept once a letter has
   * come, every other character dropped; a letter after a dropped character or a digit becomes
   * upper case ("my-key.x" gives "myKeyX").
   */
  public static String normalizePropertyName(String aTypeName)
  {
    if (aTypeName == null || aTypeName.length() == 0)
    {
      return "";
    }

    // Unlike normalizeClassName, the case of the first letter is kept: "Order" stays "Order" and
    // "order" stays "order".
    return normalizeTypeName(aTypeName);
  }

  /**
   * The built-in XML Schema type a type derives from, by its local name ("string", "int", ...):
   * the type itself when it is built in, else the first built-in type up its chain of base types;
   * "string" for a list or union type; "anyType" when the chain names none.
   */
  public static String resolveXSDBaseType(com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition aTypeDef)
  {
    // Definitions already visited are recorded by identity, so a chain of base types that loops
    // ends in "anyType" instead of looping forever.
    java.util.Map<com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition, Boolean> seen = new java.util.IdentityHashMap<com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition, Boolean>();
    com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition typeDef = aTypeDef;
    // put returns null only the first time a definition is stored, so a definition that has
    // already been visited stops the walk.
    while (typeDef != null && seen.put(typeDef, Boolean.TRUE) == null)
    {
      String name = typeDef.getName();
      // A named type whose namespace XSDUtils.isSchemaXSD accepts counts as built in; for example
      // xs:int reached directly returns "int".
      if (name != null && name.length() > 0 && com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils.isSchemaXSD(typeDef.getNamespaceURI()))
      {
        return name;
      }
      String derivation = typeDef.getDerivationType();
      if ("list".equals(derivation) || "union".equals(derivation))
      {
        // the value is whitespace separated items, or one of several types: text either way
        return "string";
      }
      // The base reference is read before the base definition, so a restriction of xs:string
      // returns "string" even when getBaseTypeDefinition yields nothing.
      javax.xml.namespace.QName baseRef = typeDef.getBaseTypeReferenceValue();
      if (baseRef != null && com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils.isSchemaXSD(baseRef.getNamespaceURI()))
      {
        return baseRef.getLocalPart();
      }
      // Climbs one level; a null base ends the loop with "anyType".
      typeDef = typeDef.getBaseTypeDefinition();
    }
    return "anyType";
  }

  /**
   * The built-in XML Schema type of an element: that of its type definition, else the built-in
   * type its type reference names, else "anyType".
   */
  public static String resolveXSDBaseType(com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration aElemDecl)
  {
    // The definition is tried first, so an element that has one always goes through the full chain
    // walk in the other overload.
    com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition typeDef = aElemDecl.getTypeDefinition();
    if (typeDef != null)
    {
      return resolveXSDBaseType(typeDef);
    }
    // Only references into the schema namespace are read; a reference to a user-defined type with
    // no resolved definition gives "anyType".
    javax.xml.namespace.QName typeRef = aElemDecl.getTypeReferenceValue();
    if (typeRef != null && com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils.isSchemaXSD(typeRef.getNamespaceURI()))
    {
      return typeRef.getLocalPart();
    }
    return "anyType";
  }

  /**
   * The class of the pages of a list of single values of a built-in XML Schema type:
   * "SingleValue-" and the property type of the schema type ("SingleValue-Integer" for "int").
   */
  public static String resolveSingleValueType(String aXSDType)
  {
    return "SingleValue-" + com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils.getStringType(aXSDType);
  }

  /**
   * True when a simple type restricts its values (enumeration, length, pattern, range, digits):
   * a facet other than whiteSpace, which only says how blanks are read.
   */
  public static boolean typeHasValueConstraints(com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeDefinition aTypeDef)
  {
    // A null facet list means the type has no restriction, so the method returns false.
    com.lanritec.belvarex.pub.services.xsd.XSDComponentList facets = aTypeDef.getRestrictionFacets();
    if (facets == null)
    {
      return false;
    }
    for (java.util.Iterator<?> iter = facets.iterator(); iter.hasNext(); )
    {
      Object facet = iter.next();
      // Entries that are not restriction facets are skipped; a type restricted only by whiteSpace
      // returns false, while one that also has maxLength returns true.
      if (facet instanceof com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeRestrictionFacet
          && ! "whiteSpace".equals(((com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeRestrictionFacet) facet).getName()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the facets of a schema type restrict values as the facets a generated property
   * carries do: the same enumeration values (in any order) and the same other facets.
   *
   * @param aPropInfo the generated property
   * @param aFacetIter the facets of the type, null for none
   */
  public static boolean facetsAreCompatible(RuleGeneratorCommon.MappingPropertyInfo aPropInfo, java.util.Iterator<?> aFacetIter)
  {
    // Builds the schema side as facet name to value; all enumeration values go into one set, so
    // their order and any duplicates do not matter.
    java.util.Map<String, Object> facets = new java.util.HashMap<String, Object>();
    java.util.Set<String> enumVals = new java.util.HashSet<String>();
    while (aFacetIter != null && aFacetIter.hasNext())
    {
      Object next = aFacetIter.next();
      if (! (next instanceof com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeRestrictionFacet))
      {
        continue;
      }
      com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeRestrictionFacet facet = (com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeRestrictionFacet) next;
      if ("enumeration".equals(facet.getName()))
      {
        enumVals.add(facet.getValue());
      }
      else
      {
        // A repeated non-enumeration facet, such as two patterns, keeps only the last value put.
        facets.put(facet.getName(), facet.getValue());
      }
    }
    // The enumeration key is added only when values exist, so a type with none can equal a
    // property whose facetMap has no enumeration key.
    if (! enumVals.isEmpty())
    {
      facets.put("enumeration", enumVals);
    }

    // Brings the property side into the same shape: keys are turned into Strings and an
    // enumeration List becomes a set, while other values are kept as they are.
    java.util.Map<?, ?> propFacets = aPropInfo.facetMap;
    java.util.Map<String, Object> known = new java.util.HashMap<String, Object>();
    if (propFacets != null)
    {
      for (java.util.Map.Entry<?, ?> entry : propFacets.entrySet())
      {
        Object value = entry.getValue();
        if ("enumeration".equals(entry.getKey()) && value instanceof java.util.List)
        {
          // Only a List enumeration is converted, and its items must equal the schema's String
          // values for the sets to match.
          value = new java.util.HashSet<Object>((java.util.List<?>) value);
        }
        known.put(String.valueOf(entry.getKey()), value);
      }
    }
    // Map.equals requires the same keys and equal values; for example, schema {maxLength=10}
    // against property {maxLength=10, pattern=x} returns false.
    return known.equals(facets);
  }

  /**
   * True when a property the dictionary already holds can stand for a generated value property:
   * it holds a single value, of the same type where the type is one with a known code, no longer
   * than the generated property's maxLength allows, and with the generated enumeration as its local
   * list of values.
   *
   * @param aPropInfo the generated property
   * @param aExisting the property in the dictionary
   * @param aLocalList the local list of values of the existing property
   */
  public static boolean propertyIsCompatible(RuleGeneratorCommon.MappingPropertyInfo aPropInfo, com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo aExisting, java.util.List<String> aLocalList)
  {
    // A property in any mode other than string is rejected before the other checks.
    if (! aExisting.isModeString())
    {
      return false;
    }
    // Types missing from gPropertyTypeCodes, such as Integer or Double, skip the type check; Text
    // requires getType() to return 'T'.
    Character typeCode = gPropertyTypeCodes.get(aPropInfo.propertyType);
    if (typeCode != null && typeCode.charValue() != aExisting.getType())
    {
      return false;
    }
    java.util.Map<?, ?> facets = aPropInfo.facetMap;
    Object enumVals = facets == null ? null : facets.get("enumeration");
    // When there is no enumeration, expected stays empty, so the existing property must then have
    // an empty local list.
    java.util.Set<String> expected = new java.util.HashSet<String>();
    if (enumVals instanceof java.util.List)
    {
      for (Object val : (java.util.List<?>) enumVals)
      {
        expected.add(String.valueOf(val));
      }
    }
    // The lists are compared as sets: ["A","B"] matches a local list of ["B","A","A"].
    if (! expected.equals(new java.util.HashSet<String>(aLocalList)))
    {
      return false;
    }
    // The lengths must be equal, not merely fit: an existing maxLength of 20 against a generated
    // "10" returns false.
    Object maxLength = facets == null ? null : facets.get("maxLength");
    if (maxLength != null)
    {
      try
      {
        // The facet is read through its String form and trimmed, so " 10 " and Integer 10 both
        // parse to 10.
        if (aExisting.getMaxLength() != Integer.parseInt(String.valueOf(maxLength).trim()))
        {
          return false;
        }
      }
      catch (NumberFormatException ex)
      {
        // A maxLength that is not a number counts as incompatible; the exception is not passed on.
        return false;
      }
    }
    return true;
  }

  /** Dictionary type codes of the property types schema types map to, where one code stands for one type. */
  private static final java.util.Map<String, Character> gPropertyTypeCodes = new java.util.HashMap<String, Character>();
  /**
   * Runs once when the class loads, before any method can read the map.
   */
  static
  {
    gPropertyTypeCodes.put("Text", 'T');
    gPropertyTypeCodes.put("Identifier", 'I');
    gPropertyTypeCodes.put("Decimal", 'R');
    gPropertyTypeCodes.put("TrueFalse", 'S');
    gPropertyTypeCodes.put("Date", 'D');
    gPropertyTypeCodes.put("DateTime", 'M');
    gPropertyTypeCodes.put("TimeOfDay", 'C');
  }

  /**
   * A class name made of the hyphenated base class and a name from a schema, as a class name,
   * no longer than the given length: "Org-Data-" and "purchase-order" give
   * "Org-Data-PurchaseOrder".
   */
  public static String generatePRPCClassName(String aBaseClassHyphenated, String aName, int aMaxLength)
  {
    // A null base counts as empty, so the result is then the class name alone.
    String base = aBaseClassHyphenated == null ? "" : aBaseClassHyphenated;
    String className = base + normalizeClassName(aName);
    // The cut keeps the base prefix and drops the tail of the name: with length 12,
    // "Org-Data-PurchaseOrder" becomes "Org-Data-Pur".
    if (className.length() > aMaxLength)
    {
      className = className.substring(0, aMaxLength);
    }
    return className;
  }

  /**
   * An ID of an element declaration within a class: the same element met again inside the same
   * class is a cycle, met in another class it is not.
   */
  public static String generateElementId(com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration aElemDecl, String aContextClass)
  {
    // The declaration's unique ID is used when it has one.
    String id = aElemDecl.getUniqueID();
    if (id == null || id.trim().length() == 0)
    {
      // Otherwise the QName string is used: "{ns}item" with a namespace, or just "item" when the
      // namespace is null or empty.
      id = new javax.xml.namespace.QName(aElemDecl.getNamespaceURI() == null ? "" : aElemDecl.getNamespaceURI(), aElemDecl.getName()).toString();
    }
    // Example: class "Org-Data-Order" and "{ns}item" give "Org-Data-Order|{ns}item".
    return aContextClass + "|" + id;
  }

  /**
   * The name of a connector property for a message part or header: the unique name of the
   * operation, "_" and the part's name, as property names: "GetQuote" and "symbol" give
   * "GetQuote_symbol".
   */
  public static String generatePropertyName(String aMethodName, String aName)
  {
    // Each half is normalized separately: "get-quote" and "my.symbol" give "getQuote_mySymbol".
    String prefix = normalizePropertyName(aMethodName);
    String name = normalizePropertyName(aName);
    // An empty half drops the underscore: "GetQuote" and "" give "GetQuote".
    if (name.length() == 0)
    {
      return prefix;
    }
    if (prefix.length() == 0)
    {
      return name;
    }
    return prefix + "_" + name;
  }

  /**
   * Names for the parts (or headers) of an operation's request and response that stay apart once
   * both become properties of one connector class: each name as a property name, "Header" added
   * for headers; a response name that the request uses already gets "Response" added, and a name
   * still taken a number. The maps receive original name to unique name, in the order given.
   */
  public static void getUniqueNames(String[] aRequestNames, String[] aResponseNames,
                                    java.util.Map<String, String> aRequestMap, java.util.Map<String, String> aResponseMap, boolean aIsHeader)
  {
    // One set is shared by both calls, so response names are checked against the request's names;
    // the request side runs first and keeps its plain names.
    java.util.Set<String> used = new java.util.HashSet<String>();
    addUniqueNames(aRequestNames, aRequestMap, used, aIsHeader, "Request");
    addUniqueNames(aResponseNames, aResponseMap, used, aIsHeader, "Response");
  }

  /**
   * Adds a unique name for each original name to aMap and records it in aUsed; aSide ("Request" or
   * "Response") is the suffix used on the first clash.
   */
  private static void addUniqueNames(String[] aNames, java.util.Map<String, String> aMap, java.util.Set<String> aUsed, boolean aIsHeader, String aSide)
  {
    if (aNames == null)
    {
      return;
    }
    for (String original : aNames)
    {
      String base = normalizePropertyName(original);
      if (aIsHeader)
      {
        base = base + "Header";
      }
      String name = base;
      // On the first clash the side is appended: "symbol" on both sides gives request "symbol" and
      // response "symbolResponse"; a repeated "symbol" within the request gives "symbolRequest".
      if (aUsed.contains(name))
      {
        base = base + aSide;
        name = base;
      }
      // Further clashes are numbered from 1 on the suffixed base: "symbolResponse" already taken
      // gives "symbolResponse1", then "symbolResponse2".
      int idx = 1;
      while (aUsed.contains(name))
      {
        name = base + (idx++);
      }
      aUsed.add(name);
      // Keyed by the original name, so a duplicate original name overwrites its earlier entry,
      // although both unique names stay in aUsed.
      aMap.put(original, name);
    }
  }

  /**
   * All properties of a class, those it inherits from its parents in the class map included.
   *
   * @param aMappingInfo the class map
   * @param aClassName the class
   * @param aProperties receives the properties
   * @param aVisited classes already collected (a class is collected once)
   */
  public static void getProperties(RuleGeneratorCommon.MappingInfo aMappingInfo, String aClassName, java.util.Set<RuleGeneratorCommon.MappingPropertyInfo> aProperties, java.util.Set<String> aVisited)
  {
    // Set.add returns false for a class already visited, which stops a cycle in the chain of
    // parents and prevents collecting a class twice.
    if (aClassName == null || ! aVisited.add(aClassName))
    {
      return;
    }
    RuleGeneratorCommon.MappingClassInfo cInfo = aMappingInfo.classInfoMap.get(aClassName);
    // A class that is not in the class map ends the walk.
    if (cInfo == null)
    {
      return;
    }
    aProperties.addAll(cInfo.getPropertyInfoMap().values());
    // The walk stops at the map's base class, whose properties are not collected, and at an empty
    // derivesFrom.
    if (cInfo.derivesFrom != null && cInfo.derivesFrom.length() > 0 && ! cInfo.derivesFrom.equals(aMappingInfo.baseClass))
    {
      getProperties(aMappingInfo, cInfo.derivesFrom, aProperties, aVisited);
    }
  }

  /**
   * The content of a metadata source (a WSDL or schema): read from the URL for source type
   * "url", from the file for "file", as UTF-8.
   *
   * @throws PRException when the source cannot be read or the type is another
   */
  public static String getSourceContent(String aSourceType, String aLocation) throws com.lanritec.belvarex.pub.PRException
  {
    try
    {
      // The source type is compared ignoring case, so "URL" and "File" also work.
      if ("url".equalsIgnoreCase(aSourceType))
      {
        // try-with-resources closes the stream even when reading fails.
        try (java.io.InputStream in = new java.net.URL(aLocation).openStream())
        {
          return new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
        }
      }
      if ("file".equalsIgnoreCase(aSourceType))
      {
        // Reads the whole file at once; a relative path resolves against the working directory.
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(aLocation)), java.nio.charset.StandardCharsets.UTF_8);
      }
    }
    catch (java.io.IOException ex)
    {
      // Read failures are wrapped with the location; an unknown source type reaches the throw
      // below instead.
      throw new com.lanritec.belvarex.pub.PRException("Cannot read the source " + aLocation + ": " + ex.getMessage(), ex);
    }
    // Reached only for a source type other than url or file, null included.
    throw new com.lanritec.belvarex.pub.PRException("Source type " + aSourceType + " cannot be read; expected url or file");
  }

  private static byte[] readAll(java.io.InputStream aIn) throws java.io.IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // read returns -1 at end of stream, which ends the loop.
    while ((n = aIn.read(buf)) > 0)
    {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }


  /**
   * One pass over the name with two flags: foundLetter (a letter has been kept) and doUpperCase
   * (the next letter is raised).
   */
  private static String normalizeTypeName(String aTypeName)
  {
    StringBuilder buf = new StringBuilder();
    boolean doUpperCase = false;
    boolean foundLetter = false;
    for (int i = 0; i < aTypeName.length(); i++) {
      char c = aTypeName.charAt(i);
      // Character.isLetter also accepts non-ASCII letters, which are kept.
      if (Character.isLetter(c)) {
        if (doUpperCase) {
          buf.append(Character.toUpperCase(c));
        } else {
          buf.append(c);
        }
        foundLetter = true;
        doUpperCase = false;
      } else if (Character.isDigit(c)) {
        if (foundLetter) {
          buf.append(c);
        }
        // A digit after a letter raises the next letter: "item2name" gives "item2Name". Leading
        // digits are dropped and do not set the flag: "2item" gives "item".
        doUpperCase = foundLetter;
      } else if (c == '_') {
        if (foundLetter) {
          buf.append(c);
        }
        // An underscore clears the flag, so "a_b" stays "a_b".
        doUpperCase = false;
      } else {
        // Any other character is dropped, and it sets the flag only once a letter has been kept:
        // "-order" gives "order", and "my-key" gives "myKey".
        doUpperCase = foundLetter;
      }
    }
    return buf.toString();
  }

  /**
   * Whether classes derive from the base class in the system; generated classes are then looked
   * up in the dictionary, as they may stand there already. When the list fails, lookups are kept on.
   */
  public static boolean hasChildClasses(PublicAPI aTools, String aBaseClass)
  {
    // Builds a list request for class rules whose pyDerivesFrom equals the base class;
    // pyMaxRecords is "1" because only whether one exists matters.
    ClipboardPage listPage = aTools.createPage("Code-Pega-List", "");
    listPage.putString("pyObjClass", "Rule-Obj-Class");
    listPage.putString("pyMaxRecords", "1");
    ClipboardPage condition = listPage.getProperty("pyCondition").getPageValue(-1);
    condition.putString("pyConditionFieldName", "pyDerivesFrom");
    condition.putString("pyConditionOperation", ListCondition.Operator.EQUALS.toString());
    condition.putString("pyConditionValue1", aBaseClass);
    try
    {
      // A count above zero means at least one derived class exists.
      return aTools.getDatabase().list(listPage, false) > 0;
    }
    catch (DatabaseException e)
    {
      oLog.warn("Unable to list the classes derived from " + aBaseClass + "; existing classes are looked up", e);
      return true;
    }
  }

  /** The class name cut to the length (generated names get number suffixes after it). */
  public static String truncateClassName(String aClassName, int aMaxLength)
  {
    // Null is returned as it is, and so is a name that already fits.
    if (aClassName == null || aClassName.length() <= aMaxLength)
    {
      return aClassName;
    }
    return aClassName.substring(0, aMaxLength);
  }

  /**
   * The property name cut to the length; the end of the cut name is a hash of the class and the
   * whole name, so that two long names of one class that begin alike stay apart.
   */
  public static String truncatePropertyName(String aPropertyName, String aClassName, int aMaxLength)
  {
    if (aPropertyName == null || aPropertyName.length() <= aMaxLength)
    {
      return aPropertyName;
    }
    // The hex of String.hashCode has 1 to 8 digits, and a negative hash always gives 8.
    String hash = Integer.toHexString((aClassName + "." + aPropertyName).hashCode());
    // When the maximum length is no longer than the hash, the name is cut plainly and no hash is
    // added.
    if (hash.length() >= aMaxLength)
    {
      return aPropertyName.substring(0, aMaxLength);
    }
    // Example: with length 20 and an 8-digit hash, a 30-character name keeps its first 12
    // characters followed by the hash; names that differ only after the cut will most likely get
    // different hashes.
    return aPropertyName.substring(0, aMaxLength - hash.length()) + hash;
  }

  /**
   * Used by isHeterogeneousList to tell JSON objects apart from scalars.
   */
  public static boolean isMap(Object aValue)
  {
    return aValue instanceof Map;
  }

  /**
   * Used by isHeterogeneousList to tell JSON arrays apart from scalars.
   */
  public static boolean isList(Object aValue)
  {
    return aValue instanceof List;
  }

  /**
   * The property type of a JSON scalar (as the JSON reader gives it): Text, Integer, Double or
   * TrueFalse; null for objects, arrays and null.
   */
  public static String getPropertyTypeNameFromJsonType(Object aValue)
  {
    if (aValue instanceof String)
    {
      return "Text";
    }
    // All of these integral types map to Integer, so a Long or BigInteger value is typed Integer
    // too.
    if (aValue instanceof Integer || aValue instanceof Long || aValue instanceof Short || aValue instanceof BigInteger)
    {
      return "Integer";
    }
    if (aValue instanceof Double || aValue instanceof Float || aValue instanceof BigDecimal)
    {
      return "Double";
    }
    if (aValue instanceof Boolean)
    {
      return "TrueFalse";
    }
    return null;
  }

  /** The single value class of a JSON scalar's type (SingleValue-Text for anything else). */
  public static String getSingleValueClassNameFromJsonType(Object aValue)
  {
    String type = getPropertyTypeNameFromJsonType(aValue);
    // Null from the type lookup (an object, an array or a null) falls back to Text.
    return "SingleValue-" + (type == null ? "Text" : type);
  }

  /**
   * Whether the list mixes kinds of values: objects, arrays, and scalars of different types (null
   * entries do not count).
   */
  public static boolean isHeterogeneousList(List<Object> aList)
  {
    // The kind of the first non-null entry; every later entry is compared with it. An empty or
    // all-null list returns false.
    String kind = null;
    for (Object value : aList)
    {
      if (value == null)
      {
        continue;
      }
      // The markers "{}" and "[]" cannot equal a property type name; for example [1, "a"] is
      // heterogeneous (Integer against Text), while [1, 2L] is not (both Integer).
      String valueKind = isMap(value) ? "{}" : isList(value) ? "[]" : getPropertyTypeNameFromJsonType(value);
      if (kind == null)
      {
        kind = valueKind;
      }
      else if (!kind.equals(valueKind))
      {
        return true;
      }
    }
    return false;
  }

  /** The single value class of an XML schema type name (prefix ignored); null for no type. */
  public static String getSingleValueClassNameFromXMLType(String aXMLType)
  {
    if (aXMLType == null || aXMLType.length() == 0)
    {
      return null;
    }
    // indexOf returns -1 when there is no prefix, and adding 1 gives 0, so "xs:int" and "int" both
    // become "int".
    String type = aXMLType.substring(aXMLType.indexOf(':') + 1);
    // The suffix and prefix tests also catch types such as nonNegativeInteger and unsignedLong.
    if (type.equals("int") || type.equals("integer") || type.equals("long") || type.equals("short") || type.equals("byte")
        || type.endsWith("Integer") || type.startsWith("unsigned"))
    {
      return "SingleValue-Integer";
    }
    if (type.equals("decimal"))
    {
      return "SingleValue-Decimal";
    }
    if (type.equals("double") || type.equals("float"))
    {
      return "SingleValue-Double";
    }
    if (type.equals("boolean"))
    {
      return "SingleValue-TrueFalse";
    }
    if (type.equals("date"))
    {
      return "SingleValue-Date";
    }
    if (type.equals("dateTime"))
    {
      return "SingleValue-DateTime";
    }
    if (type.equals("time"))
    {
      return "SingleValue-TimeOfDay";
    }
    // string, and any name not matched above, including user-defined types, maps to Text.
    return "SingleValue-Text";
  }
}
