/*
 * Copies an operator's identifier and name onto a new clipboard page and builds a
 * BasicOperatorInfo back from such a page. The property names written by toPage must match those
 * read by fromPage.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;

import java.util.function.BiFunction;

/**
 * Transforms {@link BasicOperatorInfo} instance to and from {@link ClipboardPage}
 */
public final class BasicOperatorInfoTransformer {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private BasicOperatorInfoTransformer() {
    }

    /**
     * Transforms {@link BasicOperatorInfo} instance to {@link ClipboardPage}
     */
    public static ClipboardPage toPage(
            BiFunction<String, String, ClipboardPage> pageFactory, BasicOperatorInfo basicOperatorInfo) {
        // The factory is called with both arguments null. Only the two string properties below are
        // then set.
        ClipboardPage page = pageFactory.apply(null, null);
        page.putString("pxUserIdentifier", basicOperatorInfo.getId());
        page.putString("pxUserName", basicOperatorInfo.getName());
        return page;
    }

    /**
     * Transform {@link ClipboardPage} to {@link BasicOperatorInfo} instance
     */
    public static BasicOperatorInfo fromPage(ClipboardPage page) {
        // Arguments are positional: identifier first, then name, matching the order toPage writes
        // them.
        return new BasicOperatorInfo(
                page.getString("pxUserIdentifier"), page.getString("pxUserName"));
    }
}
