/*
 * Drives the static ServiceMappingUtils methods with a mocked thread and primary page and a real
 * ParameterPage. The mapping rows are mocked pages with the same kind and key for pyMapTo and
 * pyMapFrom, so one row serves inbound and outbound alike. Inbound, request values are written by
 * name to clipboard references. Outbound, references and constants are read into a header map, and
 * Set-Cookie goes to a separate list.
 */
package com.lanritec.belvarex.integration.engine.internal;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A service request's named values mapped onto the primary page and the parameter page, the
 * response mapped back from them, and the endpoint a connector calls.
 */
public class ServiceMappingUtilsTest {

    private final IPRThread thread = mock(IPRThread.class);
    private final ClipboardPage primary = mock(ClipboardPage.class);
    /**
     * A real ParameterPage, so values written by the mapping can be read back with getString.
     */
    private final ParameterPage params = new ParameterPage();

    /**
     * Builds one mapping row: the parameter name, data type String, and the same kind and key for
     * both directions.
     */
    private static ClipboardPage mapping(String aParamName, String aMapKind, String aMapKey) {
        ClipboardPage page = mock(ClipboardPage.class);
        when(page.getString("pyParameterName")).thenReturn(aParamName);
        when(page.getString("pyDataType")).thenReturn("String");
        when(page.getString("pyMapTo")).thenReturn(aMapKind);
        when(page.getString("pyMapToKey")).thenReturn(aMapKey);
        when(page.getString("pyMapFrom")).thenReturn(aMapKind);
        when(page.getString("pyMapFromKey")).thenReturn(aMapKey);
        return page;
    }

    /**
     * Wraps the rows as a page-list property, with getPageValue stubbed at positions 1 to n, the
     * one-based positions of a page list.
     */
    private static ClipboardProperty mappings(ClipboardPage... aPages) {
        ClipboardProperty list = mock(ClipboardProperty.class);
        when(list.size()).thenReturn(aPages.length);
        for (int i = 0; i < aPages.length; i++) {
            when(list.getPageValue(i + 1)).thenReturn(aPages[i]);
        }
        return list;
    }

    @Test
    public void jsonRequestFieldsAreMappedOntoThePrimaryPageAndTheParameters() throws PRException {
        ClipboardProperty customerId = mock(ClipboardProperty.class);
        when(customerId.getMode()).thenReturn('s');
        when(primary.getProperty(".CustomerID")).thenReturn(customerId);
        ClipboardProperty target = mock(ClipboardProperty.class);
        // TargetParam holds the name Region; it is the indirection used in the last step of the
        // test.
        when(target.getStringValue()).thenReturn("Region");
        when(primary.getProperty(".TargetParam")).thenReturn(target);

        // A JSON request body: its scalar fields as text, an object as its JSON.
        Map<String, String> request = ServiceMappingUtils.parseJSONAsInputMap(
                "{\"id\":42,\"region\":\"EMEA\",\"user\":{\"name\":\"ignored\"}}");
        // A nested object is kept under its key as its JSON text, not flattened into separate
        // fields.
        assertEquals("{\"name\":\"ignored\"}", request.get("user"));
        // A .Name key targets the primary page and a param.Name key targets the parameter page.
        // The user field uses the UserName kind with an empty key, and nothing is asserted for it.
        ClipboardProperty maps = mappings(mapping("id", "Clipboard", ".CustomerID"),
                mapping("region", "Clipboard", "param.Region"),
                mapping("user", "UserName", ""));

        ServiceMappingUtils.mapInboundData(thread, maps, request, params, primary);

        // The number 42 arrives as the text 42 and is set through the Object overload.
        verify(customerId).setValue((Object) "42");
        assertEquals("EMEA", params.getString("Region"));

        // An indirect reference names the property that holds the real target.
        ClipboardProperty region = mock(ClipboardProperty.class);
        when(region.getMode()).thenReturn('s');
        when(primary.getProperty(".Region")).thenReturn(region);
        // Braces mark an indirect reference: .TargetParam is read, its value Region becomes
        // .Region, and APAC is set there.
        ServiceMappingUtils.propertyAssignResolve(thread, params, primary, "{.TargetParam}", "APAC");
        verify(region).setValue((Object) "APAC");
    }

    @Test(expected = PRException.class)
    public void aReferenceWithoutAPageOrPropertyIsRejected() throws PRException {
        // CustomerID has neither a leading dot nor a page prefix such as param., so it cannot be
        // resolved and a PRException is expected.
        ServiceMappingUtils.resolvePropertyReference(thread, params, primary, "CustomerID");
    }

    @Test
    public void responseHeadersComeFromTheClipboardAndCookiesGoToTheirOwnList() throws PRException {
        // The value the X-Token mapping reads through param.Token.
        params.putString("Token", "abc");
        Map<String, Object> headers = new HashMap<String, Object>();
        List<Object> cookies = new ArrayList<Object>();
        // Constant keys are literal values: a quoted constant loses its quotes, so "en" gives en,
        // and an unquoted one is kept as written.
        ClipboardProperty maps = mappings(mapping("X-Token", "Clipboard", "param.Token"),
                mapping("Content-Language", "Constant", "\"en\""),
                mapping("Set-Cookie", "Constant", "session=1"));

        ServiceMappingUtils.mapOutboundData(thread, maps, headers, cookies, params, primary);

        assertEquals("abc", headers.get("X-Token"));
        assertEquals("en", headers.get("Content-Language"));
        assertEquals(Collections.singletonList("session=1"), cookies);
        // Only two headers remain because the Set-Cookie mapping went to the cookie list instead
        // of the map.
        assertEquals(2, headers.size());
    }

    @Test
    public void endpointTakesEncodedResourceValuesAndNonBlankQueryValues() {
        // The path value contains a space and a slash, the query holds one value with an ampersand
        // and one that is only a space.
        Map<String, String> resource = Collections.singletonMap("id", "a b/c");
        Multimap<String, String> query = LinkedHashMultimap.create();
        query.put("q", "x&y");
        query.put("empty", " ");

        // Expected: the space as %20, the slash as %2F and the ampersand as %26, with the blank
        // query value dropped.
        assertEquals("http://localhost/items/a%20b%2Fc?q=x%26y",
                ServiceMappingUtils.dereferenceEndpoint("http://localhost/items/{id}", resource, query, true));
    }
}
