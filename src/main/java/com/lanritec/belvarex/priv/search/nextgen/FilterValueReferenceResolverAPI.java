package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Works on the given page and returns nothing.
 */
public interface FilterValueReferenceResolverAPI {

    /**
     * Resolves any references in the filter parameter values of the given page.
     *
     * @param clipboardPage the parameter page containing filter parameters
     */
    void resolve(ClipboardPage clipboardPage);
}
