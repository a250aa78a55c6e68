package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.simpleurl.data.SimpleURL;
import com.lanritec.belvarex.session.internal.simpleurl.exception.SimpleURLException;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SimpleURLMapper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SimpleURLMapper.class);
    private static Pattern sPrefixPattern = Pattern.compile("^[a-zA-Z0-9-_.]*$");

    SimpleURLHelper mHelpler;

    public SimpleURLMapper()
    {
        mHelpler = new SimpleURLHelper();
    }

    public SimpleURLMapper(SimpleURLHelper aSimpleURLHelper)
    {
        mHelpler = aSimpleURLHelper;
    }

    /**
     * This method matches the simple URL pattern store and retrieves the outbound URL. Returns null value if no
     * pattern matched.
     *
     * @param aSimpleURL : a simple URL in WordPress style (without application prefix)
     * @param aSimpleUrlGroups : Map of list of Simple URLs of groups (prefix) from the pattern store
     * @throws SimpleURLException if input is invalid
     */
    public String getOutboundURL(String aSimpleURL, Map<String, List<SimpleURL>> aSimpleUrlGroups) throws SimpleURLException
    {
        // Sanitizing throws SimpleURLException on blank input, so the prefix lookup always gets a
        // non-empty string.
        String inputURL = mHelpler.sanitizeURL(aSimpleURL); // sanitize by removing extra slashes
        String prefix = mHelpler.getPrefix(inputURL); // gets prefix and checks if this is present in the map

        if (aSimpleUrlGroups.containsKey(prefix))
        {
            List<SimpleURL> simpleURLs = aSimpleUrlGroups.get(prefix);
            oLog.debug("List of patterns for prefix: %s are: %s", prefix, simpleURLs.toString());
            // Patterns are tried in list order, and the first non-null outbound URL wins.
            for (SimpleURL simpleUrl : simpleURLs)
            {
                String matchedString = simpleUrl.getMapping().matchAndGetOutboundURL(inputURL);
                if (matchedString != null)
                {
                    oLog.debug("Outbound URL for the given simple url: %s, is: %s", aSimpleURL, matchedString);
                    return matchedString;
                }
            }
            oLog.debug("Input URL [%s] did not match any of the the patterns [%S]", aSimpleURL, simpleURLs.toString());
        }
        else
        {
            oLog.debug("No URL Mapping group found for the prefix [%s]. Input URL [%s], URL Mappings [%s] ",
                    prefix, aSimpleURL, aSimpleUrlGroups);
        }
        // A null return means either the prefix group is unknown or no pattern in it matched.
        return null;
    }

    /**
     * Checks if simple url is syntactically correct or not. We don't test valid class references here.
     *
     * @param aSimpleURL simple url after encoding if required
     */
    public boolean isSyntacticallyCorrect(String aSimpleURL)
    {
        String sanitizedURL = null;
        try
        {
            // The app alias is trimmed before sanitizing, so the prefix checked is the first
            // segment after the alias.
            aSimpleURL = mHelpler.trimAppAlias(aSimpleURL);
            sanitizedURL = mHelpler.sanitizeURL(aSimpleURL); // sanitizing after removing app alias
        }
        catch (SimpleURLException e)
        {
            oLog.debug("Simple URL is not valid", e);
            return false;
        }
        String prefix = mHelpler.getPrefix(sanitizedURL);
        // The prefix must not end in '*', must not be reserved, and must use only identifier
        // characters.
        if (!(prefix.endsWith("*")) && !mHelpler.isPrefixReserved(prefix) && sPrefixPattern.matcher(prefix).matches())
        {
            return true;
        }
        return false;
    }
}
