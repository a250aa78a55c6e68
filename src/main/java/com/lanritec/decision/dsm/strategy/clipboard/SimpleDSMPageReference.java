/*
 * Recognises the one shape of parsed reference that a DSM page can answer alone and, for it, looks
 * the property up on that page by name; parse is the only way to build one and returns null for
 * any other shape.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * A parsed property reference that names a property of a strategy (DSM) page directly: no
 * top-level page name, one property, no subscript ({"", "", "Name", ""}). Such a reference is read
 * straight from the DSM page's values; every other reference is left to the engine.
 */
final class SimpleDSMPageReference {

    private final DSMClipboardPage page;
    private final String propertyName;

    private SimpleDSMPageReference(DSMClipboardPage page, String propertyName) {
        this.page = page;
        this.propertyName = propertyName;
    }

    /**
     * @return the reference, or null when the base page is no DSM page or the reference is not a
     *         single property of the base page
     */
    static SimpleDSMPageReference parse(String[] parsedReference, ClipboardPage basePage) {
        // Needs exactly four parts: a three-part array is rejected even if its third part is a
        // name.
        if (!(basePage instanceof DSMClipboardPage) || parsedReference == null || parsedReference.length != 4) {
            return null;
        }
        // Null and empty both count as blank, so {"Top", "", "Name", ""} is rejected for its page
        // name and an array with a blank third part for lacking a property.
        if (!isBlank(parsedReference[0]) || !isBlank(parsedReference[1]) || !isBlank(parsedReference[3])
                || isBlank(parsedReference[2])) {
            return null;
        }
        return new SimpleDSMPageReference((DSMClipboardPage) basePage, parsedReference[2]);
    }

    ClipboardProperty getProperty() {
        return page.getProperty(propertyName);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }
}
