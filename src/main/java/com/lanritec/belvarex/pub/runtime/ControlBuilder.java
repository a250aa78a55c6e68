package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An interface for building Controls associated with a smart control.
 */
public interface ControlBuilder extends StreamBuilder
{
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp";

    public static final String VERSION   = ModuleVersion.register("$Id: ControlBuilder.java 0 2019-10-10 14:59:55Z - $");

    /**
     * Executes and renders the control
     *
     * @param aStepPage
     */
    void execute(ClipboardPage aStepPage);
}
