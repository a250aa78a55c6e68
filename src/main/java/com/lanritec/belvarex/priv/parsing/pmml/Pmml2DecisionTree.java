package com.lanritec.belvarex.priv.parsing.pmml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class to transform a decision tree in PMML into a Pega rule.  This class
 * is used in adapting DMG exports to Pega rules.
 */
public class Pmml2DecisionTree
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: Pmml2DecisionTree.java,v 1.2 2007/03/23 17:18:51 devuser Exp $");

  // Private constants

  private final String DERIVED_FIELD = "DerivedField";

  private final String MAPVALUES = "MapValues";

  private final String INLINETABLE = "InlineTable";

  private final String ROW = "row";

  private final String FROM = "From";

  private final String TO = "To";

  private final String TREEMODEL = "TreeModel";

  private final String NODE = "Node";

  private final String COMPOUNDPREDICATE = "CompoundPredicate";

  private final String SIMPLEPREDICATE = "SimplePredicate";
  private final String TARGET = "Target";

  private final String NAME = "name";

  // instance members


  Map constantMap = new HashMap(); // field name to map of IDs-to-values

  StringBuffer theExpressions = new StringBuffer();

  /**
   * <b>Purpose:</b>Finds and returns the first instance of a named
   * Node within the set of nodes under an XML node.
   *
   * @param parent the XML node to search
   * @param name the name of the node
   * @return the found XML node, null on failure
   */
  private Node findChild(Node parent, String name)
  {
    Node theChild = null;

    NodeList children = parent.getChildNodes();
    if (children != null)
    {
      int len = children.getLength();
      for (int indx = 0; indx < len; indx++)
      {
        Node aChild = children.item(indx);
        if (aChild.getNodeName().equals(name))
        {
          theChild = aChild;
          break;
        }
      }
    }
    return theChild;
  }

  /**
   * <b>Purpose:</b>Finds and returns a List of all instances of a
   * named Node within the set of child nodes under an XML node.
   *
   * @param parent the XML node to search
   * @param name the name of the node
   * @return a List of found XML nodes
   */
  private List findChildren(Node parent, String name)
  {
    List theChildren = new ArrayList();

    NodeList allChildren = parent.getChildNodes();
    if (allChildren != null)
    {
      int len = allChildren.getLength();
      for (int indx = 0; indx < len; indx++)
      {
        Node aChild = allChildren.item(indx);
        if (aChild.getNodeName().equals(name))
        {
          theChildren.add(aChild);
        }
      }
    }
    return theChildren;
  }

  /**
   * <b>Purpose:</b>Finds and returns the first instance of a named
   * Node within a NodeList.
   *
   * @param list a list of nodes to search
   * @param name the name of the node
   * @return the found XML node, null on failure
   */
  private Node findNode(NodeList list, String name)
  {
    Node theNode = null;

    int len = list.getLength();
    for (int indx = 0; indx < len; indx++)
    {
      Node aNode = list.item(indx);
      if (aNode.getNodeName().equals(name))
      {
        theNode = aNode;
        break;
      }
    }

    return theNode;
  }

  /**
   * <b>Purpose:</b>Extracts the string contained within an XML node
   * and returns its value.
   *
   * @param node the XML node to extract data from
   * @return the text string in the node
   */
  private String getNodeText(Node node)
  {
    // Returns only the first text child. Text split by a comment or CDATA is truncated, and an
    // element with no text gives null.
    String value = null;
    NodeList children = node.getChildNodes();
    int len = children.getLength();
    for (int indx = 0; indx < len; indx++)
    {
      Node child = children.item(indx);
      if (child.getNodeType() == Node.TEXT_NODE)
      {
        value = child.getNodeValue();
        break;
      }
    }
    return value;
  }

  /**
   * <b>Purpose:</b>Extracts the string contained within an XML node
   * attribute and returns its value.
   *
   * @param node the XML node to extract data from
   * @param name the name of the attribute in the node
   * @return the text string in the node
   */
  private String getAttributeText(Node node, String name)
  {
    String value = null;

    // Throws NullPointerException for nodes that have no attribute map, such as text nodes.
    Node attr = node.getAttributes().getNamedItem(name);
    if (attr != null)
    {
      value = attr.getNodeValue();
    }

    return value;
  }

  /**
   * <b>Purpose:</b>Checks whether a node has any children nodes with
   * a specified name or not.
   *
   * @param node the node to check
   * @param name the name to check for
   * @return true if the target node has at least one child node with
   * the specified name, false otherwise
   */
  private boolean hasChildrenNamed(Node node, String name)
  {
    NodeList allChildren = node.getChildNodes();
    if (allChildren != null)
    {
      int len = allChildren.getLength();
      for (int indx = 0; indx < len; indx++)
      {
        Node aChild = allChildren.item(indx);
        if (aChild.getNodeName().equals(name))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * <b>Purpose:</b>Returns a translated constant, which is DMG Id
   * (from a MapValues operation) converted to the value of that Id.
   *
   * @param fieldName the DMG name for the field.
   * @param value the DMG Id for the constant
   * @return the translated value of value
   */
  private String translateConstant(String fieldName, String value)
  {
    Map fieldMap = (Map) constantMap.get(fieldName);
    if (fieldMap == null)
    {
      // Fields with no mapping table keep the predicate value as written. Only fields gleaned from
      // an InlineTable are translated.
      return value; // value is already the mapped value
    }

    String translation = (String) fieldMap.get(value);
    if (translation == null)
    {
      // A field that has a mapping table but lacks this id stops the whole conversion rather than
      // emitting an expression with an unknown constant.
      throw new RuntimeException("Value not recognized [" + value
          + "] for field [" + fieldName + "]");
    }

    return translation;
  }

  /**
   * <b>Purpose:</b>Returns a normalized field name, which is field name
   * with any plus or minus characters removed.
   *
   * @param fieldName the name to translate
   * @return the normalized name
   */
  private String normalizeName(String fieldName)
  {
    StringBuffer normalizedName = new StringBuffer(fieldName.length());

    for (int indx = 0; indx < fieldName.length(); indx++)
    {
      char ch = fieldName.charAt(indx);
      if ((ch != '+') && (ch != '-'))
      {
        normalizedName.append(ch);
      }
    }

    return normalizedName.toString();
  }

  /**
   * <b>Purpose:</b>Converts a PMML comparison operator into a Pega
   * expression operator.
   *
   * @param operator the PMML operator to convert
   * @return the Pega operator
   */
  private String translateOperator(String operator)
  {
    String translated = operator;

    if (operator.equals("equal"))
    {
      translated = "==";
    }
    else if (operator.equals("lessOrEqual"))
    {
      translated = "<=";
    }
    else if (operator.equals("greaterThan"))
    {
      translated = ">";
    }
    else
    {
      // Any operator other than these three is rejected. isMissing never reaches here because
      // buildExpressions skips it first.
      throw new RuntimeException("Unexpected operator " + operator);
    }

    return translated;
  }

  /**
   * <b>Purpose:</b>Collects information about mappings into a map of
   * maps. The outer map (constantMap) is keyed by field names,
   * returning an inner map of IDs-to-Values.
   *
   * @param pmml the PMML document to build the maps from
   */
  private void gleanMappings(Document pmml)
  {
    NodeList derivedFields = pmml.getElementsByTagName(DERIVED_FIELD);
    if (derivedFields != null)
    {
      int numFields = derivedFields.getLength();
      for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++)
      {
        Node node = derivedFields.item(fieldIndex);
        // Only the first MapValues child and its first InlineTable are read. Derived fields
        // without them add no entry, so their values pass through translateConstant unchanged.
        Node mapValues = findChild(node, MAPVALUES);
        if (mapValues != null)
        {// extract the mapped values
          Node inlineTable = findChild(mapValues, INLINETABLE);
          if (inlineTable != null)
          {
            Map mappings = new HashMap();

            NodeList rows = inlineTable.getChildNodes();
            int numRows = rows.getLength();
            for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
            {
              Node row = rows.item(rowIndex);
              if (row.getNodeName().equals(ROW))
              {
                Node from = findChild(row, FROM);
                Node to = findChild(row, TO);
                if ((from != null) && (to != null))
                {
                  // Each row's To text becomes the key and its From text the value, because tree
                  // predicates carry the To id and translateConstant must map it back to the From
                  // value. A later row with the same To replaces an earlier one.
                  mappings.put(getNodeText(to), getNodeText(from));
                }
              }
            }

            NamedNodeMap attributes = node.getAttributes();
            // Throws NullPointerException if a DerivedField holding an InlineTable has no name
            // attribute.
            String fieldName = attributes.getNamedItem(NAME).getNodeValue();
            // A second DerivedField with the same name replaces the earlier field's whole mapping
            // table.
            constantMap.put(fieldName, mappings);
          }
        }
      }
    }
  }

  /**
   * <b>Purpose:</b>Recursively walks the decision tree rooted at
   * node and builds a set of Pega Expression Rules. The collected
   * expressions are stored in theExpressions instance member.
   *
   * @param node the checkpoint in the tree to process
   * @param depth the current depth in the tree
   */
  public void buildExpressions(Node node, int depth)
  {
    // Determine the score attribute

    String score = getAttributeText(node, "score");

    // Find the predicates and turn them into expressions.

    Node predicateContainer = node;
    // Only the first CompoundPredicate is used. When one is present, SimplePredicates placed
    // directly under the Node are ignored.
    Node compoundPredicate = findChild(node, COMPOUNDPREDICATE);
    if (compoundPredicate != null)
    { // Compound predicate
      predicateContainer = compoundPredicate;
    }
    // Simple predicates
    List simplePredicates = findChildren(predicateContainer, SIMPLEPREDICATE);

    // Build an expression for each predicate

    for (int indx = 0; indx < simplePredicates.size(); indx++)
    {
      Node simplePredicate = (Node) simplePredicates.get(indx);

      String field = getAttributeText(simplePredicate, "field");
      String operator = getAttributeText(simplePredicate, "operator");

      // Skip isMissing operators

      if (operator.equals("isMissing"))
      {
        continue;
      }

      // Extract the value and translate it if needed -- in some cases,
      // the value wil be the data and not a normal constant.

      String rawValue = getAttributeText(simplePredicate, "value");
      String value = null;
      // A predicate without a value attribute is written with the text null between the quotes.
      if (rawValue != null)
      {
        value = translateConstant(field, rawValue);
      }

      // Build the basic expression portion

      for (int currDepth = 0; currDepth < depth; currDepth++)
      {
        theExpressions.append('\t');
      }
      // For example, field "+age-" with operator lessOrEqual and value 30 gives: IF .age <= "30"
      // THEN
      theExpressions.append("IF ").append('.').append(normalizeName(field)).append(' ');
      theExpressions.append(translateOperator(operator));
      theExpressions.append(" \"").append(value).append("\" THEN ");

      // If this is a decision node, return the score. If this is an
      // intermediate node, continue on.

      if (hasChildrenNamed(node, NODE))
      {
        theExpressions.append("CONTINUE\n");
      }
      else
      {
        theExpressions.append("RETURN \"").append(score).append("\"\n");
      }
    }

    // Process any child nodes -- these are the rules in the decision tree

    List childNodes = findChildren(node, NODE);
    // Children are visited depth-first in document order, so the output lists each subtree
    // directly after its parent's lines.
    for (int indx = 0; indx < childNodes.size(); indx++)
    {
      Node childNode = (Node) childNodes.get(indx);
      buildExpressions(childNode, depth + 1);
    }
  }

  /**
   * <b>Purpose:</b>Top-level driver routine to start building
   * the decision tree.
   *
   * @param pmml the parsed PMML document to transform to a decision
   * tree rule
   */
  public void buildExpressions(Document pmml)
  {
    // Extract the root node for the decision tree

    Node treeModel = findNode(pmml.getElementsByTagName(TREEMODEL), TREEMODEL);

    // Find the first child node under TreeModel -- this is the root node
    // of the tree.

    Node node = findChild(treeModel, NODE);

    // Build the expressions for the decision tree

    buildExpressions(node, 0);
  }

  /**
   * <b>Purpose:</b>Perform the processing of the PMML document.
   *     Creates the parsers needed to get the XML loaded, then it builds
   * up the decision tree.
   *
   * @param xmlSource the PMML document
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public String doProcessing(String xmlSource) throws ParserConfigurationException,
      SAXException, IOException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    // Do not resolve external entities or external DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);

    DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

    // Parse the XML document.

    Document doc = documentBuilder.parse(new InputSource(new StringReader(
        xmlSource)));

    // Mappings must be gathered before the tree is walked, because translateConstant reads
    // constantMap.
    gleanMappings(doc);
    
    buildExpressions(doc);

    // Output the contents of the expressions

    return theExpressions.toString();
  }

/**
   * <b>Purpose:</b>Perform the processing of the PMML document to extract properties.
   *     Creates the parsers needed to get the XML loaded, then extracts the properties
   * from SimplePredicate and Target tags in the XML.  Returns properties as comma-delimited string.
   *
   * @param xmlSource the PMML document
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public String returnProperties(String xmlSource) throws ParserConfigurationException,
      SAXException, IOException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    // Do not resolve external entities or external DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);

    DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

    // Parse the XML document.

    Document doc = documentBuilder.parse(new InputSource(new StringReader(
        xmlSource)));

    // Output the contents of the predicates
    String myOutput = "";
    NodeList pmmlProps = doc.getElementsByTagName(SIMPLEPREDICATE);
    NodeList pmmlTargetProps = doc.getElementsByTagName(TARGET);
    if (pmmlProps != null)
    {
      for (int i=0; i<pmmlProps.getLength(); i++)
      {
        NamedNodeMap outputList = pmmlProps.item(i).getAttributes();
        // Each property is followed by a comma, including the last one, and duplicates are kept. A
        // SimplePredicate or Target without a field attribute throws NullPointerException.
        myOutput += normalizeName(outputList.getNamedItem("field").getNodeValue()) + ",";
      }
    }
    if (pmmlTargetProps != null)
    {
      for (int i=0; i<pmmlTargetProps.getLength(); i++)
      {
        NamedNodeMap outputList2 = pmmlTargetProps.item(i).getAttributes();
        myOutput += normalizeName(outputList2.getNamedItem("field").getNodeValue()) + ",";
      }
    }
    return myOutput;
  }

  /**
   *
   * <b>Purpose:</b>Dumps a usage message to stdout.
   */
  public static void usage()
  {
    System.out.println("DMG2PRPC <pmml file>");
  }

  /**
   * <b>Purpose:</b>Run the utility that converts a decision tree to
   * Pega expressions.
   *
   * @param args the command line args passed to the utility (one
   * argument is needed: the filename for the PMML file to translate)
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public static void main(String[] args) throws ParserConfigurationException,
      SAXException, IOException
  {
    if (args.length != 1)
    {
      usage();
      return;
    }

    // Load the entire file into a string buffer.

    File sourceFile = new File(args[0]);
    char[] chars = new char[10240];
    // Uses the platform default charset, and the reader is never closed.
    Reader reader = new InputStreamReader(new FileInputStream(sourceFile));
    StringBuffer buffer = new StringBuffer(10240);
    for (int charsRead = reader.read(chars); charsRead != -1; charsRead =
        reader.read(chars))
    {
      buffer.append(chars, 0, charsRead);
    }

    Pmml2DecisionTree pmml2DecisionTree = new Pmml2DecisionTree();
    String results = pmml2DecisionTree.doProcessing(buffer.toString());
    // Parses the same text a second time, because returnProperties builds its own document.
    String results2 = pmml2DecisionTree.returnProperties(buffer.toString());

    System.out.println(results);
    System.out.println(results2);
  }
}
