package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.simpleurl.exception.SimpleURLException;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.regex.Pattern;

/**
 * This Class handles all the simple url utilities like decoding, sanitizing etc.
 *
 */
public class SimpleURLHelper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SimpleURLHelper.class);

    /**
     * Allows letters, digits, '-', '_' and '.'. Because of the '*', an empty string also matches.
     */
    public static final Pattern VALIDIDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z0-9-_.]*$");

    /**
     * Same as VALIDIDENTIFIER_PATTERN but also allows whitespace, as in "Landing pages".
     */
    public static Pattern PATHELEMENT_PATTERNGROUPNAME = Pattern.compile("^[a-zA-Z0-9-_.\\s]*$");

    // Pattern for path element to retrieve param group
    public static final Pattern PATHELEMENT_PARAM_PATTERN = Pattern.compile("(?<!\\\\)\\{(param[1-9][0-9]*)\\}");
    public static final String PATHELEMENT_PARAM_PREFIX = "param";
    public static final String[] PATTERNGROUP_RESERVEDNAMES = {
        "Cases",
        "Reports",
        "Landing pages",
        "Others"
    };

    /**
     * Prefixes/Root names which are reserved for other features.
     */
    private static String[] RESERVEDPREFIXARRAY = { "api", "datacontent", "diagnostic", "images" };

    /**
     * Collapses repeated forward slashes and removes leading and trailing forward slashes in simple URL
     *
     * @param aSimpleURL A simple URL of the form: /simple//url/ will return simple/url
     */
    public String sanitizeURL(String aSimpleURL) throws SimpleURLException
    {
        oLog.debug("URL before sanitization: %s", aSimpleURL);

        // Check for invalid input
        validate(aSimpleURL);

        // Removing multiple slashes and trailing slash, traversing the url, copies a character, keeps on copying until sees one special character, then only if last copied character is not a slash or nothing has been copied yet
        // It assumes slash is the only special character we are interested in
        // Loop through the url, copy all the non slash characters and only first slash, ignoring rest of the slashes
        // This will effectively replace all multiple slashes with single slash and remove all the leading and trailing slashes without regexes

        int length = 0;
        // Output can never be longer than input, so an array of the input's length is always
        // enough.
        char[] input = aSimpleURL.toCharArray(); // worst case having input length as output length in performance sensitive area
        char[] output = new char[input.length];
        for (int i = 0; i < input.length; i++)
        {
            char ch = input[i];
            if (ch == '/')
            {
                // Skips leading slashes (nothing copied yet) and repeated slashes (last copied
                // char is '/').
                if (length != 0 && output[length - 1] != '/')
                {
                    output[length++] = '/';
                }
            }
            else
            {
                output[length++] = ch;
            }
        }
        // Remove if there is a slash at the end
        if (length > 0 && output[length - 1] == '/')
        {
            // At most one trailing slash can remain, because runs were already collapsed. For
            // example, "/a//b/" becomes "a/b".
            length--;
        }
        String outputURL = new String(output, 0, length);
        oLog.debug("URL after sanitization: %s", outputURL);
        // Input made only of slashes, such as "///", becomes empty here and fails validation.
        validate(outputURL); // check if simple url is still valid
        return outputURL;
    }


    /**
     * Removes the application alias prefix from the simple URL, if present.
     *
     * @param aSimpleURL simple URL of the form Cayman/PegaHR/Interview or PegaHR/Interview
     */
    public String trimAppAlias(String aSimpleURL)
    {
        return getURLComponentProcessor().trimApplicationAlias(aSimpleURL);
    }

    protected URLComponentProcessor getURLComponentProcessor()
    {
        return PRModulesProvider.get().getWeb().getURLComponentProcessor();
    }

    /**
     * Decodes URL, Removes crossscripting characters
     *
     * @param aSimpleURL URL to be decoded
     * @return decoded or filtered URL
     */
    public String decodeURL(String aSimpleURL)
    {
        String decodedURL = aSimpleURL;
        if (aSimpleURL != null)
        {
            if (aSimpleURL.length() > 0)
            {
                // The '%' check reads the original string. The "script" check reads the decoded
                // string, and the filter is applied to the decoded result.
                if (aSimpleURL.indexOf('%') > -1)
                {
                    decodedURL = StringUtils.decodeURL(aSimpleURL);
                    oLog.debug("Decode url for given url: %s is: %s", aSimpleURL, decodedURL);
                }
                if (decodedURL.toLowerCase().indexOf("script") > -1)
                {
                    decodedURL = StringUtils.crossScriptingFilter(decodedURL);
                    oLog.debug("Crosssite scripting filtered url for given url: %s is: %s", aSimpleURL, decodedURL);
                }
            }
        }
        return decodedURL;
    }

    /**
     * Validates that the simple URL is not blank.
     * Throws {@link SimpleURLException} if it is invalid
     *
     * @param aSimpleURL A simple URL to be validated
     */
    public void validate(String aSimpleURL) throws SimpleURLException
    {
        // Null, empty or whitespace-only input is rejected.
        if (StringUtils.isBlank(aSimpleURL) || aSimpleURL.trim().length() == 0)
        {
            throw new SimpleURLException("Simple URL can't be empty or null");
        }
    }

    /**
     * This method retrieves the prefix or namespace for any given simple-url.
     *
     * @param aSimpleURL A simple URL in WordPress style (e.g. pega/support)
     * @return prefix
     */
    public String getPrefix(String aSimpleURL)
    {
        int start = 0;
        if (aSimpleURL.charAt(0) == '/')
            start = 1;

        int end = aSimpleURL.indexOf('/', start);  // prefix ends at the first / after the start
        if (end == -1)
        {
            end = aSimpleURL.length();
        }

        String prefix = aSimpleURL.substring(start, end);
        oLog.debug("Prefix for the given url: %s is: %s", aSimpleURL, prefix);
        return prefix;
    }

    public boolean isPrefixReserved(String aURL)
    {
        String prefix = getPrefix(aURL);
        for (String reservedPrefix : RESERVEDPREFIXARRAY)
        {
            // Reserved prefixes are compared ignoring case, so "API" is reserved too.
            if (reservedPrefix.equalsIgnoreCase(prefix))
            {
                oLog.debug("Prefix matched with reserved word: %s ", prefix);
                return true;
            }
        }
        return false;
    }

    public boolean isReservedPatternGroup(String aURL)
    {
        String prefix = getPrefix(aURL);
        // This compares only the first path segment, so a multi-word name like "Landing pages"
        // matches only when it comes before any '/'.
        for (String reservedPrefix : PATTERNGROUP_RESERVEDNAMES)
        {
            if (reservedPrefix.equalsIgnoreCase(prefix))
            {
                oLog.debug("Prefix matched with reserved word: %s ", prefix);
                return true;
            }
        }
        return false;
    }
}
