/*
 * Holds one application URL mapping and its compiled form. The constructor copies the path
 * elements and builds a URLMapping, which turns the pattern into an anchored regex with one
 * capture group per parameter. Inbound matching uses matchAndGetOutboundURL, and outbound
 * generation reads getParams and getPathElements. Both depend on the parameters keeping the order
 * in which they appear in the pattern. Nothing can be changed after construction.
 */
package com.lanritec.belvarex.session.internal.simpleurl.data;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.simpleurl.SimpleURLHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One URL mapping of an application: a simple URL pattern such as "cases/{param1}" of a pattern
 * group, and the query string it stands for, such as "pyActivity=Work-.Open&key={param1}".  The
 * parameters {paramN} of the pattern match one path element each; the path elements name the
 * property whose value gives each parameter when a simple URL is generated for a page of the
 * mapping's class (or for its alias).
 */
public class SimpleURL
{
    private static final String VERSION = ModuleVersion.register("$Id: SimpleURL.java $");

    private final String mPatternGroup;
    private final String mPattern;
    private final String mOutbound;
    private final String mClassName;
    private final String mAlias;
    private final List<String> mPathElements;
    private final URLMapping mMapping;

    public SimpleURL(String aPatternGroup, String aPattern, String aOutbound, String aClassName, String aAlias, List<String> aPathElements)
    {
        mPatternGroup = aPatternGroup;
        mPattern = aPattern;
        mOutbound = aOutbound;
        mClassName = aClassName;
        mAlias = aAlias;
        // The list is copied and wrapped read-only, so later changes to the caller's list do not
        // reach this mapping. A null list becomes an empty list.
        mPathElements = aPathElements == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(aPathElements));
        // The regex is compiled once here, so each match reuses it instead of rebuilding it.
        mMapping = new URLMapping(aPattern, aOutbound);
    }

    public String getPatternGroup()
    {
        return mPatternGroup;
    }

    public String getPattern()
    {
        return mPattern;
    }

    public String getOutbound()
    {
        return mOutbound;
    }

    public String getClassName()
    {
        return mClassName;
    }

    public String getAlias()
    {
        return mAlias;
    }

    /** @return the property references giving param1, param2, ... */
    public List<String> getPathElements()
    {
        return mPathElements;
    }

    public URLMapping getMapping()
    {
        return mMapping;
    }

    @Override
    public String toString()
    {
        return mPattern + " -> " + mOutbound;
    }

    /** The compiled pattern of a mapping. */
    public static class URLMapping
    {
        private final Pattern mRegex;
        private final List<String> mParams = new ArrayList<String>();
        private final String mOutbound;

        URLMapping(String aPattern, String aOutbound)
        {
            mOutbound = aOutbound;
            // Literal text between parameters is quoted, and each parameter becomes a group of
            // non-slash characters. For example, "cases/{param1}/view" yields
            // ^\Qcases/\E([^/]+)\Q/view\E$ with params [param1].
            StringBuilder regex = new StringBuilder("^");
            Matcher params = SimpleURLHelper.PATHELEMENT_PARAM_PATTERN.matcher(aPattern);
            int last = 0;
            while (params.find())
            {
                regex.append(Pattern.quote(aPattern.substring(last, params.start())));
                // A parameter matches exactly one path segment, so "cases/a/b" does not match
                // "cases/{param1}".
                regex.append("([^/]+)");
                mParams.add(params.group(1));
                last = params.end();
            }
            regex.append(Pattern.quote(aPattern.substring(last))).append('$');
            mRegex = Pattern.compile(regex.toString());
        }

        /** @return the names of the parameters in the order of the pattern */
        public List<String> getParams()
        {
            return Collections.unmodifiableList(mParams);
        }

        /**
         * @param aURL a sanitized simple URL (no leading or trailing slash)
         * @return the outbound query string with the parameters of the URL, or null when the URL does not match
         */
        public String matchAndGetOutboundURL(String aURL)
        {
            // matches requires the whole URL to fit the pattern, so a longer path never matches a
            // shorter pattern.
            Matcher matcher = mRegex.matcher(aURL);
            if (!matcher.matches())
            {
                return null;
            }
            String outbound = mOutbound;
            for (int i = 0; i < mParams.size(); i++)
            {
                // Captured values are URL-encoded before substitution. For example, "cases/W 1"
                // against "key={param1}" gives "key=W+1". A placeholder that appears twice in the
                // outbound string is replaced in both places.
                outbound = outbound.replace("{" + mParams.get(i) + "}", encode(matcher.group(i + 1)));
            }
            return outbound;
        }

        private static String encode(String aValue)
        {
            try
            {
                return URLEncoder.encode(aValue, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
