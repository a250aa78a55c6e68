/*
 * Front for simple URL handling, built on three collaborators. The mapper checks syntax and
 * resolves inbound paths against the groups PatternStore returns. PatternStore finds mappings by
 * class or alias, and the generator builds outbound URLs from them. Validation writes messages
 * onto the offending properties of the mapping page instead of throwing, so callers inspect the
 * page afterwards. Generation needs the current thread from ThreadContainer and yields null
 * without one.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.simpleurl.data.SimpleURL;
import com.lanritec.belvarex.session.internal.simpleurl.exception.SimpleURLException;

import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * The simple URL service when simple URLs are enabled: incoming simple URLs are mapped to their
 * query strings through the URL mappings of the application, pages get their simple URL, and URL
 * mappings are validated.
 */
public class SimpleURLServiceImpl implements SimpleURLService
{
    private static final String VERSION = ModuleVersion.register("$Id: SimpleURLServiceImpl.java $");
    private static final LogHelper oLog = new LogHelper(SimpleURLServiceImpl.class);

    private final PatternStore mPatternStore;
    private final SimpleURLMapper mURLMapper;
    private final SimpleURLGenerator mGenerator;
    private final SimpleURLHelper mHelper = new SimpleURLHelper();

    public SimpleURLServiceImpl(PatternStore aPatternStore, SimpleURLMapper aURLMapper, SimpleURLGenerator aGenerator)
    {
        mPatternStore = aPatternStore;
        mURLMapper = aURLMapper;
        mGenerator = aGenerator;
    }

    @Override
    public boolean isSimpleURL(String aRequestPath)
    {
        return mURLMapper.isSyntacticallyCorrect(aRequestPath);
    }

    @Override
    public String getMapping(String aRequestPath, IPRThread aThread)
    {
        try
        {
            // The path is decoded before matching, and the groups are fetched on every call. A
            // changed application page therefore takes effect on the next request.
            return mURLMapper.getOutboundURL(mHelper.decodeURL(aRequestPath), mPatternStore.getGroups(aThread));
        }
        catch (SimpleURLException e)
        {
            // Any failure signalled by the decoder or mapper counts as no mapping, so the caller
            // gets null instead of an exception.
            oLog.debug("No mapping for simple URL %s: %s", aRequestPath, e.getMessage());
            return null;
        }
    }

    /** Validates every URL mapping of the page (.pyURLMappings). */
    @Override
    public void validate(ClipboardPage aPage)
    {
        ClipboardProperty mappings = aPage.getIfPresent("pyURLMappings");
        if (mappings == null)
        {
            return;
        }
        Iterator it = mappings.iterator();
        while (it.hasNext())
        {
            // Every entry is validated with path-element checks on. Messages collect on each
            // entry, and one bad entry does not stop the rest.
            validateURLMapping(((ClipboardProperty) it.next()).getPageValue(), true);
        }
    }

    /**
     * A mapping needs a pattern group name of the allowed characters, a pattern whose prefix is
     * neither reserved nor a wildcard, an outbound query string, and, when path elements are
     * checked, a path element for each parameter of the pattern.
     */
    @Override
    public void validateURLMapping(ClipboardPage aPage, boolean aValidatePathElements)
    {
        String group = aPage.getString("pyPatternGroup");
        // The group name is checked independently of the pattern, so one page can get messages on
        // both properties.
        if (StringUtils.isBlank(group) || !SimpleURLHelper.PATHELEMENT_PATTERNGROUPNAME.matcher(group).matches())
        {
            aPage.getProperty("pyPatternGroup").addMessage("Enter a pattern group name of letters, digits, spaces, '-', '_' or '.'");
        }
        String pattern = aPage.getString("pyPattern");
        if (!mURLMapper.isSyntacticallyCorrect(pattern))
        {
            aPage.getProperty("pyPattern").addMessage("The pattern must start with a prefix of letters, digits, '-', '_' or '.' that is not reserved (api, datacontent, diagnostic, images)");
            // The later checks rely on a valid pattern, so they are skipped once the pattern is
            // rejected. Outbound and path elements then get no messages in this pass.
            return;
        }
        if (StringUtils.isBlank(aPage.getString("pyOutbound")))
        {
            aPage.getProperty("pyOutbound").addMessage("Enter the query string the pattern stands for");
        }
        if (aValidatePathElements)
        {
            ClipboardProperty elements = aPage.getIfPresent("pyPathElements");
            // A missing list counts as zero elements. Because the index > count test comes first,
            // the list is read only when it has that many entries.
            int count = elements == null ? 0 : elements.size();
            Matcher params = SimpleURLHelper.PATHELEMENT_PARAM_PATTERN.matcher(pattern);
            while (params.find())
            {
                // Parameter numbers are 1-based, like the clipboard list. For example, "{param3}"
                // with two elements gets "No path element for {param3}", while with three
                // elements, element 3 must be non-blank.
                int index = Integer.parseInt(params.group(1).substring(SimpleURLHelper.PATHELEMENT_PARAM_PREFIX.length()));
                if (index > count || StringUtils.isBlank(elements.getStringValue(index)))
                {
                    aPage.getProperty("pyPathElements").addMessage("No path element for {" + params.group(1) + "}");
                }
            }
        }
    }

    @Override
    public String getSimpleURLForCanonicalTag(ClipboardPage aPage)
    {
        // Canonical tags always use the absolute form, which includes scheme, server and port.
        return getSimpleURLByClass(aPage, true);
    }

    @Override
    public String getSimpleURLByClass(ClipboardPage aPage, boolean aAbsolute)
    {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        // Without a page there is no class to look up, and without a thread there are no
        // application mappings, so either case gives null.
        if (aPage == null || thread == null)
        {
            return null;
        }
        SimpleURL url = mPatternStore.getByClass(thread, aPage.getClassName());
        // The requestor page supplies scheme, server, port, context path and alias. A null result
        // means either no mapping exists for the class or a parameter value is blank.
        return url == null ? null : mGenerator.generate(url, aPage, thread.getRequestor().getRequestorPage(), aAbsolute);
    }

    @Override
    public String getSimpleURLByAlias(String aAliasName, ClipboardPage aPage, boolean aAbsolute)
    {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        if (thread == null)
        {
            return null;
        }
        // Unlike the class lookup, a null page is passed on. The generator then returns null if
        // the pattern has any parameter, and a URL if it has none.
        SimpleURL url = mPatternStore.getByAlias(thread, aAliasName);
        return url == null ? null : mGenerator.generate(url, aPage, thread.getRequestor().getRequestorPage(), aAbsolute);
    }
}
