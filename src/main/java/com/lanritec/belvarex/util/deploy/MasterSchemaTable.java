/*
 * Adds to the inherited element set the trimmed name of each table element in a parsed schema
 * document that passes the retrieveType check on its schematype. Tables marked delete, tables in
 * one named ruleset and, when skipTruncates is set, tables marked truncate are left out.
 */
package com.lanritec.belvarex.util.deploy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MasterSchemaTable extends MasterSchemaObject {
    private static final String VERSION = "$Id$";
    /**
     * Only the two-argument constructor sets this, so the other constructors keep every truncate
     * table.
     */
    boolean skipTruncates=false;
    public MasterSchemaTable() {

    }
    public MasterSchemaTable(final SchemaType... types) {
        super(types);
    }

    public MasterSchemaTable(boolean skipTruncates, final SchemaType... types) {
        this(types);
        this.skipTruncates = skipTruncates;
    }
    
    @Override
    public void populateElements(final Document aDocument) {

        final NodeList aNodeList = aDocument.getElementsByTagName("table");

        for (int i = 0; i < aNodeList.getLength(); i++) {
            final Element aElement = (Element) aNodeList.item(i);
            // DOM returns an empty string for a missing attribute, so a table with no name or an
            // all-blank name fails the empty check below.
            final String name = aElement.getAttribute("name").trim();
            final String schema = aElement.getAttribute("schematype").trim();
            final String truncates = aElement.getAttribute("truncate").trim();
            final String delete = aElement.getAttribute("delete").trim();
            final String ruleset = aElement.getAttribute("ruleset").trim();

            // All tests ignore case, so truncate="TRUE" drops the table only when skipTruncates is
            // true.
            if (name != null
                    && !"".equals(name)
                    && retrieveType(schema)
                    && !"Pega-SharedData".equalsIgnoreCase(ruleset)
                    && !"true".equalsIgnoreCase(delete)
                    && (!skipTruncates || !"true".equalsIgnoreCase(truncates))) {
                this.addElement(name);
            }
        }

    }
}
