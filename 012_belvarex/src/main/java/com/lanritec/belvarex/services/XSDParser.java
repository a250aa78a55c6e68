/*
 * Turns XML Schema documents into generated rule pages (class, property, model, parse and stream
 * rules) and collects them on one results list page. parseDocument finds every schema element and
 * follows include and import references. It registers named complex types and global elements with
 * anonymous complex types as TypeDefinition entries and returns their sorted type IDs.
 * generateRules then pops definitions off mTypeDefStack and walks each type's content with the
 * traverse methods, while addStringProperty and addPageProperty append to the rule pages held in
 * the mCurrent fields. All state lives on one instance, so parseDocument must run before
 * generateRules, and mDocumentIsParsed stops a second parse.
 */
package com.lanritec.belvarex.services;

import com.lanritec.apache.axis.Constants;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.parserule.XMLParserBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.pub.util.SchemaParser;
import com.lanritec.belvarex.pub.util.XMLUtils;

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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of an XML schema generator.
 */

public class XSDParser implements SchemaParser
{
  public static final String COPYRIGHT = "Copyright (c) 2002  Pegasystems Inc.";

  public static final String VERSION =
          ModuleVersion.register("$Id: XSDParser.java,v 1.87 2006/06/01 17:10:01 builder Exp $");

  //##################### GLOBAL VARIABLES ########################

  // Constants for the main namespaces we look for in XSD documents
  public static final String NS_XSD_2001 = "http://www.w3.org/2001/XMLSchema";
  /**
   * The older schema namespaces are tried in turn by findAllSchemaNodes, but only when no schema
   * element at all is found under NS_XSD_2001. loadExternalDocuments also skips imports of any of
   * these namespaces and of the XML, SOAP encoding and WSDL namespaces below, since their
   * components are never loaded into mSchemaMap.
   */
  public static final String NS_XSD_2000 = "http://www.w3.org/2000/XMLSchema";
  public static final String NS_XSD_1999 = "http://www.w3.org/1999/XMLSchema";
  public static final String NS_XML_1998 = "http://www.w3.org/XML/1998/namespace";
  /**
   * getSOAPArrayType treats a complex type as an array only when its restriction base is Array in
   * this namespace and the restriction's attribute declaration refers to arrayType in this
   * namespace.
   */
  public static final String NS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
  /**
   * The item type of a SOAP array is read from an arrayType attribute in this namespace, placed on
   * the attribute declaration inside the array restriction.
   */
  public static final String NS_WSDL = "http://schemas.xmlsoap.org/wsdl/";

  // The BelvaRex namespace containing all of our modifier attributes
  public static final String NS_PEGA = "urn:BelvaRex:schema:modifiers";

  /**
   * Upper bound for generated class names. createValidClassName truncates to it, and when a clash
   * suffix is needed on a name already at this length it drops one or two trailing characters so
   * the suffixed name still fits.
   */
  public static final int MAX_NAME_LENGTH = 56;

  // Constants for schema modifier attribute names
  private static final String PEGA_BASE_CLASS = "PEGA_BASE_CLASS";
  /**
   * Each of these names is matched as the local name of an attribute in the NS_PEGA namespace.
   * findSchemaHints gathers all such attributes of a node into a map keyed by local name, the add
   * and create methods read the keys below from that map, and setStringProperties skips every key
   * starting with PEGA_ because these have already been applied.
   */
  private static final String PEGA_CLASS_NAME = "PEGA_CLASS_NAME";
  private static final String PEGA_CLASS_LABEL = "PEGA_CLASS_LABEL";
  private static final String PEGA_PROPERTY_NAME = "PEGA_PROPERTY_NAME";
  private static final String PEGA_PROPERTY_LABEL = "PEGA_PROPERTY_LABEL";
  private static final String PEGA_PROPERTY_MODE = "PEGA_PROPERTY_MODE";
  private static final String PEGA_STRING_TYPE = "PEGA_STRING_TYPE";
  /**
   * Overrides the page class that addPageProperty would otherwise take from the referenced or
   * inline type, both in the property rule and in the parse steps.
   */
  private static final String PEGA_PAGE_CLASS = "PEGA_PAGE_CLASS";
  /**
   * Either this or PEGA_GROUP_UTILITY turns a repeating declaration into a Group mode property
   * instead of a List one; on a declaration that does not repeat both are ignored.
   */
  private static final String PEGA_GROUP_KEY = "PEGA_GROUP_KEY";
  private static final String PEGA_GROUP_UTILITY = "PEGA_GROUP_UTILITY";
  /**
   * When present, addPageProperty writes no property rule for the element and instead emits Set
   * Page Class and Create Page parse steps that build a page under this name.
   */
  private static final String PEGA_PAGE_NAME = "PEGA_PAGE_NAME";
  /**
   * Names a parse action that replaces the default actions for a declaration, for an any element
   * or for an anyAttribute; for page properties it also suppresses the Call Parse-XML step.
   */
  private static final String PEGA_PARSE_UTILITY = "PEGA_PARSE_UTILITY";

  // Constants
  private static final String DEFAULT_CLASS = "@baseclass";
  /**
   * String type used by XSDToPropertyType when the type's local name is null or has no entry in
   * gStringTypes, which includes the empty local name of the placeholder QNames built for untyped
   * or unresolved declarations.
   */
  private static final String DEFAULT_TYPE = "Text";
  /**
   * Two double quote characters, i.e. the quoted empty text written as a model default.
   * getDefaultValue returns it when neither default nor fixed is set, and
   * traverseGlobalAttributeDeclaration compares against it to tell whether the reference carried
   * its own default.
   */
  private static final String DEFAULT_VAL = "\"\"";
  /**
   * Read once from settings when the class loads, falling back to pyDefault. It stands in for an
   * empty element namespace in the Call Parse-XML step target and in the pyNamespace of generated
   * parse rule instances, so both sides use the same key.
   */
  private static final String DEFAULT_NAMESPACE_KEY =
          Settings.getSetting("services/wizards/import/namespacedefaultkey", "pyDefault");

  // Logging variables
  private static final LogHelper oLog = new LogHelper(XSDParser.class);

  // Map to store XML Schema types with their equivalent string or identifier mapping
  private static HashMap gStringTypes = new HashMap();

  /**
   * Fills the lookup table for XSDToPropertyType, keyed by the local name of a built-in XSD type
   * only, so the namespace plays no part in the lookup. long and unsignedLong map to Decimal
   * rather than Integer, float and double to Double. Any name not listed falls back to
   * DEFAULT_TYPE. getXSDTypeToStringTypeMap hands out a copy of this table.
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
      gStringTypes.put("date", "Date");
      gStringTypes.put("dateTime", "DateTime");
      gStringTypes.put("time", "TimeOfDay");
    }

  // Thread variable, needed to create Page objects
  private PRThreadImpl mThread = null;

  // Variables to store document path or URL and namespace
  private PRFile mBasePath = null;
  /**
   * Base for resolving relative schemaLocation values of the top-level documents. It is only read
   * in URL mode; parseDocument(PRFile) switches to file mode, where mBasePath is used instead.
   */
  private URL mBaseURL = null;
  /**
   * Set by findAllSchemaNodes to whichever XSD namespace first yields schema elements in the
   * top-level document.
   */
  private String mSchemaNamespace = null;
  /**
   * Namespace of the schema being scanned or of the type being generated. resolveQualifiedName
   * falls back to it for unprefixed names with no default namespace, local elements and attributes
   * take it as their namespace, and most warnings and errors quote it.
   */
  private String mTargetNamespace = null;

  // Variable to store optional base class prefix
  private String mBaseClassPrefix = null;

  // Variables to store ruleset and version name (required for page record creation)
  private String mRulesetName = null;
  /**
   * Written as pyInitialVersion on class pages but as pyRuleSetVersion on model, property, parse
   * and stream pages.
   */
  private String mRulesetVersion = null;

  // Variable to store optional generator name (used in the Stream Rule description)
  private String mGeneratorName = null;

  // Variable to store name of the optional page that will hold the results
  private String mResultsPageName = null;

  // Pointers used to track the current class definition
  private String mCurrentPageClass = null;
  /**
   * Class name prefix in force. While scanning it comes from the schema node's PEGA_BASE_CLASS or
   * mBaseClassPrefix; while generating it is restored from the TypeDefinition.
   * createValidClassName prepends it and createClassPage uses it as the initial pyDerivesFrom.
   */
  private String mCurrentBaseClass = null;
  /**
   * Class page of the type being generated. It stays null when class rules are off, which is why
   * the derivation handlers check it before overwriting pyDerivesFrom.
   */
  private ClipboardPage mCurrentClassPage = null;
  /**
   * Property names already added to the current class. initializeClassDefinition replaces it for
   * each class, so the first declaration with a given name wins and later ones in the same class
   * are dropped.
   */
  private Set mCurrentPropertyNameSet = null;
  /**
   * The same list object stored in mPropertyMap under the current class, so createPropertyPage
   * appends straight into what createClassDefinitions later reads. It is only created when
   * property rules are on.
   */
  private List mCurrentPropertyPageList = null;
  /**
   * These current pages are what the add methods append model entries, parse steps and stream
   * fragments to. Each one is also stored in its map under the class name when it is created, so
   * the pointers can move on to the next class.
   */
  private ClipboardPage mCurrentModelPage = null;
  private ClipboardPage mCurrentParseRulePage = null;
  private StreamRule mCurrentStreamRule = null;

  // Boolean flags indicating which Rule types to generate
  private boolean mGenerateClassRules = true;
  /**
   * Class, property and model rules are generated by default; parse and stream rules only when
   * switched on. The flags are read during generateRules, so they must be set before it runs.
   */
  private boolean mGeneratePropertyRules = true;
  private boolean mGenerateModelRules = true;
  private boolean mGenerateParseRules = false;
  private boolean mGenerateStreamRules = false;

  // Boolean flag indicating whether the document has already been parsed
  private boolean mDocumentIsParsed = false;

  // Boolean flag indicating whether to normalize the property name or not
  private boolean mNormalizePropertyName = true;
  
  // Boolean flag indicating if the Filesystem is used.
  private boolean mUseFileSystem = false;
  
  // Boolean flag indicating to use namespaces or not
  private boolean mUseNameSpace = false;

  // These collections are used to store maps or lists relevant to the generator process
  private Set mGlobalTypeSet = new HashSet();
  /**
   * Every class name createValidClassName has handed out, across all namespaces and documents,
   * used to detect clashes and add numeric suffixes.
   */
  private Set mClassNameSet = new HashSet();
  /**
   * Work list of type definitions waiting to be generated. generateRules pops entries until it is
   * empty, and traversal may push more: referenced named types through checkGlobalTypeSet and
   * inline anonymous types directly.
   */
  private Stack mTypeDefStack = new Stack();
  /**
   * Warnings from both parsing and generation are appended here in the order they occur;
   * getParseWarnings returns this same list.
   */
  private List mParseWarnings = new ArrayList();
  /**
   * Schema elements already scanned for types or for elements. A cached document included from two
   * places is added to a schema list twice, and these lists make the second visit a no-op.
   */
  private List mParsedTypeDefs = new ArrayList();
  private List mParsedElemDefs = new ArrayList();
  /**
   * Cache of loaded schema root elements, keyed by the file path or URL string, so a document
   * referenced more than once is read and parsed only once.
   */
  private Map mDocumentMap = new HashMap();
  /**
   * Target namespace to the list of schema root elements for it: top-level schemas, their includes
   * under the same key, and imports under the imported namespace. Its size also decides whether
   * type IDs carry a namespace.
   */
  private Map mSchemaMap = new HashMap();
  /**
   * These per-class result maps are keyed by generated class name and filled while generating.
   * createClassDefinitions reads them all to build the result list.
   */
  private Map mClassMap = new HashMap();
  private Map mPropertyMap = new HashMap();
  private Map mModelMap = new HashMap();
  private Map mParseRuleMap = new HashMap();
  private Map mStreamRuleMap = new HashMap();
  /**
   * Class name to the element QNames that map to it. Parse and stream rule instances are only
   * created for classes with an entry here, one per element or per distinct local name.
   */
  private Map mElementMap = new HashMap();
  /**
   * Keyed by createQNameString of a global complex type, e.g. {ns}Order, with the generated class
   * name as the value. Filled during scanning, so element declarations and derivation handlers can
   * look classes up before any rule pages exist.
   */
  private Map mTypeNameToClassMap = new HashMap();
  private Map mElemNameToClassMap = new HashMap();
  /**
   * Type ID, as built by createTypeIDString, to the TypeDefinition of a named complex type or of a
   * global element that declares an anonymous complex type.
   */
  private Map mTypeIDToTypeDefMap = new HashMap();
  /**
   * Element ID of a global element declared with a named complex type, to that type's ID. Such
   * elements get no class of their own and share the type's class.
   */
  private Map mElemIDToTypeIDMap = new HashMap();
  /**
   * Element ID to the element's QName, flagged global and qualified, so generateRules can register
   * top-level elements in mElementMap.
   */
  private Map mElemIDToElemQNameMap = new HashMap();
  /**
   * QName string of a complex type that restricts the SOAP encoding Array, to the QName of its
   * item type. Element declarations using such a type become repeating properties of the item
   * type.
   */
  private Map mSOAPArrayTypeMap = new HashMap();
  /**
   * Derived class name to base class name, filled by the content extension and restriction
   * handlers and followed upward by the addInherited methods.
   */
  private Map mDerivedTypeMap = new HashMap();

  //##################### STATIC NESTED CLASSES ########################

  /**
   * Class used to store type definition data for later processing
   */
  private static class TypeDefinition
  {
    /**
     * Namespace and local name of the type or element in the schema; written to the class page as
     * pyXSDNamespaceURI and pyXSDName.
     */
    public String targetNS = null;
    public String typeName = null;
    /**
     * Base class prefix in force when the definition was found; initializeClassDefinition restores
     * it as mCurrentBaseClass.
     */
    public String baseClass = null;
    /**
     * Class name already reserved through createValidClassName, so it is not recomputed when the
     * type is generated.
     */
    public String className = null;
    public boolean isAbstract = false;
    /**
     * Modifier attributes collected by findSchemaHints from the complexType or element node.
     */
    public Map schemaHints = null;
    /**
     * The complexType element whose content traverseComplexTypeDefinition walks.
     */
    public Element typeNode = null;

    /**
     * Constructor to instantiate a new instance of the class
     */
    public TypeDefinition(
            String aTargetNS,
            String aTypeName,
            String aBaseClass,
            String aClassName,
            boolean aIsAbstract,
            Map aSchemaHints,
            Element aTypeNode)
    {
      this.targetNS = aTargetNS;
      this.typeName = aTypeName;
      this.baseClass = aBaseClass;
      this.className = aClassName;
      this.isAbstract = aIsAbstract;
      this.schemaHints = aSchemaHints;
      this.typeNode = aTypeNode;
    }
  }

  /**
   * Class used to store info about a QName (namespace URI + local name)
   */
  private static class QName
  {
    public String namespaceURI = null;
    public String localName = null;
    /**
     * Set for references to and declarations of global elements and attributes;
     * traverseElementDeclaration uses it to reuse the class of a global element that declares an
     * inline complex type.
     */
    public boolean isGlobal = false;
    /**
     * When namespaces are on, decides whether stream output writes the ns prefix and namespace
     * declaration for this name.
     */
    public boolean isQualified = false;
    public boolean isRequired = false;
    /**
     * Drives the List or Group property modes, the (1) or (empty) model entries, the Find All
     * Nodes parse steps and forEach stream output.
     */
    public boolean isRepeating = false;
    /**
     * Selects attribute handling in addStringProperty: an @ source path in parse steps and a
     * fragment stored in attrContent rather than elemContent.
     */
    public boolean isAttribute = false;
    /**
     * Marks the placeholder QName for a simpleContent value, which becomes the property named
     * Value with a plain value reference in stream output.
     */
    public boolean isSimpleContent = false;

    /**
     * Constructor to instantiate a new instance of the class
     */
    public QName(String aNamespaceURI, String aLocalName)
    {
      // Null parts become empty strings, so later code calls length() and equals on the fields
      // without null checks; an empty namespace later selects DEFAULT_NAMESPACE_KEY or no prefix.
      this.namespaceURI = (aNamespaceURI != null) ? aNamespaceURI : "";
      this.localName = (aLocalName != null) ? aLocalName : "";
    }

    /**
     * Constructor to instantiate a new instance of the class
     */
    public QName()
    {
      // The empty QName stands for a missing type: its empty local name makes XSDToPropertyType
      // return Text.
      this.namespaceURI = "";
      this.localName = "";
    }

    /**
     * Method to compare one QName object with another and return boolean result
     */
    public boolean equals(Object obj)
    {
      // Only namespace and local name are compared; the flag fields are ignored, so addToElemMap
      // treats two references to the same element with different flags as one.
      if (obj == null || obj.getClass() != QName.class ||
          ((QName)obj).namespaceURI == null || !((QName)obj).namespaceURI.equals(this.namespaceURI) ||
          ((QName)obj).localName == null || !((QName)obj).localName.equals(this.localName))
        {
          return false;
        }
      else
        {
          return true;
        }
    }

    /**
     * Method to return QName as a string value
     */
    public String toString()
    {
      // Gives the {namespace}local form used as the key of mTypeNameToClassMap,
      // mElemNameToClassMap and mSOAPArrayTypeMap.
      return XSDParser.createQNameString(this.namespaceURI, this.localName);
    }
  }

  /**
   * Class used to store XML data
   */
  private static class StreamRule
  {
    /**
     * The Rule-Obj-XML page with the fixed fields; createClassDefinitions copies it once per
     * stream name.
     */
    public ClipboardPage rulePage = null;
    /**
     * Attribute QName to the fragment that writes that attribute; createStreamContent places these
     * inside the start tag, possibly renumbering their ns prefix.
     */
    public Map attrContent = null;
    /**
     * Fragments for child elements and the simple content value, written between the start and end
     * tag in traversal order.
     */
    public StringBuffer elemContent = null;

    /**
     * Constructor to instantiate a new instance of the class
     */
    public StreamRule(ClipboardPage aRulePage, Map aAttrContent, StringBuffer aElemContent)
    {
      this.rulePage = aRulePage;
      this.attrContent = aAttrContent;
      this.elemContent = aElemContent;
    }

    /**
     * Constructor to instantiate a new instance of the class
     */
    public StreamRule(ClipboardPage aRulePage)
    {
      // Starts with an empty attribute map and element buffer, ready for the add methods to append
      // to.
      this(aRulePage, new HashMap(), new StringBuffer());
    }

    /** Method that returns another copy of the Stream Rule */
    public StreamRule copy()
    {
      // Builds a new map and buffer so inherited content can be added to the copy without changing
      // the StreamRule stored in mStreamRuleMap, which other classes may read as a parent. The
      // rule page itself is shared and copied later.
      StreamRule newStream = new StreamRule(this.rulePage, new HashMap(this.attrContent),
                                            new StringBuffer(this.elemContent.toString()));
      return newStream;
    }

  }

  //##################### PUBLIC METHODS ########################

  /**
   * Class constructor
   */
  public XSDParser(PRThreadImpl aThread)
  {
    // The thread creates every clipboard page and looks up the results page; each page-creating
    // method throws a PRException when it is null.
    this.mThread = aThread;
  }

  /**
   * Method to set name normalization boolean flag
   *
   * @param value is <b>false</b> to prevent property names from being normalized
   */
  public void setNormalizePropertyName(boolean value)
  {
    mNormalizePropertyName = value;
  }

  /**
   * Method to set document URL value prior to parsing
   *
   * @param aURL points to location of the XML schema document
   */
  public void setDocumentURL(URL aURL)
  {
    // Only read in URL mode; parseDocument(PRFile) switches to file mode, where relative locations
    // resolve against the file's directory instead.
    mBaseURL = aURL;
  }

  /**
   * Method to set default base class value prior to parsing
   *
   * @param aClassName is the prefix to use to create Class names from XML type definitions
   */
  public void setBaseClassPrefix(String aClassName)
  {
    // Prepended to every generated class name unless a schema element carries its own
    // PEGA_BASE_CLASS attribute, and used as pyDerivesFrom for those classes until a derivation
    // handler overwrites it.
    mBaseClassPrefix = aClassName;
  }

  /**
   * Method to set optional ruleset name prior to analyzing
   *
   * @param aRulesetName is the ruleset name to use when creating Class, Property and other rules
   */
  public void setRulesetName(String aRulesetName)
  {
    mRulesetName = aRulesetName;
  }

  /**
   * Method to set optional ruleset version prior to analyzing
   *
   * @param aRulesetVersion is the ruleset version to use when creating Class, Property and other rules
   */
  public void setRulesetVersion(String aRulesetVersion)
  {
    mRulesetVersion = aRulesetVersion;
  }

  /**
   * Method to set optional generator name prior to analyzing
   *
   * @param aIGName is the generator name to use when creating Stream instance rules
   */
  public void setGeneratorName(String aIGName)
  {
    mGeneratorName = aIGName;
  }

  /**
   * Method to set optional result page name prior to analyzing
   *
   * @param aPageName is the result page name to use when creating the results page
   */
  public void setResultsPageName(String aPageName)
  {
    // If a page with this name already exists on the thread, createClassDefinitions appends its
    // results to that page instead of creating a new one.
    mResultsPageName = aPageName;
  }

  /**
   * Method to set the list of global types to generate rules for.
   *
   * @param aTypeList is a list of global type IDs that replaces the current global type set
   */
  public void setGlobalTypeList(List aTypeList)
  {
    // Lets a caller narrow generation to chosen IDs from the list parseDocument returned.
    // parseDocument clears and refills this set, so it must be called afterwards; IDs that parsing
    // never produced make generateRules throw.
    this.mGlobalTypeSet.clear();
    this.mGlobalTypeSet.addAll(aTypeList);
  }

  /**
   * Method to set flag that controls whether to generate Rule-Obj-Class instances or not
   */
  public void generateClassRules(boolean aValue)
  {
    this.mGenerateClassRules = aValue;
  }

  /**
   * Method to set flag that controls whether to generate Rule-Obj-Property instances or not
   */
  public void generatePropertyRules(boolean aValue)
  {
    this.mGeneratePropertyRules = aValue;
  }

  /**
   * Method to set flag that controls whether to generate Rule-Obj-Model instances or not
   */
  public void generateModelRules(boolean aValue)
  {
    this.mGenerateModelRules = aValue;
  }

  /**
   * Method to set flag that controls whether to generate Rule-Parse-XML instances or not
   */
  public void generateParseRules(boolean aValue)
  {
    this.mGenerateParseRules = aValue;
  }

  /**
   * Method to set flag that controls whether to generate Rule-Obj-XML instances or not
   */
  public void generateStreamRules(boolean aValue)
  {
    this.mGenerateStreamRules = aValue;
  }
  
  /** Method to set whether generated stream rules use namespace prefixes
   * for qualified elements and attributes.
   */
  public void setNameSpaceBoolean(boolean aValue) 
  {
    // When true, qualified elements and attributes get an ns prefix and matching xmlns
    // declarations in stream content; when false all stream output is unprefixed.
    this.mUseNameSpace = aValue;
  }

  /**
   * Method to return any parse warnings generated during parsing or rule creation
   */
  public List getParseWarnings()
  {
    // Returns the live list, not a copy; it keeps growing through parsing and rule generation.
    return this.mParseWarnings;
  }

  /**
   * Method to return map of parsed XML Schema type data to property string type data
   */
  public Map getXSDTypeToStringTypeMap()
  {
    Map newMap = new HashMap();
    // A copy of the static table is returned so callers cannot change the mapping shared by all
    // instances.
    newMap.putAll(this.gStringTypes);
    return newMap;
  }


  /**
   * Method to return map of parsed XML Schema type data to array type data
   */
  public Map getTypeNameToArrayTypeMap()
  {
    Map newMap = new HashMap();
    // Converts each internal QName to a javax.xml.namespace.QName, keyed by the {namespace}local
    // string of the array type, so callers need not know the private QName class.
    Iterator iter = this.mSOAPArrayTypeMap.keySet().iterator();
    while(iter.hasNext())
    {
        String key = (String)iter.next();
        QName typeQName = (QName)this.mSOAPArrayTypeMap.get(key);
        javax.xml.namespace.QName newQName = new javax.xml.namespace.QName(typeQName.namespaceURI, typeQName.localName);
        newMap.put(key, newQName);
    }
    return newMap;
  }

  /**
   * Method to return map of parsed XML Schema type data to Pega class names
   */
  public Map getTypeNameToClassMap()
  {
    Map newMap = new HashMap();
    newMap.putAll(this.mTypeNameToClassMap);
    return newMap;
  }

  /**
   * Method to return map of parsed XML Schema element declarations to Pega class names
   */
  public Map getElemNameToClassMap()
  {
    Map newMap = new HashMap();
    newMap.putAll(this.mElemNameToClassMap);
    return newMap;
  }

  /**
   * Method to return map of parsed XML Schema type data and element declarations to Pega class names
   */
  public Map getQNameToGeneratedClassMapping()
  {
    // Element entries are put last, so when an element and a type share the same QName string the
    // element's class wins.
    HashMap newMap = new HashMap();
    newMap.putAll(this.mTypeNameToClassMap);
    newMap.putAll(this.mElemNameToClassMap);
    return newMap;
  }

  /**
   * Method to parse and generate rules for XML Schema data.
   * This is meant to be a wrapper method that will parse a string document
   * and then automatically call the rule generation method.
   *
   * If the document has already been parsed, this will call
   * the rule generation method directly
   *
   * @param aSource is String containing XSD data
   * @return one or more rules based on internal configuration
   * @exception PRException if document cannot be parsed
   */
  public ClipboardPage parse(String aSource)
    throws PRException
  {
    // Wraps the text in a reader; the reader overload decides whether it is parsed at all.
    return this.parse(new StringReader(aSource));
  }

  /**
   * Method to parse and generate rules for XML Schema data.
   * This is meant to be a wrapper method that will parse a text document
   * from a Reader object and then automatically call the rule generation method.
   *
   * If the document has already been parsed, this will call
   * the rule generation method directly
   *
   * @param aReader is Reader object containing XSD data
   * @return one or more rules based on internal configuration
   * @exception PRException if document cannot be parsed
   */
  public ClipboardPage parse(Reader aReader)
    throws PRException
  {
    // When the document is already parsed the reader is not read and a null document is passed on,
    // which parse(Document) ignores.
    Document doc = null;
    if (!this.mDocumentIsParsed)
      doc = XMLParserBase.parseDocument(aReader);
    return this.parse(doc);
  }

  /**
   * Method to parse and generate rules for a XSD Document instance. This is
   * meant to be a wrapper method that will call the document parsing method
   * if the document has not already been parsed and then call the rule generation method.
   *
   * If the document has already been parsed, this will call
   * the rule generation method directly
   *
   * @param aDoc is Document instance containing XSD data
   * @return one or more rules based on internal configuration
   * @exception PRException if document cannot be parsed
   */
  public ClipboardPage parse(Document aDoc)
    throws PRException
  {
    // Only the first call parses; every call runs generateRules over whatever state has been built
    // up so far.
    if (!this.mDocumentIsParsed)
      this.parseDocument(aDoc);
    return this.generateRules();
  }

  /**
   * Method to parse a XML Schema document and return a sorted list
   * of IDs of the found global complex type definitions and
   * element declarations, including those of included or
   * imported documents.
   *
   * The 'generateRules' method can be called afterwards to create
   * rules from the parsed type data.
   *
   * @param aFile points to the XML Schema file
   * @return list of parsed type IDs
   * @exception PRException if file cannot be parsed
   */
  public List parseDocument(PRFile aFile)
    throws PRException
  {
    // Switches to file mode: includes and imports are then resolved as paths relative to this
    // file's directory rather than as URLs.
    this.mBasePath = aFile.getParentFile();
    this.mUseFileSystem = true;

    try
      {
        // The file is read as UTF8. PRExceptions from parsing pass through unchanged, while an
        // IOException from opening the file is wrapped in a PRException.
        return this.parseDocument(new PRReader(aFile, "UTF8"));
      }
    catch (PRException e)
      {
        throw e;
      }
    catch (IOException e)
      {
        throw new PRException(e);
      }
  }

  /**
   * Method to parse a XML Schema document and return a sorted list
   * of IDs of the found global complex type definitions and
   * element declarations, including those of included or
   * imported documents.
   *
   * The 'generateRules' method can be called afterwards to create
   * rules from the parsed type data.
   *
   * @param aSource is String containing XSD data
   * @return list of parsed type IDs
   * @exception PRException if document cannot be parsed
   */
  public List parseDocument(String aSource)
    throws PRException
  {
    return this.parseDocument(new StringReader(aSource));
  }

  /**
   * Method to parse a XML Schema document and return a sorted list
   * of IDs of the found global complex type definitions and
   * element declarations, including those of included or
   * imported documents.
   *
   * The 'generateRules' method can be called afterwards to create
   * rules from the parsed type data.
   *
   * @param aReader is Reader object containing XSD data
   * @return list of parsed type IDs
   * @exception PRException if document cannot be parsed
   */
  public List parseDocument(Reader aReader)
    throws PRException
  {
    // The DOM is built by XMLParserBase and handed to the Document overload, which does all the
    // scanning.
    Document doc = XMLParserBase.parseDocument(aReader);
    return this.parseDocument(doc);
  }

  /**
   * Method to parse a XML Schema document instance and return a sorted list
   * of IDs of the found global complex type definitions and
   * element declarations, including those of included or
   * imported documents.
   *
   * The 'generateRules' method can be called afterwards to create
   * rules from the parsed type data.
   *
   * @param aDoc is Document instance containing XSD data
   * @return list of parsed type IDs
   * @exception PRException if document cannot be parsed
   */
  public List parseDocument(Document aDoc)
    throws PRException
  {
    if (oLog.isInfoEnabled())
      oLog.info("Parsing document for XML Schema definitions...");

    // Step 1: find all schema tags from the parsed document, loading external
    // documents as required. When documents are loaded, the 'include'
    // and 'import' statements are parsed and check to see if they need
    // to be loaded as well.
    this.findAllSchemaNodes(aDoc);

    // Step 2: Loop through each namespace and look for complex type definitions.
    Iterator namespaceIter = this.mSchemaMap.keySet().iterator();
    while(namespaceIter.hasNext())
      {
        // mTargetNamespace is set to each namespace key before its schemas are scanned, so names
        // registered and errors raised during the scan use that namespace.
        this.mTargetNamespace = (String)namespaceIter.next();
        List nodeList = (List)this.mSchemaMap.get(this.mTargetNamespace);
        Iterator nodeIter = nodeList.iterator();
        while(nodeIter.hasNext())
          {
            Element schemaNode = (Element)nodeIter.next();
            this.findComplexTypeDefinitions(schemaNode);
          }
      }

    // Step 3: Loop through each namespace and look for element declarations
    namespaceIter = this.mSchemaMap.keySet().iterator();
    // Elements are scanned only after the types of every namespace are registered, because
    // initializeGlobalElementDeclaration looks its type attribute up in mTypeNameToClassMap;
    // scanning both in one pass would leave elements whose type sits in a later namespace without
    // a class.
    while(namespaceIter.hasNext())
      {
        this.mTargetNamespace = (String)namespaceIter.next();
        List nodeList = (List)this.mSchemaMap.get(this.mTargetNamespace);
        Iterator nodeIter = nodeList.iterator();
        while(nodeIter.hasNext())
          {
            Element schemaNode = (Element)nodeIter.next();
            this.findComplexElementDeclarations(schemaNode);
          }
      }

    // Step 4: create the definite list of known global type names from
    // any parsed complex types or element declarations
    this.mGlobalTypeSet.clear();
    // Replaces any set given earlier, so every discovered ID becomes the default selection. SOAP
    // array types and elements whose type is not a known complex type never enter either map, so
    // they are not in the list.
    this.mGlobalTypeSet.addAll(this.mTypeIDToTypeDefMap.keySet());
    this.mGlobalTypeSet.addAll(this.mElemIDToTypeIDMap.keySet());

    // Step 5: return the list of global type names
    List typeList = new ArrayList(this.mGlobalTypeSet);
    // IDs sort as plain strings, e.g. Address (complexType) comes before Order (element).
    Collections.sort(typeList);
    this.mDocumentIsParsed = true;
    return typeList;
  }

  /**
   * Method to generate rules for the previously parsed XML Schema data,
   * for all types in the global type set.
   *
   * @return one or more rules based on internal configuration
   * @exception PRException if the rules cannot be generated
   */
  public ClipboardPage generateRules()
    throws PRException
  {
    // Step 1: make sure the global types to be processed are included in the
    // type definition stack
    Iterator iter = new ArrayList(this.mGlobalTypeSet).iterator();
    // Iterates over a copy of the set because checkGlobalTypeSet adds to mGlobalTypeSet while this
    // loop runs.
    while(iter.hasNext())
      {
        String typeID = (String)iter.next();

        // Add the element name and Pega class to the element map
        // so it can be used for parse rules and stream rules when
        // complexTypes are parsed
        QName qName = (QName)this.mElemIDToElemQNameMap.get(typeID);
        // Top-level elements are registered in mElementMap here, since addPageProperty only
        // registers elements it meets inside other types; without this a selected root element
        // would get no parse or stream rule.
        if (qName != null)
          {
            String className = (String)this.mElemNameToClassMap.get(qName.toString());
            this.addToElemMap(className, qName);
          }

        // An ID maps either to its own TypeDefinition, which is pushed, or, for an element that
        // uses a named type, to that type's ID. checkGlobalTypeSet pushes that type unless it is
        // already in the set, in which case its own entry in this loop pushes it, so it is never
        // pushed twice.
        TypeDefinition typeDef = (TypeDefinition)this.mTypeIDToTypeDefMap.get(typeID);
        if (typeDef != null)
          mTypeDefStack.push(typeDef);
        else
          {
            String referencedTypeID = (String)this.mElemIDToTypeIDMap.get(typeID);
            if (referencedTypeID == null)
              throw new PRException("Type ID is not valid: " + typeID);
            else
              this.checkGlobalTypeSet(referencedTypeID);
          }
      }

    // Loop through the complex type definition stack and generate rules for each type
    while(!this.mTypeDefStack.empty())
      {
        // Generating one type can push others, so the loop runs until no work is left; the most
        // recently pushed definition is generated first.
        TypeDefinition typeDef = (TypeDefinition)this.mTypeDefStack.pop();
        this.parseComplexTypeDefinition(typeDef);
      }

    // Generate the resulting definitions and return them
    if (oLog.isInfoEnabled())
      oLog.info("Generating class definitions for all declared types...");
    // All class-level pages are only assembled into the result after every type has been
    // traversed, because derivation handlers may still change pyDerivesFrom and mDerivedTypeMap
    // until then.
    ClipboardPage resultPage = createClassDefinitions();
    if (oLog.isInfoEnabled())
      oLog.info("Finished class generation");
    return resultPage;
  }


  //##################### PRIVATE METHODS ########################

  /**
   * Method to iterate through a Document instance and pull out
   * all schema tags, and then loop through them all when we load
   * external documents
   */
  private void findAllSchemaNodes(Document aDoc)
    throws PRException
  {
    // Determine the schema namespace
    this.mSchemaNamespace = NS_XSD_2001;
    // getElementsByTagNameNS searches all descendants, so schema elements nested anywhere in the
    // document are found, not just a schema root.
    NodeList schemaNodes = aDoc.getElementsByTagNameNS(this.mSchemaNamespace, "schema");
    if (schemaNodes.getLength() == 0)
      {
        this.mSchemaNamespace = NS_XSD_2000;
        schemaNodes = aDoc.getElementsByTagNameNS(this.mSchemaNamespace, "schema");
      }
    if (schemaNodes.getLength() == 0)
      {
        this.mSchemaNamespace = NS_XSD_1999;
        schemaNodes = aDoc.getElementsByTagNameNS(this.mSchemaNamespace, "schema");
      }

    // Loop through schema nodes, and load any external documents included or imported by each node
    int schemaNodeCount = schemaNodes.getLength();
    for (int i=0; i<schemaNodeCount; i++)
      {
        Element schemaNode = (Element)schemaNodes.item(i);
        // getAttribute returns an empty string when targetNamespace is absent, so schemas without
        // a target namespace share the empty key.
        String targetNamespace = schemaNode.getAttribute("targetNamespace");

        List schemaList = (List)this.mSchemaMap.get(targetNamespace);
        if (schemaList == null)
          {
            schemaList = new ArrayList();
            this.mSchemaMap.put(targetNamespace, schemaList);
          }
        // Several schema elements with the same target namespace accumulate in one list and are
        // later scanned together.
        schemaList.add(schemaNode);

        // This will recursively load all external documents and into the schema map
        this.loadExternalDocuments(targetNamespace, schemaNode, this.mBaseURL);
      }
  }

  /**
   * Method to load any external documents included or imported by a schema node
   */
  private void loadExternalDocuments(String aNamespace, Element aSchemaNode, URL aBaseURL)
    throws PRException
  {
    // Check for included documents with this namespace.
    // These documents can be loaded into this same namespace.
    List includeNodes = XMLUtils.getNamedChildElements(aSchemaNode, "include");
    // Included documents join aNamespace's list; each include's own includes and imports are
    // followed recursively before the next include of this schema is handled.
    Iterator includeIter = includeNodes.iterator();
    while(includeIter.hasNext())
      {
        Element includeNode = (Element)includeIter.next();
        String schemaLocation = XMLUtils.getAttributeValue(includeNode, "schemaLocation");
        // A missing schemaLocation is an error for include but only a warning for import, since an
        // import may name a namespace that is available in another way.
        if (schemaLocation == null)
          throw new PRException("Schema for namespace '" + aNamespace +
                                "' contains an include statement with no " +
                                "schemaLocation attribute");

        Element schemaNode = null;
        URL docURL = null;
        
        // If the Filesystem is used we want to use a File, else we used URLs 
        if (this.mUseFileSystem)
          {
            // In file mode docURL stays null and is later passed down as the base URL, which file
            // mode never reads.
            PRFile docPath = resolveDocumentPath(schemaLocation, this.mBasePath);
            schemaNode = this.loadSchemaDocument(docPath);
          }
        else
          {
            try
              {
                // The location is resolved against the including document's URL, so nested
                // relative references follow the document that contains them.
                docURL = resolveDocumentURL(schemaLocation, aBaseURL);
              }
            catch (MalformedURLException e)
              {
                throw new PRException("Schema for namespace '" + aNamespace + "'" +
                                      " contains an include statement with schemaLocation value '" +
                                      schemaLocation + "' that can't be resolved" +
                                      " using base URL '" + aBaseURL + "'");
              }
            schemaNode = this.loadSchemaDocument(docURL);
          }
        if (schemaNode == null)
          continue;

        // Pull the included type definitions and place them in the master schema map,
        // using the current namespace as their key
        if (oLog.isDebugEnabled())
          oLog.debug("Adding type definitions from document '" + schemaLocation +
                     "' to namespace URI '" + aNamespace + "'");
        // The list already exists because aNamespace was registered before this method was called
        // for it, either by findAllSchemaNodes or by the import branch below.
        List schemaList = (List)this.mSchemaMap.get(aNamespace);
        schemaList.add(schemaNode);

        // Use the new schema base URL to look for 'include' or 'import' statements
        PRFile basePath = this.mBasePath;
        // mBasePath is moved to the included file's directory for the recursive call and restored
        // afterwards. For example, an include of sub/x.xsd from directory a makes includes inside
        // x.xsd resolve against a/sub, while later includes of the current file still resolve
        // against a.
        if (this.mUseFileSystem)
          this.mBasePath = resolveDocumentPath(schemaLocation, basePath).getParentFile();
        this.loadExternalDocuments(aNamespace, schemaNode, docURL);
        this.mBasePath = basePath;
      }

    // Check for imported documents with a namespace value which
    // does not match this document's target namespace.
    // These documents have to be loaded into the appropriate
    // namespace.
    List importNodes = XMLUtils.getNamedChildElements(aSchemaNode, "import");
    Iterator importIter = importNodes.iterator();
    while(importIter.hasNext())
      {
        Element importNode = (Element)importIter.next();
        // getAttribute yields an empty string when the import has no namespace attribute; that
        // string is then used as the namespace key.
        String namespace = importNode.getAttribute("namespace");

        // If we've already processed this namespace, skip it
        if (this.mSchemaMap.containsKey(namespace))
          continue;

        // These are some common namespace URI's to avoid whenever possible
        if (namespace.equals(NS_XSD_2001) ||
            namespace.equals(NS_XSD_2000) ||
            namespace.equals(NS_XSD_1999) ||
            namespace.equals(NS_XML_1998) ||
            namespace.equals(NS_SOAP_ENC) ||
            namespace.equals(NS_WSDL))
          continue;

        // Make sure we have a schema location to work with
        String schemaLocation = XMLUtils.getAttributeValue(importNode, "schemaLocation");
        // Without a location there is nothing to load; the import is reported and skipped, and
        // references into that namespace later come out as unresolved placeholders.
        if (schemaLocation == null)
          {
            String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                         " contains an import statement with no " +
                         "schemaLocation attribute";
            oLog.warn(msg);
            this.mParseWarnings.add(msg);
            continue;
          }

        URL docURL = null;
        Element schemaNode = null;
        
        // If the Filesystem is used we want to use a File, else we used URLs 
        if (this.mUseFileSystem)
          {
            PRFile docPath = resolveDocumentPath(schemaLocation, this.mBasePath);
            schemaNode = this.loadSchemaDocument(docPath);
          }
        else
          {
            try
              {
                docURL = resolveDocumentURL(schemaLocation, aBaseURL);
              }
            catch (MalformedURLException e)
              {
                throw new PRException("Schema for namespace '" + aNamespace + "'" +
                                      " contains an import statement with schemaLocation value '" +
                                      schemaLocation + "' that can't be resolved" +
                                      " using base URL '" + aBaseURL + "'");
              }
            schemaNode = this.loadSchemaDocument(docURL);
          }
        
        if (schemaNode == null)
          continue;

        // Pull the imported type definitions and place them in the master schema map,
        // using the import namespace as their key
        if (oLog.isDebugEnabled())
          oLog.debug("Adding type definitions from document '" + schemaLocation
                     + "' to namespace URI '" + namespace + "'");
        // The imported namespace is registered before recursing, so the containsKey check above
        // stops documents further down from loading it again.
        List schemaList = new ArrayList();
        this.mSchemaMap.put(namespace, schemaList);
        schemaList.add(schemaNode);

        // Use the new schema base URL to look for 'include' or 'import' statements
        this.loadExternalDocuments(namespace, schemaNode, docURL);
      }
  }

  /**
   * Private method that loads an external XSD reference based on a given file
   * and validates it. Loaded schema nodes are cached by their file path.
   *
   * @param aFile points to the path of the referenced document
   * @return the schema node of the XSD document
   */
  private Element loadSchemaDocument(PRFile aFile)
    throws PRException
  {
    // Cached by the file's string form, so the same path reached twice returns the same Element;
    // the mParsed lists make the repeated list entries harmless.
    if (this.mDocumentMap.containsKey(aFile.toString()))
      return (Element)this.mDocumentMap.get(aFile.toString());

    if (oLog.isInfoEnabled())
      oLog.info("Attempting to load document from file '" + aFile + "'");

    Reader docReader = null;
    try
      {
        // Nested files are read as UTF8, like the top-level file in file mode.
        docReader = new PRReader(aFile, "UTF8");
      }
    catch (IOException e)
      {
        throw new PRException("Could not load document from file '" + aFile +
                              "'", e);
      }

    if (oLog.isInfoEnabled())
      oLog.info("Parsing schema document content");
    Document doc = XMLParserBase.parseDocument(docReader);
    Element schemaNode = doc.getDocumentElement();
    // Only the local name of the root element is checked, so a root named schema is accepted
    // whatever its namespace.
    if (!schemaNode.getLocalName().equals("schema"))
      throw new PRException("Imported document '" + aFile +
                            "' does not contain XML schema");
    this.mDocumentMap.put(aFile.toString(), schemaNode);
    return schemaNode;
  }

  /**
   * Private method that loads an external XSD reference based on a given url and
   * validates it. Loaded schema nodes are cached by their URL.
   *
   * @param aURL points to the location of the referenced document
   * @return the schema node of the XSD document
   */
  private Element loadSchemaDocument(URL aURL)
    throws PRException
  {
    // Same caching and root check as the file version, keyed by the URL string.
    if (this.mDocumentMap.containsKey(aURL.toString()))
      return (Element)this.mDocumentMap.get(aURL.toString());

    if (oLog.isInfoEnabled())
      oLog.info("Attempting to load document from URL '" + aURL + "'");

    Reader docReader = null;
    try
      {
        URLConnection uc = aURL.openConnection();
        uc.connect();
        InputStream is = uc.getInputStream();
            // InputStreamReader without a charset uses the platform default encoding, unlike the
            // file version, which reads UTF8.
            docReader = new InputStreamReader(is);
      }
    catch (IOException e)
      {
        throw new PRException("Could not load document from URL '" + aURL +
                              "'", e);
      }

    if (oLog.isInfoEnabled())
      oLog.info("Parsing schema document content");
    Document doc = XMLParserBase.parseDocument(docReader);
    Element schemaNode = doc.getDocumentElement();
    if (!schemaNode.getLocalName().equals("schema"))
      throw new PRException("Imported document '" + aURL +
                            "' does not contain XML schema");
    this.mDocumentMap.put(aURL.toString(), schemaNode);
    return schemaNode;
  }

  /**
   * Private method that looks through a schema element for global
   * complex type definitions
   */
  private void findComplexTypeDefinitions(Element aNode)
    throws PRException
  {
    // Check to make sure we didn't parse this node before
    // the logic below can force us to process this multiple times
    if (this.mParsedTypeDefs.contains(aNode))
      return;

    // Make sure we extract any modifier information from this node first
    // and override any inherited base class prefix
    String baseClassPrefix = XMLUtils.getAttributeValue(aNode, NS_PEGA, PEGA_BASE_CLASS);
    // The prefix is recomputed for every schema element: its own PEGA_BASE_CLASS attribute wins,
    // then the configured prefix, else none. initializeComplexTypeDefinition reads it through
    // mCurrentBaseClass, so it must be set before the loop.
    if (baseClassPrefix != null)
      this.mCurrentBaseClass = baseClassPrefix;
    else if (this.mBaseClassPrefix != null)
      this.mCurrentBaseClass = this.mBaseClassPrefix;
    else
      this.mCurrentBaseClass = null;

    // Only direct complexType children are taken, i.e. global types; anonymous ones nested in
    // elements are found later, during traversal or element scanning.
    List typeNodes = XMLUtils.getNamedChildElements(aNode, "complexType");
    Iterator typeIter = typeNodes.iterator();
    while(typeIter.hasNext())
      {
        this.initializeComplexTypeDefinition((Element)typeIter.next());
      }
    // The schema element is marked only after all its types are registered.
    this.mParsedTypeDefs.add(aNode);
  }

  /**
   * Private method that looks through a schema element for global
   * element declarations
   */
  private void findComplexElementDeclarations(Element aNode)
    throws PRException
   {
    // Check to make sure we didn't parse this node before
    // the logic below can force us to process this multiple times
    if (this.mParsedElemDefs.contains(aNode))
      return;

    // Make sure we extract any modifier information from this node first
    // and override any inherited base class prefix
    String baseClassPrefix = XMLUtils.getAttributeValue(aNode, NS_PEGA, PEGA_BASE_CLASS);
    // Same prefix rule as for type scanning; it must be repeated because the type scan of other
    // schemas has changed mCurrentBaseClass since.
    if (baseClassPrefix != null)
      this.mCurrentBaseClass = baseClassPrefix;
    else if (this.mBaseClassPrefix != null)
      this.mCurrentBaseClass = this.mBaseClassPrefix;
    else
      this.mCurrentBaseClass = null;

    // Only direct element children, i.e. global element declarations.
    List elemNodes = XMLUtils.getNamedChildElements(aNode, "element");
    Iterator elemIter = elemNodes.iterator();
    while(elemIter.hasNext())
      {
        this.initializeGlobalElementDeclaration((Element)elemIter.next());
      }
    this.mParsedElemDefs.add(aNode);
  }

  /**
   * Private method that initializes a global XSD type declaration
   */
  private void initializeComplexTypeDefinition(Element aNode)
    throws PRException
  {
    // Make sure we have a name for the type definition
    String typeName = XMLUtils.getAttributeValue(aNode, "name");
    // A global type must be named because the name is its lookup key; an unnamed one aborts the
    // whole parse.
    if (typeName == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains an un-named global type definition");
    if (oLog.isDebugEnabled())
      oLog.debug("Found global complex type definition: " + typeName);

    boolean isAbstract = false;
    String abstractVal = XMLUtils.getAttributeValue(aNode, "abstract");
    // Only the exact value true marks the type abstract, which later makes createClassPage write
    // an Abstract class type.
    if (abstractVal != null && abstractVal.equals("true"))
      isAbstract = true;

    // First check to see if this complex type references a SOAP Array
    // If true, then add to special list which will be used later if we
    // come across an element declaration that is using one of these
    // complex type as a reference
    QName arrayTypeRef = this.getSOAPArrayType(aNode);
    // SOAP array types get no class or ID: only their item type is recorded, and elements using
    // them later become repeating properties of the item type.
    if (arrayTypeRef != null)
      {
        QName typeRef = new QName(this.mTargetNamespace, typeName);
        this.mSOAPArrayTypeMap.put(typeRef.toString(), arrayTypeRef);
      }
    else
      {
        // Find any schema modifiers embedded in this node
        Map schemaHints = findSchemaHints(aNode);

        // Create a valid class name for the new object by normalizing
        // the type name, respecting any modifiers found, and
        // making sure name conflicts are handled.  Then map the
        // XSD type definition to the new class so we don't create
        // more than one
        String altName = (String)schemaHints.get(PEGA_CLASS_NAME);
        // The class name is reserved now, during scanning, so element declarations and references
        // can find it before any rule page exists.
        String className = createValidClassName(typeName, altName);
        TypeDefinition typeDef = new TypeDefinition(
                mTargetNamespace,
                typeName,
                mCurrentBaseClass,
                className,
                isAbstract,
                schemaHints,
                aNode);
        // The namespace goes into the ID only when more than one namespace is loaded, e.g. Order
        // (complexType) with one namespace. checkGlobalTypeSet builds IDs the same way, and the
        // two must stay in step for lookups to succeed.
        String namespaceURI = (this.mSchemaMap.size() > 1) ? this.mTargetNamespace : null;
        String typeID = createTypeIDString(namespaceURI, typeName, false);
        this.mTypeIDToTypeDefMap.put(typeID, typeDef);
        String typeQName = createQNameString(this.mTargetNamespace, typeName);
        // The class map always uses the namespace-qualified string, unlike the ID, so types of
        // equal name in different namespaces never collide here.
        this.mTypeNameToClassMap.put(typeQName, className);
      }
  }

  /**
   * Private method that initializes a global XSD element declaration that
   * is either pointing to a global complex type or is declaring a global
   * anonymous complex type
   */
  private void initializeGlobalElementDeclaration(Element aNode)
    throws PRException
  {
    // Make sure we have a name for the element declaration
    String elemName = XMLUtils.getAttributeValue(aNode, "name");
    // A global element must be named; an unnamed one aborts the parse.
    if (elemName == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains an un-named global element declaration");
    if (oLog.isDebugEnabled())
      oLog.debug("Found global element declaration: " + elemName);

    // IDs follow the same namespace rule as for types, with the element suffix keeping an element
    // and a type of the same name apart.
    String namespaceURI = (this.mSchemaMap.size() > 1) ? this.mTargetNamespace : null;
    String elemID = createTypeIDString(namespaceURI, elemName, true);

    // The name to class mapping we add for the element
    // declaration (if any) is only for later processing
    // of referenced elements. It is not used to generate
    // a stream rule or a parse rule since that happens
    // during the traversal of all referenced global elements.
    // For this reason, addToElemMap is not called below; elements
    // will be added to the elem map if and when they are
    // actually needed to generate code.
    String className = null;

    // First check to see if the global element declaration references a global
    // complex type. If so, then we'll want to create only a single class to
    // represent the element and type
    QName typeRef = this.getAttributeValueAsQName(aNode, "type");
    // With a type attribute, the element shares the type's class and only the ID link is stored. A
    // type that is not a known complex type, such as a built-in, simple or SOAP array type, leaves
    // className null and the element gets no entry at all.
    if (typeRef != null)
      {
        className = (String)this.mTypeNameToClassMap.get(typeRef.toString());
        if (className != null)
          {
            // The referenced type's own namespace is used for its ID, since it may differ from the
            // element's.
            String typeNamespaceURI = (this.mSchemaMap.size() > 1) ? typeRef.namespaceURI : null;
            String typeID = createTypeIDString(typeNamespaceURI, typeRef.localName, false);
            this.mElemIDToTypeIDMap.put(elemID, typeID);
          }
      }
    else
      {
        // If no global complex type was referenced, check to see if the global element
        // declaration declares an anonymous complex type that is not a SOAP Array.
        Element typeNode = getContentElement(aNode);
        // The second if governs the block, so an anonymous complexType that is a SOAP array, or
        // any other content, leaves className null.
        if (typeNode != null && typeNode.getLocalName().equals("complexType"))
            if (this.getSOAPArrayType(typeNode) == null)
          {
            boolean isAbstract = false;
            // The abstract flag is read from the element declaration itself here.
            String abstractVal = XMLUtils.getAttributeValue(aNode, "abstract");
            if (abstractVal != null && abstractVal.equals("true"))
              isAbstract = true;

            // Find any schema modifiers embedded in this node
            Map schemaHints = findSchemaHints(aNode);

            // Create a valid class name for the new object by normalizing
            // the type name, respecting any modifiers found, and
            // making sure name conflicts are handled and then map the
            // XSD definition to the new class so we don't create
            // more than one
            String altName = (String)schemaHints.get(PEGA_CLASS_NAME);
            // The element name, normalized and prefixed, becomes the class name for its anonymous
            // type unless a PEGA_CLASS_NAME hint gives one.
            className = createValidClassName(elemName, altName);
            TypeDefinition typeDef = new TypeDefinition(
                    this.mTargetNamespace,
                    elemName,
                    this.mCurrentBaseClass,
                    className,
                    isAbstract,
                    schemaHints,
                    typeNode);
            // Stored under the element ID, so selecting the element ID alone makes generateRules
            // generate this anonymous type.
            this.mTypeIDToTypeDefMap.put(elemID, typeDef);
          }
      }

    if (className != null)
      {
        // Global elements are always written qualified, so stream output prefixes them whenever
        // namespaces are on and the element has a namespace.
        QName elemQName = new QName(this.mTargetNamespace, elemName);
        elemQName.isGlobal = true;
        // Global element declarations are always qualified
        elemQName.isQualified = true;
        // Both kinds of class-bearing global elements end up here, which is what
        // traverseElementDeclaration relies on to find the class of a referenced global element
        // with inline type.
        this.mElemNameToClassMap.put(elemQName.toString(), className);

        // Map the element ID to the element QName for use if the element
        // is declared to belong to a parent container
        this.mElemIDToElemQNameMap.put(elemID, elemQName);
      }
  }

  /**
   * Private method that parses either global XSD type declarations
   * or anonymous XSD type declarations embedded in element declarations
   */
  private void parseComplexTypeDefinition(TypeDefinition aTypeDef)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Building rule data for class " + aTypeDef.className);

    // Must run before traversal: it switches the mCurrent fields to this type and creates the
    // pages the add methods write into.
    this.initializeClassDefinition(aTypeDef, aTypeDef.schemaHints);
    this.traverseComplexTypeDefinition(aTypeDef.typeNode);
  }

  /**
   * Private method that parses a complex type definition and generates rule data
   * from it. This method attempts to support all known ways to define a complex
   * type definition (within reason).
   */
  private void traverseComplexTypeDefinition(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing complexType definition");

    // A complex type definition with no content has nothing to traverse
    Element contentNode = getContentElement(aNode);
    // getContentElement skips a leading annotation; the next child picks the branch. Element
    // groups, group references and bare attributes all go to traverseElementGroupContent, and a
    // type with no children yields a class with no properties.
    if (contentNode != null)
      {
        String nodeName = contentNode.getLocalName();
        if (nodeName.equals("simpleContent"))
          {
            // ComplexType contains only a single value and possibly one or more attributes
            this.traverseSimpleContent(contentNode);
          }
        else if (nodeName.equals("complexContent"))
          {
            // ComplexType contains a single element or a sequence, choice or all group
            this.traverseComplexContent(contentNode);
          }
        else
          {
            // ComplexType contains one or more elements directly defined by a sequence, choice or all group
            this.traverseElementGroupContent(contentNode);
          }
      }
  }

  /**
   * Private method that parses a simple content definition for a complex
   * type. This will deal with attributes and a restricted or extended value
   */
  private void traverseSimpleContent(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing simpleContent definition");

    Element contentNode = getContentElement(aNode);
    // Unlike a complexType, simpleContent must have content, so an empty one throws.
    if (contentNode == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a simpleContent definition with no content");
    String nodeName = contentNode.getLocalName();
    // Restriction and extension are the only legal children; anything else aborts generation.
    if (nodeName.equals("restriction"))
      this.traverseSimpleContentRestriction(contentNode);
    else if (nodeName.equals("extension"))
      this.traverseSimpleContentExtension(contentNode);
    else
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a simpleContent definition with " +
                            "unrecognized content: " + nodeName);
  }

  /**
   * Private method that parses a complex content definition for a
   * complex type. This will deal with a restricted or extended element(s)
   */
  private void traverseComplexContent(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing complexContent definition");

    Element contentNode = getContentElement(aNode);
    if (contentNode == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a complexContent definition with no content");
    String nodeName = contentNode.getLocalName();
    if (nodeName.equals("restriction"))
      this.traverseComplexContentRestriction(contentNode);
    else if (nodeName.equals("extension"))
      this.traverseComplexContentExtension(contentNode);
    else
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a complexContent definition with " +
                            "unrecognized content: " + nodeName);
  }


  /**
   * Private method that parses a simple content restriction for a complex
   * type. If the base type is a known complex type, the current class
   * is set to derive from it.
   */
  private void traverseSimpleContentRestriction(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing simpleContent restriction");

    // The base attribute is mandatory here; a restriction without one aborts generation.
    QName typeRef = this.getAttributeValueAsQName(aNode, "base");
    if (typeRef == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a simple content restriction " +
                            "that has no base type reference");

    // See if the base type is a known complex type definition,
    // then we don't need to check to see if it's an XSD namespace
    String className = (String)this.mTypeNameToClassMap.get(typeRef.toString());
    // The base must be a known complex type; restricting a simple or built-in type adds no
    // property and only records a warning.
    if (className != null)
      {
        // Queues the base type so its class gets generated even when it was not among the selected
        // types.
        this.checkGlobalTypeSet(typeRef, false);
        if (this.mCurrentClassPage != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
            // Overwrites the derivation written by createClassPage, which orderClassNames later
            // reads to put parents first.
            this.mCurrentClassPage.putString("pyDerivesFrom", className);
          }

        // Also add the class and class name to the derived type map
        this.mDerivedTypeMap.put(this.mCurrentPageClass, className);

        // No property is generated for the restricted value; only the inheritance is kept, and the
        // facets are reported as not enforced.
        String msg = "Content restrictions defined for class " +
                     this.mCurrentPageClass +
                     " cannot be enforced by BelvaRex";
        oLog.warn(msg);
        this.mParseWarnings.add(msg);
      }
    else
      {
        String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                     " contains a simpleContent restriction" +
                     " that has a base type reference to an unrecognized complexType " +
                     "definition: " + typeRef;
        oLog.warn(msg);
        this.mParseWarnings.add(msg);
      }
  }

  /**
   * Private method that parses a simple content definition for a complex
   * type. This will deal with attributes and a restricted or extended value.
   * Set a property value of the root object to the appropriate type string
   */
  private void traverseSimpleContentExtension(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing simpleContent extension");

    // The base attribute is mandatory for an extension too.
    QName typeRef = this.getAttributeValueAsQName(aNode, "base");
    if (typeRef == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a simpleContent extension " +
                            "that has no base type reference");

    // Create a new QName that represents the simple content part of this
    // complex type, either as what was declared in the schema, or we
    // declare it as a placeholder value property
    QName contentQName = new QName();
    // An empty QName flagged as simple content makes addStringProperty name the property Value,
    // unless a hint names it, and write a plain value reference in stream output.
    contentQName.isSimpleContent = true;
    // Hints are taken from the extension element, so modifiers on it shape the Value property.
    Map schemaHints = findSchemaHints(aNode);

    // See if the base type is a known complex type definition,
    // then we don't need to check to see if it's an XSD namespace
    String className = (String)this.mTypeNameToClassMap.get(typeRef.toString());
    // When the base is a known complex type, its Value property is inherited through
    // mDerivedTypeMap instead of being added again here.
    if (className != null)
      {
        this.checkGlobalTypeSet(typeRef, false);
        if (this.mCurrentClassPage != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
            this.mCurrentClassPage.putString("pyDerivesFrom", className);
          }

        // Also add the class and class name to the derived type map
        this.mDerivedTypeMap.put(this.mCurrentPageClass, className);
      }
    else
      {
        // Check to see if this is a reference to a builtin XSD type
        if (Constants.isSchemaXSD(typeRef.namespaceURI))
          {
            // We're only interested in the local name for an XSD namespace
            this.addStringProperty(contentQName, typeRef, schemaHints, null, null, null);
          }
        else
          {
            // Make sure the type reference is valid, if not, then it might be
            // an un-named anonymous simpleType definition --don't know what
            // to do with that one yet.
            Element typeNode = this.resolveGlobalReference("simpleType", typeRef);
            // A named simpleType is reduced to its built-in base and its enumeration and maxLength
            // facets before the Value property is added.
            if (typeNode != null)
              {
                // Pull the content type from the base type reference
                // and look for simple type restrictions
                typeRef = this.resolveBuiltInBaseType(typeNode);
                Map restrictions = getSimpleTypeRestrictions(typeNode);
                this.addStringProperty(contentQName, typeRef, schemaHints, restrictions, null, null);
              }
            else
              this.addUnresolvedStringProperty(contentQName, typeRef, "type", schemaHints, null);
          }
      }

    // The child nodes of the extension are attribute declarations
    Element contentNode = this.getContentElement(aNode);
    // Every child of the extension, after an optional annotation, is treated as attribute content.
    while (contentNode != null)
      {
        this.traverseAttributeContent(contentNode);
        contentNode = XMLUtils.getNextSiblingElement(contentNode);
      }
  }

  /**
   * Private method that parses an restricted complex content
   * definition for a complex type. This will deal with a
   * restricted element(s)
   */
  private void traverseComplexContentRestriction(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing complexContent restriction");

    // A complex restriction must name its base.
    QName typeRef = this.getAttributeValueAsQName(aNode, "base");
    if (typeRef == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a complexContent restriction " +
                            "that has no base type reference");

    // See if the base type is a known complex type definition
    String className = (String)this.mTypeNameToClassMap.get(typeRef.toString());
    // Restrictions inherit the base content unchanged; the restricting content itself is never
    // traversed, so it adds no properties.
    if (className == null)
      {
        String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                     " contains a complexContent restriction" +
                     " that has a base type reference to an unrecognized complexType " +
                     "definition: " + typeRef;
        oLog.warn(msg);
        this.mParseWarnings.add(msg);
      }
    else
      {
        // The base class is queued and set as parent just as for an extension.
        this.checkGlobalTypeSet(typeRef, false);
        if (this.mCurrentClassPage != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
            this.mCurrentClassPage.putString("pyDerivesFrom", className);
          }

        // Also add the class and class name to the derived type map
        this.mDerivedTypeMap.put(this.mCurrentPageClass, className);

        // The restriction's own limits are reported as not enforced, because only the base class
        // content reaches the generated rules.
        String msg = "Content restrictions defined for class " +
                     this.mCurrentPageClass +
                     " cannot be enforced by BelvaRex";
        oLog.warn(msg);
        this.mParseWarnings.add(msg);
      }
  }

  /**
   * Private method that parses an extended complex content
   * definition for a complex type. This will deal with an
   * extended element(s)
   */
  private void traverseComplexContentExtension(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing complexContent extension");

    // An extension must name its base.
    QName typeRef = this.getAttributeValueAsQName(aNode, "base");
    if (typeRef == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a complexContent extension " +
                            "that has no base type reference");

    // See if the base type is a known complex type definition
    String className = (String)this.mTypeNameToClassMap.get(typeRef.toString());
    // With an unknown base only a warning is recorded, and the extension's own content is still
    // traversed below.
    if (className == null)
      {
        String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                     " contains a complexContent extension" +
                     " that has a base type reference to an unrecognized complexType " +
                     "definition: " + typeRef;
        oLog.warn(msg);
        this.mParseWarnings.add(msg);
      }
    else
      {
        // Queues the base so its class and rules exist when this class inherits from it.
        this.checkGlobalTypeSet(typeRef, false);
        if (this.mCurrentClassPage != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Resetting pyDerivesFrom value to '" + className + "'");
            this.mCurrentClassPage.putString("pyDerivesFrom", className);
          }

        // Also add the class and class name to the derived type map
        this.mDerivedTypeMap.put(this.mCurrentPageClass, className);
      }

    // The extension content holds the added element groups and attributes
    Element contentNode = this.getContentElement(aNode);
    // The extension may hold a group, a particle group and attributes; traverseElementGroupContent
    // handles all three in that order.
    if (contentNode != null)
      this.traverseElementGroupContent(contentNode);
  }

  /**
   * Private method that parses element groups for a complex type.
   * This will find sequence, choice, or all ordered groups of
   * elements.
   */
  private void traverseElementGroupContent(Element aNode)
    throws PRException
  {
    // We'll either have a group definition, an ordered group of elements
    // or one or more of each
    String nodeName = aNode.getLocalName();
    // At most one leading group, all, sequence or choice is handled. When the first child is none
    // of these, tempNode stays on it and every child from there on is read as attribute content,
    // which covers types that declare only attributes.
    Element tempNode = aNode;

    if (nodeName.equals("group"))
      {
        // If it is a group definition, then loop through all the elements
        // at this level and parse them
        QName groupRef = this.getAttributeValueAsQName(tempNode, "ref");
        if (groupRef == null)
          throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                "' contains a local group object " +
                                "without a 'ref' attribute");

        // The ref must name a global group in a loaded namespace; otherwise only a warning is
        // recorded and the attributes after it are still read.
        Element groupNode = this.resolveGlobalReference("group", groupRef);
        if (groupNode != null)
          this.traverseGroupDefinition(groupNode);
        else
          {
            String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                         " contains a reference to an unrecognized group " +
                         "definition: " + groupRef;
            oLog.warn(msg);
            this.mParseWarnings.add(msg);
          }
        // Moves past the group so the loop below sees only the attribute section.
        tempNode = XMLUtils.getNextSiblingElement(tempNode);
      }
    else if (nodeName.equals("all"))
      {
        // If it is an all-group, then group the elements into a list (or group)
        // with all containing elements
        this.traverseAllGroupContent(tempNode);
        tempNode = XMLUtils.getNextSiblingElement(tempNode);
      }
    else if (nodeName.equals("sequence"))
      {
        // If it is a sequence-group, then group the elements into a list (or group)
        // with all containing elements in the proper order
        this.traverseSequenceGroupContent(tempNode);
        tempNode = XMLUtils.getNextSiblingElement(tempNode);
      }
    else if (nodeName.equals("choice"))
      {
        // If it is a choice-group, then group the elements into a list (or group)
        // with all containing elements that can be set
        this.traverseChoiceGroupContent(tempNode);
        tempNode = XMLUtils.getNextSiblingElement(tempNode);
      }

    // The rest will be attribute declarations
    while (tempNode != null)
      {
        // Any child here that is not attribute, attributeGroup or anyAttribute makes
        // traverseAttributeContent throw, e.g. a second sequence.
        this.traverseAttributeContent(tempNode);
        tempNode = XMLUtils.getNextSiblingElement(tempNode);
      }
  }

  /**
   * Private method that parses group definitions for a complex type.
   * This will find sequence, choice, or all ordered groups of
   * elements.
   */
  private void traverseGroupDefinition(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing group definition");

    // A named group holds exactly one all, sequence or choice after an optional annotation; an
    // empty group throws.
    Element contentNode = getContentElement(aNode);
    if (contentNode == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a group definition with no content");
    String nodeName = contentNode.getLocalName();
    if (nodeName.equals("all"))
      this.traverseAllGroupContent(contentNode);
    else if (nodeName.equals("sequence"))
      this.traverseSequenceGroupContent(contentNode);
    else if (nodeName.equals("choice"))
      this.traverseChoiceGroupContent(contentNode);
    else
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a group definition with " +
                            "unrecognized content: " + nodeName);
  }

  /**
   * Private method to parse group elements that belong in an all-group container
   */
  private void traverseAllGroupContent(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing all-group definition");

    // We're dealing with an all-group definition so, any elements declared
    // at this level should show up as individual <element> nodes
    Element contentNode = getContentElement(aNode);
    // An all group may only contain element declarations or references; anything else, including
    // any, throws.
    while (contentNode != null)
      {
        String nodeName = contentNode.getLocalName();
        if (nodeName.equals("element"))
          {
            // If it is a single element reference, then parse it accordingly
            // If it is not a reference, then it must be a normal element declaration
            QName elemRef = this.getAttributeValueAsQName(contentNode, "ref");
            // A ref points to a global element, otherwise the declaration is local; both paths end
            // in traverseElementDeclaration or a placeholder.
            if (elemRef != null)
              this.traverseGlobalElementDeclaration(elemRef, contentNode);
            else
              this.traverseLocalElementDeclaration(contentNode);
          }
        else
          {
            throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                  "' contains an all-group definition with unrecognized " +
                                  "content: " + nodeName);
          }
        contentNode = XMLUtils.getNextSiblingElement(contentNode);
      }
  }

  /**
   * Private method to parse group elements that belong in a sequence-group container
   */
  private void traverseSequenceGroupContent(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing sequence-group definition");

    // At this level we support element and group references, nested sequence
    // and choice groups and any tags; any other content is an error

    Element contentNode = getContentElement(aNode);
    // Nested sequences, choices and groups are flattened into the current class, so their elements
    // become ordinary properties of the same class.
    while (contentNode != null)
      {
        String nodeName = contentNode.getLocalName();
        if (nodeName.equals("element"))
          {
            // If it is a single element reference, then parse it accordingly
            // If it is not a reference, then it must be a normal element declaration
            QName elemRef = this.getAttributeValueAsQName(contentNode, "ref");
            if (elemRef != null)
              this.traverseGlobalElementDeclaration(elemRef, contentNode);
            else
              this.traverseLocalElementDeclaration(contentNode);
          }
        else if (nodeName.equals("group"))
          {
            QName groupRef = this.getAttributeValueAsQName(contentNode, "ref");
            if (groupRef == null)
              throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                    "' contains a local group object " +
                                    "without a 'ref' attribute");

            // Group references recurse through traverseGroupDefinition, which may come back here
            // for the group's own sequence.
            Element groupNode = this.resolveGlobalReference("group", groupRef);
            if (groupNode != null)
              this.traverseGroupDefinition(groupNode);
            else
              {
                String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                             " contains a reference to an unrecognized group " +
                             "definition: " + groupRef;
                oLog.warn(msg);
                this.mParseWarnings.add(msg);
              }
          }
        else if (nodeName.equals("sequence"))
          {
            // If it is another sequence-group, then parse it as if it was in the current sequence
            this.traverseSequenceGroupContent(contentNode);
          }
        else if (nodeName.equals("choice"))
          {
            // If it is a choice-group, then parse it as if it was in the current sequence
            this.traverseChoiceGroupContent(contentNode);
          }
        else if (nodeName.equals("any"))
          {
            // Means the ordered content can include other elements aside from the explicitly
            // declared element objects or references, so add a parse action
            // that reads in any element
            if (this.mGenerateParseRules)
              {
                // Parse steps for any are only added when parse rules are on, because
                // mCurrentParseRulePage only exists then; otherwise any is simply skipped.
                String parseUtil = XMLUtils.getAttributeValue(contentNode, NS_PEGA, PEGA_PARSE_UTILITY);
                boolean isRepeating = checkRepeating(contentNode);
                addAnyContentAction(parseUtil, isRepeating);
              }
          }
        else
          {
            throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                  "' contains a sequence-group definition with unrecognized " +
                                  "content: " + nodeName);
          }

        // Go to next node
        contentNode = XMLUtils.getNextSiblingElement(contentNode);
      }
  }

  /**
   * Private method to parse group elements that belong in a choice-group container
   */
  private void traverseChoiceGroupContent(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing choice-group definition");

    // At this level we support element and group references, nested sequence
    // and choice groups and any tags; any other content is an error

    Element contentNode = getContentElement(aNode);
    // Choices are handled like sequences: every branch becomes a property, and nothing marks them
    // as alternatives.
    while (contentNode != null)
      {
        String nodeName = contentNode.getLocalName();
        if (nodeName.equals("element"))
          {
            // If it is a single element reference, then parse it accordingly
            // If it is not a reference, then it must be a normal element declaration
            QName elemRef = this.getAttributeValueAsQName(contentNode, "ref");
            if (elemRef != null)
              this.traverseGlobalElementDeclaration(elemRef, contentNode);
            else
              this.traverseLocalElementDeclaration(contentNode);
          }
        else if (nodeName.equals("group"))
          {
            QName groupRef = this.getAttributeValueAsQName(contentNode, "ref");
            if (groupRef == null)
              throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                    "' contains a local group object " +
                                    "without a 'ref' attribute");

            Element groupNode = this.resolveGlobalReference("group", groupRef);
            if (groupNode != null)
              this.traverseGroupDefinition(groupNode);
            else
              {
                String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                             " contains a reference to an unrecognized group " +
                             "definition: " + groupRef;
                oLog.warn(msg);
                this.mParseWarnings.add(msg);
              }
          }
        else if (nodeName.equals("sequence"))
          {
            // If the element is a sequence, then parse it accordingly and add it
            this.traverseSequenceGroupContent(contentNode);
          }
        else if (nodeName.equals("choice"))
          {
            // If it is a choice-group, then parse it in the current content
            this.traverseChoiceGroupContent(contentNode);
          }
        else if (nodeName.equals("any"))
          {
            // Means the choice content can include other elements aside from the explicitly
            // declared element objects or references, so add a parse action
            // that reads in any element
            if (this.mGenerateParseRules)
              {
                // The same any handling as in a sequence, again only when parse rules are
                // generated.
                String parseUtil = XMLUtils.getAttributeValue(contentNode, NS_PEGA, PEGA_PARSE_UTILITY);
                boolean isRepeating = checkRepeating(contentNode);
                addAnyContentAction(parseUtil, isRepeating);
              }
          }
        else
          {
            throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                  "' contains a choice-group definition with unrecognized " +
                                  "content: " + nodeName);
          }

        // Go to next node
        contentNode = XMLUtils.getNextSiblingElement(contentNode);
      }
  }

  /**
   * Private method to parse element declarations that reference a global
   * element declaration.
   */
  private void traverseGlobalElementDeclaration(QName aElemRef, Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing global element declaration");
    // The flags go on the ref's QName, which carries the referenced element's namespace.
    // Occurrence and hints come from the referring node, not from the global declaration, so one
    // global element can be optional and repeating in one parent and required in another.
    aElemRef.isGlobal = true;
    // Global element declarations are always qualified
    aElemRef.isQualified = true;

    // Check to see whether element is required and/or is allowed to repeat
    aElemRef.isRequired = checkRequired(aNode, false);
    aElemRef.isRepeating = checkRepeating(aNode);
    Map schemaHints = findSchemaHints(aNode);

    // A global element reference is resolved against the global element
    // declarations of the loaded schema documents
    Element elemNode = this.resolveGlobalReference("element", aElemRef);
    // The resolved declaration is traversed with the ref QName, so isGlobal is true and an inline
    // complex type maps to the class already registered for the global element.
    if (elemNode != null)
      this.traverseElementDeclaration(aElemRef, elemNode, schemaHints);
    else
      this.addUnresolvedPageProperty(aElemRef, aElemRef, "element", schemaHints);
  }

  /**
   * Private method to parse element declarations that are declared at the local level
   */
  private void traverseLocalElementDeclaration(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing local element declaration");
    // A local declaration without ref must be named; otherwise generation aborts.
    String elemName = XMLUtils.getAttributeValue(aNode, "name");
    if (elemName == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains an unnamed element declaration");

    // Local elements take the namespace of the schema being generated; whether they are written
    // qualified depends on form or elementFormDefault.
    QName elemQName = new QName(this.mTargetNamespace, elemName);
    elemQName.isQualified = elementFormIsQualified(aNode, this.mTargetNamespace);

    // Check to see whether element is required and/or is allowed to repeat
    elemQName.isRequired = checkRequired(aNode, false);
    elemQName.isRepeating = checkRepeating(aNode);
    Map schemaHints = findSchemaHints(aNode);
    // Occurrence and hints are read from the declaration itself, since there is no referring node.
    traverseElementDeclaration(elemQName, aNode, schemaHints);
  }

  /**
   * Private method to parse element declarations that declare elements
   */
  private void traverseElementDeclaration(QName aElemQName, Element aNode, Map aSchemaHints)
    throws PRException
  {
    QName typeRef = null;

    // See if a default value was provided
    String defaultVal = getDefaultValue(aNode);

    // Check to see if this element declaration references a type.
    // If it does, then that's what we map it to
    // If not, then look to see if we declare an inner type and base our
    // type off of that. If the inner type is an in-place complex type or
    // an in-place simple type with enumerations, then we create a class or
    // a local list.
    typeRef = this.getAttributeValueAsQName(aNode, "type");
    // A type attribute wins over inline content; inline content is read only when type is absent.
    if (typeRef != null)
      {
        // Check if the element declares a Soap Array
        // If so, then use it instead as the element will be
        // used to define the base for a list of externally
        // declared types
        QName arrayTypeRef = (QName)this.mSOAPArrayTypeMap.get(typeRef.toString());
        // A SOAP array type is replaced by its item type and the element becomes repeating. For
        // example, a type ArrayOfItem whose arrayType names Item yields a page list of Item's
        // class.
        if (arrayTypeRef != null)
          {
            typeRef = arrayTypeRef;
            aElemQName.isRepeating = true;
          }

        // A named complex type becomes a page property of that type's class, and the type is
        // queued for generation.
        String pageClass = (String)this.mTypeNameToClassMap.get(typeRef.toString());
        if (pageClass != null)
          {
            // This means we're dealing with global complex types
            this.checkGlobalTypeSet(typeRef, false);
            this.addPageProperty(aElemQName, typeRef, aSchemaHints, pageClass, null);
          }
        else
          {
            // If not, then we're dealing with a unique element or an XSD type, so use it.
            // Depending if the reference is to an XSD namespace or not, we consider this
            // a node name for some sort of complex content object, or an XSD type name
            if (Constants.isSchemaXSD(typeRef.namespaceURI))
              {
                // We're only interested in the local name for an XSD namespace
                this.addStringProperty(aElemQName, typeRef, aSchemaHints, null, defaultVal, null);
              }
            else
              {
                // Make sure the type reference is valid, if not, then it might be
                // an un-named anonymous simpleType definition --don't know what
                // to do with that one yet.
                Element typeNode = this.resolveGlobalReference("simpleType", typeRef);
                // A non-XSD type that is not a complex type must be a global simpleType; it is
                // reduced to its built-in base and facets.
                if (typeNode != null)
                  {
                    // Pull the content type from the base type reference
                    // and look for simple type restrictions
                    typeRef = this.resolveBuiltInBaseType(typeNode);
                    Map restrictions = getSimpleTypeRestrictions(typeNode);
                    this.addStringProperty(aElemQName, typeRef, aSchemaHints, restrictions, defaultVal, null);
                  }
                else
                  this.addUnresolvedPageProperty(aElemQName, typeRef, "type", aSchemaHints);
              }
          }
      }
    else
      {
        // Get the content node, which can either be an in-place XSD type definition
        // or an in-place complex type definition
        Element contentNode = this.getContentElement(aNode);
        if (contentNode != null)
          {
            String nodeName = contentNode.getLocalName();
            // An inline simpleType gives a string property typed by its built-in base, with its
            // enumeration and maxLength facets.
            if (nodeName.equals("simpleType"))
              {
                // This is an in-place simple type definition, so look for the base type reference
                // and any restrictions
                typeRef = resolveBuiltInBaseType(contentNode);
                Map restrictions = getSimpleTypeRestrictions(contentNode);
                this.addStringProperty(aElemQName, typeRef, aSchemaHints, restrictions, defaultVal, null);
              }
            else if (nodeName.equals("complexType"))
              {
                // This is an in-place complex type definition. This needs to be parsed individually
                // to extract its properties and resulting complex content definition

                // First check to see if this complex type references a SOAP Array
                // If true, then overrule any previous array reference
                // If not, then parse the complex type definition
                QName arrayTypeRef = this.getSOAPArrayType(contentNode);
                // An inline complexType that restricts the SOAP Array is handled like a named
                // array type: the element repeats and its item type decides page or string
                // property.
                if (arrayTypeRef != null)
                  {
                    aElemQName.isRepeating = true;

                    // Basically the same code as above, with the new type reference
                    String pageClass = (String)this.mTypeNameToClassMap.get(arrayTypeRef.toString());
                    // The branches below repeat the type handling above, applied to the array item
                    // type.
                    if (pageClass != null)
                      {
                        // This means we're dealing with global complex types
                        this.checkGlobalTypeSet(arrayTypeRef, false);
                        this.addPageProperty(aElemQName, arrayTypeRef, aSchemaHints, pageClass, null);
                      }
                    else
                      {
                        if (Constants.isSchemaXSD(arrayTypeRef.namespaceURI))
                          {
                            // We're only interested in the local name for an XSD namespace
                            this.addStringProperty(aElemQName, arrayTypeRef, aSchemaHints, null, defaultVal, null);
                          }
                        else
                          {
                            // Make sure the type reference is valid, if not, then it might be
                            // an un-named anonymous simpleType definition --don't know what
                            // to do with that one yet.
                            Element typeNode = this.resolveGlobalReference("simpleType", arrayTypeRef);
                            if (typeNode != null)
                              {
                                // Pull the content type from the base type reference
                                // and look for simple type restrictions
                                typeRef = this.resolveBuiltInBaseType(typeNode);
                                Map restrictions = getSimpleTypeRestrictions(typeNode);
                                this.addStringProperty(aElemQName, typeRef, aSchemaHints, restrictions, defaultVal, null);
                              }
                            else
                              this.addUnresolvedPageProperty(aElemQName, arrayTypeRef, "type", aSchemaHints);
                          }
                      }
                  }
                else if (aElemQName.isGlobal)
                  {
                    // If the element is a global element, then map the
                    // XSD type definition to the element or type
                    // so we don't create more than one
                    this.checkGlobalTypeSet(aElemQName, true);
                    // A global element with an inline complexType already got a class and ID while
                    // scanning, so its ID is queued rather than creating a second class. The
                    // lookup key uses the namespace of the element QName.
                    String pageClass = (String)this.mElemNameToClassMap.get(aElemQName.toString());
                    if (pageClass == null)
                      throw new PRException("Couldn't determine page class for element " + aElemQName);
                    this.addPageProperty(aElemQName, aElemQName, aSchemaHints, pageClass, null);
                  }
                else
                  {
                    // Otherwise create an inline value for this object based on the element declaration
                    // the type will be created using the element name
                    // Create a valid class name for the new object by normalizing
                    // the type name, respecting any modifiers found, and
                    // making sure name conflicts are handled.  Then map the
                    // XSD type definition to the before actually creating the
                    // class so we don't create more than one
                    String altName = (String)aSchemaHints.get(PEGA_CLASS_NAME);
                    // Each local inline complexType gets a fresh class name, so a local element
                    // Item in two parents yields classes such as Item and Item1.
                    String pageClass = createValidClassName(aElemQName.localName, altName);
                    // The property is added before the new definition is pushed, so the parent
                    // refers to a class that a later pop generates.
                    this.addPageProperty(aElemQName, aElemQName, aSchemaHints, pageClass, null);

                    // Look for the complexType abstract flag, and set the class accordingly
                    boolean isAbstract = false;
                    // For local inline types the abstract flag is read from the complexType; the
                    // new definition inherits the current base prefix and the element's hints.
                    String abstractVal = XMLUtils.getAttributeValue(contentNode, "abstract");
                    if (abstractVal != null && abstractVal.equals("true"))
                      isAbstract = true;

                    // Finally push a new type definition onto the class stack so we can build it
                    this.mTypeDefStack.push(new TypeDefinition(
                            aElemQName.namespaceURI, aElemQName.localName, this.mCurrentBaseClass,
                            pageClass, isAbstract, aSchemaHints, contentNode));
                  }
              }
            else
              {
                // Element content other than simpleType or complexType aborts generation.
                throw new PRException("Schema for namespace '" + aElemQName.namespaceURI +
                                      "' contains an element declaration with " +
                                      "unrecognized content: " + nodeName);
              }
          }
        else
          {
            // No content at all, we can set it as a string type, add mirror property
            this.addUntypedStringProperty(aElemQName, aSchemaHints, defaultVal);
          }
      }
  }

  /**
   * Private method to parse XSD attribute declarations, which can include
   * attributes, attribute groups, or anyAttribute tags
   */
  private void traverseAttributeContent(Element aNode)
    throws PRException
  {
    // Handles one child of an attribute section; callers step through the siblings themselves.
    String nodeName = aNode.getLocalName();
    if (nodeName.equals("attribute"))
      {
        // If the attribute node is a reference, then we have a global attribute
        // reference which will require a string value property
        // If not, then we're dealing with a local attribute which may be
        // declared as an anonymous simpleType or the attribute value may be
        // an empty string, global simpleType, or built in XSD type reference.
        QName attrRef = this.getAttributeValueAsQName(aNode, "ref");
        // A ref points to a global attribute; otherwise the attribute is declared locally.
        if (attrRef != null)
          this.traverseGlobalAttributeDeclaration(attrRef, aNode);
        else
          this.traverseLocalAttributeDeclaration(aNode);
      }
    else if (nodeName.equals("attributeGroup"))
      {
        // attributeGroup element declarations are always global so we can assume
        // we will be dealing with a reference
        QName groupRef = this.getAttributeValueAsQName(aNode, "ref");
        if (groupRef == null)
          throw new PRException("Schema for namespace '" + this.mTargetNamespace + "'" +
                                " contains a local attributeGroup object " +
                                "without a 'ref' attribute");
        // An attributeGroup here must be a ref to a global group; an unknown one is only reported,
        // and its attributes are missing from the class.
        Element groupNode = resolveGlobalReference("attributeGroup", groupRef);
        if (groupNode != null)
          this.traverseAttributeGroupDefinition(groupNode);
        else
          {
            String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                         " contains a reference to an unrecognized attributeGroup " +
                         "definition: " + groupRef;
            oLog.warn(msg);
            this.mParseWarnings.add(msg);
          }
      }
    else if (nodeName.equals("anyAttribute"))
      {
        // If find an anyAttribute tag, we register a parse instruction to
        // use a behavior that will mirror any attribute defined in the document
        if (this.mGenerateParseRules)
          this.addAnyAttributeAction(XMLUtils.getAttributeValue(aNode, NS_PEGA, PEGA_PARSE_UTILITY));
      }
    else
      {
        throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                              "' contains invalid content in an attribute " +
                              "declaration section: " + nodeName);
      }
  }

  /**
   * Private method to parse global XSD attribute referenced on a complexType
   * declaration
   */
  private void traverseGlobalAttributeDeclaration(QName aAttrRef, Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing global attribute declaration");
    // Global attributes are always qualified, unlike local ones, which follow form or
    // attributeFormDefault.
    aAttrRef.isAttribute = true;
    aAttrRef.isGlobal = true;

    // Global attribute declarations are always qualified
    aAttrRef.isQualified = true;

    // Check to see whether attribute is a required value in the parsed complex type
    // definition
    aAttrRef.isRequired = checkRequired(aNode, true);
    // Hints come from the referring node, as for element references.
    Map schemaHints = findSchemaHints(aNode);

    // A global attribute reference is resolved against the global attribute
    // declarations of the loaded schema documents.
    // If a default value has been set on the attribute reference, then take it instead
    // of any value set on the actual attribute element declaration.
    String defaultVal = getDefaultValue(aNode);
    // A default on the reference wins. Otherwise the global declaration's default or fixed value
    // is used; for example a reference with default en gives the quoted en even if the declaration
    // says fixed fr.
    Element attrNode = resolveGlobalReference("attribute", aAttrRef);
    if (attrNode != null)
      {
        if (defaultVal.equals(DEFAULT_VAL))
          defaultVal = getDefaultValue(attrNode);
        this.traverseAttributeDeclaration(aAttrRef, attrNode, schemaHints, defaultVal);
      }
    else
      {
        // Attributes of the XML namespace can be used without an import
        // into the current document, so treat them as strings
        if (NS_XML_1998.equals(aAttrRef.namespaceURI))
          {
            // XML namespace attributes are typed by their own local name, which has no table
            // entry, so they become Text properties.
            this.addStringProperty(aAttrRef, aAttrRef, schemaHints, null, defaultVal, null);
          }
        else
          {
            // Add a placeholder if we can't resolve global attribute references
            this.addUnresolvedStringProperty(aAttrRef, aAttrRef, "attribute", schemaHints, defaultVal);
          }
      }
  }

  /**
   * Private method to parse local XSD attribute contained inline with
   * a complexType declaration
   */
  private void traverseLocalAttributeDeclaration(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing local attribute declaration");
    // A local attribute must be named; otherwise generation aborts.
    String attrName = XMLUtils.getAttributeValue(aNode, "name");
    if (attrName == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains an unnamed attribute declaration");

    // Local attributes take the current target namespace.
    QName attrQName = new QName(this.mTargetNamespace, attrName);
    attrQName.isAttribute = true;
    // Qualification follows the local form attribute, then the nearest attributeFormDefault, and
    // is false when neither is set.
    attrQName.isQualified = attributeFormIsQualified(aNode, this.mTargetNamespace);

    // Check to see whether attribute is a required value in the parsed complex type
    // definition
    attrQName.isRequired = checkRequired(aNode, true);
    Map schemaHints = findSchemaHints(aNode);

    // We want to make sure we look for the default value on the
    // actual attribute declaration, save it
    String defaultVal = getDefaultValue(aNode);
    // The default was read from this declaration because there is no reference to override it.
    traverseAttributeDeclaration(attrQName, aNode, schemaHints, defaultVal);
  }

  /**
   * Private method to parse both global and local XSD attribute
   * declarations and add a string property for them.
   */
  private void traverseAttributeDeclaration(QName aAttrQName, Element aNode, Map aSchemaHints, String aDefaultVal)
    throws PRException
  {
    // Attributes must reference a valid string type or an in-place simple type
    QName typeRef = null;
    // Attributes always become string properties: a type attribute is used when present, else an
    // inline simpleType, else an untyped Text placeholder.
    typeRef = this.getAttributeValueAsQName(aNode, "type");
    if (typeRef != null)
      {
        // If the type being referenced is a builtin XSD type, then
        // add it as a string property of that type
        if (Constants.isSchemaXSD(typeRef.namespaceURI))
          {
            // Built-in types map directly, e.g. boolean becomes TrueFalse.
            this.addStringProperty(aAttrQName, typeRef, aSchemaHints, null, aDefaultVal, null);
          }
        else
          {
            // Otherwise the attribute declaration is assumed to reference
            // a global simple type
            Element typeNode = this.resolveGlobalReference("simpleType", typeRef);
            // A non-XSD type must be a global simpleType; otherwise a Text placeholder is added.
            if (typeNode != null)
              {
                // Pull the content type from the base type reference
                // and look for simple type restrictions
                typeRef = this.resolveBuiltInBaseType(typeNode);
                Map restrictions = getSimpleTypeRestrictions(typeNode);
                this.addStringProperty(aAttrQName, typeRef, aSchemaHints, restrictions, aDefaultVal, null);
              }
            else
              {
                this.addUnresolvedStringProperty(aAttrQName, typeRef, "type", aSchemaHints, aDefaultVal);
              }
          }
      }
    else
      {
        Element typeNode = getContentElement(aNode);
        if (typeNode != null)
          {
            String nodeName = typeNode.getLocalName();
            // Inline content must be a simpleType; anything else aborts generation.
            if (nodeName.equals("simpleType"))
              {
                // This is an in-place simple type definition, so look for the base type reference
                // and any restrictions
                typeRef = this.resolveBuiltInBaseType(typeNode);
                Map restrictions = getSimpleTypeRestrictions(typeNode);
                this.addStringProperty(aAttrQName, typeRef, aSchemaHints, restrictions, aDefaultVal, null);
              }
            else
              throw new PRException("Schema for namespace '" + aAttrQName.namespaceURI +
                                    "' contains an attribute declaration with " +
                                    "unrecognized content: " + nodeName);
          }
        else
          {
            // No content at all, we can set it as a string type, add mirror property
            this.addUntypedStringProperty(aAttrQName, aSchemaHints, aDefaultVal);
          }
      }
  }

  /**
   * Private method to parse XSD attributeGroup definitions
   */
  private void traverseAttributeGroupDefinition(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing attributeGroup definition");
    // Nested attributeGroup references recurse through traverseAttributeContent.
    Element contentNode = this.getContentElement(aNode);
    while (contentNode != null)
      {
        this.traverseAttributeContent(contentNode);
        contentNode = XMLUtils.getNextSiblingElement(contentNode);
      }
  }

  /**
   * Private method to collect the restriction facets of an XSD simpleType definition
   */
  private Map getSimpleTypeRestrictions(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing simpleType definition");
    // A simpleType must have content.
    Element contentNode = getContentElement(aNode);
    if (contentNode == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a simpleType definition with no content");
    String nodeName = contentNode.getLocalName();
    // list and union content gives null, meaning no facets.
    if (!nodeName.equals("restriction"))
      {
        // There aren't any restrictions, so return null value
        return null;
      }

    // Next step is to find the actual restriction facet we support:
    //   enumeration, maxLength
    if (oLog.isDebugEnabled())
      oLog.debug("Traversing simpleType restriction facets");
    // The restriction's children are the facets; its base attribute is read separately by
    // resolveBuiltInBaseType. Facets of a base simpleType are not merged in.
    contentNode = getContentElement(contentNode);
    if (contentNode == null)
      {
        // There aren't any restriction facets, so return null value
        return null;
      }

    // Only enumeration and maxLength are collected; other facets are skipped.
    Map restrictions = new HashMap();
    List enumList = new ArrayList();
    while (contentNode != null)
      {
        if (contentNode.getLocalName().equals("enumeration"))
          {
            String val = XMLUtils.getAttributeValue(contentNode, "value");
            if (val == null)
              throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                    "' contains an enumeration facet with no value");
            if (oLog.isDebugEnabled())
              oLog.debug("Found enumeration facet, value = " + val);
            // Enumeration values keep their schema order, which becomes the order of the
            // property's local list.
            enumList.add(val);
          }
        else if (contentNode.getLocalName().equals("maxLength"))
          {
            String val = XMLUtils.getAttributeValue(contentNode, "value");
            if (val == null)
              throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                    "' contains an enumeration facet with no value");
            if (oLog.isDebugEnabled())
              oLog.debug("Found maxLength facet, value = " + val);
            // The facet text is stored as given, without checking that it is a number.
            restrictions.put("maxLength", val);
          }
        contentNode = XMLUtils.getNextSiblingElement(contentNode);
      }
    // enumValues is only added when at least one value exists, so an empty map means facets
    // existed but none were collected.
    if (enumList.size() > 0)
      restrictions.put("enumValues", enumList);
    return restrictions;
  }

  /**
   * Private method to determine whether a given complexType definition is really a SOAP Array
   * type. If it is, then we can treat it as Array declaration with a specific type, otherwise
   * it should be processed as a normal complexType definition.
   */
  private QName getSOAPArrayType(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Looking for SOAP array complex type restriction...");

    // First step is to find a complex content definition
    Element contentNode = this.getContentElement(aNode);
    // A type without content, or whose first content is not complexContent, is not an array and
    // yields null.
    if (contentNode == null)
      {
        // There isn't any definition, so return null value
        return null;
      }
    String nodeName = contentNode.getLocalName();
    if (!nodeName.equals("complexContent"))
      {
        // There aren't any complexContent definitions, so return null value
        return null;
      }
    if (oLog.isDebugEnabled())
      oLog.debug("Found complexContent node, now looking for restriction node");

    // Next step is to find the complex restriction definition
    contentNode = this.getContentElement(contentNode);
    if (contentNode == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a complex content definition with no content");
    nodeName = contentNode.getLocalName();
    if (!nodeName.equals("restriction"))
      {
        // There aren't any complex restrictions, so return null value
        return null;
      }
    if (oLog.isDebugEnabled())
      oLog.debug("Found restriction node, now looking for SOAP Array reference");

    // Next step is to check for the SOAP-ENC namespace Array type
    QName baseType = this.getAttributeValueAsQName(contentNode, "base");
    if (baseType == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a complex type restriction " +
                            "that has no base type reference");
    // Only a restriction whose base is Array in NS_SOAP_ENC qualifies.
    if (!baseType.namespaceURI.equals(NS_SOAP_ENC) ||
        !baseType.localName.equals("Array"))
      {
        // Not using SOAP-ENC, so return null value
        return null;
      }
    if (oLog.isDebugEnabled())
      oLog.debug("Found SOAP Array type reference, now looking for attribute node");

    // Next step we should find the SOAP ENC arrayType attribute reference
    contentNode = this.getContentElement(contentNode);
    if (contentNode == null)
      {
        // There isn't any restriction content, so return null value
        return null;
      }
    nodeName = contentNode.getLocalName();
    // Only the first child of the restriction is checked, so an arrayType attribute declaration
    // preceded by another child such as a sequence is not recognised.
    if (!nodeName.equals("attribute"))
      {
        // There isn't an attribute declaration, so return null value
        return null;
      }
    if (oLog.isDebugEnabled())
      oLog.debug("Found attribute node, now looking for SOAP arrayType reference");

    // Next step is to check for the SOAP-ENC namespace arrayType attribute
    QName attrType = this.getAttributeValueAsQName(contentNode, "ref");
    if (!attrType.namespaceURI.equals(NS_SOAP_ENC) ||
        !attrType.localName.equals("arrayType"))
      {
        // Not using SOAP-ENC, so return null value
        return null;
      }
    if (oLog.isDebugEnabled())
      oLog.debug("Found SOAP arrayType reference, now looking for WSDL arrayType value");

    // Finally we need to look for a WSDL:arrayType attribute
    String arrayType = XMLUtils.getAttributeValue(contentNode, NS_WSDL, "arrayType");
    if (arrayType == null)
      {
        // There isn't an arrayType attribute, so return null value
        return null;
      }
    // Note we don't support multi-dimension array types, so strip off the "[]"
    int pos = arrayType.indexOf("[]");
    // Cuts at the first [] pair, e.g. tns:Item[] becomes tns:Item; a value without [] is used
    // whole.
    if (pos > 0)
      arrayType = arrayType.substring(0, pos);
    if (oLog.isDebugEnabled())
      oLog.debug("Found WSDL arrayType value for SOAP array: " + arrayType);
    // The prefix is resolved in the scope of the attribute declaration.
    return this.resolveQualifiedName(contentNode, arrayType);
  }

  /**
   * Private method to initialize current page parsing variables
   * and reset global variable pointers
   */
  private void initializeClassDefinition(TypeDefinition aTypeDef, Map aSchemaHints)
    throws PRException
  {
    // Restores the namespace and base prefix captured when the type was found, because scanning
    // and earlier types have since left other values in these fields.
    mTargetNamespace = aTypeDef.targetNS;
    mCurrentBaseClass = aTypeDef.baseClass;
    mCurrentPageClass = aTypeDef.className;

    // Create the requested rules for the given type definition
    if (this.mGenerateClassRules)
      this.createClassPage(aTypeDef, aSchemaHints);
    // The new list is registered under the class name at once, so property pages created during
    // traversal go straight into mPropertyMap.
    if (this.mGeneratePropertyRules)
      {
        // Since we are adding property pages, we must instantiate
        // our placeholder list to hold the generated property rules
        this.mCurrentPropertyPageList = new ArrayList();
        this.mPropertyMap.put(this.mCurrentPageClass, this.mCurrentPropertyPageList);
      }
    if (this.mGenerateModelRules)
      this.createModelPage();
    if (this.mGenerateParseRules)
      this.createParseRulePage();
    if (this.mGenerateStreamRules)
      this.createStreamRulePage();
    // A fresh name set per class, so duplicate-name suppression applies within one class only.
    this.mCurrentPropertyNameSet = new HashSet();
  }

  /**
   * Private method to create new class page and set any found properties
   */
  private void createClassPage(TypeDefinition aTypeDef, Map aSchemaHints)
    throws PRException
  {
    if (this.mThread == null)
      throw new PRException("Thread object is null");

    if (oLog.isDebugEnabled())
      oLog.debug("Adding new Rule Class: " + this.mCurrentPageClass);

    // Create a label and description for the class
    String labelText = (String)aSchemaHints.get(PEGA_CLASS_LABEL);
    // A PEGA_CLASS_LABEL hint replaces the generated label text.
    if (labelText == null)
      labelText = this.mCurrentPageClass + " class (generated)";
    String labelVal = labelText;
    // The label is cut to 64 characters, e.g. a 70-character text keeps its first 64; description
    // and usage keep the full text.
    if (labelVal.length() > 64)
      labelVal = labelVal.substring(0, 64);

    // Create the base class modifier value for the class page
    String derivesFrom = DEFAULT_CLASS;
    // Without a base prefix the class derives from DEFAULT_CLASS; a derivation handler may later
    // overwrite this with the base type's class.
    if (this.mCurrentBaseClass != null)
      derivesFrom = this.mCurrentBaseClass;
      
    // Get the class type from the class definition we have.
    String classType = "Concrete";
    // Concrete unless the schema marked the type abstract.
    if (aTypeDef.isAbstract)
      classType = "Abstract";

    // Create the master class page with the required data elements
    this.mCurrentClassPage = this.mThread.createPage("Rule-Obj-Class", null);
    // The fixed fields give each class no class group and no pattern inheritance.
    this.mCurrentClassPage.putString("pyClassName", this.mCurrentPageClass);
    this.mCurrentClassPage.putString("pyDerivesFrom", derivesFrom);
    this.mCurrentClassPage.putString("pyLabel", labelVal);
    this.mCurrentClassPage.putString("pyDescription", labelText);
    this.mCurrentClassPage.putString("pyUsage", labelText);
    this.mCurrentClassPage.putString("pyClassType", classType);
    this.mCurrentClassPage.putString("pyClassGroupIndicator", "NOCLASSGROUP");
    this.mCurrentClassPage.putString("pyPatternInheritance", "false");
    // Ruleset fields are only written when configured.
    if (this.mRulesetName != null)
      this.mCurrentClassPage.putString("pyRuleSet", this.mRulesetName);
    if (this.mRulesetVersion != null)
      this.mCurrentClassPage.putString("pyInitialVersion", this.mRulesetVersion);

    // Add XSD-related fields for future reference
    this.mCurrentClassPage.putString("pyXSDName", aTypeDef.typeName);
    // Keeps the schema-side identity of the type on the class page.
    this.mCurrentClassPage.putString("pyXSDNamespaceURI", aTypeDef.targetNS);

    // Add any discovered properties to the class, this allows the user
    // to add any custom properties to the Schema document to be directly
    // mapped to the class object
    setStringProperties(this.mCurrentClassPage, aSchemaHints);

    // Finally add the new class page record to the collection
    this.mClassMap.put(this.mCurrentPageClass, this.mCurrentClassPage);
  }

  /**
   * Private method to create new model page for the current class
   */
  private void createModelPage()
    throws PRException
  {
    if (this.mThread == null)
      throw new PRException("Thread object is null");

    if (oLog.isDebugEnabled())
      oLog.debug("Adding new Class Model: " + this.mCurrentPageClass + ".pyDefault");

    // Create a label and description for the model
    String labelText = this.mCurrentPageClass + ".pyDefault model (generated)";
    // The model label is cut to 64 characters like the class label.
    String labelVal = labelText;
    if (labelVal.length() > 64)
      labelVal = labelVal.substring(0, 64);

    // Create the master model page with the required data elements
    this.mCurrentModelPage = this.mThread.createPage("Rule-Obj-Model", null);
    // Every model is named pyDefault in its class and does not call the superclass model; parent
    // entries are copied in by addInheritedModelContent instead.
    this.mCurrentModelPage.putString("pyClassName", this.mCurrentPageClass);
    this.mCurrentModelPage.putString("pyModelName", "pyDefault");
    this.mCurrentModelPage.putString("pyCallSuperClassModel", "false");
    this.mCurrentModelPage.putString("pyLabel", labelVal);
    this.mCurrentModelPage.putString("pyDescription", labelText);
    this.mCurrentModelPage.putString("pyUsage", labelText);
    if (this.mRulesetName != null)
      this.mCurrentModelPage.putString("pyRuleSet", this.mRulesetName);
    if (this.mRulesetVersion != null)
      this.mCurrentModelPage.putString("pyRuleSetVersion", this.mRulesetVersion);
    this.mCurrentModelPage.putString("pyRuleAvailable", "Yes");

    // Finally add the new model page record to the collection
    this.mModelMap.put(this.mCurrentPageClass, this.mCurrentModelPage);
  }

  /**
   * Private method create new Property page for any found schema properties
   */
  private ClipboardPage createPropertyPage()
    throws PRException
  {
    if (this.mThread == null)
      throw new PRException("Thread object is null");

    // Create the required data elements
    ClipboardPage newPage = this.mThread.createPage("Rule-Obj-Property", null);
    // The page belongs to the class being generated; callers fill in name, mode and types.
    newPage.putString("pyClassName", this.mCurrentPageClass);
    if (this.mRulesetName != null)
      newPage.putString("pyRuleSet", this.mRulesetName);
    if (this.mRulesetVersion != null)
      newPage.putString("pyRuleSetVersion", this.mRulesetVersion);
    newPage.putString("pyRuleAvailable", "Yes");

    // Finally add the new page to the collection and then return the new page
    this.mCurrentPropertyPageList.add(newPage);
    // The page is already on mCurrentPropertyPageList when it is returned.
    return newPage;
  }

  /**
   * Private method to create new parse rule page for the current class
   */
  private void createParseRulePage()
    throws PRException
  {
    if (this.mThread == null)
      throw new PRException("Thread object is null");

    // Create a label and description for the parse rule
    String labelText = this.mCurrentPageClass + " parse rule (generated)";
    // The parse rule label is cut to 64 characters.
    String labelVal = labelText;
    if (labelVal.length() > 64)
      labelVal = labelVal.substring(0, 64);

    // Create the master parse rule page with the required data elements
    this.mCurrentParseRulePage = this.mThread.createPage("Rule-Parse-XML", null);
    // pyNamespace and pyElementName are set later, once per element, by createClassDefinitions.
    this.mCurrentParseRulePage.putString("pyClassName", this.mCurrentPageClass);
    this.mCurrentParseRulePage.putString("pyLabel", labelVal);
    this.mCurrentParseRulePage.putString("pyDescription", labelText);
    this.mCurrentParseRulePage.putString("pyUsage", labelText);
    if (this.mRulesetName != null)
      this.mCurrentParseRulePage.putString("pyRuleSet", this.mRulesetName);
    if (this.mRulesetVersion != null)
      this.mCurrentParseRulePage.putString("pyRuleSetVersion", this.mRulesetVersion);
    this.mCurrentParseRulePage.putString("pyRuleAvailable", "Yes");

    // Finally add the new parse rule page record to the collection
    this.mParseRuleMap.put(this.mCurrentPageClass, this.mCurrentParseRulePage);
  }

  /**
   * Private method to create new stream class and page map
   */
  private void createStreamRulePage()
    throws PRException
  {
    if (this.mThread == null)
      throw new PRException("Thread object is null");

    // Create a label, description, and usage for the stream rule
    String labelVal = "Stream rule for class: " + this.mCurrentPageClass;
    // The label is cut to 64 characters; description and usage are fixed texts, with the generator
    // name appended when set.
    if (labelVal.length() > 64)
      labelVal = labelVal.substring(0, 64);
    String descText = "Stream rule instance generated by Interface Generator";
    if (this.mGeneratorName != null)
      descText += " instance: " + this.mGeneratorName;
    String usageText = "Used for mapping Clipboard Page instances to XML data values";

    // Create the placeholder rule page with the required data elements
    ClipboardPage rulePage = this.mThread.createPage("Rule-Obj-XML", null);
    rulePage.putString("pyClassName", this.mCurrentPageClass);
    // Every stream rule is a MapFrom rule, which is what the include directives written by
    // addPageProperty name.
    rulePage.putString("pyXMLType", "MapFrom");
    rulePage.putString("pyLabel", labelVal);
    rulePage.putString("pyDescription", descText);
    rulePage.putString("pyUsage", usageText);
    if (this.mRulesetName != null)
      rulePage.putString("pyRuleSet", this.mRulesetName);
    if (this.mRulesetVersion != null)
      rulePage.putString("pyRuleSetVersion", this.mRulesetVersion);
    rulePage.putString("pyRuleAvailable", "Yes");
    rulePage.putString("pyCompact", "true");
    rulePage.putString("pyJavaGenerateAPIVersion", "04-02");

    // Create the placeholder class and page map, create the stream rule
    // this way instead of just setting pointers individually so we
    // ensure it gets initialized properly
    this.mCurrentStreamRule = new StreamRule(rulePage);
    // Stored under the class name so createClassDefinitions and addInheritedStreamRuleContent can
    // find it.
    this.mStreamRuleMap.put(this.mCurrentPageClass, this.mCurrentStreamRule);
  }

  /**
   * Private method to create a valid declared stream XML. All the Stream
   * code matching attributes and elements is converted to a string
   * representation of the XML for use when rules are generated
   */
  private String createStreamContent(QName aElemRef, StreamRule aStreamRule)
  {
    // The element gets the ns prefix only when namespaces are on, the element is qualified and it
    // has a namespace.
    boolean useNamespace = this.mUseNameSpace && aElemRef.isQualified && aElemRef.namespaceURI.length() > 0;
    // Write out the correct syntax for the XML Element marker
    StringBuffer buf = new StringBuffer();
    buf.append("<");
    if (useNamespace)
      buf.append("ns:");
    buf.append(aElemRef.localName);

    // All namespaces used by the content will be inserted into this
    // list so they can be inserted into the element marker
    Map namespaceMap = new HashMap();

    // Create a list that will hold the final attribute marker text
    // since we have to reparse the "ns" pointers for any matching
    // namespaces
    List attributeList = new ArrayList();

    // Add attribute text for the Pega tags record
    Iterator iter = aStreamRule.attrContent.keySet().iterator();
    // The element's namespace takes the ns prefix first, so qualified attributes in the same
    // namespace reuse it.
    if (useNamespace)
      namespaceMap.put("ns", aElemRef.namespaceURI);
    while(iter.hasNext())
      {
        // Keys are attribute QNames, each mapped to the fragment addStringProperty built.
        QName attrQName = (QName)iter.next();
        // The fragment is copied into a new buffer, so the prefix renumbering below never alters
        // the stored content.
        StringBuffer attrContent = new StringBuffer(aStreamRule.attrContent.get(attrQName).toString());

        // Add the attribute namespace to the namespace map if needed
        // Check if namespaces are required
        // note: the XML namespace doesnt need to be defined
        if (this.mUseNameSpace && attrQName.isQualified && attrQName.namespaceURI.length() > 0 &&
            !NS_XML_1998.equals(attrQName.namespaceURI))
          {
            // An attribute namespace different from the one bound to ns gets a numbered prefix
            // from the map size. With only ns bound the size is 1, so ns1 is added and the 1 is
            // inserted right after the ns of the fragment's first ns: occurrence, giving ns1:.
            if (namespaceMap.containsKey("ns"))
              {
                if (!attrQName.namespaceURI.equals(namespaceMap.get("ns")))
                  {
                    int n = namespaceMap.size();
                    namespaceMap.put("ns" + n, attrQName.namespaceURI);
                    int idx = attrContent.toString().indexOf("ns:") + 2;
                    attrContent.insert(idx, n);
                  }
              }
            else
              {
                // With no prefix bound yet, the first qualified attribute namespace takes ns.
                namespaceMap.put("ns", attrQName.namespaceURI);
              }
          }
        attributeList.add(attrContent);
      }
    iter = attributeList.iterator();
    while(iter.hasNext())
      {
        // Attribute fragments go into the start tag before any namespace declarations.
        buf.append(iter.next());
      }

    // Add the namespaces we found along the way
    iter = namespaceMap.keySet().iterator();
    // One xmlns declaration is written per collected prefix, in HashMap order.
    while(iter.hasNext())
      {
        String prefix = (String)iter.next();
        buf.append(" xmlns:");
        buf.append(prefix);
        buf.append("=\"");
        buf.append(namespaceMap.get(prefix));
        buf.append("\"");
      }

    // Add on the content and finalize the stream content string
    if (aStreamRule.elemContent.length() > 0)
      {
        // With child content the tag is closed and the content and end tag follow; with none it is
        // self-closing, e.g. an empty Order element.
        buf.append(">\n");
        buf.append(aStreamRule.elemContent.toString());
        buf.append("</");
        if (useNamespace)
          buf.append("ns:");
        buf.append(aElemRef.localName);
        buf.append(">\n");
      }
    else
      {
        buf.append("/>\n");
      }
    return buf.toString();
  }

  /**
   * Private method that takes a given local XSD name, optional modifier
   * name, and base class prefix and returns a valid Pega Class name
   */
  private String createValidClassName(String aSchemaName, String aAltName)
  {
    // A PEGA_CLASS_NAME hint replaces the normalized schema name but still gets the base prefix,
    // truncation and clash suffix.
    String className = aAltName;
    if (className == null)
      className = ServiceHelper.normalizeClassName(aSchemaName);
    // The prefix is concatenated directly, so it must carry any separator itself.
    if (this.mCurrentBaseClass != null)
      className = this.mCurrentBaseClass + className;

    // Truncate if the class name is too long
    if (className.length() > MAX_NAME_LENGTH)
      className = className.substring(0, MAX_NAME_LENGTH);

    // See if we already have a class with this name, if so, then
    // add appropriate ending if we need to
    String originalName = className;
    // For example, if Order is taken, Order1 is tried, then Order2, until a free name is found.
    int idx = 1;
    while(this.mClassNameSet.contains(className))
      {
        // If we're back at the maximum name length, truncate the prior ending
        if (originalName.length() == MAX_NAME_LENGTH)
          {
            // A name already at 56 characters loses its last character for suffixes 1 to 9 and its
            // last two for 10 to 99, so it stays within the limit; at 100 the loop stops with the
            // last name tried.
            if (idx < 10)
              className = originalName.substring(0, MAX_NAME_LENGTH-1) + (idx++);
            else if (idx < 100)
              className = originalName.substring(0, MAX_NAME_LENGTH-2) + (idx++);
            else
              break;
          }
        else
          {
            // Shorter names simply get the counter appended to the unsuffixed name.
            className = originalName + (idx++);
          }
      }
    // The returned name is reserved at once, so the next call sees it.
    mClassNameSet.add(className);
    return className;
  }

  /**
   * Private method which adds a new property with a string type based on an XSD element
   * or attribute declaration which does not have a declared type and did not provide an
   * inner simpletype definition
   */
  private void addUntypedStringProperty(QName aDefQName, Map aSchemaHints, String aDefaultVal)
    throws PRException
  {
    // The kind word feeds both the warning and the usage note.
    String schemaType = aDefQName.isAttribute ? "attribute" : "element";
    String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                 " contains an " + schemaType + " declaration '" +
                 aDefQName.localName + "' with no declared type, adding new " +
                 "placeholder property";
    oLog.warn(msg);
    this.mParseWarnings.add(msg);
    String usageText = "NOTE: This property was generated from an un-typed " +
                       schemaType + " declaration";
    // An empty type QName makes XSDToPropertyType return Text.
    this.addStringProperty(aDefQName, new QName(), aSchemaHints, null, aDefaultVal, usageText);
  }

  /**
   * Private method which adds a new property with a string type based on an XSD element
   * or attribute declaration which declared an invalid or unresolved type
   */
  private void addUnresolvedStringProperty(QName aDefQName, QName aRefQName, String aRefType, Map aSchemaHints, String aDefaultVal)
    throws PRException
  {
    String schemaType = aDefQName.isAttribute ? "attribute" : "element";
    String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                 " contains an " + schemaType + " declaration '" + aDefQName.localName + "'" +
                 " with unrecognized global " + aRefType + " reference '" +
                 aRefQName + "', adding new placeholder property";
    oLog.warn(msg);
    this.mParseWarnings.add(msg);
    String usageText = "NOTE: This property was generated from an " + schemaType +
                       " declaration with an unresolved global " + aRefType + " reference '" +
                       aRefQName + "', and may need to be manually updated before it can be used";
    // The unresolved reference appears only in the warning and usage text; the property itself is
    // Text.
    this.addStringProperty(aDefQName, new QName(), aSchemaHints, null, aDefaultVal, usageText);
  }

  /**
   * Method which prepends 'p' to a property name if needed to avoid name collisions with internal variables.
   */
  public static String appendPToPropertyName(String aPropName)
  {
    // The check is case-insensitive but the result keeps its case, e.g. pyStatus becomes ppyStatus
    // and PXCount becomes pPXCount, while Status is returned unchanged.
    String propName = aPropName.toLowerCase();
    // if the first characters of the propertyName are 'px', 'py', or 'pz' then
    // prepend 'p' to the propertyName because it may match internal variable names
    if (propName.startsWith("px") || propName.startsWith("py") || propName.startsWith("pz"))
      aPropName = "p" + aPropName;
    return aPropName;
  }

  /**
   * Private method which adds a new property with a string type based on an XSD type declaration
   * or declared locally within properties
   */
  private void addStringProperty(QName aDefQName, QName aTypeQName, Map aSchemaHints, Map aRestrictions, String aDefaultVal, String aUsageText)
    throws PRException
  {
    // Hint attributes on the declaration override the derived name, mode, label and string type.
    String propertyName = (String)aSchemaHints.get(PEGA_PROPERTY_NAME);
    String propertyMode = (String)aSchemaHints.get(PEGA_PROPERTY_MODE);
    String propertyLabel = (String)aSchemaHints.get(PEGA_PROPERTY_LABEL);
    String stringType = (String)aSchemaHints.get(PEGA_STRING_TYPE);
    String groupKey = (String)aSchemaHints.get(PEGA_GROUP_KEY);
    String groupUtility = (String)aSchemaHints.get(PEGA_GROUP_UTILITY);
    String parseUtility = (String)aSchemaHints.get(PEGA_PARSE_UTILITY);

    // Set the property name and reference value for the properties
    if (propertyName == null)
      {
        // Simple content is always Value unless a hint names it.
        if (aDefQName.isSimpleContent)
          {
            propertyName = "Value";
          }
        else if (this.mNormalizePropertyName)
          {
            // With normalization off, the schema's local name is used as is.
            propertyName = ServiceHelper.normalizePropertyName(aDefQName.localName);
          }
        else
          {
            propertyName = aDefQName.localName;
          }

      }

    // The p prefix is applied after hints too, so even a hinted name starting with py is changed.
    propertyName = appendPToPropertyName(propertyName);
    
    // Reference form of the name, used in labels, model entries, parse targets and stream
    // directives.
    String propertyRef = '.' + propertyName;

    // Since multiple element declarations with like names might get applied
    // (ie: rare case where a complex type might define multiple child objects
    // of different types, but someone is trying to use the actually XSD as
    // an XML object model against all data types) and we don't support
    // that at this time, simply add the first property and discard all others.
    if (this.mCurrentPropertyNameSet.contains(propertyName))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Ignoring duplicate property: " + this.mCurrentPageClass + propertyRef);
        return;
      }
    // The duplicate check comes before any output, so a dropped duplicate adds nothing to model,
    // parse or stream rules either.
    this.mCurrentPropertyNameSet.add(propertyName);

    // Determine if we're dealing with property list, group, etc.
    boolean isGroup = false;
    // Group mode needs repetition plus a group key or group utility hint; on a non-repeating
    // declaration the hints are ignored.
    if (aDefQName.isRepeating)
      if (groupKey != null || groupUtility != null)
        isGroup = true;

    if (this.mGeneratePropertyRules)
      {
        // If we didn't find a string type override, then get the
        // XSD type that we found for this property
        if (stringType == null)
          stringType = XSDToPropertyType(aTypeQName.localName);

        // Override the property mode to string with declared string type
        if (propertyMode == null || propertyMode.length() == 0)
          {
            // The mode is derived only when no hint gives one: String, StringGroup or StringList.
            propertyMode = "String";
            if (isGroup)
              {
                propertyMode += "Group";
              }
            else if (aDefQName.isRepeating)
              {
                propertyMode += "List";
              }
          }
        if (oLog.isDebugEnabled())
          oLog.debug("Adding new " + propertyMode + " Property: " + this.mCurrentPageClass +
                  propertyRef + ", StringType='" + stringType + "'");

        // Create a label and description for the property
        String labelText = propertyLabel;
        if (labelText == null)
          labelText = this.mCurrentPageClass + propertyRef + " property (generated)";
        String labelVal = labelText;
        // Labels are cut to 64 characters; description keeps the full text.
        if (labelVal.length() > 64)
          labelVal = labelVal.substring(0, 64);

        // See if the calling class passed a different usage string, if
        // so then use it instead
        String usageText = aUsageText;
        if (usageText == null)
          usageText = labelText;

        // Create the required data elements for the new property page
        ClipboardPage newPage = this.createPropertyPage();
        newPage.putString("pyPropertyName", propertyName);
        newPage.putString("pyPropertyMode", propertyMode);
        // The string type comes from a PEGA_STRING_TYPE hint or from the XSD type table.
        newPage.putString("pyStringType", stringType);
        newPage.putString("pyLabel", labelVal);
        newPage.putString("pyDescription", labelText);
        newPage.putString("pyUsage", usageText);

        // Set XSD-related field for further reference
        newPage.putString("pyXSDName", aDefQName.localName);
        newPage.putString("pyXSDNamespaceURI", aDefQName.namespaceURI);
        newPage.putString("pyXSDTypeName", aTypeQName.localName);
        newPage.putString("pyXSDTypeNamespaceURI", aTypeQName.namespaceURI);
        // Exactly one XSD kind flag is set, attribute taking precedence over simple content.
        if (aDefQName.isAttribute)
          newPage.putString("pyIsXSDAttribute", "true");
        else if (aDefQName.isSimpleContent)
          newPage.putString("pyIsXSDSimpleContent", "true");
        else
          newPage.putString("pyIsXSDElement", "true");

        // Add any restrictions that might have been found
        if (aRestrictions != null)
          {
            // First set max length value for string type properties
            String maxLength = (String)aRestrictions.get("maxLength");
            // maxLength is copied as text onto the property.
            if (maxLength != null)
              newPage.putString("pyMaxLength", maxLength);

            // Next check to see if we have any enumeration values
            // If we found local list values, then set the
            // default table option to local list and add
            // those values
            List enumValues = (List)aRestrictions.get("enumValues");
            if (enumValues != null)
              {
                // Enumerations become a local list table, one entry per value in schema order.
                newPage.putString("pyTableOption", "LocalList");
                ClipboardProperty enumProp = newPage.getProperty("pyTableList");
                for(int i=0; i < enumValues.size(); i++)
                  enumProp.add(enumValues.get(i));
              }
          }

        // Add any discovered properties to the class, this allows the user
        // to add any custom properties to the Schema document to be directly
        // mapped to the class object
        //
        // *** NOTE: this method excludes all Pega-specific properties
        setStringProperties(newPage, aSchemaHints);
      }

    if (this.mGenerateModelRules)
      {
        // If the element is repeating, then specify with a (1),
        // or for a group, specify with an "(empty)" marker
        String modelRef = propertyRef;
        // Model entries look like .Item(1) for lists, .Item(empty) for groups and .Item for single
        // values.
        if (isGroup)
          {
            modelRef += "(empty)";
          }
        else if (aDefQName.isRepeating)
          {
            modelRef += "(1)";
          }

        // Use the default value if one was provided, otherwise set it to an empty string.
        String defaultVal = DEFAULT_VAL;
        // aDefaultVal arrives already quoted by getDefaultValue, e.g. a default of 5 arrives as 5
        // wrapped in quotes, so it is stored as is.
        if (aDefaultVal != null)
          defaultVal = aDefaultVal;

        ClipboardProperty entryList = this.mCurrentModelPage.getProperty("pyProperties");
        ClipboardPage entryPage = entryList.getPageValue(-1);
        entryPage.putString("pyPropertiesName", modelRef);
        entryPage.putString("pyPropertiesValue", defaultVal);
      }

    if (this.mGenerateParseRules)
      {
        ClipboardProperty actionList = this.mCurrentParseRulePage.getProperty("pyParseSteps");
        // Repeating declarations first get a Find All Nodes step on the element name, then the
        // value step below.
        if (aDefQName.isRepeating)
          {
            // Set action to find all the element instances
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Find All Nodes");
            actionPage.putString("pyTarget", "");
          }
        // A parse utility hint replaces the default step; attributes use an @ path, e.g. @code.
        if (parseUtility != null && aDefQName.isAttribute)
          {
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", "@" + aDefQName.localName);
            actionPage.putString("pyAction", parseUtility);
            actionPage.putString("pyTarget", propertyRef);
          }
        else if (parseUtility != null)
          {
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", parseUtility);
            actionPage.putString("pyTarget", propertyRef);
          }
        else if (aDefQName.isAttribute)
          {
            // Set action to set the value of the string property
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", "@" + aDefQName.localName);
            actionPage.putString("pyAction", "Set Value");
            actionPage.putString("pyTarget", propertyRef);
          }
        else if (isGroup)
          {
            // Set up to look for the key value and set it once found
            ClipboardPage actionPage = actionList.getPageValue(-1);
            // With a key hint the key comes from a child node, e.g. path Item/id with target
            // $NODE-VALUE; otherwise the group utility is named with an @ prefix as target.
            if (groupKey != null)
              {
                // Set action to set group key from the key node value
                actionPage.putString("pySourcePath", aDefQName.localName + '/' + groupKey);
                actionPage.putString("pyAction", "Set Group Key");
                actionPage.putString("pyTarget", "$NODE-VALUE");
              }
            else
              {
                // Set action to set group key from the group utility
                actionPage.putString("pySourcePath", aDefQName.localName);
                actionPage.putString("pyAction", "Set Group Key");
                actionPage.putString("pyTarget", "@" + groupUtility);
              }

            // Now add action to add the value to the group property
            actionPage = actionList.getPageValue(-1);
            // The group step adds the value after the key has been set.
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Add Value to Group");
            actionPage.putString("pyTarget", propertyRef);
          }
        else if (aDefQName.isRepeating)
          {
            // Set action to set the value of the string list property
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Append Value to List");
            actionPage.putString("pyTarget", propertyRef);
          }
        else
          {
            // Set action to set the value of the string property
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Set Value");
            actionPage.putString("pyTarget", propertyRef);
          }
      }

    if (this.mGenerateStreamRules)
      {
        // Attributes go into attrContent for the start tag; simple content and child elements
        // append to elemContent in traversal order.
        boolean useNamespace = this.mUseNameSpace && aDefQName.isQualified && aDefQName.namespaceURI.length() > 0;
        if (aDefQName.isAttribute)
          {
            // We treat string values the same for both lists and singles
            // to keep it easy: output the following structure
            StringBuffer buf = new StringBuffer();
            // The attribute fragment wraps name="value" in a validity test, so attributes without
            // a valid value are not written.
            buf.append("<pega:withReference name=\"");
            buf.append(propertyRef);
            buf.append("\"><pega:when test=\"$this:hasValidValue\"> ");
            if (useNamespace)
              {
                // The xml prefix is predeclared, so XML namespace attributes use xml: rather than
                // ns: and need no declaration.
                if (NS_XML_1998.equals(aDefQName.namespaceURI))
                  buf.append("xml:");
                else
                  buf.append("ns:");
              }
            buf.append(aDefQName.localName);
            buf.append("=\"");
            buf.append(getReferenceDirective(aTypeQName.localName));
            buf.append("\"</pega:when></pega:withReference>");

            // Add the attribute content to the map
            this.mCurrentStreamRule.attrContent.put(aDefQName, (StringBuffer)buf);
          }
        else if (aDefQName.isSimpleContent)
          {
            // For the simpleContent, we simply reference the value property
            StringBuffer buf = this.mCurrentStreamRule.elemContent;
            // Simple content writes the Value property's text directly inside the element.
            buf.append("<pega:reference name=\"");
            buf.append(propertyRef);
            buf.append("\" mode=\"normal\"/>");
          }
        else
          {
            StringBuffer buf = this.mCurrentStreamRule.elemContent;
            // Repeating elements iterate the list property; single ones reference the property
            // once.
            if (aDefQName.isRepeating)
              buf.append("<pega:forEach name=\"");
            else
              buf.append("<pega:withReference name=\"");

            buf.append(propertyRef);
            buf.append("\"><pega:when test=\"$this:hasValidValue\">" + "<");
            if (useNamespace)
              buf.append("ns:");
            buf.append(aDefQName.localName);

            if (useNamespace)
              {
                // Child elements declare their own ns binding, since the enclosing element may
                // bind ns to another namespace.
                buf.append(" xmlns:ns=\"");
                buf.append(aDefQName.namespaceURI);
                buf.append("\"");
              }
            buf.append(">");
            // Date, dateTime and time values get a formatting scriptlet instead of a plain
            // reference.
            buf.append(getReferenceDirective(aTypeQName.localName));
            buf.append("</");
            if (useNamespace)
              buf.append("ns:");
            buf.append(aDefQName.localName);
            if (aDefQName.isRepeating)
              buf.append("></pega:when></pega:forEach>\n");
            else
              buf.append("></pega:when></pega:withReference>\n");
          }
      }
  }

  /**
   * Private method which adds a new placeholder page property based on an XSD
   * element declaration with an unresolved global reference
   */
  private void addUnresolvedPageProperty(QName aDefQName, QName aRefQName, String aRefType, Map aSchemaHints)
    throws PRException
  {
    String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                 " contains an element declaration '" + aDefQName.localName + "'" +
                 " with unrecognized global " + aRefType + " reference '" +
                 aRefQName + "', adding new placeholder property";
    oLog.warn(msg);
    this.mParseWarnings.add(msg);
    String usageText = "NOTE: This property was generated from an element declaration" +
                       " with an unresolved global " + aRefType + " reference '" + aRefQName +
                       "', and may need to be manually updated before it can be used";
    // The placeholder pages DEFAULT_CLASS with an empty type QName and the usage note.
    this.addPageProperty(aDefQName, new QName(), aSchemaHints, DEFAULT_CLASS, usageText);
  }

  /**
   * Private method which adds a new page property and page class mapping based on an XSD
   * element declaration
   */
  private void addPageProperty(QName aDefQName, QName aTypeQName, Map aSchemaHints, String aPageClass, String aUsageText)
    throws PRException
  {
    // Hints include PEGA_PAGE_CLASS and PEGA_PAGE_NAME, which only page properties use.
    String propertyName = (String)aSchemaHints.get(PEGA_PROPERTY_NAME);
    String propertyMode = (String)aSchemaHints.get(PEGA_PROPERTY_MODE);
    String propertyLabel = (String)aSchemaHints.get(PEGA_PROPERTY_LABEL);
    String pageClass = (String)aSchemaHints.get(PEGA_PAGE_CLASS);
    String pageName = (String)aSchemaHints.get(PEGA_PAGE_NAME);
    String groupKey = (String)aSchemaHints.get(PEGA_GROUP_KEY);
    String groupUtility = (String)aSchemaHints.get(PEGA_GROUP_UTILITY);
    String parseUtility = (String)aSchemaHints.get(PEGA_PARSE_UTILITY);

    // Set the property name and reference value for the properties
    if (propertyName == null)
      {
        if (this.mNormalizePropertyName)
          {
            // Page properties have no simple content case, so the name comes from the hint or the
            // element.
            propertyName = ServiceHelper.normalizePropertyName(aDefQName.localName);
          }
        else
          {
            propertyName = aDefQName.localName;
          }
      }

    // The same p prefix rule as for string properties.
    propertyName = appendPToPropertyName(propertyName);
    
    String propertyRef = '.' + propertyName;

    // Since multiple element declarations with like names might get applied
    // (ie: rare case where a complex type might define multiple child objects
    // of different types, but someone is trying to use the actually XSD as an
    // XML object model against all data types) and we don't support that at this
    // time, simply add the first property and discard all others.
    if (this.mCurrentPropertyNameSet.contains(propertyName))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Ignoring duplicate property: " + this.mCurrentPageClass + propertyRef);
        return;
      }
    // Duplicates are dropped before any output, as for string properties.
    this.mCurrentPropertyNameSet.add(propertyName);

    // Elements without a namespace fall under the default namespace key
    String elemNamespace = aDefQName.namespaceURI;
    // An element with no namespace uses DEFAULT_NAMESPACE_KEY in the Call Parse-XML step.
    if (elemNamespace.length() == 0)
      elemNamespace = DEFAULT_NAMESPACE_KEY;

    // Determine if we're dealing with property list, group, etc.
    boolean isGroup = false;
    // Group mode again needs repetition plus a key or utility hint.
    if (aDefQName.isRepeating)
      if (groupKey != null || groupUtility != null)
        isGroup = true;

    // if an external page class was specified, use it, otherwise
    // use the actual page class value defined by the type or
    // inner type definition
    if (pageClass == null)
      pageClass = aPageClass;

    if (this.mGeneratePropertyRules)
      {
        // A PEGA_PAGE_NAME hint suppresses the property rule entirely; the parse rule then creates
        // a named page instead of embedding one.
        if (pageName == null)
          {
            // Determine the property mode if none was declared
            if (propertyMode == null || propertyMode.length() == 0)
              {
                // Property could be a page, a Page list, or a page group
                propertyMode = "Page";
                // Modes are Page, PageGroup or PageList unless a hint sets one.
                if (isGroup)
                  {
                    propertyMode += "Group";
                  }
                else if (aDefQName.isRepeating)
                  {
                    propertyMode += "List";
                  }
              }

            if (oLog.isDebugEnabled())
              oLog.debug("Adding new " + propertyMode + " Property: " + this.mCurrentPageClass +
                      propertyRef + ", PageClass='" + pageClass + "'");

            // Create a label for the new Property record
            String labelText = propertyLabel;
            if (labelText == null)
              labelText = this.mCurrentPageClass + propertyRef + " property (generated)";
            String labelVal = labelText;
            if (labelVal.length() > 64)
              labelVal = labelVal.substring(0, 64);

            // See if the calling class passed a different usage string, if
            // so then use it instead
            String usageText = aUsageText;
            if (usageText == null)
              usageText = labelText;

            // Create the property page instance
            ClipboardPage newPage = this.createPropertyPage();
            newPage.putString("pyPropertyName", propertyName);
            newPage.putString("pyPropertyMode", propertyMode);
            // The page class is the hint's value or the type's class.
            newPage.putString("pyPageClass", pageClass);
            newPage.putString("pyLabel", labelVal);
            newPage.putString("pyDescription", labelText);
            newPage.putString("pyUsage", usageText);

            // Set XSD-related field for further reference
            newPage.putString("pyXSDName", aDefQName.localName);
            newPage.putString("pyXSDNamespaceURI", aDefQName.namespaceURI);
            newPage.putString("pyXSDTypeName", aTypeQName.localName);
            newPage.putString("pyXSDTypeNamespaceURI", aTypeQName.namespaceURI);
            // Page properties are always flagged as elements, since attributes never become pages.
            newPage.putString("pyIsXSDElement", "true");

            // Add any discovered properties to the class, this allows the user to
            // add any custom properties to the Schema document to be directly
            // mapped to the class object
            //
            // *** NOTE: this method excludes all Pega-specific properties
            setStringProperties(newPage, aSchemaHints);
          }
      }

    if (this.mGenerateModelRules)
      {
        // If the element is repeating, then specify with a (1),
        // or for a group, specify with an "(empty)" marker
        String modelRef = propertyRef;
        if (isGroup)
          {
            modelRef += "(empty)";
          }
        else if (aDefQName.isRepeating)
          {
            modelRef += "(1)";
          }

        ClipboardProperty entryList = this.mCurrentModelPage.getProperty("pyProperties");
        ClipboardPage entryPage = entryList.getPageValue(-1);
        entryPage.putString("pyPropertiesName", modelRef);
        // The model value is the quoted page class, e.g. .Address with the value Address in
        // quotes.
        entryPage.putString("pyPropertiesValue", '"' + pageClass + '"');
      }

    if (this.mGenerateParseRules)
      {
        ClipboardProperty actionList = this.mCurrentParseRulePage.getProperty("pyParseSteps");
        // Repeating elements first find all their nodes.
        if (aDefQName.isRepeating)
          {
            // Set action to find all the element instances
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Find All Nodes");
            actionPage.putString("pyTarget", "");
          }
        // One step is chosen in priority order: parse utility, page name, group, list, single
        // embed.
        if (parseUtility != null)
          {
            // Set action for specific modifier
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", parseUtility);
            actionPage.putString("pyTarget", propertyRef);
          }
        else if (pageName != null)
          {
            // Set action for page name
            ClipboardPage actionPage = actionList.getPageValue(-1);
            // A named page needs two steps: set its class, then create it.
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Set Page Class");
            actionPage.putString("pyTarget", pageClass);

            // Set action for creating page
            actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Create Page");
            actionPage.putString("pyTarget", pageName);
          }
        else if (isGroup)
          {
            // Set up to look for the key value and set it once found
            ClipboardPage actionPage = actionList.getPageValue(-1);
            // Group key from a child node or from the group utility, as for string groups.
            if (groupKey != null)
              {
                // Set action for group key using the key node value
                actionPage.putString("pySourcePath", aDefQName.localName + '/' + groupKey);
                actionPage.putString("pyAction", "Set Group Key");
                actionPage.putString("pyTarget", "$NODE-VALUE");
              }
            else
              {
                // Set action for group key using the utility value
                actionPage.putString("pySourcePath", aDefQName.localName);
                actionPage.putString("pyAction", "Set Group Key");
                actionPage.putString("pyTarget", "@" + groupUtility);
              }

            // Now add action to add the current page to the group property
            actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Add Page to Group");
            actionPage.putString("pyTarget", propertyRef);
          }
        else if (aDefQName.isRepeating)
          {
            // Set action to append the page to the page list property
            ClipboardPage actionPage = actionList.getPageValue(-1);
            // Lists append each found page.
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Append Page to List");
            actionPage.putString("pyTarget", propertyRef);
          }
        else
          {
            // A single element embeds one page under the property.
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Embed Page");
            actionPage.putString("pyTarget", propertyRef);
          }

        // If we're not using a special utility, then call the parse rule
        // for the content we found
        if (parseUtility == null)
          {
            // Unless a utility handles the node, a Call Parse-XML step follows with the element's
            // namespace key; the parse rule instances created per element carry the same namespace
            // and element name.
            ClipboardPage actionPage = actionList.getPageValue(-1);
            actionPage.putString("pySourcePath", aDefQName.localName);
            actionPage.putString("pyAction", "Call Parse-XML");
            actionPage.putString("pyTarget", elemNamespace);
          }
      }

    if (this.mGenerateStreamRules)
      {
        // Get the element content, and add actions based
        // on whether it's a list or not.
        StringBuffer elemContent = this.mCurrentStreamRule.elemContent;
        // Repeating elements iterate the page list; single ones reference the page once.
        if (aDefQName.isRepeating)
          {
            // If the object can have repeating elements, then we have to
            // treat it as a list of objects from the Stream point of view
            elemContent.append("<pega:forEach name=\"");
          }
        else
          {
            // If it doesn't repeat, then it is a single object
            // from the Stream point of view
            elemContent.append("<pega:withReference name=\"");
          }

        elemContent.append(propertyRef);
        // Child content is written by including the stream rule named after the element's local
        // name plus .MapFrom on the embedded page; createClassDefinitions names stream rules by
        // element local name with MapFrom type.
        elemContent.append("\"><pega:withEmbedded name=\"$this\"><pega:include type=\"Rule-Obj-XML\" name=\"");
        elemContent.append(aDefQName.localName);
        if (aDefQName.isRepeating)
          elemContent.append(".MapFrom\"/></pega:withEmbedded></pega:forEach>\n");
        else
          elemContent.append(".MapFrom\"/></pega:withEmbedded></pega:withReference>\n");
      }

    // Registering the element in mElementMap under the page class is what makes
    // createClassDefinitions emit parse and stream rule instances for that class and element; the
    // hint-overridden class is used when given.
    if (this.mGenerateParseRules || this.mGenerateStreamRules)
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Adding element " + aDefQName + " for parse and stream generation for class " + pageClass);
        this.addToElemMap(pageClass, aDefQName);
      }
  }

  /**
   * Private method which adds an 'any content' action for parse
   * rules whenever an 'any' tag is found
   */
  private void addAnyContentAction(String aParseUtil, boolean isRepeating)
  {
    // Use an "*" to handle any element names and then specify the action
    ClipboardProperty actionList = this.mCurrentParseRulePage.getProperty("pyParseSteps");
    // A * source path matches any element; maxOccurs on the any decides between Find All Nodes and
    // Find Node.
    ClipboardPage actionPage = actionList.getPageValue(-1);
    actionPage.putString("pySourcePath", "*");
    if (isRepeating)
      actionPage.putString("pyAction", "Find All Nodes");
    else
      actionPage.putString("pyAction", "Find Node");
    actionPage.putString("pyTarget", "");

    // If a special parse utility is specified, override the
    // default action
    if (aParseUtil != null && aParseUtil.length() > 0)
      {
        // Use an "*" to handle any element names and then specify the action
        actionPage.putString("pySourcePath", "*");
        // A non-empty utility overwrites the action on the same step instead of adding another
        // step.
        actionPage.putString("pyAction", aParseUtil);
        actionPage.putString("pyTarget", "");
      }
  }

  /**
   * Private method which adds an 'any attribute' action for parse
   * rules whenever an 'any attribute' tag is found
   */
  private void addAnyAttributeAction(String aParseUtil)
  {
    // Use an "@*" to handle any attribute names, and specify the
    // action for the attribute
    ClipboardProperty actionList = this.mCurrentParseRulePage.getProperty("pyParseSteps");
    // @* matches any attribute; Find All Nodes is used whatever the occurrence.
    ClipboardPage actionPage = actionList.getPageValue(-1);
    actionPage.putString("pySourcePath", "@*");
    actionPage.putString("pyAction", "Find All Nodes");
    actionPage.putString("pyTarget", "");

    // If a special parse utility is specified, override the
    // default action
    if (aParseUtil != null && aParseUtil.length() > 0)
      {
        // Use an "@*" to handle any attribute names and then specify the action
        actionPage.putString("pySourcePath", "@*");
        // A non-empty utility replaces the action on the same step.
        actionPage.putString("pyAction", aParseUtil);
        actionPage.putString("pyTarget", "");
      }
  }

  /**
   * Private method to create actual rules from collected data and add
   * them to the results page.
   */
  private ClipboardPage createClassDefinitions()
    throws PRException
  {
    if (this.mThread == null)
      throw new PRException("Thread object is null");

    ClipboardPage classDefs = null;
    // An existing page named mResultsPageName is reused and appended to; otherwise a new list page
    // is created under that name, or with a null name if none was set.
    if (this.mResultsPageName != null && this.mResultsPageName.length() > 0 && this.mThread.pageExists(this.mResultsPageName))
      {
        classDefs = this.mThread.getPage(this.mResultsPageName);
      }
    else
      {
        classDefs = this.mThread.createPage("Code-Pega-List", this.mResultsPageName);
      }
    // Every generated rule page is appended to this list.
    ClipboardProperty resultList = classDefs.getProperty("pxResults");

    // Add the pages to the clipboard by iterating
    // through the single-instance class map
    if (this.mGenerateClassRules)
      {
        // Class pages are added parents first, in the order orderClassNames gives; the other rule
        // kinds follow in HashMap order.
        List classNameList = this.orderClassNames(this.mClassMap);
        Iterator classNames = classNameList.iterator();
        while (classNames.hasNext())
          {
            String className = (String)classNames.next();
            ClipboardPage classPage = (ClipboardPage)this.mClassMap.get(className);
            resultList.add(classPage);
          }
      }

    // Next add any generated properties by iterating through
    // the collection of property lists
    if (this.mGeneratePropertyRules)
      {
        // Property pages are added in the order they were created within each class.
        Iterator classNames = this.mPropertyMap.keySet().iterator();
        while (classNames.hasNext())
          {
            String className = (String)classNames.next();
            List newProperties = (List)this.mPropertyMap.get(className);
            Iterator iter = newProperties.iterator();
            while(iter.hasNext())
              {
                ClipboardPage propertyPage = (ClipboardPage)iter.next();
                resultList.add(propertyPage);
              }
          }
      }

    // Next add any generated models by iterating through the
    // collection of model pages
    if (this.mGenerateModelRules)
      {
        Iterator classNames = this.mModelMap.keySet().iterator();
        while (classNames.hasNext())
          {
            String className = (String)classNames.next();
            ClipboardPage modelPage = (ClipboardPage)this.mModelMap.get(className);
            // The stored model is copied first, because addInheritedModelContent reads parents
            // from mModelMap; adding inherited entries to the stored page would give a grandchild
            // those entries twice.
            modelPage = (ClipboardPage)modelPage.copy();

            // We add the model content by providing it the class name of the object
            // that is being modeled
            this.addInheritedModelContent(modelPage, className);
            resultList.add(modelPage);
          }
      }

    // Next add any generated parse rules by iterating through
    // the collection of parse rule pages
    if (this.mGenerateParseRules)
      {
        Iterator classNames = this.mParseRuleMap.keySet().iterator();
        while (classNames.hasNext())
          {
            String className = (String)classNames.next();
            // Parse rules are only emitted for classes with registered elements; a class never
            // reached through an element gets none.
            List elemList = (List)this.mElementMap.get(className);

            // if there are no elements found for this class don't write an empty rule
            if (elemList != null)
              {
                ClipboardPage rulePage = (ClipboardPage)this.mParseRuleMap.get(className);
                if (rulePage == null)
                  throw new PRException("Unexpected error, no parse rule data found for class '" +
                                        className + "'");
                // Copied for the same reason as models, so stored steps stay free of inherited
                // ones.
                rulePage = (ClipboardPage)rulePage.copy();

                // Add any inherited parse steps
                this.addInheritedParseRuleContent(rulePage, className);

                // Add a new instance for each element mapped to the class
                Iterator elems = elemList.iterator();
                while(elems.hasNext())
                  {
                    QName elemRef = (QName)elems.next();
                    // One instance per element mapped to the class; e.g. elements Bill and Ship of
                    // class Address yield two instances with the same steps.
                    ClipboardPage newPage = (ClipboardPage)rulePage.copy();
                    String elemNamespace = elemRef.namespaceURI;
                    // No-namespace elements use DEFAULT_NAMESPACE_KEY, the same key the Call
                    // Parse-XML steps name.
                    if (elemNamespace.length() == 0)
                      elemNamespace = DEFAULT_NAMESPACE_KEY;
                    
                    newPage.putString("pyNamespace", elemNamespace);
                    newPage.putString("pyElementName", elemRef.localName);
                    resultList.add(newPage);
                  }
              }
          }
      }

    // Next add any generated stream rules by iterating through
    // the collection of stream content pages
    if (this.mGenerateStreamRules)
      {
        Iterator classNames = this.mStreamRuleMap.keySet().iterator();
        while (classNames.hasNext())
          {
            String className = (String)classNames.next();
            List elemList = (List)this.mElementMap.get(className);

            // If there are no elements found for this class don't write an empty rule
            if (elemList != null)
              {
                StreamRule ruleContent = (StreamRule)this.mStreamRuleMap.get(className);
                if (ruleContent == null)
                  throw new PRException("Unexpected error, no stream rule data found for class '" +
                                        className + "'");
                // Copied so inherited content stays off the stored rule.
                ruleContent = ruleContent.copy();

                // Add any inherited content
                this.addInheritedStreamRuleContent(ruleContent, className);

                // Add a new instance for each element local name mapped to the class
                Set elemSet = new HashSet();
                // Stream rules are keyed by local name only, so elements of the same name in
                // different namespaces share the first one's stream.
                Iterator elems = elemList.iterator();
                while(elems.hasNext())
                  {
                    QName elemRef = (QName)elems.next();
                    // If the current local name exists, then that means we've
                    // already written the stream rule data
                    if (!elemSet.contains(elemRef.localName))
                      {
                        ClipboardPage newPage = (ClipboardPage)ruleContent.rulePage.copy();

                        // Add the stream source information
                        newPage.putString("pyStreamName", elemRef.localName);
                        // The element QName decides the root tag and its prefix.
                        newPage.putString("pySourceStream", this.createStreamContent(elemRef, ruleContent));
                        resultList.add(newPage);
                        elemSet.add(elemRef.localName);
                      }
                  }
              }
          }
      }

    // Finally, return the compiled list as a page object
    return classDefs;
  }

  /**
   * Recursive method which promotes inherited model content
   */
  private void addInheritedModelContent(ClipboardPage aModelPage, String aClassName)
    throws PRException
  {
    // Walks mDerivedTypeMap upward; each ancestor's entries go in front of what is there, so the
    // list ends up grandparent, parent, own entries.
    String parentName = (String)this.mDerivedTypeMap.get(aClassName);
    if (parentName != null)
      {
        ClipboardPage parentPage = (ClipboardPage)this.mModelMap.get(parentName);
        // The parent must have model data; checkGlobalTypeSet in the derivation handlers queues it
        // for generation.
        if (parentPage == null)
          throw new PRException("Unexpected error, no model data found for class '" +
                                parentName + "'");

        // Match the model content from the base class to the current page
        ClipboardProperty propertyList = aModelPage.getProperty("pyProperties");
        ClipboardProperty parentList = parentPage.getProperty("pyProperties");

        // Insert the parent's property entries at the top of the current list
        int stepCount = parentList.size();
        // The index runs from the last entry down to 1, each going in at position 1, so the
        // parent's order is kept: parent A, B over own C gives C, then B C, then A B C.
        for(int i = stepCount; i > 0; i--)
          {
            ClipboardPage parseStep = parentList.getPageValue(i);
            propertyList.add(1, parseStep);
          }

        // The parent object itself might still need to do some inheriting,
        // so continue up the tree until we hit a parent object with no parent
        this.addInheritedModelContent(aModelPage, parentName);
      }
  }

  /**
   * Recursive method which promotes inherited parse rule content
   */
  private void addInheritedParseRuleContent(ClipboardPage aRulePage, String aClassName)
    throws PRException
  {
    String parentName = (String)this.mDerivedTypeMap.get(aClassName);
    if (parentName != null)
      {
        ClipboardPage parentPage = (ClipboardPage)this.mParseRuleMap.get(parentName);
        if (parentPage == null)
          throw new PRException("Unexpected error, no parse rule data found for class '" +
                                parentName + "'");

        // Match the parse rule content from the base class to the current page
        ClipboardProperty parseSteps = aRulePage.getProperty("pyParseSteps");
        ClipboardProperty parentSteps = parentPage.getProperty("pyParseSteps");

        // Insert the parent's parse steps at the top of the current list
        int stepCount = parentSteps.size();
        // Same ordering as for models: parent steps run before the child's own.
        for(int i = stepCount; i > 0; i--)
          {
            ClipboardPage parseStep = parentSteps.getPageValue(i);
            parseSteps.add(1, parseStep);
          }

        // The parent object itself might still need to do some inheriting,
        // so continue up the tree until we hit a parent object with no parent
        this.addInheritedParseRuleContent(aRulePage, parentName);
      }
  }

  /**
   * Recursive method which promotes inherited stream rule content
   */
  private void addInheritedStreamRuleContent(StreamRule aRuleContent, String aClassName)
    throws PRException
  {
    String parentName = (String)this.mDerivedTypeMap.get(aClassName);
    if (parentName != null)
      {
        StreamRule parentContent = (StreamRule)this.mStreamRuleMap.get(parentName);
        if (parentContent == null)
          throw new PRException("Unexpected error, no stream rule data found for class '" +
                                parentName + "'");

        // Copy any parent stream rule attribute info, insert any parent
        // stream rule element info at the top of the current content
        // and then continue on to the parent's parent if necessary
        aRuleContent.attrContent.putAll(parentContent.attrContent);
        // Parent element fragments go in front, so inherited children are written first; parent
        // attribute fragments were merged just before.
        aRuleContent.elemContent.insert(0, (Object)parentContent.elemContent);
        this.addInheritedStreamRuleContent(aRuleContent, parentName);
      }
  }

  /**
   * Recursive method to determine the built-in XSD base type of a
   * simpletype definition
   */
  private QName resolveBuiltInBaseType(Element aNode)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Resolving XSD base type of simpleType reference...");

    // Determine the type of content so we can traverse it properly
    Element contentNode = this.getContentElement(aNode);
    // A simpleType must have content.
    if (contentNode == null)
      throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                            "' contains a simpleType definition with no content");
    String nodeName = contentNode.getLocalName();
    if (nodeName.equals("restriction"))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Found restriction node, looking for base type reference...");

        contentNode = this.getContentElement(aNode);
        if (contentNode == null)
          throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                "' contains a simpleType restriction with no content");
        // The base is read from the restriction; a chain where A restricts B and B restricts int
        // recurses until an XSD type is reached and returns int.
        QName typeRef = this.getAttributeValueAsQName(contentNode, "base");
        if (typeRef == null)
          throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                "' contains a simpleType restriction that has no " +
                                "base type reference");
        if (Constants.isSchemaXSD(typeRef.namespaceURI))
          {
            // Found it, now we just need to return the namespace and local name
            // of the XSD base type
            return typeRef;
          }
        // Look for another simple type named after this reference.
        else
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Recursively resolving simpleType: " + typeRef);
            // A non-XSD base must be another global simpleType in a loaded namespace.
            Element typeNode = this.resolveGlobalReference("simpleType", typeRef);
            if (typeNode != null)
              return this.resolveBuiltInBaseType(typeNode);
            else
              {
                // Can't figure out the base type, so we have no choice but to
                // assume it's some kind of string.
                String msg = "Schema for namespace '" + this.mTargetNamespace + "'" +
                             " contains a reference to an unrecognized simpleType " +
                             "object: " + typeRef + ", defaulting property type to 'Text'";
                oLog.warn(msg);
                this.mParseWarnings.add(msg);
                // An empty QName later maps to Text.
                return new QName();
              }
          }
      }
    else if (nodeName.equals("list") || nodeName.equals("union"))
      {
        // Can't figure out the base type, so we have no choice but to
        // assume it's some kind of string.
        return new QName();
      }
    else
      {
        // Content other than restriction, list or union aborts generation.
        throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                              "' contains a simpleType definition with " +
                              "unrecognized content: " + nodeName);
      }
  }

  /**
   * Private method to extract a QName value from the given XSD attribute
   * name and with an qName value
   */
  private QName getAttributeValueAsQName(Element aNode, String aAttrName)
    throws PRException
  {
    // A missing attribute gives null, which callers use to choose between a reference or type and
    // inline content.
    String nameVal = XMLUtils.getAttributeValue(aNode, aAttrName);
    if (nameVal == null)
      return null;
    return this.resolveQualifiedName(aNode, nameVal);
  }

  /**
   * Private method to extract and resolve a QName value from an
   * XML element node
   */
  private QName resolveQualifiedName(Element aNode, String aNameVal)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Attempting to resolve a namespace URI for " + aNameVal);

    // Check for a valid namespace prefix
    String prefix = "";
    String localName = aNameVal;
    // Splits at the first colon, e.g. tns:Order gives prefix tns and local name Order; a leading
    // colon is not taken as a prefix.
    int idx = aNameVal.indexOf(':');
    if (idx > 0)
      {
        prefix = aNameVal.substring(0, idx);
        localName = aNameVal.substring(idx + 1);
      }

    // Make sure the prefix resolves to a namespace, otherwise
    // assume it's the target namespace if there is no prefix
    String namespaceURI = XMLUtils.resolveNamespaceURI(aNode, prefix);
    // The prefix is resolved in the node's scope; for the empty prefix that is the default
    // namespace.
    if (namespaceURI == null)
      {
        if (prefix.length() > 0)
          {
            // The xml prefix needs no declaration, so it maps straight to NS_XML_1998.
            if (prefix.equals("xml"))
              {
                namespaceURI = NS_XML_1998;
              }
            else
              {
                throw new PRException("Schema for namespace '" + this.mTargetNamespace +
                                      "' contains invalid namespace prefix: " + prefix);
              }
          }
        else
          {
            // With no prefix and no default namespace, the current target namespace is assumed.
            namespaceURI = this.mTargetNamespace;
          }
      }

    // Finally, return the new QName object
    return new QName(namespaceURI, localName);
  }

  /**
   * Private method that resolves a global reference name based on
   * the provided component type and qualified name. This
   * should work across all components.
   */
  private Element resolveGlobalReference(String aComponentType, QName aRefVal)
  {
    String namespace = aRefVal.namespaceURI;
    String componentName = aRefVal.localName;

    // See if the referenced type is stored in the schema map
    List nodeList = (List)this.mSchemaMap.get(namespace);
    // Only documents under the reference's namespace are searched; components of skipped or never
    // imported namespaces stay unresolved.
    if (nodeList != null)
      {
        // If we found a list of schema nodes for this namespace, then
        // check them all
        Iterator nodeIter = nodeList.iterator();
        while(nodeIter.hasNext())
          {
            Element schemaNode = (Element)nodeIter.next();
            // Direct children of the schema elements, i.e. global components of the requested
            // kind.
            List childNodes = XMLUtils.getNamedChildElements(schemaNode, aComponentType);
            Iterator childIter = childNodes.iterator();
            while(childIter.hasNext())
              {
                Element childNode = (Element)childIter.next();
                String nameVal = XMLUtils.getAttributeValue(childNode, "name");
                if (componentName.equals(nameVal))
                  {
                    // The first match across the namespace's documents wins.
                    return childNode;
                  }
              }
          }
      }
    return null;
  }

  /**
   * Private method which makes sure the given complexType or element
   * reference is in the global type set; if it is not, it is added and
   * its type definition is pushed onto the stack for processing.
   */
  private void checkGlobalTypeSet(QName aTypeRef, boolean isElement)
    throws PRException
  {
    // Determine if we are looking for a complexType or element and then
    // get the type ID and check the global type set
    String namespaceURI = (this.mSchemaMap.size() > 1) ? aTypeRef.namespaceURI : null;
    // Builds the ID exactly as the initialize methods did, with the namespace only when several
    // are loaded.
    String typeID = createTypeIDString(namespaceURI, aTypeRef.localName, isElement);
    this.checkGlobalTypeSet(typeID);
  }

  /**
   * Overloaded method that accepts the type ID string directly
   */
  private void checkGlobalTypeSet(String aTypeID)
    throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Checking for " + aTypeID + " in global type set");

    // Membership means already queued or generated, so within a run each global type is generated
    // once.
    if (!this.mGlobalTypeSet.contains(aTypeID))
      {
        // Look for the type in the type definition map, if we don't find
        // it, then it's not a valid type at all
        TypeDefinition typeDef = (TypeDefinition)this.mTypeIDToTypeDefMap.get(aTypeID);
        // Only IDs of named types and of inline-typed global elements have definitions; any other
        // ID aborts generation.
        if (typeDef == null)
          throw new PRException("Type ID is not valid: " + aTypeID);

        if (oLog.isDebugEnabled())
          oLog.debug("Adding " + aTypeID + " to global type set");
        this.mGlobalTypeSet.add(aTypeID);

        // Push the type definition onto the stack so we can process it
        this.mTypeDefStack.push(typeDef);
      }
  }

  private void addToElemMap(String className, QName elemQName)
  {
    // Keeps one QName per element per class, compared by namespace and local name; the first QName
    // added, with its flags, is kept.
    if (oLog.isDebugEnabled())
      oLog.debug("Adding element " + elemQName + " for parse and stream generation for class " + className);
    List elemList = (List)this.mElementMap.get(className);
    // A new list is created on the first element of a class.
    if (elemList == null)
      {
        elemList = new ArrayList();
        elemList.add(elemQName);
        this.mElementMap.put(className, elemList);
      }
    else if (!elemList.contains(elemQName))
      {
        elemList.add(elemQName);
      }
  }

  /**
   * Private method that checks for any reference directives that
   * might be associated with date and time references
   */
  private static String getReferenceDirective(String aSchemaType)
  {
    // Only dateTime, date and time get a formatting scriptlet; any other type, or null, references
    // the value directly.
    if (aSchemaType != null)
      {
        if (aSchemaType.equals("dateTime"))
          {
            return "<% tools.appendString(" +
                   "com.lanritec.belvarex.pub.util.PRDateFormat.formatXSDDateTime(" +
                   "tools.getActive().toDate())); %>";
          }
        else if (aSchemaType.equals("date"))
          {
            return "<% tools.appendString(" +
                   "com.lanritec.belvarex.pub.util.PRDateFormat.formatXSDDate(" +
                   "tools.getActive().toDate())); %>";
          }
        else if (aSchemaType.equals("time"))
          {
            return "<% tools.appendString(" +
                   "com.lanritec.belvarex.pub.util.PRDateFormat.formatXSDTime(" +
                   "tools.getActive().toDate())); %>";
          }
      }
    return "<pega:reference name=\"$this\" mode=\"normal\"/>";
  }

  /**
   * Private static method to extract a content element from a node.
   * This will automatically skip any annotation nodes that
   * might occur in place
   */
  private static Element getContentElement(Element aNode)
  {
    Element contentNode = XMLUtils.getFirstChildElement(aNode);
    // Only one leading annotation is skipped.
    if (contentNode != null && contentNode.getLocalName().equals("annotation"))
      contentNode = XMLUtils.getNextSiblingElement(contentNode);
    return contentNode;
  }

  /**
   * Private static method to resolve a relative location against a base
   * directory into a file system path
   */
  private static PRFile resolveDocumentPath(String aLocation, PRFile aBasePath)
  {
    // Without a base directory the location is used as given.
    if (aBasePath != null)
      return new PRFile(aBasePath, aLocation);
    else
      return new PRFile(aLocation);
  }

  /**
   * Private static method to resolve a relative location against a base URL
   */
  private static URL resolveDocumentURL(String aLocation, URL aBaseURL)
    throws MalformedURLException
  {
    // A relative location replaces the last path segment of the base URL; without a base the
    // location must be absolute or MalformedURLException is thrown.
    if (aBaseURL != null)
      {
        return new URL(aBaseURL, aLocation);
      }
    else
      {
        return new URL(aLocation);
      }
  }

  /**
   * Static method to search the attributes of this node looking for any
   * Pega modifier attributes in its namespace
   *
   * @return a map with the list of found key-value property pairs
   */
  private static Map findSchemaHints(Element aNode)
  {
    Map schemaHints = new HashMap();
    NamedNodeMap attrList = aNode.getAttributes();
    int attrCount = attrList.getLength();
    for (int i = 0; i < attrCount; i++)
      {
        Attr attrNode = (Attr)attrList.item(i);
        String attrNS = attrNode.getNamespaceURI();
        // Only attributes in NS_PEGA are collected, keyed by local name; attributes in no
        // namespace are skipped.
        if (attrNS != null && attrNS.equals(NS_PEGA))
          schemaHints.put(attrNode.getLocalName(), attrNode.getValue());
      }
    return schemaHints;
  }

  /**
   * Private static method which takes a list of property data
   * and adds string properties to the given Clipboard page.
   * If a property that starts with "PEGA_" is found, it is
   * assumed to be processed previously and is skipped in this process.
   */
  private static void setStringProperties(ClipboardPage aPage, Map aSchemaHints)
  {
    Iterator keys = aSchemaHints.keySet().iterator();
    while (keys.hasNext())
      {
        String key = (String)keys.next();
        // Non-PEGA_ hints are copied as page properties of the same name, so a hint such as
        // pyLabel overwrites the generated value set before this call.
        if (!key.startsWith("PEGA_"))
          {
            String val = (String)aSchemaHints.get(key);
            if (oLog.isDebugEnabled())
              oLog.debug("Setting value of " + key + " to '" + val + "'");
            aPage.putString(key, (String)aSchemaHints.get(key));
          }
      }
  }

  /**
   * Private static method which checks an element node occurances or an
   * attribute node's use property to see if it is required or not
   */
  private static boolean checkRequired(Element aNode, boolean isAttribute)
  {
    if (isAttribute)
      {
        // Check the attribute node's 'use' value, if the value is
        // not set, then the default value is 'optional' which equates to 'false'
        String use = XMLUtils.getAttributeValue(aNode, "use");
        // For attributes only use equal to required counts; absent or any other value is optional.
        if (use == null)
          return false;
        else
          if (use.equals("required"))
            return true;
          else
            return false;
      }
    else
      {
        // Check the element node's 'minOccurs' value, if the value is
        // not set, then the default value is '1' which equates to 'true'
        String minOccurs = XMLUtils.getAttributeValue(aNode, "minOccurs");
        // For elements minOccurs absent means required, the text 0 means optional, and any other
        // text such as 2 means required.
        if (minOccurs == null)
          return true;
        else
          if (minOccurs.equals("0"))
            return false;
          else
            return true;
      }
  }

  /**
   * Private static method which takes an element node and determines whether
   * it can use the 'maxOccurs' value to declare that it is repeating or not
   */
  private static boolean checkRepeating(Element aNode)
  {
    // Check the element node's 'maxOccurs' value, if the value is
    // not set, then the default value is '1' which equates to 'false'
    String maxOccurs = XMLUtils.getAttributeValue(aNode, "maxOccurs");
    if (maxOccurs == null)
      {
        return false;
      }
    else
      {
        try
          {
            // unbounded or a number above 1 repeats, e.g. 5; 0 and 1 do not, and text such as abc
            // is caught and treated as not repeating.
            if (maxOccurs.equals("unbounded") || Integer.parseInt(maxOccurs) > 1)
              return true;
            else
              return false;
          }
        catch (NumberFormatException e)
          {
            // A non-numeric value is treated as not repeating
            return false;
          }
      }
  }

  /**
   * Private static method which checks an element node's form attribute
   * value or the schema default form for all elements. If no local form
   * value is set and no schema default value is set, the default is unqualified.
   */
  private static boolean elementFormIsQualified(Element aNode, String aNamespace)
    throws PRException
  {
    return formIsQualified(aNode, aNamespace, "element");
  }

  /**
   * Private static method which checks an attribute node's form attribute
   * value or the schema default form for all attributes. If no local form
   * value is set and no schema default value is set, the default is unqualified.
   */
  private static boolean attributeFormIsQualified(Element aNode, String aNamespace)
    throws PRException
  {
    return formIsQualified(aNode, aNamespace, "attribute");
  }

  /**
   * Private static method which checks the local form value or the
   * schema form default value and returns as a boolean
   */
  private static boolean formIsQualified(Element aNode, String aNamespace, String aComponentType)
    throws PRException
  {
    // Check for the local form attribute
    String formVal = XMLUtils.getAttributeValue(aNode, "form");
    // The local form overrides the schema default; any other value throws.
    if (formVal != null)
      {
        if (formVal.equals("qualified"))
          return true;
        else if (formVal.equals("unqualified"))
          return false;
        else
          throw new PRException("Schema for namespace '" + aNamespace +
                                "' contains invalid form attribute value '" +
                                formVal + "' in " + aComponentType +
                                " declaration '" + XMLUtils.getAttributeValue(aNode, "name") + "'");
      }

    // Now look for the schema form attribute, first determine the form attribute name
    // and then search upward to the parent schema tag, if it is an actual schema node
    // and the form is specifically set, then return the form value as a boolean flag
    String attrName = aComponentType + "FormDefault";
    // Walks up to the nearest ancestor schema element that sets the default, e.g.
    // elementFormDefault; the walk ends at the document node, which is not an element.
    Node n = aNode;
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
                  throw new PRException("Schema for namespace '" + aNamespace +
                                        "' contains invalid " + attrName +
                                        " attribute value '" + formVal + "'");
              }
          }
        n = n.getParentNode();
      }
    // If we never could find a form default setting, return false
    return false;
  }

  /**
   * Private static method to return the default or fixed value if found
   * on the given element node instance. If an 'default' or 'fixed' value
   * isn't set, then return the default value that is a pair of empty double quotes
   */
  private static String getDefaultValue(Element aNode)
  {
    // Check for default, then fixed, and if neither can be found then return empty quotes
    String defaultVal = XMLUtils.getAttributeValue(aNode, "default");
    // default is preferred over fixed; the result is wrapped in quotes, e.g. default 10 gives 10
    // in quotes.
    if (defaultVal == null)
      defaultVal = XMLUtils.getAttributeValue(aNode, "fixed");
    if (defaultVal != null)
      return '"' + defaultVal + '"';
    else
      return DEFAULT_VAL;
  }

  /**
   * Private static method to order class names so that parent classes
   * come before the classes derived from them where possible
   */
  private static List orderClassNames(Map aClassMap)
  {
    // Classes deriving from DEFAULT_CLASS start the result list.
    List resultList = new ArrayList();
    Stack derivedClasses = new Stack();

    // First make sure we have all the root class names
    Set classSet = aClassMap.keySet();
    Iterator classNames = classSet.iterator();
    while (classNames.hasNext())
      {
        // Classes deriving from the default base class are added to the list
        // directly, all others are put on the stack
        String className = (String)classNames.next();
        ClipboardPage classPage = (ClipboardPage)aClassMap.get(className);
        String derivesFrom = classPage.getString("pyDerivesFrom");
        // All others are inserted at the bottom of the stack, index 0, while pop takes from the
        // top.
        if (derivesFrom.equals(DEFAULT_CLASS))
          resultList.add(className);
        else
          derivedClasses.add(0, className);
      }

    // Now loop through the stack until it is empty, matching children to
    // parents.
    while(derivedClasses.size() > 0)
      {
        // If the parent is not yet in the list but is still on the stack,
        // then put this class back at the bottom of the stack
        String className = (String)derivedClasses.pop();
        ClipboardPage classPage = (ClipboardPage)aClassMap.get(className);
        String derivesFrom = classPage.getString("pyDerivesFrom");
        // A class whose parent is still on the stack goes back to the bottom. For example, with A
        // a root, B deriving from A and C from B on the stack with C on top, C is put back, B is
        // added, then C; a parent not generated here is treated as placed.
        if (!resultList.contains(derivesFrom) && derivedClasses.contains(derivesFrom))
          derivedClasses.add(0, className);

        // otherwise add it to the list
        else
          resultList.add(className);
      }
    return resultList;
  }

  /**
   * Static method to convert an XML Schema type to a Pega string type
   */
  private static String XSDToPropertyType(String aXSDType)
  {
    // A null type gives Text, like any unknown name.
    if (aXSDType == null)
      return DEFAULT_TYPE;

    String stringType = (String)gStringTypes.get(aXSDType);
    if (stringType != null)
      return stringType;
    else
      return DEFAULT_TYPE;
  }

  /**
   * Static method to create a convenience type ID string based on
   * the URI and local name components for either complexTypes or
   * element
   */
  private static String createTypeIDString(String aNamespaceURI, String aTypeName, boolean isElement)
  {
    // Examples: Order (complexType) with one namespace loaded, or Order (element of namespace ns)
    // when several are.
    StringBuffer buf = new StringBuffer();
    buf.append(aTypeName);
    buf.append(isElement ? " (element" : " (complexType");
    if (aNamespaceURI != null && aNamespaceURI.length() > 0)
      {
        buf.append(" of namespace ");
        buf.append(aNamespaceURI);
      }
    buf.append(')');
    return buf.toString();
  }

  /**
   * Public static method to create a convenience QName ID string
   */
  public static String createQNameString(String aNamespaceURI, String aLocalName)
  {
    // e.g. {ns}Order; an empty namespace gives {}Order.
    return '{' + aNamespaceURI + '}' + aLocalName;
  }

}
