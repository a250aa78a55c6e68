package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.simpleurl.SimpleURLAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Extends the public SimpleURLAPI with detection, resolution and validation of simple URLs.
 */
public interface SimpleURLService extends SimpleURLAPI
{
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Determines if passed path is simple URL
     * @param aRequestPath input path
     * @return true if simple URL else false
     */
    boolean isSimpleURL(String aRequestPath);

    /**
     * Get actual destination url to which passed simple URL resolves
     * @param aRequestPath input path
     * @param aThread Current thread
     * @return actual destination URL
     */
    String getMapping(String aRequestPath, IPRThread aThread);

    /**
     * Validate and throws exception if passed page contains invalid simple urls
     * @param aPage page to validate
     */
    void validate(final ClipboardPage aPage);

    /**
     * checks if the passed page is valid
     * optionally also checks for matching pathelements if asked to.
     * @param aPage page to validate
     * @param aValidatePathElements whether path elements are validated too
     */
    void validateURLMapping(final ClipboardPage aPage, final boolean aValidatePathElements);

    /**
     * This function generates a single URL only which is to be used for
     * canonical tag.
     * 
     * @param aPage page to generate the URL for
     * @return simple URL for the canonical tag
     */
	String getSimpleURLForCanonicalTag(final ClipboardPage aPage);
}
