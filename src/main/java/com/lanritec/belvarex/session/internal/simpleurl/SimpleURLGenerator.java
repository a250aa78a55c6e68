/*
 * Turns a mapping and a page into a simple URL. generate fills each pattern parameter from the
 * page and returns null as soon as one value is blank. It then prefixes the path with values read
 * from the requestor page. It holds no state; the mapping supplies the parameter order and the
 * path elements.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.simpleurl.data.SimpleURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds the simple URL of a page from a mapping: each parameter {paramN} of the pattern takes the
 * value of the N-th path element (a property reference) on the page.  The URL is addressed to the
 * servlet of the current request with the application alias (/app/alias/); absolute URLs start with
 * the scheme, server and port of the request.
 */
public class SimpleURLGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id: SimpleURLGenerator.java $");
    private static final LogHelper oLog = new LogHelper(SimpleURLGenerator.class);

    /** @return the simple URL, or null when the page lacks a value of a path element */
    public String generate(SimpleURL aURL, ClipboardPage aPage, ClipboardPage aRequestorPage, boolean aAbsolute)
    {
        String path = aURL.getPattern();
        List<String> params = aURL.getMapping().getParams();
        List<String> elements = aURL.getPathElements();
        for (String param : params)
        {
            // The parameter name without its prefix gives a 1-based number. For example, if the
            // prefix is "param", then "param2" gives index 1, the second path element.
            int index = Integer.parseInt(param.substring(SimpleURLHelper.PATHELEMENT_PARAM_PREFIX.length())) - 1;
            // A parameter beyond the listed path elements, or a null page, yields a null value,
            // which ends generation with null.
            String value = index < elements.size() && aPage != null ? aPage.getString(elements.get(index)) : null;
            if (StringUtils.isBlank(value))
            {
                oLog.debug("No value for %s of simple URL %s", param, aURL.getPattern());
                return null;
            }
            // Values are form-encoded as UTF-8, so a space becomes "+" and "/" becomes "%2F". This
            // keeps each value within one path segment.
            path = path.replace("{" + param + "}", encode(value));
        }
        StringBuilder url = new StringBuilder();
        if (aAbsolute)
        {
            url.append(aRequestorPage.getString("pxReqScheme")).append("://").append(aRequestorPage.getString("pxReqServer"));
            String port = aRequestorPage.getString("pxReqServerPort");
            if (StringUtils.isNotBlank(port))
            {
                url.append(':').append(port);
            }
        }
        // Relative URLs start at the context path. For example, context "/ctx", servlet "srv",
        // alias "sales" and path "cases/W-1" give "/ctx/srv/app/sales/cases/W-1".
        url.append(aRequestorPage.getString("pxReqContextURI")).append('/').append(aRequestorPage.getString("pxReqServletNameReal"));
        String alias = aRequestorPage.getString("pxReqAppAliasName");
        if (StringUtils.isNotBlank(alias))
        {
            url.append("/app/").append(alias);
        }
        return url.append('/').append(path).toString();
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
