/*
 * Exercises three unrelated helpers of the PRServiceUtilsPriv singleton: child-element lookup with
 * namespace matching and substitutes, query-string building from name/value pairs, and a retried
 * byte write. Each test gets the instance through getInstance and works only on its own input.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.w3c.dom.Element;

public class PRServiceUtilsPrivTest {

    private static Element parse(String aXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, DOM reports no namespace URI for any node, and none of the
        // namespace-based matches below would hold.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(aXml.getBytes("UTF-8"))).getDocumentElement();
    }

    /** Generated XML parse rules find an element or any of its valid substitutes, in document order. */
    @Test
    public void childElementsMatchByNamespaceOrAsValidSubstitutes() throws Exception {
        // The children in order are: item in urn:x, item in urn:o, item with no namespace, then
        // giftItem and other, both in urn:x.
        Element order = parse("<o:order xmlns:o='urn:o' xmlns:x='urn:x'>"
                + "<x:item>1</x:item><o:item>2</o:item><item>3</item><x:giftItem>4</x:giftItem><x:other>5</x:other></o:order>");
        PRServiceUtilsPriv utils = PRServiceUtilsPriv.getInstance();
        Set<QName> substitutes = new HashSet<QName>(Collections.singleton(new QName("urn:x", "giftItem")));

        // x:item comes first but is in the wrong namespace, so the urn:o item with text 2 is
        // returned.
        assertEquals("2", utils.getSubstitutableChildElement(order, "urn:o", "item", substitutes).getTextContent());
        // The empty string matches only the item that has no namespace.
        assertEquals("3", utils.getSubstitutableChildElement(order, "", "item", substitutes).getTextContent());
        // No child is named missing, so the first child whose qualified name is in the substitute
        // set, giftItem, is returned.
        assertEquals("4", utils.getSubstitutableChildElement(order, "urn:o", "missing", substitutes).getTextContent());
        // With no substitutes and no direct match, the result is null.
        assertNull(utils.getSubstitutableChildElement(order, "urn:o", "missing", Collections.emptySet()));

        // The plural form collects every match in document order: the urn:x item, then the
        // substitute. o:item, the unqualified item and x:other are left out.
        List found = utils.getSubstitutableChildElements(order, "urn:x", "item", substitutes);
        assertEquals(2, found.size());
        assertEquals("1", ((Element) found.get(0)).getTextContent());
        assertEquals("4", ((Element) found.get(1)).getTextContent());
    }

    @Test
    public void queryStringIsEncodedAndJoinedToTheUrlsOwnQuery() {
        PRServiceUtilsPriv utils = PRServiceUtilsPriv.getInstance();
        List<BasicNameValuePair> params = Arrays.asList(new BasicNameValuePair("q", "a b&c"), new BasicNameValuePair("n", "1"));

        // Values are form-encoded, with the space becoming + and & becoming %26, so a value cannot
        // split the query.
        assertEquals("http://h/p?q=a+b%26c&n=1", utils.formatQueryString(params, "http://h/p"));
        // A URL that already has a query gets the pairs appended after &, with its own parameters
        // kept first.
        assertEquals("http://h/p?x=1&q=a+b%26c&n=1", utils.formatQueryString(params, "http://h/p?x=1"));
        // No pairs leaves the URL unchanged, with no trailing ?.
        assertEquals("http://h/p", utils.formatQueryString(Collections.<BasicNameValuePair>emptyList(), "http://h/p"));
    }

    /** A write that keeps failing is given up after the allowed attempts, with the last failure. */
    @Test
    public void writeIsRetriedOnlyUpToTheAllowedAttempts() throws Exception {
        // An array, because the anonymous stream can only capture effectively final locals yet
        // must count calls across writes.
        final int[] calls = {0};
        OutputStream failingTwice = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                calls[0]++;
                if (calls[0] <= 2)
                    throw new IOException("busy " + calls[0]);
            }
        };
        // The last argument is the number of attempts allowed. Two failures and then a success
        // within 3 attempts give exactly 3 calls.
        PRServiceUtilsPriv.getInstance().writeOutputStream(failingTwice, new byte[] {7}, 3);
        assertEquals(3, calls[0]);

        // Reset so the first two writes of the next call fail again.
        calls[0] = 0;
        try {
            // With only 2 attempts both fail, and the second IOException is the one thrown.
            PRServiceUtilsPriv.getInstance().writeOutputStream(failingTwice, new byte[] {7}, 2);
            throw new AssertionError("expected the second failure");
        } catch (IOException expected) {
            assertEquals("busy 2", expected.getMessage());
        }
    }
}
