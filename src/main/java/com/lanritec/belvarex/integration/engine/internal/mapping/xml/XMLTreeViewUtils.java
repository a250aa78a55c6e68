/*
 * Writes a sample XML instance of a schema tree kept on clipboard pages, counts the tree nodes a
 * schema element or complex type yields, and lists substitutes for an element or type.
 * createSampleXMLInstance starts at the first root node, and appendNode recurses through
 * pyTreeNodes. appendNode reads each node's pyUserData page through the small accessors and fills
 * leaf text from sampleValue. The countChildNodes family walks complex types, model groups and
 * attribute groups with one identity map shared per top-level call, so a type, referenced group or
 * attribute group reached again adds nothing and cycles end. findSubstitutions copies substitution
 * elements and derived types into lists the caller passes in.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeReference;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponent;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentList;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDElementReference;
import com.lanritec.belvarex.pub.services.xsd.XSDElementWildcard;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Helpers of the XML tree view of XML parse and stream rules (the pyTree page: nodes in
 * pyTreeNodes, each described by its pyUserData page with pyNodeName, pyNodeNamespaceURI,
 * pyNodeType, pyXSDBaseType, pyDefaultValue, pyIsSOAPArray, as ParseXmlObjectAssemblyHelper reads
 * them) and of the schema the tree is built from.
 */
public final class XMLTreeViewUtils
{
  /**
   * Declared as xsi on an encoded sample's root so the xsi:type marks on its leaves resolve;
   * NS_XSD is declared beside it as xsd for the type names those marks use.
   */
  private static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";

  private XMLTreeViewUtils()
  {
  }

  /** A sample document of the tree (document style); see the three-argument form. */
  public static String createSampleXMLInstance(ClipboardPage aTreePage, boolean aIsEncoded)
  {
    return createSampleXMLInstance(aTreePage, false, aIsEncoded);
  }

  /**
   * A sample XML instance of the tree's root node: every element once, attributes on their
   * element, leaf text the node's default value or a sample of its schema type. Namespaces are set
   * as default namespaces where they change. In RPC style the root is the unqualified part
   * accessor; encoded content marks typed leaves with xsi:type.
   */
  public static String createSampleXMLInstance(ClipboardPage aTreePage, boolean aIsRPC, boolean aIsEncoded)
  {
    // Only the first root page is written, since clipboard lists are read from index 1 here; an
    // absent or empty list gives an empty string.
    ClipboardProperty roots = aTreePage.getIfPresent("pyTreeNodes");
    if (roots == null || roots.size() == 0) {
      return "";
    }
    StringBuilder buf = new StringBuilder();
    // A parent namespace of null puts appendNode in RPC mode, where the root is written
    // unqualified; the empty string instead makes any non-empty namespace of the root be declared
    // as its default namespace.
    appendNode(buf, roots.getPageValue(1), 0, aIsRPC ? null : "", aIsEncoded, true, false);
    return buf.toString();
  }

  private static ClipboardPage userData(ClipboardPage aNode)
  {
    ClipboardProperty data = aNode.getIfPresent("pyUserData");
    // Null when the node has no pyUserData; every caller below treats that as a node without
    // metadata.
    return data == null ? null : data.getPageValue();
  }

  private static String nodeName(ClipboardPage aNode, ClipboardPage aData)
  {
    String name = aData == null ? "" : aData.getString("pyNodeName");
    // Falls back to the node's pyName when there is no user data or pyNodeName is empty.
    return name.length() > 0 ? name : aNode.getString("pyName");
  }

  private static String nodeNamespace(ClipboardPage aData)
  {
    // Quotes around the stored URI are stripped before it is compared or written.
    return aData == null ? "" : StringUtils.stripQuotes(aData.getString("pyNodeNamespaceURI"));
  }

  private static boolean isAttribute(ClipboardPage aData)
  {
    // Only nodes typed attribute, in any case, are written as attributes; a node without user data
    // is written as an element.
    return aData != null && "attribute".equalsIgnoreCase(aData.getString("pyNodeType"));
  }

  /** aParentNS null: the element is written unqualified whatever its namespace (RPC accessor). */
  private static void appendNode(StringBuilder aBuf, ClipboardPage aNode, int aDepth, String aParentNS, boolean aIsEncoded, boolean aIsRoot, boolean aIsArrayItem)
  {
    ClipboardPage data = userData(aNode);
    // Children of a SOAP array are all written as item, whatever their own names.
    String name = aIsArrayItem ? "item" : nodeName(aNode, data);
    // In RPC mode the element's own namespace is ignored, so no xmlns is written for it.
    String ns = aParentNS == null ? "" : nodeNamespace(data);
    // Two spaces of indentation per level.
    for (int i = 0; i < aDepth; i++) {
      aBuf.append("  ");
    }
    aBuf.append('<').append(name);
    // A default namespace is declared only where it differs from the parent's: parent urn:a and
    // child urn:a writes none, while a child with an empty namespace writes xmlns="" to undo the
    // inherited one.
    if (aParentNS != null && !ns.equals(aParentNS)) {
      aBuf.append(" xmlns=\"").append(XMLUtils.encodeString(ns)).append('"');
    }
    if (aIsRoot && aIsEncoded) {
      aBuf.append(" xmlns:xsi=\"").append(NS_XSI).append("\" xmlns:xsd=\"").append(NS_XSD).append('"');
    }
    // The first pass over the children writes attributes inside the start tag and only notes
    // whether any element child exists; the second pass below writes the elements.
    ClipboardProperty children = aNode.getIfPresent("pyTreeNodes");
    int count = children == null ? 0 : children.size();
    int attributeNS = 0;
    boolean hasElements = false;
    for (int i = 1; i <= count; i++) {
      ClipboardPage child = children.getPageValue(i);
      ClipboardPage childData = userData(child);
      if (!isAttribute(childData)) {
        hasElements = true;
        continue;
      }
      String attrNS = nodeNamespace(childData);
      aBuf.append(' ');
      if (attrNS.length() > 0) {
        // Each namespaced attribute gets its own prefix declared on the same element, numbered per
        // element: two such attributes give a1 and a2, and the next element starts again at a1.
        String prefix = "a" + (++attributeNS);
        aBuf.append("xmlns:").append(prefix).append("=\"").append(XMLUtils.encodeString(attrNS)).append("\" ").append(prefix).append(':');
      }
      // The attribute value follows the same sampleValue rules as leaf text and is encoded; the
      // attribute name is written as it stands.
      aBuf.append(nodeName(child, childData)).append("=\"").append(XMLUtils.encodeString(sampleValue(childData))).append('"');
    }
    // Children compare against this element's namespace, except under an RPC accessor, where they
    // compare against the empty string and so declare any namespace they have.
    String childNS = aParentNS == null ? "" : ns;
    // An element whose children are all attributes counts as a leaf and gets sample text instead
    // of child elements.
    if (hasElements) {
      aBuf.append(">\n");
      boolean array = data != null && "true".equalsIgnoreCase(data.getString("pyIsSOAPArray"));
      for (int i = 1; i <= count; i++) {
        ClipboardPage child = children.getPageValue(i);
        if (!isAttribute(userData(child))) {
          appendNode(aBuf, child, aDepth + 1, childNS, aIsEncoded, false, array);
        }
      }
      // Closing-tag indentation is written only after child lines; a leaf closes on the same line
      // as its text.
      for (int i = 0; i < aDepth; i++) {
        aBuf.append("  ");
      }
    }
    else {
      String type = data == null ? "" : data.getString("pyXSDBaseType");
      // Encoded leaves carry xsi:type with the base type in the xsd prefix declared on the root;
      // nodes without a base type get no mark.
      if (aIsEncoded && type.length() > 0) {
        aBuf.append(" xsi:type=\"xsd:").append(type).append('"');
      }
      // Element names are written as they stand; only values and namespace URIs pass through
      // XMLUtils.encodeString.
      aBuf.append('>').append(XMLUtils.encodeString(sampleValue(data)));
    }
    aBuf.append("</").append(name).append(">\n");
  }

  /** The node's default value, else a value of its schema type. */
  static String sampleValue(ClipboardPage aData)
  {
    if (aData == null) {
      return "";
    }
    // A non-empty pyDefaultValue wins over any type sample.
    String value = aData.getString("pyDefaultValue");
    if (value.length() > 0) {
      return value;
    }
    String type = aData.getString("pyXSDBaseType");
    if ("boolean".equals(type)) {
      return "true";
    }
    // Integer types sample as 1, including those matched by prefix, such as nonNegativeInteger,
    // positiveInteger or unsignedShort.
    if ("int".equals(type) || "integer".equals(type) || "long".equals(type) || "short".equals(type) || "byte".equals(type)
        || type.startsWith("nonNegative") || type.startsWith("positive") || type.startsWith("unsigned")) {
      return "1";
    }
    if ("decimal".equals(type) || "double".equals(type) || "float".equals(type)) {
      return "1.0";
    }
    if ("date".equals(type)) {
      return "2000-01-01";
    }
    if ("dateTime".equals(type)) {
      return "2000-01-01T00:00:00Z";
    }
    if ("time".equals(type)) {
      return "00:00:00";
    }
    // Other types sample as their own type name, so anyURI gives the text anyURI; no type at all
    // gives string.
    return type.length() > 0 ? type : "string";
  }

  /** The number of tree nodes directly under an element: those of its complex type, none for a simple type. */
  public static int countChildNodes(XSDElementDeclaration aElemDecl)
  {
    // A declaration whose type is not a complex type has no child nodes.
    XSDTypeDefinition type = aElemDecl.getTypeDefinition();
    return type instanceof XSDComplexTypeDefinition ? countChildNodes((XSDComplexTypeDefinition)type) : 0;
  }

  /**
   * The number of tree nodes directly under an element of this complex type: the elements of its
   * content model (nested groups and group references counted through) and its attributes
   * (attribute groups counted through), with those of the base type it extends.
   */
  public static int countChildNodes(XSDComplexTypeDefinition aTypeDef)
  {
    // A fresh identity map for each call: types and groups are marked by object identity, not by
    // name.
    return countChildNodes(aTypeDef, new IdentityHashMap<Object, Boolean>());
  }

  private static int countChildNodes(XSDComplexTypeDefinition aTypeDef, Map<Object, Boolean> aSeen)
  {
    // A type seen before adds 0, which ends recursion through cyclic extension chains.
    if (aSeen.put(aTypeDef, Boolean.TRUE) != null) {
      return 0;
    }
    int count = 0;
    XSDTypeDefinition base = aTypeDef.getBaseTypeDefinition();
    // Only an extension inherits its base's nodes, and they are counted first; a restriction
    // counts only its own content.
    if (base instanceof XSDComplexTypeDefinition && "extension".equals(aTypeDef.getDerivationType())) {
      count += countChildNodes((XSDComplexTypeDefinition)base, aSeen);
    }
    XSDModelGroupDefinition group = aTypeDef.getModelGroupDefinition();
    // The type's own model group wins; otherwise the group named by its group reference is used,
    // and that group is not marked as seen.
    if (group == null && aTypeDef.getModelGroupReference() != null) {
      group = aTypeDef.getModelGroupReference().getModelGroupDefinition();
    }
    if (group != null) {
      count += countParticles(group.getComponents(), aSeen);
    }
    count += countAttributes(aTypeDef.getAttributeComponents(), aSeen);
    return count;
  }

  private static int countParticles(XSDComponentList aComponents, Map<Object, Boolean> aSeen)
  {
    int count = 0;
    for (int i = 0; aComponents != null && i < aComponents.size(); i++) {
      XSDComponent component = aComponents.get(i);
      // Each element declaration, element reference or wildcard is one node, whatever its
      // occurrence bounds.
      if (component instanceof XSDElementDeclaration || component instanceof XSDElementReference || component instanceof XSDElementWildcard) {
        count++;
      }
      else if (component instanceof XSDModelGroupDefinition) {
        // An inline group adds its particles, so a sequence inside a choice counts through to its
        // elements.
        count += countParticles(((XSDModelGroupDefinition)component).getComponents(), aSeen);
      }
      else if (component instanceof XSDModelGroupReference) {
        XSDModelGroupDefinition group = ((XSDModelGroupReference)component).getModelGroupDefinition();
        // A referenced group is counted once per top-level call: referencing the same group twice
        // adds its particles only the first time.
        if (group != null && aSeen.put(group, Boolean.TRUE) == null) {
          count += countParticles(group.getComponents(), aSeen);
        }
      }
    }
    return count;
  }

  private static int countAttributes(XSDComponentList aComponents, Map<Object, Boolean> aSeen)
  {
    int count = 0;
    for (int i = 0; aComponents != null && i < aComponents.size(); i++) {
      XSDComponent component = aComponents.get(i);
      if (component instanceof XSDAttributeDeclaration || component instanceof XSDAttributeReference) {
        count++;
      }
      else if (component instanceof XSDAttributeGroupReference) {
        XSDAttributeGroupReference ref = (XSDAttributeGroupReference)component;
        // An attribute group is counted once per top-level call in the same way; attribute
        // wildcards and any other components add nothing.
        if (ref.getAttributeGroupDefinition() != null && aSeen.put(ref.getAttributeGroupDefinition(), Boolean.TRUE) == null) {
          count += countAttributes(ref.getAttributeGroupDefinition().getComponents(), aSeen);
        }
      }
    }
    return count;
  }

  /**
   * Lists what may stand in place of an element: the elements of its substitution group (into
   * aElemList) and the types derived from its complex type (into aTypeList), one page each with
   * pyXSDName and pyNamespaceURI, as the tree's substitution lists hold them.
   */
  public static void findSubstitutions(XSDElementDeclaration aElemDecl, ClipboardProperty aTypeList, ClipboardProperty aElemList)
  {
    XSDComponentList elements = aElemDecl.getSubstituteElementDeclarations();
    for (int i = 0; elements != null && i < elements.size(); i++) {
      // Each substitution is cast to an element declaration and added to aElemList.
      XSDElementDeclaration sub = (XSDElementDeclaration)elements.get(i);
      addSubstitution(aElemList, sub.getName(), sub.getNamespaceURI());
    }
    XSDTypeDefinition type = aElemDecl.getTypeDefinition();
    if (type instanceof XSDComplexTypeDefinition) {
      // Derived types are listed only when the element's type is a complex type.
      findSubstitutions((XSDComplexTypeDefinition)type, aTypeList, aElemList);
    }
  }

  /** Lists the types derived from a complex type (into aTypeList); a type has no element substitutions. */
  public static void findSubstitutions(XSDComplexTypeDefinition aTypeDef, ClipboardProperty aTypeList, ClipboardProperty aElemList)
  {
    XSDComponentList types = aTypeDef.getSubstituteTypeDefinitions();
    for (int i = 0; types != null && i < types.size(); i++) {
      XSDTypeDefinition sub = (XSDTypeDefinition)types.get(i);
      addSubstitution(aTypeList, sub.getName(), sub.getNamespaceURI());
    }
  }

  private static void addSubstitution(ClipboardProperty aList, String aName, String aNamespaceURI)
  {
    // Fills the page that getPageValue(-1) returns from the list with the XSD name and namespace,
    // storing a null namespace as empty.
    ClipboardPage page = aList.getPageValue(-1);
    page.putString("pyXSDName", aName);
    page.putString("pyNamespaceURI", aNamespaceURI == null ? "" : aNamespaceURI);
  }

  /**
   * Generates the stream rule's content from its tree. The generated stream content format is held
   * by no part of this version, so this fails naming it.
   */
  public static void generateStreamRuleContent(IPRThread aThread, ClipboardPage aRulePage)
  {
    throw new UnsupportedOperationException("Stream rule content of " + aRulePage.getString("pxInsName")
        + ": the XML stream rule content generator is held by no part of this version");
  }

  /**
   * Upgrades a parse rule of the older, tree-less form to the tree form. The older form's layout is
   * held by no part of this version, so this fails naming it.
   */
  public static void upgradeLegacyParseRule(IPRThread aThread, ClipboardPage aRulePage)
  {
    throw new UnsupportedOperationException("Upgrade of parse rule " + aRulePage.getString("pxInsName")
        + ": the layout of legacy XML parse rules is held by no part of this version");
  }
}
