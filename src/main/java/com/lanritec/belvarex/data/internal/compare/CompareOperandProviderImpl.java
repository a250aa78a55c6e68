/*
 * Wraps each clipboard page in a new ClipboardPageAdaptor, passing root, page and property through
 * unchanged. No parameter page operand is supplied, so callers get null.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.data.internal.compare.clipboard.ClipboardPageAdaptor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class CompareOperandProviderImpl implements CompareOperandProvider
{
    @Override
    public PageContent getPageOperand(ClipboardPageAdaptor root, ClipboardPage page, String property)
    {
        return new ClipboardPageAdaptor(root, page, property);
    }


    @Override
    public PageContent getParameterPageOperand()
    {
        // Not implemented; always returns null
        return null;
    }


}
