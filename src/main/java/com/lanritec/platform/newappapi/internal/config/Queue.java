/*
 * Wraps a clipboard list property and walks its pages with a caller-supplied predicate, giving a
 * loop that stops at the first failure.
 */
package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.function.Predicate;

/**
 * The pages of one list property of the application generation page (records to create, to add,
 * ...), processed in list order.
 */
public class Queue {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardProperty items;

    public Queue(ClipboardProperty aItems) {
        this.items = aItems;
    }

    /**
     * Hands each page to the processor in list order and stops at the first one it fails.
     *
     * @return true when every page was processed, false at the first failure
     */
    public boolean processItems(Predicate<ClipboardPage> aProcessor) {
        // Clipboard lists are indexed from 1, so i runs from 1 to size inclusive, and an empty
        // list calls no processor and returns true. size() is read again on each turn, so pages
        // the processor appends are visited too.
        for (int i = 1; i <= items.size(); i++) {
            if (!aProcessor.test(items.getPageValue(i))) {
                return false;
            }
        }
        return true;
    }
}
