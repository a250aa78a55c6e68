/*
 * Stands in for the simple URL service when the feature is disabled. It resolves no mappings,
 * generates no URLs and accepts every page without validation, but it still answers whether a path
 * is a simple URL by delegating to the mapper's syntax check.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class SimpleURLServiceDummy implements SimpleURLService
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SimpleURLServiceDummy.class);
    private boolean isSimpleUrl;
    private SimpleURLMapper mURLMapper;

    public SimpleURLServiceDummy(SimpleURLMapper urlMapper)
    {
        mURLMapper = urlMapper;
    }

    @Override
    public String getMapping(String requestPath, IPRThread aThread)
    {
        oLog.debug("visited getMapping for requestPath:%s", requestPath);

        // Returning null means callers get no destination for any path.
        return null;
    }

    @Override
    public boolean isSimpleURL(String aRequestPath)
    {
        oLog.debug("visited isSimpleURL for requestPath:%s", aRequestPath);

        // A path can therefore be reported as a simple URL even though getMapping never resolves
        // it.
        return mURLMapper.isSyntacticallyCorrect(aRequestPath);
    }

    @Override
    public void validate(ClipboardPage aPage)
    {
    }

    /**
     * Returns null for every page, as the alias and canonical-tag variants below do.
     */
    @Override
    public String getSimpleURLByClass(ClipboardPage aPage, boolean aAbsolute)
    {
        oLog.debug("visited getSimpleURLByClass ");
        return null;
    }

    @Override
    public String getSimpleURLByAlias(String aAliasName, ClipboardPage aPage, boolean aAbsolute)
    {
        oLog.debug("visited getSimpleURLByAlias  alias: %s", aAliasName);
        return null;
    }

    @Override
    public String getSimpleURLForCanonicalTag(ClipboardPage aPage)
    {
        oLog.debug("visited getSimpleURLForCanonicalTag ");
        return null;
    }

    @Override
    public void validateURLMapping(ClipboardPage aPage, boolean aValidatePathElements)
    {
    }
}
