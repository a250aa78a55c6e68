/*
 * Builds one element model from several XML samples through BatchXMLHandler.getDocumentModel and
 * walks it with getFirstChild and getNext. The samples are merged per element: attributes are
 * united, a name repeated under one parent marks a list, and the value types seen widen to a
 * common type. A parse error in any sample surfaces as SAXException.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BatchXMLHandlerTest
{
    /**
     * Wraps a literal so each sample is read from memory.
     */
    private static InputSource xml(String aText)
    {
        return new InputSource(new StringReader(aText));
    }

    @Test
    public void samplesMergeIntoOneModel() throws Exception
    {
        PRPCXMLNode root = BatchXMLHandler.getDocumentModel(new InputSource[] {
            xml("<order xmlns='urn:o' id='1'><item>3</item><item>4</item><note>a</note></order>"),
            xml("<order xmlns='urn:o' state='new'><item>2.5</item><note>7</note></order>") });

        assertEquals("order", root.getName());
        assertEquals("urn:o", root.getUri());
        assertNull("one document element in both samples", root.getNext());
        // Attribute keys are written as {namespace}name. Unqualified attributes get the empty
        // namespace even though their element sits in a default namespace.
        assertTrue(root.getAttributes().contains("{}id"));
        // state appears only in the second sample and id only in the first; both survive the
        // merge.
        assertTrue(root.getAttributes().contains("{}state"));
        assertNull("an element holding elements has no type", root.getType());

        PRPCXMLNode item = root.getFirstChild();
        assertEquals("item", item.getName());
        assertTrue("repeats under one parent", item.isList());
        // 3 and 4 alone would be integers, but 2.5 from the second sample widens the merged type
        // to decimal.
        assertEquals("integer and decimal texts", "decimal", item.getType());

        PRPCXMLNode note = item.getNext();
        assertFalse(note.isList());
        assertEquals("string", note.getType());
        // note saw "a" and "7"; the non-numeric text makes it string, and the value kept is the
        // one from the first sample.
        assertEquals("a", note.getValue());
        assertNull(note.getNext());
    }

    @Test
    public void nestedSameNameIsIndexed() throws Exception
    {
        PRPCXMLNode root = BatchXMLHandler.getDocumentModel(new InputSource[] { xml("<node><node>x</node></node>") });
        assertNull(root.getNameIndex());
        // The outer node has no index, while the inner one, which shares its parent's name, gets
        // 1.
        assertEquals(Integer.valueOf(1), root.getFirstChild().getNameIndex());
    }

    @Test(expected = SAXException.class)
    public void malformedSampleFails() throws Exception
    {
        BatchXMLHandler.getDocumentModel(new InputSource[] { xml("<a><b></a>") });
    }
}
