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
 * Class Pmml2DecisionTree is used to process xml, looking for specific PMML
 * elements to be processed into decision tree expressions.
 */
public class Pmml2DecisionTree {

    /**
     * Both constants are public and static, and VERSION is registered with ModuleVersion when the
     * class loads.
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion
            .register("$Id: Pmml2DecisionTree.java 0 2019-10-10 14:59:47Z - $");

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

    /**
     * Keyed by DerivedField name. Each value maps a To text to its From text, and gleanMappings
     * fills it before any predicate is translated.
     */
    Map constantMap;

    /**
     * Accumulates across calls, so calling doProcessing twice on one instance appends the second
     * tree after the first.
     */
    StringBuilder theExpressions;

    public Pmml2DecisionTree() {
        constantMap = new HashMap();
        theExpressions = new StringBuilder();
    }

    /**
     * Helper method to find a named child of the supplied node.
     */
    private Node findChild(Node parent, String name) {
        Node theChild = null;

        // Only direct children are matched, never deeper descendants. A missing child yields null,
        // which callers must check.
        NodeList children = parent.getChildNodes();
        if (children != null) {
            int len = children.getLength();
            for (int indx=0; indx < len; indx++) {
                Node aChild = children.item(indx);
                if (aChild.getNodeName().equals(name)) {
                    theChild = aChild;
                    break;
                }
            }
        }

        return theChild;
    }

    /**
     * Helper method to pass back all matching named children of the supplied node.
     */
    private List findChildren(Node parent, String name) {
        List theChildren = new ArrayList();

        NodeList allChildren = parent.getChildNodes();
        if (allChildren != null) {
            int len = allChildren.getLength();
            for (int indx=0; indx < len; indx++) {
                Node aChild = allChildren.item(indx);
                if (aChild.getNodeName().equals(name)) {
                    theChildren.add(aChild);
                }
            }
        }

        return theChildren;
    }

    /**
     * Helper method to find the first matching named node in a node list.
     */
    private Node findNode(NodeList list, String name) {
        Node theNode = null;

        int len = list.getLength();
        for (int indx=0; (indx < len); indx++) {
            Node aNode = list.item(indx);

            if (aNode.getNodeName().equals(name)) {
                theNode = aNode;
                break;
            }
        }

        return theNode;
    }

    /**
     * Helper method to extract the first text child of the supplied node.
     */
    private String getNodeText(Node node) {
        // Returns null when there is no text node. Only the first text node is used, so text split
        // by a comment or CDATA section is cut short.
        String value = null;

        NodeList children = node.getChildNodes();
        int len = children.getLength();
        for (int indx=0; indx < len; indx++) {
            Node child = children.item(indx);
            if (child.getNodeType() == Node.TEXT_NODE) {
                value = child.getNodeValue();
                break;
            }
        }

        return value;
    }

    /**
     * Helper method to extract the named attribute of the supplied node.
     */
    private String getAttributeText(Node node,  String name) {
        String value = null;

        // getAttributes returns null for non-element nodes, so callers must pass an element.
        Node attr = node.getAttributes().getNamedItem(name);
        if (attr != null) {
            value = attr.getNodeValue();
        }

        return value;
    }

    /**
     * Helper method to determine if a node has a child of a given type.
     */
    private boolean hasChildrenNamed(Node node, String name) {
        NodeList allChildren = node.getChildNodes();
        if (allChildren != null) {
            int len = allChildren.getLength();
            for (int indx=0; indx < len; indx++) {
                Node aChild = allChildren.item(indx);
                if (aChild.getNodeName().equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Helper method to translate a named value, given the name
     * of the field in which we expect the value.
     */
    private String translateConstant(String fieldName, String value) {
        // A field with no InlineTable passes values through unchanged. A field that has a table
        // rejects any value not listed in it.
        Map fieldMap = (Map) constantMap.get(fieldName);
        if (fieldMap == null) {
            return value;
        }

        String translation = (String) fieldMap.get(value);
        if (translation == null) {
            throw new RuntimeException
                ("Value not recognized ["
                 + value + "] for field [" + fieldName + "]");
        }

        return translation;
    }

    /**
     * Helper method to convert property names to rules format.
     */
    private String normalizeName(String fieldName) {
        // Only '+' and '-' are dropped. For example, "age-group+" becomes "agegroup"; every other
        // character is kept.
        StringBuilder normalizedName = new StringBuilder(fieldName.length());
        for (int indx = 0; indx < fieldName.length(); indx++) {
            char ch = fieldName.charAt(indx);
            if (ch != '+' && ch != '-') {
                normalizedName.append(ch);
            }
        }

        return normalizedName.toString();
    }

    /**
     * Helper method to translate an xml operator into a rules operator.
     */
    private String translateOperator(String operator) {
        if (operator.equals("equal")) {
            return "==";
        }
        else if (operator.equals("lessOrEqual")) {
            return "<=";
        }
        else if (operator.equals("greaterThan")) {
            return ">";
        }

        // Only these three PMML operators map. Any other operator reaches this throw unless the
        // caller skips it first.
        throw new RuntimeException("Unexpected operator "+operator);
    }

    /**
     * Scan the doc for derivedfield/mapvalues/InlineTable
     * and leave behind hashmaps of constant value mapping.
     */
    private void gleanMappings(Document pmml) {
        NodeList derivedFields = pmml.getElementsByTagName(DERIVED_FIELD);
        if (derivedFields != null) {
            int numFields = derivedFields.getLength();
            for (int indxa=0; indxa < numFields; indxa++) {
                Node node = derivedFields.item(indxa);

                Node mapValues = findChild(node, MAPVALUES);
                if (mapValues != null) {
                    Node inlineTable = findChild(mapValues, INLINETABLE);
                    if (inlineTable != null) {
                        Map mappings = new HashMap();

                        NodeList rows = inlineTable.getChildNodes();
                        int numRows = rows.getLength();
                        for (int indxb=0; indxb < numRows; indxb++) {
                            Node row = rows.item(indxb);

                            if (row.getNodeName().equals(ROW)) {
                                Node from = findChild(row, FROM);
                                Node to = findChild(row, TO);
                                if ((from != null) && (to != null)) {
                                    // The key is the To text and the value is the From text,
                                    // because predicates carry the mapped value and the rule needs
                                    // the original. When To values repeat, the last row wins.
                                    mappings.put(getNodeText(to), getNodeText(from));
                                }
                            }
                        }

                        NamedNodeMap attributes = node.getAttributes();
                        // Throws NullPointerException if a DerivedField with a table has no name
                        // attribute.
                        String fieldName = attributes.getNamedItem(NAME).getNodeValue();

                        // A later DerivedField with the same name replaces the earlier mapping.
                        constantMap.put(fieldName, mappings);
                    }
                }
            }
        }
    }

    /**
     * Collect each node into a decision statement.
     */
    public void buildExpressions(Node node, int depth) {
        // A null score is printed as the text "null" by the RETURN line below.
        String score = getAttributeText(node, "score");

        // Predicates are read from the CompoundPredicate when one is present, otherwise directly
        // from the node. The compound's boolean operator is not read, so each predicate becomes
        // its own IF line.
        Node predicateContainer = node;
        Node compoundPredicate = findChild(node, COMPOUNDPREDICATE);
        if (compoundPredicate != null) {
            predicateContainer = compoundPredicate;
        }
        List simplePredicates = findChildren(predicateContainer, SIMPLEPREDICATE);
        for (int indx=0; indx < simplePredicates.size(); indx++) {
            Node simplePredicate = (Node) simplePredicates.get(indx);

            String field = getAttributeText(simplePredicate, "field");
            String operator = getAttributeText(simplePredicate, "operator");

            // ignore predicates we can't deal with
            if (operator.equals("isMissing")) {
                // Skipped before translateOperator, which would otherwise throw on isMissing. A
                // null operator attribute would throw NullPointerException here.
                continue;
            }

            String rawValue = getAttributeText(simplePredicate, "value");
            // With no value attribute, the string "null" is emitted inside the quotes.
            String value = null;
            if (rawValue != null) {
                value = translateConstant(field, rawValue);
            }

            // One tab per tree depth, so the root's predicates are not indented and its children
            // get one tab.
            for (int currDepth=0; currDepth<depth; currDepth++) {
                theExpressions.append('\t');
            }

            theExpressions.append("IF .").append(normalizeName(field))
               .append(' ')
               .append(translateOperator(operator))
               .append(" \"").append(value)
               .append("\" THEN ");

            // The choice depends on whether this Node has child Nodes, not on the predicate.
            // Leaves RETURN the score, and inner nodes CONTINUE to the deeper lines that follow.
            if (hasChildrenNamed(node, NODE)) {
                theExpressions.append("CONTINUE\n");
            }
            else {
                theExpressions.append("RETURN \"").append(score).append("\"\n");
            }
        }

        // Depth-first in document order, so a child's lines come directly after its parent's
        // lines.
        List childNodes = findChildren(node, NODE);
        for (int indx=0; indx < childNodes.size(); indx++) {
            Node childNode = (Node) childNodes.get(indx);
            buildExpressions(childNode, depth+1);
        }
    }

    /**
     * Collect the decision trees.
     */
    public void buildExpressions(Document pmml) {
        // Only the first TreeModel and its first direct Node are used. If either is absent, a
        // NullPointerException follows.
        Node treeModel = findNode(pmml.getElementsByTagName(TREEMODEL), TREEMODEL);
        Node node = findChild(treeModel, NODE);

        buildExpressions(node, 0);
    }

    /**
     * Primary processing method. Scan the doc for field/mapvalues/InlineTable
     * and leave behind hashmaps of constant value mapping. Then scan for
     * decision trees.
     */
    public String doProcessing(String xmlSource)
      throws ParserConfigurationException, SAXException, IOException
    {
        // set up doc builder for dom parsing
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External entities and DTD loading are turned off, so parsing never fetches outside
        // resources. setFeature throws ParserConfigurationException if the parser does not support
        // a feature.
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // build source and document
        Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlSource)));

        // pull out all mapped values first
        gleanMappings(doc);

        // now process the expressions
        buildExpressions(doc);

        return theExpressions.toString();
    }

    /**
     * Method returnProperties() returns a comma separated list of properties.
     * The variables used in the decision tree conditions are extracted
     * and added to the list of properties.
     * The target fields are also returned in the list.
     */
    public String returnProperties(String xmlSource)
      throws ParserConfigurationException, SAXException, IOException
    {
        // set up doc builder for dom parsing
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The same parser setup as doProcessing. The document is parsed again on each call.
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // build source and document
        Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlSource)));

        // The output has a trailing comma and repeats a field once for every predicate that uses
        // it. Empty input yields "".
        String myOutput = "";
        //get simplePredicate properties
        NodeList pmmlProps = doc.getElementsByTagName(SIMPLEPREDICATE);
        //get target properties
        NodeList pmmlTargetProps = doc.getElementsByTagName(TARGET);

        if (pmmlProps != null) {
            for (int i = 0; i < pmmlProps.getLength(); i++) {
                //get predicate properties
                NamedNodeMap outputList = pmmlProps.item(i).getAttributes();
                // Throws NullPointerException if a SimplePredicate lacks a field attribute. Target
                // elements are handled the same way below.
                myOutput += normalizeName(outputList.getNamedItem("field").getNodeValue()) + ",";
            }
        }
        if (pmmlTargetProps != null) {
            for (int i = 0; i < pmmlTargetProps.getLength(); i++) {
                //get target properties
                NamedNodeMap outputList2 = pmmlTargetProps.item(i).getAttributes();
                myOutput += normalizeName(outputList2.getNamedItem("field").getNodeValue()) + ",";
            }
        }
        return myOutput;
    }

    public static void usage() {
        System.out.println("DMG2PRPC <pmml file>");
    }

    // small utility to test from the commandline
    public static void main(String args[])
      throws ParserConfigurationException, SAXException, IOException
    {
        if (args.length != 1) {
            usage();
        } else {
            // allocate source file stream
            File sourceFile = new File(args[0]);
            // The buffer size only sets the read chunk, so files of any length are read in full.
            // Decoding uses the platform default charset.
            char[] chars = new char[10240];
            Reader reader = new InputStreamReader(new FileInputStream(sourceFile));

            // read to buffer
            StringBuilder buffer = new StringBuilder(10240);
            int charsRead = reader.read(chars);
            while (charsRead != -1) {
                buffer.append(chars, 0, charsRead);
                charsRead = reader.read(chars);
            }
            reader.close();

            Pmml2DecisionTree pmml2DecisionTree = new Pmml2DecisionTree();
            String results = pmml2DecisionTree.doProcessing(buffer.toString());
            // The same instance is reused here. returnProperties does not touch theExpressions, so
            // results is unaffected.
            String results2 = pmml2DecisionTree.returnProperties(buffer.toString());
            // show results
            System.out.println(results);
            System.out.println(results2);
        }
    }
}
