package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIBuilder;

public interface IHarnessContainerUIBuilder extends IUIBuilder
{
    /**
     * This is a compile-time constant, so it is inlined into callers.
     */
    static final String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";
    /**
     * This is not a compile-time constant. ModuleVersion.register runs when the interface is
     * initialized, which happens on first access to this field.
     */
    static final String VERSION = ModuleVersion.register("$Id: IHarnessContainerUIBuilder.java 0 2019-10-10 14:59:49Z - $");
}
