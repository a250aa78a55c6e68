/*
 * Parses a small document with the JDK's DOM builder and checks that
 * XMLParserBase.getAllAttributes returns the document element's attributes as a raw list of Attr
 * nodes.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The attributes of an element, as a generated parse rule collects them for its attribute steps.
 */
public class XMLParserBaseTest
{
    @Test
    public void theAttributesOfAnElementAreCollected() throws Exception
    {
        Element order = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<order id=\"42\"><item/></order>"))).getDocumentElement();

        List attributes = XMLParserBase.getAllAttributes(order);
        // Only order's own id is listed. The list is raw, so entries are cast to Attr.
        assertEquals(1, attributes.size());
        assertEquals("42", ((Attr)attributes.get(0)).getValue());
    }
}
