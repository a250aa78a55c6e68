/*
 * Checks that SimpleURLMapper turns an inbound path into the query string of the SimpleURL whose
 * pattern it matches. The groups helper builds the prefix-keyed map that getOutboundURL searches.
 * Path parameters are put into the query URL-encoded. An unknown prefix, a path with an extra
 * segment or a prefix in another case gives null.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanritec.belvarex.session.internal.simpleurl.data.SimpleURL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SimpleURLMapperTest
{
    /**
     * Buckets the URLs by the prefix SimpleURLHelper derives from each pattern. A list is created
     * the first time a prefix is seen, so URLs that share a prefix end up in one list, in argument
     * order.
     */
    private static Map<String, List<SimpleURL>> groups(SimpleURL... aURLs)
    {
        Map<String, List<SimpleURL>> groups = new HashMap<String, List<SimpleURL>>();
        for (SimpleURL url : aURLs)
        {
            String prefix = new SimpleURLHelper().getPrefix(url.getPattern());
            if (!groups.containsKey(prefix))
            {
                groups.put(prefix, new ArrayList<SimpleURL>());
            }
            groups.get(prefix).add(url);
        }
        return groups;
    }

    @Test
    public void simpleURLIsMappedToItsQueryStringWithTheParametersOfThePath() throws Exception
    {
        SimpleURL open = new SimpleURL("Cases", "cases/{param1}/review", "pyActivity=Work-.Open&key={param1}", "Work-Claim", null, Arrays.asList(".pyID"));
        // The path has leading, doubled and trailing slashes, and its parameter holds a space and
        // an ampersand. It still matches "cases/{param1}/review", and "W 1&2" goes into the query
        // as "W+1%262" in place of {param1}.
        String outbound = new SimpleURLMapper().getOutboundURL("//cases/W 1&2//review/", groups(open));
        assertEquals("pyActivity=Work-.Open&key=W+1%262", outbound);
    }

    @Test
    public void unknownPrefixOrUnmatchedPathGivesNoMapping() throws Exception
    {
        SimpleURL open = new SimpleURL("Cases", "cases/{param1}", "pyActivity=Work-.Open&key={param1}", "Work-Claim", null, null);
        SimpleURLMapper mapper = new SimpleURLMapper();
        assertNull(mapper.getOutboundURL("reports/1", groups(open)));
        // One segment more than the pattern gives null rather than a partial match.
        assertNull(mapper.getOutboundURL("cases/1/2", groups(open)));
        // The upper-case form of the path gives null, so the prefix match here is case-sensitive.
        assertNull(mapper.getOutboundURL("Cases/1", groups(open)));
    }
}
