/*
 * Adds to the inherited element set the name of each viewGroup element that is not marked delete
 * and passes the retrieveType check on its schematype.
 */
package com.lanritec.belvarex.util.deploy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MasterSchemaView extends MasterSchemaObject {

    private static final String VERSION = "$Id$";

    public MasterSchemaView() {

    }

    public MasterSchemaView(final SchemaType... types) {
        super(types);
    }


    @Override
    public void populateElements(final Document aDocument) {
        final NodeList aNodeList = aDocument.getElementsByTagName("viewGroup");

        for (int i = 0; i < aNodeList.getLength(); i++) {
            final Element aElement = (Element) aNodeList.item(i);
            // Unlike the table filter, these values are not trimmed, so a blank name is kept and
            // delete=" true" does not exclude the view.
            final String name = aElement.getAttribute("name");
            final String schema = aElement.getAttribute("schematype");
            final String delete = aElement.getAttribute("delete");
            if (name != null
                    && !"".equals(name)
                    && !"true".equalsIgnoreCase(delete)
                    && retrieveType(schema)) {
                this.addElement(name);
            }
        }
    }

}
