/*
 * Registers action requests with a coverage specification parsed from a configuration string and
 * looks them up by request parameters. Commas separate items, ampersands join the parameters one
 * item needs, and bars list the allowed values. The stub request answers prevalidate by comparing
 * a value with its fixed parameters and, when asked to alter, removing a match. This lets the
 * tests see what registration consumed.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CoverageSpecificationTest
{
    /** An action request registered with fixed parameters, as a harness registers them */
    private static final class FixedParamsRequest implements IActionRequest
    {
        final Map<String, String> fixed = new HashMap<String, String>();
        /**
         * Holds every request that createDispatchedActionRequest made, and
         * removeDispatchedActionRequests hands back this same list.
         */
        final List<IActionRequest> dispatched = new ArrayList<IActionRequest>();
        /**
         * The key of the latest prevalidate call, reported through getDispatchedActionID.
         */
        String coverageKey;

        FixedParamsRequest with(String aName, String aValue) { fixed.put(aName, aValue); return this; }
        public String getID() { return null; }
        public void registerFixedParameter(String aName, String aValue) { fixed.put(aName, aValue); }
        public String registerEnumeratedParameter(String aLocalType, Object aValuesMap) { return null; }
        public String registerClientParameter(String aName) { return null; }
        public void setDispatchedActionID(String aActionID) { }
        public String getDispatchedActionID() { return coverageKey; }
        public IActionRequest createDispatchedActionRequest() { FixedParamsRequest d = new FixedParamsRequest(); dispatched.add(d); return d; }
        public boolean validate(IURLAccessContext aURLContext) { return true; }
        public boolean prevalidate(String aKey, String aName, String aValue, boolean aAlter)
        {
            coverageKey = aKey;
            // A name with no fixed value gives null, which never equals aValue, so it counts as no
            // match. aValue itself must not be null.
            boolean matches = aValue.equals(fixed.get(aName));
            if (matches && aAlter) fixed.remove(aName);
            return matches;
        }
        public List<IActionRequest> removeDispatchedActionRequests() { return dispatched; }
    }

    /**
     * Builds a query map from name, value pairs, so the argument count must be even.
     */
    private static Map<String, String> request(String... aPairs)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < aPairs.length; i += 2)
            map.put(aPairs[i], aPairs[i + 1]);
        return map;
    }

    @Test
    public void registeredActionRequestIsFoundUnderTheItemCoveringTheRequest()
    {
        CoverageSpecification coverage = new CoverageSpecification();
        // The first item needs pyActivity=Save. The second needs pyActivity=Open together with
        // pyStream A or B.
        coverage.addPerConfiguration("pyActivity=Save,pyActivity=Open&pyStream=A|B");
        FixedParamsRequest save = new FixedParamsRequest().with("pyActivity", "Save");
        FixedParamsRequest dispatched = (FixedParamsRequest) save.createDispatchedActionRequest();

        assertTrue(coverage.registerActionRequest("H1", save));
        // The covered parameter is taken from the request, which keeps the item's index as key
        assertTrue(save.fixed.isEmpty());
        assertEquals("0", save.coverageKey);

        // The extra parameter x does not keep the request from being covered.
        CoverageSpecification.Item item = coverage.getCoveringItem(request("pyActivity", "Save", "x", "1"));
        assertEquals(1, item.getTopActionRequests().size());
        // The coverage can only have reached dispatched through removeDispatchedActionRequests. So
        // registration took the children along and filed them under item 0.
        assertEquals(dispatched, coverage.getItem("0").getDispatchedActionRequests().get(0));

        coverage.removeActionRequestsByHarnessID("H1");
        // The item fetched earlier is now empty, so removal works on the stored item itself.
        assertTrue(item.getTopActionRequests().isEmpty());
    }

    @Test
    public void twoParameterItemTakesOnlyARequestWithBoth()
    {
        CoverageSpecification coverage = new CoverageSpecification();
        coverage.addPerConfiguration("pyActivity=Open&pyStream=A|B");
        FixedParamsRequest onlyActivity = new FixedParamsRequest().with("pyActivity", "Open");
        // Only pyActivity matches, and the item also needs pyStream, so registration is refused.
        assertFalse(coverage.registerActionRequest("H1", onlyActivity));
        // A partly matching request loses none of its parameters
        assertEquals("Open", onlyActivity.fixed.get("pyActivity"));

        FixedParamsRequest both = new FixedParamsRequest().with("pyActivity", "Open").with("pyStream", "B");
        assertTrue(coverage.registerActionRequest("H1", both));
        // The key of the last prevalidate call here is 1.
        assertEquals("1", both.coverageKey);
        // C is neither A nor B, so no item covers the request.
        assertNull(coverage.getCoveringItem(request("pyActivity", "Open", "pyStream", "C")));
    }
}
