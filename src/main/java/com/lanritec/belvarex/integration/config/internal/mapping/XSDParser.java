/*
 * Turns XML Schema content into generated class, property, model, parse and stream rule pages,
 * gathered on one Code-Pega-List page. The content can be a plain schema or a schema inside or
 * imported by a WSDL document. parseDocument first loads every schema node, following includes and
 * imports through a document cache. It then indexes global complexTypes and elements into
 * TypeDefinition records keyed by ID strings. generateRules pushes the selected IDs onto
 * mTypeDefStack and walks each type's DOM subtree; the traverse methods call addStringProperty or
 * addPageProperty to fill the current class's pages. createClassDefinitions then assembles all
 * pages and merges in inherited content. Because mDocumentIsParsed and the maps are never reset,
 * later parse calls on one instance reuse the first document.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.ibm.wsdl.util.xml.DOM2Writer;
import org.apache.axis.Constants;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.pub.util.SchemaParser;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* BelvaRex implementation of the SchemaParser interface. */
public class XSDParser implements SchemaParser
{
  public final static String COPYRIGHT = "Copyright (c) 2002  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: XSDParser.java,v 1.95.2.1 2007/05/15 19:06:07 builder Exp $");

  /**
   * findAllSchemaNodes tries the three schema namespaces in the order 2001, 2000, 1999.
   * loadExternalDocuments never loads imports of the schema, XML, SOAP encoding or WSDL
   * namespaces. NS_PEGA marks the hint attributes that findSchemaHints collects from declarations.
   */
  public static final String NS_XSD_2001  = "http://www.w3.org/2001/XMLSchema";
  public static final String NS_XSD_2000  = "http://www.w3.org/2000/XMLSchema";
  public static final String NS_XSD_1999  = "http://www.w3.org/1999/XMLSchema";
  public static final String NS_XML_1998  = "http://www.w3.org/XML/1998/namespace";
  public static final String NS_SOAP_ENC  = "http://schemas.xmlsoap.org/soap/encoding/";
  public static final String NS_WSDL      = "http://schemas.xmlsoap.org/wsdl/";
  public static final String NS_PEGA      = "urn:BelvaRex:schema:modifiers";

  /**
   * Limit applied by createValidClassName when truncation is on. After the base class prefix is
   * added, a longer name is cut to 56 characters. On a name clash at exactly this length, trailing
   * characters are dropped to make room for a one- or two-digit suffix, so the result stays at 56.
   */
  public static final int    MAX_NAME_LENGTH = 56;

  /**
   * Local names of NS_PEGA attributes that steer generation. setStringProperties skips every hint
   * key starting with "PEGA_", so these never appear on rule pages. Any other NS_PEGA attribute is
   * copied onto the class or property page unchanged, as a property of the same name.
   */
  private static final String PEGA_BASE_CLASS     = "PEGA_BASE_CLASS";
  private static final String PEGA_CLASS_NAME     = "PEGA_CLASS_NAME";
  private static final String PEGA_CLASS_LABEL    = "PEGA_CLASS_LABEL";
  private static final String PEGA_PROPERTY_NAME  = "PEGA_PROPERTY_NAME";
  private static final String PEGA_PROPERTY_LABEL = "PEGA_PROPERTY_LABEL";
  private static final String PEGA_PROPERTY_MODE  = "PEGA_PROPERTY_MODE";
  private static final String PEGA_STRING_TYPE    = "PEGA_STRING_TYPE";
  private static final String PEGA_PAGE_CLASS     = "PEGA_PAGE_CLASS";
  private static final String PEGA_GROUP_KEY      = "PEGA_GROUP_KEY";
  private static final String PEGA_GROUP_UTILITY  = "PEGA_GROUP_UTILITY";
  private static final String PEGA_PAGE_NAME      = "PEGA_PAGE_NAME";
  private static final String PEGA_PARSE_UTILITY  = "PEGA_PARSE_UTILITY";

  /**
   * Marker for "no explicit parent". createClassPage writes it as pyDerivesFrom when no base class
   * prefix applies, and orderClassNames treats pages carrying it as roots. Unresolved element
   * references also receive it as their page class.
   */
  private static final String DEFAULT_CLASS = "@baseclass";
  private static final String DEFAULT_TYPE  = "Text";
  /**
   * Quoted empty string used as the model default value. getDefaultValue returns it when neither
   * default nor fixed is present, so comparing a result with it detects a missing default, as
   * traverseGlobalAttributeDeclaration does.
   */
  private static final String DEFAULT_VAL   = "\"\"";

  /**
   * Read once, when the class is initialized, from the services/wizards/import/namespacedefaultkey
   * setting, with pyDefault as the fallback. It replaces an empty element namespace both in Call
   * Parse-XML step targets and in the pyNamespace of generated parse rules, so the two always
   * match.
   */
  private static final String DEFAULT_NAMESPACE_KEY = PREngineProvider.getExec().getSettings().getSetting("services/wizards/import/namespacedefaultkey", "pyDefault");

  private static final LogHelper oLog = new LogHelper(XSDParser.class);

  /* Map of XSD built-in type names to property string types */
  private static HashMap gStringTypes = new HashMap();

  /* PRThread object, needed for creating new ClipboardPage instances */
  private IPRThread mThread = null;

  /* Source file, if any, used as cache key for the root document */
  private PRFile mSourceFile = null;

  /* Base directory, if any, used for importing XML schema documents, and current document dir used for imports */
  private PRFile mBasePath = null;

  /* This parser supports multiple document and namespaces, thus the need to
     keep track of the current base URL used for imports, and to maintain a cache
     of all documents maintained in memory. */

  /* Base URL, if any, used for importing XML schema documents, and current document URL used for imports */
  private URL mBaseURL = null;

  /* XML Schema namespace used to locate <schema> nodes */
  private String mSchemaNamespace = null;

  /* Namespace of the XML Schema fragment currently being processed */
  private String mTargetNamespace = null;

  /* Base class prefix defined for current schema, if any */
  private String mBaseClassPrefix = null;

  /* Ruleset name and version, if requested by caller */
  private String mRulesetName = null;
  /**
   * Written as pyInitialVersion on class pages but as pyRuleSetVersion on property, model, parse
   * and stream pages. When it is null, none of these pages gets a version field.
   */
  private String mRulesetVersion = null;

  /* Generator name, if known, used for stream rule documentation */
  private String mGeneratorName = null;

  /* Page name for results, if known */
  private String mResultsPageName = null;

  /* Attributes used to store the context information for the current complexType definition being parsed */
  private String mCurrentPageClass                  = null;
  /**
   * Set per schema node by findComplexTypeDefinitions and findComplexElementDeclarations: the
   * PEGA_BASE_CLASS attribute if present, else mBaseClassPrefix, else null. Before each type is
   * walked it is restored from TypeDefinition.baseClass. It is both the prefix added to new class
   * names and the pyDerivesFrom value of new class pages.
   */
  private String mCurrentBaseClass                  = null;
  /**
   * Stays null when class rules are off, because only createClassPage assigns it. That is why
   * every derivation branch tests it before rewriting pyDerivesFrom.
   */
  private ClipboardPage mCurrentClassPage           = null;
  /**
   * Replaced by a new set at the start of each type walk. Within one class, a later element or
   * attribute that maps to an already used property name is dropped by addStringProperty and
   * addPageProperty, together with all of its model, parse and stream entries. Different classes
   * may still reuse a name.
   */
  private Set mCurrentPropertyNameSet               = null;
  /**
   * The same List object is stored in mPropertyMap under the class name, so createPropertyPage
   * appends straight into the map's entry. It is only allocated when property rules are on, and
   * createPropertyPage is only reached under that flag.
   */
  private List mCurrentPropertyPageList             = null;
  /**
   * The model, parse and stream fields are each assigned only when their generation flag is on.
   * Every statement that appends to them runs under the same flag, which keeps them from being
   * read while null.
   */
  private ClipboardPage mCurrentModelPage           = null;
  private ClipboardPage mCurrentParseRulePage       = null;
  /**
   * Gathers attribute directives keyed by QName and element directives as text for the class being
   * walked. createStreamContent later wraps this content in each element's start and end tags.
   */
  private StreamRule mCurrentStreamRule             = null;

  /* Parser control flags, used to determine if class, prop, model, parse and stream rules should be generated */
  private boolean mGenerateClassRules     = true;
  private boolean mGeneratePropertyRules  = true;
  private boolean mGenerateModelRules     = true;
  /**
   * Parse and stream rules are off by default. Both need element names, which come only from
   * mClassToElemMap. Classes never reached through a selected global element or a page property
   * therefore produce no parse or stream rule pages, even when these flags are on.
   */
  private boolean mGenerateParseRules     = false;
  private boolean mGenerateStreamRules    = false;
  /**
   * Set at the end of parseDocument. Once true, every parse overload skips reading its argument
   * and goes straight to generateRules with the document already indexed.
   */
  private boolean mDocumentIsParsed       = false;
  private boolean mNormalizePropertyName  = true;
  private boolean mTruncateClassName      = true;
  private boolean mNormalizeClassName     = true;
  /**
   * When false, stream content never emits ns prefixes or xmlns declarations, whatever form or
   * elementFormDefault the schema declares.
   */
  private boolean mUseNamespaces          = true;
  /**
   * Chosen by the entry point, not by the location text. The PRFile entry points set it; from then
   * on every include and import is resolved as a file relative to the including file and checked
   * against mBasePath. Otherwise locations are resolved as URLs.
   */
  private boolean mUseFileSystem          = false;

  /* Set of String objects containing the IDs of top-level type definitions in the document */
  private Set mGlobalTypeSet = new HashSet();

  /* Set of String objects containing all Pega rule class names used in the current document */
  private Set mClassNameSet = new HashSet();

  /* Stack of TypeDefinition objects waiting to be processed */
  private Stack mTypeDefStack = new Stack();

  /* List of warning messages generated during the parse */
  private List mParseWarnings = new ArrayList();

  /* List of type and element definition nodes previously parsed */
  private List mParsedTypeDefs = new ArrayList();
  /**
   * Both lists keep one schema node from being indexed twice when it is reachable through several
   * includes. They are searched with List.contains, which compares the DOM element objects.
   */
  private List mParsedElemDefs = new ArrayList();

  /* Cache of loaded documents.
     Key is the document location string and value is the document root element. */
  private Map mDocumentMap = new HashMap();

  /* Map of all "definitions" Element nodes defined in the current WSDL document.
     Key is the "targetNamespace" value and value is a list of all nodes with that namespace. */
  private Map mWSDLDefsMap = new HashMap();

  /* Map of all "schema" Element nodes defined in the current WSDL document.
     Key is the "targetNamespace" value and value is a list of all nodes with that namespace. */
  private Map mSchemaMap = new HashMap();

  /* Map of generated Pega rule Page objects, used for creating
     Class, Property, Class Model and Parse Rule data instances for a given schema. */
  private Map mClassMap = new HashMap();
  /**
   * These maps are keyed by generated class name. mPropertyMap holds a List of property pages per
   * class, mStreamRuleMap holds StreamRule wrappers, and the others hold one page per class.
   * createClassDefinitions reads them in HashMap order, so apart from class pages the output order
   * follows no schema order.
   */
  private Map mPropertyMap = new HashMap();
  private Map mModelMap = new HashMap();
  private Map mParseRuleMap = new HashMap();
  private Map mStreamRuleMap = new HashMap();

  /* Map of derived class name to parent class name, used for determining if content was inherited */
  private Map mDerivedClassMap = new HashMap();

  /* Map of generated class name to element QName values, used to constructed Parse and Stream rules */
  private Map mClassToElemMap = new HashMap();

  /* Map of generated type name to class mappings, used to establish hierarchy of generated Rule classes */
  private Map mTypeNameToClassMap = new HashMap();
  /**
   * Both maps use createQNameString keys of the form "{namespace}local". Element entries are added
   * only for global elements whose type is a generated class or that carry an inline complexType.
   */
  private Map mElemNameToClassMap = new HashMap();

  /* Map of type and element definition key string to TypeDefinition object */
  /* Helps avoid type prop/class duplication due to namespace prefix value differences. */
  private Map mTypeIDToTypeDefMap = new HashMap();

  /* Map of element key string to type key string */
  /* Helps avoid element class/prop duplication due to namespace prefix value differences. */
  private Map mElemIDToTypeIDMap = new HashMap();

  /* Map of element key string to element QName object */
  private Map mElemIDToElemQNameMap = new HashMap();

  /* Map of base to derived type QName */
  private Map mBaseToDerivedTypeMap = new HashMap();

  /* Map of complex type QName to SOAP array type QName */
  private Map mSOAPArrayTypeMap = new HashMap();

  /**
   * Create XSDParser object for use in Pega Service Wizard.
   * @param aThread PRThreadImpl object, cannot be null
   */
  public XSDParser(IPRThread aThread)
  {
    // Every create*Page method and createClassDefinitions need the thread. The package-private
    // constructor leaves it null, so rule generation on such an instance throws PRException
    // "Thread object is null".
    mThread = aThread;
  }

  /**
   * Package-private constructor.
   */
  XSDParser()
  {};

  /**
   * Set URL of the document to be parsed.
   * This method is used to set a base URL value for resolving relative URL import statements
   * in the incoming document.
   * @param aURL a URL object
   */
  public void setDocumentURL(URL aURL)
  {
    // Relative import and include locations resolve against this URL unless a PRFile entry point
    // switched to file resolution. It is also the cache key for the root document.
    // findTypeDefinitionWSDL may overwrite it with the URL of the imported document that supplied
    // the types.
    mBaseURL = aURL;
  }

  /**
   * Set the base class prefix, allows for use of custom class names as base class.
   * This prefix is applied to all class names.
   * @param aClassName a String containing the desired base class
   */
  public void setBaseClassPrefix(String aClassName)
  {
    // Used only when a schema node has no PEGA_BASE_CLASS attribute. The prefix is joined directly
    // in front of each class name and also becomes pyDerivesFrom, so any separator must be part of
    // it. For example, "App-Data-" with type "Order" gives "App-Data-" plus the normalized
    // "Order".
    mBaseClassPrefix = aClassName;
  }

  /**
   * Set the ruleset name for all generated content.
   * @param aRulesetName a String containing the desired ruleset name
   */
  public void setRulesetName(String aRulesetName)
  {
    mRulesetName = aRulesetName;
  }

  /**
   * Set the ruleeset version value for all generated content.
   * @param aRulesetVersion a String containing the desired ruleset version value
   */
  public void setRulesetVersion(String aRulesetVersion)
  {
    mRulesetVersion = aRulesetVersion;
  }

  /**
   * Set the generator name, used for stream rule documentation.
   * @param aIGName a String naming the interface generator instance used for generating rules
   */
  public void setGeneratorName(String aIGName)
  {
    mGeneratorName = aIGName;
  }

  /**
   * Set the name of the results page.
   * @param aPageName a String naming the results page
   */
  public void setResultsPageName(String aPageName)
  {
    // Used twice. createClassDefinitions reuses an existing clipboard page of this name or creates
    // one under it, and generateRules then renames the result page to this name.
    mResultsPageName = aPageName;
  }

  /**
   * Enable generation of rule-obj-class instances.
   * @param aValue true to generate class rules, false otherwise
   */
  public void generateClassRules(boolean aValue)
  {
    // When off, mCurrentClassPage stays null. Derivation found during traversal is then kept only
    // in mDerivedClassMap, where it still drives model, parse and stream inheritance.
    mGenerateClassRules = aValue;
  }

  /**
   * Enable generation of rule-obj-property instances.
   * @param aValue true to generate property rules, false otherwise
   */
  public void generatePropertyRules(boolean aValue)
  {
    // When off, no Rule-Obj-Property pages are created, but each property name still receives
    // model, parse and stream entries. Duplicate-name suppression also still works, because the
    // name set is kept independently.
    mGeneratePropertyRules = aValue;
  }

  /**
   * Enable generation of rule-obj-model instances.
   * @param aValue true to generate class model rules, false otherwise
   */
  public void generateModelRules(boolean aValue)
  {
    mGenerateModelRules = aValue;
  }

  /**
   * Enable generation of rule-parse-xml instances.
   * @param aValue true to generate parse rules, false otherwise
   */
  public void generateParseRules(boolean aValue)
  {
    // Must be set before generateRules, because the traversal writes parse steps only while the
    // flag is on. any and anyAttribute content is ignored entirely when it is off.
    mGenerateParseRules = aValue;
  }

  /**
   * Enable generation of rule-obj-xml instances.
   * @param aValue true to generate stream rules, false otherwise
   */
  public void generateStreamRules(boolean aValue)
  {
    // Stream rules are emitted only for classes that have recorded elements, and each class gets
    // one Rule-Obj-XML per distinct element local name.
    mGenerateStreamRules = aValue;
  }

  /**
   * Set flag for property name normalization, defaults to true.
   * @param aValue true to normalize property name values
   */
  public void setNormalizePropertyName(boolean aValue)
  {
    // When true, names go through RuleGeneratorUtils.normalizePropertyName and then
    // appendPToPropertyName. When false, the schema local name is used unchanged. A
    // PEGA_PROPERTY_NAME hint overrides both.
    mNormalizePropertyName = aValue;
  }

  /**
   * Set flag for class name normalization, defaults to true; when false the schema's type name
   * is used as it stands.
   * @param aValue true to normalize class name values
   */
  public void setNormalizeClassName(boolean aValue)
  {
    mNormalizeClassName = aValue;
  }

  /**
   * Set flag for class name truncation, defaults to true.
   * @param aValue true to truncate class name values
   */
  public void setTruncateClassName(boolean aValue)
  {
    // When false, names longer than MAX_NAME_LENGTH are kept whole, and a clash suffix is simply
    // appended to them.
    mTruncateClassName = aValue;
  }

  /**
   * Set flag for namespace usage, defaults to true.
   * @param aValue true to use explicit namespace prefixes in XML streams
   */
  public void setUseNamespaces(boolean aValue)
  {
    // Controls only stream output. Parse rules use local names as source paths either way.
    mUseNamespaces = aValue;
  }

  /**
   * Get list of warning messages generated during the parse.
   * @return a List object with all warning messages
   */
  public List getParseWarnings()
  {
    // Returns the live list, not a copy. Warnings accumulate across getGlobalTypeSet and
    // generateRules on the same instance.
    return mParseWarnings;
  }

  /**
   * Get map of XSD type names to normalized string type values.
   * @return Map object with XSD type names as keys and normalized
   *         string types as values
   */
  public Map getXSDTypeToStringTypeMap()
  {
    // Hands out a copy so callers cannot alter the static table shared by every instance and used
    // by XSDToPropertyType.
    Map newMap = new HashMap();
    newMap.putAll(gStringTypes);
    return newMap;
  }

  /**
   * Get map of type names to QName objects defining a complex type
   * from a set of indexed SOAP Arrays.
   * @return Map object with type names as key values
  */
  public Map getTypeNameToArrayTypeMap()
  {
    // Keys are "{namespace}typeName" strings of the SOAP-encoded array complexTypes. Each value is
    // converted to javax.xml.namespace.QName, carrying only namespace and local name; the internal
    // flags are dropped.
    Map newMap = new HashMap();
    for (Iterator iter = mSOAPArrayTypeMap.keySet().iterator(); iter.hasNext(); )
    {
      String key = (String)iter.next();
      QName typeQName = (QName)mSOAPArrayTypeMap.get(key);
      javax.xml.namespace.QName newQName = new javax.xml.namespace.QName(typeQName.namespaceURI, typeQName.localName);
      newMap.put(key, newQName);
    }
    return newMap;
  }

  /**
   * Get map of type names to generated class names.
   * @return Map object with type names as key values
  */
  public Map getTypeNameToClassMap()
  {
    Map newMap = new HashMap();
    newMap.putAll(mTypeNameToClassMap);
    return newMap;
  }

  /**
   * Get map of element names to generated class names.
   * @return Map object with element names as key values
  */
  public Map getElemNameToClassMap()
  {
    Map newMap = new HashMap();
    newMap.putAll(mElemNameToClassMap);
    return newMap;
  }

  /**
   * Get map of type and element names to generated class names.
   * @return Map object with type names as key values
  */
  public Map getQNameToGeneratedClassMapping()
  {
    // Element entries are put after type entries. If a type and an element share the same
    // "{namespace}name" key, the element's class wins in the combined map.
    HashMap newMap = new HashMap();
    newMap.putAll(mTypeNameToClassMap);
    newMap.putAll(mElemNameToClassMap);
    return newMap;
  }

  /**
   * Get the list of global level (i.e. top-level) type definitions from the specified input file.
   * Each item in the list will be a String ID value formatted as "[name] ([elementOrType] of namespace [namespaceURI])
   * Note that name should be the simple name and not a qualified name.
   * If there is only one namespace, the namespace part is omitted.
   * Examples:
   * "ClassName (elementOrType)"
   * "ClassName (elementOrType of namespace http:\\baseURL)
   * @param aFile a PRFile object containing XML schema content
   * @return a List object containing String ID values.
   * @exception PRException if an error occurs
   */
  public List getGlobalTypeSet(PRFile aFile) throws PRException
  {
    // Sets up file resolution before parsing, so includes and imports are read relative to the
    // schema's directory and must stay inside it. Unlike parse(PRFile), it does not set
    // mSourceFile, so the root document is not cached under its own path.
    mBasePath = aFile.getParentFile();
    mUseFileSystem = true;

    PRReader fileReader = null;
    try { fileReader = new PRReader(aFile, "UTF8"); }
    catch (IOException e)
    {
      throw new PRException(e);
    }

    return getGlobalTypeSet(fileReader);
  }

  /**
   * Get the list of global level (i.e. top-level) type definitions from the specified input string.
   * @param aXMLString a String object containing XML schema content
   * @return a List object containing String ID values.
   * @exception PRException if an error occurs
   */
  public List getGlobalTypeSet(String aXMLString) throws PRException
  {
    // No base URL or directory is set on this path unless setDocumentURL was called first.
    // Relative locations in the content then go through new URL(location) alone, which fails for
    // non-absolute text.
    return getGlobalTypeSet(new StringReader(aXMLString));
  }

  /**
   * Get the list of global level (i.e. top-level) type definitions from the specified input Reader object.
   * @param aReader a Reader object containing XML schema content
   * @return a List object containing String ID values.
   * @exception PRException if an error occurs
   */
  public List getGlobalTypeSet(Reader aReader) throws PRException
  {
    // Unlike parse, this does not check mDocumentIsParsed, so every call reads and indexes the
    // given content. IDs sort as plain strings, e.g. "Address (complexType)" before "Order
    // (element)".
    Document doc = XMLParserBase.parseDocument(aReader);
    parseDocument(doc);
    List typeList = new ArrayList(mGlobalTypeSet);
    Collections.sort(typeList);
    return typeList;
  }

  /**
   * Used to set the global type set values explicitly.
   * @param aDefinitions a List object containing required top-level definition instances
   */
  public void setGlobalTypeSet(List aDefinitions)
  {
    // Replaces the selection that generateRules expands. Each entry must be an ID returned by
    // getGlobalTypeSet, or generateRules throws "Type ID is not valid". The order that works is
    // getGlobalTypeSet, then this, then parse or generateRules: parseDocument clears the set, and
    // parse calls it only on an unparsed instance.
    mGlobalTypeSet.clear();
    mGlobalTypeSet.addAll(aDefinitions);
  }

  /**
   * Generate rule data from set of previously parsed schema definitions.
   * If the top-level definition nodes were not previously exposed
   * via the getGlobalTypeSet method, then the entire document will be included.
   * @return ClipboardPage object with Code-Pega-List content
   * @exception PRException if an error occurs
   */
  public ClipboardPage generateRules() throws PRException
  {
    /* Process each selected type ID, pushing its type definition onto the stack */
    List selectedTypes = new ArrayList(mGlobalTypeSet);
    // Iterates over a copy because checkGlobalTypeSet adds IDs to mGlobalTypeSet while the loop
    // runs.
    for (Iterator iter = selectedTypes.iterator(); iter.hasNext(); )
    {
      String typeID = (String)iter.next();

      /* First check if a global element declaration exists for each type selection */
      QName qName = (QName)mElemIDToElemQNameMap.get(typeID);
      // An element ID is first recorded against its class through addToElemMap. That record is
      // what later yields parse and stream rules named after the element.
      if (qName != null)
      {
        String className = (String)mElemNameToClassMap.get(qName.toString());
        addToElemMap(className, qName);
      }

      /* Add complexType definition to stack for processing */
      TypeDefinition typeDef = (TypeDefinition)mTypeIDToTypeDefMap.get(typeID);
      // Type IDs and the IDs of elements with inline types have their own TypeDefinition. An
      // element that only references a named type is followed through mElemIDToTypeIDMap to that
      // type's ID instead.
      if (typeDef != null) mTypeDefStack.push(typeDef);

      else
      {
        /* Not a type definition, so it must be an element declaration referencing
           a global complexType -- add the referenced type to the global type set. */
        String referencedTypeID = (String)mElemIDToTypeIDMap.get(typeID);
        // checkGlobalTypeSet pushes the referenced type only if its ID is not already selected. An
        // ID that is already selected is in the copied list, so this loop pushes it on its own
        // turn.
        if (referencedTypeID != null) checkGlobalTypeSet(referencedTypeID);
        else
        {
          throw new PRException("Type ID is not valid: " + typeID);
        }
      }
    }

    /* Process all type definitions in stack */
    while (mTypeDefStack.empty() == false)
    {
      TypeDefinition typeDef = (TypeDefinition)mTypeDefStack.pop();
      parseComplexTypeDefinition(typeDef);
    }

    /* Create Pega rule objects -- will simply list all declared prop-, class-, class-model, parse- and stream rules */
    if (oLog.isInfoEnabled()) oLog.info("Generating class definitions for all declared types...");
    ClipboardPage resultPage = createClassDefinitions();

    /* Rename result page if requested */
    if (mResultsPageName != null) resultPage.rename(mResultsPageName);

    if (oLog.isInfoEnabled()) oLog.info("Finished class generation");
    return resultPage;
  }

  /**
   * Parse the specified source file and generate Code-Pega-List instance,
   * with rule instances for prop-, class-, model-, parse- and stream rules.
   * If the top-level definition nodes were not previously exposed
   * via the getGlobalTypeSet method, then the entire document will be included.
   * @param aFile a PRFile object containing XML schema content
   * @return a ClipboardPage object containing code-pega-list content
   * @exception PRException if an error occurs
   */
  public ClipboardPage parse(PRFile aFile) throws PRException
  {
    // The file is both the cache key for its root element and the base directory for includes. On
    // an instance that is already parsed, aFile is ignored entirely.
    if (mDocumentIsParsed == false)
    {
      mSourceFile = aFile;
      mBasePath = aFile.getParentFile();
      mUseFileSystem = true;

      PRReader fileReader = null;
      try { fileReader = new PRReader(aFile, "UTF8"); }
      catch (IOException e)
      {
        throw new PRException(e);
      }

      Document doc = XMLParserBase.parseDocument(fileReader);
      parseDocument(doc);
    }
    return generateRules();
  }

  /**
   * Parse the specified XML content and generate Code-Pega-List instance,
   * with rule instances for prop-, class-, model-, parse- and stream rules.
   * If the top-level definition nodes were not previously exposed
   * via the getGlobalTypeSet method, then the entire document will be included.
   * @param aXMLString a String object containing XML schema content
   * @return a ClipboardPage object containing code-pega-list content
   * @exception PRException if an error occurs
   */
  public ClipboardPage parse(String aXMLString) throws PRException
  {
    if (mDocumentIsParsed == false)
    {
      Document doc = XMLParserBase.parseDocument(new StringReader(aXMLString));
      parseDocument(doc);
    }
    return generateRules();
  }

  /**
   * Parse the specified XML content and generate Code-Pega-List instance,
   * with rule instances for prop-, class-, model-, parse- and stream rules.
   * If the top-level definition nodes were not previously exposed
   * via the getGlobalTypeSet method, then the entire document will be included.
   * @param aReader a Reader object containing XML schema content
   * @return a ClipboardPage object containing code-pega-list content
   * @exception PRException if an error occurs
   */
  public ClipboardPage parse(Reader aReader) throws PRException
  {
    if (mDocumentIsParsed == false)
    {
      Document doc = XMLParserBase.parseDocument(aReader);
      parseDocument(doc);
    }
    return generateRules();
  }

  /**
   * Package-private method for setting the document URL and building
   * the list of valid namespace values for a given document.
   * @param aURL a String containing the base document URL value
   * @param aDoc a Document object
   * @return an Iterator of namespace URI values in the given document
   * @exception PRException if an error occurs
   */
  Iterator getNamespaces(String aURL, Document aDoc) throws PRException
  {
    if (oLog.isInfoEnabled()) oLog.info("Building list of namespace values...");
    // normalizeURL turns the string into a URL. This base is used for the import resolution that
    // findAllSchemaNodes performs next.
    if (aURL != null && aURL.length() > 0) mBaseURL = PRServiceUtils.normalizeURL(aURL);
    // Indexes schema and WSDL nodes without running type discovery. The returned keys can include
    // an empty string for a schema with no targetNamespace, because DOM getAttribute returns ""
    // for a missing attribute.
    findAllSchemaNodes(aDoc);
    HashSet namespaceSet = new HashSet(mSchemaMap.keySet());
    namespaceSet.addAll(mWSDLDefsMap.keySet());
    return namespaceSet.iterator();
  }


   /**
    * Parses the XML Schema document.
    * @param aDoc a Document object
    * @exception PRException if an error occurs
    */
   private void parseDocument(Document aDoc) throws PRException
   {
     if (oLog.isInfoEnabled()) oLog.info("Parsing document for XML Schema definitions...");

     /* Build map of message namespace to schema/types node(s), will follow imports if required */
     findAllSchemaNodes(aDoc);

     /* First, record all global complexType definitions */
     for (Iterator namespaceIter = mSchemaMap.keySet().iterator(); namespaceIter.hasNext(); )
     {
       // mTargetNamespace passes the namespace to the initialize methods and is the default that
       // resolveQualifiedName uses for unprefixed names. It must be set before each node is
       // scanned.
       mTargetNamespace = (String)namespaceIter.next();
       List nodeList = (List)mSchemaMap.get(mTargetNamespace);
       for (Iterator nodeIter = nodeList.iterator(); nodeIter.hasNext(); )
       {
         Element schemaNode = (Element)nodeIter.next();
         findComplexTypeDefinitions(schemaNode);
       }
     }

     /* Next, record all global element declarations */
     for (Iterator namespaceIter = mSchemaMap.keySet().iterator(); namespaceIter.hasNext(); )
     {
       // Elements are indexed only after all types in every namespace.
       // initializeGlobalElementDeclaration links an element to its named type through
       // mTypeNameToClassMap, and with the reverse order elements whose type sits in a later
       // namespace would stay unlinked.
       mTargetNamespace = (String)namespaceIter.next();
       List nodeList = (List)mSchemaMap.get(mTargetNamespace);
       for (Iterator nodeIter = nodeList.iterator(); nodeIter.hasNext(); )
       {
         Element schemaNode = (Element)nodeIter.next();
         findComplexElementDeclarations(schemaNode);
       }
     }

     // The default selection is everything discovered. parse without a prior setGlobalTypeSet
     // therefore generates rules for every global complexType and every linked element.
     mGlobalTypeSet.clear();
     mGlobalTypeSet.addAll(mTypeIDToTypeDefMap.keySet());
     mGlobalTypeSet.addAll(mElemIDToTypeIDMap.keySet());

     mDocumentIsParsed = true;
   }

   /**
    * Find and load all "schema" nodes defined in the given document,
    * adding all imported content, if any, to the current schema cache.
    * @param aDoc the Document object to be processed
    * @exception PRException if an error occurs
    */
   private void findAllSchemaNodes(Document aDoc) throws PRException
   {
     /* Cache incoming root node, saves time if WSDL processing is invoked */
     if (mSourceFile != null) mDocumentMap.put(mSourceFile.toString(), aDoc.getDocumentElement());
     else if (mBaseURL != null) mDocumentMap.put(mBaseURL.toString(), aDoc.getDocumentElement());

     /* Build map of message namespace to schema/types node(s), will follow imports if required */
     Document doc = findTypeDefinitionWSDL(aDoc);

     /* Load all "schema" nodes from incoming document */
     mSchemaNamespace = NS_XSD_2001;
     // The 2001 namespace is tried first, and the older ones only when no schema element of the
     // newer namespace exists anywhere in the document. The namespace found is kept in
     // mSchemaNamespace.
     NodeList schemaNodes = doc.getElementsByTagNameNS(mSchemaNamespace, "schema");

     /* Check for alternative namespace urn */
     if (schemaNodes.getLength() == 0)
     {
       mSchemaNamespace = NS_XSD_2000;
       schemaNodes = doc.getElementsByTagNameNS(mSchemaNamespace, "schema");
     }
     if (schemaNodes.getLength() == 0)
     {
       mSchemaNamespace = NS_XSD_1999;
       schemaNodes = doc.getElementsByTagNameNS(mSchemaNamespace, "schema");
     }

     /* Build map of namespace values to schema nodes.
        Load all included or imported documents that have not already been loaded. */
     int schemaNodeCount = schemaNodes.getLength();
     // getElementsByTagNameNS finds schema elements at any depth, so a WSDL types section with
     // several schemas gives several entries. Each is filed under its targetNamespace (an empty
     // string when absent), and its includes and imports are followed using the current base URL
     // and directory.
     for (int i = 0; i < schemaNodeCount; i++)
     {
       Element schemaNode = (Element)schemaNodes.item(i);
       String targetNamespace = schemaNode.getAttribute("targetNamespace");
       List nodeList = (List)mSchemaMap.get(targetNamespace);
       if (nodeList == null)
       {
         nodeList = new ArrayList();
         mSchemaMap.put(targetNamespace, nodeList);
       }
       nodeList.add(schemaNode);
       loadExternalDocuments(targetNamespace, schemaNode, mBaseURL, mBasePath);
     }

     /* Dump content to the debug log if in debug mode */
     if (oLog.isDebugEnabled()) dumpDocumentContent(aDoc);
   }

   /**
    * Attempts to locate an XML Schema definition from the imported WSDL document.
    * Sets mBaseURL as base URL value for any imported XSD documents.
    * @param aDoc the incoming document
    * @return a Document object containing schema content if found, which may be the same as
    *   the original document if it is itself an XML Schema document
    * @exception PRException if an error occurs
    */
   private Document findTypeDefinitionWSDL(Document aDoc) throws PRException
   {
     /* First, try to parse incoming document as a WSDL document */
     Element docRoot = aDoc.getDocumentElement();
     // Only a WSDL root without a types child starts the import search. A WSDL with inline types,
     // or any other document, is returned as it is and searched for schema elements directly.
     // Every WSDL root met is recorded in mWSDLDefsMap for debug output and namespace listing.
     if ("definitions".equals(docRoot.getLocalName()) && "http://schemas.xmlsoap.org/wsdl/".equals(docRoot.getNamespaceURI()))
     {
       // Contains WSDL content -- add node to map using targetNamespace as key value
       String targetNamespace = docRoot.getAttribute("targetNamespace");
       List nodeList = (List)mWSDLDefsMap.get(targetNamespace);
       if (nodeList == null)
       {
         nodeList = new ArrayList();
         mWSDLDefsMap.put(targetNamespace, nodeList);
       }
       nodeList.add(docRoot);

       // Does not contain inline type definitions -- try to load imported WSDL documents
       Element typesNode = XMLUtils.getNamedChildElement(docRoot, "types");
       if (typesNode == null)
       {
         // If no import yields types, the original WSDL document is scanned. It has no schema
         // elements, so the schema map stays empty and no types are found.
         Document doc = findTypeDefinitionWSDL(docRoot, mBaseURL);
         if (doc != null) return doc;
       }
     }

     // Otherwise use the incoming document as it is
     return aDoc;
   }

   /**
    * Returns a Document object created from the contents of the first imported
    * document containing type definitions.
    * Sets mBaseURL as base URL value for any imported XSD documents.
    * @param aWSDLRoot the root node of the current document
    * @param aBaseURL the base URL to use if the document location is relative
    * @return a document object containing type definitions, or null if none was found
    * @exception PRException if an error occurs
    */
   private Document findTypeDefinitionWSDL(Element aWSDLRoot, URL aBaseURL) throws PRException
   {
     // First, attempt to load imported WSDL documents until we find type definitions
     List importNodes = XMLUtils.getNamedChildElements(aWSDLRoot, "import");
     // Depth-first search: the first imported document that is a schema, or a WSDL with a types
     // section, ends the search and becomes the document to scan. Its URL replaces mBaseURL so
     // that its own relative imports resolve against it.
     for (Iterator importIter = importNodes.iterator(); importIter.hasNext(); )
     {
       Element importNode = (Element)importIter.next();
       // An import whose namespace already has a recorded WSDL root is skipped. This also stops
       // loops between WSDL documents that import each other.
       String namespace = importNode.getAttribute("namespace");

       // Check if already processed -- processing one namespace is enough
       if (mWSDLDefsMap.containsKey(namespace)) continue;

       // Get the location of the imported document
       String docLocation = XMLUtils.getAttributeValue(importNode, "location");
       if (docLocation == null)
       {
         // Specifies no location, please bail out
         throw new PRException("WSDL document at URL '" + aBaseURL + "' contains an import statement with no location attribute");
       }

       // First, try to resolve the given URL location
       URL docURL = null;
       // WSDL imports are always resolved as URLs, even when file resolution is on for schema
       // includes.
       try { docURL = resolveDocumentURL(docLocation, aBaseURL); }
       catch (MalformedURLException e)
       {
         throw new PRException("WSDL document at URL '" + aBaseURL + "' contains an import statement with location value '" + docLocation + "' that can't be resolved using base URL '" + aBaseURL + "'");
       }

       // If we get here, we have a URL, so next attempt to load the document
       Element docRoot = getDocElemFromURL(docURL);
       String localName = docRoot.getLocalName();
       String namespaceURI = docRoot.getNamespaceURI();
       if ("definitions".equals(localName) && "http://schemas.xmlsoap.org/wsdl/".equals(namespaceURI))
       {
         // Contains WSDL content -- add node to map using targetNamespace as key value
         String targetNamespace = docRoot.getAttribute("targetNamespace");
         List wsdlNodeList = (List)mWSDLDefsMap.get(targetNamespace);
         if (wsdlNodeList == null)
         {
           wsdlNodeList = new ArrayList();
           mWSDLDefsMap.put(targetNamespace, wsdlNodeList);
         }
         wsdlNodeList.add(docRoot);

         // Check if this document contains type definitions, otherwise recursively load next imports
         Element typesNode = XMLUtils.getNamedChildElement(docRoot, "types");
         if (typesNode != null)
         {
           // Found a WSDL document with inline types content, use that
           mBaseURL = docURL;
           return docRoot.getOwnerDocument();
         }
         else
         {
           // Not found -- try loading next imported document recursively
           Document doc = findTypeDefinitionWSDL(docRoot, docURL);
           if (doc != null) return doc;
         }
       }

       // Check if XML Schema content
       else if ("schema".equals(localName) && ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI) || "http://www.w3.org/2000/XMLSchema".equals(namespaceURI) || "http://www.w3.org/1999/XMLSchema".equals(namespaceURI)))
       {
         // Contains XML schema content, all done
         mBaseURL = docURL;
         return docRoot.getOwnerDocument();
       }

       else
       {
         // Contains neither WSDL nor XSD content -- bail out
         throw new PRException("Document imported from URL '" + docURL + "' contains neither WSDL nor XML schema content");
       }
     }
     // null tells the caller that this branch of imports held no types, so it tries the next
     // import or falls back to the original document.
     return null;
   }

   /**
    * Recursively loads any included or imported XML schema documents.
    * @param aNamespace the target namespace of the schema fragment currently being parsed
    * @param aSchemaNode the schema node
    * @param aBaseURL the base URL value of the current document, used as base
    *   for resolving relative URLs used in include and import statements.
    * @param aBasePath the directory of the current document, used as base
    *   for resolving relative file paths used in include and import statements.
    * @exception PRException if an error occurs
    */
   private void loadExternalDocuments(String aNamespace, Element aSchemaNode, URL aBaseURL, PRFile aBasePath) throws PRException
   {
     // We'll start with includes, since they are simpler to process.
     List includeNodes = XMLUtils.getNamedChildElements(aSchemaNode, "include");
     // Includes are handled before imports. An included document's schema node joins the list of
     // the including namespace, so its definitions are indexed and resolved as if they were
     // written in the including schema.
     for (Iterator includeIter = includeNodes.iterator(); includeIter.hasNext(); )
     {
       Element includeNode = (Element)includeIter.next();
       String schemaLocation = XMLUtils.getAttributeValue(includeNode, "schemaLocation");
       if (schemaLocation == null)
       {
         throw new PRException("Schema for namespace '" + aNamespace + "' contains an include statement with no schemaLocation attribute");
       }

       URL docURL = null;
       PRFile docPath = null;
       Element schemaNode = null;
       // In file mode each location is resolved against the including file's directory, but
       // checkDocumentPath always measures it against mBasePath, the root schema's directory. With
       // the root in /data/xsd, sub/a.xsd may include ../b.xsd (/data/xsd/b.xsd), but ../../b.xsd
       // (/data/b.xsd) throws.
       if (mUseFileSystem)
       {
         docPath = resolveDocumentPath(schemaLocation, aBasePath);
         checkDocumentPath(schemaLocation, docPath, mBasePath);
         schemaNode = getSchemaNodeFromFile(docPath);
       }
       else
       {
         // First, try to resolve the given URL location
         try { docURL = resolveDocumentURL(schemaLocation, aBaseURL); }
         catch (MalformedURLException e)
         {
           throw new PRException("Schema for namespace '" + aNamespace + "' contains an include statement with schemaLocation value '" + schemaLocation + "' that can't be resolved using base URL '" + aBaseURL + "'");
         }

         // If we get here, we have a URL, so next attempt to load the document
         schemaNode = getSchemaNodeFromURL(docURL);
       }

       // The target namespace of any included document should be either blank,
       // or the same as the incoming document.
       String targetNamespace = schemaNode.getAttribute("targetNamespace");
       // An included document with no targetNamespace is accepted and filed under the including
       // namespace. getAttribute yields "" for the missing attribute, which passes the length
       // test.
       if (targetNamespace.length() > 0 && targetNamespace.equals(aNamespace) == false)
       {
         throw new PRException("Schema for namespace '" + aNamespace + "' includes a document with an invalid target namespace value: " + targetNamespace);
       }

       // Skip documents already in the list (circular references)
       List nodeList = (List)mSchemaMap.get(aNamespace);
       // A cached location always yields the same root element object, so contains finds a
       // document that is already listed and breaks include cycles before recursing.
       if (nodeList.contains(schemaNode) == false)
       {
         if (oLog.isDebugEnabled()) oLog.debug("Adding type definitions from document '" + schemaLocation + "' to namespace URI '" + aNamespace + "'");
         // The recursion passes the included document's own URL or directory as the new base, so
         // nested locations resolve relative to it. In file mode docURL stays null; in URL mode
         // the directory is null.
         nodeList.add(schemaNode);

         // Next, scan the nodes for namespace documents
         loadExternalDocuments(aNamespace, schemaNode, docURL, (docPath != null) ? docPath.getParentFile() : null);
       }
     }

     // Next, scan this document for imports
     List importNodes = XMLUtils.getNamedChildElements(aSchemaNode, "import");
     for (Iterator importIter = importNodes.iterator(); importIter.hasNext(); )
     {
       Element importNode = (Element)importIter.next();
       String namespace = importNode.getAttribute("namespace");
       if (namespace.equals(mTargetNamespace))
       {
         throw new PRException("Schema for namespace '" + aNamespace + "' contains an import statement for the same namespace");
       }

       // Special-case check for schema-provided namespaces, nothing to do
       else if (namespace.equals(NS_XSD_2001) || namespace.equals(NS_XSD_2000) || namespace.equals(NS_XSD_1999) || namespace.equals(NS_XML_1998) || namespace.equals(NS_SOAP_ENC))
       {
         // Nothing to do here
       }

       // Special-case check for WSDL documents, which we can't process recursively
       else if (namespace.equals(NS_WSDL))
       {
         // Nothing to do here
       }

       else
       {
         // Imports of the schema, XML, SOAP encoding and WSDL namespaces were passed over above.
         // For any other namespace a missing schemaLocation is only a warning, so references into
         // that namespace later find nothing and become placeholder properties.
         String schemaLocation = XMLUtils.getAttributeValue(importNode, "schemaLocation");
         if (schemaLocation == null)
         {
           String msg = "Schema for namespace '" + aNamespace + "' contains an import statement with no schemaLocation attribute";
           oLog.warn(msg);
           mParseWarnings.add(msg);
           continue;
         }

         URL docURL = null;
         PRFile docPath = null;
         Element schemaNode = null;
         if (mUseFileSystem)
         {
           docPath = resolveDocumentPath(schemaLocation, aBasePath);
           checkDocumentPath(schemaLocation, docPath, mBasePath);
           schemaNode = getSchemaNodeFromFile(docPath);
         }
         else
         {
           // First, try to resolve the given URL location
           try { docURL = resolveDocumentURL(schemaLocation, aBaseURL); }
           catch (MalformedURLException e)
           {
             throw new PRException("Schema for namespace '" + aNamespace + "' contains an import statement with schemaLocation value '" + schemaLocation + "' that can't be resolved using base URL '" + aBaseURL + "'");
           }

           // If we get here, we have a URL, so next attempt to load the document
           schemaNode = getSchemaNodeFromURL(docURL);
         }

         // Next, check that the namespace is the same as the one specified in the import statement
         String targetNamespace = schemaNode.getAttribute("targetNamespace");
         // Unlike includes, an imported document must declare exactly the imported namespace. An
         // empty targetNamespace passes only when the import statement itself has no namespace
         // attribute, since both then read as "".
         if (targetNamespace.equals(namespace) == false)
         {
           throw new PRException("Schema for namespace '" + aNamespace + "' contains an import statement for namespace '" + namespace + "', but the targetNamespace value of the imported document is '" + targetNamespace + "'");
         }

         // Namespace is fine, so next add the document to the map of namespace to schema nodes
         List nodeList = (List)mSchemaMap.get(namespace);
         // The first document of a namespace creates its list. A document whose node is already
         // listed is skipped by the else-if, which stops import cycles such as A imports B imports
         // A.
         if (nodeList == null)
         {
           nodeList = new ArrayList();
           mSchemaMap.put(namespace, nodeList);
         }

         // Skip documents already in the list (circular references)
         else if (nodeList.contains(schemaNode)) continue;

         // Add the schema node to the list
         if (oLog.isDebugEnabled()) oLog.debug("Adding type definitions from document '" + schemaLocation + "' to namespace URI '" + namespace + "'");
         nodeList.add(schemaNode);

         // Next, scan the nodes for related documents
         loadExternalDocuments(namespace, schemaNode, docURL, (docPath != null) ? docPath.getParentFile() : null);
       }
     }
   }

   /**
    * Attempts to load an XML Schema document from the location provided by the incoming URL,
    * and check if that document contains a schema element.  If so, this method returns the root node.
    * Otherwise, or if the document cannot be loaded, a PRException is thrown.
    * @param aURL a URL object providing a document location
    * @return an Element object, either found in the cache, or newly-loaded
    * @exception PRException if the document cannot be loaded,
    *   or if it does not contain an XML schema document.
    */
   private Element getSchemaNodeFromURL(URL aURL) throws PRException
   {
     // The check below accepts any of the three schema namespaces, whichever one the root document
     // used.
     Element schemaNode = getDocElemFromURL(aURL);
     String localName = schemaNode.getLocalName();
     String namespaceURI = schemaNode.getNamespaceURI();
     if ("schema".equals(localName) && ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI) || "http://www.w3.org/2000/XMLSchema".equals(namespaceURI) || "http://www.w3.org/1999/XMLSchema".equals(namespaceURI)))
       return schemaNode;
     else
       throw new PRException("Imported document '" + aURL + "' does not contain XML schema");
   }

   /**
    * Attempts to load an XML Schema document from the location provided by the input file,
    * and check if that document contains a schema element.  If so, this method returns the root node.
    * Otherwise, or if the file cannot be loaded, a PRException is thrown.
    * @param aFile a PRFile object providing a document location
    * @return an Element object, either found in the cache, or newly-loaded
    * @exception PRException if the document cannot be loaded,
    *   or if it does not contain an XML schema document.
    */
   private Element getSchemaNodeFromFile(PRFile aFile) throws PRException
   {
     Element schemaNode = getDocElemFromFile(aFile);
     String localName = schemaNode.getLocalName();
     String namespaceURI = schemaNode.getNamespaceURI();
     if ("schema".equals(localName) && ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI) || "http://www.w3.org/2000/XMLSchema".equals(namespaceURI) || "http://www.w3.org/1999/XMLSchema".equals(namespaceURI)))
       return schemaNode;
     else
       throw new PRException("Imported document '" + aFile + "' does not contain XML schema");
   }

   /**
    * Returns the root element of the document at the given URL, loading the document
    * if it is not already cached.
    * @param aURL a URL object providing a document location
    * @return an Element object, either found in the cache, or newly-loaded
    * @exception PRException if the document cannot be loaded
    */
   private Element getDocElemFromURL(URL aURL) throws PRException
   {
     // Cache keys are URL strings. The same map also holds keys built from file paths and the root
     // document's key, which findAllSchemaNodes stores before any import is followed.
     if (mDocumentMap.containsKey(aURL.toString()))
     {
       if (oLog.isDebugEnabled()) oLog.debug("Already loaded document from URL '" + aURL.toString() + "', using cached copy instead");
       return (Element)mDocumentMap.get(aURL.toString());
     }
     else
     {
       Document doc = loadDocument(aURL);
       Element schemaNode = doc.getDocumentElement();
       mDocumentMap.put(aURL.toString(), schemaNode);
       return schemaNode;
     }
   }

   /**
    * Returns the root element of the document in the given file, loading the document
    * if it is not already cached.
    * @param aFile a PRFile object providing a document location
    * @return an Element object, either found in the cache, or newly-loaded
    * @exception PRException if the document cannot be loaded
    */
   private Element getDocElemFromFile(PRFile aFile) throws PRException
   {
     // Keyed by PRFile.toString(). parse(PRFile) stores the root under its path string, so when an
     // include resolves to the same string, the cached root element is returned and the
     // include-cycle check can match it.
     if (mDocumentMap.containsKey(aFile.toString()))
     {
       if (oLog.isDebugEnabled()) oLog.debug("Already loaded document from file '" + aFile.toString() + "', using cached copy instead");
       return (Element)mDocumentMap.get(aFile.toString());
     }
     else
     {
       Document doc = loadDocument(aFile);
       Element schemaNode = doc.getDocumentElement();
       mDocumentMap.put(aFile.toString(), schemaNode);
       return schemaNode;
     }
   }

   /**
    * Identify and record any global complexType definitions defined in the given node.
    * This method also identifies the base class modifier
    * declared as a BelvaRex schema attribute in the incoming node.
    * @param aNode the node to be processed
    * @exception PRException if an error occurs
    */
   private void findComplexTypeDefinitions(Element aNode) throws PRException
   {
     // Check if this node has already been parsed
     if (mParsedTypeDefs.contains(aNode)) return;

     /* First, check for BelvaRex namespace attributes */
     String baseClassPrefix = XMLUtils.getAttributeValue(aNode, NS_PEGA, PEGA_BASE_CLASS);
     // The base class is decided per schema node, so different included or imported documents can
     // carry different PEGA_BASE_CLASS prefixes. It is captured into each TypeDefinition because
     // traversal runs only after all nodes have been scanned.
     if (baseClassPrefix != null) mCurrentBaseClass = baseClassPrefix;
     else if (mBaseClassPrefix != null) mCurrentBaseClass = mBaseClassPrefix;
     else mCurrentBaseClass = null;

     /* Look for any global complexType definitions */
     List typeNodes = XMLUtils.getNamedChildElements(aNode, "complexType");
     // Only direct complexType children of schema are global. Nested anonymous complexTypes are
     // reached later, during traversal of their element.
     for (Iterator typeIter = typeNodes.iterator(); typeIter.hasNext(); )
     {
       Element typeNode = (Element)typeIter.next();
       initializeComplexTypeDefinition(typeNode);
     }

     // Add node to list of processed nodes
     mParsedTypeDefs.add(aNode);
   }

   /**
    * Identify and record any top-level element declarations defined in the given node.
    * This method also identifies the base class modifier
    * declared as a BelvaRex schema attribute in the incoming node.
    * @param aNode the node to be processed
    * @exception PRException if an error occurs
    */
   private void findComplexElementDeclarations(Element aNode) throws PRException
   {
     // Check if this node has already been parsed
     if (mParsedElemDefs.contains(aNode)) return;

     /* First, check for BelvaRex namespace attributes */
     String baseClassPrefix = XMLUtils.getAttributeValue(aNode, NS_PEGA, PEGA_BASE_CLASS);
     // Recomputed here because the first pass left mCurrentBaseClass at the last scanned node's
     // value.
     if (baseClassPrefix != null) mCurrentBaseClass = baseClassPrefix;
     else if (mBaseClassPrefix != null) mCurrentBaseClass = mBaseClassPrefix;
     else mCurrentBaseClass = null;

     /* Look for any global element declarations */
     List elemNodes = XMLUtils.getNamedChildElements(aNode, "element");
     for (Iterator elemIter = elemNodes.iterator(); elemIter.hasNext(); )
     {
       Element elemNode = (Element)elemIter.next();
       initializeGlobalElementDeclaration(elemNode);
     }

     // Add node to list of processed nodes
     mParsedElemDefs.add(aNode);
   }

   /**
    * Record the given global complexType definition, either as a SOAP array type
    * or as a TypeDefinition with a generated class name.
    * @param aNode the node to be processed
    * @exception PRException if an error occurs
    */
   private void initializeComplexTypeDefinition(Element aNode) throws PRException
   {
     String typeName = XMLUtils.getAttributeValue(aNode, "name");
     if (typeName == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an un-named global type definition");
     }
     if (oLog.isDebugEnabled()) oLog.debug("Found global complex type definition: " + typeName);

     /* Do a scan for class-level modifiers, if present */
     boolean isAbstract = false;
     // Only the exact value "true" marks the type abstract; createClassPage then sets pyClassType
     // to Abstract.
     String abstractVal = XMLUtils.getAttributeValue(aNode, "abstract");
     if (abstractVal != null && abstractVal.equals("true")) isAbstract = true;

     /* Check if this is in fact a SOAP Array definition */
     QName arrayTypeRef = getSOAPArrayType(aNode);

     /* Record SOAP array type, or initialize a TypeDefinition object for this type */
     if (arrayTypeRef != null)
     {
       // A SOAP-encoded array type gets no class. It is recorded as an alias for its item type, so
       // elements typed with it become repeating properties of the item type, e.g.
       // {urn:a}ArrayOfItem maps to {urn:a}Item.
       QName typeRef = new QName(mTargetNamespace, typeName);
       mSOAPArrayTypeMap.put(typeRef.toString(), arrayTypeRef);
     }

     else
     {
       // Hints come from the complexType element itself. PEGA_CLASS_NAME replaces the schema name,
       // but the base class prefix, truncation and uniqueness suffix still apply to it.
       Map schemaHints = findSchemaHints(aNode);
       String altName = (String)schemaHints.get(PEGA_CLASS_NAME);
       String className = createValidClassName(typeName, altName);
       TypeDefinition typeDef = new TypeDefinition(mTargetNamespace, typeName, mCurrentBaseClass, className, false, isAbstract, schemaHints, aNode);
       // IDs omit the namespace when only one schema namespace is known, e.g. "Order
       // (complexType)" rather than "Order (complexType of namespace urn:a)". All IDs are built
       // after findAllSchemaNodes has filled mSchemaMap, so indexing and later lookups see the
       // same map size.
       String namespaceURI = mSchemaMap.size() > 1? mTargetNamespace: null;
       String typeID = createTypeIDString(namespaceURI, typeName, false);
       mTypeIDToTypeDefMap.put(typeID, typeDef);
       String typeQName = createQNameString(mTargetNamespace, typeName);
       // Keyed by "{namespace}name", so references written with any prefix reach the same class
       // once resolveQualifiedName has replaced the prefix by its URI.
       mTypeNameToClassMap.put(typeQName, className);
     }
   }

   /**
    * Record the given global element declaration if it refers to a known complexType
    * or contains an inline complexType definition.
    * @param aNode the node to be processed
    * @exception PRException if an error occurs
    */
   private void initializeGlobalElementDeclaration(Element aNode) throws PRException
   {
     String elemName = XMLUtils.getAttributeValue(aNode, "name");
     if (elemName == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an un-named global element declaration");
     }
     if (oLog.isDebugEnabled()) oLog.debug("Found global element declaration: " + elemName);

     // Create unique element ID string
     String namespaceURI = mSchemaMap.size() > 1? mTargetNamespace: null;
     // Same ID scheme as types but with element wording, so a type and an element of equal name
     // stay distinct, e.g. "Order (complexType)" and "Order (element)".
     String elemID = createTypeIDString(namespaceURI, elemName, true);

     /* Two cases: 1) type reference only, or 2) inline type definition */
     String className = null;
     QName typeRef = getAttributeValueAsQName(aNode, "type");
     // A typed element is linked only when its type is a generated class. Elements of simple,
     // built-in or unknown types get no entry and never appear in the global type set.
     if (typeRef != null)
     {
       className = (String)mTypeNameToClassMap.get(typeRef.toString());
       if (className != null)
       {
         String typeNamespaceURI = mSchemaMap.size() > 1? typeRef.namespaceURI: null;
         String typeID = createTypeIDString(typeNamespaceURI, typeRef.localName, false);
         // The element ID points at the type's ID rather than at a definition of its own.
         // generateRules follows this link so that the type is walked and the element is recorded
         // as a source for that class's parse and stream rules.
         mElemIDToTypeIDMap.put(elemID, typeID);
       }
     }
     else
     {
       // Look for inline complexType content
       Element typeNode = getContentElement(aNode);
       // getContentElement skips a leading annotation. An inline simpleType, or an element with no
       // content, gets no entry here.
       if (typeNode != null && typeNode.getLocalName().equals("complexType"))
       {
         // Check if this is in fact a SOAP Array definition, skip if true
         QName arrayTypeRef = getSOAPArrayType(typeNode);
         if (arrayTypeRef == null)
         {
           // Do a scan for class-level modifiers, if present
           boolean isAbstract = false;
           // The abstract flag is read from the element declaration, and createClassPage later
           // turns it into the Abstract class type.
           String abstractVal = XMLUtils.getAttributeValue(aNode, "abstract");
           if (abstractVal != null && abstractVal.equals("true")) isAbstract = true;

           Map schemaHints = findSchemaHints(aNode);
           String altName = (String)schemaHints.get(PEGA_CLASS_NAME);
           className = createValidClassName(elemName, altName);
           // The TypeDefinition holds the inline complexType node, not the element, and is keyed
           // by the element ID. Selecting the element therefore walks its anonymous type under a
           // class named after the element.
           TypeDefinition typeDef = new TypeDefinition(mTargetNamespace, elemName, mCurrentBaseClass, className, true, isAbstract, schemaHints, typeNode);
           mTypeIDToTypeDefMap.put(elemID, typeDef);
         }
       }
     }

     // Record global element info for subsequent parse- and stream rule generation
     if (className != null)
     {
       QName elemQName = new QName(mTargetNamespace, elemName);
       // These flags travel with the QName into mClassToElemMap, where createStreamContent reads
       // isQualified to decide on the ns prefix.
       elemQName.isGlobal = true;
       elemQName.isQualified = true;       // According to spec, all global objects are qualified
       mElemNameToClassMap.put(elemQName.toString(), className);
       mElemIDToElemQNameMap.put(elemID, elemQName);
     }
   }

   /**
    * Parse the given TypeDefinition object and all content in its DOM subtree,
    * constructing property- and any other rule objects required for mapping
    * the complexType data structure to Pega classes.
    * @param aTypeDef a TypeDefinition object containing a complexType content subnode
    * @exception PRException if an error occurs
    */
   private void parseComplexTypeDefinition(TypeDefinition aTypeDef) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Building rule data for class " + aTypeDef.className);
     // Restores the context captured at indexing time, since walking earlier types changed these
     // fields. Everything the add methods write during this walk goes to pages for
     // mCurrentPageClass.
     mTargetNamespace = aTypeDef.targetNS;
     mCurrentBaseClass = aTypeDef.baseClass;
     mCurrentPageClass = aTypeDef.className;

     /* Create the ClipboardPage used to store the necessary Pega content for this type */
     if (mGenerateClassRules) createClassPage(aTypeDef);
     // Registered before traversal, so a class with no properties still has an (empty) list entry
     // in mPropertyMap.
     if (mGeneratePropertyRules)
     {
       mCurrentPropertyPageList = new ArrayList();
       mPropertyMap.put(mCurrentPageClass, mCurrentPropertyPageList);
     }
     if (mGenerateModelRules) createModelPage();
     if (mGenerateParseRules) createParseRulePage();
     if (mGenerateStreamRules) createStreamRulePage();

     // A fresh name set per class, so the same property name may appear in different classes,
     // including a parent and its derived class.
     mCurrentPropertyNameSet = new HashSet();

     /* Next, processed all content in this node, including
        any inherited and modified property instances. */
     Element contentNode = getContentElement(aTypeDef.typeNode);
     // A complexType with no child other than an annotation yields a class with no properties. Any
     // content other than simpleContent or complexContent (a model group or bare attributes) goes
     // to traverseElementGroupContent.
     if (contentNode != null)
     {
       // Determine type content -- recurse if required
       String nodeName = contentNode.getLocalName();
       if (nodeName.equals("simpleContent"))
         traverseSimpleContent(contentNode);

       else if (nodeName.equals("complexContent"))
         traverseComplexContent(contentNode);

       else
         traverseElementGroupContent(contentNode);
     }
   }

   /**
    * Traverse any content in a simpleContent node.
    * @param aNode an Element object
    */
   private void traverseSimpleContent(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing simpleContent definition");

     // getContentElement skips an annotation, so the first real child must be restriction or
     // extension.
     Element contentNode = getContentElement(aNode);
     if (contentNode == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleContent definition with no content");
     }

     // Determine type content -- recurse if required
     String nodeName = contentNode.getLocalName();
     if (nodeName.equals("restriction"))
       traverseSimpleContentRestriction(contentNode);

     else if (nodeName.equals("extension"))
       traverseSimpleContentExtension(contentNode);

     else
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleContent definition with unrecognized content: " + nodeName);
     }
   }

   /**
    * Traverse any content in a complexContent node.
    * @param aNode an Element object
    */
   private void traverseComplexContent(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing complexContent definition");

     Element contentNode = getContentElement(aNode);
     if (contentNode == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a complexContent definition with no content");
     }

     // Determine type content: restriction or extension
     String nodeName = contentNode.getLocalName();
     if (nodeName.equals("restriction"))
       traverseComplexContentRestriction(contentNode);

     else if (nodeName.equals("extension"))
       traverseComplexContentExtension(contentNode);

     else
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a complexContent definition with unrecognized content: " + nodeName);
     }
   }

   /**
    * Traverse any content in a simpleContent/restriction node.
    * @param aNode an Element object
    */
   private void traverseSimpleContentRestriction(Element aNode) throws PRException
   {
     // Restrictions defined in this section are ignored, only the base class is used.
     if (oLog.isDebugEnabled()) oLog.debug("Traversing simpleContent restriction");

     // Verify that this reference is to a valid Pega class
     QName typeRef = getAttributeValueAsQName(aNode, "base");
     if (typeRef == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simple content restriction that has no base type reference");
     }

     // When the base is a generated class, the class inherits from it and a warning notes that the
     // facets are ignored. No Value property is created here; model, parse and stream content
     // comes from the parent when results are merged.
     String className = (String)mTypeNameToClassMap.get(typeRef.toString());
     if (className != null)
     {
       // Generated class, add the unique type ID to the global set for subsequent processing
       checkGlobalTypeSet(typeRef, false);
       if (mCurrentClassPage != null)
       {
         // Update class page to inherit from new class
         if (oLog.isDebugEnabled()) oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
         // Overrides the base class or @baseclass written by createClassPage. orderClassNames
         // later reads this value to place the parent first.
         mCurrentClassPage.putString("pyDerivesFrom", className);
       }

       // Keep record of class for parse- and stream rule generation
       mDerivedClassMap.put(mCurrentPageClass, className);
       String msg = "Content restrictions defined for class " + mCurrentPageClass + " cannot be enforced by BelvaRex";
       oLog.warn(msg);
       mParseWarnings.add(msg);
       return;
     }
     else
     {
       // Unknown base type, just log warning and continue
       String msg = "Schema for namespace '" + mTargetNamespace + "' contains a simpleContent restriction that has a base type reference to an unrecognized complexType definition: " + typeRef;
       // A restriction whose base is a built-in or simpleType also lands here, so such a type gets
       // only this warning and no Value property.
       oLog.warn(msg);
       mParseWarnings.add(msg);
       return;
     }
   }

   /**
    * Traverse any content in a simpleContent/extension node.
    * @param aNode an Element object
    */
   private void traverseSimpleContentExtension(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing simpleContent extension");

     // Verify that this reference is to a valid Pega class
     QName typeRef = getAttributeValueAsQName(aNode, "base");
     if (typeRef == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleContent extension that has no base type reference");
     }

     // Create a string property called Value to hold the simple content of the node
     QName contentQName = new QName();
     contentQName.isSimpleContent = true;
     Map schemaHints = findSchemaHints(aNode);

     // Verify that base type reference is to a valid Pega class or primitive
     String className = (String)mTypeNameToClassMap.get(typeRef.toString());
     // A generated-class base inherits the parent's Value through merged content. A built-in base
     // adds Value with that type's string type. A simpleType base is resolved to its built-in root
     // and facets, and anything unresolved becomes a placeholder.
     if (className != null)
     {
       // Generated class, add the unique type ID to the global set for subsequent processing
       checkGlobalTypeSet(typeRef, false);
       if (mCurrentClassPage != null)
       {
         // Update class page to inherit from new class
         if (oLog.isDebugEnabled()) oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
         mCurrentClassPage.putString("pyDerivesFrom", className);
       }

       // Keep record of class for parse- and stream rule generation
       mDerivedClassMap.put(mCurrentPageClass, className);
     }

     // Next, check for XML Schema primitives
     else if (Constants.isSchemaXSD(typeRef.namespaceURI))
     {
       addStringProperty(contentQName, typeRef, schemaHints, null, null, null);
     }

     // Next, check for XML schema type reference
     else
     {
       Element typeNode = resolveGlobalReference("simpleType", typeRef);
       if (typeNode != null)
       {
         // Next, determine built-in type and gather all restriction data if required
         typeRef = resolveBuiltInBaseType(typeNode);
         Map restrictions = getSimpleTypeRestrictions(typeNode);
         addStringProperty(contentQName, typeRef, schemaHints, restrictions, null, null);
       }
       else
       {
         addUnresolvedStringProperty(contentQName, typeRef, "type", schemaHints, null);
       }
     }

     /* Process all attribute content */
     Element contentNode = getContentElement(aNode);
     // getContentElement already skipped an annotation, so every element child from here on is
     // attribute, attributeGroup or anyAttribute content and is traversed as such.
     while (contentNode != null)
     {
       traverseAttributeContent(contentNode);
       contentNode = XMLUtils.getNextSiblingElement(contentNode);
     }
   }

   /**
    * Traverse any content in a complexContent/restriction node.
    * @param aNode an Element object
    */
   private void traverseComplexContentRestriction(Element aNode) throws PRException
   {
     // Restrictions defined in this section are ignored, only the base class is used.
     if (oLog.isDebugEnabled()) oLog.debug("Traversing complexContent restriction");

     // Verify that this reference is to a valid Pega class
     QName typeRef = getAttributeValueAsQName(aNode, "base");
     if (typeRef == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a complexContent restriction that has no base type reference");
     }

     // Only the inheritance is kept. Element or attribute content inside a complexContent
     // restriction is never traversed.
     String className = (String)mTypeNameToClassMap.get(typeRef.toString());
     if (className != null)
     {
       // Generated class, add the unique type ID to the global set for subsequent processing
       checkGlobalTypeSet(typeRef, false);
       if (mCurrentClassPage != null)
       {
         // Update class page to inherit from new class
         if (oLog.isDebugEnabled()) oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
         mCurrentClassPage.putString("pyDerivesFrom", className);
       }

       // Keep record of class for parse- and stream rule generation
       mDerivedClassMap.put(mCurrentPageClass, className);
       String msg = "Content restrictions defined for class " + mCurrentPageClass + " cannot be enforced by BelvaRex";
       oLog.warn(msg);
       mParseWarnings.add(msg);
       return;
     }
     else
     {
       // Unknown base type, just log warning and continue
       String msg = "Schema for namespace '" + mTargetNamespace + "' contains a complexContent restriction that has a base type reference to an unrecognized complexType definition: " + typeRef;
       oLog.warn(msg);
       mParseWarnings.add(msg);
       return;
     }
   }

   /**
    * Traverse any content in a complexContent/extension node.
    * @param aNode an Element object
    */
   private void traverseComplexContentExtension(Element aNode) throws PRException
   {
     // Verify that this reference is to a valid Pega class
     if (oLog.isDebugEnabled()) oLog.debug("Traversing complexContent extension");
     QName typeRef = getAttributeValueAsQName(aNode, "base");
     if (typeRef == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a complexContent extension that has no base type reference");
     }

     // The derived class records its parent in mDerivedClassMap. Model steps, parse steps and
     // stream text of the parent are merged into it in createClassDefinitions.
     String className = (String)mTypeNameToClassMap.get(typeRef.toString());
     if (className != null)
     {
       // Generated class, add the unique type ID to the global set for subsequent processing
       checkGlobalTypeSet(typeRef, false);
       if (mCurrentClassPage != null)
       {
         // Update class page to inherit from new class
         if (oLog.isDebugEnabled()) oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
         mCurrentClassPage.putString("pyDerivesFrom", className);
       }

       // Keep record of class for parse- and stream rule generation
       mDerivedClassMap.put(mCurrentPageClass, className);
     }
     else
     {
       // Unknown base type, just log warning and continue
       String msg = "Schema for namespace '" + mTargetNamespace + "' contains a complexContent extension that has a base type reference to an unrecognized complexType definition: " + typeRef;
       oLog.warn(msg);
       mParseWarnings.add(msg);
     }

     // Next, process additional content if present
     Element contentNode = getContentElement(aNode);
     // The extension's own particles and attributes are added to the derived class only. Inherited
     // ones arrive when results are assembled, so a name repeated between parent and child is not
     // caught by the per-class name set.
     if (contentNode != null) traverseElementGroupContent(contentNode);
   }

   /**
    * Traverse content defined in a group, all, sequence or choice node, followed by any attribute content.
    * @param aNode an Element object
    */
   private void traverseElementGroupContent(Element aNode) throws PRException
   {
     // Handles at most one leading particle. Whatever follows it, or everything if the first child
     // is not a particle, is treated as attribute content; this follows the XML Schema rule that
     // the particle comes before the attributes.
     String nodeName = aNode.getLocalName();
     Element tempNode = aNode;
     if (nodeName.equals("group"))
     {
       // Resolve the global group reference and traverse its contents
       QName groupRef = getAttributeValueAsQName(tempNode, "ref");
       if (groupRef == null)
       {
         throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a local group object without a 'ref' attribute");
       }
       Element groupNode = resolveGlobalReference("group", groupRef);
       if (groupNode != null)
       {
         traverseGroupDefinition(groupNode);
       }
       else
       {
         // Reference not found, just log warning and continue
         String msg = "Schema for namespace '" + mTargetNamespace + "' contains a reference to an unrecognized group definition: " + groupRef;
         oLog.warn(msg);
         mParseWarnings.add(msg);
       }
       tempNode = XMLUtils.getNextSiblingElement(tempNode);
     }
     else if (nodeName.equals("all"))
     {
       traverseAllGroupContent(tempNode);
       tempNode = XMLUtils.getNextSiblingElement(tempNode);
     }
     else if (nodeName.equals("sequence"))
     {
       traverseSequenceGroupContent(tempNode);
       tempNode = XMLUtils.getNextSiblingElement(tempNode);
     }
     else if (nodeName.equals("choice"))
     {
       traverseChoiceGroupContent(tempNode);
       tempNode = XMLUtils.getNextSiblingElement(tempNode);
     }

     // Next, process all attributes
     while (tempNode != null)
     {
       traverseAttributeContent(tempNode);
       tempNode = XMLUtils.getNextSiblingElement(tempNode);
     }
   }

   /**
    * Traverse any group definition subelements.
    * @param aNode an Element object
    */
   private void traverseGroupDefinition(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing group definition");

     // A group definition must hold exactly one of all, sequence or choice as its first real
     // child, otherwise parsing fails.
     Element contentNode = getContentElement(aNode);
     if (contentNode == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a group definition with no content");
     }

     String nodeName = contentNode.getLocalName();
     if (nodeName.equals("all"))
       traverseAllGroupContent(contentNode);

     else if (nodeName.equals("sequence"))
       traverseSequenceGroupContent(contentNode);

     else if (nodeName.equals("choice"))
       traverseChoiceGroupContent(contentNode);

     else
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a group definition with unrecognized content: " + nodeName);
     }
   }

   /**
    * Traverse any declared elements inside an <all> node.
    * @param aNode an Element object
    */
   private void traverseAllGroupContent(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing all-group definition");
     // Only element children are allowed inside all; any other child raises a PRException.
     Element contentNode = getContentElement(aNode);
     while (contentNode != null)
     {
       String nodeName = contentNode.getLocalName();
       if (nodeName.equals("element"))
       {
         // Check if reference is to local or global object, traverse file contents as required
         QName elemRef = getAttributeValueAsQName(contentNode, "ref");
         // A ref element takes the global declaration's name and type in the referenced namespace.
         // A local element takes mTargetNamespace and its own form setting.
         if (elemRef != null)
           traverseGlobalElementDeclaration(elemRef, contentNode);
         else
           traverseLocalElementDeclaration(contentNode);
       }

       else
       {
         throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an all-group definition with unrecognized content: " + nodeName);
       }
       contentNode = XMLUtils.getNextSiblingElement(contentNode);
     }
   }

   /**
    * Traverse any declared elements inside a <sequence> node.
    * @param aNode an Element object
    */
   private void traverseSequenceGroupContent(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing sequence-group definition");
     Element contentNode = getContentElement(aNode);
     while (contentNode != null)
     {
       String nodeName = contentNode.getLocalName();
       // Sequences may nest sequences, choices and group references, and all of them flatten into
       // properties of the current class in document order.
       if (nodeName.equals("element"))
       {
         // Check if reference is to local or global object, traverse file contents as required
         QName elemRef = getAttributeValueAsQName(contentNode, "ref");
         if (elemRef != null)
           traverseGlobalElementDeclaration(elemRef, contentNode);
         else
           traverseLocalElementDeclaration(contentNode);
       }

       else if (nodeName.equals("group"))
       {
         // Resolve the global group reference and traverse its contents
         QName groupRef = getAttributeValueAsQName(contentNode, "ref");
         if (groupRef == null)
         {
           throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a local group object without a 'ref' attribute");
         }
         Element groupNode = resolveGlobalReference("group", groupRef);
         if (groupNode != null)
         {
           traverseGroupDefinition(groupNode);
         }
         else
         {
           // Reference not found, just log warning and continue
           String msg = "Schema for namespace '" + mTargetNamespace + "' contains a reference to an unrecognized group definition: " + groupRef;
           oLog.warn(msg);
           mParseWarnings.add(msg);
         }
       }

       else if (nodeName.equals("sequence"))
         traverseSequenceGroupContent(contentNode);

       else if (nodeName.equals("choice"))
         traverseChoiceGroupContent(contentNode);

       // In special cases, we allow <any> content for entry of non-standard values
       else if (nodeName.equals("any"))
       {
         // When parse rules are off, any content is accepted silently. It never yields a property,
         // only parse steps that visit the wildcard nodes.
         if (mGenerateParseRules)
         {
           String parseUtil = XMLUtils.getAttributeValue(contentNode, NS_PEGA, PEGA_PARSE_UTILITY);
           boolean isRepeating = checkRepeating(contentNode);
           addAnyContentAction(parseUtil, isRepeating);
         }
       }

       else
       {
         throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a sequence-group definition with unrecognized content: " + nodeName);
       }
       contentNode = XMLUtils.getNextSiblingElement(contentNode);
     }
   }

   /**
    * Traverse any declared elements inside a <choice> node.
    * @param aNode an Element object
    */
   private void traverseChoiceGroupContent(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing choice-group definition");
     // Choice alternatives become ordinary properties side by side, handled exactly as sequence
     // members.
     Element contentNode = getContentElement(aNode);
     while (contentNode != null)
     {
       String nodeName = contentNode.getLocalName();
       if (nodeName.equals("element"))
       {
         // Check if reference is to local or global object, traverse file contents as required
         QName elemRef = getAttributeValueAsQName(contentNode, "ref");
         if (elemRef != null)
           traverseGlobalElementDeclaration(elemRef, contentNode);
         else
           traverseLocalElementDeclaration(contentNode);
       }

       else if (nodeName.equals("group"))
       {
         // Resolve the global group reference and traverse its contents
         QName groupRef = getAttributeValueAsQName(contentNode, "ref");
         if (groupRef == null)
         {
           throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a local group object without a 'ref' attribute");
         }

         Element groupNode = resolveGlobalReference("group", groupRef);
         if (groupNode != null)
         {
           traverseGroupDefinition(groupNode);
         }
         else
         {
           // Reference not found, just log warning and continue
           String msg = "Schema for namespace '" + mTargetNamespace + "' contains a reference to an unrecognized group definition: " + groupRef;
           oLog.warn(msg);
           mParseWarnings.add(msg);
         }
       }

       else if (nodeName.equals("sequence"))
         traverseSequenceGroupContent(contentNode);

       else if (nodeName.equals("choice"))
         traverseChoiceGroupContent(contentNode);

       // In special cases, we allow <any> content for entry of non-standard values
       else if (nodeName.equals("any"))
       {
         if (mGenerateParseRules)
         {
           String parseUtil = XMLUtils.getAttributeValue(contentNode, NS_PEGA, PEGA_PARSE_UTILITY);
           boolean isRepeating = checkRepeating(contentNode);
           addAnyContentAction(parseUtil, isRepeating);
         }
       }

       else
       {
         throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a choice-group definition with unrecognized content: " + nodeName);
       }
       contentNode = XMLUtils.getNextSiblingElement(contentNode);
     }
   }

   /**
    * Traverse a global element declaration.
    * @param aElemRef the QName object defining the full element reference
    * @param aNode an Element object
    * @exception PRException if an error occurs
    */
   private void traverseGlobalElementDeclaration(QName aElemRef, Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing global element declaration");
     // Occurrence flags come from the referencing particle (minOccurs, maxOccurs). Name and type
     // come from the global declaration that resolveGlobalReference finds.
     aElemRef.isGlobal = true;
     aElemRef.isQualified = true;         // Per XML spec, all global objects are qualified
     aElemRef.isRequired = checkRequired(aNode, false);
     aElemRef.isRepeating = checkRepeating(aNode);

     Map schemaHints = findSchemaHints(aNode);
     Element elemNode = resolveGlobalReference("element", aElemRef);
     if (elemNode != null)
     {
       traverseElementDeclaration(aElemRef, elemNode, schemaHints);
     }
     else
     {
       // An unresolved reference still yields a page property of class @baseclass, so the
       // structure is kept, with a warning and a usage note.
       addUnresolvedPageProperty(aElemRef, aElemRef, "element", schemaHints);
     }
   }

   /**
    * Traverse a local element declaration.
    * @param aNode an Element object
    * @exception PRException if an error occurs
    */
   private void traverseLocalElementDeclaration(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing local element declaration");
     String elemName = XMLUtils.getAttributeValue(aNode, "name");
     if (elemName == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an unnamed element declaration");
     }
     // Local elements take the namespace of the schema being walked. Whether stream output
     // prefixes them depends on form or elementFormDefault.
     QName elemQName = new QName(mTargetNamespace, elemName);
     elemQName.isQualified = elementFormIsQualified(aNode, mTargetNamespace);
     elemQName.isRequired = checkRequired(aNode, false);
     elemQName.isRepeating = checkRepeating(aNode);

     Map schemaHints = findSchemaHints(aNode);
     traverseElementDeclaration(elemQName, aNode, schemaHints);
   }

   /**
    * Traverse an element declaration.
    * @param aElemQName the QName object of the element
    * @param aNode an Element object
    * @param aSchemaHints a Map object containing any annotation instances
    * @exception PRException if an error occurs
    */
   private void traverseElementDeclaration(QName aElemQName, Element aNode, Map aSchemaHints) throws PRException
   {
     /* First, check for default value of simple type definitions */
     String defaultVal = getDefaultValue(aNode);

     // Two cases: 1) type reference only, or 2) inline type definition
     QName typeRef = getAttributeValueAsQName(aNode, "type");
     // A type attribute is resolved in this order: SOAP array alias, generated class, built-in
     // schema type, global simpleType, and finally a placeholder page property.
     if (typeRef != null)
     {
       // Check if this is in fact a SOAP Array definition
       QName arrayTypeRef = (QName)mSOAPArrayTypeMap.get(typeRef.toString());
       // The alias swaps in the item type and marks the element repeating, so an element of type
       // ArrayOfItem becomes a list-mode page property of the Item class.
       if (arrayTypeRef != null)
       {
         typeRef = arrayTypeRef;
         aElemQName.isRepeating = true;
       }

       // Next, check if reference is to valid Pega class or primitive
       String className = (String)mTypeNameToClassMap.get(typeRef.toString());
       if (className != null)
       {
         // Generated class, add the unique type ID to the global set for subsequent processing
         checkGlobalTypeSet(typeRef, false);
         // Referencing the type adds it to the selection, so selecting one top-level type pulls in
         // every class reachable from it.
         addPageProperty(aElemQName, typeRef, aSchemaHints, className, null);
       }

       // Check for XML schema type primitives
       else if (Constants.isSchemaXSD(typeRef.namespaceURI))
       {
         // Constants.isSchemaXSD decides whether the namespace is a schema built-in namespace. The
         // type's local name then picks the string type from gStringTypes.
         addStringProperty(aElemQName, typeRef, aSchemaHints, null, defaultVal, null);
       }

       // Check for simpleType reference
       else
       {
         Element typeNode = resolveGlobalReference("simpleType", typeRef);
         if (typeNode != null)
         {
           // Determine built-in type and gather all restriction data if required
           typeRef = resolveBuiltInBaseType(typeNode);
           Map restrictions = getSimpleTypeRestrictions(typeNode);
           addStringProperty(aElemQName, typeRef, aSchemaHints, restrictions, defaultVal, null);
         }

         else
         {
           // A type that is neither built-in nor a known simpleType nor a known class is treated
           // as complex and gets a @baseclass page property.
           addUnresolvedPageProperty(aElemQName, typeRef, "type", aSchemaHints);
         }
       }
     }
     else
     {
       // Look for inline typeDefinition content
       Element contentNode = getContentElement(aNode);
       if (contentNode != null)
       {
         String nodeName = contentNode.getLocalName();
         // An inline simpleType becomes a string property of its built-in root type, carrying any
         // enumeration and maxLength facets.
         if (nodeName.equals("simpleType"))
         {
           // Determine built-in type and gather all restriction data if required
           typeRef = resolveBuiltInBaseType(contentNode);
           Map restrictions = getSimpleTypeRestrictions(contentNode);
           addStringProperty(aElemQName, typeRef, aSchemaHints, restrictions, defaultVal, null);
         }

         else if (nodeName.equals("complexType"))
         {
           // Check if this is in fact a SOAP Array definition
           QName arrayTypeRef = getSOAPArrayType(contentNode);
           // An inline SOAP array makes the element repeating and then resolves the item type with
           // the same order as a named type.
           if (arrayTypeRef != null)
           {
             aElemQName.isRepeating = true;

             // Next, check if reference is to valid Pega class or primitive
             String className = (String)mTypeNameToClassMap.get(arrayTypeRef.toString());
             if (className != null)
             {
               // Generated class, add the unique type ID to the global set for subsequent processing
               checkGlobalTypeSet(arrayTypeRef, false);
               addPageProperty(aElemQName, arrayTypeRef, aSchemaHints, className, null);
             }

             // Check for XML schema type primitives
             else if (Constants.isSchemaXSD(arrayTypeRef.namespaceURI))
             {
               addStringProperty(aElemQName, arrayTypeRef, aSchemaHints, null, defaultVal, null);
             }

             // Check for simpleType reference
             else
             {
               Element typeNode = resolveGlobalReference("simpleType", arrayTypeRef);
               if (typeNode != null)
               {
                 // Determine built-in type and gather all restriction data if required
                 typeRef = resolveBuiltInBaseType(typeNode);
                 Map restrictions = getSimpleTypeRestrictions(typeNode);
                 addStringProperty(aElemQName, typeRef, aSchemaHints, restrictions, defaultVal, null);
               }

               else
               {
                 addUnresolvedPageProperty(aElemQName, arrayTypeRef, "type", aSchemaHints);
               }
             }
           }

           // Check if this is an element-level reference
           else if (aElemQName.isGlobal)
           {
             // Verify that this reference is to a valid Pega class
             checkGlobalTypeSet(aElemQName, true);
             // A global element with an inline complexType already got a class during indexing.
             // checkGlobalTypeSet selected it by element ID above, and that class is the page
             // class of the property.
             String pageClass = (String)mElemNameToClassMap.get(aElemQName.toString());
             if (pageClass != null)
             {
               addPageProperty(aElemQName, aElemQName, aSchemaHints, pageClass, null);
             }
             else
             {
               throw new PRException("Couldn't determine page class for element " + aElemQName);
             }
           }

           // If inline type definition, add property to current class and push the inline node onto the stack when done
           else
           {
             String altName = (String)aSchemaHints.get(PEGA_CLASS_NAME);
             // A local element with an anonymous complexType gets a new class named after the
             // element. Its TypeDefinition is pushed so generateRules walks it after the current
             // type. Each occurrence makes its own class, with a suffix if the name is taken.
             String pageClass = createValidClassName(aElemQName.localName, altName);
             addPageProperty(aElemQName, aElemQName, aSchemaHints, pageClass, null);
             boolean isAbstract = false;
             String abstractVal = XMLUtils.getAttributeValue(contentNode, "abstract");
             if (abstractVal != null && abstractVal.equals("true")) isAbstract = true;
             // The pushed definition keeps the current base class and the element's hints. The
             // abstract flag here is read from the inline complexType.
             mTypeDefStack.push(new TypeDefinition(aElemQName.namespaceURI, aElemQName.localName, mCurrentBaseClass, pageClass, true, isAbstract, aSchemaHints, contentNode));
           }
         }

         else
         {
           throw new PRException("Schema for namespace '" + aElemQName.namespaceURI + "' contains an element declaration with unrecognized content: " + nodeName);
         }
       }

       /* Handle case for no declared type, treat it as unbound content. */
       else
       {
         // An element with neither a type attribute nor inline content becomes a Text property,
         // with a warning and a usage note.
         addUntypedStringProperty(aElemQName, aSchemaHints, defaultVal);
       }
     }
   }

   /**
    * Traverse any declared elements inside an attribute subtree.
    * @param aNode an Element object
    */
   private void traverseAttributeContent(Element aNode) throws PRException
   {
     // Dispatches attribute, attributeGroup and anyAttribute. Any other element at this point is
     // an error, which is how stray content after a particle is caught.
     String nodeName = aNode.getLocalName();
     if (nodeName.equals("attribute"))
     {
       // Check if reference is to local or global object, traverse file contents as required
       QName attrRef = getAttributeValueAsQName(aNode, "ref");
       if (attrRef != null)
         traverseGlobalAttributeDeclaration(attrRef, aNode);
       else
         traverseLocalAttributeDeclaration(aNode);
     }

     else if (nodeName.equals("attributeGroup"))
     {
       // Resolve the global attributeGroup reference and traverse its contents
       QName groupRef = getAttributeValueAsQName(aNode, "ref");
       if (groupRef == null)
       {
         throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a local attributeGroup object without a 'ref' attribute");
       }
       Element groupNode = resolveGlobalReference("attributeGroup", groupRef);
       if (groupNode != null)
       {
         traverseAttributeGroupDefinition(groupNode);
       }
       else
       {
         // Reference not found, just log warning and continue
         String msg = "Schema for namespace '" + mTargetNamespace + "' contains a reference to an unrecognized attributeGroup definition: " + groupRef;
         oLog.warn(msg);
         mParseWarnings.add(msg);
       }
     }

     // In special cases, we allow <anyAttribute> content for entry of non-standard values
     else if (nodeName.equals("anyAttribute"))
     {
       // Without parse rules, anyAttribute adds nothing. With them it only adds steps that visit
       // every attribute node.
       if (mGenerateParseRules)
       {
         String parseUtil = XMLUtils.getAttributeValue(aNode, NS_PEGA, PEGA_PARSE_UTILITY);
         addAnyAttributeAction(parseUtil);
       }
     }

     else
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains invalid content in an attribute declaration section: " + nodeName);
     }
   }

   /**
    * Traverse a global attribute declaration.
    * @param aAttrRef the QName object defining the full attribute reference
    * @param aNode an Element object
    * @exception PRException if an error occurs
    */
   private void traverseGlobalAttributeDeclaration(QName aAttrRef, Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing global attribute declaration");
     aAttrRef.isAttribute = true;
     aAttrRef.isGlobal = true;
     aAttrRef.isQualified = true;         // Per XML spec, all global objects are qualified
     // use comes from the referencing declaration. The default is taken from it too, falling back
     // to the global declaration's default only when the local one is missing.
     aAttrRef.isRequired = checkRequired(aNode, true);

     Map schemaHints = findSchemaHints(aNode);
     // getDefaultValue returns DEFAULT_VAL when neither default nor fixed is present, which is
     // what the test below checks for.
     String defaultVal = getDefaultValue(aNode);
     Element attrNode = resolveGlobalReference("attribute", aAttrRef);
     if (attrNode != null)
     {
       // If no local default value, use the global attribute value
       if (defaultVal.equals(DEFAULT_VAL)) defaultVal = getDefaultValue(attrNode);
       traverseAttributeDeclaration(aAttrRef, attrNode, schemaHints, defaultVal);
     }
     
     // Attributes in the XML namespace are added as string properties
     else if (NS_XML_1998.equals(aAttrRef.namespaceURI))
     {
       // Attributes such as xml:lang have no declaration in the loaded schemas, so they are added
       // directly. The attribute QName doubles as the type name, which maps to Text.
       addStringProperty(aAttrRef, aAttrRef, schemaHints, null, defaultVal, null);
     }
     else
     {
       addUnresolvedStringProperty(aAttrRef, aAttrRef, "attribute", schemaHints, defaultVal);
     }
   }

   /**
    * Traverse a local attribute declaration.
    * @param aNode an Element object
    * @exception PRException if an error occurs
    */
   private void traverseLocalAttributeDeclaration(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing local attribute declaration");
     String attrName = XMLUtils.getAttributeValue(aNode, "name");
     if (attrName == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an unnamed attribute declaration");
     }
     QName attrQName = new QName(mTargetNamespace, attrName);
     attrQName.isAttribute = true;
     // Attribute qualification is decided separately from elements, through form or
     // attributeFormDefault.
     attrQName.isQualified = attributeFormIsQualified(aNode, mTargetNamespace);
     attrQName.isRequired = checkRequired(aNode, true);

     Map schemaHints = findSchemaHints(aNode);
     String defaultVal = getDefaultValue(aNode);
     traverseAttributeDeclaration(attrQName, aNode, schemaHints, defaultVal);
   }

   /**
    * Traverse an attribute declaration.
    * @param aNode an Element object
    * @exception PRException if an error occurs
    */
   private void traverseAttributeDeclaration(QName aAttrQName, Element aNode, Map aSchemaHints, String aDefaultVal) throws PRException
   {
     // Two cases: 1) type reference only, or 2) inline type definition
     QName typeRef = getAttributeValueAsQName(aNode, "type");
     // There is no generated-class check here, because the type of an attribute is always simple.
     if (typeRef != null)
     {
       // Next, check for XML schema type primitives
       if (Constants.isSchemaXSD(typeRef.namespaceURI))
       {
         addStringProperty(aAttrQName, typeRef, aSchemaHints, null, aDefaultVal, null);
       }

       // Check for simpleType reference
       else
       {
         Element typeNode = resolveGlobalReference("simpleType", typeRef);
         if (typeNode != null)
         {
           // Determine built-in type and gather all restriction data if required
           typeRef = resolveBuiltInBaseType(typeNode);
           Map restrictions = getSimpleTypeRestrictions(typeNode);
           addStringProperty(aAttrQName, typeRef, aSchemaHints, restrictions, aDefaultVal, null);
         }

         else
         {
           addUnresolvedStringProperty(aAttrQName, typeRef, "type", aSchemaHints, aDefaultVal);
         }
       }
     }
     else
     {
       // Look for inline typeDefinition content
       Element typeNode = getContentElement(aNode);
       if (typeNode != null)
       {
         String nodeName = typeNode.getLocalName();
         if (nodeName.equals("simpleType"))
         {
           // Determine built-in type and gather all restriction data if required
           typeRef = resolveBuiltInBaseType(typeNode);
           Map restrictions = getSimpleTypeRestrictions(typeNode);
           addStringProperty(aAttrQName, typeRef, aSchemaHints, restrictions, aDefaultVal, null);
         }

         else
         {
           throw new PRException("Schema for namespace '" + aAttrQName.namespaceURI + "' contains an attribute declaration with unrecognized content: " + nodeName);
         }
       }

       /* Handle case for no declared type, treat it as unbound content. */
       else
       {
         addUntypedStringProperty(aAttrQName, aSchemaHints, aDefaultVal);
       }
     }
   }

   /**
    * Traverse any attributes in an attributeGroup definition.
    * @param aNode an Element object
    */
   private void traverseAttributeGroupDefinition(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing attributeGroup definition");
     Element contentNode = getContentElement(aNode);
     while (contentNode != null)
     {
       traverseAttributeContent(contentNode);
       contentNode = XMLUtils.getNextSiblingElement(contentNode);
     }
   }

   /**
    * Collect the enumeration and maxLength facets of a simpleType restriction.
    * @param aNode a simpleType Element object
    * @return a Map with "maxLength" and "enumValues" entries, or null if there is no restriction content
    * @exception PRException if an error occurs
    */
   private Map getSimpleTypeRestrictions(Element aNode) throws PRException
   {
     if (oLog.isDebugEnabled()) oLog.debug("Traversing simpleType definition");
     Element contentNode = getContentElement(aNode);
     if (contentNode == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleType definition with no content");
     }

     /* List and union forms are ignored */
     String nodeName = contentNode.getLocalName();
     // list and union give null, meaning no facets.
     if (nodeName.equals("restriction") == false) return null;

     /* Next, add data component items if enumeration restrictions are present */
     if (oLog.isDebugEnabled()) oLog.debug("Traversing simpleType restriction facets");
     contentNode = getContentElement(contentNode);
     // A restriction with only a base and no facets also gives null rather than an empty map.
     if (contentNode == null) return null;

     Map restrictions = new HashMap();
     List enumList = new ArrayList();
     // Only enumeration and maxLength facets are kept; others such as pattern or minLength are
     // passed over. Values A and B with maxLength 1 give {maxLength=1, enumValues=[A, B]}.
     while (contentNode != null)
     {
       if (contentNode.getLocalName().equals("enumeration"))
       {
         String val = XMLUtils.getAttributeValue(contentNode, "value");
         if (val == null)
         {
           throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an enumeration facet with no value");
         }
         if (oLog.isDebugEnabled()) oLog.debug("Found enumeration facet, value = " + val);
         enumList.add(val);
       }
       else if (contentNode.getLocalName().equals("maxLength"))
       {
         String val = XMLUtils.getAttributeValue(contentNode, "value");
         if (val == null)
         {
           throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains an enumeration facet with no value");
         }
         if (oLog.isDebugEnabled()) oLog.debug("Found maxLength facet, value = " + val);
         restrictions.put("maxLength", val);
       }
       contentNode = XMLUtils.getNextSiblingElement(contentNode);
     }
     if (enumList.size() > 0) restrictions.put("enumValues", enumList);
     return restrictions;
   }

   /**
    * Get a QName defining the type of the elements contained by a SOAP array-complexType fragment.
    * @param aNode the Element node to be processed
    * @return a QName object, or null if the input node is not a SOAP Array fragment
    * @exception PRException if an error occurs
    */
   private QName getSOAPArrayType(Element aNode) throws PRException
   {
     /* Check for SOAP Array data restrictions  */
     if (oLog.isDebugEnabled()) oLog.debug("Looking for SOAP array complex type restriction...");
     // Recognizes exactly this shape: complexType, complexContent, restriction with base
     // soapenc:Array, then an attribute with ref soapenc:arrayType carrying a wsdl:arrayType
     // value. Other shapes return null, and the type is treated as an ordinary complexType.
     Element contentNode = getContentElement(aNode);
     if (contentNode == null) return null;

     /* If there is non-null content, it should be a complexContent node */
     String nodeName = contentNode.getLocalName();
     if (nodeName.equals("complexContent") == false) return null;

     if (oLog.isDebugEnabled()) oLog.debug("Found complexContent node, now looking for restriction node");
     contentNode = getContentElement(contentNode);
     if (contentNode == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a complex content definition with no content");
     }

     nodeName = contentNode.getLocalName();
     if (nodeName.equals("restriction") == false) return null;

     /* Check if base type reference is valid SOAP Array reference */
     if (oLog.isDebugEnabled()) oLog.debug("Found restriction node, now looking for SOAP Array reference");
     QName baseType = getAttributeValueAsQName(contentNode, "base");
     if (baseType == null)
     {
       throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a complex type restriction that has no base type reference");
     }
     if (baseType.namespaceURI.equals(NS_SOAP_ENC) == false || baseType.localName.equals("Array") == false) return null;

     /* Check for attribute node only, this is the only valid option */
     if (oLog.isDebugEnabled()) oLog.debug("Found SOAP Array type reference, now looking for attribute node");
     contentNode = getContentElement(contentNode);
     if (contentNode == null) return null;
     nodeName = contentNode.getLocalName();
     if (nodeName.equals("attribute") == false) return null;

     /* Check for SOAP arrayType reference */
     if (oLog.isDebugEnabled()) oLog.debug("Found attribute node, now looking for SOAP arrayType reference");
     QName attrType = getAttributeValueAsQName(contentNode, "ref");
     if (attrType.namespaceURI.equals(NS_SOAP_ENC) == false || attrType.localName.equals("arrayType") == false) return null;

     /* Get WSDL arrayType value and resolve QName value */
     if (oLog.isDebugEnabled()) oLog.debug("Found SOAP arrayType reference, now looking for WSDL arrayType value");
     String arrayType = XMLUtils.getAttributeValue(contentNode, NS_WSDL, "arrayType");
     if (arrayType == null) return null;

     /* Discard [] annotation */
     int pos = arrayType.indexOf("[]");
     // "tns:Item[]" becomes "tns:Item", which is then resolved with the prefixes in scope at the
     // attribute node. Only the literal "[]" text is removed.
     if (pos > 0) arrayType = arrayType.substring(0, pos);
     if (oLog.isDebugEnabled()) oLog.debug("Found WSDL arrayType value for SOAP array: " + arrayType);

     /* Otherwise, resolve the prefix value into a namespace URI and return */
     return resolveQualifiedName(contentNode, arrayType);
   }

   /**
    * Create and initialize the Rule-Obj-Class object for use in storing generated content.
    * @param aTypeDef the TypeDefinition object corresponding to the rule class being generated
    * @exception PRException if an error occurs
    */
   private void createClassPage(TypeDefinition aTypeDef) throws PRException
   {
     if (mThread == null)
     {
       throw new PRException("Thread object is null");
     }
     if (oLog.isDebugEnabled()) oLog.debug("Adding new Rule Class: " + mCurrentPageClass);

     /* Use the class label hint if present, otherwise generate label text */
     String labelText = (String)aTypeDef.schemaHints.get(PEGA_CLASS_LABEL);
     // A PEGA_CLASS_LABEL hint replaces the generated label text.
     if (labelText == null) labelText = mCurrentPageClass + " class (generated)";

     /* Truncate label to 64 characters */
     String labelVal = labelText;
     // Labels are cut to 64 characters, while pyDescription and pyUsage keep the full text.
     if (labelVal.length() > 64) labelVal = labelVal.substring(0, 64);

     /* If base class defined, no need to keep the @baseclass keyword value */
     String derivesFrom = DEFAULT_CLASS;
     if (mCurrentBaseClass != null) derivesFrom = mCurrentBaseClass;

     /* Determine class type, which can be either "Concrete" or "Abstract" */
     String classType = aTypeDef.isAbstract? "Abstract": "Concrete";

     /* Create main Rule-Obj-Class instance */
     mCurrentClassPage = mThread.createPage("Rule-Obj-Class", null);
     mCurrentClassPage.putString("pyClassName", mCurrentPageClass);
     // Traversal may overwrite pyDerivesFrom later, once a base type found in complexContent or
     // simpleContent turns out to be a generated class.
     mCurrentClassPage.putString("pyDerivesFrom", derivesFrom);
     mCurrentClassPage.putString("pyLabel", labelVal);
     mCurrentClassPage.putString("pyDescription", labelText);
     mCurrentClassPage.putString("pyUsage", labelText);

     /* Set class tye and pattern indicator fields */
     mCurrentClassPage.putString("pyClassType", classType);
     // The class joins no class group and does not use pattern inheritance, so derivation comes
     // only from pyDerivesFrom.
     mCurrentClassPage.putString("pyClassGroupIndicator", "NOCLASSGROUP");
     mCurrentClassPage.putString("pyPatternInheritance", "false");

     /* Set ruleset values if provided */
     if (mRulesetName != null) mCurrentClassPage.putString("pyRuleSet", mRulesetName);
     if (mRulesetVersion != null) mCurrentClassPage.putString("pyInitialVersion", mRulesetVersion);

     /* Add properties for the type and namespace of the XML schema type definition */
     mCurrentClassPage.putString("pyXSDName", aTypeDef.typeName);
     mCurrentClassPage.putString("pyXSDNamespaceURI", aTypeDef.targetNS);

     /* Load any non-BelvaRex namespace attributes, and set class properties */
     setStringProperties(mCurrentClassPage, aTypeDef.schemaHints);

     /* Add new Rule-Obj-Class instance to class map */
     mClassMap.put(mCurrentPageClass, mCurrentClassPage);
   }

   /**
    * Create and initialize the Rule-Obj-Model object for use in storing generated property content.
    * @exception PRException if an error occurs
    */
   private void createModelPage() throws PRException
   {
     if (mThread == null)
     {
       throw new PRException("Thread object is null");
     }
     if (oLog.isDebugEnabled()) oLog.debug("Adding new Class Model: " + mCurrentPageClass + ".pyDefault");

     /* Default model instances do not have labels or descriptions, so we need to generate content. */
     String labelText = mCurrentPageClass + ".pyDefault model (generated)";

     /* Truncate label to 64 characters */
     String labelVal = labelText;
     if (labelVal.length() > 64) labelVal = labelVal.substring(0, 64);

     /* Create main Rule-Obj-Model instance */
     mCurrentModelPage = mThread.createPage("Rule-Obj-Model", null);
     mCurrentModelPage.putString("pyClassName", mCurrentPageClass);
     // pyCallSuperClassModel is false. Parent defaults are instead copied into this model by
     // addInheritedModelContent when results are assembled.
     mCurrentModelPage.putString("pyModelName", "pyDefault");
     mCurrentModelPage.putString("pyCallSuperClassModel", "false");
     mCurrentModelPage.putString("pyLabel", labelVal);
     mCurrentModelPage.putString("pyDescription", labelText);
     mCurrentModelPage.putString("pyUsage", labelText);

     /* Set ruleset values if provided */
     if (mRulesetName != null) mCurrentModelPage.putString("pyRuleSet", mRulesetName);
     if (mRulesetVersion != null) mCurrentModelPage.putString("pyRuleSetVersion", mRulesetVersion);

     /* Add new Rule-Obj-Model instance to model map */
     mCurrentModelPage.putString("pyRuleAvailable", "Yes");
     mModelMap.put(mCurrentPageClass, mCurrentModelPage);
   }

   /**
    * Create and initialize a new Rule-Obj-Property object for the current class.
    * @return a ClipboardPage object containing the generated content
    * @exception PRException if an error occurs
    */
   private ClipboardPage createPropertyPage() throws PRException
   {
     if (mThread == null)
     {
       throw new PRException("Thread object is null");
     }
     // Each property page starts with the class and ruleset fields. The caller fills in the name,
     // mode and XSD details.
     ClipboardPage newPage = mThread.createPage("Rule-Obj-Property", null);

     /* Set class and ruleset values */
     newPage.putString("pyClassName", mCurrentPageClass);
     if (mRulesetName != null) newPage.putString("pyRuleSet", mRulesetName);
     if (mRulesetVersion != null) newPage.putString("pyRuleSetVersion", mRulesetVersion);
     newPage.putString("pyRuleAvailable", "Yes");

     /* Add new Rule-Obj-Property instance to current property list */
     mCurrentPropertyPageList.add(newPage);
     return newPage;
   }

   /**
    * Create and initialize a new Rule-Parse-XML object for use in storing generated content.
    * @exception PRException if an error occurs
    */
   private void createParseRulePage() throws PRException
   {
     if (mThread == null)
     {
       throw new PRException("Thread object is null");
     }

     /* Generate label text for the parse rule */
     String labelText = mCurrentPageClass + " parse rule (generated)";

     /* Truncate label to 64 characters */
     String labelVal = labelText;
     if (labelVal.length() > 64) labelVal = labelVal.substring(0, 64);

     /* Initialize values for new Rule-Parse-XML instance */
     mCurrentParseRulePage = mThread.createPage("Rule-Parse-XML", null);
     // One parse rule page per class is built here. createClassDefinitions copies it once per
     // recorded element and sets the namespace and element name on each copy.
     mCurrentParseRulePage.putString("pyClassName", mCurrentPageClass);
     mCurrentParseRulePage.putString("pyLabel", labelVal);
     mCurrentParseRulePage.putString("pyDescription", labelText);
     mCurrentParseRulePage.putString("pyUsage", labelText);

     /* Set ruleset values if provided */
     if (mRulesetName != null) mCurrentParseRulePage.putString("pyRuleSet", mRulesetName);
     if (mRulesetVersion != null) mCurrentParseRulePage.putString("pyRuleSetVersion", mRulesetVersion);

     /* Add new Rule-Parse-XML instance to parse rule map */
     mCurrentParseRulePage.putString("pyRuleAvailable", "Yes");
     mParseRuleMap.put(mCurrentPageClass, mCurrentParseRulePage);
   }

   /**
    * Create and initialize a new Rule-Obj-XML object for the current class.
    * @exception PRException if an error occurs
    */
   private void createStreamRulePage() throws PRException
   {
     if (mThread == null)
     {
       throw new PRException("Thread object is null");
     }

     String labelVal = "Stream rule for class: " + mCurrentPageClass;
     if (labelVal.length() > 64) labelVal = labelVal.substring(0, 64);
     String descText = "Stream rule instance generated by Interface Generator";
     if (mGeneratorName != null) descText += " instance: " + mGeneratorName;
     String usageText = "Used for mapping Clipboard Page instances to XML data values";

     ClipboardPage rulePage = mThread.createPage("Rule-Obj-XML", null);
     rulePage.putString("pyClassName", mCurrentPageClass);
     // The MapFrom type matches the include directives written by addPageProperty, which name
     // "<localName>.MapFrom". The stream name itself is set per element in createClassDefinitions.
     rulePage.putString("pyXMLType", "MapFrom");
     rulePage.putString("pyLabel", labelVal);
     rulePage.putString("pyDescription", descText);
     rulePage.putString("pyUsage", usageText);

     /* Set ruleset values if provided */
     if (mRulesetName != null) rulePage.putString("pyRuleSet", mRulesetName);
     if (mRulesetVersion != null) rulePage.putString("pyRuleSetVersion", mRulesetVersion);
     rulePage.putString("pyRuleAvailable", "Yes");

     rulePage.putString("pyCompact", "true");
     rulePage.putString("pyJavaGenerateAPIVersion", "04-02");

     /* Wrap Rule-Obj-XML instance and mapping content in a StreamRule object. */
     mCurrentStreamRule = new StreamRule(rulePage);
     // The StreamRule wrapper is what addStringProperty and addPageProperty append to; it stays in
     // the map under the class name.
     mStreamRuleMap.put(mCurrentPageClass, mCurrentStreamRule);
   }

   /**
    * Build the stream rule source for the given element from the collected attribute and element content.
    * @param aElemRef the QName of the element to be streamed
    * @param aStreamRule the StreamRule object containing the collected content
    * @return a String containing the stream source
    */
   private String createStreamContent(QName aElemRef, StreamRule aStreamRule)
   {
     // The root tag uses the fixed prefix ns only when namespaces are on, the element is qualified
     // and its namespace is not empty.
     boolean useNamespace = mUseNamespaces && aElemRef.isQualified && aElemRef.namespaceURI.length() > 0;
     StringBuffer buf = new StringBuffer();
     buf.append("<");
     if (useNamespace) buf.append("ns:");
     buf.append(aElemRef.localName);

     /* Assemble all attribute and namespace content */
     Map namespaceMap = new HashMap();
     List attributeList = new ArrayList();
     // Attribute order follows HashMap iteration over attrContent, not the order of the schema.
     Iterator iter = aStreamRule.attrContent.keySet().iterator();

     /* Add default namespace declaration, if required */
     if (useNamespace) namespaceMap.put("ns", aElemRef.namespaceURI);

     /* List all attributes and required namespace bindings */
     while (iter.hasNext())
     {
       QName attrQName = (QName)iter.next();
       // The directive is copied into a new buffer, so the prefix renumbering below changes only
       // this output and not the stored directive, which is reused for every element name.
       StringBuffer attrContent = new StringBuffer(aStreamRule.attrContent.get(attrQName).toString());

       /* If using qualified names, and not using xml: prefixed attributes,
          add all attribute namespace URI mappings to the map if not already there. */
       if (mUseNamespaces && attrQName.isQualified && attrQName.namespaceURI.length() > 0 && NS_XML_1998.equals(attrQName.namespaceURI) == false)
       {
         // An attribute in the element's namespace shares ns. If the element is unprefixed, the
         // first qualified attribute claims ns. xml attributes never get a binding because the xml
         // prefix is predeclared.
         if (namespaceMap.containsKey("ns"))
         {
           // Need a new binding only if the URI differs from the element
           if (attrQName.namespaceURI.equals(namespaceMap.get("ns")) == false)
           {
             // Example: element in urn:a, attribute in urn:b. The map holds only ns, so n is 1,
             // the binding ns1=urn:b is added, and inserting 1 after the first "ns" of "ns:" turns
             // it into "ns1:".
             int n = namespaceMap.size();
             namespaceMap.put("ns" + n, attrQName.namespaceURI);

             // Replace "ns" with "ns#" in attribute sub-node
             int idx = attrContent.toString().indexOf("ns:") + 2;
             attrContent.insert(idx, n);
           }
         }
         else namespaceMap.put("ns", attrQName.namespaceURI);
       }
       attributeList.add(attrContent);
     }

     /* Add all attribute content. */
     for (iter = attributeList.iterator(); iter.hasNext(); ) buf.append(iter.next());

     /* Add all namespace declarations */
     for (iter = namespaceMap.keySet().iterator(); iter.hasNext(); )
     {
       // Namespace declarations are written after the attribute directives but still inside the
       // start tag.
       String prefix = (String)iter.next();
       buf.append(" xmlns:");
       buf.append(prefix);
       buf.append("=\"");
       buf.append(namespaceMap.get(prefix));
       buf.append("\"");
     }

     /* If $this node has content, add it and the end tag, otherwise just end start tag. */
     if (aStreamRule.elemContent.length() > 0)
     {
       // Element directives go between the start and end tags. Without any, the start tag is
       // closed as an empty element.
       buf.append(">\n");
       buf.append(aStreamRule.elemContent.toString());
       buf.append("</");
       if (useNamespace) buf.append("ns:");
       buf.append(aElemRef.localName);
       buf.append(">\n");
     }

     /* No element content, just end start tag */
     else buf.append("/>\n");
     return buf.toString();
   }

   /**
    * Create a valid BelvaRex class name.  Uses current base class, if any, to prefix the name.
    * If truncation is enabled, the name is truncated to at most 56 characters.
    * If a duplicate name is found, adds a modifying sequence number to the name.
    * Adds class name value to class name table.
    * @param aSchemaName the type name defined in the schema, may be an invalid class name
    * @param aAltName the alternative name specified by an annotation, may be null
    * @return the new class name
    */
   private String createValidClassName(String aSchemaName, String aAltName)
   {
     /* Check if alternative name specified, use it if present, otherwise use type name */
     String className = aAltName;
     // A PEGA_CLASS_NAME hint is used as given, without normalization. Otherwise the schema name
     // is normalized when that is enabled.
     if (className == null) className = mNormalizeClassName ? RuleGeneratorUtils.normalizeClassName(aSchemaName) : aSchemaName;

     /* If base class specified, prefix name with base class prefix */
     if (mCurrentBaseClass != null)
       className = mCurrentBaseClass + className;

     /* If class name exceeds max length, truncate it, if allowed */
     if (mTruncateClassName && className.length() > MAX_NAME_LENGTH)
       className = className.substring(0, MAX_NAME_LENGTH);

     /* Check against current set of class names, add sequence number if required */
     String originalName = className;
     // With "Order" and "Order1" taken, "Order" becomes "Order2". At the 56-character limit the
     // name is cut to 55 characters plus one digit for 1 to 9, then to 54 plus two digits for 10
     // to 99, after which the search stops. mClassNameSet spans the whole document.
     int idx = 1;
     while (mClassNameSet.contains(className))
     {
       // If max length, to avoid truncation, reduce length to allow for sequence number
       if (originalName.length() == MAX_NAME_LENGTH)
       {
         if (idx < 10) className = originalName.substring(0, MAX_NAME_LENGTH-1) + idx++;
         else if (idx < 100) className = originalName.substring(0, MAX_NAME_LENGTH-2) + idx++;
         else break;
       }
       else className = originalName + idx++;
     }

     // Save and return the name
     mClassNameSet.add(className);
     return className;
   }

   /**
    * Add a placeholder String property for an element or attribute declaration with no declared type.
    * @param aDefQName a QName object containing the property definition
    * @param aSchemaHints a Map object containing any annotation instances
    * @param aDefaultVal a String object containing default value if specified, otherwise null
    * @exception PRException if an error occurs
    */
   private void addUntypedStringProperty(QName aDefQName, Map aSchemaHints, String aDefaultVal) throws PRException
   {
     // Build warning message and add to list
     String schemaType = aDefQName.isAttribute? "attribute": "element";
     // The warning names the namespace of the type being walked, taken from mTargetNamespace.
     String msg = "Schema for namespace '" + mTargetNamespace + "' contains an " + schemaType + " declaration '" + aDefQName.localName + "' with no declared type, adding new placeholder property";
     oLog.warn(msg);
     mParseWarnings.add(msg);

     // Build userful usage text
     String usageText = "NOTE: This property was generated from an un-typed " + schemaType + " declaration";

     // Construct string property object using empty type QName, set "usage" field with warning text
     addStringProperty(aDefQName, new QName(), aSchemaHints, null, aDefaultVal, usageText);
   }

   /**
    * Add a placeholder String property for a declaration with an unresolved global reference.
    * @param aDefQName a QName object containing the property definition
    * @param aRefQName a QName object containing the unresolved reference
    * @param aRefType a String naming the kind of reference
    * @param aSchemaHints a Map object containing any annotation instances
    * @param aDefaultVal a String object containing default value if specified, otherwise null
    * @exception PRException if an error occurs
    */
   private void addUnresolvedStringProperty(QName aDefQName, QName aRefQName, String aRefType, Map aSchemaHints, String aDefaultVal) throws PRException
   {
     String schemaType = aDefQName.isAttribute? "attribute": "element";
     String msg = "Schema for namespace '" + mTargetNamespace + "' contains an " + schemaType + " declaration '" + aDefQName.localName + "' with unrecognized global " + aRefType + " reference '" + aRefQName + "', adding new placeholder property";
     oLog.warn(msg);
     mParseWarnings.add(msg);
     String usageText = "NOTE: This property was generated from an " + schemaType + " declaration with an unresolved global " + aRefType + " reference '" + aRefQName + "', and may need to be manually updated before it can be used";
     // The empty type QName makes XSDToPropertyType fall back to Text and leaves the XSD type name
     // and namespace fields empty.
     addStringProperty(aDefQName, new QName(), aSchemaHints, null, aDefaultVal, usageText);
   }

   /**
    * Create a new ClipboardPage object representing a String-typed property instance using the
    * values provided by the given QName references.  The "localName" field value of the definition
    * QName is used to set the Rule-Obj-Property name.  The "localName" value
    * of the type QName is used to set the type name of the XML schema type definition and
    * the default StringType value, if no other values are provided.
    * This method also builds model entries, Parse Rule actions and the referencing action for the Stream
    * Rule, if the corresponding generation flags are set.
    * @param aDefQName a QName object containing the property definition
    * @param aTypeQName a QName object containing the type definition
    * @param aSchemaHints a Map object containing any annotation instances
    * @param aRestrictions a Map object containing maxLength and enumValues restrictions, may be null
    * @param aDefaultVal a String object containing default value if specified, otherwise null
    * @param aUsageText a String object containing any usage text, will use the label text if null
    * @exception PRException if an error occurs
    */
   private void addStringProperty(QName aDefQName, QName aTypeQName, Map aSchemaHints, Map aRestrictions, String aDefaultVal, String aUsageText) throws PRException
   {
     /* Read any property-level annotations */
     String propertyName = (String)aSchemaHints.get(PEGA_PROPERTY_NAME);
     // All hints are read from the declaration's NS_PEGA attributes, gathered by findSchemaHints.
     String propertyMode = (String)aSchemaHints.get(PEGA_PROPERTY_MODE);
     String propertyLabel = (String)aSchemaHints.get(PEGA_PROPERTY_LABEL);
     String stringType = (String)aSchemaHints.get(PEGA_STRING_TYPE);
     String groupKey = (String)aSchemaHints.get(PEGA_GROUP_KEY);
     String groupUtility = (String)aSchemaHints.get(PEGA_GROUP_UTILITY);
     String parseUtility = (String)aSchemaHints.get(PEGA_PARSE_UTILITY);

     // Use property name if specified, otherwise use XML schema name
     if (propertyName == null)
     {
       // Naming order: the hint first; simple content is always Value; otherwise the normalized
       // name passes through appendPToPropertyName, so a normalized "pyStatus" becomes
       // "ppyStatus".
       if (aDefQName.isSimpleContent) propertyName = "Value";
       else if (mNormalizePropertyName)
         propertyName = appendPToPropertyName(RuleGeneratorUtils.normalizePropertyName(aDefQName.localName));
       else
         propertyName = aDefQName.localName;
     }
     
     // Constant used for generating ClipboardPage references
     String propertyRef = '.' + propertyName;

     // Skip duplicate property names, otherwise add to set
     if (mCurrentPropertyNameSet.contains(propertyName))
     {
       if (oLog.isDebugEnabled()) oLog.debug("Ignoring duplicate property: " + mCurrentPageClass + propertyRef);
       return;
     }
     else mCurrentPropertyNameSet.add(propertyName);

     /* If set to repeating and a group key was specified, generate property type as a group */
     boolean isGroup = false;
     // A group needs a repeating element plus a PEGA_GROUP_KEY or PEGA_GROUP_UTILITY hint. A group
     // hint on a non-repeating element has no effect.
     if (aDefQName.isRepeating && (groupKey != null || groupUtility != null)) isGroup = true;

     /* Create a new property instance if required */
     if (mGeneratePropertyRules)
     {
       /* Use StringType value if specified, otherwise use default */
       if (stringType == null) stringType = XSDToPropertyType(aTypeQName.localName);

       /* Determine property mode, use explicit value if present */
       if (propertyMode == null || propertyMode.length() == 0)
       {
         // We are only dealing with string properties here, so use string as prefix value
         propertyMode = "String";
         // The mode becomes String, StringList or StringGroup, unless PEGA_PROPERTY_MODE gives a
         // non-empty value. The string type comes from a PEGA_STRING_TYPE hint or from the XSD
         // type's local name.
         if (isGroup) propertyMode += "Group";
         else if (aDefQName.isRepeating) propertyMode += "List";
       }

       if (oLog.isDebugEnabled()) oLog.debug("Adding new " + propertyMode + " Property: " + mCurrentPageClass + "." + propertyName + ", StringType='" + stringType + "'");

       /* Use label hint if present, otherwise generate label text */
       String labelText = propertyLabel;
       // A PEGA_PROPERTY_LABEL hint replaces the generated label text.
       if (labelText == null) labelText = mCurrentPageClass + propertyRef + " property (generated)";

       /* Truncate label to 64 characters */
       String labelVal = labelText;
       if (labelVal.length() > 64) labelVal = labelVal.substring(0, 64);

       /* Use explicit usage text if applicable, use generated label text otherwise */
       String usageText = aUsageText;
       if (usageText == null) usageText = labelText;

       /* Set property values and create new Property rule object */
       ClipboardPage newPage = createPropertyPage();
       newPage.putString("pyPropertyName", propertyName);
       newPage.putString("pyPropertyMode", propertyMode);
       newPage.putString("pyStringType", stringType);
       newPage.putString("pyLabel", labelVal);
       newPage.putString("pyDescription", labelText);
       newPage.putString("pyUsage", usageText);

       /* Add properties for the XML namespace and qualified name of the XML schema rule def */
       newPage.putString("pyXSDName", aDefQName.localName);
       // These fields keep the XML name and namespace of the declaration, separate from the
       // possibly normalized property name.
       newPage.putString("pyXSDNamespaceURI", aDefQName.namespaceURI);

       /* Add properties for the XML namespace and qualified name of the XML schema type def */
       newPage.putString("pyXSDTypeName", aTypeQName.localName);
       newPage.putString("pyXSDTypeNamespaceURI", aTypeQName.namespaceURI);

       /* Set value indicating if this is an element or attribute */
       if (aDefQName.isAttribute) newPage.putString("pyIsXSDAttribute", "true");
       else if (aDefQName.isSimpleContent) newPage.putString("pyIsXSDSimpleContent", "true");
       else newPage.putString("pyIsXSDElement", "true");

       /* Add maxLength and local list values if facets are present */
       if (aRestrictions != null)
       {
         String maxLength = (String)aRestrictions.get("maxLength");
         if (maxLength != null) newPage.putString("pyMaxLength", maxLength);

         List enumValues = (List)aRestrictions.get("enumValues");
         if (enumValues != null)
         {
           // Enumerations become a local list: pyTableOption is LocalList and each value is added
           // to pyTableList in schema order.
           newPage.putString("pyTableOption", "LocalList");
           ClipboardProperty enumProp = newPage.getProperty("pyTableList");
           for (int i = 0; i < enumValues.size(); i++) enumProp.add(enumValues.get(i));
         }
       }

       /* Load any non-BelvaRex namespace attributes, and set property values */
       setStringProperties(newPage, aSchemaHints);
     }

     /* If requested, add default model instance */
     if (mGenerateModelRules)
     {
       /* If a repeating property, append an index value to the path */
       String modelRef = propertyRef;
       // Model paths address the first entry of a list, e.g. .Items(1), or .Items(empty) for a
       // group, so the defaults apply to that entry.
       if (isGroup) modelRef += "(empty)";    // Uses empty group
       else if (aDefQName.isRepeating) modelRef += "(1)";

       // The default is the quoted default or fixed value, e.g. default="USD" gives "\"USD\"", and
       // otherwise DEFAULT_VAL.
       String defaultVal = DEFAULT_VAL;
       if (aDefaultVal != null) defaultVal = aDefaultVal;

       ClipboardProperty entryList = mCurrentModelPage.getProperty("pyProperties");
       ClipboardPage entryPage = entryList.getPageValue(-1);
       entryPage.putString("pyPropertiesName", modelRef);
       entryPage.putString("pyPropertiesValue", defaultVal);
     }

     /* If requested, add Parse Rule actions, using the local name as source path */
     if (mGenerateParseRules)
     {
       // getPageValue(-1) provides the new step page at the end of pyParseSteps, which the
       // following putString calls fill.
       ClipboardProperty actionList = mCurrentParseRulePage.getProperty("pyParseSteps");

       /* If this is a repeating element, add a "Find All Nodes" instance first.
          This element will define the node set used by subsequent actions. */
       if (aDefQName.isRepeating)
       {
         // A Find All Nodes step on the local name comes before the value step for repeating
         // items, so the next step runs against each matched node.
         ClipboardPage actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", aDefQName.localName);
         actionPage.putString("pyAction", "Find All Nodes");
         actionPage.putString("pyTarget", "");
       }

       // Step choice: a PEGA_PARSE_UTILITY hint replaces the built-in action; attributes read from
       // @name; groups set a key and then add the value; repeating items append to a list;
       // anything else sets one value.
       if (parseUtility != null && aDefQName.isAttribute)
       {
         // Action target should be relative to the repeating element node...
         ClipboardPage actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", "@" + aDefQName.localName);
         actionPage.putString("pyAction", parseUtility);
         actionPage.putString("pyTarget", propertyRef);
       }
       else if (parseUtility != null)
       {
         // Action target should be relative to the repeating element node...
         ClipboardPage actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", aDefQName.localName);
         actionPage.putString("pyAction", parseUtility);
         actionPage.putString("pyTarget", propertyRef);
       }
       else if (aDefQName.isAttribute)
       {
         // Action target should be relative to the repeating element node...
         ClipboardPage actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", "@" + aDefQName.localName);
         actionPage.putString("pyAction", "Set Value");
         actionPage.putString("pyTarget", propertyRef);
       }
       else if (isGroup)
       {
         // With PEGA_GROUP_KEY, the key is read from the child path localName/key of each node.
         // With only PEGA_GROUP_UTILITY, the key step names that utility with an @ prefix.
         ClipboardPage actionPage = actionList.getPageValue(-1);
         if (groupKey != null)
         {
           // Action target should be relative to the repeating element node...
           actionPage.putString("pySourcePath", aDefQName.localName + '/' + groupKey);
           actionPage.putString("pyAction", "Set Group Key");
           actionPage.putString("pyTarget", "$NODE-VALUE");
         }
         else
         {
           actionPage.putString("pySourcePath", aDefQName.localName);
           actionPage.putString("pyAction", "Set Group Key");
           actionPage.putString("pyTarget", "@" + groupUtility);
         }
         actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", aDefQName.localName);
         actionPage.putString("pyAction", "Add Value to Group");
         actionPage.putString("pyTarget", propertyRef);
       }
       else if (aDefQName.isRepeating)
       {
         ClipboardPage actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", aDefQName.localName);
         actionPage.putString("pyAction", "Append Value to List");
         actionPage.putString("pyTarget", propertyRef);
       }
       else
       {
         ClipboardPage actionPage = actionList.getPageValue(-1);
         actionPage.putString("pySourcePath", aDefQName.localName);
         actionPage.putString("pyAction", "Set Value");
         actionPage.putString("pyTarget", propertyRef);
       }
     }

     /* If requested, create new Stream Rule action instance, uses local name value */
     if (mGenerateStreamRules)
     {
       // Stream qualification uses the same three-part test as createStreamContent, applied to the
       // declaration.
       boolean useNamespace = mUseNamespaces && aDefQName.isQualified && aDefQName.namespaceURI.length() > 0;
       if (aDefQName.isAttribute)
       {
         // Attribute directives are stored by QName rather than appended to element text.
         // createStreamContent places them inside the start tag and gives them their final prefix.
         StringBuffer buf = new StringBuffer();

         /* Generate an XML attribute directive, as follows:
            <pega:withReference name="propertyRef">
              <pega:when test="$this:hasValidValue">
                ns:localName="attrVal"
              </pega:when>
            </pega:withReference>
         */
         buf.append("<pega:withReference name=\"");
         buf.append(propertyRef);
         buf.append("\"><pega:when test=\"$this:hasValidValue\"> ");
         // Attributes in the xml namespace always use the reserved xml prefix, which needs no
         // declaration. Others use ns, which createStreamContent renumbers when their namespace
         // differs from the element's.
         if (useNamespace)
         {
           // Hard-coded the xml prefix value if in xml namespace
           if (NS_XML_1998.equals(aDefQName.namespaceURI))
             buf.append("xml:");
           else
             buf.append("ns:");
         }
         buf.append(aDefQName.localName);
         buf.append("=\"");
         buf.append(getReferenceDirective(aTypeQName.localName));
         buf.append("\"</pega:when></pega:withReference>");

         /* Save the new attribute directive text in this StreamRule object */
         mCurrentStreamRule.attrContent.put(aDefQName, buf);
       }

       /* Process Simple Content nodes */
       else if (aDefQName.isSimpleContent)
       {
         // Simple content is written as a bare reference, so the value becomes the element's text.
         StringBuffer buf = mCurrentStreamRule.elemContent;
       
         /* Generate a reference directive for the simple content property, as follows:
         <pega:reference name=".PrimitiveRuleProperty" mode="normal"/>
         */
         buf.append("<pega:reference name=\"");
         buf.append(propertyRef);
         buf.append("\" mode=\"normal\"/>");
       }

       /* Otherwise, process as an element node */
       else
       {
         // Each element directive declares its own xmlns:ns, so it stays correct whatever prefix
         // the enclosing element uses. Repeating elements loop with forEach over the list.
         StringBuffer buf = mCurrentStreamRule.elemContent;

         /* Generate an element condition for this property, as follows:
         <pega:withReference name=".PrimitiveRuleProperty"><pega:when test="$this:hasValidValue">
         <localName>
         </pega:when></pega:withReference>
         */
         if (aDefQName.isRepeating) buf.append("<pega:forEach name=\"");
         else buf.append("<pega:withReference name=\"");
         buf.append(propertyRef);
         buf.append("\"><pega:when test=\"$this:hasValidValue\"><");
         if (useNamespace) buf.append("ns:");
         buf.append(aDefQName.localName);
         if (useNamespace)
         {
           buf.append(" xmlns:ns=\"");
           buf.append(aDefQName.namespaceURI);
           buf.append("\"");
         }
         buf.append(">");
         // getReferenceDirective formats dateTime, date and time by the type's local name, and
         // everything else uses the normal mode.
         buf.append(getReferenceDirective(aTypeQName.localName));
         buf.append("</");
         if (useNamespace) buf.append("ns:");
         buf.append(aDefQName.localName);
         if (aDefQName.isRepeating) buf.append("></pega:when></pega:forEach>\n");
         else buf.append("></pega:when></pega:withReference>\n");
       }
     }
   }

   /**
    * Add a placeholder page property for an element declaration with an unresolved global reference.
    * @param aDefQName a QName object containing the element definition
    * @param aRefQName a QName object containing the unresolved reference
    * @param aRefType a String naming the kind of reference
    * @param aSchemaHints a Map object containing any annotation instances
    * @exception PRException if an error occurs
    */
   private void addUnresolvedPageProperty(QName aDefQName, QName aRefQName, String aRefType, Map aSchemaHints) throws PRException
   {
     // Used both for missing element references and for unknown non-schema types. The resulting
     // property has page class @baseclass and an empty XSD type.
     String msg = "Schema for namespace '" + mTargetNamespace + "' contains an element declaration '" + aDefQName.localName + "' with unrecognized global " + aRefType + " reference '" + aRefQName + "', adding new placeholder property";
     oLog.warn(msg);
     mParseWarnings.add(msg);
     String usageText = "NOTE: This property was generated from an element declaration with an unresolved global " + aRefType + " reference '" + aRefQName + "', and may need to be manually updated before it can be used";

     // Generate an un-typed page property
     addPageProperty(aDefQName, new QName(), aSchemaHints, DEFAULT_CLASS, usageText);
   }

   /**
    * Create a new ClipboardPage object representing a referenced class instance using the
    * values provided by the given QName references.  The "localName" field value of the definition
    * QName is used to set the Rule-Obj-Property name.  The type QName is used to set
    * the XML schema type name and namespace of the property.
    * This method also builds model entries, Parse Rule actions and the referencing action for the Stream
    * Rule, if the corresponding generation flags are set.
    * @param aDefQName a QName object containing the element definition
    * @param aTypeQName a QName object containing the element type definition
    * @param aSchemaHints a Map object containing any annotation instances
    * @param aPageClass a String object, the Page Class value to use for this page
    * @param aUsageText a String object containing any usage text, will use the label text if null
    * @exception PRException if an error occurs
    */
   private void addPageProperty(QName aDefQName, QName aTypeQName, Map aSchemaHints, String aPageClass, String aUsageText) throws PRException
   {
     /* Read any property-level annotations */
     String propertyName = (String)aSchemaHints.get(PEGA_PROPERTY_NAME);
     // PEGA_PAGE_CLASS overrides the caller's page class, and PEGA_PAGE_NAME switches to a named
     // top-level page instead of a property rule.
     String propertyMode = (String)aSchemaHints.get(PEGA_PROPERTY_MODE);
     String propertyLabel = (String)aSchemaHints.get(PEGA_PROPERTY_LABEL);
     String pageClass = (String)aSchemaHints.get(PEGA_PAGE_CLASS);
     String pageName = (String)aSchemaHints.get(PEGA_PAGE_NAME);
     String groupKey = (String)aSchemaHints.get(PEGA_GROUP_KEY);
     String groupUtility = (String)aSchemaHints.get(PEGA_GROUP_UTILITY);
     String parseUtility = (String)aSchemaHints.get(PEGA_PARSE_UTILITY);

     // Use property name if specified, otherwise use XML schema name
     if (propertyName == null)
     {
       if (mNormalizePropertyName)
         propertyName = appendPToPropertyName(RuleGeneratorUtils.normalizePropertyName(aDefQName.localName));
       else
         propertyName = aDefQName.localName;
     }

     // Constant used for generating ClipboardPage references
     String propertyRef = '.' + propertyName;

     // Skip duplicate property names, otherwise add to set
     if (mCurrentPropertyNameSet.contains(propertyName))
     {
       if (oLog.isDebugEnabled()) oLog.debug("Ignoring duplicate property: " + mCurrentPageClass + propertyRef);
       return;
     }
     else mCurrentPropertyNameSet.add(propertyName);

     /* Use default namespace key if the element has no namespace */
     String elemNamespace = aDefQName.namespaceURI;
     // Call Parse-XML targets the parse rule keyed by the element's namespace. An element without
     // a namespace uses the configured default key, matching the pyNamespace given to parse rules
     // in createClassDefinitions.
     if (elemNamespace.length() == 0) elemNamespace = DEFAULT_NAMESPACE_KEY;
     
     boolean isGroup = false;
     if (aDefQName.isRepeating && (groupKey != null || groupUtility != null)) isGroup = true;

     /* Use default class value if not specified in element node. */
     if (pageClass == null) pageClass = aPageClass;

     // With a PEGA_PAGE_NAME hint no property rule is created, but model and stream entries still
     // refer to the property name.
     if (mGeneratePropertyRules)
     {
       /* No property rule is generated if a page name was specified */
       if (pageName == null)
       {
         /* Determine property mode, use explicit value if present */
         if (propertyMode == null || propertyMode.length() == 0)
         {
           // We are only dealing with page properties here
           propertyMode = "Page";
           // The mode becomes Page, PageList or PageGroup, unless PEGA_PROPERTY_MODE gives a
           // non-empty value.
           if (isGroup) propertyMode += "Group";
           else if (aDefQName.isRepeating) propertyMode += "List";
         }

         if (oLog.isDebugEnabled()) oLog.debug("Adding new " + propertyMode + " Property: " + mCurrentPageClass + propertyRef + ", PageClass='" + pageClass + "'");

         /* Use label hint if present, otherwise generate label text */
         String labelText = propertyLabel;
         if (labelText == null) labelText = mCurrentPageClass + propertyRef + " property (generated)";

         /* Truncate label to 64 characters */
         String labelVal = labelText;
         if (labelVal.length() > 64) labelVal = labelVal.substring(0, 64);

         /* Use explicit usage text if applicable, use generated label text otherwise */
         String usageText = aUsageText;
         if (usageText == null) usageText = labelText;

         /* Set property values and create new Property rule object */
         ClipboardPage newPage = createPropertyPage();
         newPage.putString("pyPropertyName", propertyName);
         newPage.putString("pyPropertyMode", propertyMode);
         newPage.putString("pyPageClass", pageClass);
         newPage.putString("pyLabel", labelVal);
         newPage.putString("pyDescription", labelText);
         newPage.putString("pyUsage", usageText);

         /* Add properties for the XML namespace and qualified name of the XML schema rule def */
         newPage.putString("pyXSDName", aDefQName.localName);
         newPage.putString("pyXSDNamespaceURI", aDefQName.namespaceURI);

         /* Add properties for the XML namespace and qualified name of the XML schema type def */
         newPage.putString("pyXSDTypeName", aTypeQName.localName);
         newPage.putString("pyXSDTypeNamespaceURI", aTypeQName.namespaceURI);

         /* Set value indicating that this is an element */
         newPage.putString("pyIsXSDElement", "true");

         /* Load any non-BelvaRex namespace attributes, and set property values */
         setStringProperties(newPage, aSchemaHints);
       }
    }

    /* Add a model entry setting the page class value */
    if (mGenerateModelRules)
    {
      String modelRef = propertyRef;
      if (isGroup) modelRef += "(empty)";    // Uses empty group
      else if (aDefQName.isRepeating) modelRef += "(1)";

      ClipboardProperty entryList = mCurrentModelPage.getProperty("pyProperties");
      ClipboardPage entryPage = entryList.getPageValue(-1);
      entryPage.putString("pyPropertiesName", modelRef);
      // The model value is the quoted page class name, e.g. "\"App-Order\"".
      entryPage.putString("pyPropertiesValue", '"' + pageClass + '"');
    }

    /* If requested, add Parse Rule actions, using the local name as source path */
    if (mGenerateParseRules)
    {
      ClipboardProperty actionList = mCurrentParseRulePage.getProperty("pyParseSteps");

      /* If this is a repeating element, add a "Find All Nodes" instance first.
         This element will define the node set used by subsequent actions. */
      if (aDefQName.isRepeating)
      {
        ClipboardPage actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Find All Nodes");
        actionPage.putString("pyTarget", "");
      }

      // Use explicit utility if supplied
      if (parseUtility != null)
      {
        // An explicit utility replaces both the page step and the Call Parse-XML step that would
        // otherwise follow.
        ClipboardPage actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", parseUtility);
        actionPage.putString("pyTarget", propertyRef);
      }

      /* If a page object, add a Set Page Class action */
      else if (pageName != null)
      {
        // With a page name, a step pair first sets the page class and then creates the named page
        // from the element.
        ClipboardPage actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Set Page Class");
        actionPage.putString("pyTarget", pageClass);
        actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Create Page");
        actionPage.putString("pyTarget", pageName);
      }

      // Otherwise it is either a repeating page list -- a group if group key provided --, or a singleton page object
      else if (isGroup)
      {
        // Group handling mirrors addStringProperty, but the final step adds a page to the group
        // rather than a value.
        ClipboardPage actionPage = actionList.getPageValue(-1);
        if (groupKey != null)
        {
          // Action target should be relative to the repeating element node...
          actionPage.putString("pySourcePath", aDefQName.localName + '/' + groupKey);
          actionPage.putString("pyAction", "Set Group Key");
          actionPage.putString("pyTarget", "$NODE-VALUE");
        }
        else
        {
          actionPage.putString("pySourcePath", aDefQName.localName);
          actionPage.putString("pyAction", "Set Group Key");
          actionPage.putString("pyTarget", "@" + groupUtility);
        }
        actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Add Page to Group");
        actionPage.putString("pyTarget", propertyRef);
      }
      else if (aDefQName.isRepeating)
      {
        ClipboardPage actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Append Page to List");
        actionPage.putString("pyTarget", propertyRef);
      }
      else
      {
        ClipboardPage actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Embed Page");
        actionPage.putString("pyTarget", propertyRef);
      }

      /* If no explicit utility, add a Call Parse-XML action */
      if (parseUtility == null)
      {
        // Every page property without a utility ends with Call Parse-XML on its element. The
        // target namespace selects the child class's parse rule, which createClassDefinitions
        // emits per recorded element.
        ClipboardPage actionPage = actionList.getPageValue(-1);
        actionPage.putString("pySourcePath", aDefQName.localName);
        actionPage.putString("pyAction", "Call Parse-XML");
        actionPage.putString("pyTarget", elemNamespace);
      }
    }

    /* If requested, create new Stream Rule action instance, uses local name value */
    if (mGenerateStreamRules)
    {
      // The child is streamed by including the Rule-Obj-XML named "<localName>.MapFrom" in the
      // context of the embedded page.
      StringBuffer elemContent = mCurrentStreamRule.elemContent;
      if (aDefQName.isRepeating) elemContent.append("<pega:forEach name=\"");
      else elemContent.append("<pega:withReference name=\"");
      elemContent.append(propertyRef);
      elemContent.append("\"><pega:withEmbedded name=\"$this\"><pega:include type=\"Rule-Obj-XML\" name=\"");
      elemContent.append(aDefQName.localName);

      /* Closing tags depend on the isRepeating property */
      if (aDefQName.isRepeating) elemContent.append(".MapFrom\"/></pega:withEmbedded></pega:forEach>\n");
      else elemContent.append(".MapFrom\"/></pega:withEmbedded></pega:withReference>\n");
    }

    /* Update map if any rule generation flags are set */
    if (mGenerateParseRules || mGenerateStreamRules)
    {
      if (oLog.isDebugEnabled()) oLog.debug("Adding element " + aDefQName + " for parse and stream generation for class " + pageClass);
      // Recording the element against the page class makes createClassDefinitions emit parse and
      // stream rules for that class. With a PEGA_PAGE_CLASS hint it is recorded against the hinted
      // class.
      addToElemMap(pageClass, aDefQName);
    }
  }

  /**
   * Add parse actions for <any> element content.
   * @param aParseUtil optional parse utility action, may be null
   * @param isRepeating Boolean value indicating if the content is repeating
   */
  private void addAnyContentAction(String aParseUtil, boolean isRepeating)
  {
    // Wildcard children are matched with *, and without a utility only the find step is written.
    // Callers reach this only with parse rules on, so mCurrentParseRulePage is set.
    ClipboardProperty actionList = mCurrentParseRulePage.getProperty("pyParseSteps");
    ClipboardPage actionPage = actionList.getPageValue(-1);
    actionPage.putString("pySourcePath", "*");
    if (isRepeating) actionPage.putString("pyAction", "Find All Nodes");
    else actionPage.putString("pyAction", "Find Node");
    actionPage.putString("pyTarget", "");

    // Use explicit utility if supplied
    if (aParseUtil != null && aParseUtil.length() > 0)
    {
      actionPage = actionList.getPageValue(-1);
      actionPage.putString("pySourcePath", "*");
      actionPage.putString("pyAction", aParseUtil);
      actionPage.putString("pyTarget", "");
    }
  }

  /**
   * Add parse actions for <anyAttribute> content.
   * @param aParseUtil optional parse utility action, may be null
   */
  private void addAnyAttributeAction(String aParseUtil)
  {
    // All attributes are matched with @*. A non-empty utility adds a second step that processes
    // them.
    ClipboardProperty actionList = mCurrentParseRulePage.getProperty("pyParseSteps");
    ClipboardPage actionPage = actionList.getPageValue(-1);
    actionPage.putString("pySourcePath", "@*");
    actionPage.putString("pyAction", "Find All Nodes");
    actionPage.putString("pyTarget", "");

    // Use explicit utility if supplied
    if (aParseUtil != null && aParseUtil.length() > 0)
    {
      actionPage = actionList.getPageValue(-1);
      actionPage.putString("pySourcePath", "@*");
      actionPage.putString("pyAction", aParseUtil);
      actionPage.putString("pyTarget", "");
    }
  }

  /**
   * Generate rule objects using content in mClassMap, mPropertyMap, mModelMap, mParseRuleMap and
   * mStreamRuleMap as follows:
   *   1. Iterate through mClassMap in parent-first order, adding Page objects to a Code-Pega-List page instance
   *   2. Iterate through mPropertyMap, adding Page objects to the same pxResults page.
   *   3. Iterate through mModelMap, adding a copy of each Page object, with inherited model content, to the same pxResults page.
   *   4. Iterate through mParseRuleMap, adding a copy of each Page object for each element to the same pxResults page.
   *   5. Iterate through mStreamRuleMap, adding a rule page for each unique element name to the same pxResults page.
   * @return a ClipboardPage object containing a Code-Pega-List instance
   * @exception PRException if an error occurs
   */
  private ClipboardPage createClassDefinitions() throws PRException
  {
    if (mThread == null)
    {
      throw new PRException("Thread object is null");
    }
    ClipboardPage classDefs = null;

    /* If the root page already exists and a root page name was specified, use it instead of creating a new page. */
    if (mResultsPageName != null && mResultsPageName.length() > 0 && mThread.pageExists(mResultsPageName))
    {
      // An existing results page is reused and new rows are appended to its pxResults, so content
      // already on it stays.
      classDefs = mThread.getPage(mResultsPageName);
    }
    else
    {
      classDefs = mThread.createPage("Code-Pega-List", mResultsPageName);
    }
    ClipboardProperty resultList = classDefs.getProperty("pxResults");
    if (mGenerateClassRules)
    {
      // Class pages are the only output ordered by inheritance, parents before children.
      List classNameList = orderClassNames(mClassMap);
      for (Iterator classNames = classNameList.iterator(); classNames.hasNext(); )
      {
        String className = (String)classNames.next();
        ClipboardPage classPage = (ClipboardPage)mClassMap.get(className);
        resultList.add(classPage);
      }
    }
    if (mGeneratePropertyRules)
    {
      for (Iterator classNames = mPropertyMap.keySet().iterator(); classNames.hasNext(); )
      {
        String className = (String)classNames.next();
        List newProperties = (List)mPropertyMap.get(className);
        for (Iterator iter = newProperties.iterator(); iter.hasNext(); )
        {
          ClipboardPage propertyPage = (ClipboardPage)iter.next();
          resultList.add(propertyPage);
        }
      }
    }
    if (mGenerateModelRules)
    {
      for (Iterator classNames = mModelMap.keySet().iterator(); classNames.hasNext(); )
      {
        String className = (String)classNames.next();
        ClipboardPage modelPage = (ClipboardPage)mModelMap.get(className);
        // The model is copied so that merging parent entries leaves the page in mModelMap
        // unchanged, since other derived classes read it as their parent.
        modelPage = modelPage.copy();

        /* In-line-replicate content in case of derived class */
        addInheritedModelContent(modelPage, className);
        resultList.add(modelPage);
      }
    }
    if (mGenerateParseRules)
    {
      for (Iterator classNames = mParseRuleMap.keySet().iterator(); classNames.hasNext(); )
      {
        /* Need to append all inherited parse rule content before storing */
        String className = (String)classNames.next();
        // A class with no recorded element produces no parse rule at all.
        List elemList = (List)mClassToElemMap.get(className);
        if (elemList != null)
        {
          ClipboardPage rulePage = (ClipboardPage)mParseRuleMap.get(className);
          if (rulePage == null)
          {
            throw new PRException("Unexpected error, no parse rule data found for class '" + className + "'");
          }
          rulePage = rulePage.copy();

          /* In-line-replicate content in case of derived class */
          addInheritedParseRuleContent(rulePage, className);

          for (Iterator elems = elemList.iterator(); elems.hasNext(); )
          {
            QName elemRef = (QName)elems.next();
            // One parse rule copy per element, distinguished by pyNamespace and pyElementName. A
            // class reached by {urn:a}Order and {}order yields two rules, the second under the
            // default namespace key.
            ClipboardPage newPage = rulePage.copy();

            /* Set Namespace and name values */
            String elemNamespace = elemRef.namespaceURI;
            if (elemNamespace.length() == 0) elemNamespace = DEFAULT_NAMESPACE_KEY;
            newPage.putString("pyNamespace", elemNamespace);
            newPage.putString("pyElementName", elemRef.localName);
            resultList.add(newPage);
          }
        }
      }
    }
    if (mGenerateStreamRules)
    {
      for (Iterator classNames = mStreamRuleMap.keySet().iterator(); classNames.hasNext(); )
      {
        String className = (String)classNames.next();
        List elemList = (List)mClassToElemMap.get(className);
        if (elemList != null)
        {
          StreamRule ruleContent = (StreamRule)mStreamRuleMap.get(className);
          if (ruleContent == null)
          {
            throw new PRException("Unexpected error, no stream rule data found for class '" + className + "'");
          }
          // The copy keeps inherited text out of the StreamRule held in mStreamRuleMap, which
          // derived classes read as their parent.
          ruleContent = ruleContent.copy();

          /* In-line-replicate content in case of derived class */
          addInheritedStreamRuleContent(ruleContent, className);

          /* Create a new StreamRule for each unique local name value */
          Set elemSet = new HashSet();
          // Stream rules are keyed by local name, so elements of one name in different namespaces
          // share a single stream, built from the first such element.
          for (Iterator elems = elemList.iterator(); elems.hasNext(); )
          {
            QName elemRef = (QName)elems.next();
            if (elemSet.contains(elemRef.localName) == false)
            {
              ClipboardPage newPage = ruleContent.rulePage.copy();
              newPage.putString("pyStreamName", elemRef.localName);
              newPage.putString("pySourceStream", createStreamContent(elemRef, ruleContent));
              resultList.add(newPage);
              elemSet.add(elemRef.localName);
            }
          }
        }
      }
    }
    return classDefs;
  }

  /**
   * Adds all inherited content from the parent class Model Content page
   * if the given model page is for a inherited class.  Method is called recursively
   * if additional parents are inherited.
   * @param aModelPage a Pega class-model page containing a derived class content
   * @param aClassName a String object containing the derived class name
   */
  private void addInheritedModelContent(ClipboardPage aModelPage, String aClassName) throws PRException
  {
    /* First, check if this is a derived class */
    String parentName = (String)mDerivedClassMap.get(aClassName);
    // Walks mDerivedClassMap up the chain, placing each ancestor's entries ahead of those already
    // present. For C extends B extends A the result is A's entries, then B's, then C's own. A
    // parent with no model page throws.
    if (parentName != null)
    {
      /* Next, try to find the model for parent and copy content into current model */
      ClipboardPage parentPage = (ClipboardPage)mModelMap.get(parentName);
      if (parentPage == null)
      {
        throw new PRException("Unexpected error, no model data found for class '" + parentName + "'");
      }
      ClipboardProperty propertyList = aModelPage.getProperty("pyProperties");
      ClipboardProperty parentList = parentPage.getProperty("pyProperties");
      int stepCount = parentList.size();
      // Taking the parent's entries from last to first and inserting each at position 1 keeps them
      // in their original order ahead of the child's entries; positions here are counted from 1.
      for (int i = stepCount; i > 0; i--)
      {
        ClipboardPage parseStep = parentList.getPageValue(i);
        propertyList.add(1, parseStep);
      }

      /* Add parent class rule data, if any, in the same way, and continue recursion as required. */
      addInheritedModelContent(aModelPage, parentName);
    }
  }

  /**
   * Adds all inherited content from the parent class Parse Rule page
   * if the given rule page is for a inherited class.  Method is called recursively
   * if additional parents are inherited.
   * @param aRulePage a Pega rule-parse-xml page containing a derived class content
   * @param aClassName a String object containing the derived class name
   */
  private void addInheritedParseRuleContent(ClipboardPage aRulePage, String aClassName) throws PRException
  {
    /* First, check if this is a derived class */
    String parentName = (String)mDerivedClassMap.get(aClassName);
    // Same ancestor walk as the model merge, applied to pyParseSteps, so parent elements are
    // parsed before the child's own.
    if (parentName != null)
    {
      /* Next, try to find parse rule for parent and copy content into current rule */
      ClipboardPage parentPage = (ClipboardPage)mParseRuleMap.get(parentName);
      if (parentPage == null)
      {
        throw new PRException("Unexpected error, no parse rule data found for class '" + parentName + "'");
      }
      ClipboardProperty parseSteps = aRulePage.getProperty("pyParseSteps");
      ClipboardProperty parentSteps = parentPage.getProperty("pyParseSteps");
      int stepCount = parentSteps.size();
      for (int i = stepCount; i > 0; i--)
      {
        ClipboardPage parseStep = parentSteps.getPageValue(i);
        parseSteps.add(1, parseStep);
      }

      /* Add parent class rule data, if any, in the same way, and continue recursion as required. */
      addInheritedParseRuleContent(aRulePage, parentName);
    }
  }

  /**
   * Adds all inherited content from the parent class Stream Rule instance
   * if the given rule content is for a inherited class.  Method is called recursively
   * if additional parents are inherited.
   * @param aRuleContent a StreamRule object containing the derived class content
   * @param aClassName a String object containing the derived class name
   */
  private void addInheritedStreamRuleContent(StreamRule aRuleContent, String aClassName) throws PRException
  {
    /* First, check if this is a derived class */
    String parentName = (String)mDerivedClassMap.get(aClassName);
    if (parentName != null)
    {
      /* Next, try to find stream rule for parent and copy content into current rule */
      StreamRule parentContent = (StreamRule)mStreamRuleMap.get(parentName);
      if (parentContent == null)
      {
        throw new PRException("Unexpected error, no stream rule data found for class '" + parentName + "'");
      }
      // Parent attribute directives join the child's map, and parent element text is inserted at
      // the front, so ancestors' elements come first in the stream.
      aRuleContent.attrContent.putAll(parentContent.attrContent);
      aRuleContent.elemContent.insert(0, parentContent.elemContent);

      /* Add parent class rule data, if any, in the same way, and continue recursion as required. */
      addInheritedStreamRuleContent(aRuleContent, parentName);
    }
  }

  /**
   * Find built-in type of the incoming simpleType node and return the
   * corresponding QName object.  Recursively searches any referenced simpleType nodes if required.
   * @param aNode the simpleType node to be processed
   * @exception PRException if an error occurs
   */
  private QName resolveBuiltInBaseType(Element aNode) throws PRException
  {
    if (oLog.isDebugEnabled()) oLog.debug("Resolving XSD base type of simpleType reference...");
    // Follows restriction bases through global simpleTypes until a schema built-in is reached.
    // list, union and unresolved references give an empty QName, which maps to Text.
    Element contentNode = getContentElement(aNode);
    if (contentNode == null)
    {
      throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleType definition with no content");
    }

    // Determine type content: restriction, list or union
    String nodeName = contentNode.getLocalName();
    if (nodeName.equals("restriction"))
    {
      if (oLog.isDebugEnabled()) oLog.debug("Found restriction node, looking for base type reference...");
      contentNode = getContentElement(aNode);
      if (contentNode == null)
      {
        throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleType restriction with no content");
      }

      // Check for valid XSD type first
      QName typeRef = getAttributeValueAsQName(contentNode, "base");
      if (typeRef == null)
      {
        throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleType restriction that has no base type reference");
      }
      // A base in the schema namespace ends the walk; its local name, e.g. "string", drives the
      // property type.
      if (Constants.isSchemaXSD(typeRef.namespaceURI)) return typeRef;

      // If we get here, the base type is a reference -- next, check for simpleType reference
      if (oLog.isDebugEnabled()) oLog.debug("Recursively resolving simpleType: " + typeRef);
      Element typeNode = resolveGlobalReference("simpleType", typeRef);
      if (typeNode != null)
      {
        // Found reference, recurse until primitive XSD type is found
        return resolveBuiltInBaseType(typeNode);
      }
      else
      {
        String msg = "Schema for namespace '" + mTargetNamespace + "' contains a reference to an unrecognized simpleType object: " + typeRef + ", defaulting property type to 'Text'";
        oLog.warn(msg);
        mParseWarnings.add(msg);
        return new QName();    // return undefined QName object
      }
    }
    else if (nodeName.equals("list") || nodeName.equals("union"))
    {
      // A list or union of primitive values, return generic undefined QName object
      return new QName();
    }

    else
    {
      throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains a simpleType definition with unrecognized content: " + nodeName);
    }
  }

  /**
   * Returns the attribute value of the child node as a QName object.
   * @param aNode the element node containing the attribute value
   * @param aAttrName the name of the attribute containing the qualified value
   * @return a QName object, or null if no value is assigned to the named attribute
   * @exception PRException if an error occurs resolving the namespace URI for the prefix value
   */
  private QName getAttributeValueAsQName(Element aNode, String aAttrName) throws PRException
  {
    // Every call returns a new QName, so the flags set on it by callers never leak between
    // references.
    String nameVal = XMLUtils.getAttributeValue(aNode, aAttrName);
    if (nameVal == null) return null;
    return resolveQualifiedName(aNode, nameVal);
  }

  /**
   * Convert the qualified name into a QName object with namespace URI, if present, and
   * local name value.  The input nameVal string will have the following format, with
   * or without the prefix value: "prefix:localName".
   * @param aNode the element node containing the attribute value and any namespace definitions
   * @param aNameVal the String containing the formatted prefix name value
   * @return a QName object
   * @exception PRException if an error occurs resolving the namespace URI for the prefix value
   */
  private QName resolveQualifiedName(Element aNode, String aNameVal) throws PRException
  {
    if (oLog.isDebugEnabled()) oLog.debug("Attempting to resolve a namespace URI for " + aNameVal);
    String prefix = "";
    String localName = aNameVal;

    // Check for a qualified name of form 'prefix:localName'
    int idx = aNameVal.indexOf(':');
    if (idx > 0)
    {
      prefix = aNameVal.substring(0, idx);
      localName = aNameVal.substring(idx + 1);
    }

    // Resolve the namespace URI for the prefix
    String namespaceURI = XMLUtils.resolveNamespaceURI(aNode, prefix);
    if (namespaceURI == null)
    {
      // If case prefix was specified, check if XML namespace, otherwise use current namespace
      if (prefix.length() > 0)
      {
        // The xml prefix is bound by definition, so it is accepted without a declaration. Any
        // other unknown prefix fails the parse.
        if (prefix.equals("xml"))
          namespaceURI = NS_XML_1998;
        else
          throw new PRException("Schema for namespace '" + mTargetNamespace + "' contains invalid namespace prefix: " + prefix);
      }
      else
      {
        namespaceURI = mTargetNamespace;
      }
    }

    return new QName(namespaceURI, localName);
  }

  /**
   * Try to resolve a global reference to an XML Schema definition of the given
   * component type, such as "simpleType", "group", "attribute" or "element".
   * Searches cached schema nodes for a child of that type with a name value that matches the reference.
   * @param aComponentType a String defining the component type
   * @param aRefVal the reference value
   * @return an Element node object if the global reference can be resolved,
   *    and null otherwise.
   */
  private Element resolveGlobalReference(String aComponentType, QName aRefVal)
  {
    String namespace = aRefVal.namespaceURI;
    String componentName = aRefVal.localName;
    // Searches only the nodes filed under the reference's namespace and returns the first name
    // match across the included documents. A namespace that was never loaded gives null, which
    // callers turn into warnings or placeholders.
    List nodeList = (List)mSchemaMap.get(namespace);
    if (nodeList != null)
    {
      for (Iterator nodeIter = nodeList.iterator(); nodeIter.hasNext(); )
      {
        Element schemaNode = (Element)nodeIter.next();
        List childNodes = XMLUtils.getNamedChildElements(schemaNode, aComponentType);
        for (Iterator childIter = childNodes.iterator(); childIter.hasNext(); )
        {
          Element childNode = (Element)childIter.next();
          String nameVal = XMLUtils.getAttributeValue(childNode, "name");
          if (componentName.equals(nameVal))
          {
            return childNode;
          }
        }
      }
    }

    // If we get here, could not find component, return null
    return null;
  }

  /**
   * Check if a global definition with given fully-qualified name exists in the global type set.
   * If not, add it.
   * @param aTypeRef a QName object defining the type to be checked
   * @param isElement true if the reference is to an element declaration
   * @exception PRException if an error occurs
   */
  private void checkGlobalTypeSet(QName aTypeRef, boolean isElement) throws PRException
  {
    // Rebuilds the ID format used at indexing, with the namespace part only when several schema
    // namespaces exist; for example {urn:a}Address becomes "Address (complexType)" when there is a
    // single namespace.
    String namespaceURI = mSchemaMap.size() > 1? aTypeRef.namespaceURI: null;
    String typeID = createTypeIDString(namespaceURI, aTypeRef.localName, isElement);
    checkGlobalTypeSet(typeID);
  }

  /**
   * Check if a global definition with given unique ID exists in the global type set.
   * If not, add it and push its TypeDefinition onto the stack.  Throws an exception
   * if no type definition exists for the ID.
   * @param aTypeID a String containing the type ID to be checked
   * @exception PRException if an error occurs
   */
  private void checkGlobalTypeSet(String aTypeID) throws PRException
  {
    // Callers check mTypeNameToClassMap first, and that map is filled together with
    // mTypeIDToTypeDefMap, so a known class always has a definition here.
    TypeDefinition typeDef = (TypeDefinition)mTypeIDToTypeDefMap.get(aTypeID);
    if (typeDef == null)
    {
      throw new PRException("Type ID is not valid: " + aTypeID);
    }
    if (oLog.isDebugEnabled()) oLog.debug("Checking for " + aTypeID + " in global type set");
    // The set test is what makes each named type walked once: an ID already present means its
    // definition is already queued or done.
    if (mGlobalTypeSet.contains(aTypeID) == false)
    {
      mGlobalTypeSet.add(aTypeID);
      mTypeDefStack.push(typeDef);
    }
  }

  /**
   * Records an element as a source of parse and stream rules for a class. Duplicates are found
   * with QName.equals, which compares namespace and local name only.
   */
  private void addToElemMap(String className, QName elemQName)
  {
    if (oLog.isDebugEnabled()) oLog.debug("Adding element " + elemQName + " for parse and stream generation for class " + className);
    List elemList = (List)mClassToElemMap.get(className);
    if (elemList == null)
    {
      elemList = new ArrayList();
      elemList.add(elemQName);
      mClassToElemMap.put(className, elemList);
    }
    else if (elemList.contains(elemQName) == false)
    {
      elemList.add(elemQName);
    }
  }

  /**
   * Dumps all XML Schema, WSDL and process summary information to the debug channel.
   * @param aDoc a Document object containing the root of the current XML document
   */
  private void dumpDocumentContent(Document aDoc)
  {
    // Called only when debug logging is on. It serializes every loaded WSDL and schema node, so
    // the output can be large.
    StringBuffer buf = new StringBuffer();
    buf.append("Document summary:\n");

    /* Dump document locations to the buffer */
    Set docNameSet = mDocumentMap.keySet();
    if (docNameSet.size() > 0)
    {
      buf.append("\nReferenced document locations:\n");
      // TreeSet sorts the cached locations alphabetically for readability.
      for (Iterator docNameIter = new TreeSet(docNameSet).iterator(); docNameIter.hasNext(); )
      {
        buf.append((String)docNameIter.next() + "\n");
      }
    }
    buf.append("\nRoot document content:\n\n");
    buf.append(DOM2Writer.nodeToString(aDoc));

    /* Dump all WSDL documents to the buffer */
    for (Iterator namespaceIter = mWSDLDefsMap.keySet().iterator(); namespaceIter.hasNext(); )
    {
      String namespace = (String)namespaceIter.next();
      buf.append("\n\nWSDL documents for namespace '");
      buf.append(namespace);
      buf.append("':\n\n");
      List nodeList = (List)mWSDLDefsMap.get(namespace);
      for (Iterator nodeIter = nodeList.iterator(); nodeIter.hasNext(); )
      {
        buf.append(DOM2Writer.nodeToString((Element)nodeIter.next()) + "\n\n");
      }
    }

    /* Dump all XML Schema documents to the buffer */
    for (Iterator namespaceIter = mSchemaMap.keySet().iterator(); namespaceIter.hasNext(); )
    {
      String namespace = (String)namespaceIter.next();
      buf.append("\n\nXML Schema documents for namespace '");
      buf.append(namespace);
      buf.append("':\n\n");
      List nodeList = (List)mSchemaMap.get(namespace);
      for (Iterator nodeIter = nodeList.iterator(); nodeIter.hasNext(); )
      {
        buf.append(DOM2Writer.nodeToString((Element)nodeIter.next()) + "\n\n");
      }
    }
    oLog.debug(buf);
  }

  /**
   * Modify property name as required to avoid conflicts with property meta names.
   * Any name whose lower-case value starts with px, py or pz is prefixed with "p".
   * @param aPropName the locally-generated property name
   * @return either the original name if protection is not required, or an edited name otherwise
   */
  public static String appendPToPropertyName(String aPropName)
  {
    // The test ignores case, so "Pyramid" becomes "pPyramid" while "Order" is unchanged.
    String propName = aPropName.toLowerCase();
    if (propName.startsWith("px") || propName.startsWith("py") || propName.startsWith("pz"))
      return "p" + aPropName;
    else
      return aPropName;
  }

  /**
   * Return a normalized string representing the fully-qualified name of a component.
   * @param aNamespaceURI a String containing the namespace URI, or null
   * @param aLocalName a String containing the local name
   * @return a String containing the name in the format {URI}name
   */
  public static String createQNameString(String aNamespaceURI, String aLocalName)
  {
    // StringBuffer appends "null" for a null namespace, giving "{null}x". QName always passes a
    // non-null value, so its keys look like "{urn:a}x" or "{}x".
    return new StringBuffer().append('{').append(aNamespaceURI).append('}').append(aLocalName).toString();
  }

  /**
   * Gets the Stream Rule reference directive for this data type, used for
   * generating $this reference directives.
   * @param aSchemaType a String defining the XML Schema built-in type
   * @return a String containing the reference directive, or the generic directive
   *   for a String type if a non-date type is indicated
   */
  private static String getReferenceDirective(String aSchemaType)
  {
    // Date and time types get display-mode references with their formats. Every other type,
    // including an empty name, gets the normal-mode reference.
    if (aSchemaType != null)
    {
      if (aSchemaType.equals("dateTime"))
        return "<pega:reference name=\"$this\" mode=\"display\" format=\"XMLSchema_DateTime\"/>";
      else if (aSchemaType.equals("date"))
        return "<pega:reference name=\"$this\" mode=\"display\" format=\"XMLSchema_Date\"/>";
      else if (aSchemaType.equals("time"))
        return "<pega:reference name=\"$this\" mode=\"display\" format=\"XMLSchema_Time\"/>";
    }

    // Default case for String properties
    return "<pega:reference name=\"$this\" mode=\"normal\"/>";
  }

  /**
   * Get the first element node child of the given parent node, skipping a leading annotation node.
   * @param aNode the Element node containing the content element To process
   * @return a Element object, or null if no child element node found
   */
  private static Element getContentElement(Element aNode)
  {
    // Only one leading annotation is skipped. Callers rely on this to reach the first real child,
    // such as the restriction under a simpleType.
    Element contentNode = XMLUtils.getFirstChildElement(aNode);
    if (contentNode != null && contentNode.getLocalName().equals("annotation"))
      contentNode = XMLUtils.getNextSiblingElement(contentNode);
    return contentNode;
  }

  /**
   * Resolve the document location with respect to the given base PRFile, if one was provided.
   * @param aLocation the String defining the document location
   * @param aBasePath the PRFile to be used as base, or null of resolution is not required
   * @return a PRFile object constructed as a child of the given parent file
   */
  private static PRFile resolveDocumentPath(String aLocation, PRFile aBasePath)
  {
    // Without a base, the location is taken as given, relative to the process's working directory
    // for relative text.
    if (aBasePath != null) return new PRFile(aBasePath, aLocation);
    else return new PRFile(aLocation);
  }

  /**
   * Verify that a resolved document path lies within the given base directory, if one was provided.
   * @param aLocation the String defining the document location
   * @param aPath the resolved PRFile object
   * @param aBasePath the PRFile used as base, or null if no base directory applies
   * @exception PRException if the path lies outside the base directory or cannot be resolved
   */
  private static void checkDocumentPath(String aLocation, PRFile aPath, PRFile aBasePath) throws PRException
  {
    if (aBasePath == null) return;
    try
    {
      // Canonical paths remove ".." segments and resolve links. Appending the separator to the
      // base stops a sibling such as /data/xsd2 from passing as inside /data/xsd. A null base
      // skips the check.
      String basePath = new File(aBasePath.toString()).getCanonicalPath();
      String docPath = new File(aPath.toString()).getCanonicalPath();
      String prefix = basePath.endsWith(File.separator)? basePath: basePath + File.separator;
      if (docPath.startsWith(prefix) == false)
      {
        throw new PRException("Document location '" + aLocation + "' resolves outside of directory '" + aBasePath + "'");
      }
    }
    catch (IOException e)
    {
      throw new PRException("Could not resolve document location '" + aLocation + "'", e);
    }
  }

  /**
   * Resolve the document location with respect to the given base URL, if one was provided.
   * @param aLocation the String defining the document location
   * @param aBaseURL the URL to be used as base, or null of resolution is not required
   * @return a URL object constructed as a child of the given base document URL
   * @exception MalformedURLException if the URL cannot be resolved as constructed
   */
  private static URL resolveDocumentURL(String aLocation, URL aBaseURL) throws MalformedURLException
  {
    // new URL(base, location) applies standard relative resolution, e.g. base .../a/main.wsdl with
    // types.xsd gives .../a/types.xsd. An absolute location ignores the base.
    if (aBaseURL != null) return new URL(aBaseURL, aLocation);
    else return new URL(aLocation);
  }

  /**
   * Load document from the given file and return content
   * @param aFile a PRFile object containing the document location
   * @return Document object containing the document contents
   * @exception PRException if the document cannot be read or parsed
   */
  private static Document loadDocument(PRFile aFile) throws PRException
  {
    if (oLog.isInfoEnabled()) oLog.info("Attempting to load document from file '" + aFile + "'");
    Reader docReader = null;
    try
    {
      // Files are always decoded as UTF-8.
      docReader = new PRReader(aFile, "UTF8");
    }
    catch (IOException e)
    {
      throw new PRException("Could not load document from file '" + aFile + "'", e);
    }
    if (oLog.isInfoEnabled()) oLog.info("Parsing document content into a DOM object");
    return XMLParserBase.parseDocument(docReader);
  }

  /**
   * Load document from the given URL and return content.
   * @param aURL a URL object containing the document location
   * @return Document object containing the document contents
   * @exception PRException if the document cannot be read or parsed
   */
  private static Document loadDocument(URL aURL) throws PRException
  {
    if (oLog.isInfoEnabled()) oLog.info("Attempting to load document from URL '" + aURL + "'");
    Reader docReader = null;
    try
    {
      URLConnection uc = aURL.openConnection();
      uc.connect();
      InputStream is = uc.getInputStream();
      // InputStreamReader without a charset decodes with the platform's default charset.
      docReader = new InputStreamReader(is);
    }
    catch (IOException e)
    {
      throw new PRException("Could not load document from URL '" + aURL + "'", e);
    }
    if (oLog.isInfoEnabled()) oLog.info("Parsing document content into a DOM object");
    return XMLParserBase.parseDocument(docReader);
  }

  /**
   * Scan attributes of the given node for BelvaRex namespace attributes,
   * storing the results in a Map object and returning that object to the caller.
   * @param aNode the Element node to be scanned
   * @return a Map object containing zero or more attribute instances
   */
  private static Map findSchemaHints(Element aNode)
  {
    Map schemaHints = new HashMap();
    NamedNodeMap attrList = aNode.getAttributes();
    for (int i = 0, attrCount = attrList.getLength(); i < attrCount; i++)
    {
      Attr attrNode = (Attr)attrList.item(i);
      String attrNS = attrNode.getNamespaceURI();
      // Keys are local names, so the same attribute gives the same key whatever prefix is bound to
      // NS_PEGA. Attributes in other namespaces, or in none, are ignored.
      if (attrNS != null && attrNS.equals(NS_PEGA))
      {
        schemaHints.put(attrNode.getLocalName(), attrNode.getValue());
      }
    }
    return schemaHints;
  }

  /**
   * Add all hint values whose names do not start with "PEGA_" to the given Page instance.
   * @param aPage the ClipboardPage instance to be updated
   * @param aSchemaHints Map object containing attribute instances
   */
  private static void setStringProperties(ClipboardPage aPage, Map aSchemaHints)
  {
    for (Iterator keys = aSchemaHints.keySet().iterator(); keys.hasNext(); )
    {
      String key = (String)keys.next();
      // Example: an NS_PEGA attribute pyCustomField="X" is written as property pyCustomField with
      // value X on the page.
      if (key.startsWith("PEGA_")) continue;
      String val = (String)aSchemaHints.get(key);
      if (oLog.isDebugEnabled()) oLog.debug("Setting value of " + key + " to '" + val + "'");
      aPage.putString(key, (String)aSchemaHints.get(key));
    }
  }

  /**
   * Check the use attribute of an attribute declaration, or the minOccurs attribute of an
   * element declaration, to determine if the component is required.
   * @param aNode the element or attribute node to be parsed
   * @param isAttribute true if aNode is an attribute, false otherwise
   * @return true if the component is required
   */
  private static boolean checkRequired(Element aNode, boolean isAttribute)
  {
    if (isAttribute)
    {
      String use = XMLUtils.getAttributeValue(aNode, "use");
      // Attributes default to optional and elements to required: for elements, a missing minOccurs
      // or any value other than "0" counts as required.
      if (use == null) return false;
      else if (use.equals("required")) return true;
      else return false;
    }
    else
    {
      String minOccurs = XMLUtils.getAttributeValue(aNode, "minOccurs");
      if (minOccurs == null) return true;
      else if (minOccurs.equals("0")) return false;
      else return true;
    }
  }

  /**
   * Check the maxOccurs attribute of an element declaration to determine if it is repeating.
   * @param aNode the element declaration node to be parsed
   * @return true if the element is repeating
   */
  private static boolean checkRepeating(Element aNode)
  {
    String maxOccurs = XMLUtils.getAttributeValue(aNode, "maxOccurs");
    if (maxOccurs == null) return false;
    try
    {
      // "unbounded" or an integer above 1 is repeating. "1", "0" and non-numeric text are not, so
      // "5" gives true.
      if (maxOccurs.equals("unbounded") || Integer.parseInt(maxOccurs) > 1) return true;
    }
    catch (NumberFormatException e) {}
    return false;
  }

  /**
   * Check if namespace resolution is required for this element, which is determined by
   * the "form" attribute, or the "elementFormDefault" attribute of the schema element,
   * if the element has no local "form" value.
   * @param aNode an element declaration node
   * @param aNamespace a String containing the target namespace of the current document
   * @return true if namespace resolution is required, false otherwise
   */
  private static boolean elementFormIsQualified(Element aNode, String aNamespace) throws PRException
  {
    return formIsQualified(aNode, aNamespace, "element");
  }

  /**
   * Check if namespace resolution is required for this attribute, which is determined by
   * the "form" attribute, or the "attributeFormDefault" attribute of the schema element,
   * if the element has no local "form" value.
   * @param aNode an element declaration node
   * @param aNamespace a String containing the target namespace of the current document
   * @return true if namespace resolution is required, false otherwise
   */
  private static boolean attributeFormIsQualified(Element aNode, String aNamespace) throws PRException
  {
    return formIsQualified(aNode, aNamespace, "attribute");
  }

  /**
   * Check if namespace resolution is required for this element or attribute,
   * which is determined by the "form" attribute, or the "elementFormDefault"
   * or "attributeFormDefault" attribute of the nearest ancestor schema element,
   * if the element has no local "form" value.
   * @param aNode an element declaration node
   * @param aNamespace a String containing the target namespace of the current document
   * @param aComponentType a String mode "element" or "attribute" defining component to be checked
   * @return true if namespace resolution is required, false otherwise
   */
  private static boolean formIsQualified(Element aNode, String aNamespace, String aComponentType) throws PRException
  {
    // First, check if local form attribute value is present
    String formVal = XMLUtils.getAttributeValue(aNode, "form");
    // A local form attribute wins, and only qualified and unqualified are valid.
    if (formVal != null)
    {
      if (formVal.equals("qualified"))
        return true;
      else if (formVal.equals("unqualified"))
        return false;
      else
      {
        throw new PRException("Schema for namespace '" + aNamespace + "' contains invalid form attribute value '" + formVal + "' in " + aComponentType + " declaration '" + XMLUtils.getAttributeValue(aNode, "name") + "'");
      }
    }

    // Next, process the schema default qualification value
    String attrName = aComponentType + "FormDefault";
    Node n = aNode;
    // Walks up to the nearest schema element carrying the default attribute; if none is found, the
    // walk stops at the document node. For declarations in an included document, that is the
    // included document's own schema root.
    while (n != null && n.getNodeType() == Node.ELEMENT_NODE)
    {
      if (n.getLocalName().equals("schema"))
      {
        formVal = XMLUtils.getAttributeValue((Element)n, attrName);
        if (formVal != null)
        {
          if (formVal.equals("qualified"))
            return true;
          else if (formVal.equals("unqualified"))
            return false;
          else
          {
            throw new PRException("Schema for namespace '" + aNamespace + "' contains invalid " + attrName + " attribute value '" + formVal + "'");
          }
        }
      }
      n = n.getParentNode();
    }

    // If no form value found, default is to use unqualified names
    return false;
  }

  /**
   * Check the default or fixed attribute of a declaration to determine if it contains a default value.
   * @param aNode the declaration node to be parsed
   * @return a quoted string containing the default value, or "\"\"" if not present
   */
  private static String getDefaultValue(Element aNode)
  {
    // default wins over fixed. The value is wrapped in double quotes, so default="a" gives
    // "\"a\"".
    String defaultVal = XMLUtils.getAttributeValue(aNode, "default");
    if (defaultVal == null) defaultVal = XMLUtils.getAttributeValue(aNode, "fixed");
    if (defaultVal != null) return '"' + defaultVal + '"';
    else return DEFAULT_VAL;
  }

  /**
   * Re-order classes in the incoming map so that no class that extends another class is
   * listed before the parent class.
   * @param aClassMap a Map linking Rule-Obj-Class page keys and page content objects
   * @return a List containing the keys in the sequence listed above
   */
  private static List orderClassNames(Map aClassMap)
  {
    // Classes deriving from @baseclass go straight into the result. Every other class waits on a
    // stack until its parent is listed or is no longer pending.
    List resultList = new ArrayList();
    Stack derivedClasses = new Stack();
    Set classSet = aClassMap.keySet();

    /* Load stack with all derived class names */
    for (Iterator classNames = classSet.iterator(); classNames.hasNext(); )
    {
      String className = (String)classNames.next();
      ClipboardPage classPage = (ClipboardPage)aClassMap.get(className);
      String derivesFrom = classPage.getString("pyDerivesFrom");
      // A class deriving from a base class prefix is not a root here. Its parent is not in the
      // map, so the loop below adds it on its first pop.
      if (derivesFrom.equals(DEFAULT_CLASS)) resultList.add(className);
      else derivedClasses.add(0, className);
    }

    /* Pop classes off stack and load into result list.
       If parent not yet in result list and in the stack, then push onto bottom of stack and continue.
       Else add to result list and continue. */
    while (derivedClasses.size() > 0)
    {
      String className = (String)derivedClasses.pop();
      ClipboardPage classPage = (ClipboardPage)aClassMap.get(className);
      String derivesFrom = classPage.getString("pyDerivesFrom");
      // If C is popped while its parent B is still pending, C goes back to the bottom. B's parent
      // A is already listed, so B is added, and then C. A parent that is not a pending class
      // counts as satisfied.
      if (resultList.contains(derivesFrom) || derivedClasses.contains(derivesFrom) == false) resultList.add(className);
      else derivedClasses.add(0, className);
    }
    return resultList;
  }

  /**
   * Return value of String stringType field to use for given XML Schema built-in type.
   * @param aXSDType a String defining the XML Schema built-in type from which to return StringType equivalent
   * @return a String defining the StringType equivalent of the XML Schema built-in type, or the default type
   */
  private static String XSDToPropertyType(String aXSDType)
  {
    // If the type is undefined, return the default type
    if (aXSDType == null) return DEFAULT_TYPE;

    // Otherwise, map the schema type to the equivalent BelvaRex type
    String stringType = (String)gStringTypes.get(aXSDType);
    // "int" gives Integer, "long" gives Decimal, and "anyType" or an empty name gives Text.
    if (stringType != null) return stringType;

    // Return default type if we get this far
    return DEFAULT_TYPE;
  }
  
  /**
   * Return a formatted string representing the fully-qualified name of a type definition.
   * If namespaceURI value is null or empty, then no namespace value is
   * used in the key string format.  IsElement value indicates if the supplied name
   * corresponds to a element definition.
   * @param aNamespaceURI a String containing the namespace URI, or null
   * @param aTypeName a String containing the type name
   * @param isElement a Boolean value indicated if this is an element definition
   * @return a String containing the name in the format name ([elementOrType] of namespace URI)
   */
  private static String createTypeIDString(String aNamespaceURI, String aTypeName, boolean isElement)
  {
    // Examples: "Order (complexType)" and "Order (element of namespace urn:a)". An empty namespace
    // is treated like null.
    StringBuffer buf = new StringBuffer();
    buf.append(aTypeName);
    buf.append(isElement? " (element": " (complexType");
    if (aNamespaceURI != null && aNamespaceURI.length() > 0)
    {
      buf.append(" of namespace ");
      buf.append(aNamespaceURI);
    }
    buf.append(')');
    return buf.toString();
  }

  /* TypeDefinition -- internal class used for storing complex types defined in imported schema documents */
  private static class TypeDefinition
  {
    /**
     * Snapshot of the context a type needs at walk time: namespace, base class and class name are
     * restored into the current fields before traversal.
     */
    public String targetNS = null;
    public String typeName = null;
    public String baseClass = null;
    public String className = null;
    public boolean isElement = false;
    public boolean isAbstract = false;
    public Map schemaHints = null;
    /**
     * typeNode is always a complexType element, even for an element's inline type.
     * parseComplexTypeDefinition starts from its first content child.
     */
    public Element typeNode = null;
    public TypeDefinition(String aTargetNS, String aTypeName, String aBaseClass, String aClassName, boolean aIsElement, boolean aIsAbstract, Map aSchemaHints, Element aTypeNode)
    {
      targetNS = aTargetNS;
      typeName = aTypeName;
      baseClass = aBaseClass;
      className = aClassName;
      isElement = aIsElement;
      isAbstract = aIsAbstract;
      schemaHints = aSchemaHints;
      typeNode = aTypeNode;
    }
  }

  /* QName -- internal class used for holding qualified XML Schema object names. */
  private static class QName
  {
    /**
     * Mutable: traversal sets the flags on each instance. namespaceURI and localName are never
     * null, because both constructors replace null with "".
     */
    public String namespaceURI = null;
    public String localName = null;
    public boolean isGlobal = false;
    public boolean isQualified = false;
    public boolean isRequired = false;
    public boolean isRepeating = false;
    public boolean isAttribute = false;
    public boolean isSimpleContent = false;
    public QName(String aNamespaceURI, String aLocalName)
    {
      namespaceURI = (aNamespaceURI != null)? aNamespaceURI: "";
      localName = (aLocalName != null)? aLocalName: "";
    }
    public QName()
    {
      namespaceURI = "";
      localName = "";
    }
    /**
     * Equality ignores all flags and compares namespace and local name only. addToElemMap's
     * contains check relies on this.
     */
    public boolean equals(Object obj)
    {
      if (obj != null)
      {
        if (obj.getClass() == QName.class)
        {
          if (((QName)obj).namespaceURI != null && ((QName)obj).namespaceURI.equals(namespaceURI))
          {
            if (((QName)obj).localName != null && ((QName)obj).localName.equals(localName)) return true;
          }
        }
      }
      return false;
    }
    public String toString()
    {
      // The "{namespace}local" form is the key format of mTypeNameToClassMap, mElemNameToClassMap
      // and mSOAPArrayTypeMap.
      return createQNameString(namespaceURI, localName);
    }
  }

  /* StreamRule -- internal class used for storing elements of Rule-Obj-XML instances. */
  private static class StreamRule
  {
    /**
     * rulePage is the Rule-Obj-XML template, attrContent maps attribute QNames to their
     * directives, and elemContent accumulates element directives.
     */
    public ClipboardPage rulePage = null;
    public Map attrContent = null;
    public StringBuffer elemContent = null;
    public StreamRule(ClipboardPage aRulePage, Map aAttrContent, StringBuffer aElemContent)
    {
      rulePage = aRulePage;
      attrContent = aAttrContent;
      elemContent = aElemContent;
    }
    public StreamRule(ClipboardPage aRulePage)
    {
      this(aRulePage, new HashMap(), new StringBuffer());
    }
    /**
     * copy duplicates the attribute map and element text but shares rulePage, so callers copy
     * rulePage themselves before changing it, as createClassDefinitions does.
     */
    public StreamRule copy()
    {
      return new StreamRule(rulePage, new HashMap(attrContent), new StringBuffer(elemContent.toString()));
    }
  }

  /**
   * Table behind XSDToPropertyType. Keys are local names only, so any name reaching the lookup
   * matches regardless of namespace. Built-ins absent here, such as anyType or anySimpleType, fall
   * back to Text.
   */
  static
  {
    gStringTypes.put("string", "Text");
    gStringTypes.put("normalizedString", "Text");
    gStringTypes.put("base64Binary", "Text");
    gStringTypes.put("hexBinary", "Text");
    gStringTypes.put("token", "Identifier");
    gStringTypes.put("Name", "Identifier");
    gStringTypes.put("NCName", "Identifier");
    gStringTypes.put("NMTOKEN", "Identifier");
    gStringTypes.put("NMTOKENS", "Identifier");
    gStringTypes.put("IDREF", "Identifier");
    gStringTypes.put("IDREFS", "Identifier");
    gStringTypes.put("IDREFS", "Identifier");
    gStringTypes.put("ENTITY", "Identifier");
    gStringTypes.put("ENTITIES", "Identifier");
    gStringTypes.put("NOTATION", "Identifier");
    gStringTypes.put("QName", "Identifier");
    gStringTypes.put("anyURI", "Identifier");
    gStringTypes.put("duration", "Identifier");
    gStringTypes.put("gYear", "Identifier");
    gStringTypes.put("gYearMonth", "Identifier");
    gStringTypes.put("gMonth", "Identifier");
    gStringTypes.put("gMonthDay", "Identifier");
    gStringTypes.put("gDay", "Identifier");
    gStringTypes.put("int", "Integer");
    gStringTypes.put("short", "Integer");
    gStringTypes.put("byte", "Integer");
    gStringTypes.put("unsignedInt", "Integer");
    gStringTypes.put("unsignedShort", "Integer");
    gStringTypes.put("unsignedByte", "Integer");
    gStringTypes.put("integer", "Integer");
    gStringTypes.put("negativeInteger", "Integer");
    gStringTypes.put("positiveInteger", "Integer");
    gStringTypes.put("nonNegativeInteger", "Integer");
    gStringTypes.put("nonPositiveInteger", "Integer");
    gStringTypes.put("long", "Decimal");
    gStringTypes.put("unsignedLong", "Decimal");
    gStringTypes.put("decimal", "Decimal");
    gStringTypes.put("float", "Double");
    gStringTypes.put("double", "Double");
    gStringTypes.put("boolean", "TrueFalse");
    // These three names are also the ones getReferenceDirective formats specially in stream rules.
    gStringTypes.put("date", "Date");
    gStringTypes.put("dateTime", "DateTime");
    gStringTypes.put("time", "TimeOfDay");
  }
}
