/*
 * Holds a value string together with the page and reference it came from. The type is not stored:
 * getType asks the page for the reference's type on each call, so it reflects the page at that
 * moment.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class TypeValuePair {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String value;
    private final String reference;
    private final ClipboardPage page;

    public TypeValuePair(ClipboardPage page, String reference, String value) {
        this.page = page;
        this.value = value;
        this.reference = reference;
    }

    public char getType() {
        return page.getType(reference);
    }

    public String getValue() {
        return value;
    }
}
