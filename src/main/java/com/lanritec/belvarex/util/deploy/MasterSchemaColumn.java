/*
 * Collects the name of every column of every named table in a schema XML document into the
 * inherited element set. This class declares no constructor, so its type set is empty and
 * retrieveType accepts every table. Columns are read from the table's first direct child named
 * "columns", and tables without such a child are skipped.
 */
package com.lanritec.belvarex.util.deploy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MasterSchemaColumn extends MasterSchemaObject {
    
    private static final String VERSION = "$Id$";

    /**
     * Parse the XML and collect the names of all columns of tables that are of this type
     */
    @Override
    public void populateElements(Document aDocument) {

        NodeList aTableNodeList = aDocument.getElementsByTagName(TABLE);

        for (int i = 0; i < aTableNodeList.getLength(); i++) {

            Element aTableElement = (Element) aTableNodeList.item(i);
            String aTableName = aTableElement.getAttribute(NAME);
            String schema = aTableElement.getAttribute(SCHEMA);

            if (aTableName == null || "".equals(aTableName) || !retrieveType(schema)) continue;

            Node aColumnNode;

            // Only direct children of the table are searched, and the loop stops at the first
            // "columns" node, so any later node with that name is not read.
            for (aColumnNode = aTableElement.getFirstChild(); aColumnNode != null; aColumnNode = aColumnNode.getNextSibling()) {

                if ("columns".equalsIgnoreCase(aColumnNode.getNodeName())) {
                    break;
                }
            }
            if (aColumnNode == null) continue;

            NodeList aColumnNodeList = aColumnNode.getChildNodes();
            for (int j = 0; j < aColumnNodeList.getLength(); j++) {

                Node aColumn = aColumnNodeList.item(j);

                // Text and comment nodes between column elements are skipped. A column with an
                // empty or missing name adds nothing, and duplicate names collapse into one entry
                // in the set.
                if (aColumn.getNodeType() != Node.ELEMENT_NODE) continue;
                String aColumnName = ((Element) aColumn).getAttribute(NAME);

                if (aColumnName != null && !"".equals(aColumnName)) {
                    addElement(aColumnName);
                }
            }
        }
    }
}
