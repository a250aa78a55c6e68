/*
 * Walks XML Schema components from a root element and mirrors them as nested clipboard pages. Each
 * element or attribute becomes a page in its parent's pyTreeNodes, with name, namespace, node type
 * and context class on its pyUserData page. addTypeContent descends into complex types through
 * addAttributes and addParticles, which call back into it for each child element; simple types
 * only record their built-in base type. A map of the types being expanded on the current path is
 * shared through the recursion and stops a type from being expanded inside itself.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeReference;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponent;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentBuilder;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentList;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDElementReference;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the XML tree view (pyTreeNodes pages, each described by its pyUserData page, as
 * XMLTreeViewUtils and the parse rule assembly read them) of an XML parse or stream rule.
 */
public class XMLTreeViewBuilder
{
  private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";

  public XMLTreeViewBuilder(PublicAPI aTools)
  {
  }

  /** The tree of a global element: the element as root node, its content below it. */
  public void buildXMLTreeFromSchema(String aClassName, XSDElementDeclaration aElemDecl, ClipboardPage aTreePage)
  {
    ClipboardPage root = addNode(aTreePage.getProperty("pyTreeNodes"), aElemDecl.getName(), aElemDecl.getNamespaceURI(), "Element", aClassName);
    addTypeContent(root, aElemDecl.getTypeDefinition(), aClassName, new IdentityHashMap<Object, Boolean>());
  }

  /** The tree of an element of the given complex type (a type that has no global element). */
  public void buildXMLTreeFromSchema(String aElemName, String aElemNS, String aClassName, XSDComplexTypeDefinition aTypeDef, ClipboardPage aTreePage)
  {
    ClipboardPage root = addNode(aTreePage.getProperty("pyTreeNodes"), aElemName, aElemNS, "Element", aClassName);
    addTypeContent(root, aTypeDef, aClassName, new IdentityHashMap<Object, Boolean>());
  }

  private static ClipboardPage addNode(ClipboardProperty aNodes, String aName, String aNamespace, String aNodeType, String aContextClass)
  {
    // A null namespace or context class is stored as an empty string, and pyName and pyNodeName
    // both get the element name.
    ClipboardPage node = aNodes.getPageValue(-1);
    node.putString("pyName", aName);
    ClipboardPage data = node.getProperty("pyUserData").getPageValue();
    data.putString("pyNodeName", aName);
    data.putString("pyNodeNamespaceURI", aNamespace == null ? "" : aNamespace);
    data.putString("pyNodeType", aNodeType);
    data.putString("pyContextClass", aContextClass == null ? "" : aContextClass);
    return node;
  }

  /** Simple content sets the node's schema base type; complex content adds child nodes. */
  private void addTypeContent(ClipboardPage aNode, XSDTypeDefinition aType, String aClassName, Map<Object, Boolean> aPath)
  {
    ClipboardPage data = aNode.getProperty("pyUserData").getPageValue();
    // A type that is not complex, including null (which gives "string"), only sets pyXSDBaseType
    // and adds no children.
    if (!(aType instanceof XSDComplexTypeDefinition)) {
      data.putString("pyXSDBaseType", builtInBaseType(aType));
      return;
    }
    // a type that contains itself is expanded once on each path
    if (aPath.put(aType, Boolean.TRUE) != null) {
      // Identity, not equality, decides a repeat: for a Person type with a child element of type
      // Person, the child node is added but left empty. The entry is removed at the end, so a type
      // used in two sibling branches is expanded in both.
      return;
    }
    XSDComplexTypeDefinition complex = (XSDComplexTypeDefinition)aType;
    XSDTypeDefinition base = complex.getBaseTypeDefinition();
    // With extension of a complex base, the base's content is added first to the same node, so its
    // attributes and children come before the derived type's. Under restriction the base is not
    // walked. A simple base, as in simple content, sets the built-in base type instead.
    if (base instanceof XSDComplexTypeDefinition && "extension".equals(complex.getDerivationType())) {
      addTypeContent(aNode, base, aClassName, aPath);
    }
    else if (base != null && !(base instanceof XSDComplexTypeDefinition)) {
      data.putString("pyXSDBaseType", builtInBaseType(base));
    }
    if (complex.getSOAPArrayTypeDefinition() != null) {
      data.putString("pyIsSOAPArray", "true");
    }
    // Attributes go in before child elements, whatever their order in the schema.
    addAttributes(aNode, complex.getAttributeComponents(), aClassName, aPath);
    // An inline model group is used first, otherwise a referenced named group; a type with neither
    // gets no child elements.
    XSDModelGroupDefinition group = complex.getModelGroupDefinition();
    if (group == null && complex.getModelGroupReference() != null) {
      group = complex.getModelGroupReference().getModelGroupDefinition();
    }
    if (group != null) {
      addParticles(aNode, group.getComponents(), aClassName, aPath);
    }
    aPath.remove(aType);
  }

  private void addParticles(ClipboardPage aNode, XSDComponentList aComponents, String aClassName, Map<Object, Boolean> aPath)
  {
    // A null list means no children.
    for (int i = 0; aComponents != null && i < aComponents.size(); i++) {
      XSDComponent component = aComponents.get(i);
      XSDElementDeclaration element = null;
      int maxOccurs = 1;
      if (component instanceof XSDElementDeclaration) {
        element = (XSDElementDeclaration)component;
        maxOccurs = element.getMaxOccursValue();
      }
      else if (component instanceof XSDElementReference) {
        element = ((XSDElementReference)component).getElementDeclaration();
        maxOccurs = ((XSDElementReference)component).getMaxOccursValue();
      }
      else if (component instanceof XSDModelGroupDefinition) {
        // Nested groups are flattened into the same node, with no marker of what kind of group
        // they were.
        addParticles(aNode, ((XSDModelGroupDefinition)component).getComponents(), aClassName, aPath);
      }
      else if (component instanceof XSDModelGroupReference && ((XSDModelGroupReference)component).getModelGroupDefinition() != null) {
        addParticles(aNode, ((XSDModelGroupReference)component).getModelGroupDefinition().getComponents(), aClassName, aPath);
      }
      // A component that is neither an element nor a group, or a group reference without a
      // definition, adds nothing.
      if (element != null) {
        ClipboardPage child = addNode(aNode.getProperty("pyTreeNodes"), element.getName(), element.getNamespaceURI(), "Element", aClassName);
        // an unbounded maxOccurs has no int value of its own: anything but 0 and 1 repeats
        child.getProperty("pyUserData").getPageValue().putString("pyIsRepeating", (maxOccurs > 1 || maxOccurs < 0) ? "true" : "false");
        if (element.getDefaultValue() != null) {
          child.getProperty("pyUserData").getPageValue().putString("pyDefaultValue", element.getDefaultValue());
        }
        // The child's type is walked with the same path map, so recursion through element types is
        // caught as well.
        addTypeContent(child, element.getTypeDefinition(), aClassName, aPath);
      }
    }
  }

  private void addAttributes(ClipboardPage aNode, XSDComponentList aComponents, String aClassName, Map<Object, Boolean> aPath)
  {
    for (int i = 0; aComponents != null && i < aComponents.size(); i++) {
      XSDComponent component = aComponents.get(i);
      XSDAttributeDeclaration attribute = null;
      if (component instanceof XSDAttributeDeclaration) {
        attribute = (XSDAttributeDeclaration)component;
      }
      else if (component instanceof XSDAttributeReference) {
        attribute = ((XSDAttributeReference)component).getAttributeDeclaration();
      }
      else if (component instanceof XSDAttributeGroupReference && ((XSDAttributeGroupReference)component).getAttributeGroupDefinition() != null) {
        // Attribute groups are flattened into the same node.
        addAttributes(aNode, ((XSDAttributeGroupReference)component).getAttributeGroupDefinition().getComponents(), aClassName, aPath);
      }
      if (attribute != null) {
        ClipboardPage child = addNode(aNode.getProperty("pyTreeNodes"), attribute.getName(), attribute.getNamespaceURI(), "Attribute", aClassName);
        ClipboardPage data = child.getProperty("pyUserData").getPageValue();
        // Attributes carry only a base type; their types are never walked for children.
        data.putString("pyXSDBaseType", builtInBaseType(attribute.getTypeDefinition()));
        if (attribute.getDefaultValue() != null) {
          data.putString("pyDefaultValue", attribute.getDefaultValue());
        }
      }
    }
  }

  /** The XML Schema built-in type a simple type derives from ("string" when none is found). */
  private static String builtInBaseType(XSDTypeDefinition aType)
  {
    // Follows the base chain up to the first named type in the XML Schema namespace; a user type
    // restricting xsd:int returns "int" at the first step up.
    for (XSDTypeDefinition type = aType; type != null; type = type.getBaseTypeDefinition()) {
      if (NS_XSD.equals(type.getNamespaceURI()) && type.getName() != null) {
        return type.getName();
      }
      // A type that is its own base ends the walk, so the loop cannot run forever. If that type is
      // outside the XML Schema namespace, the result is "string".
      if (type.getBaseTypeDefinition() == type) {
        break;
      }
    }
    return "string";
  }

  /**
   * The tree of a class's properties and a request's parameters. The layout of the request data
   * page it reads is held by no part of this version, so this fails naming it.
   */
  public void buildXMLTreeFromPropertiesAndParams(String aClassName, ClipboardPage aTreePage, ClipboardPage aRequestDataPage)
  {
    throw new UnsupportedOperationException("XML tree of class " + aClassName
        + " from properties and parameters: the layout of the request data page is held by no part of this version");
  }

  /**
   * Generates XML parse and stream rules for schema elements. The rule generation options and
   * the rule list layout are those of the schema rule generators (RuleGeneratorCommon), which no
   * part of this version holds; so this fails naming them.
   */
  public void generateMappingRules(XSDComponentBuilder aBuilder, List aElemNames, StringMap aOptions, ClipboardProperty aRuleList)
  {
    throw new UnsupportedOperationException("Generating mapping rules for " + aElemNames
        + ": the schema rule generators' options and rule list (RuleGeneratorCommon) are held by no part of this version");
  }

  /** Configures generated mapping rules; fails like generateMappingRules, for the same reason. */
  public void configureMappingRules(XSDComponentBuilder aBuilder, StringMap aOptions, ClipboardProperty aRuleList)
  {
    throw new UnsupportedOperationException("Configuring mapping rules"
        + ": the schema rule generators' options and rule list (RuleGeneratorCommon) are held by no part of this version");
  }
}
