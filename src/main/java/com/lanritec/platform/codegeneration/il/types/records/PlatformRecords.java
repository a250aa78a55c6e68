/*
 * Declares shared, named ILPlatformRecordType constants, each wrapping one Java class that IL code
 * can hold as a record value. The wrapped classes are a date, a string buffer, a list, the
 * execution runtime, API handles, tracer info, a comparison operator, clipboard pages, parameter
 * pages, property collections and aspects. Callers refer to these static fields instead of
 * creating record types of their own.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Date;
import java.util.List;

public class PlatformRecords {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Private so the class cannot be instantiated; it exists only to hold the static constants
     * below.
     */
    private PlatformRecords() {}

    /**
     * Directly represents a date stamp
     */
    @Deprecated
    public static final ILPlatformRecordType DATE_RECORD = new ILPlatformRecordType(Date.class);

    /**
     * Deprecated in the same way as DATE_RECORD and kept only for code that still refers to it.
     */
    @Deprecated
    public static final ILPlatformRecordType STRING_BUFFER = new ILPlatformRecordType(StringBuffer.class);

    public static final ILPlatformRecordType LIST = new ILPlatformRecordType(List.class);

    /**
     * Fully qualified because java.lang.Runtime is implicitly in scope under the same simple name.
     */
    public static final ILPlatformRecordType RUNTIME =
            new ILPlatformRecordType(com.lanritec.platform.executionengine.runtime.Runtime.class);

    public static final ILPlatformRecordType PUBLIC_API = new ILPlatformRecordType(PublicAPI.class);

    public static final ILPlatformRecordType PEGA_API = new ILPlatformRecordType(PegaAPI.class);

    public static final ILPlatformRecordType TRACER_INFO = new ILPlatformRecordType(RuleTraceInfo.class);

    /**
     * Wraps the nested C2VOp type of FUAUtil rather than FUAUtil itself.
     */
    public static final ILPlatformRecordType COMPARE_TWO_VALUES_OP =
            new ILPlatformRecordType(FUAUtil.C2VOp.class);

    public static final ILPlatformRecordType CLIPBOARDPAGE = new ILPlatformRecordType(ClipboardPage.class);

    public static final ILPlatformRecordType PARAMETERPAGE = new ILPlatformRecordType(ParameterPage.class);

    public static final ILPlatformRecordType CLIPBOARDPROPERTYCOLLECTION =
            new ILPlatformRecordType(ClipboardPropertyCollection.class);

    public static final ILPlatformRecordType ASPECT = new ILPlatformRecordType(Aspect.class);

}
