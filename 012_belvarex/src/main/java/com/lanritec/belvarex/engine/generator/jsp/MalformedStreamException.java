/*
 * Checked exception raised by the JSP tag handlers for unusable tags or failed inlining; one
 * constructor prefixes the message with the current tag and rule key.
 */
package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MalformedStreamException extends Exception {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MalformedStreamException.java,v 1.4 2006/05/10 21:10:17 dev2 Exp $");
    private static final long serialVersionUID = 3329474721512974472L;

    public MalformedStreamException(String aMessage) {
        super(aMessage);
    }

    /**
     * The position is always reported as <unknown>; aProcessor must be non-null since its current
     * tag and rule definition are read.
     */
    public MalformedStreamException(String aMessage, JSPTagProcessor aProcessor) {
        super(StringUtils.concat(0,
                "Error operating on tag \"", aProcessor.getCurrentTag(), "\" at character position <unknown> in rule ",
                aProcessor.getRuleDefinition().getString("pzInsKey"), ": ", aMessage));
    }

    public MalformedStreamException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
